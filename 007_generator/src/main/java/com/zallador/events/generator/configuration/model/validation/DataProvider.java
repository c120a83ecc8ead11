package com.zallador.events.generator.configuration.model.validation;

/**
 * Interface which allows to provide various kind of data for specific key.
 * 
 *
 */
public interface DataProvider {

	<T> T getData(Validator validator, String name, Object... context);

	/**
	 * Answers per validator, so the same option may be available to one validator and not another.
	 */
	boolean isAvailable(Validator validator, String option);
}
