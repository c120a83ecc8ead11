/*
 * Root of all field type descriptors; kind() tells which descriptor sub-interface applies.
 */
package com.zallador.events.type;

public interface TypeDescriptor {

	Kind kind();

	enum Kind {
		BOOLEAN,
		INT32,
		INT64,
		FLOAT32,
		FLOAT64,
		STRING,
		BYTES,
		ARRAY,
		EVENTTYPE,
		ANY,
		UNKNOWN,
		MAP,
        TIME
	}
}
