/*
 * Checks how the ServiceMap from ServiceLocator picks the table that service keys resolve through,
 * by reading its mServices field and resolving keys with Common.formatUrl and getServiceUrl. The
 * asset map is in place from start-up, and a map fetched later from the server stub replaces the
 * field with a new HashMap, which the tests detect by reference. loadServices can also be called
 * directly with a JSON document, either to set the table or to leave it as it is.
 */
package com.zalnovio.echo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.helpers.PropertyUtils;
import com.zalnovio.echo.reporting.ReportManager;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.Common;
import com.zalnovio.ubrowser.ServerCase;
import com.zalnovio.ubrowser.Services;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

import server.Server;

public class ServiceMapTest extends ServerCase {
	static ServiceMap map() {
		return (ServiceMap) ServiceLocator.getService(IServiceMap.class);
	}

	/** Job 15: the asset map serves from the start, the server's map then replaces it; app URLs resolve through it. */
	@Test
	public void assetMapThenServerMap() {
		final ServiceMap map = map();
		// Keep the reference, because the server's map arrives as a new object, not as changes to
		// this one.
		final HashMap<String, ServiceMap.ServiceTemplate> asset = map.mServices;
		assertNotNull(asset);
		// Right after start, the asset map already resolves the report service to the stub.
		assertEquals(Server.url("/report"), Common.formatUrl(ReportManager.SERVICE_SCAN_REPORT, false));
		assertTrue(App.idle(() -> map.mServices != asset));
		// The server's template fills in its parameters; utoken has an empty value here.
		assertEquals(Server.url("/status?utoken="), Common.formatUrl(Services.STATUS, false));
		// true adds nocache=1, and the finder's mail value is URL-encoded, so @ becomes %40.
		assertEquals(Server.url("/mail?utoken=&mail=a%40b.c&nocache=1"),
				Common.formatUrl(Services.MAIL, true, PropertyUtils.createSingleFinder("mail", "a@b.c")));
	}

	/** A "_METHOD" suffix matching the entry's method is dropped from the key; unknown keys resolve to nothing. */
	@Test
	public void keySuffixesAndUnknownKeys() throws Exception {
		final ServiceMap map = map();
		// FIND_POST, whose method is POST, loses its suffix; GET_GET has no method yet is stored
		// as GET, so GET is the default; KEEP_POST keeps its full name because its method is GET.
		map.loadServices(new JSONObject("{result:{services:[{name:'FIND_POST',url:'http://h/f',method:'POST'},"
				+ "{name:'GET_GET',url:'http://h/g'},{name:'KEEP_POST',url:'http://h/k',method:'GET'}]}}"));
		assertEquals("POST", map.getServiceUrl("FIND").method);
		assertEquals("http://h/g", map.getServiceUrl("GET").url);
		assertEquals("http://h/k", map.getServiceUrl("KEEP_POST").url);
		// Once an entry's suffix is dropped, its full key no longer resolves.
		assertNull(map.getServiceUrl("FIND_POST"));
		// TWEET is not in the table just loaded, so it formats to an empty string.
		assertEquals("", Common.formatUrl(Services.TWEET, false));
	}

	/** The asset map stays when the server can't be reached or answers without services. */
	@Test
	public void assetMapIsTheFallback() throws Exception {
		// With the stub stopped, the fetch at start-up fails; the finally block starts it again
		// for the other tests.
		Server.stop();
		try {
			App.restart();
			final ServiceMap map = map();
			final HashMap<String, ServiceMap.ServiceTemplate> asset = map.mServices;
			// Lets the failed fetch finish before checking that the map stayed the same.
			App.settle();
			assertSame(asset, map.mServices);
			// A reply without result.services leaves the table unchanged.
			map.loadServices(new JSONObject("{status:'error'}"));
			assertSame(asset, map.mServices);
			assertEquals(Server.url("/timeline?utoken=&from="), Common.formatUrl(Services.TIMELINE, false));
		} finally {
			Server.start();
		}
	}
}
