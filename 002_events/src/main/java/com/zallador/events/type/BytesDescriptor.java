/*
 * Marker descriptor for raw byte content; adds nothing beyond kind().
 */
package com.zallador.events.type;

public interface BytesDescriptor extends TypeDescriptor {

}
