package com.zalnovio.echo.reporting;

import com.zalnovio.echo.Constants;
import com.zalnovio.echo.IPreload;
import com.zalnovio.echo.Logger;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.scheduling.NetworkRepeater;
import com.zalnovio.echo.threading.IBGWorkerManager;

public class ReportManager implements IPreload, IReportManager
{
    /**
     * Minimum gap since the last send before a PRIORITY_IDLE report forces a flush: 5000 ms in DEV
     * mode, 300000 ms (5 minutes) otherwise.
     */
    final static long IDLE_INTERVAL = (Constants.MODE == Constants.Mode.DEV) ? 5000 : 1000 * 60 * 5;

    public static final String SERVICE_SCAN_REPORT = "{service://SCAN_REPORT}";

    final ReportTracker tracker;
    final SendManager SEND_MANAGER;
    private Object reportLock;
    private final TriggerManager triggerManager;
    private final NetworkRepeater scheduler;
    /**
     * Epoch ms of the last bulk popped for sending. It is 0 until the first flush, so the first
     * idle report flushes at once.
     */
    volatile long lastSend;

    public ReportManager()
    {
        tracker = new ReportTracker();
        SEND_MANAGER = new SendManager(tracker, SERVICE_SCAN_REPORT, null);
        reportLock = new Object();
        triggerManager = new TriggerManager();

        // Fires at the trigger time scheduled by startRepeatSchedule and forces a flush.
        scheduler = new NetworkRepeater("REPORTS.FRESH.TICK", NetworkRepeater.Burst.Bursting, new Runnable() {
        	@Override
        	public void run()
        	{
        		flushFresh(true, "trigger timeout");
        	}
        });
    }

    /**
     * Adds a report action to the manager.
     * Starts an asynchronous task to queue the action, and test it for a possible send attempt.
     *
     * @param report - An action implementing the IReport interface.
     */
    @Override
    public void addReport(final IReport report)
    {
        // The report is stored on the caller's thread before any flush decision. At storage
        // capacity it is dropped here.
        tracker.addReport(new ReportWrapper(report, 0, ReportWrapper.ActionState.Fresh));

        // the flush check runs on a worker because it involves interactions with the DB
        ServiceLocator.getService(IBGWorkerManager.class).submit(IBGWorkerManager.COMMON_UID, "reportAction", -1.0, new Runnable() {
        	@Override
        	public void run()
        	{
                // PRIORITY_FLUSH always sends every fresh report. PRIORITY_IDLE does so only once
                // IDLE_INTERVAL has passed since the last send, and anything else is left to the
                // trigger manager.
                if (report.getPriority() == IReport.PRIORITY_FLUSH)
                    flushFresh(true, "PRIORITY_FLUSH");
                else if (report.getPriority() == IReport.PRIORITY_IDLE && (System.currentTimeMillis() - lastSend)> IDLE_INTERVAL)
                    flushFresh(true, "PRIORITY_IDLE");
                else
                    testFlush();
        	}
        });
    }

    /**
     * test if flushing condition met
     */
    void testFlush()
    {
        flushFresh(false, "action count limit");
    }

    /**
     * schedules a fresh flush for the next trigger time, if there is one
     */
    private void startRepeatSchedule()
    {
        synchronized (reportLock)
        {
	        final Long nextTrigger = triggerManager.getNextTrigger();
	        // With no next trigger nothing is scheduled, and fresh reports wait for the next
	        // addReport.
	        if (nextTrigger != null)
	            scheduler.schedule(nextTrigger);
        }

    }

    /**
     * flushFresh - pops all fresh actions in bulks and sends them, when forced or when the trigger
     * condition is met; otherwise schedules a later flush
     */
    public void flushFresh(boolean hardReset, String reason)
    {
        synchronized(reportLock)
        {
            final int actionCount = tracker.getFreshCount();

	        // hardReset skips the trigger check, but an empty fresh queue still returns early and
	        // leaves any pending schedule as it is.
	        if (hardReset || triggerManager.shouldReport(actionCount))
	        {
	            if (actionCount == 0)
	                return;
	            Logger.i("Flushing reports - " + reason);
                scheduler.cancel();

                // This loop makes ceil(actionCount / ACTIONS_PER_BULK) pops, e.g. 3 pops for 12
                // actions at 5 per bulk.
                int remaining = actionCount;

                // remove and send ALL reports

                while (remaining > 0) {
                    final ReportBucket actionBucket = tracker.popActions(SendManager.ACTIONS_PER_BULK, ReportWrapper.ActionState.Fresh);
                    remaining -= SendManager.ACTIONS_PER_BULK;
                    lastSend = System.currentTimeMillis();

                    SEND_MANAGER.sendAndHandleResult(actionBucket);
                }
	        }
	        else
	        {
	            // didn't trigger, set alarm to flush later
	            startRepeatSchedule();
	        }
        }

    }
}
