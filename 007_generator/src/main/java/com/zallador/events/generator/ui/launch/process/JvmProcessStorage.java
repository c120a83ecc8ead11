/*
 * Keeps a static registry of running JVM processes and their launch configurations, keyed by
 * launch configuration name, and shuts them down. Registering a name first stops anything already
 * registered under it. Stopping waits briefly, writes a space to the process input, waits up to
 * five seconds, destroys the process, then deletes the configuration's temporary folder with
 * retries.
 */
package com.zallador.events.generator.ui.launch.process;

import com.zallador.events.generator.ui.launch.AbstractLaunchConfig;
import com.zallador.events.generator.ui.util.log.Logger;
import com.zallador.events.generator.ui.util.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class JvmProcessStorage {
	private static final Logger logger = LoggerFactory.getInstance();
	/**
	 * Both maps use the same keys, but stopProcess checks each map separately, so a name present
	 * in only one map is still removed from it.
	 */
	private static final Map<String, Process> PROCESS_MAP = new HashMap<>();
	private static final Map<String, AbstractLaunchConfig> CONFIG_MAP = new HashMap<>();

	private JvmProcessStorage() {
		// empty
	}

	public static void stopAll() {
		// copy the names, stopProcess removes entries from the map
		Set<String> runningLaunchConfigNames = new HashSet<>(PROCESS_MAP.keySet());
		for (String launchConfigName : runningLaunchConfigNames) {
			stopProcess(launchConfigName);
		}
	}

	public synchronized static void addProcess(String launchConfigName, Process jvmProcess,
			AbstractLaunchConfig runConfig) {
		// Stopping first means re-registering a name never leaves the old process running or its
		// temporary folder on disk.
		stopProcess(launchConfigName);
		PROCESS_MAP.put(launchConfigName, jvmProcess);
		CONFIG_MAP.put(launchConfigName, runConfig);
	}

	public static synchronized void stopProcess(String launchConfigName) {
	    Process processForConsoleName = PROCESS_MAP.get(launchConfigName);
	    if (processForConsoleName != null) {
		    try {
		    	// A process that exits within 100 ms skips the space and the second wait but is
		    	// still destroyed in the finally block.
		    	boolean hasExited = processForConsoleName.waitFor(100, TimeUnit.MILLISECONDS);
		    	if (!hasExited) {
			        processForConsoleName.getOutputStream().write(32); // send a space to the process
			        processForConsoleName.getOutputStream().flush();
		        	processForConsoleName.waitFor(5000, TimeUnit.MILLISECONDS);
		    	}
		    } catch (Exception e) {
		    	logger.error(e.getMessage(), e);
		    } finally {
		    	processForConsoleName.destroy();
		    }
		    // Reached even when waiting or writing threw, because that exception is only logged.
		    PROCESS_MAP.remove(launchConfigName);
	    }

	    AbstractLaunchConfig config = CONFIG_MAP.get(launchConfigName);
	    if (config != null) {
		    CONFIG_MAP.remove(launchConfigName);
		    Path locationPath = config.getTempFolder();
		    if (locationPath != null) {
		    	try {
		    		// The folder is cleared on the config before deleting, so if the deletion
		    		// fails it is logged and a later stopProcess will not try again.
		    		config.setTempFolder(null);
		    		delete(locationPath);
		    	} catch (IOException e) {
		    		logger.error(e.getMessage(), e);
		    	}
		    }
	    }
	}

	private static void delete(final Path path) throws IOException {
		int maxAttempts = 5;
		// Up to five walks, 100 ms apart: if the first two throw and the third succeeds, break
		// ends the loop, while a failure on the fifth is rethrown.
		for (int attempt = 0; attempt < maxAttempts; attempt++) {
			try {
				if (path != null && Files.exists(path)) {
					Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
						// delete directories or folders
						@Override
						public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
							if (exc == null) {
								Files.delete(dir);
							} else {
								throw exc;
							}
							return FileVisitResult.CONTINUE;
						}

						// delete files
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							Files.delete(file);
							return FileVisitResult.CONTINUE;
						}
					});
				}
			} catch (IOException e) {
				if (attempt < maxAttempts - 1) {
					try {
						Thread.sleep(100); // pause before retrying deletion
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
					}
					continue;
				}
				throw e;
			}
			break;
		}

	}

}
