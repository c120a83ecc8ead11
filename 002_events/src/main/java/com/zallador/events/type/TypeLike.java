/*
 * Base view giving the fully qualified name of a type.
 */
package com.zallador.events.type;

public interface TypeLike {

	String getFullyQualifiedName();

}
