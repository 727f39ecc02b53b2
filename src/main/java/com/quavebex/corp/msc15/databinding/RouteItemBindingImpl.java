/*
 * Binds a ContactItemViewModel to one card row. The constructor locates the inflated views, tags
 * the root with this binding and calls invalidateAll. setRoute registers the model for change
 * notifications and sets dirty bit 0x1. executeBindings then copies the model's texts, image,
 * marker icon and click listener into the views whenever either dirty bit is set. dirtyFlags is
 * only touched inside synchronized(this), and executeBindings reads it and clears it in one step.
 */
package com.quavebex.corp.msc15.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import contacts.viewmodel.ContactItemViewModel;

import corp.msc.pro.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class RouteItemBindingImpl extends RouteItemBinding {

    /**
     * Maps two layout ids to slots 6 and 7 of the array that mapBindings fills; slots 0 to 5 hold
     * the bound views the constructor reads.
     */
    private static final SparseIntArray viewIds = new SparseIntArray();
    static {
        viewIds.put(corp.msc.pro.R.id.layIconoCuenta, 6);
        viewIds.put(corp.msc.pro.R.id.layBtnAgregar, 7);
    }

    /**
     * A single listener instance, created on the first bind with a non-null route and pointed at
     * the current route on every later rebind.
     */
    private RouteItemBindingImpl.ItemClickListener routeClickListener;
    /**
     * Bit 0x1 means the route changed and 0x2 means a full invalidation; the starting value -1 has
     * every bit set until invalidateAll overwrites it.
     */
    private long dirtyFlags = -1;
    private final CardView cardView;
    private final CircleImageView iconImage;
    private final AppCompatTextView nameText;
    private final AppCompatTextView titleText;
    private final AppCompatTextView subtitleText;
    private final AppCompatImageView markerImage;
    public RouteItemBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 8 is the size of the bindings array, covering slots 0 to 7.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, viewIds));
    }
    private RouteItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields; only slot 0, the route, is used by
        // updateRegistration and onFieldChange.
        super(bindingComponent, root, 1
                , (RelativeLayout) bindings[7]
                , (RelativeLayout) bindings[6]
        );
        this.cardView = (CardView) bindings[0];
        // Clears the binding tag the layout put on each view now that the view has been found.
        this.cardView.setTag(null);
        this.iconImage = (CircleImageView) bindings[1];
        this.iconImage.setTag(null);
        this.nameText = (AppCompatTextView) bindings[2];
        this.nameText.setTag(null);
        this.titleText = (AppCompatTextView) bindings[3];
        this.titleText.setTag(null);
        this.subtitleText = (AppCompatTextView) bindings[4];
        this.subtitleText.setTag(null);
        this.markerImage = (AppCompatImageView) bindings[5];
        this.markerImage.setTag(null);
        // Tagging the root lets the data-binding library find this instance from the view later.
        root.setTag(androidx.databinding.library.R.id.dataBinding, this);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing, so pending bits are replaced by 0x2, which still
                // passes the 0x3 mask in executeBindings.
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // 2 is the id of the route variable, the same id sent to notifyPropertyChanged; any other
        // id returns false, meaning this layout has no such variable.
        if (2 == variableId) {
            setRoute((ContactItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRoute(ContactItemViewModel Route) {
        // Moves observation in slot 0 to the new model so its later notifications reach
        // onFieldChange; a null model leaves every bound value at null or 0.
        updateRegistration(0, Route);
        this.route = Route;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onRouteChanged((ContactItemViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onRouteChanged(ContactItemViewModel Route, int fieldId) {
        // 0 stands for a change of all properties
        if (fieldId == 0) {
            synchronized(this) {
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        // A notification about one named property sets no bit, so only whole-object notifications
        // cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The field is cleared before binding starts, so a change that arrives during binding sets
        // a new bit and triggers another pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String routeSecondaryText = null;
        String routeName = null;
        RouteItemBindingImpl.ItemClickListener routeRouteOnClickAndroidViewViewOnClickListener = null;
        ContactItemViewModel route = this.route;
        String routeSubtitle = null;
        String routeImageUrl = null;
        int routeIcon = 0;
        int routeIconOnSelected = 0;

        // The 0x3 mask matches a route change or a full invalidation. With a null route, the texts
        // become null, the card gets no listener, and loadImage receives a null url and resource
        // 0.
        if ((dirtyFlags & 0x3L) != 0) {

                if (route != null) {
                    routeSecondaryText = route.getSecondaryText();
                    routeIcon = route.getIcon();
                    routeName = route.getTitle();
                    if (this.routeClickListener == null) {
                        this.routeClickListener = new RouteItemBindingImpl.ItemClickListener();
                    }
                    // The route is non-null here, so setRoute returns the listener itself rather
                    // than null.
                    routeRouteOnClickAndroidViewViewOnClickListener = this.routeClickListener.setRoute(route);
                    routeIconOnSelected = route.getImageDefault();
                    routeSubtitle = route.getSubtitle();
                    routeImageUrl = route.getImageUrl();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            this.cardView.setOnClickListener(routeRouteOnClickAndroidViewViewOnClickListener);
            ContactItemViewModel.loadImage(this.iconImage, routeImageUrl, routeIconOnSelected);
            TextViewBindingAdapter.setText(this.nameText, routeName);
            TextViewBindingAdapter.setText(this.titleText, routeSecondaryText);
            TextViewBindingAdapter.setText(this.subtitleText, routeSubtitle);
            this.markerImage.setImageResource(routeIcon);
        }
    }
    // Listener Stub Implementations

    public static class ItemClickListener implements View.OnClickListener {
        private ContactItemViewModel route;

        /**
         * Returns null for a null route so that no listener is attached to the card; otherwise
         * returns this, so the same instance is reused.
         */
        public ItemClickListener setRoute(ContactItemViewModel route){
            this.route = route;
            return this.route == null ? null : this;
        }
        @Override
        public void onClick(View arg0) {
            // Only reachable through a listener attached with a non-null route, because a null
            // route yields no listener.
            this.route.select();
        }
    }
}
