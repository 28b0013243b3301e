/*
 * Callbacks told of each object found, online or from the cache.
 */
package com.nortadex.sdk;

public interface XFYListener {
	public void didFindPlaces(XFYObject object);
	public void onCachedPlaceChange(XFYObject object);
}
