/*
 * No overrides; getJavaFieldValue passes the protobuf value through, format DES1_PROTO25.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

public class Int32EventDeSerializer extends AbstractEventDeSerializer {

}
