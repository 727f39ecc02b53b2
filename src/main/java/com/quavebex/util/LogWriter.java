/*
 * Appends debug lines to a daily text file, but only while the KEY_ACTIVE_LOG preference is set.
 */
package com.quavebex.util;

import android.content.Context;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;

import corp.msc.pro.R;


public class LogWriter {
    public void reset() {
    }
    
    public void writeLog(Context pcontext, String psClass, String msg, String msg2) {
        if (AppComponents.dialogs.getBooleanPref(pcontext, pcontext.getString(R.string.KEY_ACTIVE_LOG))) {
            // The entry is labelled class.method. The file name is logMscApp_ plus the current
            // date with its dashes removed, so each day starts a new file under
            // /FieldApp/LogFile/.
            MscUtils.appendLogFile(psClass + "." + msg, msg2, "/FieldApp/LogFile/",
                    new StringBuilder("logMscApp_").append(AppComponents.dates.getCurrentDate().replace("-", "")).append(".txt").toString(), false);
        }
    }
    
    public void buildChatLogName(Context context, String userName, String month) {
        if(AppComponents.dialogs.getBooleanPref(context, context.getString(R.string.KEY_ACTIVE_LOG))){
            String fileName = new StringBuilder("chat_")
                    .append(AppComponents.dates.getCurrentDate().replace("-", "_"))
                    .append("_.txt").toString();
        }
    }
    
    public void writeLog(String msg, String msg2) {
    }
    
    public void flush() {
    }
    
}
