/*
 * Binds survey answer records to selectable list rows and keeps one selected answer, marked by a
 * check icon. Each row's view id carries its record's idAnswer. A click on a row reads that id
 * back, stores it as the selection, copies the id and label into Globals, and calls
 * notifyDataSetChanged so getView redraws every row with the check on the newly selected one. An
 * id of 0 marks an unsynchronized item, which can't be selected and shows a message dialog
 * instead.
 */
package com.quavebex.encuestasV2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.encuestasV2.model.AnswerRecord;

import corp.msc.pro.R;

import java.util.List;

public class AccountAdapter extends ArrayAdapter<AnswerRecord> {

    LayoutInflater inflater;
    /**
     * Id of the answer shown with a check; set from the constructor and replaced on each row
     * click, with -1 as the default.
     */
    int selectedId = -1;

    private class ViewHolder
    {
        TextView label;
        ImageView check;
    }

    private Context context;

    public AccountAdapter(List<AnswerRecord> data, Context context, int selectedId2)
    {
        super(context, R.layout.item_cuenta_encuesta, data);
        this.selectedId = selectedId2;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        final ViewHolder holder;
        // Views are recycled, so only the first branch builds the holder and listener; the lines
        // after the else rebind the row to the current record.
        final AnswerRecord answerRecord = getItem(position);
        if (view == null)
        {
            holder = new ViewHolder();

            // Create a new view
            view = inflater.inflate(R.layout.item_cuenta_encuesta, parent, false);
            holder.label = (TextView) view.findViewById(R.id.tvCta);
            holder.check = (ImageView) view.findViewById(R.id.rbCtaSel);

            // Set a click listener on the row
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row's id holds the id of the item it currently shows
                    if( v.getId() == 0)
                    {
                        AppComponents.dialogs.showMsgboxInflater( "El elemento no se ha sincroniado", context, ((Activity)context).getLayoutInflater());
                    }
                    else
                    {
                        selectedId = v.getId();
                        Globals.pendingCount = v.getId();
                        ViewHolder vha = (ViewHolder) v.getTag();
                        // The holder stored as the view's tag is how the click reaches the row's
                        // label text.
                        Globals.lastError = vha.label.getText().toString();
                        // Redraws all rows so the old check is cleared and the new one drawn.
                        notifyDataSetChanged();
                    }
                }
            });

            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        // Must run on every bind, since the click listener depends on this id matching the shown
        // record.
        view.setId( answerRecord.idAnswer);
        holder.label.setText(answerRecord.value);

        // Example: with selectedId 7, only the row whose idAnswer is 7 gets the check; id 0 never
        // does, even if selectedId were 0.
        if (answerRecord.idAnswer == selectedId && answerRecord.idAnswer != 0)
        {
            holder.check.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.enc_cuenta_check, null));
            // Drawing the selected row also refreshes Globals.lastError with its value, not only a
            // click.
            Globals.lastError = answerRecord.value;
        }
        else
            holder.check.setImageDrawable(null);
        return view;
    }
}
