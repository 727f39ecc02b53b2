/*
 * Wraps an analytics logger so every event carries the same module and sub-module tags. It adds
 * helpers for list selections and for logging a text field only when its content differs from a
 * saved snapshot.
 */
package com.quavebex.corp.msc15.call.fragment;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.quavebex.util.AnalyticsLogger;

public class ModuleEventTracker {
    private AnalyticsLogger analytics;
    private Context context;
    /**
     * Baseline for trackTextChange, set only when setText is true; it is not updated after
     * logging, so each later check with changed text logs again.
     */
    private String lastText="";
    private String subModuleId;

    public ModuleEventTracker(Context context, String subModuleId) {
        this.context = context;
        analytics = new AnalyticsLogger();
        this.subModuleId=subModuleId;
    }

    public void trackEvent( String eventName ){
        trackEventWithBundle(eventName, new Bundle());
    }

    /**
     * The given bundle is changed in place, and any module_id or sub_module_id already in it is
     * overwritten.
     */
    public void trackEventWithBundle( String eventName, Bundle bundle ){
        bundle.putString( "module_id", "activities" );
        bundle.putString( "sub_module_id", subModuleId );
        analytics.logEvent(context,eventName,bundle);
    }

    public void trackSelection( String key, String value ){
        Bundle bundle = new Bundle();
        bundle.putString(key,value);
        trackEventWithBundle("select_item_list",bundle);
    }

    public void trackTextChange( EditText editText, boolean setText, String eventName ){
        if(setText){
            lastText = editText.getText().toString();
        } else if( !editText.getText().toString().equals(lastText) ){
            trackEvent(eventName);
        }
    }
}
