/*
 * Maps five layout resources to their generated data-binding classes. getDataBinder turns the
 * layout id into a local index from 1 to 5 through a SparseIntArray. It then checks that the root
 * view's tag is the expected "layout/<name>_0" string and builds the matching binding.
 * collectDependencies adds the library's base-adapters mapper, so the data-binding runtime can
 * also consult that mapper for layouts this class does not list.
 */
package com.quavebex.corp.orders;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quavebex.corp.msc15.databinding.ActiveSessionNoticeBinding;
import com.quavebex.corp.msc15.databinding.AndroidQFlowBinding;
import com.quavebex.corp.msc15.databinding.ContactActivityBindingImpl;
import com.quavebex.corp.msc15.databinding.LoginBinding;
import com.quavebex.corp.msc15.databinding.RouteItemBindingImpl;

import corp.msc.pro.R;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapper extends androidx.databinding.DataBinderMapper {

    /**
     * Keys are R.layout ids and values are the local case numbers used by the switch below. The 5
     * is the initial capacity, one slot for each entry.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(5);

    static {
        layoutIds.put(R.layout.act_active_session_notice, 1);
        layoutIds.put(R.layout.act_android_q_flow, 2);
        layoutIds.put(R.layout.act_login, 3);
        layoutIds.put(R.layout.contact_activity, 4);
        layoutIds.put(R.layout.item_contact, 5);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so 0 means "not one of ours". The > 0
        // test sends unknown layouts to the final null.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = view.getTag();
            // Every known layout needs a tag on its root view. A missing tag throws here instead
            // of returning null.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Each case accepts only its own layout's _0 tag. For example, a view for act_login
            // reaches case 3, but if its tag is "layout/contact_activity_0" the equals check fails
            // and IllegalArgumentException is thrown.
            switch(localizedLayoutId) {
                case 1: {
                    if("layout/act_active_session_notice_0".equals(tag)) {
                        return new ActiveSessionNoticeBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for act_active_session_notice is invalid. Received: " + tag);
                }
                case 2: {
                    if("layout/act_android_q_flow_0".equals(tag)) {
                        return new AndroidQFlowBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for act_android_q_flow is invalid. Received: " + tag);
                }
                case 3: {
                    if("layout/act_login_0".equals(tag)) {
                        return new LoginBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for act_login is invalid. Received: " + tag);
                }
                case 4: {
                    if("layout/contact_activity_0".equals(tag)) {
                        return new ContactActivityBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for contact_activity is invalid. Received: " + tag);
                }
                case 5: {
                    if("layout/item_contact_0".equals(tag)) {
                        return new RouteItemBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for item_contact is invalid. Received: " + tag);
                }
            }
        }
        // This line is reached only for layout ids that are absent from layoutIds.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // This is the multi-root overload. Null or empty input returns null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        // A known layout still needs a tag on the first view, but no case then builds a binding
        // from several views. So this overload ends in null unless the tag check throws.
        if(localizedLayoutId > 0) {
            Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public List<androidx.databinding.DataBinderMapper> collectDependencies() {
        // The list holds a single element: the base-adapters mapper is the only dependency
        // declared.
        ArrayList<androidx.databinding.DataBinderMapper> result = new ArrayList<>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * The reverse of the tag check above: "layout/<name>_0" gives that layout's id, anything else 0.
     */
    @Override
    public int getLayoutId(String tag) {
        // A null tag gives 0, the same result as an unrecognized tag.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/act_active_session_notice_0":
                return R.layout.act_active_session_notice;
            case "layout/act_android_q_flow_0":
                return R.layout.act_android_q_flow;
            case "layout/act_login_0":
                return R.layout.act_login;
            case "layout/contact_activity_0":
                return R.layout.contact_activity;
            case "layout/item_contact_0":
                return R.layout.item_contact;
        }
        return 0;
    }

    /**
     * Names of the binding variable ids: 1 is the screens' viewModel, 2 the contact row's route.
     */
    @Override
    public String convertBrIdToString(int localId) {
        switch (localId) {
            case 0:
                return "_all";
            case 1:
                return "viewModel";
            case 2:
                return "route";
        }
        // Any id other than 0, 1 and 2 has no name and gives null.
        return null;
    }
}
