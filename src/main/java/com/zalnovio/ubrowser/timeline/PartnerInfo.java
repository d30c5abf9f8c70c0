/*
 * Describes a partner by name, image URL, package and URL.
 */
package com.zalnovio.ubrowser.timeline;

public interface PartnerInfo {

	public String getName();
	public String getImageUrl();
	public String getPackage();
	public String getUrl();
}
