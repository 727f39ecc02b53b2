/*
 * Measures this app's network traffic over a span. snapshotTraffic stores the uid's sent and
 * received totals as a baseline. Each later updateTraffic reads the totals again and sets the
 * deltas since that baseline. Calling updateTraffic without a prior snapshot gives deltas equal to
 * the full totals.
 */
package com.quavebex.util;

import android.net.TrafficStats;

public class NetworkUsageTracker {
    public  double                          lastTxKb    = 0;
    public  double                          lastRxKb    = 0;
    public  double                          txKb        = 0;
    public  double                          rxKb        = 0;
    public  double                          rxDeltaKb   = 0;
    public  double                          txDeltaKb   = 0;
    public  String                          tag         = "";
    public  String                          description = "";
    public  int                             count       = 0;
    public  double                          total       = 0;
    public  String                          state       = "";
    public  boolean                         active      = false;
    
    public void updateTraffic(){
        int uid   = android.os.Process.myUid();
        
        // Byte counts are divided by 1024 to give kilobytes. Example: a baseline of 2048 KB sent
        // and a current 2560 KB gives txDeltaKb 512.
        txKb      = ((double) TrafficStats.getUidTxBytes(uid)) / 1024;
        rxKb      = ((double) TrafficStats.getUidRxBytes(uid)) / 1024;
        txDeltaKb = txKb - lastTxKb;
        rxDeltaKb = rxKb - lastRxKb;
    }
    
    public void snapshotTraffic(){
        int uid   = android.os.Process.myUid();
        lastTxKb  = ((double) TrafficStats.getUidTxBytes(uid)) / 1024;
        lastRxKb  = ((double) TrafficStats.getUidRxBytes(uid)) / 1024;
    }
}
