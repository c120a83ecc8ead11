/*
 * Marker descriptor for time values; adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface TimeDescriptor extends TypeDescriptor {
}
