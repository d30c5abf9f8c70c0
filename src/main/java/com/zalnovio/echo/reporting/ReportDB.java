package com.zalnovio.echo.reporting;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalnovio.echo.data.IDBManager;
import com.zalnovio.echo.data.IDBTable;
import com.zalnovio.echo.logging.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that manages the Sqlite DB table that is used by the reporting module
 */
public class ReportDB implements IDBTable
{
    /**
     * Columns must match the KEY_ constants. Every insert must supply timestamp, type, priority,
     * state and retries, since they are not null.
     */
    private static final String CREATE_SQL = "create table IF NOT EXISTS "
        + "report_actions(_id integer primary key autoincrement, "
        + "timestamp integer not null, "
        + "type text not null, "
        + "body text, "
        + "priority integer not null, "
        + "state text not null, "
        + "retries integer not null);";

    /** The name of the table managed by the reporting module */
    public static final String TABLE_NAME = "report_actions";
    /** Column name for storage ID */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TIMESTAMP = "timestamp";
    /** Column name for Action Type */
    public static final String KEY_TYPE = "type";
    /** Column name for Action Body */
    public static final String KEY_BODY = "body";
    /** Column name for error marking */
    public static final String KEY_RETRIES= "retries";
    /** Column name for delivery state */
    public static final String KEY_STATE = "state";
    /** Column name for report priority */
    public static final String KEY_PRIORITY = "priority";

    private IDBManager dbManager;

    @Override
    public String getName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateSql() {
        return CREATE_SQL;
    }

    @Override
    public void setDBManager(IDBManager manager) {
        this.dbManager = manager;
    }

    /**
     * State and retries come from the wrapper, so a row can be stored directly in any state. The
     * capacity of 4 is only an initial size.
     */
    public void storeAction(final ReportWrapper wrapper) {
        IReport incomingReport = wrapper.report;
        ContentValues values = new ContentValues(4);
        values.put(KEY_TIMESTAMP, incomingReport.getTimestamp());
        values.put(KEY_TYPE, incomingReport.getType());
        JSONObject body = incomingReport.toJson();
        values.put(KEY_BODY, body == null ? null : body.toString());
        values.put(KEY_PRIORITY, incomingReport.getPriority());
        values.put(KEY_RETRIES, wrapper.retries);
        values.put(KEY_STATE, wrapper.state.toString());

        dbManager.insert(this, values);
    }

    /**
     * A query for a capped amount of actions in the given state.
     * Actions returned will be marked as InProgress, and will not be returned in further iteration.
     * @param limit maximum number of actions to fetch
     * @param state the state of the actions to fetch
     * @return The batch of actions captured in this iteration
     */
    public ReportBucket popActions(Integer limit, ReportWrapper.ActionState state)
    {
        // Fetch and mark are two separate statements. ReportTracker.popActions holds its lock
        // around both, so two pops cannot return the same rows.
        ReportBucket result = fetchActions(limit, state);

        // update the actions to be InProgress if they exist
        final List<Integer> actionIds = result.getReportIds();
        if (!actionIds.isEmpty())
        {
            // Only the rows actually returned move to InProgress, so a later pop for the same
            // state skips them.
            markActionsAs(actionIds, ReportWrapper.ActionState.InProgress);
        }

        return result;
    }

    /**
     * Rows come back ordered by _id, oldest insert first, capped at limit.
     */
    private ReportBucket fetchActions(Integer limit, ReportWrapper.ActionState state)
    {
        List<ReportWrapper> resultList = new ArrayList<ReportWrapper>();
        List<Integer> idList = new ArrayList<Integer>();

        Cursor dbQueryresult = null;
        try {
            // get the actions
            dbQueryresult = dbManager.query(
                this,
                new String[]{KEY_ROWID, KEY_TIMESTAMP, KEY_TYPE, KEY_BODY, KEY_PRIORITY, KEY_RETRIES},
                String.format("%s=?", KEY_STATE),
                new String[]{state.toString()},
                KEY_ROWID,
                limit);

            if (dbQueryresult != null && dbQueryresult.getCount() > 0) {
                // The do/while reads the current row before moving, so the cursor from query must
                // already sit on its first row.
                do {
                    int rowid = dbQueryresult.getInt(dbQueryresult.getColumnIndex(KEY_ROWID));
                    int priority = dbQueryresult.getInt(dbQueryresult.getColumnIndex(KEY_PRIORITY));
                    long timestamp = dbQueryresult.getLong(dbQueryresult.getColumnIndex(KEY_TIMESTAMP));
                    String type = dbQueryresult.getString(dbQueryresult.getColumnIndex(KEY_TYPE));
                    String rawBody = dbQueryresult.getString(dbQueryresult.getColumnIndex(KEY_BODY));
                    int retries = dbQueryresult.getInt(dbQueryresult.getColumnIndex(KEY_RETRIES));

                    JSONObject json;
                    // A null body gives a Report with no JSON. A body that fails to parse becomes
                    // an empty object, so the row is still returned and its id still popped.
                    if (rawBody == null)
                        json = null;
                    else {
                        try {
                            json = new JSONObject(rawBody);
                        } catch (JSONException e) {
                            json = new JSONObject();
                            LogHelper.w(7, e);
                        }
                    }

                    Report report = new Report(type, json, priority, timestamp);
                    // The wrapper keeps the queried state, although popActions moves the row to
                    // InProgress right afterwards.
                    resultList.add(new ReportWrapper(report, retries, state));
                    idList.add(rowid);

                } while (dbQueryresult.moveToNext());
            }
        }
        finally
        {
            if (dbQueryresult != null)
                dbQueryresult.close();
        }
        return new ReportBucket(resultList, idList);
    }

    /**
     * Writes the new state into the given values and updates only the listed ids.
     */
    private boolean updateActionInner(final List<Integer> actionIds, final ReportWrapper.ActionState state, ContentValues values)
    {
        LogHelper.d(7, "Reports: marking rows as " + state + ": " + actionIds);

        final String whereClause = getWhereClauseForIds(actionIds);

        values.put(KEY_STATE, state.toString());
        return dbManager.write(this, values, whereClause, null);
    }

    private boolean markActionsAs(final List<Integer> actionIds, final ReportWrapper.ActionState state)
    {
        final ContentValues values = new ContentValues();
        return updateActionInner(actionIds, state, values);
    }

    /**
     * Marks given actionIds rows in the DB as Error state
     * Uses UPDATE on the values to increase the retry count on the rows
     * and then issues a DELETE for rows that exceed the max number of allowed retries
     * @return The number of rows deleted by the trailing DELETE
     */
    public int markErrors(final List<Integer> actionIds, int maxRetries)
    {
        return markErrors(getWhereClauseForIds(actionIds), true, maxRetries);
    }

    /**
     * Marks the specified rows as Error state
     * @param withWhereClause optional WHERE clause for selecting the rows
     * @param updateRetryCount when true, adds 1 to the retry count, when false this is a pure state mark
     * @param maxRetries the limit to begin deleting actions that retried too many times
     * @return the number of rows deleted by the post-update clean-up
     */
    public int markErrors(String withWhereClause, boolean updateRetryCount, int maxRetries)
    {
        // A null clause applies the update to every row in the table.
        String whereClause = withWhereClause == null ? "" : "WHERE " + withWhereClause;

        // pump retries up
        String sql = String.format("UPDATE %s SET %s %s='%s' %s", TABLE_NAME, updateRetryCount ? String.format("%s = %s + 1, ", KEY_RETRIES, KEY_RETRIES) : "", KEY_STATE, ReportWrapper.ActionState.Error.toString(), whereClause);
        dbManager.execSQL(sql);

        // cut off rows that retried too many times
        if (updateRetryCount)
            return dbManager.delete(this, KEY_RETRIES + " > ?", new String[] {Integer.toString(maxRetries)});
        else
            return 0;
    }
    /**
     * Deletes actions from the DB, called usually after sending a ReportBucket to the server
     * @param actionIds
     * @return how many rows were deleted
     */
    public int deleteActions(final List<Integer> actionIds)
    {
        String whereClause = getWhereClauseForIds(actionIds);
        return dbManager.delete(this, whereClause, null);
    }

    private String getWhereClauseForIds(final List<Integer> actionIds)
    {
        // Ids [3, 9, 12] give "_id IN (3,9,12)".
        StringBuilder commaSeparatedActionIds = new StringBuilder();
        for(Integer id : actionIds)
        {
            if (commaSeparatedActionIds.length() > 0)
                commaSeparatedActionIds.append(",");
            commaSeparatedActionIds.append(id);
        }

        return KEY_ROWID + " IN (" + commaSeparatedActionIds.toString() +")";
    }

    /**
     * @return the total amount of action that are still remaining in the DB, for any ActionState
     */
    public int getTotalCount()
    {
        return getCount(null);
    }

    public int getCountByState(final ReportWrapper.ActionState state)
    {
        // Compares against the enum name, the same text that storeAction and the updates write.
        return getCount(String.format("WHERE %s=\"%s\"", KEY_STATE, state.toString()));
    }

    private int getCount(String whereClause)
    {
        // A null clause counts every row, whatever its state.
        if (whereClause == null)
            whereClause = "";

        final Cursor cursor = dbManager.rawQuery("select count(*) from " + TABLE_NAME + " " + whereClause, null);
        cursor.moveToFirst();

        final int count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Timestamps are stored as each report gives them, which is epoch milliseconds for the default
     * Report constructors.
     */
    public long getMinimumTimestamp()
    {
        // find the min timestamp from the remaining messages
        final Cursor minimumCursor = dbManager.query(this, new String[] { "min(" + KEY_TIMESTAMP + ")"}, null, null, null);

        // Stays 0 when the cursor has no row.
        long minimumTimestamp = 0;

        if (minimumCursor.moveToFirst())
        	minimumTimestamp = minimumCursor.getLong(0);

        minimumCursor.close();

        return minimumTimestamp;
    }
}
