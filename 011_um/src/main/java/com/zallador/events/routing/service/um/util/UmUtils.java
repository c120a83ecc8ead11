package com.zallador.events.routing.service.um.util;

import com.pcbsys.foundation.base.fException;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nChannelAlreadyExistsException;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.pcbsys.nirvana.client.nRealmUnreachableException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.zallador.events.Event;
import com.zallador.events.api.impl.ProtobufEventType;
import com.zallador.events.api.impl.ProtobufNameHelper;
import com.zallador.events.common.EventException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.service.um.UmConfiguration;
import com.zallador.events.type.EventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to avoid having multiple implementations of common UM functions.
 */
public final class UmUtils {

	private static final Logger log = LoggerFactory.getLogger(UmUtils.class);

	/**
	 * Root of every channel name built here, which gives names the leading slash getUmChannel
	 * requires.
	 */
	public static final String DIGITAL_EVENTS_PREFIX = "/des/";

	private UmUtils() {
		// Prevent instantiation
	}

	public static String channelNameFromEventType(EventType eventType) {
		return channelNameFromEventTypeName(eventType.getFullyQualifiedName());
	}

	public static String channelNameFromEventTypeName(String eventTypeName) {
		// replaceAll takes a regex, so the dot is escaped. For example, "a.b.Order" becomes
		// "/des/a/b/Order".
		return DIGITAL_EVENTS_PREFIX + eventTypeName.replaceAll("\\.", "/");
	}

	public static String channelNameFromEventTypeName(String eventTypeName, StreamId streamId) {
		StringBuilder result = new StringBuilder(channelNameFromEventTypeName(eventTypeName));
		// A null stream id keeps the base name. Otherwise "-" and the id are appended, e.g.
		// "/des/a/b/Order-7".
		if (streamId != null) {
			result.append('-').append(streamId.getId());
		}
		return result.toString();
	}

	public static nSession createSession(UmConfiguration umConfiguration) throws nBaseClientException {
		// Create an nSessionAttributes and specify a provider URL
		nSessionAttributes sessionAttributes = new nSessionAttributes(umConfiguration.getProviderUrl());

		// Specify the keystore and truststore to use
		sessionAttributes.setKeystore(umConfiguration.getKeystorePath(), umConfiguration.getKeystorePassword(), umConfiguration.getKeyAlias());
		sessionAttributes.setTruststore(umConfiguration.getTruststorePath(), umConfiguration.getTruststorePassword());

		// Create a new nSession object; an empty username means no credentials
		String username = umConfiguration.getUsername();
		// A password is sent only with a non-empty username. A null or empty username means no
		// credentials at all.
		String password = null;
		if (username != null) {
			if (username.isEmpty()) {
				username = null;
			} else {
				password = umConfiguration.getPassword();
			}
		}
		nSession session = nSessionFactory.create(sessionAttributes, username, password);
		// On a failed init the session is closed before the original exception is rethrown, so no
		// half-open session escapes.
		try {
			// Initialize the nSession
			session.init();
		} catch (nBaseClientException nbce) {
			// Close the failed session. The UM client library may catch an InterruptedException without restoring
			// the interrupted state of the thread and wrap it in an nRealmUnreachableException, so check for this
			// case and restore the interrupted status if necessary.
			session.close();
			// Only this exact chain counts: nRealmUnreachableException, then fException, then
			// InterruptedException. Any other cause is rethrown without touching the interrupt
			// flag.
			if (nRealmUnreachableException.class.isInstance(nbce) && fException.class.isInstance(nbce.getCause())
					&& InterruptedException.class.isInstance(nbce.getCause().getCause())) {
				if (log.isDebugEnabled()){
					log.debug("The UM client library threw an nRealmUnreachableException caused by an InterruptedException, "
							+ "which means that it had caught an InterruptedException, but had not restored the interrupted state of the current thread. "
							+ "Interrupting the thread now.");
				}				
				Thread.currentThread().interrupt();
			}

			throw nbce;
		}
		return session;
	}

	/**
	 * @param umSession
	 *            an open nSession instance to the Universal Messaging server
	 * @param umChannelName
	 *            the full name of the channel to create or obtain, which must include the leading slash
	 * @param umChannelType
	 *            the type of channel to create if it does not exist
	 * @param shouldLog
	 *            true if the channel operation should be logged, false if the logging should be avoided
	 * @return the nChannel instance that was either obtained or created
	 * @throws nBaseClientException
	 */
	public static nChannel getUmChannel(nSession umSession, String umChannelName, int umChannelType, boolean shouldLog) throws nBaseClientException {
		// Debug output only when the caller asks for it and debug is enabled.
		boolean shouldLogDebug = shouldLog && log.isDebugEnabled();
		nChannel channel = null;

		nChannelAttributes channelAttributes = new nChannelAttributes(umChannelName);
		try {
			if (shouldLogDebug) {
				log.debug("Looking up UM channel {}", umChannelName);
			}

			// Lookup comes first. Creation happens only on nChannelNotFoundException, and other
			// lookup errors propagate.
			channel = umSession.findChannel(channelAttributes);

			if (shouldLogDebug) {
				log.debug("UM channel {} was found", umChannelName);
			}
		} catch (nChannelNotFoundException ncnfe) {
			try {
				if (shouldLogDebug) {
					log.debug("Creating UM channel {} of type {}", umChannelName, umChannelType);
				}

				// These attributes apply only when the channel is created here. An existing
				// channel is returned as it already is.
				channelAttributes.setType(umChannelType);
				channelAttributes.useJMSEngine(true);
				channelAttributes.setClusterWide(true);
				channelAttributes.getProperties().setPerformAutomaticMaintenance(true);
				try {
					channel = umSession.createChannel(channelAttributes);
				} catch (nSecurityException nse) {
					// A refused cluster-wide create is retried as a local channel that syncs on
					// each write. A second refusal propagates.
					channelAttributes.setClusterWide(false);
					channelAttributes.getProperties().setSyncOnEachWrite(true);
					channel = umSession.createChannel(channelAttributes);
				}
				if (shouldLogDebug) {
					log.debug("UM channel {} was created", umChannelName);
				}
			} catch (nChannelAlreadyExistsException e) {
				// the channel was created in the meantime, so look it up instead
				if (shouldLogDebug) {
					log.debug("The UM channel {} already exists.", umChannelName);
				}
				// If this lookup fails too, its exception propagates to the caller.
				channel = umSession.findChannel(channelAttributes);
			}
		}
		return channel;
	}

	/**
	 * @param umSession
	 *            an open nSession instance to the Universal Messaging server
	 * @param umChannelName
	 *            the full name of the channel to create or obtain, which must include the leading slash
	 * @param umChannelType
	 *            the type of channel to create if it does not exist
	 * @return the nChannel instance that was either obtained or created
	 * @throws nBaseClientException
	 */
	public static nChannel getUmChannel(nSession umSession, String umChannelName, int umChannelType) throws nBaseClientException {
		return getUmChannel(umSession, umChannelName, umChannelType, true);
	}

	/**
	 * Convenience method to convert a SDK Event to an nConsumeEvent.
	 * 
	 * The Universal Messaging nConsumeEvent is also used for publishing, and it can represent an event stored in UM.
	 * 
	 * @param event
	 *            an SDK Event instance
	 * @param persistent
	 *            true if the event should have the persistent attribute set on it
	 * @return the nConsumeEvent representing the SDK Event
	 * @throws EventException
	 */
	public static nConsumeEvent convertDesEventToUmEvent(Event event, boolean persistent) throws EventException {
		// Assumes the event type is a ProtobufEventType. Any other type fails with
		// ClassCastException.
		ProtobufEventType typeDefinition = (ProtobufEventType) event.getTypeDefinition();
		String protobufDescriptorName = typeDefinition.getProtobufDescriptorName();
		ProtobufNameHelper pnh = new ProtobufNameHelper(protobufDescriptorName);
		// Type name, variant key and type level come from the descriptor, but the byte format
		// comes from the event. This keeps the sent name consistent with the bytes from toBytes.
		ProtobufNameHelper nameForSending = new ProtobufNameHelper(pnh.getTypeName(), pnh.getVariantKey(), event.getByteFormat().getName(),
				pnh.getTypeLevel());
		nConsumeEvent umEvent = new nProtobufEvent(event.toBytes(), nameForSending.getFullName());
		// The method name is spelled as the UM client library defines it.
		umEvent.setPersistant(persistent);
		return umEvent;
	}

	/**
	 * @param propertyName
	 *            the name of the system property to use
	 * @param defaultValue
	 *            the default value to use
	 * @return the value of the system property or the default value if it is not set or not a valid integer
	 */
	public static int getIntValueFromSystemProperty(String propertyName, int defaultValue) {
		// An unset or unparsable value keeps the default. Parse failures are logged only at debug,
		// and input such as " 5" is rejected by parseInt.
		int propertyValue = defaultValue;

		String propertyValueString = System.getProperty(propertyName);

		if (propertyValueString != null) {
			try {
				propertyValue = Integer.parseInt(propertyValueString);
				if (log.isDebugEnabled()) {
					log.debug("Property {} has been configured with a value of {}.", propertyName, propertyValue);
				}
			} catch (NumberFormatException nfe) {
				if (log.isDebugEnabled()) {
					log.debug("The value of the \"" + propertyName + "\" system property is incorrect. The default value of " + defaultValue
							+ " will be used.", nfe);
				}
			}
		}
		return propertyValue;
	}

}
