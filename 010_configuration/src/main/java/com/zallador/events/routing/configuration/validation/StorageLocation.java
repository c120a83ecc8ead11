package com.zallador.events.routing.configuration.validation;

import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.service.RoutingException;
import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Points to a location on disk where data can be stored (e.g. Event Storage location).<br>
 */
public class StorageLocation {
	private static final Logger logger = LoggerFactory.getLogger(StorageLocation.class);

	// the Storage Location (without storing a Path for null values)
	private String storageLocation;
	// true if this Storage Location defaults to the default Storage Location
	private boolean isDefault = false;

	// specific constructor for checking Strings for default values
	/**
	 * If the given String value is allowed to be stored without further check.<br>
	 * In case the given {@link String} value defaults to the defined default value, the {@link #isDefault} method will return true.
	 * 
	 * @param storageLocation
	 *            the Storage Location (using File/Path syntax; must not be null or empty to be valid)
	 * @param defaultStorageLocation
	 *            the default Storage Location used if the given one is null, empty or equal to it
	 */
	public StorageLocation(final String storageLocation, final String defaultStorageLocation) {
		// isDefault must be computed first because it decides which string is stored. For example,
		// "/DATA" with default "/data" counts as default and stores "/data".
		this.isDefault = isDefaultStorageLocationString(storageLocation, defaultStorageLocation);
		this.storageLocation = isDefault ? defaultStorageLocation : storageLocation;
	}

	private boolean isDefaultStorageLocationString(final String storageLocation, final String defaultStorageLocation) {
		// With a null default, only a null or empty location counts as default.
		return ((storageLocation == null) || storageLocation.isEmpty())
				|| storageLocation.equalsIgnoreCase(defaultStorageLocation);
	}

	// specific constructor to only allow null for the default value
	/**
	 * If the given value is allowed to be stored without further check.<br>
	 * If the given {@link Path} value is null, the {@link #isDefault()} method will return true.
	 * 
	 * @param storageLocationPath
	 *            the Storage Location
	 */
	public StorageLocation(final Path storageLocationPath) {
		// Only null yields a default here. Any given Path, even one equal to a default, is
		// non-default and is checked.
		if (storageLocationPath == null) {
			this.isDefault = true;
			this.storageLocation = null;
		} // no else if; for a null value, isDefault must be set to true while all other values be false
		else {
			this.storageLocation = storageLocationPath.toString();
		}
	}

	/**
	 * @return an empty list; problems found during the check are thrown as a {@link RoutingException}
	 */
	public Collection<ValidationMessage> check() throws RoutingException {
		// only checking actual given values, not default values
		if (!isDefault()) {
			// Existence is tested first. Because throwCVE throws, the directory and absolute tests
			// run only for existing paths. A relative "data" may exist relative to the working
			// directory and still fail the absolute test.
			final Path path = Paths.get(storageLocation);
			if (!Files.exists(path)) {
				BasicValidator.throwCVE(Messages.getMessage("DEVDERCE0045", storageLocation), logger);
			}
			else {
				if (!Files.isDirectory(path)) {
					BasicValidator.throwCVE(Messages.getMessage("DEVDERCE0046", storageLocation), logger);
				}
				if (!path.isAbsolute()) {
					BasicValidator.throwCVE(Messages.getMessage("DEVDERCE0047", storageLocation), logger);
				}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * @return true if the value is null the default value was accepted, or false otherwise (i.e. for a specific Storage Location that needed to be checked)
	 */
	public boolean isDefault() {
		return isDefault;
	}

	@Override
	public String toString() {
		return storageLocation;
	}

	/**
	 * @return the StorageLocation as a Path
	 */
	public Path toPath() {
		return Paths.get(storageLocation);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// isDefault is part of equality. new StorageLocation("/d", "/d") is default, while new
		// StorageLocation(Paths.get("/d")) is not, so the two are unequal.
		result = (prime * result) + (isDefault ? 1231 : 1237);
		result = (prime * result) + ((storageLocation == null) ? 0 : storageLocation.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StorageLocation other = (StorageLocation) obj;
		if (isDefault != other.isDefault) {
			return false;
		}
		if (storageLocation == null) {
			if (other.storageLocation != null) {
				return false;
			}
		}
		else if (!storageLocation.equals(other.storageLocation)) {
			return false;
		}
		return true;
	}
}
