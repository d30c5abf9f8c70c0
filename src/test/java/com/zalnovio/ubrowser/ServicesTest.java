package com.zalnovio.ubrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A rule of the request layer alone: the app is not started, so no startup request is left in flight. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServicesTest {

	static void rejects(String body, int code, String message) throws Exception {
		try {
			Services.validateResponse(App.result(body == null ? null : new JSONObject(body)));
			fail(body);
		} catch (Services.ServiceException e) {
			assertEquals(code, e.getCode());
			assertEquals(message, e.getMessage());
		}
	}

	/** Only status "ok" passes; otherwise the server's error_code (0 when absent, -1 for no body). */
	@Test
	public void validateResponseCodes() throws Exception {
		final JSONObject ok = new JSONObject("{status:'ok',data:{}}");
		assertSame(ok, Services.validateResponse(App.result(ok)));
		rejects(null, -1, "no response");
		rejects("{status:'error',error_code:119}", 119, "expired utoken");
		rejects("{status:'error',error_code:252}", 252, "unable to delete the timeline items");
		rejects("{status:'OK'}", 0, "Error 0");
		rejects("{error_code:777}", 777, "Error 777");
	}
}
