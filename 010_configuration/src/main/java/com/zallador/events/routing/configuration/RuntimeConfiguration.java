package com.zallador.events.routing.configuration;

import java.nio.file.Path;

/**
 * <p>
 * Configuration element used to access different runtime settings. Use the PersistedConfiguration interface or the
 * EventRoutingConfiguration interface to obtain this object. If a setting is left blank, no change will be made to the
 * running system.
 *</p>
 *
 */
public interface RuntimeConfiguration {

	/**
	 * A marker value 'Default', not a path; it differs from
	 * PersistedConfiguration.DEFAULT_STORAGE_LOCATION, which holds the relative storage path. A
	 * changed storage location only applies once the Event Routing Handler JVM restarts.
	 */
	public static final String DEFAULT_STORAGE_LOCATION="Default";
	
	/**
	 * returns the storage location where the storage files are located.
	 * @return path to the storage location
	 */
	public Path getStorageLocationPath();
	
	/**
	 * sets the storage location for the storage files.
	 * @param path path to the storage location
	 */
	public void setStorageLocationPath(Path path);

	/**
	 * sets the default onDiskCapacity value which is used if onDiskCapacity value is not set in the EventTypeSettings.
	 * @param onDiskCapacity string e.g. 100MB
	 */
	public void setDefaultOnDiskCapacity(String onDiskCapacity);

	/**
	 * return the default onDiskCapacity value which is used if onDiskCapacity value is not set in the EventTypeSettings.
	 * Will be blank if nothing is configured.
	 * @return string e.g. 100MB
	 */
	public String getDefaultOnDiskCapacity();
	
	/**
	 * Return the default onDiskCapacity as long value.
	 * @see #getDefaultOnDiskCapacity()
	 */
	public long getDefaultOnDiskCapacityAsLong();

	/**
	 * sets the default inMemoryCapacity value which is used if inMemoryCapacity value is not set in the
	 * EventTypeSettings.
	 * @param inMemoryCapacity string e.g. 100MB
	 */
	public void setDefaultInMemoryCapacity(String inMemoryCapacity);

	/**
	 * return the default inMemoryCapacity value which is used if inMemoryCapacity value is not set in the
	 * EventTypeSettings. Will be blank if nothing is configured.
	 * @return string e.g. 100MB
	 */
	public String getDefaultInMemoryCapacity();

	/**
	 * Return the default inMemoryCapacity as long value.
	 * @see #getDefaultInMemoryCapacity()
	 */
	public long getDefaultInMemoryCapacityAsLong();

	/**
	 * return the currently configured batch size for syncing messages with metadata (e.g. for the Stream adapter).
	 */
	public long getSyncBatchSize();
	/**
	 * sets the batch size for syncing messages with metadata (e.g. for the Stream adapter).
	 */
	public void setSyncBatchSize(long batchSize);

	/**
	 * return the currently configured timeout in ms for syncing messages with metadata (e.g. for the Stream adapter).
	 */
	public long getSyncTimeout();
	/**
	 * sets the timeout in ms for syncing messages with metadata (e.g. for the Stream adapter).
	 */
	public void setSyncTimeout(long syncTimeout);
}
