package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.impl.ConfigFileReader;
import com.zallador.events.routing.configuration.impl.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class to be used by the {@link RunWatchdog} for changes within a
 * watched directory. It checks whether a change event concerns the file of this
 * handler. If the file was created or modified, the old and the new content are
 * compared and the listener is called on a difference; if it was deleted, the
 * listener is informed about the deletion.
 * 
 *
 */
public class FileWatchdogHandler implements WatchdogHandler {
	private static final Logger log = LoggerFactory.getLogger(FileWatchdogHandler.class);

	/** instance of the running watchdog (not null) */
	private RunWatchdog runWatchdog;
	/** path of the file handles by this object (not null) */
	private Path path;
	/** previous content of the file handled by this object */
	private byte[] previousContent = null;
	/** previous valid content of the file handled by this object */
	private byte[] previousValidContent = null;
	/** the listener to be used to give information about onCreate/Modify or Delete of the file/content*/
	private FileWatchdogListener listener;
	/** flag on whether watched file is a json file*/
	private boolean watchedFileIsJson;

	/**
	 * Constructor for FileWatchdogHandler.
	 * 
	 *
	 * @param runWatchdog
	 * @param file
	 * @param watchedFileIsJson
	 */
	public FileWatchdogHandler(RunWatchdog runWatchdog, final File file, final boolean watchedFileIsJson) {
		this.runWatchdog = runWatchdog;
		if (file == null) {
			throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0016"));
		}
		this.path = file.toPath();
		this.watchedFileIsJson = watchedFileIsJson;

		if (log.isDebugEnabled()) {
			log.debug("constructor runWatchdog :{}  path: {}  watchedFileIsJson: {}", runWatchdog, path, watchedFileIsJson);
		}
	}

	/**
	 * Do the initialization of the Watchdog:
	 * <ul>
	 *    <li>register the parent directory of the path to the watchService for create, modify and delete events
	 *    <li>return the WatchKey of the registration
	 * </ul>
	 * 
	 *
	 * @param watchService
	 *            WatchService to be used to register the path /
	 *            FileWatchdogHandler
	 * @return WatchKey of the registration
	 * 
	 * @throws WatchdogException
	 */
	@Override
	public synchronized WatchKey init(WatchService watchService) throws WatchdogException {
		try {
			WatchEvent.Kind<?>[] events = { StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE};
			if (log.isDebugEnabled()) {
				log.debug("init watchservice :{}  file: {}  kind: {} ", watchService, path, events);
			}
			// A WatchService watches directories, not files, so the parent directory is
			// registered. handleChange then filters the events by file name.
			return path.getParent().register(watchService, events);
		} catch (IOException e) {
			log.error(Messages.getMessage("DEVDERCE0094", "init"), e);
			throw new WatchdogException(e);
		}
	}

	/**
	 * This method is called by the Watchdog whenever a file system event occurs 
	 * in the watched file directory. Since this handler registered for the
	 * directory of the watched file, the file of each event is resolved in that
	 * directory and only events for the watched file are handled:
	 * <ul>
	 *    <li>OVERFLOW: the content is read and compared as for a modification
	 *    <li>ENTRY_MODIFY / ENTRY_CREATE: the content is read and compared
	 *    <li>ENTRY_DELETE: the listener is informed about the deletion
	 * </ul>
	 * 
	 *
	 * @param events
	 */
	@Override
	public synchronized void handleChange(List<WatchEvent<?>> events) {
		for (WatchEvent<?> event : events) {
			// Cast event to check for file name
			@SuppressWarnings("unchecked")
			WatchEvent<Path> ev = (WatchEvent<Path>) event;
			Path filename = ev.context();

			// Event contexts are relative to the registered directory, so they are resolved
			// against the parent. OVERFLOW carries no context, so a null name maps to the watched
			// path and counts as a change of this file.
			Path modifiedFile = filename == null ? path : path.getParent().resolve(filename);
			if (log.isDebugEnabled()) {
				log.debug("handle change: modified file: {}  path: {}", filename, path);
			}
			// Events for other files in the same directory are ignored.
			if (modifiedFile.equals(path)) {
				// Event is for this file - call handler
				if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
					// There was an overflow in the watch service since too many changes occurred.
					// Call handler for modification
					if (log.isDebugEnabled()) {
						log.debug("OVERFLOW in Watchdog watch service occurred; too many changes of file {} recognized", path);
					}
					handleCreateModify(modifiedFile);
				} else {
					handleEventsCreateDeleteModify(event, modifiedFile);
				}
			}
		}
	}

	/**
	 * Register the listener for the watched file:
	 * <ul>
	 *    <li>update content: complete content is read from the given file. 
	 *    	  It uses the content for further comparison.
	 *    <li>checks if parent directory of the filename exist
	 * </ul>
	 * 
	 *
	 * @param listener
	 * @throws WatchdogException
	 */
	public void registerListener(final FileWatchdogListener listener) throws WatchdogException {
		if (log.isDebugEnabled()) {
			log.debug("Register listener : {} ", listener);
		}
		if (listener == null) {
			throw new WatchdogException(Messages.getMessage("DEVDERCE0017"));
		}
		// Registering the same listener again keeps the current baseline and does not re-read the
		// file.
		if (this.listener == listener) {
			// Same listener already registered
			return;
		}
		this.listener = listener;
		updateContent();
		checkFileDirectory();
		if (log.isDebugEnabled()) {
			log.debug("Listener registered");
		}
	}

	public void unregisterListener() {

		if (log.isDebugEnabled()) {
			log.debug("Unregister listener: {} ", listener);
		}
		// The handler is removed from the watchdog before the listener is cleared.
		runWatchdog.remove(this);
		this.listener = null;
		if (log.isDebugEnabled()) {
			log.debug("Listener unregistered");
		}
	}

	/**
	 * Read complete file and put bytes from file to member previousContent.
	 * Current file which is watched.
	 */
	private final void updateContent() {
		try {
			// previousValidContent changes only on a successful read. After a failed read it still
			// holds the last good content.
			previousValidContent = previousContent = getContent(path, watchedFileIsJson);
		} catch (Exception e) {
			// previous content is unknown in case of any exception
			previousContent = null;
		}
	}

	/**
	 * Check if the parent directory of the given path exists <ul> <li>if the parent is null (root) or
	 * the parent not exists it throws a WatchdogException.
	 *
	 * @throws WatchdogException
	 *             if the file directory doesn't exists
	 */
	private void checkFileDirectory() throws WatchdogException {
		if (path.getParent() == null) {
			throw new WatchdogException(Messages.getMessage("DEVDERCE0011", path.toAbsolutePath()));
		}
		File parentDir = path.getParent().toFile();
		// ----- Check if directory exists
		if (!parentDir.exists()) {
			throw new WatchdogException(Messages.getMessage("DEVDERCE0012", parentDir.toString()));
		}
	}

	/**
	 * Read the byte representation of a file
	 *
	 * @param path
	 *            to the content
	 * @param watchedFileIsJson boolean flag (needed to decided which file reader is to be used)
	 * @return byte array with the content of the path
	 * @throws WatchdogException
	 *             if the byte of the file can't be read
	 */
	private static byte[] getContent(final Path path, boolean watchedFileIsJson) throws WatchdogException {
		if (!path.toFile().exists()) {
			throw new WatchdogException(Messages.getMessage("DEVDERCE0013", path));
		}
		if (!Files.isRegularFile(path)) {
			throw new WatchdogException(Messages.getMessage("DEVDERCE0014", path));
		}
		try {
			return ConfigFileReader.readConfigFileContent(path, watchedFileIsJson);
		} catch (IOException e) {
			throw new WatchdogException(e);
		}
	}

	/**
	 * Handle one event of the a watch service context
	 *
	 * @param event
	 * @param modifiedFile
	 */
	private void handleEventsCreateDeleteModify(final WatchEvent<?> event, final Path modifiedFile) {
		if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY ||
				event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
			handleCreateModify(modifiedFile);
		} else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
			handleDelete(modifiedFile);
		}
	}

	/**
	 * Delete watched file: Call the listener onFileDelete()
	 *
	 * @param modifiedFile
	 */
	private void handleDelete(final Path modifiedFile) {
		if (log.isDebugEnabled()) {
			log.debug("Delete event identified for file: {}", modifiedFile);
		}
		// A delete is reported only if content was known. previousContent is set to null below, so
		// repeated delete events are reported once.
		if (previousContent != null) {
			// There was previously the file; call onFileDelete
			if (log.isDebugEnabled()) {
				log.debug("Call onFileDelete");
			}
			if (listener != null) {
				listener.onFileDelete(previousContent);
			}
		}
		this.previousContent = null;
	}

	/**
	 * Create or modify watched file based on the given content of the modifiedFile.
	 * If the previous content were not available or if it is different compared to
	 * the content of the modifiedFile the content change handler of the listener
	 * will be called. Watched file which is modified (with no or changed previous
	 * content) or is created (without previous content).
	 *
	 * @param modifiedFile
	 */
	private void handleCreateModify(final Path modifiedFile) {
		if (log.isDebugEnabled()) {
			log.debug("Create/Modify event identified for file: {}", modifiedFile);
		}

		// if file is empty do not read the content (only check if
		// zero bytes are in it)
		if (path.toFile().length() == 0) {
			if (log.isDebugEnabled()) {
				log.debug("File content is empty - so no event fired");
			}
			return;
		}

		byte[] currentContent = null;
		// read content of watched file
		try {
			currentContent = getContent(path, watchedFileIsJson);
		} catch (WatchdogException e) {
			if (log.isDebugEnabled()) {
				log.debug("Exception while reading content of \"" + path
						+ "\"", e);
			}
			// On a read failure the baseline stays unchanged and no callback is made.
			return;
		}

		// A change fires when no previous content is known or the bytes differ. The length
		// comparison only short-cuts Arrays.equals.
		if ((previousContent == null && currentContent != null) ||
				(previousContent != null && currentContent != null &&
						(previousContent.length != currentContent.length || !Arrays.equals(
								previousContent, currentContent)))) {
			if (log.isDebugEnabled()) {
				log.debug("Call onContentChange");
			}
			if (listener != null) {
				// The listener gets previousValidContent, not previousContent, so after a delete
				// or failed read it still compares with the last good content. Example: A is
				// valid, then the file is deleted, then recreated with B; the call is (A, B). If
				// it is recreated with A, the call is (A, A), because previousContent was null.
				listener.onFileContentChange(previousValidContent, currentContent);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Content not changed");
			}
		}
		this.previousContent = currentContent;
		// previousContent now holds currentContent, so previousValidContent keeps the last
		// non-null content read.
		if (previousContent != null) {
			previousValidContent = this.previousContent;
		}
	 }


	@Override
	public String toString() {
		return "FileWatchdogHandler [path=" + path + "]";
	}

}
