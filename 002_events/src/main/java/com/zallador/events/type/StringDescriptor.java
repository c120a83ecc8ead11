/*
 * Marker descriptor for string values; adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface StringDescriptor extends TypeDescriptor {

}
