package com.fenvitor.player.library.data.cache;

/**
 * An interface defining the required methods for cache listener.
 * 
 * OnSuccess returns the path of the cached file.
 * 
 * OnFailed is called when the cached file could not be obtained.
 * 
 */
public interface CacheListener {
	/**
	 * Called on the worker thread started by CacheManager.addRequest, not on the main thread.
	 */
	public void onSuccess(String localPath);
	public void onFailed(Exception ex);
}
