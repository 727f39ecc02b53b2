/*
 * Binds CheckInOut route records into ItemListAdapter rows through the holder's
 * historyRouteHolder, choosing texts, colors and visible areas from the record's state and age.
 * onBindViewHolder builds a numbered title, fills the description, duration and distance texts,
 * then applies one of three looks: running, finished within the last 7 days, or finished earlier.
 * The buttons area and the date area are always shown opposite to each other. Items from the
 * superclass list must be CheckInOut instances and holders must be ItemViewHolder instances.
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

public class RouteAdapter extends ItemListAdapter {

    public RouteAdapter(Context context, ArrayList<?> items, ListType listType){
        super(context,items,listType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemViewHolder itemController = (ItemViewHolder) holder;
        final CheckInOut route = ((CheckInOut)items.get(position));
        // Day count from AppHelper.daysBetween between now and the route's date; only finished
        // routes use it, with a value above 7 choosing the greyed look.
        int days = AppHelper.daysBetween(new Date(), AppComponents.dialogs.parseDate(route.getFecha()));
        // The title is the localized route label, a space and the route's order of the day, so
        // order 3 gives the label followed by " 3".
        String title = context.getResources().getString(R.string.recorrido_item_list_titulo)
                        +" "+route.getOrdenDia();
        // The stored duration plus the word horas, so 1.5 is shown as "1.5 horas".
        String routeDuration = route.getDuracion()+" horas";

        itemController.historyRouteHolder.description.setText(title);
        itemController.historyRouteHolder.consecutiveAddress.setText(title);
        itemController.historyRouteHolder.address.setText(route.getDesc());
        itemController.historyRouteHolder.addressDetail.setText(route.getDesc());
        itemController.historyRouteHolder.hour.setText(routeDuration);
        itemController.historyRouteHolder.stopHour.setText(routeDuration);
        // The large distance text always uses a dot as decimal separator
        String distv = route.getDistancia();
        // For example "12,4" becomes "12.4" in the large text, while distanceDetail below shows
        // the stored text unchanged.
        if (distv.contains(",")){
            distv = distv.replace(",",".");
        }
        itemController.historyRouteHolder.distance.setText(distv);
        itemController.historyRouteHolder.distanceDetail.setText(route.getDistancia());

        // Defaults describe a running route: buttons visible, the stop-route prompt as title, the
        // bordered icon background, a white card and dark texts; the branches below override only
        // what differs.
        int visibility = View.VISIBLE;
        String status = context.getString(R.string.preg_detener_recorrido);
        Drawable bg = context.getResources().getDrawable(R.drawable.shape_square_rounded_border_left);
        int transparent = context.getResources().getColor(R.color.transparent);
        int white = context.getResources().getColor(R.color.white);
        int black = context.getResources().getColor(R.color.black_333333);
        // Separate from black because it colors the separator line rather than text, although both
        // branches set them to the same color.
        int black2 = context.getResources().getColor(R.color.black_333333);
        int gray = context.getResources().getColor(R.color.black_888888);
        int gray2 = context.getResources().getColor(R.color.black_666666);
        int gray3 = context.getResources().getColor(R.color.black_666666);
        int orange = context.getResources().getColor(R.color.btn_iniciar);
        int elevation = 4;
        // getEstado true means finished; days 8 lands here, while days 7 goes to the last branch
        // because the test is strictly greater than 7.
        if (route.getEstado() && days > 7) {
            // Route finished more than 7 days ago
            visibility = View.GONE;
            status = context.getString(R.string.recorrido_finalizado);
            white = context.getResources().getColor(R.color.Gray_Fondo);
            black = context.getResources().getColor(R.color.md_blue_grey_500);
            black2 = context.getResources().getColor(R.color.md_blue_grey_500);
            gray = context.getResources().getColor(R.color.md_blue_grey_500);
            gray2 = context.getResources().getColor(R.color.md_blue_grey_500);
            gray3 = context.getResources().getColor(R.color.md_blue_grey_500);
            orange = context.getResources().getColor(R.color.md_blue_grey_500);
            // A null background makes the icon area transparent further down instead of drawing
            // the bordered shape.
            bg = null;

        } else if (!route.getEstado()){
            // Route running
            visibility = View.VISIBLE;
        } else {
            // Route finished no more than 7 days ago
            visibility = View.GONE;
            status = context.getString(R.string.recorrido_finalizado);
            black = context.getResources().getColor(R.color.color_app);
            black2 = context.getResources().getColor(R.color.color_app);
            orange = context.getResources().getColor(R.color.color_app);
        }

        itemController.historyRouteHolder.buttonsArea.setVisibility(visibility);
        // Inverts the value so the date area is the opposite of the buttons area: a running route
        // shows its buttons, a finished one shows its start and end dates.
        visibility = visibility==View.GONE ? View.VISIBLE : View.GONE;
        itemController.historyRouteHolder.dateArea.setVisibility(visibility);
        if (visibility==View.VISIBLE){
            itemController.historyRouteHolder.startDate.setText(route.getFechaInicio());
            itemController.historyRouteHolder.endDate.setText(route.getFechaFin());
        }

        // These settings are the same in every state and are set on each bind, so a reused row
        // does not keep values from the item it showed before.
        itemController.historyRouteHolder.startButton.setVisibility(View.GONE);
        itemController.historyRouteHolder.stopButton.setVisibility(View.VISIBLE);
        itemController.historyRouteHolder.title.setText(status);
        itemController.historyRouteHolder.card.setCardBackgroundColor(white);
        itemController.historyRouteHolder.hourDetail.setVisibility(View.GONE);
        itemController.historyRouteHolder.stopHour.setVisibility(View.VISIBLE);
        itemController.historyRouteHolder.distanceDetail.setVisibility(View.VISIBLE);
        if (bg!=null){
            itemController.historyRouteHolder.iconArea.setBackground(bg);
        } else {
            itemController.historyRouteHolder.iconArea.setBackgroundColor(transparent);
        }
        // Elevation stays 4 in all states, as no branch changes it.
        itemController.historyRouteHolder.card.setCardElevation(elevation);
        itemController.historyRouteHolder.description.setTextColor(black);
        // The separator under the title takes the title's color: dark while running, the app color
        // after a recent finish, and blue-grey once older than 7 days.
        itemController.historyRouteHolder.separatorLayout.setBackgroundColor(black2);
        itemController.historyRouteHolder.address.setTextColor(gray);
        itemController.historyRouteHolder.hour.setTextColor(gray2);
        itemController.historyRouteHolder.distance.setTextColor(gray3);
        itemController.historyRouteHolder.clockIcon.setColorFilter(orange);

        AppComponents.dialogs.fadeIn(context,holder.itemView);
    }
}
