// Stand-in for Google Play services' Google+ Person, for this project's build.
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
	String getDisplayName();
	boolean hasImage();
	Image getImage();

	public interface Image {
		String getUrl();
	}
}
