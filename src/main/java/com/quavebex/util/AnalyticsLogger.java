/*
 * Sends Firebase Analytics events tagged with the signed-in user. Each method takes the
 * application object from the passed context and reads its current user. It adds that user's id as
 * "user_id" and its type as "enterprise_id" to the event parameters, then logs the event under the
 * given name. The application context must be an appPedidos with a current user set, or the cast
 * or the user lookup fails.
 */
package com.quavebex.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavebex.corp.orders.appPedidos;

    public class AnalyticsLogger {
        
        private FirebaseAnalytics      firebaseAnalytics;
        private appPedidos app;
        
        public void logEvent(Context context, String key, Bundle bundle) {
            app  	 	   = (appPedidos)context.getApplicationContext();
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            
            // The caller's bundle is changed in place, so any "user_id" or "enterprise_id" entries
            // already in it are overwritten.
            bundle.putString("user_id", String.valueOf(app.getCurrentUser().getId()));
            bundle.putString("enterprise_id",String.valueOf(app.getCurrentUser().getType()));
            firebaseAnalytics.logEvent(key, bundle);
        }
        
        public void logUserEvent(Context context, String eventName) {
            app               = (appPedidos)context.getApplicationContext();
            
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params     = new Bundle();
            params.putString("user_id", String.valueOf(app.getCurrentUser().getId()));
            params.putString("enterprise_id",String.valueOf(app.getCurrentUser().getType()));
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent(eventName, params);
        }
    }
