/*
 * Binds report records to activity list rows and exposes a filter over the same records. For each
 * row, onBindViewHolder sets the description, the contact and a status line built from subtitle
 * and footer. It then picks a type icon and tint from the record's code and status value, and
 * finally a sync icon from its level. Records with code "task" show header and detail instead of
 * title and header. getFilter builds one ItemFilter over the list passed to the constructor on
 * first use and reuses it afterwards.
 */
package com.quavebex.corp.msc15.agenda.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.quavebex.corp.msc15.actions.ActivityStatus;
import com.quavebex.corp.msc15.filter.ItemFilter;
import com.quavebex.corp.msc15.items.model.ReportRecord;
import com.quavebex.corp.msc15.master.ListType;
import com.quavebex.corp.msc15.master.adapters.ItemListAdapter;
import com.quavebex.corp.msc15.master.viewholders.ItemViewHolder;

import corp.msc.pro.R;

import java.util.ArrayList;

public class ActivityListAdapter extends ItemListAdapter implements Filterable {
    /**
     * Created on the first getFilter call and reused, so later calls return the same filter
     * instance.
     */
    private ItemFilter filter;
    /**
     * The same list object the constructor received, held with its element type; the cast is
     * unchecked, so an element that is not a ReportRecord fails only when it is read as one.
     */
    private ArrayList<ReportRecord> items2 = null;

    public ActivityListAdapter(Context context, ArrayList<?> items, ListType listType) {
        super(context, items, listType);
        items2 = (ArrayList<ReportRecord>) items;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder vh = (ItemViewHolder) holder;
        // Reads the inherited items list; every element must be a ReportRecord or this cast throws
        // ClassCastException.
        ReportRecord item = (ReportRecord) items.get(position);

        vh.activityHolder.description.setText(item.getTitle());
        vh.activityHolder.contact.setText(item.getHeader());
        TextView statusText = vh.activityHolder.status;

        String status = "";

        // The record code must be non-null, because switching on a null String throws
        // NullPointerException. This switch matches the code untrimmed, unlike the icon switch
        // below.
        switch (item.getCode()) {
            case "cit":
            case "task":
                // For appointments and tasks the status joins subtitle and footer, e.g. subtitle
                // "09:00" and footer "10:30" give "09:00 - 10:30". A missing footer leaves the
                // dash followed by blank padding, and a null or empty subtitle leaves the status
                // empty.
                if (item.getSubtitle() != null && !item.getSubtitle().isEmpty()) {
                    status = item.getSubtitle();

                    if (item.getFooter() != null && !item.getFooter().isEmpty()) {
                        status = status + " - " + item.getFooter();
                    } else {
                        status = status + " -              ";
                    }
                }
                break;
            default:
                // Any other code shows the subtitle as it is, with no footer.
                status = item.getSubtitle();
                break;
        }

        statusText.setText(status);
        // Tasks then overwrite the two texts set above: the header moves to the description line
        // and the detail fills the contact line.
        if (item.getCode().equals("task")) {

            vh.activityHolder.description.setText(item.getHeader());
            vh.activityHolder.contact.setText(item.getDetail());
        }


        // The click listener comes from the superclass; without one the holder is not bound to
        // this record.
        if (listener != null) {
            vh.activityHolder.bind(item, listener);
        }

        // d and color are reused for the type icon and again for the sync icon; each branch sets
        // color together with d, so a tint is applied only with its matching drawable.
        Drawable d = null;
        int color = ResourcesCompat.getColor(context.getResources(), R.color.color_app, context.getTheme());

        // The icon switch trims the code, so " call " selects the call icon here; codes that match
        // no case leave the icon view as the holder last had it.
        switch (item.getCode().trim()) {
            case "cit":
                // Appointment icons follow the position of the status in its enum
                int ordinal = ActivityStatus.fromCode(item.getPageSize()).ordinal();

                // Ordinals 1, 2, 3, 4 and 6 have their own drawable and colour; any other ordinal
                // falls to the plain citaico image with its tint cleared.
                switch (ordinal) {
                    case 1:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_act_programada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_programada, context.getTheme());
                        break;
                    case 2:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_act_finalizada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_finalizada, context.getTheme());
                        break;
                    case 3:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_act_cancelada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_cancelada, context.getTheme());
                        break;
                    case 4:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_act_iniciada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_iniciada, context.getTheme());
                        break;
                    case 6:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_act_reasignada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_reasignada, context.getTheme());
                        break;
                }

                // The tint is cleared for the fallback so the untinted image does not keep a
                // colour from the previous row that used this holder.
                if (d != null) {
                    vh.activityHolder.icon.setImageDrawable(d);
                    vh.activityHolder.icon.setColorFilter(color);
                } else {
                    vh.activityHolder.icon.clearColorFilter();
                    vh.activityHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.citaico));
                }

                break;

            case "task":

                // Tasks switch on the raw page-size value rather than an enum ordinal. Only 1, 2
                // and 3 have icons, with colours shared with appointments, and other values fall
                // back to taskico.
                switch (item.getPageSize()) {
                    case 1:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_task_programada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_programada, context.getTheme());
                        break;
                    case 2:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_task_finalizada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_finalizada, context.getTheme());
                        break;
                    case 3:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_task_cancelada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_cancelada, context.getTheme());
                        break;
                }

                if (d != null) {
                    vh.activityHolder.icon.setImageDrawable(d);
                    vh.activityHolder.icon.setColorFilter(color);
                } else {
                    vh.activityHolder.icon.clearColorFilter();
                    vh.activityHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.taskico));
                }

                break;

            case "call":

                // Calls use the same 1-to-3 mapping with call drawables and fall back to phoneico.
                switch (item.getPageSize()) {
                    case 1:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_call_programada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_programada, context.getTheme());
                        break;
                    case 2:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_call_finalizada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_finalizada, context.getTheme());
                        break;
                    case 3:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_call_cancelada, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_cancelada, context.getTheme());
                        break;
                }


                if (d != null) {
                    vh.activityHolder.icon.setImageDrawable(d);
                    vh.activityHolder.icon.setColorFilter(color);
                } else {
                    vh.activityHolder.icon.clearColorFilter();
                    vh.activityHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.phoneico));
                }
                break;

            case "mail":

                // Mail repeats the mapping with mail drawables and falls back to emailico.
                switch (item.getPageSize()) {
                    case 1:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_mail_programado, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_programada, context.getTheme());
                        break;
                    case 2:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_mail_finalizado, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_finalizada, context.getTheme());
                        break;
                    case 3:
                        d = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_mail_cancelado, context.getTheme());
                        color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_cancelada, context.getTheme());
                        break;
                }


                if (d != null) {
                    vh.activityHolder.icon.setImageDrawable(d);
                    vh.activityHolder.icon.setColorFilter(color);
                } else {
                    vh.activityHolder.icon.clearColorFilter();
                    vh.activityHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.emailico));
                }
                break;
        }

        // The hour text is blanked on every bind, so a recycled row never shows a previous
        // record's hour.
        vh.activityHolder.hour.setText("");

        // Sync state icon
        if (item.getLevel() == 0) {
            // Level 0 marks the record as not synchronised, using the cancelled colour; any other
            // level, negatives included, shows the synchronised icon with the finished colour.
            d = VectorDrawableCompat.create(context.getResources(),
                    R.drawable.ic_act_no_sincronizada, context.getTheme());
            color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_cancelada, context.getTheme());
        } else {
            d = VectorDrawableCompat.create(context.getResources(),
                    R.drawable.ic_act_sincronizada, context.getTheme());
            color = ResourcesCompat.getColor(context.getResources(), R.color.ic_act_finalizada, context.getTheme());
        }
        // Unlike the type icon, the sync icon is set on every bind, so it never keeps a stale
        // image.
        vh.activityHolder.statusIcon.setImageDrawable(d);
        vh.activityHolder.statusIcon.setColorFilter(color);

    }

    @Override
    public Filter getFilter() {
        // Built once over items2; every later call returns the same filter and its list.
        if (filter == null) {
            filter = new ItemFilter(items2, this);
        }
        return filter;
    }


}
