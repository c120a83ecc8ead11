/*
 * Marker descriptor for 64-bit integer values; adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface Int64Descriptor extends TypeDescriptor {

}
