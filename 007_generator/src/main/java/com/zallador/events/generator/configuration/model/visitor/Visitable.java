package com.zallador.events.generator.configuration.model.visitor;

/**
 * A model element that accepts a {@link ModelVisitor}.
 */
public interface Visitable {

	public void accept(ModelVisitor visitor);

}
