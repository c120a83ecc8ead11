/*
 * Marker descriptor for values of any type; adds no members.
 */
package com.zallador.events.type;

public interface AnyDescriptor extends TypeDescriptor {

}
