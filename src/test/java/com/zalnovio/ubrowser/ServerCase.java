package com.zalnovio.ubrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Server;

/** Base of the tests that start the app: the server stand-in runs on this machine, fresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerCase {
	@BeforeClass
	public static void startServer() throws Exception {
		Server.start();
	}

	@Before
	public void resetServer() {
		Server.reset();
	}

	@After
	public void settleApp() {
		App.settle();
		Server.pageSize = 20;
	}
}
