/*
 * Marker descriptor for 32-bit floating-point values; adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface Float32Descriptor extends TypeDescriptor {

}
