/*
 * Marker descriptor for 64-bit floating-point values; adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface Float64Descriptor extends TypeDescriptor {

}
