package com.zallador.events.type.info;

public interface EventTypeInfo extends EventTypeInfoLike {

	/**
	 * Creates a builder populated with the contents of this info.
	 * @return EventTypeInfoBuilder populated with this info's contents.
	 */
	EventTypeInfoBuilder toBuilder();

}
