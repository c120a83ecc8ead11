/*
 * Marker descriptor for boolean values; it adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface BooleanDescriptor extends TypeDescriptor {

}
