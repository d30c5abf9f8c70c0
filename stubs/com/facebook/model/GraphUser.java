// Stand-in for the Facebook SDK 3 GraphUser, for this project's build.
package com.facebook.model;

public interface GraphUser {
	String getId();
	String getName();
	Object getProperty(String propertyName);
}
