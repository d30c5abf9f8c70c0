package com.zalnovio.echo.network;

/**
 * The interface to the Network State machine.
 */
public interface INetworkStateMachine {
	/**Network access is completely disabled*/
	static final int STATE_NO_WIFI = 0;
	
	/**WIFI is on but not connected to anything*/
	static final int STATE_WIFI_ON = 1;
	
	/**WIFI is connected to a network*/
	static final int STATE_WIFI_CONNECTED = 2;
	
	/**What is the current state of things.*/
	int getState();
}
