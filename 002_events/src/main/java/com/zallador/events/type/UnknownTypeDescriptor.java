/*
 * Descriptor for a type known only by its name.
 */
package com.zallador.events.type;

public interface UnknownTypeDescriptor extends TypeDescriptor {

	String getName();
	
}
