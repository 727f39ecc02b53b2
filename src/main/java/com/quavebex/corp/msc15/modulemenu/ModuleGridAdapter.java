/*
 * Adapts Module objects to tiles in a DynamicGridView, sizing every tile once in the constructor
 * from the grid's measured size. getView inflates or reuses a tile, fills in the name and icon,
 * and hands the holder to applyItemStyle. That method applies accent colours when the module's id
 * maps to a listed Section and its state is visible_activo, and default colours otherwise. getView
 * then combines the returned flag with the module's order to choose between the count badge and
 * the star background. Theme colours are parsed from strings on every bind.
 */
package com.quavebex.corp.msc15.modulemenu;

import timber.log.Timber;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.menu.dynamicgrid.DynamicArrayAdapter;
import com.quavebex.corp.msc15.menu.dynamicgrid.DynamicGridView;

import corp.msc.pro.R;

import java.util.List;

public class ModuleGridAdapter extends DynamicArrayAdapter {
    LayoutInflater inflater;
    /**
     * Tile size in pixels, kept as Double and truncated with intValue when the layout params are
     * built.
     */
    Double itemWidth;
    Double itemHeight;
    private Context context;
    private List<Module> modules;
    private List<Section> sections;
    private int[] textSizes;
    MenuPosition.MenuTheme theme;

    static class ModuleViewHolder {
        CardView card;
        FrameLayout background;
        FrameLayout starBackground;
        TextView count;
        TextView nameLabel;
        ImageView logo;
        ImageView logoShadow;

        ModuleViewHolder() {
        }
    }

    public ModuleGridAdapter(Context context, List<Module> items, List<Section> sections, int mcolumns, DynamicGridView mgrid, MenuPosition.MenuTheme tema) {
        super(context, items, mcolumns);
        this.modules = items;
        this.sections = sections;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.theme = tema;
        // Margin in pixels, subtracted once from the grid size and again from each tile dimension.
        int margin = AppComponents.dialogs.dpToPx(7, context);
        // The grid must already be measured, because these sizes are read only here and never
        // recomputed; an unmeasured grid gives 0 and negative tile sizes.
        double ancho = (double) mgrid.getMeasuredWidth();
        double marginPx = (double) margin;
        this.itemWidth = Double.valueOf(ancho - marginPx);
        double alto = (double) mgrid.getMeasuredHeight();
        this.itemHeight = Double.valueOf(alto - marginPx);
        // columnas is the number of tile rows: size/2 by integer division, plus one when the count
        // is odd. Example: a 720 x 1000 px grid, a 14 px margin and 5 modules give 706 x 986
        // first; columnas = 2, odd so 3; tile width 706/2 - 14 = 339, and tile height 986/3 - 14 ≈
        // 314.7, which intValue later truncates to 314.
        double columnas = (double) (modules.size() / 2);
        Timber.i(new StringBuilder("ancho:").append(this.itemWidth).append(", alto:").append(this.itemHeight).append(", objetos:").append(modules.size()).append(", col:").append(columnas).toString());
        // Two or more modules are laid out two tiles per row. With exactly two, each tile keeps
        // the full height less a second margin, e.g. 986 - 14 = 972. Zero or one module takes the
        // else branch, which subtracts the margin a second time from both dimensions.
        if (modules.size() > 1) {
            alto = this.itemWidth / 2.0;
            this.itemWidth = Double.valueOf(alto - marginPx);
            if (modules.size() == 2) {
                alto = this.itemHeight;
                this.itemHeight = Double.valueOf(alto - marginPx);
            } else {
                if (modules.size() % 2 != 0) {
                    columnas += 1.0d;
                }
                alto = this.itemHeight / columnas;
                this.itemHeight = Double.valueOf(alto - marginPx);
            }
        } else {
            alto = this.itemWidth;
            this.itemWidth = Double.valueOf(alto - marginPx);
            alto = this.itemHeight;
            this.itemHeight = Double.valueOf(alto - marginPx);
        }
        Timber.i(new StringBuilder("ancho:").append(this.itemWidth).append(", alto:").append(this.itemHeight).toString());
        // Index 0 is a text size in pixels and index 1 a text appearance resource, as used in
        // getView.
        this.textSizes = AppComponents.theme.getTextSizeAttributes(context);
    }

    /**
     * Returns true only for the accent tier and leaves badge visibility to the caller in that
     * case. For the default tier it hides the background itself and shows or hides the star by
     * state.
     */
    public boolean applyItemStyle(final ModuleViewHolder holder, int moduleId, int moduleState) {
        // Set on every bind, in both tiers, so pressed feedback always uses selectedColor.
        holder.card.setForeground(AppComponents.theme.createRoundedPressableBackground(this.theme.selectedColor));
        // Section.fromCode maps unknown ids to MscCorp, so an unmatched id counts as listed
        // whenever MscCorp is in sections.
        if (this.sections.contains(Section.fromCode(moduleId)) && Module.ModuleState.fromCode(moduleState) == Module.ModuleState.visible_activo) {
            holder.card.setCardBackgroundColor(AppComponents.dialogs.parseColorSafe(this.theme.accentColor));
            holder.background.setBackground(AppComponents.theme.createInsetButtonBackground(this.theme.backgroundImage));
            holder.nameLabel.setTextColor(AppComponents.dialogs.parseColorSafe(this.theme.textColor));
            holder.logo.setColorFilter(AppComponents.dialogs.parseColorSafe(this.theme.iconColor));
            holder.logoShadow.setColorFilter(AppComponents.dialogs.parseColorSafe(this.theme.starColor));
            holder.count.setTextColor(AppComponents.dialogs.parseColorSafe(this.theme.countColor));
            return true;
        }
        // The icon tint is shared by both cases; they differ only in the star, which is INVISIBLE
        // for the two no_start states and VISIBLE otherwise.
        holder.logo.setColorFilter(AppComponents.dialogs.parseColorSafe(this.theme.iconColor));
        switch (Module.ModuleState.fromCode(moduleState)) {
            case inactivo_no_start:
            case fuera_de_paquete_no_start:
                holder.card.setCardBackgroundColor(AppComponents.dialogs.parseColorSafe(this.theme.defaultColor));
                holder.nameLabel.setTextColor(-16777216);
                holder.background.setVisibility(View.GONE);
                holder.starBackground.setVisibility(View.INVISIBLE);
                break;
            default:
                holder.card.setCardBackgroundColor(AppComponents.dialogs.parseColorSafe(this.theme.defaultColor));
                holder.nameLabel.setTextColor(-16777216);
                holder.background.setVisibility(View.GONE);
                holder.starBackground.setVisibility(View.VISIBLE);
                break;
        }
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ModuleViewHolder moduleViewHolder;
        Module module;
        if (view == null) {
            // Inflated without a parent, so the layout params are set explicitly from the
            // precomputed size, with weight 1.
            view = this.inflater.inflate(R.layout.modulomenu, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.itemWidth.intValue(), this.itemHeight.intValue());
            layoutParams.weight = 1.0f;
            view.setLayoutParams(layoutParams);
            view.setPadding(0, 5, 5, 0);
            moduleViewHolder = new ModuleViewHolder();
            moduleViewHolder.nameLabel = (TextView) view.findViewById(R.id.nameModule);
            moduleViewHolder.logo = (ImageView) view.findViewById(R.id.logoModule);
            moduleViewHolder.logoShadow = (ImageView) view.findViewById(R.id.logoModuleSombra);
            ImageView imageView = (ImageView) view.findViewById(R.id.starImage);
            moduleViewHolder.background = (FrameLayout) view.findViewById(R.id.flBackground);
            moduleViewHolder.starBackground = (FrameLayout) view.findViewById(R.id.flBackgroundStar);
            moduleViewHolder.count = (TextView) view.findViewById(R.id.cantidad);
            moduleViewHolder.card = (CardView) view.findViewById(R.id.contenedorprincipal);
            TextView textView = moduleViewHolder.nameLabel;
            // API 23 added the setTextAppearance(int) overload; older versions need the Context
            // form.
            if (Build.VERSION.SDK_INT >= 23) {
                textView.setTextAppearance(this.textSizes[1]);
            } else {
                textView.setTextAppearance(this.context, this.textSizes[1]);
            }
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX. It is applied after the text appearance so
            // that this size overrides the style's size.
            textView.setTextSize(0, (float) this.textSizes[0]);
            textView.setTypeface(null, Typeface.BOLD);
            // The holder travels in the tag, so recycled tiles skip the findViewById lookups.
            view.setTag(moduleViewHolder);
        } else {
            moduleViewHolder = (ModuleViewHolder) view.getTag();
        }
        try {
            module = (Module) getItem(i);
            moduleViewHolder.nameLabel.setText(module.getName());
            moduleViewHolder.logo.setImageResource(AppComponents.dialogs.getDrawableIdForName(module.getIcon(), this.context));
            moduleViewHolder.logoShadow.setImageResource(AppComponents.dialogs.getDrawableIdForName(module.getIcon(), this.context));
            boolean styled = applyItemStyle(moduleViewHolder, module.getModuleId(), module.getState());
            // Styled with order > 0: background and count badge shown, star gone. Styled with
            // order <= 0: background invisible, star gone. Unstyled: visibility stays as
            // applyItemStyle left it.
            if (module.getOrder() <= 0 || !styled) {
                if (styled) {
                    moduleViewHolder.background.setVisibility(View.INVISIBLE);
                    moduleViewHolder.starBackground.setVisibility(View.GONE);
                }
            } else {
                moduleViewHolder.background.setVisibility(View.VISIBLE);
                moduleViewHolder.starBackground.setVisibility(View.GONE);
                moduleViewHolder.count.setText(AppComponents.dialogs.formatInteger(module.getOrder()));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return view;
    }
}
