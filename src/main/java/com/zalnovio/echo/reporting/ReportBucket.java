package com.zalnovio.echo.reporting;

import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for data representing a moment in the incoming action queue
 * Contains the raw reports in their ReportWrapper packing, and builds the JSON
 * to be transferred to the server
 */
public class ReportBucket {

    public static final String KEY_REPORTS = "reports";

    private final List<ReportWrapper> reports;
    private final List<Integer> reportIds;
    private final IHeaderCreator headers;

    /**
     * The two lists run in parallel: reportIds.get(i) is the DB row of reports.get(i), as
     * fetchActions builds them.
     */
    ReportBucket(final List<ReportWrapper> reports, final List<Integer> reportIds) {
        this.reports = reports;
        this.reportIds = reportIds;
        headers = ServiceLocator.getService(IHeaderCreator.class);
    }

    public Collection<ReportWrapper> getReports()
    {
        return this.reports;
    }

    public List<Integer> getReportIds()
    {
        return this.reportIds;
    }

    public int getCount() {
        // Counting and serialising lock on the reports list itself, so other code touching the
        // list should use the same lock.
        synchronized (this.reports) {
            return this.reports.size();
        }
    }

    /**
     * Packages all sendable actions into a JSON to be consumed by the server.
     * @return JSONObject arranged to be sent to the server
     */
    public JSONObject getReport() {
        final JSONObject bucket = headers.createBucket();
        try {
            // an array of all the actions in this bucket
            bucket.put(KEY_REPORTS, new JSONArray());

            synchronized (this.reports) {
                for (ReportWrapper action : this.reports) {
                    try {
                        JSONObject actionToSend = new JSONObject();
                        actionToSend.put("type", action.report.getType());
                        actionToSend.put("report", action.report.toJson());
                        bucket.accumulate(KEY_REPORTS, actionToSend);
                    } catch (JSONException e) {
                        // A report that fails to serialise is left out and the remaining reports
                        // are still added.
                        Logger.e(e);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.e(e);
        }
        return bucket;
    }
}
