package com.zalnovio.echo.reporting;

import com.zalnovio.echo.Constants;
import com.zalnovio.echo.IDisposable;
import com.zalnovio.echo.logging.LogHelper;
import com.zalnovio.echo.scheduling.NetworkRepeater;

public class ErrorHandler implements IDisposable
{
    /**
     * Delay between error-queue retries: 120000 ms (2 minutes) in DEV mode, 1800000 ms (30
     * minutes) otherwise.
     */
    final long retryIntervalInMilliseconds = Constants.MODE == Constants.Mode.DEV ? 120000 : 1800000;

    /**
     * Retry cap handed to the tracker. A row whose retry count goes above this is deleted when
     * errors are marked.
     */
    public static final int MAX_RETRIES_PER_ACTION = 2;

    private final ReportTracker tracker;
    private final SendManager sendManager;
    private final NetworkRepeater scheduler;

    public ErrorHandler(final ReportTracker tracker, final SendManager sendManager, String suffix)
    {
        this.tracker = tracker;
        this.sendManager = sendManager;

        LogHelper.d(7, "Reports: ErrorHandler init");

        final String tickName = "REPORTS.ERROR.TICK." + suffix;
        scheduler = new NetworkRepeater(tickName, NetworkRepeater.Burst.NonBursting, new Runnable() {
            @Override
            public void run()
            {
                LogHelper.d(7, "Reports: ErrorHandler timed retry callback");
                checkErrorQueue();
            }
        });
    }

    /**
     * Left-over rows from a previous run are moved to Error without bumping their retries. They
     * are then either sent now or deferred by one retry interval.
     */
    void startupSweep()
    {
        LogHelper.d(7, "Reports: ErrorHandler startupSweep - marking all left-over actions");

        // move all left-over actions to the error queue
        tracker.markAllAsError(MAX_RETRIES_PER_ACTION);

        // check the timestamp of the earliest one, if it's been long enough, send
        // otherwise schedule it as timed retry
        final long earliestTimestamp = tracker.getEarliestTimestamp() / 1000;
        final long currentTimestamp = System.currentTimeMillis() / 1000;
        // With an empty table the earliest timestamp is 0, so this is true and the queue check
        // runs at once, finds nothing and cancels the timer.
        final boolean shouldTryToSend = (currentTimestamp - earliestTimestamp) * 1000 >= retryIntervalInMilliseconds;

        LogHelper.d(7, "Reports: ErrorHandler startupSweep timestamps- earliest %s current %s threshold %s passed? %s", earliestTimestamp, currentTimestamp, retryIntervalInMilliseconds, shouldTryToSend);

        if (shouldTryToSend)
            checkErrorQueue();
        else
            scheduler.schedule(retryIntervalInMilliseconds);
    }

    /**
     * Pops at most ACTIONS_PER_BULK Error rows. The pop marks them InProgress, so the next check
     * cannot pick the same rows again.
     */
    public synchronized void checkErrorQueue()
    {
        final ReportBucket bucket = tracker.popActions(SendManager.ACTIONS_PER_BULK, ReportWrapper.ActionState.Error);
        final int bucketSize = bucket.getCount();
        if (bucketSize > 0)
        {
            LogHelper.d(7, "Reports: fetched %s actions from error queue, attempting to send", bucketSize);
            sendManager.sendAndHandleResult(bucket);
        }
        else
        {
            // no actions left, stop the timer; the next retry gets scheduled by handleError
            // when there are more errors to retry
            LogHelper.d(7, "Reports: checked error queue, it's empty, no need to send, cancelling scheduled alarm");
            scheduler.cancel();
        }
    }

    /**
     * Starting from 0 retries, a report survives two failed attempts and is deleted on the third
     * (retries 3 > 2). The timer is always re-armed here and only stops when checkErrorQueue finds
     * the queue empty.
     */
    public synchronized void handleError(ReportBucket bucket)
    {
        // do the error accounting and mark as error by incrementing retries
        // actions exceeding the retries max are deleted from the DB
        tracker.markErrors(bucket.getReportIds(), MAX_RETRIES_PER_ACTION);

        // schedule the next retry by setting the next alarm
        scheduler.schedule(retryIntervalInMilliseconds);
    }

    @Override
    public synchronized void dispose()
    {
        scheduler.cancel();
    }
}
