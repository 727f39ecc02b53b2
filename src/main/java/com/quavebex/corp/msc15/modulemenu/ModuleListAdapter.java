/*
 * Adapts modules to rows of a drawer-style list. styleItem paints each row in one of three tiers.
 * The row whose module id equals selectedSection's code gets a white background and app-colour
 * text. Otherwise, a module whose id maps to a listed Section and is visible_activo gets accent
 * colours. Every other row gets the default background and black text, with the premium icon shown
 * or hidden by state. A touch listener repaints the row while it is pressed and restores its tier
 * on release, and a click forwards the row position to the listener passed to setListener, which
 * must be set before the first click.
 */
package com.quavebex.corp.msc15.modulemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavebex.corp.orders.AppComponents;

import corp.msc.pro.R;

import java.util.List;

public class ModuleListAdapter extends ArrayAdapter<Module> {
    Context context;
    private LayoutInflater inflater;
    private List<Section> sections;
    final MenuPosition.MenuTheme theme;
    /**
     * Its code is compared with module ids, not list positions, to mark the current row; it must
     * be non-null.
     */
    Section selectedSection;
    private ModuleSelectListener selectListener;

    static class ItemViewHolder {
        LinearLayout container;
        TextView nameLabel;
        ImageView premiumIcon;

        ItemViewHolder() {
        }
    }

    public ModuleListAdapter(Context context, List<Module> objects, List<Section> sections, MenuPosition.MenuTheme theme, Section selectedsection) {
        super(context, 0, objects);
        this.inflater = LayoutInflater.from(context);
        this.sections = sections;
        this.context = context;
        this.theme = theme;
        this.selectedSection = selectedsection;
    }

    /**
     * Unlike styleItem, this returns true for the accent tier without painting it, and repaints
     * the default tier itself before returning false. On release, the touch handler paints accent
     * colours only when it gets true, so the default repaint happens as a side effect of this
     * check. The premium icon's pressed tint is cleared only in the default case.
     */
    public boolean applyItemState(final Module module, final ItemViewHolder itemholder) {
        if (this.sections.contains(Section.fromCode(module.getModuleId())) && Module.ModuleState.fromCode(module.getState()) == Module.ModuleState.visible_activo) {
            return true;
        }
        switch (Module.ModuleState.fromCode(module.getState())) {
            case inactivo_no_start:
            case fuera_de_paquete_no_start:
                itemholder.container.setBackground(AppComponents.theme.createPressableBackground(this.theme.defaultColor));
                itemholder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe("#000000"));
                break;
            default:
                itemholder.premiumIcon.clearColorFilter();
                itemholder.container.setBackground(AppComponents.theme.createPressableBackground(this.theme.defaultColor));
                itemholder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe("#000000"));
                break;
        }
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ItemViewHolder itemholder;
        final Module module;
        // A new row is inflated on every call and convertView is never reused, so each row gets
        // fresh listeners that capture this position and module.
        convertView = this.inflater.inflate(R.layout.tvlistaview, null);
        itemholder = new ItemViewHolder();
        itemholder.container = (LinearLayout) convertView.findViewById(R.id.lvPrincipal);
        itemholder.nameLabel = (TextView) convertView.findViewById(R.id.nameModule);
        
        itemholder.premiumIcon = (ImageView) convertView.findViewById(R.id.icon_premium);
        
        // If anything below throws, the exception is swallowed and the row is returned without its
        // touch or click listener.
        try {
            module = (Module) getItem(position);
            itemholder.nameLabel.setText(module.getName());
            styleItem(module, itemholder);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    int i = event.getAction();
                    // Pressed look: selectedColor background, hoverColor text and a
                    // foregroundColor tint on the premium icon.
                    if (i == android.view.MotionEvent.ACTION_DOWN) {
                        itemholder.container.setBackground(AppComponents.theme.createPressableBackground(theme.selectedColor));
                        itemholder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe(theme.hoverColor));
                        itemholder.premiumIcon.setColorFilter(AppComponents.dialogs.parseColorSafe(theme.foregroundColor));
                    } else if (i == MotionEvent.ACTION_UP || i == MotionEvent.ACTION_CANCEL) {
                        if (module.getModuleId()== selectedSection.getCode()){
                            itemholder.container.setBackground(AppComponents.theme.createPressableBackground("#FFFFFF"));
                            itemholder.nameLabel.setTextColor(AppComponents.dialogs.getAppColor(context));
                        } else if (applyItemState(module,itemholder)){
                            itemholder.container.setBackground(AppComponents.theme.createPressableBackground(ModuleListAdapter.this.theme.accentColor));
                            itemholder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe(theme.textColor));

                        }
                    }
                    // Returning false leaves the event unconsumed, so the view still handles it
                    // and the click listener fires.
                    return false;
                }
            });

            // The row index, boxed as an Integer through the Object parameter, is sent instead of
            // the module id.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MenuBuilder) selectListener).onModuleSelected(Integer.valueOf(position));
                }
            });
        } catch (Exception e) {
        }
        return convertView;
    }
    /**
     * The selected-section check comes first, so the current row stays white even when it also
     * qualifies for the accent tier. Premium icon visibility changes only in the default tier:
     * INVISIBLE for the two no_start states and VISIBLE for the rest.
     */
    public void styleItem(Module module, ItemViewHolder itemholder){
        if (module.getModuleId()== selectedSection.getCode()){
            itemholder.container.setBackground(AppComponents.theme.createPressableBackground("#FFFFFF"));
            itemholder.nameLabel.setTextColor(AppComponents.dialogs.getAppColor(context));

        } else if (sections.contains(Section.fromCode(module.getModuleId())) && Module.ModuleState.fromCode(module.getState()) == Module.ModuleState.visible_activo) {
            itemholder.container.setBackground(AppComponents.theme.createPressableBackground(this.theme.accentColor));
            itemholder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe(theme.textColor));

        } else {
            switch (Module.ModuleState.fromCode(module.getState())) {
                case inactivo_no_start:
                case fuera_de_paquete_no_start:
                    itemholder.premiumIcon.setVisibility(View.INVISIBLE);
                    itemholder.container.setBackground(AppComponents.theme.createPressableBackground(this.theme.defaultColor));
                    itemholder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe("#000000"));
                    break;
                default:
                    itemholder.premiumIcon.setVisibility(View.VISIBLE);
                    itemholder.container.setBackground(AppComponents.theme.createPressableBackground(this.theme.defaultColor));
                    itemholder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe("#000000"));
                    break;
            }
        }
    }
    public void setListener(ModuleSelectListener moduleSelectListener) {
        this.selectListener = moduleSelectListener;
    }
}
