package com.zalnovio.echo.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import server.Server;

public class ReportTest extends ServerCase {
	ReportManager manager;
	ReportDB table;

	@Before
	public void manager() throws Exception {
		manager = (ReportManager) ServiceLocator.getService(IReportManager.class);
		table = manager.tracker.actionsTable;
	}

	void add(String type, int priority) throws Exception {
		manager.addReport(new Report(type, new JSONObject().put("type", type), priority, System.currentTimeMillis()));
	}

	/** The report types of each bucket the server received. */
	static String sent() throws Exception {
		StringBuilder out = new StringBuilder();
		for (String body : Server.reports()) {
			JSONArray reports = new JSONObject(body).getJSONArray("reports");
			for (int i = 0; i < reports.length(); i++)
				out.append(i == 0 ? "[" : ",").append(reports.getJSONObject(i).getString("type"));
			out.append("]");
		}
		return out.toString();
	}

	/** Job 16: a report is stored, sent to SCAN_REPORT with the device header, then dropped from the table. */
	@Test
	public void reportReachesServer() throws Exception {
		add("open", IReport.PRIORITY_FLUSH);
		assertTrue(App.idle(() -> Server.reports().size() == 1));
		JSONObject bucket = new JSONObject(Server.reports().get(0));
		assertEquals(1, bucket.getJSONObject("device").getInt("device_type"));
		assertEquals("open", bucket.getJSONArray("reports").getJSONObject(0).getJSONObject("report").getString("type"));
		assertTrue(App.idle(() -> table.getTotalCount() == 0));
	}

	/** Reports wait until the trigger's count (10 in production), then go out in buckets of 5. */
	@Test
	public void sentInBucketsOnceTriggerCountReached() throws Exception {
		for (int i = 0; i < 9; i++)
			add("r" + i, 0);
		App.idle(500);
		assertEquals("", sent());
		assertEquals(9, table.getCountByState(ReportWrapper.ActionState.Fresh));
		add("r9", 0);
		assertTrue(App.idle(() -> Server.reports().size() == 2));
		assertEquals("[r0,r1,r2,r3,r4][r5,r6,r7,r8,r9]", sent());
		assertTrue(App.idle(() -> table.getTotalCount() == 0));
	}

	/** A bucket that failed is kept as Error and sent again after the next successful send. */
	@Test
	public void failedBucketRetriedAfterNextSuccess() throws Exception {
		Server.stop();
		try {
			add("lost", IReport.PRIORITY_FLUSH);
			assertTrue(App.idle(() -> table.getCountByState(ReportWrapper.ActionState.Error) == 1));
		} finally {
			Server.start();
		}
		add("next", IReport.PRIORITY_FLUSH);
		assertTrue(App.idle(() -> Server.reports().size() == 2));
		assertEquals("[next][lost]", sent());
		assertTrue(App.idle(() -> table.getTotalCount() == 0));
	}

	/** Reports left from an earlier run, older than the retry interval, are sent when the app starts again. */
	@Test
	public void leftoversSentAtStart() throws Exception {
		manager.tracker.addReport(new ReportWrapper(new Report("old", new JSONObject(), 0,
				System.currentTimeMillis() - 3600 * 1000), 0, ReportWrapper.ActionState.InProgress));
		App.restart();
		assertTrue(App.idle(() -> Server.reports().size() == 1));
		assertEquals("[old]", sent());
	}

	/** A row is dropped once it has failed more than MAX_RETRIES_PER_ACTION times. */
	@Test
	public void droppedAfterMaxRetries() throws Exception {
		manager.tracker.addReport(new ReportWrapper(new Report("x", new JSONObject()), 0, ReportWrapper.ActionState.Fresh));
		List<Integer> ids = manager.tracker.popActions(5, ReportWrapper.ActionState.Fresh).getReportIds();
		for (int i = 0; i < ErrorHandler.MAX_RETRIES_PER_ACTION; i++)
			manager.tracker.markErrors(ids, ErrorHandler.MAX_RETRIES_PER_ACTION);
		assertEquals(1, table.getCountByState(ReportWrapper.ActionState.Error));
		manager.tracker.markErrors(ids, ErrorHandler.MAX_RETRIES_PER_ACTION);
		assertEquals(0, table.getTotalCount());
		assertEquals(0, manager.tracker.getTotalCount());
	}

	/** A report made without a body is stored and sent with its type alone. */
	@Test
	public void reportWithoutBodySent() throws Exception {
		manager.addReport(new Report("ping", (JSONObject) null, IReport.PRIORITY_FLUSH, System.currentTimeMillis()));
		assertTrue(App.idle(() -> Server.reports().size() == 1));
		assertEquals("[ping]", sent());
	}
}
