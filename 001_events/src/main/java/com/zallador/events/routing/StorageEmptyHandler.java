package com.zallador.events.routing;

/**
 * This handler can be used for notification if the event routing storage is empty.
 */
public interface StorageEmptyHandler {
	/**
	 * Called when the storage is empty.<br>
	 * Note that the empty state can change immediately.
	 */
	public void onStorageEmpty();
}
