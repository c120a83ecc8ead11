package com.zallador.events.routing.configuration.service;

/**
 * This interface is responsible for providing information about the
 * configuration type of which the specific Service Type implementation is part.
 */
public interface ConfigurationTypeData {
	/**
	 * Provides the configuration type's unique name.
	 * 
	 * @return name of configured configuration type.
	 */
	String getConfigurationTypeId();

	/**
	 * Provides the configuration type's display name.
	 * 
	 * @return the display name string for the configuration type.
	 */
	String getConfigurationTypeDisplayName();

	/**
	 * Provides the configuration type's description text.
	 * 
	 * @return the description string for the configuration type.
	 */
	String getConfigurationTypeDescription();

	/**
	 * Returns identifier of the category of the configuration type.
	 * 
	 * @return category identifier
	 */
	String getConfigurationTypeCategoryId();

	/**
	 * Returns category's displayName of the configuration type.
	 * 
	 * @return category name
	 */
	String getConfigurationTypeCategoryDisplayName();
	
	/**
	 * Returns the MIME type.
	 * 
	 * @return MIME type identifier
	 */	
	String getMimeType();	
}
