/*
 * Marker descriptor for 32-bit integer values; adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface Int32Descriptor extends TypeDescriptor {

}
