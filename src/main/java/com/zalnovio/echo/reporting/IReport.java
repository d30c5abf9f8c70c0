/*
 * One queued report: its type, JSON body, priority and timestamp.
 */
package com.zalnovio.echo.reporting;

import org.json.JSONObject;

public interface IReport
{
    /**
     * ReportManager.addReport flushes at once on PRIORITY_FLUSH, and on PRIORITY_IDLE only after
     * IDLE_INTERVAL without a send.
     */
    public static final int PRIORITY_FLUSH = -1;
    public static final int PRIORITY_IDLE = -2;

    public String getType();
    public JSONObject toJson();
    public int getPriority();
    public long getTimestamp();
}
