package com.zallador.events.generator.configuration.serializer.json.stub;

import java.io.File;
import java.util.List;

/**
 * Allows the model deserializer to retrieve various resources (ie files) from the data file path given as a
 * working directory.
 */
public interface ResourceProvider {
	/**
	 * Rule and rate resources come as lists. The project resource is a single file.
	 */
	List<File> getRuleResources();

	List<File> getRateResources();

	File getProjectResource();
}
