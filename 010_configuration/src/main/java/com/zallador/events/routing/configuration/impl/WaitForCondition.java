package com.zallador.events.routing.configuration.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the check and a description used only in log output.
 */
public abstract class WaitForCondition {
	private final static Logger log = LoggerFactory
			.getLogger(WaitForCondition.class);

	/**
	 * Returns true if the wait should be finished
	 * 
	 * @return true or false
	 */
	public abstract boolean isWaitFinished();

	public abstract String getDescription();

	/**
	 * Waits until the condition is true. Be aware that this method blocks the current thread.
	 * 
	 * @param msInterval
	 *            time in ms between each check (if condition is false)
	 * @param msTimeout
	 *            maximum time in ms
	 * @param waitFinishedCondition
	 *            waiting condition
	 * @return true iff timeout occurred, otherwise false (condition is true)
	 */
	public static boolean wait(long msInterval, long msTimeout,
			WaitForCondition waitFinishedCondition) {
		boolean isTimeout = false;
		long duration = 0;

		if (log.isDebugEnabled()) {
			log.debug("Waiting until timeout occurred or {}...",
					waitFinishedCondition.getDescription());
		}

		long startTime = System.currentTimeMillis();

		boolean isWaitCondition = false;
		do {
			// The sleep is skipped while no whole millisecond has passed. Fast checks can
			// therefore repeat back to back at first.
			if (duration > 0) {
				// No waiting at first iteration
				try {
					Thread.sleep(msInterval);
				} catch (InterruptedException e) {
					if (log.isDebugEnabled()) {
						log.error(Messages.getMessage(Messages.DEV_DERC_E_0005), e);
					}
					// Restores the interrupt flag. Every later sleep then throws at once, so the
					// loop keeps polling without pausing until the condition holds or the timeout
					// passes.
					Thread.currentThread().interrupt();
				}
			}
			isWaitCondition = waitFinishedCondition.isWaitFinished();

			// Uses wall-clock time, so a clock change shifts the measured duration.
			duration = System.currentTimeMillis() - startTime;

			isTimeout = duration > msTimeout;

		} while (isWaitCondition == false && isTimeout == false);

		if (log.isDebugEnabled()) {
			if (isTimeout) {
				log.debug("Timeout occurred while waiting for condition \"{}\"! (timeout: {} ms)",
						waitFinishedCondition.getDescription(), msTimeout);
			} else {
				log.debug("Condition \"{}\" is true! (duration: {} ms; timeout: {} ms)",
						new Object[]{waitFinishedCondition.getDescription(), duration, msTimeout});
			}
		}
		return isTimeout;
	}
}
