/*
 * Lists text labels as menu rows that open either the route history or the activity history
 * screen. Each CheckInOutViewHolder handles clicks on the whole row, its history button and its
 * more button in one onClick, which builds a Bundle and asks the hosting frmCheckInOutActivity to
 * show the chosen fragment. Row position 1 leads to activities and any other position to routes.
 * The more button first asks CheckInOutManager whether a new record may be started.
 */
package com.quavebex.corp.msc15.checkInOut.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.msc15.checkInOut.CheckInOutManager;
import com.quavebex.corp.msc15.checkInOut.frmCheckInOutActivity;
import com.quavebex.corp.msc15.checkInOut.history.ActivityHistoryFragment;
import com.quavebex.corp.msc15.checkInOut.history.RouteHistoryFragment;

import corp.msc.pro.R;

import java.util.ArrayList;

public class CheckInOutListAdapter extends RecyclerView.Adapter {
    /**
     * One row per label; a null list yields zero rows.
     */
    private ArrayList<String> labels;
    private Context context;

    public CheckInOutListAdapter(Context context, ArrayList<String> labels) {
        this.labels = labels;
        this.context = context;
    }

    public class CheckInOutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView descriptionText;
        protected RelativeLayout moreButton;

        public CheckInOutViewHolder(View view) {
            super(view);
            this.descriptionText = (TextView)view.findViewById(R.id.tvDescription);
            this.moreButton = (RelativeLayout) view.findViewById(R.id.btnMas);
            RelativeLayout historyButton = (RelativeLayout) view.findViewById(R.id.btnHistorial);
            // One listener serves all three views; onClick tells them apart by view id.
            view.setOnClickListener(this);
            historyButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            int viewId = view.getId();
            // If the holder is no longer bound this is RecyclerView.NO_POSITION (-1), which is not
            // 1 and is therefore handled as the route row.
            int adapterPosition = getAdapterPosition();

            boolean gotoStartForm = false;

            if (viewId == moreButton.getId()) {
                CheckInOutManager checkInOutManager = new CheckInOutManager(context);
                boolean isActivity = true;
                // isStartAllowed receives 1 for the activity row and 0 for any other; when it
                // refuses, the method returns and no screen opens.
                if (adapterPosition!=1){
                    isActivity = false;
                }
                if (checkInOutManager.isStartAllowed(isActivity ? 1 : 0)){
                    gotoStartForm = true;
                } else {
                    return;
                }
            }

            // agregarRegistro is true only after an allowed more-button tap; taps on the row or
            // the history button pass false.
            bundle.putBoolean("agregarRegistro",gotoStartForm);

            Fragment checkInOutFragment = new RouteHistoryFragment();
            checkInOutFragment.setArguments(bundle);

            // Position 1 swaps in the activity fragment with the same bundle. The context must be
            // a frmCheckInOutActivity, since it is cast to one to show the fragment.
            if (adapterPosition==1){
                checkInOutFragment = new ActivityHistoryFragment();
                checkInOutFragment.setArguments(bundle);
            }
            ((frmCheckInOutActivity)context).showFragment(checkInOutFragment, false);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CheckInOutListAdapter.CheckInOutViewHolder itemController = (CheckInOutListAdapter.CheckInOutViewHolder) holder;
        final String label = labels.get(position);

        itemController.descriptionText.setText(label);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return labels != null ? labels.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_checkin_out_list, parent, false);
        return new CheckInOutListAdapter.CheckInOutViewHolder(view);
    }


}
