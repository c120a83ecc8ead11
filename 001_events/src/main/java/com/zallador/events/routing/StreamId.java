package com.zallador.events.routing;

import com.zallador.events.messages.internal.Messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances of this type represent a stream identifier
 */
public interface StreamId {
	public static final char STREAMID_SEPARATOR = '-';

	/**
	 * The pattern is used with matches(), so the whole id must be one or more ASCII letters or
	 * digits. Even the separator '-' is rejected: "ab1" passes, "ab-1" fails.
	 */
	public static final Pattern STREAM_ID_PATTERN = Pattern.compile("[a-zA-Z0-9]+");
	
	/**
	 * Method to get instance of StreamId identified with the given parameter.<br>
	 * NOTE: the uniqueness of the id is not verified.
	 * @param id the id of the stream
	 * @return the stream id
	 * @throws EventRoutingException if the id is null or not &lsqb;a-zA-Z0-9&rsqb;+
	 */
	static StreamId from(final String id) throws EventRoutingException {
		if (id == null) {
			throw new EventRoutingException(Messages.getMessage(Messages.DEV_DER_E_0113, "<null>"));
		}
		final Matcher m = STREAM_ID_PATTERN.matcher(id);
		if (!m.matches()) {
			throw new EventRoutingException(Messages.getMessage(Messages.DEV_DER_E_0113, id));
		}
		// The anonymous class keeps Object's equals and hashCode, so two results of from("a") are
		// not equal.
		return new StreamId() {
			@Override
			public String getId() {
				return id;
			}
		};
	}

	public String getId();
}
