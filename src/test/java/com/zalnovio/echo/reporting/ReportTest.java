package com.zalnovio.echo.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	@BeforeClass
	public static void server() throws Exception {
		Server.start();
	}

	@Before
	public void reset() {
		Server.reset();
	}

	static ReportManager manager() {
		return (ReportManager) ServiceLocator.getService(IReportManager.class);
	}

	/** Job 16: a report is stored, then sent to SCAN_REPORT, then removed from the table. */
	@Test
	public void flushReportReachesServer() throws Exception {
		final ReportManager manager = manager();
		manager.addReport(new Report("open", new JSONObject().put("n", 1), IReport.PRIORITY_FLUSH, System.currentTimeMillis()));
		assertTrue(App.idle(() -> Server.reports().size() == 1));
		JSONObject bucket = new JSONObject(Server.reports().get(0));
		System.out.println(bucket);
		assertEquals("open", bucket.getJSONArray("reports").getJSONObject(0).getString("type"));
		assertTrue(App.idle(() -> manager.tracker.actionsTable.getTotalCount() == 0));
	}

	@Test
	public void batches() throws Exception {
		final ReportManager manager = manager();
		for (int i = 0; i < 12; i++)
			manager.addReport(new Report("t" + i, new JSONObject().put("n", i)));
		App.idle(2000);
		System.out.println(Server.reports());
		System.out.println(manager.tracker.actionsTable.getTotalCount() + " " + manager.tracker.getFreshCount());
	}
}
