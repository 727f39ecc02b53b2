/*
 * Named log categories, each with an on/off switch fixed at creation; the three public constants
 * are the ones callers can reach. log forwards a message together with the category name to
 * MscUtils.logError, but only when the category is enabled.
 */
package com.quavebex.util;

public final class LogCategory {
    public static final LogCategory DATA_STATS    = new LogCategory("DataStats"   , false);
    public static final LogCategory GEO_TRACKING  = new LogCategory("GeoTracking" , true);
    public static final LogCategory GEO_FENCING   = new LogCategory("GeoFencing" , true);
    
    static {
        new LogCategory("WebServices" , true);
        new LogCategory("GoogleAPI"   , false);
        new LogCategory("Services"    , true);
        new LogCategory("Error"       , true);
        new LogCategory("Database"	  , true);
        new LogCategory("FileUpload"  , true);
        new LogCategory("Notification", true);
    }
    
    private final String  name;
    private final boolean enabled;
    
    private LogCategory(String name, boolean enabled) {
        this.name       = name;
        this.enabled    = enabled;
    }
    
    public String getName() {
        return this.name;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * For example, DATA_STATS is created disabled, so its log calls do nothing.
     */
    public void log(Object message) {
        if (this.isEnabled()) {
            MscUtils.logError(this.name,message);
        }
    }
}
