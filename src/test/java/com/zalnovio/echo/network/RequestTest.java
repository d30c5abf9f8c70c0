/*
 * Drives the request layer from IRequestManager against the server stub and checks both the JSON
 * answers and what the stub recorded. A shared callback puts each result's JSON or each error into
 * a synchronized list, and answer(n) idles until there are n entries and returns the n-th one as a
 * JSONObject. The rescheduling test steers repeats from inside its own callback and fires the
 * scheduler's alarm by hand through the shadow AlarmManager. The upload test writes a small file
 * to the cache directory and compares the stub's parsed multipart fields and file with what was
 * sent.
 */
package com.zalnovio.echo.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;

import com.zalnovio.echo.Callback;
import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.Services;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.Server;

public class RequestTest extends ServerCase {
	final List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());
	final Callback<NetworkResult<JSONObject>> callback = new Callback<NetworkResult<JSONObject>>() {
		public void callback(NetworkResult<JSONObject> result) { answers.add(result.getResult()); }
		public void error(Throwable e) { answers.add(e); }
	};

	JSONObject answer(int count) {
		assertTrue(App.idle(() -> answers.size() >= count));
		// Counting is 1-based; if that slot holds an error, the cast fails, so a failed request
		// fails the test here.
		return (JSONObject) answers.get(count - 1);
	}

	/** Job 20: a GET through the service map and a POST of a JSON body, each answered by the server stub. */
	@Test
	public void jsonGetAndPost() throws Exception {
		Requester requester = ServiceLocator.getService(IRequestManager.class).get();
		requester.json(Services.STATUS, callback);
		// STATUS is a service key that the service map resolves to a stub URL; 225 is the
		// error_code the stub's status answer carries.
		assertEquals(225, answer(1).getInt("error_code"));
		// The stub echoes the posted object back in data.items and also stores it for user u1,
		// which the next check reads back.
		requester.json(Server.url("/add?user=u1"), new JSONObject().put("text", "posted"), callback);
		assertEquals("posted", answer(2).getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("text"));
		assertEquals("posted", new JSONObject(Server.items("u1").get(0)).getString("text"));
	}

	/** The rescheduling requester runs a request again when the delay its receiver set has come (the network scheduler's tick). */
	@Test
	public void reschedulingRequesterRunsAgain() throws Exception {
		ServiceLocator.getService(IRequestManager.class).getRescheduling(false).json(Server.url("/add?user=u2"),
				new JSONObject().put("text", "again"), new Callback<NetworkResult<JSONObject>>() {
					public void callback(NetworkResult<JSONObject> result) {
						answers.add(result.getResult());
						// The first answer asks for a repeat after 1000 ms and the second stops
						// the scheduler, so the request runs exactly twice.
						if (answers.size() == 1)
							((ReschedulingNetworkResult<JSONObject>) result).setInterval(1000L);
						else
							((ReschedulingNetworkResult<JSONObject>) result).cancelScheduler();
					}
					public void error(Throwable e) { answers.add(e); }
				});
		answer(1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// Only alarms whose intent action starts with the network scheduler's tick are fired,
		// which leaves the app's other alarms alone; firing them takes the place of waiting out
		// the 1000 ms.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith("NETWORK.SCHEDULER.TICK"))
				alarms.fireAlarm(alarm);
		answer(2);
		// Two stored items show that the body actually went out twice, not just that the callback
		// ran twice.
		assertEquals(2, Server.items("u2").size());
	}

	/** Requester.upload sends a multipart form (MultipartRequest): the fields and the attachment arrive whole. */
	@Test
	public void uploadSendsMultipartForm() throws Exception {
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		// The bytes include a zero, CR, LF and 0xff, so any text conversion or line-ending change
		// in the multipart body would break the array comparison.
		final byte[] data = {(byte) 0x89, 'P', 'N', 'G', 0, '\r', '\n', (byte) 0xff};
		Files.write(file.toPath(), data);
		Bundle params = new Bundle();
		// A non-ASCII title checks the field's character encoding; the int has to arrive as the
		// string 7.
		params.putString("title", "caf\u00e9");
		params.putInt("n", 7);
		ServiceLocator.getService(IRequestManager.class).get().upload(Server.url("/upload"), callback, params,
				new Requester.Attachment() {
					public File getFile() { return file; }
					public String getMimeType() { return "image/png"; }
				});
		assertEquals("photo.png", answer(1).getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("filename"));
		Server.Upload upload = Server.uploads().get(0);
		assertEquals("caf\u00e9", upload.fields.get("title"));
		assertEquals("7", upload.fields.get("n"));
		// The attachment is sent under the form field name file, with the MIME type that
		// getMimeType returns.
		assertEquals("file", upload.files.get(0).field);
		assertEquals("image/png", upload.files.get(0).type);
		assertArrayEquals(data, upload.files.get(0).data);
	}
}
