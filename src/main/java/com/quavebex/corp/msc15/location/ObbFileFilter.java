/*
 * Builds file names ending in ".system.io.cwp.obb" from a version number and a package name, and
 * filters directory entries down to names containing that suffix.
 */
package com.quavebex.corp.msc15.location;

import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.orders.appPedidos;

import java.io.File;
import java.io.FilenameFilter;

public class ObbFileFilter implements FilenameFilter {

    public ObbFileFilter() {       
    }
    
    public boolean accept(File dir, String name) {  
        // The suffix must start after the first character: "3.app.system.io.cwp.obb" passes, but
        // ".system.io.cwp.obb" on its own fails because the suffix starts at index 0.
        if ((name.lastIndexOf('.') > 0) && (name.lastIndexOf(".system.io.cwp.obb") > 0)) {
        	return true;
        }       
        return false;
     } 
    
    public static String getObbName(int versionNumber, String packageName) {
    	return String.valueOf(versionNumber) + "." + packageName + ".system.io.cwp.obb";
    }

    /**
     * For example, version 7 gives "7.main.<package>.system.io.cwp.obb", with the package name
     * read from the application instance.
     */
    public static String getMainObbName(int versionNumber) {
    	StringBuilder builder = new StringBuilder();
    	builder.append(versionNumber).append(".main.");
    	builder.append(AppComponents.device.getAppPackageName(appPedidos.instance))
    	.append(".system.io.cwp.obb");

    	return builder.toString();
    }
}
