/*
 * Inherits everything: the decoded value is returned as is, reporting DES1_PROTO25.
 */
package com.zallador.events.type.descriptor.deserializer.impl;

public class Float64EventDeSerializer extends AbstractEventDeSerializer {

}
