/*
 * Binds fifteen service interfaces to their implementation classes in ServiceLocator, so later
 * lookups by interface resolve to these classes. load only passes class objects and builds no
 * instance itself. Several of the bound classes look up other services while they are being built,
 * so the locator must be able to resolve those lookups once this has run.
 */
package com.zalnovio.echo.core;

import com.zalnovio.echo.ServiceLocator;
import com.zalnovio.echo.data.DBManager;
import com.zalnovio.echo.data.IDBManager;
import com.zalnovio.echo.data.IParamsProvider;
import com.zalnovio.echo.data.IPreferencesManager;
import com.zalnovio.echo.data.ParamsProvider;
import com.zalnovio.echo.data.PreferencesManager;
import com.zalnovio.echo.device.DeviceInfo;
import com.zalnovio.echo.device.IDeviceInfo;
import com.zalnovio.echo.events.EventManager;
import com.zalnovio.echo.events.IEventManager;
import com.zalnovio.echo.location.ILocationManager;
import com.zalnovio.echo.location.LocationManager;
import com.zalnovio.echo.network.IDownloadManager;
import com.zalnovio.echo.network.IRequestManager;
import com.zalnovio.echo.network.IServiceMap;
import com.zalnovio.echo.network.RequestManager;
import com.zalnovio.echo.network.ServiceMap;
import com.zalnovio.echo.network.downloader.CachableDownloader;
import com.zalnovio.echo.reporting.HeaderCreator;
import com.zalnovio.echo.reporting.IHeaderCreator;
import com.zalnovio.echo.reporting.IReportManager;
import com.zalnovio.echo.reporting.ReportManager;
import com.zalnovio.echo.scheduling.ConnectionScheduler;
import com.zalnovio.echo.scheduling.IConnectionScheduler;
import com.zalnovio.echo.scheduling.INetworkScheduler;
import com.zalnovio.echo.scheduling.IScheduler;
import com.zalnovio.echo.scheduling.NetworkScheduler;
import com.zalnovio.echo.scheduling.Scheduler;
import com.zalnovio.echo.threading.BGWorkerManager;
import com.zalnovio.echo.threading.IBGWorkerManager;

public class Loader
{
	public static void load()
	{
		// ParamsProvider's static initializer fetches IDeviceInfo from ServiceLocator, so this
		// binding has to be in place before that class is first used.
		ServiceLocator.registerService(IDeviceInfo.class, DeviceInfo.class);
		ServiceLocator.registerService(IParamsProvider.class,
				ParamsProvider.class);
		ServiceLocator.registerService(IPreferencesManager.class,
				PreferencesManager.class);
		ServiceLocator.registerService(IEventManager.class, EventManager.class);
		// DBManager's constructor calls getContext on the IContextProvider lookup, a service this
		// method does not bind, so it must already be resolvable when a DBManager is built.
		ServiceLocator.registerService(IDBManager.class, DBManager.class);

		ServiceLocator.registerService(IRequestManager.class,
				RequestManager.class);
		ServiceLocator.registerService(IServiceMap.class, ServiceMap.class);
		ServiceLocator.registerService(IHeaderCreator.class,
				HeaderCreator.class);
		ServiceLocator.registerService(IScheduler.class, Scheduler.class);
		ServiceLocator.registerService(IBGWorkerManager.class,
				BGWorkerManager.class);
		ServiceLocator.registerService(IConnectionScheduler.class,
				ConnectionScheduler.class);

		ServiceLocator.registerService(ILocationManager.class,
				LocationManager.class);
		ServiceLocator
				.registerService(INetworkScheduler.class, NetworkScheduler.class);
		// Download requests go to CachableDownloader, not to a class named after the interface.
		ServiceLocator.registerService(IDownloadManager.class, 
				CachableDownloader.class);

		ServiceLocator.registerService(IReportManager.class,
				ReportManager.class);

	}
}
