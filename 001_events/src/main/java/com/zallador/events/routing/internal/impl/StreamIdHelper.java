/*
 * Builds and splits names of the form "eventType-streamId", which are used as MBean keys for
 * streams.
 */
package com.zallador.events.routing.internal.impl;

import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.StreamId;

public final class StreamIdHelper {
	
	private StreamIdHelper() { }
	
	public static String concat(String eventTypeName, StreamId streamId) {
		if(streamId == null) 
			return eventTypeName;
		else
			return new StringBuilder(eventTypeName).append('-').append(streamId.getId()).toString();
	}

	public static String extractEventTypeName(String eventTypeNameWithStreamId) {
		// split takes '-' as a regex, and only the first piece is kept; "a.B-s1" gives "a.B", and
		// a name with no '-' comes back whole.
		String[] eventTypeNameArray = eventTypeNameWithStreamId.split(String.valueOf('-'));
		return eventTypeNameArray[0];
	}
	
	public static StreamId extractStreamId(String eventTypeNameWithStreamId) throws EventRoutingException {
		String[] eventTypeNameArray = eventTypeNameWithStreamId.split(String.valueOf('-'));
		if(eventTypeNameArray.length > 1) {
			// Only the second piece is used, so "a.B-s1" gives StreamId.from("s1"). A name with no
			// '-' gives null, matching the form concat builds for a null stream id.
			return StreamId.from(eventTypeNameArray[1]);
		} else {
			return null;
		}
	}

}
