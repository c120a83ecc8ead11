/*
 * Adds nothing to the base: decoded values pass through unchanged, format DES1_PROTO25.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

public class BooleanEventDeSerializer extends AbstractEventDeSerializer {

}
