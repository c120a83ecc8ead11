/*
 * Relies wholly on the base: values come back unchanged, format DES1_PROTO25.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

public class StringEventDeSerializer extends AbstractEventDeSerializer {

}
