package com.zalnovio.echo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.ubrowser.App;
import com.zalnovio.ubrowser.Common;
import com.zalnovio.ubrowser.Services;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import server.Server;

@RunWith(RobolectricTestRunner.class)
public class ServiceMapTest {
	@BeforeClass
	public static void server() throws Exception {
		Server.start();
	}

	@Before
	public void reset() {
		Server.reset();
	}

	static ServiceMap map() {
		return (ServiceMap) ServiceLocator.getService(IServiceMap.class);
	}

	/** Job 15: the asset map serves at once, the server's map then replaces it; URLs resolve through it. */
	@Test
	public void assetMapThenServerMap() throws Exception {
		final ServiceMap map = map();
		final HashMap<String, ServiceMap.ServiceTemplate> asset = map.mServices;
		assertNotNull(asset);
		assertEquals(Server.url("/report"), Common.formatUrl("{@service://SCAN_REPORT}", false));
		assertTrue(App.idle(() -> map.mServices != asset));
		assertEquals(Server.url("/status?utoken="), Common.formatUrl(Services.STATUS, false));
		assertEquals(Server.url("/mail?utoken=&mail=a%40b.c&nocache=1"),
				Common.formatUrl(Services.MAIL, true, com.zalnovio.echo.helpers.PropertyUtils.createSingleFinder("mail", "a@b.c")));
	}
}
