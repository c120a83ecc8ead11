/*
 * Checks that the burst logger from SimpleBurstLoggerFactory limits repeated warn and error
 * statements, each marked by a numeric id, while other calls are handed to the wrapped slf4j
 * logger. RecordingLogger is the wrapped logger here; it stores level and message of each call it
 * handles, so the count of stored lines shows what got through.
 */
package com.zallador.events.routing.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;

class SimpleBurstLoggerTest {

	/**
	 * Records the messages it logs at or above its level.
	 */
	private static class RecordingLogger extends LegacyAbstractLogger {
		private static final long serialVersionUID = 1L;
		private final Level level;
		private final List<String> messages = new ArrayList<>();

		RecordingLogger(Level level) {
			this.level = level;
		}

		private boolean isEnabled(Level other) {
			// Level.toInt grows with severity in slf4j, so a logger at WARN enables only WARN and
			// ERROR.
			return other.toInt() >= level.toInt();
		}

		@Override
		public boolean isTraceEnabled() {
			return isEnabled(Level.TRACE);
		}

		@Override
		public boolean isDebugEnabled() {
			return isEnabled(Level.DEBUG);
		}

		@Override
		public boolean isInfoEnabled() {
			return isEnabled(Level.INFO);
		}

		@Override
		public boolean isWarnEnabled() {
			return isEnabled(Level.WARN);
		}

		@Override
		public boolean isErrorEnabled() {
			return isEnabled(Level.ERROR);
		}

		@Override
		protected String getFullyQualifiedCallerName() {
			return null;
		}

		@Override
		protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] arguments, Throwable throwable) {
			// Only the level and the raw message are stored; arguments are not filled in, so
			// "error {}" is recorded as it stands.
			messages.add(level + " " + msg);
		}
	}

	@Test
	void limitsRepeatedMessagesAtWarnLevelOnly() {
		RecordingLogger warnLevel = new RecordingLogger(Level.WARN);
		FilterLogger burstLogger = SimpleBurstLoggerFactory.getLogger(warnLevel);
		for (int i = 0; i < 5; i++) {
			burstLogger.warn(1L, "warning");
			burstLogger.error(2L, "error {}", i);
		}
		// This call is dropped by the recording logger itself, because INFO is below its WARN
		// level; two warnings plus two errors make the 4.
		burstLogger.info("plain");
		// two of each statement within the time frame; other calls are passed on
		assertEquals(4, warnLevel.messages.size());

		RecordingLogger infoLevel = new RecordingLogger(Level.INFO);
		burstLogger = SimpleBurstLoggerFactory.getLogger(infoLevel);
		for (int i = 0; i < 5; i++) {
			burstLogger.warn(1L, "warning");
		}
		burstLogger.info("plain");
		// With the wrapped logger at INFO, all five warnings pass and so does the info line, 5 + 1
		// = 6, so the warnings are not limited here.
		assertEquals(6, infoLevel.messages.size());
	}
}
