package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.impl.Messages;
import com.zallador.events.routing.configuration.impl.WaitForCondition;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central main loop for watchdog services.
 * <p>
 * This runnable creates a watchService, initializes the registered handlers and then blocks on the watchService
 * until a watch key is signalled. The signalled events are passed to all handlers registered for that key.
 * If the thread is interrupted, the loop exits and all handlers and watch keys are released.
 */
public class RunWatchdog implements Runnable {

	/**
	 * Helper structure to track whether a handler has already been initialized.
	 */
	private static class WatchdogHandlerInfo {		
		
		boolean isInitialized = false;
		
		public WatchdogHandlerInfo() {
			this.isInitialized = false;			
		}			

		public boolean isInitialized() {
			return isInitialized;
		}

		public void setInitialized(boolean isInitialized) {
			this.isInitialized = isInitialized;
		}		
		
	}	


	/**
	 * DEBUG_ENABLED is read once when the class loads, so a later change of the log level does not
	 * switch these debug messages on or off.
	 */
	private static final Logger log = LoggerFactory.getLogger(RunWatchdog.class);
	private static final boolean DEBUG_ENABLED = log.isDebugEnabled();
	private static final int TIMEOUT = 5000;
	private Map<WatchdogHandler, WatchdogHandlerInfo> handlerMap = new ConcurrentHashMap<WatchdogHandler, WatchdogHandlerInfo>();
	private Map<WatchKey, List<WatchdogHandler>> watchKeyMap = new ConcurrentHashMap<WatchKey, List<WatchdogHandler>>();
	/**
	 * A new latch is created on each start(). The watchdog thread counts it down once the watch
	 * service exists, so waitUntilThreadIsStarted can wait on it.
	 */
	private CountDownLatch countDownLatch;
	private Thread thread = null;	
	private boolean isFirstInitializationFinished = false;
	
	
	//the watchservice is kept over runtime of the watchdog
	private WatchService globalwatchService = null;
		
	//init called
	private boolean initCalledMarker;	
	private Object initCalledMarkerLock = new Object();

	//some change activated; take returned 	
	private boolean takeReturnedMarker;
	private Object takeReturnedMarkerLock = new Object();	

	@Override
	public void run() {		
		if (DEBUG_ENABLED) {			
			log.debug("Watchdog thread started");
		}
		WatchKey watchKey = null;
		try {									
			globalwatchService = FileSystems.getDefault().newWatchService();
			// The latch is released only after globalwatchService is set. From then on, add()
			// initializes handlers directly instead of starting another thread.
			countDownLatch.countDown();
			if (DEBUG_ENABLED) {
				log.debug("countDownLatch.count : {}, globalwatchService : {} and thread : {} ", countDownLatch.getCount(), globalwatchService,
						thread);
			}
			watchKey = handleThreadLoop();

		} catch (InterruptedException e) {
			// interrupted while waiting in watchService.take(); finish gracefully
			log.debug("Watchdog thread interrupted");
			//keep interruption for other...
			Thread.currentThread().interrupt();
		} catch (IOException | WatchdogException | ClosedWatchServiceException e) {
			log.error(Messages.getMessage("DEVDERCE0022"), e);
		} finally {
			if (DEBUG_ENABLED) {
				log.debug("Watchdog finally reached for watchkey : {} and globalwatchService : {} ", watchKey, globalwatchService);
			}
			try {
				// Cleanup order matters. The last key is cancelled and the service is closed
				// first. Then every key's handler list is cleared, its key is cancelled and
				// drained, handlerMap is emptied, and the now-empty key entries are dropped.
				if (watchKey != null) {
					watchKey.cancel();
				}
				if (globalwatchService != null) {
					globalwatchService.close();
				}
				removeHandlersFromWatchKeyMap();
				removeHandlersFromHandlerMap();
				removeUnusedWatchKeys();
				// With the service set to null, the next add() restarts the thread through
				// start().
				globalwatchService = null;				
			} catch (IOException e) {
				log.error(Messages.getMessage("DEVDERCE0095"), e);
			}
		}
		if (DEBUG_ENABLED) {
			log.debug("Watchdog thread finished");
		}
	}

	/**
	 * The loop ends when stop() interrupts the thread or clears the thread field. It returns the
	 * last key taken, which run() cancels.
	 */
	private WatchKey handleThreadLoop() throws WatchdogException, InterruptedException {
		WatchKey watchKey = null;
		List<WatchdogHandler> watchdogHandlerList = new ArrayList<WatchdogHandler>();
		while (thread != null && !thread.isInterrupted()) {
			initHandlers(globalwatchService);
			// waitUntilThreadIsStarted polls this flag. It is set only after the first
			// initHandlers pass has finished.
			isFirstInitializationFinished = true;
			if (DEBUG_ENABLED) {
				log.debug("Retrieving next watchKey from watch service {}...", globalwatchService);
			}
			// take() blocks until a key is signalled. An interrupt ends it with
			// InterruptedException. If remove() closes the service, it ends with
			// ClosedWatchServiceException, which run() logs.
			watchKey = globalwatchService.take();
			if (DEBUG_ENABLED) {
				log.debug("New watchKey {} has been retrieved, valid: {}.", watchKey, watchKey.isValid());
			}

			//take has returned; to be able to find out if any registered folders have been changed
			synchronized (takeReturnedMarkerLock) {
				// The marker is set before the handlers run. waitForAnyWatchkeyChanged can
				// therefore return while the events are still being handled.
				takeReturnedMarker = true;
			}

			synchronized (watchKeyMap) {
				if (watchKeyMap.get(watchKey) != null) {
					//work on a copy of the handler list registered for this key
					watchdogHandlerList = new ArrayList<WatchdogHandler>(watchKeyMap.get(watchKey));
				}
			}

			// An invalid key is skipped without polling its events or calling any handler.
			if (watchKey.isValid() == false) {
				if (DEBUG_ENABLED) {
					log.debug(" watchkey is not valid {}", watchKey);
				}
				continue;
			}

			final List<WatchEvent<?>> pollEvents = watchKey.pollEvents();
			if (DEBUG_ENABLED) {
				log.debug(" pollEvents {}", pollEvents.size());
			}
			// The copied list is used here, so a remove() running in parallel cannot change the
			// list while it is iterated.
			for (WatchdogHandler watchdogHandler : watchdogHandlerList) {
				watchdogHandler.handleChange(pollEvents);
			}
			// an invalid key (its folder is gone) is dropped; the other folders stay watched
			watchKey.reset();
		}
		return watchKey;
	}

	/**
	 * Registers the given handlers. If the watch service is running they are initialized immediately, otherwise the
	 * watchdog thread is started.
	 */
	public void add(WatchdogHandler... watchdogHandlers) {

        for (WatchdogHandler handler : watchdogHandlers) {
			// A duplicate handler keeps its existing info, so a handler that is already
			// initialized is not initialized again.
			if (handlerMap.containsKey(handler) == false) {
				handlerMap.put(handler, new WatchdogHandlerInfo());
				if (DEBUG_ENABLED) {
					log.debug("handler in map added : {}", handler);
				}
			}
        }

		if (DEBUG_ENABLED) {
			log.debug("initializing globalwatchService {}", globalwatchService);
		}
		if (globalwatchService != null) {
			try {
				// Here init runs on the caller's thread. Handlers added before the service exists
				// are initialized by the watchdog thread's loop instead.
				initHandlers(globalwatchService);
			} catch (WatchdogException e) {
				log.error(Messages.getMessage("DEVDERCE0021"), e);
			}
        } else {
        	//(re)start thread
        	start();
        }

	}

	/**
	 * The handler is taken off every key's list, and keys left with no handler are cancelled and
	 * dropped. Removing the last handler stops the thread and closes the service.
	 */
	public void remove(WatchdogHandler watchdogHandler) {
		if (DEBUG_ENABLED) {
			log.debug("Remove watchdogHandler: {}", watchdogHandler);
		}

		handlerMap.remove(watchdogHandler);
		removeFromWatchKeyMap(watchdogHandler);
		removeUnusedWatchKeys();
		
		if (handlerMap.isEmpty()) {
			stop();
			try {
				if (globalwatchService != null) {
					globalwatchService.close();
				}
			} catch (IOException e) {			
				log.info(e.getMessage());
			}
			globalwatchService = null;
		}
		
		if (DEBUG_ENABLED) {
			log.debug("Finished removing of watchdogHandler: {}", watchdogHandler);
		}
	}

	/**
	 * Starts the thread, if handlerMap is not empty and if thread is null.
	 * 
	 * @return true if the thread is not started here or the start wait succeeded; otherwise false
	 */
	public boolean start() {		
		// Without handlers, or with a live thread, nothing is started and true is returned.
		if (handlerMap.isEmpty() == true || (thread != null && thread.isAlive())) {
			if (DEBUG_ENABLED) {
				log.debug("Start handlerMap.empty : {} and thread : {} and globalwatchService :  {} ", handlerMap.isEmpty(), thread,
						globalwatchService);
			}
			return true;
		}
		countDownLatch = new CountDownLatch(1);
		final StringBuilder stringBuilder = new StringBuilder("RunWatchdogThread").append(LocalDateTime.now());
		thread = new Thread(this, stringBuilder.toString());
		// As a daemon, the thread does not keep the JVM alive.
		thread.setDaemon(true);

		thread.start();
		if (DEBUG_ENABLED) {
			log.debug("Start thread: {}", thread.getName());
		}
		return waitUntilThreadIsStarted(TIMEOUT);
	}

	/**
	 * Stops the watchdog thread. The stop method waits until the thread has stopped (at most the time specified by the {@link #TIMEOUT} value).
	 */
	public synchronized void stop() {
		// interrupt() is called, and the thread is polled every 50 ms for up to TIMEOUT (5000 ms).
		// The field is then cleared whether or not the thread has ended.
		if (thread != null) {

			if (DEBUG_ENABLED) {
				log.debug("wait thread stopping : {}", thread);
			}
			thread.interrupt();

			waitUntilThreadIsNotAliveAnymore(thread);

			thread = null;
			// Resetting this flag makes the next start wait for a fresh first initialization.
			isFirstInitializationFinished = false;
		} else {
			if (DEBUG_ENABLED) {
				log.debug("stop thread is null : {}", thread);
			}
		}
	}

	/**
	 * Wait until the thread has been started and the handlers have been initialized for the first time.
	 * 
	 * @param timeoutInMillis
	 *            The timeout to wait for the thread start
	 * @return the negated result of the wait for the first initialization
	 */
	public boolean waitUntilThreadIsStarted(long timeoutInMillis) {
		if (DEBUG_ENABLED) {
			log.debug("Start waiting for thread running...");
		}
		boolean countedDown = false;
		// A null latch means no thread was ever started. The latch wait is then skipped.
		if (countDownLatch != null) {
			try {
				countedDown = countDownLatch.await(timeoutInMillis, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				if (DEBUG_ENABLED) {
					log.debug("Interrupt Exception: countDownLatch = {}", countDownLatch.getCount());
				}
				//keep interruption for other...
				Thread.currentThread().interrupt();
			}
		}

		if (DEBUG_ENABLED) {
			if (countedDown) {
				log.debug("Thread is running!");
			} else {
				log.debug("Thread is not running within {} millis", timeoutInMillis);
			}
		}

		WaitForCondition waitForInitialization = new WaitForCondition() {

			@Override
			public boolean isWaitFinished() {
				return isFirstInitializationFinished;
			}

			@Override
			public String getDescription() {
				return "Runwatchdog thread started and first initialization of the handlers executed.";
			}
		};

		// Only the initialization flag decides the result. The wait uses the fixed TIMEOUT, not
		// timeoutInMillis, and the latch outcome is only logged.
		return (WaitForCondition.wait(100, TIMEOUT, waitForInitialization) == false);
	}

	/**
	 * Wait until the thread is finished.
	 * 
	 * @param timeoutInMillis
	 *            The timeout to wait for
	 * @return true if threads finished within the given time slot.
	 */
	public boolean waitUntilThreadCompletes(long timeoutInMillis) {
		if (DEBUG_ENABLED) {
			log.debug("Start waiting for thread finished...");
		}
		// A null thread counts as already finished.
		if (thread == null) {
			return true;
		}
		try {
			thread.join(timeoutInMillis);
		} catch (InterruptedException e) {
			if (DEBUG_ENABLED) {
				log.debug("InterruptedException in waitUntilThreadCompletes");
			}
			//keep interruption for other...
			Thread.currentThread().interrupt();
		}
		if (DEBUG_ENABLED) {
			log.debug("Thread finished!");
		}
		return !thread.isAlive();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RunWatchdog [handlerMap=");
		builder.append(handlerMap);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * True if all handlers in Runwatchdog are initialized; false otherwise
	 */
	public boolean allHandlersInitialized() {
		// An empty handler map counts as all initialized. The check stops at the first
		// uninitialized handler.
		boolean allHandlersInitialized = true;
		for (Entry<WatchdogHandler, WatchdogHandlerInfo> entry : handlerMap.entrySet()) {
			WatchdogHandlerInfo value = entry.getValue();
			if (DEBUG_ENABLED) {
				log.debug("allhandlers " + " value.isInitialized = {}", value.isInitialized);
			}
			allHandlersInitialized = value.isInitialized;
			if (allHandlersInitialized == false) {
				if (DEBUG_ENABLED) {
					log.debug("allhandlers " + " handlerMap.size() = {}", handlerMap.size());
				}
				break;
			}
		}
		return allHandlersInitialized;
	}
	

	/**
	 * Wait until all the handlers in Runwatchdog are initialized or the timeout has elapsed.
	 */
	public boolean waitForAllHandlersInitialized(long msInterval, long msTimeout) {

		WaitForCondition waitForAllHandlersInitialized = new WaitForCondition() {

			@Override
			public boolean isWaitFinished() {
				return RunWatchdog.this.allHandlersInitialized();
			}

			@Override
			public String getDescription() {
				return "All handlers in runwatchdog initialized";
			}
		};
		return WaitForCondition.wait(msInterval, msTimeout, waitForAllHandlersInitialized);
	}

	/**
	 * Reset the marker to false; to detect a later call of the init methods in the handlers.
	 */
	public void resetInitCalledMarker() {
		synchronized (initCalledMarkerLock) {			
			this.initCalledMarker = false;
		}
	}

	/**
	 * Reset the marker to false; to find out that something in one monitored folder has been modified.
	 */
	public void resetTakeReturnedMarker() {
		synchronized (takeReturnedMarkerLock) {			
			this.takeReturnedMarker = false;
		}
	}

	/**
	 * Wait until the handlers have been initialized (and their watch keys registered) or the timeout has elapsed.
	 * Changes in a monitored folder that occur before the registration are not noticed.
	 */
	public boolean waitForInitCalled(long msInterval, long msTimeout) {

		WaitForCondition waitForInitCalled = new WaitForCondition() {

			@Override
			public boolean isWaitFinished() {
				return RunWatchdog.this.initCalled();
			}

			@Override
			public String getDescription() {
				return "Initialization of runwatchdog executed";
			}
		};
		return WaitForCondition.wait(msInterval, msTimeout, waitForInitCalled);

	}

	/**
	 * Wait until at least one registered watch key has been signalled or the timeout has elapsed.
	 */
	public boolean waitForAnyWatchkeyChanged(long msInterval, long msTimeout) {

		WaitForCondition waitForAnyWatchkeyChanged = new WaitForCondition() {

			@Override
			public boolean isWaitFinished() {
				return RunWatchdog.this.watchkeyChanged();
			}

			@Override
			public String getDescription() {
				return "Any registered watchkey of runwatchdog activated; so any folder change noticed";
			}
		};
		return WaitForCondition.wait(msInterval, msTimeout, waitForAnyWatchkeyChanged);
	}

	protected boolean initCalled() {
		synchronized (initCalledMarkerLock) {			
			return this.initCalledMarker;
		}
	}

	protected boolean watchkeyChanged() {
		synchronized (takeReturnedMarkerLock) {			
			return this.takeReturnedMarker;
		}
	}

	/**
	 * This is the live map, not a copy.
	 */
	public Map<WatchKey, List<WatchdogHandler>> getWatchKeyMap() {
		return watchKeyMap;
	}

	private void initHandlers(WatchService watchService) throws WatchdogException {
		if (DEBUG_ENABLED) {
			log.debug("Initialize handlers...");
		}
		for (Entry<WatchdogHandler, WatchdogHandlerInfo> watchdogHandlerEntry : handlerMap.entrySet()) {
			final WatchdogHandler watchdogHandler = watchdogHandlerEntry.getKey();
			final WatchdogHandlerInfo watchdogHandlerInfo = watchdogHandlerEntry.getValue();

			addWatchdogHandlerToValueList(watchService, watchdogHandler, watchdogHandlerInfo);
						
			//mark that the initialization has been called
			synchronized (initCalledMarkerLock) {				
				this.initCalledMarker = true;
			}

		}
		if (DEBUG_ENABLED) {
			log.debug("Handlers initialized with watchKeyMap.size {} : , handlerMap.size {}", watchKeyMap.size(), handlerMap.size());
		}
	}

	private void addWatchdogHandlerToValueList(WatchService watchService, WatchdogHandler watchdogHandler, WatchdogHandlerInfo watchdogHandlerInfo) throws WatchdogException {
		if (DEBUG_ENABLED) {
			log.debug("{} : is {} initialized!", watchdogHandler, watchdogHandlerInfo.isInitialized() ? "already" : "not yet");
		}
		if (watchdogHandlerInfo.isInitialized() == false) {
			// The flag is set before init. Because initHandlers runs on every loop pass and from
			// add(), init is called at most once per handler, even if it throws.
			watchdogHandlerInfo.setInitialized(true);	
			final WatchKey watchKey = watchdogHandler.init(watchService);
			if (DEBUG_ENABLED) {
				log.debug("Call init of handler {} , watchkey : {}  ", watchdogHandler, watchKey);
			}
			// A handler whose init returns null stays initialized but gets no events.
			if (watchKey != null) {
				List<WatchdogHandler> valueList = new ArrayList<WatchdogHandler>();
				valueList.add(watchdogHandler);
				List<WatchdogHandler> previousValueList = watchKeyMap.put(watchKey, valueList);
				if (DEBUG_ENABLED) {
					log.debug("watchdogHandler previous previousValueList {} , valueList {} , watchkey : {}  ", previousValueList, valueList, watchKey);
				}
				// Handlers that share a key end up in one list, with the newest first. For
				// example, if key K already holds [A], registering B for K gives [B, A].
				if (previousValueList != null) {
					valueList.addAll(previousValueList);
					watchKeyMap.put(watchKey, valueList);
				}
			}
		}
	}

	private void removeFromWatchKeyMap(WatchdogHandler watchdogHandler) {
		synchronized (watchKeyMap) {
			for (Entry<WatchKey, List<WatchdogHandler>> watchKeyEntry : watchKeyMap.entrySet()) {
				List<WatchdogHandler> watchdogHandlerList = watchKeyEntry.getValue();				
				watchdogHandlerList.remove(watchdogHandler);
				if (watchdogHandlerList.isEmpty()) {
					// A key left without handlers is cancelled and its pending events are
					// discarded.
					pollEventsFor(watchKeyEntry.getKey());
				}
			}
		}
	}

	private void removeUnusedWatchKeys() {
		synchronized (watchKeyMap) {
			for (Iterator<Entry<WatchKey, List<WatchdogHandler>>> iterator = watchKeyMap.entrySet().iterator(); iterator.hasNext();) {
				Entry<WatchKey, List<WatchdogHandler>> watchKeyEntry = iterator.next();
				List<WatchdogHandler> watchdogHandlerList = watchKeyEntry.getValue();
				// Only keys with empty handler lists are dropped.
				if (watchdogHandlerList.isEmpty()) {
					iterator.remove();
				}
			}
		}
	}

	private void removeHandlersFromWatchKeyMap() {
		synchronized (watchKeyMap) {
			for (Entry<WatchKey, List<WatchdogHandler>> watchKeyEntry : watchKeyMap.entrySet()) {
				List<WatchdogHandler> watchdogHandlerList = watchKeyEntry.getValue();
				watchdogHandlerList.clear();
				pollEventsFor(watchKeyEntry.getKey());
			}
		}
	}

	private void removeHandlersFromHandlerMap() {
		synchronized (handlerMap) {
			handlerMap.clear();
		}

	}

	private void pollEventsFor(WatchKey key) {
		synchronized (watchKeyMap) {
			try {
				// The key is cancelled before its pending events are drained. A closed service is
				// logged here, not rethrown.
				key.cancel();
				key.pollEvents();
			} catch (ClosedWatchServiceException e) {
				log.error(Messages.getMessage("DEVDERCE0003"), e);
			}
		}
	}

	private boolean waitUntilThreadIsNotAliveAnymore(final Thread thread) {

		WaitForCondition waitUntilThreadIsNotAliveAnymore = new WaitForCondition() {
			@Override
			public boolean isWaitFinished() {
				return thread.isAlive() == false;
			}

			@Override
			public String getDescription() {
				return "RunWatchdog thread not alive";
			}
		};
		return (WaitForCondition.wait(50, TIMEOUT, waitUntilThreadIsNotAliveAnymore));
	}

}
