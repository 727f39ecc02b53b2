package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

/**
 * Stands in for com.afollestad.materialdialogs.MaterialDialog of material-dialogs 0.9.x (core),
 * which no served registry has. Only the members the app calls, built on android.app.Dialog with
 * plain views: icon and title, HTML-capable content, a progress bar, a custom view, a RecyclerView
 * adapter, a plain or multi-choice item list, and up to three buttons (neutral, negative,
 * positive). As in the library, button callbacks are read from the builder when the button is
 * pressed, and the dialog closes after a button or list item unless autoDismiss(false).
 */
public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    /**
     * Returning false from a callback sent on a tap undoes that tap.
     */
    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected Theme theme = Theme.LIGHT;
        protected Drawable icon;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected CharSequence neutralText;
        protected int positiveColor;
        protected int negativeColor;
        protected int neutralColor;
        protected int widgetColor;
        protected ColorStateList choiceWidgetColor;
        protected SingleButtonCallback onPositiveCallback;
        protected SingleButtonCallback onNegativeCallback;
        protected SingleButtonCallback onNeutralCallback;
        protected boolean cancelable = true;
        protected boolean autoDismiss = true;
        protected boolean showProgress;
        protected boolean progressIndeterminate;
        protected int progressMax;
        protected View customView;
        protected boolean wrapCustomViewInScroll;
        protected RecyclerView.Adapter<?> adapter;
        protected RecyclerView.LayoutManager layoutManager;
        protected List<CharSequence> items;
        protected ListCallback listCallback;
        protected ListCallbackMultiChoice listCallbackMultiChoice;
        protected Integer[] selectedIndices;
        protected boolean alwaysCallMultiChoiceCallback;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder neutralText(CharSequence text) {
            this.neutralText = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            this.positiveColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            this.negativeColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder neutralColorRes(int colorRes) {
            this.neutralColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /** Colour of the progress bar and the check boxes. */
        public Builder widgetColor(int color) {
            this.widgetColor = color;
            return this;
        }

        public Builder choiceWidgetColor(ColorStateList colors) {
            this.choiceWidgetColor = colors;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutralCallback = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** Indeterminate shows a spinning bar; otherwise a horizontal bar from 0 to max. */
        public Builder progress(boolean indeterminate, int max) {
            this.showProgress = true;
            this.progressIndeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customView = LayoutInflater.from(context).inflate(layoutRes, null);
            this.wrapCustomViewInScroll = wrapInScrollView;
            return this;
        }

        public Builder adapter(RecyclerView.Adapter<?> adapter, RecyclerView.LayoutManager layoutManager) {
            this.adapter = adapter;
            this.layoutManager = layoutManager;
            return this;
        }

        public Builder items(Collection<?> collection) {
            this.items = new ArrayList<>();
            for (Object item : collection) {
                this.items.add(String.valueOf(item));
            }
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selectedIndices = selectedIndices;
            this.listCallbackMultiChoice = callback;
            return this;
        }

        /** The multi-choice callback then runs on every tap, not only on the positive button. */
        public Builder alwaysCallMultiChoiceCallback() {
            this.alwaysCallMultiChoiceCallback = true;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }

    protected final Builder builder;
    private final View view;
    private final List<CheckBox> choices = new ArrayList<>();
    private int selectedIndex = -1;
    private boolean updatingChoices;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        view = buildView();
        setContentView(view);
    }

    public Builder getBuilder() {
        return builder;
    }

    /** The dialog's root view. */
    public View getView() {
        return view;
    }

    public View getCustomView() {
        return builder.customView;
    }

    /** The last list item tapped, -1 before any. */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** The checked items of a multi-choice list, in ascending order. */
    public Integer[] getSelectedIndices() {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).isChecked()) {
                selected.add(i);
            }
        }
        return selected.toArray(new Integer[0]);
    }

    public void setSelectedIndices(Integer[] indices) {
        TreeSet<Integer> set = new TreeSet<>();
        for (Integer index : indices) {
            set.add(index);
        }
        updatingChoices = true;
        for (int i = 0; i < choices.size(); i++) {
            choices.get(i).setChecked(set.contains(i));
        }
        updatingChoices = false;
    }

    /** Unchecks every item and, with alwaysCallMultiChoiceCallback, reports it. */
    public void clearSelectedIndices() {
        setAllChecked(false);
    }

    /** Checks every item and, with alwaysCallMultiChoiceCallback, reports it. */
    public void selectAllIndices() {
        setAllChecked(true);
    }

    private void setAllChecked(boolean checked) {
        updatingChoices = true;
        for (CheckBox choice : choices) {
            choice.setChecked(checked);
        }
        updatingChoices = false;
        if (builder.alwaysCallMultiChoiceCallback) {
            sendMultiChoiceCallback();
        }
    }

    private boolean sendMultiChoiceCallback() {
        if (builder.listCallbackMultiChoice == null) {
            return true;
        }
        Integer[] selected = getSelectedIndices();
        CharSequence[] texts = new CharSequence[selected.length];
        for (int i = 0; i < selected.length; i++) {
            texts[i] = builder.items.get(selected[i]);
        }
        return builder.listCallbackMultiChoice.onSelection(this, selected, texts);
    }

    private void onButton(DialogAction which) {
        SingleButtonCallback callback;
        switch (which) {
            case POSITIVE:
                if (!builder.alwaysCallMultiChoiceCallback) {
                    sendMultiChoiceCallback();
                }
                callback = builder.onPositiveCallback;
                break;
            case NEGATIVE:
                callback = builder.onNegativeCallback;
                break;
            default:
                callback = builder.onNeutralCallback;
        }
        if (callback != null) {
            callback.onClick(this, which);
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private View buildView() {
        Context context = builder.context;
        boolean dark = builder.theme == Theme.DARK;
        int textColor = dark ? Color.WHITE : Color.rgb(33, 33, 33);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(dark ? Color.rgb(66, 66, 66) : Color.WHITE);
        root.setPadding(dp(24), dp(20), dp(24), dp(8));

        if (builder.title != null || builder.icon != null) {
            LinearLayout titleRow = new LinearLayout(context);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            if (builder.icon != null) {
                ImageView iconView = new ImageView(context);
                iconView.setImageDrawable(builder.icon);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(32), dp(32));
                lp.rightMargin = dp(12);
                titleRow.addView(iconView, lp);
            }
            if (builder.title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(builder.title);
                titleView.setTextSize(20);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setTextColor(textColor);
                titleRow.addView(titleView);
            }
            root.addView(titleRow);
        }

        if (builder.content != null) {
            TextView contentView = new TextView(context);
            contentView.setText(builder.content);
            contentView.setTextSize(16);
            contentView.setTextColor(textColor);
            contentView.setPadding(0, dp(12), 0, 0);
            root.addView(contentView);
        }

        if (builder.showProgress) {
            ProgressBar progressBar = builder.progressIndeterminate
                    ? new ProgressBar(context)
                    : new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            if (!builder.progressIndeterminate) {
                progressBar.setMax(builder.progressMax);
            }
            if (builder.widgetColor != 0) {
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(builder.widgetColor));
                progressBar.setProgressTintList(ColorStateList.valueOf(builder.widgetColor));
            }
            progressBar.setPadding(0, dp(12), 0, 0);
            root.addView(progressBar);
        }

        if (builder.customView != null) {
            if (builder.customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) builder.customView.getParent()).removeView(builder.customView);
            }
            if (builder.wrapCustomViewInScroll) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(builder.customView);
                root.addView(scroll);
            } else {
                root.addView(builder.customView);
            }
        }

        if (builder.adapter != null) {
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(builder.layoutManager);
            recyclerView.setAdapter(builder.adapter);
            root.addView(recyclerView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (builder.items != null) {
            root.addView(buildItems(context, textColor));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(0, dp(12), 0, 0);
        addButton(buttons, builder.neutralText, builder.neutralColor, DialogAction.NEUTRAL);
        View spacer = new View(context);
        buttons.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        addButton(buttons, builder.negativeText, builder.negativeColor, DialogAction.NEGATIVE);
        addButton(buttons, builder.positiveText, builder.positiveColor, DialogAction.POSITIVE);
        root.addView(buttons);
        return root;
    }

    private View buildItems(Context context, int textColor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        TreeSet<Integer> initial = new TreeSet<>();
        if (builder.selectedIndices != null) {
            for (Integer index : builder.selectedIndices) {
                initial.add(index);
            }
        }
        for (int i = 0; i < builder.items.size(); i++) {
            final int position = i;
            final CharSequence text = builder.items.get(i);
            if (builder.listCallbackMultiChoice != null) {
                final CheckBox box = new CheckBox(context);
                box.setText(text);
                box.setTextColor(textColor);
                box.setChecked(initial.contains(i));
                if (builder.choiceWidgetColor != null) {
                    CompoundButtonCompat.setButtonTintList(box, builder.choiceWidgetColor);
                } else if (builder.widgetColor != 0) {
                    CompoundButtonCompat.setButtonTintList(box, ColorStateList.valueOf(builder.widgetColor));
                }
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (updatingChoices || !builder.alwaysCallMultiChoiceCallback) {
                            return;
                        }
                        if (!sendMultiChoiceCallback()) {
                            updatingChoices = true;
                            box.setChecked(!isChecked);
                            updatingChoices = false;
                        }
                    }
                });
                choices.add(box);
                list.addView(box);
            } else {
                final TextView row = new TextView(context);
                row.setText(text);
                row.setTextSize(16);
                row.setTextColor(textColor);
                row.setPadding(0, dp(12), 0, dp(12));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = position;
                        if (builder.listCallback != null) {
                            builder.listCallback.onSelection(MaterialDialog.this, v, position, text);
                        }
                        if (builder.autoDismiss) {
                            dismiss();
                        }
                    }
                });
                list.addView(row);
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }

    private void addButton(LinearLayout parent, CharSequence text, int color, final DialogAction which) {
        if (text == null) {
            return;
        }
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (color != 0) {
            button.setTextColor(color);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(which);
            }
        });
        parent.addView(button);
    }
}
