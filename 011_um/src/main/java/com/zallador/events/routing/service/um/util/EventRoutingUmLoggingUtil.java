/*
 * Static helpers log lifecycle steps at info level: starting, started, shutting down, shutdown,
 * stopping and stopped. Each one resolves a fixed message key through Messages, with the given
 * object as its argument.
 */
package com.zallador.events.routing.service.um.util;

import com.zallador.events.routing.service.um.Messages;

import org.slf4j.Logger;

public final class EventRoutingUmLoggingUtil {

	private EventRoutingUmLoggingUtil() {
		// Prevent instantiation
	}

	/**
	 * The caller passes in its own Logger, so each line is logged under the calling class and not
	 * under this utility.
	 */
	public static void logStarting(Logger log, Object object) {
		log.info(Messages.getMessage("DEVDERUI0027", object));
	}

	public static void logStarted(Logger log, Object object) {
		log.info(Messages.getMessage("DEVDERUI0028", object));
	}

	public static void logShuttingDown(Logger log, Object object) {
		log.info(Messages.getMessage("DEVDERUI0029", object));
	}

	public static void logShutdown(Logger log, Object object) {
		log.info(Messages.getMessage("DEVDERUI0030", object));
	}

	public static void logStopping(Logger log, Object object) {
		log.info(Messages.getMessage("DEVDERUI0031", object));
	}

	public static void logStopped(Logger log, Object object) {
		log.info(Messages.getMessage("DEVDERUI0032", object));
	}
}
