/*
 * Holds mutable global settings, chiefly MODE, which picks a server environment name and the
 * logger's minimum level.
 */
package com.zalnovio.echo;

public class Constants {
	
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public enum Mode {
		DEV, QA, PRODUCTION, SURIEL_TEST, STAGING
	}
	
	/**
	 * Mutable, and read afresh by getServerEnvironment and setMode on each call.
	 */
	public static Mode MODE = Mode.PRODUCTION ;
	
	public static String SERVICE_NAME = "service.example";
	
	public static String SERVICE_MAP_URL;
	
	static final int BOOTSTRAPPER_VERSION = 1;
	
	public static int getBootstrapperVersion() {
           
                return BOOTSTRAPPER_VERSION; //hardcoded
	}
	
	/**
	 * Returns null for SURIEL_TEST and STAGING, which have no case here.
	 */
	public static String getServerEnvironment(){
		
		switch(MODE){
		
			case DEV:
				return "Dev";			
			case QA:
				return "QA";
			case PRODUCTION:
				return "Production";			
		}
		
		return null;
	}
	
	/**
	 * Reads MODE when called, so call it again after changing MODE; for example PRODUCTION gives
	 * ERROR and DEV gives VERBOSE.
	 */
	public static void setMode() {
             
                switch (MODE) {
			
		case SURIEL_TEST:
			Logger.MinLevel = Logger.LogLevel.VERBOSE;
			break;
		case DEV:
			Logger.MinLevel = Logger.LogLevel.VERBOSE;
			break;
		case QA:
			Logger.MinLevel = Logger.LogLevel.DEBUG;
			break;
		case STAGING:
			Logger.MinLevel = Logger.LogLevel.DEBUG;
			break;
		case PRODUCTION:
			Logger.MinLevel = Logger.LogLevel.ERROR;
			break;
		}
	}

}
