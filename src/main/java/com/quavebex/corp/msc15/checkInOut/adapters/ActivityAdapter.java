/*
 * Binds CheckInOut activity records into ItemListAdapter rows through the holder's
 * historyActivityHolder, choosing texts, colors and visible areas from the record's state and age.
 * onBindViewHolder fills the account, description, duration and distance texts, then picks one of
 * three looks: running, finished within the last 7 days, or finished earlier. The buttons area and
 * the date area are always shown opposite to each other. Items come from the superclass list and
 * must be CheckInOut instances, and holders must be ItemViewHolder instances.
 */
package com.quavebex.corp.msc15.checkInOut.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.checkInOut.model.CheckInOut;
import com.quavebex.corp.msc15.helpers.AppHelper;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.Date;

public class ActivityAdapter extends ItemListAdapter {

    public ActivityAdapter(Context context, ArrayList<?> items, ListType listType){
        super(context,items,listType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemController = (ItemViewHolder) holder;
        final CheckInOut activity = ((CheckInOut)items.get(position));
        // Day count from AppHelper.daysBetween between now and the record's date; it only matters
        // for finished records, where a value above 7 selects the greyed look.
        int days = AppHelper.daysBetween(new Date(), AppComponents.dialogs.parseDate(activity.getFecha()));

        // The stored duration is followed by the word horas, so a duration of 2 is shown as "2
        // horas".
        String routeDuration = activity.getDuracion()+" horas";

        itemController.historyActivityHolder.description.setText(activity.getCuenta());
        itemController.historyActivityHolder.consecutiveAddress.setText(activity.getCuenta());
        itemController.historyActivityHolder.address.setText(activity.getDesc());
        itemController.historyActivityHolder.addressDetail.setText(activity.getDesc());
        itemController.historyActivityHolder.hour.setText(routeDuration);
        itemController.historyActivityHolder.stopHour.setText(routeDuration);
        // The large distance text always uses a dot as decimal separator
        String distv = activity.getDistancia();
        // For example "3,5" is shown here as "3.5", while distanceDetail below keeps the stored
        // text unchanged.
        if (distv.contains(",")){
            distv = distv.replace(",",".");
        }
        itemController.historyActivityHolder.distance.setText(distv);
        itemController.historyActivityHolder.distanceDetail.setText(activity.getDistancia());

        // Defaults describe a running activity: buttons shown, the stop-activity prompt as title,
        // the bordered icon background, a white card and dark texts; the branches below change
        // only what differs.
        int visibility = View.VISIBLE;
        String status = context.getString(R.string.preg_detener_actividad);
        Drawable bg = context.getResources().getDrawable(R.drawable.shape_square_rounded_border_left);
        int transparent = context.getResources().getColor(R.color.transparent);
        int white = context.getResources().getColor(R.color.white);
        int black = context.getResources().getColor(R.color.black_333333);
        int gray = context.getResources().getColor(R.color.black_888888);
        int gray2 = context.getResources().getColor(R.color.black_666666);
        int gray3 = context.getResources().getColor(R.color.black_666666);
        int orange = context.getResources().getColor(R.color.btn_iniciar);
        int elevation = 4;
        // getEstado true means finished; with days 10 this branch applies, while days 7 falls to
        // the last branch because the test is strictly greater than 7.
        if (activity.getEstado() && days > 7) {
            // Activity finished more than 7 days ago
            visibility = View.GONE;
            status = context.getString(R.string.actividad_finalizada);
            white = context.getResources().getColor(R.color.Gray_Fondo);
            black = context.getResources().getColor(R.color.md_blue_grey_500);
            gray = context.getResources().getColor(R.color.md_blue_grey_500);
            gray2 = context.getResources().getColor(R.color.md_blue_grey_500);
            gray3 = context.getResources().getColor(R.color.md_blue_grey_500);
            orange = context.getResources().getColor(R.color.md_blue_grey_500);
            // A null background makes the icon area transparent further down instead of drawing
            // the bordered shape.
            bg = null;
        } else if (!activity.getEstado()){
            // Activity running
            visibility = View.VISIBLE;
        } else {
            // Activity finished no more than 7 days ago
            visibility = View.GONE;
            status = context.getString(R.string.actividad_finalizada);
            black = context.getResources().getColor(R.color.color_app);
            orange = context.getResources().getColor(R.color.color_app);
        }

        itemController.historyActivityHolder.buttonsArea.setVisibility(visibility);
        // Inverts the value so the date area is the opposite of the buttons area: running rows
        // show buttons, finished rows show their start and end dates.
        visibility = visibility==View.GONE ? View.VISIBLE : View.GONE;
        itemController.historyActivityHolder.dateArea.setVisibility(visibility);
        if (visibility==View.VISIBLE){
            itemController.historyActivityHolder.startDate.setText(activity.getFechaInicio());
            itemController.historyActivityHolder.endDate.setText(activity.getFechaFin());
        }

        // These settings are the same in every state and are set on each bind, so a reused row
        // does not keep values from the item it showed before.
        itemController.historyActivityHolder.startButton.setVisibility(View.GONE);
        itemController.historyActivityHolder.stopButton.setVisibility(View.VISIBLE);
        itemController.historyActivityHolder.title.setText(status);
        itemController.historyActivityHolder.card.setCardBackgroundColor(white);
        itemController.historyActivityHolder.hourDetail.setVisibility(View.GONE);
        itemController.historyActivityHolder.stopHour.setVisibility(View.VISIBLE);
        itemController.historyActivityHolder.distanceDetail.setVisibility(View.VISIBLE);
        if (bg!=null){
            itemController.historyActivityHolder.iconArea.setBackground(bg);
        } else {
            itemController.historyActivityHolder.iconArea.setBackgroundColor(transparent);
        }
        // Elevation stays 4 in all states, as no branch changes it.
        itemController.historyActivityHolder.card.setCardElevation(elevation);
        itemController.historyActivityHolder.description.setTextColor(black);
        itemController.historyActivityHolder.address.setTextColor(gray);
        itemController.historyActivityHolder.hour.setTextColor(gray2);
        itemController.historyActivityHolder.distance.setTextColor(gray3);
        itemController.historyActivityHolder.clockIcon.setColorFilter(orange);

        AppComponents.dialogs.fadeIn(context,holder.itemView);
    }
}
