/*
 * Minimal contract of a named rule that reports its RuleType.
 */
package com.zallador.events.generator.configuration.model;

import com.zallador.events.generator.definition.RuleType;

public interface DataRule {
	
	public String getName();
	public RuleType getType();

}
