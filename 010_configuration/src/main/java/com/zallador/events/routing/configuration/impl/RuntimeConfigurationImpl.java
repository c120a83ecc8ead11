/*
 * Holds runtime settings and maps them to JSON through Jackson using hyphenated property names: a
 * storage location, default on-disk and in-memory capacities kept as text, a sync batch size and a
 * sync timeout. The storage location is one string shared by two accessors. The string accessors
 * are the ones Jackson uses, while the Path accessors are hidden from JSON and treat the literal
 * "Default" as meaning no path. Capacities are stored exactly as given and are only converted to
 * long on demand, with the built-in default handed to ConversionHelper as the fallback.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.zallador.events.routing.configuration.RuntimeConfiguration;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * NON_EMPTY leaves null or empty string values out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RuntimeConfigurationImpl implements RuntimeConfiguration {

	private static final int DEFAULT_IN_MEM_CAPACITY = 1000;

	private static final int DEFAULT_ON_DISK_CAPACITY = 1000000;

	private static final String DEFAULT_ON_DISK_STRING = String
			.valueOf(DEFAULT_ON_DISK_CAPACITY);

	private static final String DEFAULT_IN_MEM_STRING = String
			.valueOf(DEFAULT_IN_MEM_CAPACITY);

	/**
	 * "Default" acts as a sentinel: getStorageLocationPath turns it into null, and
	 * setStorageLocationPath(null) stores it back.
	 */
	private String storageLocation = "Default";

	private String defaultOnDiskCapacity = DEFAULT_ON_DISK_STRING;

	private String defaultInMemoryCapacity = DEFAULT_IN_MEM_STRING;

	private long syncBatchSize = 100;
	
	private long syncTimeout = 500;

	@JsonGetter("storage-location")
	public String getStorageLocationString() {
		return this.storageLocation;
	}

	@JsonSetter("storage-location")
	public void setStorageLocationString(String location) {
		this.storageLocation = location;
	}

	@Override
	@JsonIgnore
	public Path getStorageLocationPath() {
		// Only the exact string "Default" maps to null. Any other value is parsed by Paths.get,
		// which can throw InvalidPathException for a string that is not a valid path on this
		// platform.
		return "Default".equals(this.storageLocation) ? null : Paths
				.get(this.storageLocation);
	}

	@Override
	@JsonIgnore
	public void setStorageLocationPath(Path location) {
		this.storageLocation = location == null ? "Default" : location
				.toString();
	}

	@Override
	@JsonSetter("default-on-disk-capacity")
	public void setDefaultOnDiskCapacity(String capacity) {
		this.defaultOnDiskCapacity = capacity;
	}

	@Override
	@JsonGetter("default-on-disk-capacity")
	public String getDefaultOnDiskCapacity() {
		return this.defaultOnDiskCapacity;
	}

	@Override
	@JsonIgnore
	public long getDefaultOnDiskCapacityAsLong() {
		// The text is converted at each call, so a capacity read from JSON is only checked here,
		// with 1000000 passed as the fallback value.
		return ConversionHelper.convertToLong(this.defaultOnDiskCapacity, DEFAULT_ON_DISK_CAPACITY);
	}

	@Override
	@JsonSetter("default-in-memory-capacity")
	public void setDefaultInMemoryCapacity(String capacity) {
		this.defaultInMemoryCapacity = capacity;
	}

	@Override
	@JsonGetter("default-in-memory-capacity")
	public String getDefaultInMemoryCapacity() {
		return this.defaultInMemoryCapacity;
	}

	@Override
	@JsonIgnore
	public long getDefaultInMemoryCapacityAsLong() {
		// Same as the on-disk variant, with 1000 as the fallback passed to ConversionHelper.
		return ConversionHelper.convertToLong(this.defaultInMemoryCapacity, DEFAULT_IN_MEM_CAPACITY);
	}

	@Override
	@JsonGetter("sync-batch-size")
	public long getSyncBatchSize() {
		return this.syncBatchSize;
	}

	@Override
	@JsonSetter("sync-batch-size")
	public void setSyncBatchSize(long size) {
		this.syncBatchSize = size;
	}

	@Override
	@JsonGetter("sync-timeout")
	public long getSyncTimeout() {
		return this.syncTimeout;
	}

	@Override
	@JsonSetter("sync-timeout")
	public void setSyncTimeout(long timeout) {
		this.syncTimeout = timeout;
	}
}
