package com.zallador.events.generator.configuration.model.visitor;

import com.zallador.events.generator.configuration.model.EventGeneratorConfiguration;

/**
 * Starts a {@link ModelVisitor} on a configuration. The visitor itself goes down to the event type
 * configurations and their settings.
 */
public class ModelHierarchyWalker {

	private ModelVisitor visitor;

	public ModelHierarchyWalker(ModelVisitor visitor) {
		this.visitor = visitor;
	}

	public void traverse(EventGeneratorConfiguration configuration) {
		configuration.accept(visitor);
	}
}
