/*
 * Backs a month grid view. refreshDays fills days with one string per cell: blank strings for the
 * cells before the first weekday, then the day numbers. getView draws each cell. Blank cells get
 * the bordered, disabled style, and the cell matching the stored today date is highlighted. Cells
 * whose zero-padded day appears in items show a colored marker layer. The constructor runs
 * refreshDays first because getCount and getView read days, which is null until then.
 */
package com.quavebex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;

import corp.msc.pro.R;


import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {
    private Context          context;
    /**
     * This is the caller's own Calendar, moved to day 1 of its month by the constructor;
     * refreshDays and getView take the shown year and month from it.
     */
    private Calendar         month;
    public  String[]         days;
    /**
     * Holds day strings to mark, kept two characters long such as "05", and compared with the
     * padded cell day in getView.
     */
    private ArrayList<String> items;
    private Calendar         today;
    
    public CalendarAdapter(Context c, Calendar monthCalendar) {
        appPedidos.currentMethod    = "CalendarAdapter(Context c, Calendar monthCalendar)";
        month   = monthCalendar;
        // Cloned before month is moved to day 1, so today keeps the passed calendar's original
        // day; that date, not necessarily the device's current date, is the one highlighted.
        today   = (Calendar) monthCalendar.clone();
        context = c;
        month.set(Calendar.DAY_OF_MONTH, 1);
        this.items = new ArrayList<>();
        refreshDays();
    }
    
    public void setItems(ArrayList<String> items) {
        appPedidos.currentMethod = "CalendarAdapter.setItems(ArrayList<String> items)";
        // Pads one-character entries in the passed list itself, so "5" becomes "05" and matches
        // the padded cell text; that same list object is then kept, and a later refreshDays clears
        // it.
        for (int i = 0; i != items.size(); i++) {
            if (items.get(i).length() == 1) {
                items.set(i, new StringBuilder("0").append(items.get(i)).toString());
            }
        }
        this.items = items;
    }
    
    
    @Override
    public int getCount() {
        return days.length;
    }
    
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    
    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        appPedidos.currentMethod = "CalendarAdapter.getView(int position, View convertView, ViewGroup parent)";
        View v = convertView;
        TextView dayView;
        if (convertView == null) { // if it's not recycled, initialize some
            // attributes
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.calendar_item, null);
            
        }
        dayView = (TextView) v.findViewById(R.id.date);
        // Blank strings are the leading cells that refreshDays puts before the first of the month.
        if (days[position].equals("")) {
            // disable empty days from the(grid view)
            dayView.setClickable(false);
            dayView.setFocusable(false);
            v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stylebordernoradius));
            dayView.setTextColor(-12303292);
        }
        else {
            // mark current day
            if (month.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    month.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    days[position]
                            .equals(new StringBuilder("").append(today.get(Calendar.DAY_OF_MONTH)).toString())) {
                // Only a cell whose unpadded day equals today's day, in the same year and month,
                // gets this; every other numbered cell falls to the bordered style.
                v.setBackgroundColor(-15380843);
                dayView.setTextColor(-1);
            }
            else {
                v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.stylebordernoradius));
                dayView.setTextColor(-12303292);
            }
        }
        dayView.setText(days[position]);
        // The padded copy, for example "7" to "07", is what is looked up in items; blank cells
        // stay empty and never match.
        String date = days[position];
        if (date.length() == 1) {
            date = "0" + date;
        }
        String monthStr = new StringBuilder("").append(month.get(Calendar.MONTH) + 1).toString();
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }
        
        FrameLayout flBackground_000 = (FrameLayout) v.findViewById(R.id.flBackground_000);
        
        // items != null guards a null passed to setItems. Otherwise the marker layer is made
        // invisible rather than gone, so recycled views keep the same layout.
        if (date.length() > 0 && items != null && items.contains(date)) {
            flBackground_000.setVisibility(View.VISIBLE);
            flBackground_000.setBackgroundColor(AppComponents.dialogs.getAppColor(context));
            
            // Year, month and day number are compared, so only today gets this color.
            if (month.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    month.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    date.equals(AppComponents.dialogs.padTwoDigits(today.get(Calendar.DAY_OF_MONTH)))) {
                flBackground_000.setBackgroundColor(-8947849);
            }
            
        }
        else {
            flBackground_000.setVisibility(View.INVISIBLE);
        }
        return v;
    }
    
    
    public void refreshDays() {
        appPedidos.currentMethod = "CalendarAdapter.refreshDays()";
        // Clears the marker list as well, so markers must be set again after the grid is rebuilt.
        items.clear();
        
        int lastDay    = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay   = (int) month.get(Calendar.DAY_OF_WEEK);
        int newLastDay = 0;
        
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so the grid needs firstDay - 1 leading
        // blanks, and a Sunday start needs none. Example: a 30-day month starting on Wednesday (4)
        // gets 30 + 4 - 1 = 33 cells.
        if (firstDay == Calendar.SUNDAY) {
            newLastDay += 0;
            days = new String[lastDay + newLastDay];
        }
        else {
            days = new String[lastDay + firstDay - Calendar.SUNDAY];
        }
        
        int j;
        if (firstDay > 1) {
            
            // This writes firstDay blanks, one more than needed, but the numbering loop starts at
            // index firstDay - 1 and overwrites the last blank with "1". In the Wednesday example,
            // indices 0 to 2 stay blank and index 3 becomes "1".
            for (j = 0; j < firstDay + newLastDay; j++) {
                days[j] = "";
            }
        }
        else {
            // With a Sunday start j is 1, so numbering begins at index 0 and fills all lastDay
            // cells.
            j = 1;
        }
        
        int dayNumber = 1;
        for (int i = j - 1; i < days.length; i++) {
            days[i] = "" + dayNumber;
            dayNumber++;
            
        }
    }
    
}
