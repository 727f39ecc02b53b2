/*
 * Feeds an expandable list of saved forms: group headers come from the groups array, and each
 * group's rows are the QuestionData entries in the matching children row. Child rows show contact,
 * formatted timestamp, text and status; when a filter is set, the matching part of the text is
 * highlighted in yellow. Rows whose status is Enviada show an icon whose click asks the listener,
 * which must be a FormListFragment, to open the form in formularioResumenActivity. Ids are just
 * positions.
 */
package com.quavebex.encuestasV2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavebex.encuestasV2.PollUtils;
import com.quavebex.encuestasV2.QuestionData;
import com.quavebex.encuestasV2.dialogs.FormListFragment;
import com.quavebex.encuestasV2.formularioResumenActivity;

import app.callback.ListCallback;

import corp.msc.pro.R;

import app.core.listener.ClickListener;

public class SurveyListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private String[] groups;      //groups headers
    /**
     * children[g] holds the rows of groups[g]; a group with no row here counts as empty.
     */
    private QuestionData[][] children;
    private ListCallback listener;
    /**
     * Search text to highlight; an empty string turns highlighting and the match row off.
     */
    private String filter = "";

    public SurveyListAdapter(Context context, String[] groups, QuestionData[][] children,
                             ListCallback listener, String filter) {
        this.groups = groups;
        this.children = children;
        this.context = context;
        this.listener = listener;
        this.filter = filter;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View view, ViewGroup parent) {

        final QuestionData question = (QuestionData) getChild(groupPosition, childPosition);

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_encuesta_child, parent, false);
        }

        TextView fecha = view.findViewById(R.id.textViewFecha);
        TextView campania = view.findViewById(R.id.tvContactoEncuestado);
        TextView estado = view.findViewById(R.id.tvEstado);
        TextView contacto = view.findViewById(R.id.tvContacto);
        TextView campoBusqueda = view.findViewById(R.id.tvTextFound);
        LinearLayout coincidenciaEnBusqueda = view.findViewById(R.id.llContenedorCoincidenciasBusqueda);
        RelativeLayout iconFormEnviado = view.findViewById(R.id.container_icon);
        // Hidden first because views are recycled; a row that once showed a sent form would
        // otherwise keep its icon.
        iconFormEnviado.setVisibility(View.GONE);
        if (question.getValue().equals("Enviada")) {
            iconFormEnviado.setVisibility(View.VISIBLE);
            // Set again on every bind so the click opens the question this row shows now; the
            // listener must be a FormListFragment or the cast throws ClassCastException.
            iconFormEnviado.setOnClickListener(new ClickListener() {
                @Override
                public void onClicked(View v) {
                    ((FormListFragment) listener).openPoll(question, formularioResumenActivity.class);
                }
            });
        }

        contacto.setText(question.getHint());
        fecha.setText(PollUtils.formatTimestamp(question.getLabel()));

        if (!filter.isEmpty()) {
            campania.setText(highlight(question.getText(), filter));
        } else {
            campania.setText(question.getText());
        }

        estado.setText(question.getValue());

        // The match row is shown only when both the getVideoFile text and the filter are
        // non-empty; otherwise it is hidden again for recycled views.
        if (question.getVideoFile() == null || question.getVideoFile().isEmpty() || filter.isEmpty()) {
            coincidenciaEnBusqueda.setVisibility(View.GONE);
        } else {
            coincidenciaEnBusqueda.setVisibility(View.VISIBLE);
            campoBusqueda.setVisibility(View.VISIBLE);
            campoBusqueda.setText(highlight(question.getVideoFile(), filter));
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null children array or a group index past its end gives 0 rows instead of an
        // exception.
        try {
            return children[groupPosition].length;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        final String groupText = (String) getGroup(groupPosition);
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_encuesta_header, parent, false);
        }
        TextView custom_header = (TextView) view.findViewById(R.id.descripcion_grupo);
        ImageView ibHeaderState = (ImageView) view.findViewById(R.id.icono_grupo);
        custom_header.setText(groupText);
        // The arrow icon flips with the expanded state on each redraw.
        ibHeaderState.setImageResource(isExpanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupCount() {
        return groups.length;
    }

    /**
     * Returns the first argument as styled text, with a yellow background on the first
     * case-insensitive match of the second argument. Example: text "Acme Store", filter "store"
     * gives start 5 and end 10, so "Store" is highlighted. When there is no match, start is -1 and
     * the text comes back unstyled.
     */
    public SpannableString highlight(String search, String originalText) {
        SpannableString spannable = new SpannableString(search);
        int start = search.toLowerCase().indexOf(originalText.toLowerCase());
        int end = start + originalText.length();
        if (start >= 0 && end >= 0) {
            spannable.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
