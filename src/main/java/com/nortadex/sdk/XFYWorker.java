/*
 * Callback that receives fetchPlaces download progress as an integer percentage.
 */
package com.nortadex.sdk;

public interface XFYWorker {
	    public void onFetchProgress(int progress);
}
