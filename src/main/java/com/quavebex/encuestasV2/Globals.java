/*
 * Static values shared across the package for the life of the process. NextItemClickListener2
 * leaves the account step only while pendingCount is above zero.
 */
package com.quavebex.encuestasV2;

public class Globals
{
    public static int pendingCount = 0;

    public static int totalPages = 0;
    public static int currentPage = 0;
    public static String lastError = "";
    public static String lastMessage = "";
}
