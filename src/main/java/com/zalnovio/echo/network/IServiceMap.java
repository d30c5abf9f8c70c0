package com.zalnovio.echo.network;

import com.zalnovio.echo.ILazyLoader;
import com.zalnovio.echo.InvalidStateException;

/**
 * The service map. 
 */
public interface IServiceMap extends ILazyLoader {
	
	/**
	 * Gets a service descriptor by its id.
	 * @param id the id of the service
	 * @return the service descriptor (URL)
	 * @throws InvalidStateException
	 */
	public ServiceUrl getServiceUrl(final String id) throws InvalidStateException;

	/**
	 * interval is nullable. toString yields url, so it prints null when url is unset.
	 */
	public class ServiceUrl {
		public String url, method;
		public Integer interval;
		
		@Override
		public String toString() {
			return url;
		}
	}
}
