package com.zalnovio.echo.reporting;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.IDBManager;
import com.zalnovio.echo.logging.LogHelper;

import java.util.Collection;
import java.util.List;

/**
 * This class holds the ActionsTable and has methods to control
 * state management(Fresh>InProgress>ErrorState) of the table
 */
public class ReportTracker
{
    public static final Integer ITEM_LIMIT_NONE = null;
    /**
     * Once 800 rows are counted, new reports are dropped rather than evicting older ones.
     */
    private final static int ACTIONS_STORAGE_CAPACITY_LIMIT = 800;

    // counts caching, reading from DB is not cheap
    private int actionsTotalCount;
    /**
     * Drops when rows are popped from Fresh, not when they are sent or deleted.
     */
    private int actionsFreshCount;

    // synchronization lock, accesses need to be synchronized on this when reading or modifying the DB and counters
    private final Object actionsLock = new Object();

    final IDBManager dbManager;
    final ReportDB actionsTable;

    /**
     * Counts are read from the DB only here. Afterwards only this class's own calls keep them
     * current.
     */
    ReportTracker()
    {
        dbManager = ServiceLocator.getService(IDBManager.class);
        actionsTable = (ReportDB)dbManager.getTable(ReportDB.TABLE_NAME);

        // get the totals
        synchronized(actionsLock)
        {
            actionsTotalCount = actionsTable.getTotalCount();
            actionsFreshCount = actionsTable.getCountByState(ReportWrapper.ActionState.Fresh);
            LogHelper.d(7, "Reports: ReportTracker starting, found reports left from previous session. " +
                    "Total: %s Fresh: %s", actionsTotalCount, actionsFreshCount);
        }
    }

    /**
     * Stores an ReportWrapper in our local SQLite storage.
     */
    public void addReport(ReportWrapper action)
    {
        synchronized (actionsLock)
        {
            if (actionsTotalCount < ACTIONS_STORAGE_CAPACITY_LIMIT)
            {
	            actionsTable.storeAction(action);
	
	            // update totals/fresh counts
	            actionsTotalCount++;
	            // Only Fresh wrappers raise the fresh count, even though a wrapper in any state is
	            // stored.
	            if (action.state == ReportWrapper.ActionState.Fresh)
	                actionsFreshCount++;
            }
            else
            {
                LogHelper.w(7, String.format("Reports: hit storage capacity limit, discarding new reports"));
            }
        }
    }

    public void addReports(Collection<ReportWrapper> actions)
    {
        for (ReportWrapper wrapper : actions)
        {
            addReport(wrapper);
        }
    }

    public int getFreshCount()
    {
        return actionsFreshCount;
    }
    public int getTotalCount()
    {
        return actionsTotalCount;
    }

    /**
     * A paginated query for a capped amount of action. Updates the db markers.
     * @param pollingState the state of the actions to fetch
     * @return The batch of action captured in this iteration
     */
    public ReportBucket popActions(Integer limit, ReportWrapper.ActionState pollingState)
    {
        synchronized (actionsLock)
        {
            // Pop and count adjustment share one lock, so the fresh counter matches the rows still
            // in Fresh state.
            ReportBucket bucket = actionsTable.popActions(limit, pollingState);

            // The total is unchanged because popped rows stay in the table as InProgress.
            if (pollingState == ReportWrapper.ActionState.Fresh)
                actionsFreshCount -= bucket.getCount();

            return bucket;
        }
    }

    /**
     * Deletes rows from the SQLite storage.
     */
    public void onReportSentSuccessfully(final ReportBucket sentBucket)
    {
        synchronized (actionsLock)
        {
            final List<Integer> sentBulkIds = sentBucket.getReportIds();
            final int deleteRequestSize = sentBulkIds.size();
    
            // subtract from the total our best guess about how many will get deleted
            actionsTotalCount -= deleteRequestSize;
            LogHelper.d(7, "Reports: deleting %d rows: %s, %d remain", deleteRequestSize, sentBulkIds, actionsTotalCount);
    
            // delete the actions from the DB, check the actual deleted is our guess
            int actualRowsDeleted = actionsTable.deleteActions(sentBulkIds);
            if(actualRowsDeleted != deleteRequestSize)
            {
                // log the mismatch
                LogHelper.w(7, String.format("Reports: delete query returned %s, but asked to delete %s rows", actualRowsDeleted, sentBucket.getCount()));
            }
        }
    }

    public void markErrors(final List<Integer> bucketIds, final int maxRetries)
    {
        synchronized (actionsLock)
        {
	        // mark whatever is passed as Error
	        // if a row already reaches max retries, it will be deleted, all we need here is to account for something that was already deleted
	        accountDeletedActions(maxRetries, actionsTable.markErrors(bucketIds, maxRetries));
        }
    }

    private void accountDeletedActions(final int maxRetries, final int actualRowsDeleted)
    {
        actionsTotalCount -= actualRowsDeleted;
        // we already should have subtracted from fresh when popping from there
        LogHelper.d(7, "Reports: markErrors deleted %s actions which exceeded max retries(%s), %s left", actualRowsDeleted, maxRetries, actionsTotalCount);
    }

    /**
     * Transfer all leftover actions into error
     */
    public void markAllAsError(int maxRetries)
    {
        synchronized (actionsLock)
        {
            // Every row becomes Error with retries unchanged. This pure state mark deletes
            // nothing, so the total stays as loaded.
            accountDeletedActions(maxRetries, actionsTable.markErrors(null, false, maxRetries));
        }
    }

    public long getEarliestTimestamp()
    {
        synchronized (actionsLock)
        {
            // Returns 0 without querying when the cached total is 0.
            return actionsTotalCount == 0 ? 0 : actionsTable.getMinimumTimestamp(); 
        }
    }
}
