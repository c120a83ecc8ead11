/*
 * Watches one folder through a WatchService and reports file creations, changes and deletions to a
 * single registered listener as a map from path to ServiceAction. init reads every non-directory
 * file that matches the optional name pattern into an in-memory content cache. It can report those
 * files as CREATE, then registers the folder for create, modify and delete events. handleChange
 * filters each event by name and compares freshly read content with the cache, so rewrites with
 * identical bytes are dropped. The cache is updated before the listener is notified, and init and
 * handleChange both synchronize on the handler, which guards that shared cache.
 */
package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.ServiceAction;
import com.zallador.events.routing.configuration.impl.ConfigFileReader;
import com.zallador.events.routing.configuration.impl.Messages;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderWatchdogHandler implements WatchdogHandler {
	private static Logger log = LoggerFactory.getLogger(FolderWatchdogHandler.class);

	private FolderWatchdogListener listener;
	private RunWatchdog runWatchdog;
	private Path path;
	/**
	 * Keyed by the folder path resolved with the entry name, so keys from the directory scan and
	 * from watch events refer to the same file.
	 */
	private Map<Path, byte[]> filesInFolder = new HashMap<>();
	private boolean reactOnExistingFolderFiles = false;
	private String filePatternString;
	/**
	 * Matched against the path relative to the folder's parent, so the folder's own name is
	 * included: watching /etc/cfg, file /etc/cfg/a.json is matched as cfg/a.json.
	 */
	private Pattern pattern;
	private boolean watchedFileIsJson;

	public FolderWatchdogHandler(RunWatchdog runWatchdog, Path folder) {
		this.runWatchdog = runWatchdog;
		if (folder == null)
			throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0034"));
		path = folder;
		if (log.isDebugEnabled())
			log.debug("FolderWatchdogHandler created for folder={}", folder);
	}

	/**
	 * Reached only through the public five-argument constructor, so the null check on folder runs
	 * before the flag is set.
	 */
	private FolderWatchdogHandler(RunWatchdog runWatchdog, Path folder, boolean reactOnExistingFolderFiles) {
		this(runWatchdog, folder);
		this.reactOnExistingFolderFiles = reactOnExistingFolderFiles;
		if (log.isDebugEnabled())
			log.debug("FolderWatchdogHandler created for reactOnExistingFolderFiles={}", reactOnExistingFolderFiles);
	}

	/**
	 * A null patternString accepts every non-directory entry; an invalid regex makes
	 * Pattern.compile throw here.
	 */
	public FolderWatchdogHandler(RunWatchdog runWatchdog, Path folder, String patternString, boolean reactOnExistingFolderFiles,
			boolean watchedFileIsJson) {
		this(runWatchdog, folder, reactOnExistingFolderFiles);
		this.filePatternString = patternString;
		if (filePatternString != null)
			pattern = Pattern.compile(this.filePatternString);
		this.watchedFileIsJson = watchedFileIsJson;
		if (log.isDebugEnabled())
			log.debug("FolderWatchdogHandler created for patternString={}", patternString);
	}

	/**
	 * The listener's onFolderInit runs before the scan, and the scan runs before registration, so
	 * changes made between the scan and register produce no event.
	 */
	@Override
	synchronized public WatchKey init(WatchService watchService) throws WatchdogException {
		try {
			if (listener != null)
				listener.onFolderInit();
			getModifiedFiles();
			// if the content is already there and the watchdog is created, trigger the watchdog as well
			if (!filesInFolder.isEmpty() && reactOnExistingFolderFiles && listener != null) {
				Map<Path, ServiceAction> folderFiles = new HashMap<Path, ServiceAction>();
				for (Entry<Path, byte[]> pathEntry : filesInFolder.entrySet()) {
					Path keyFile = pathEntry.getKey();
					if (isValidFileName(keyFile)) {
						folderFiles.put(keyFile, ServiceAction.CREATE);
					}
				}
				listener.onFolderChange(folderFiles);
				folderFiles.clear();
			}
			Kind<?>[] events = new Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE };
			if (log.isDebugEnabled())
				log.debug("init watchservice :{}  file: {}  kind: {} ", watchService, this.path, events);
			// Only direct entries are registered; changes inside subfolders are not reported.
			return this.path.register(watchService, events);
		} catch (IOException e) {
			log.error(Messages.getMessage("DEVDERCE0094", "init"), e);
			throw new WatchdogException(e);
		}
	}

	/**
	 * One map is built per batch, so a later event for the same file overwrites the action of an
	 * earlier one. An OVERFLOW event returns at once, and earlier events in the batch are then
	 * never sent to the listener.
	 */
	@Override
	synchronized public void handleChange(List<WatchEvent<?>> events) {
		Map<Path, ServiceAction> folderFiles = new HashMap<Path, ServiceAction>();
		boolean changedContent = false;

		for (WatchEvent<?> event : events) {
			if (log.isDebugEnabled())
				log.debug("An event was found after file modification of kind {}. The event occurred on file {}.", event.kind(),
						event.context());
			// An overflow event ends the handling of this batch of events
			if (event.kind() == StandardWatchEventKinds.OVERFLOW)
				return;
			@SuppressWarnings("unchecked")
			WatchEvent<Path> ev = (WatchEvent<Path>) event;
			Path filename = ev.context();
			Path modifiedFile = this.path.resolve(filename);
			Path relativePath = getIsolatedFilename(modifiedFile);
			// Fast filter on the file name pattern
			if (filePatternString != null && pattern != null && !pattern.matcher(relativePath.toString()).matches()) {
				if (log.isDebugEnabled())
					log.debug("File {} not considered because of filter \"{}\"", modifiedFile, this.filePatternString);
				continue;
			}
			// For a create or a modify event, we additionally check the file's content
			if (detectChangedContent(folderFiles, event.kind(), modifiedFile)) {
				changedContent = true;
			}
		}
		// The map can still be empty here, for example when the only accepted event read a file of
		// length zero or one.
		if (listener != null && changedContent) {
			listener.onFolderChange(folderFiles);
			folderFiles.clear();
		}
	}

	public void registerListener(FolderWatchdogListener listener) throws WatchdogException {
		if (log.isDebugEnabled())
			log.debug("Register listener");
		if (listener == null)
			throw new WatchdogException(Messages.getMessage("DEVDERCE0035"));
		// Registering the same instance again does nothing; a different instance replaces the
		// previous one.
		if (this.listener == listener)
			return;

		this.listener = listener;
		if (log.isDebugEnabled())
			log.debug("Listener registered");
	}

	public void unregisterListener() {
		if (log.isDebugEnabled())
			log.debug("Unregister listener");
		// Detaches the handler from RunWatchdog before clearing the listener.
		runWatchdog.remove(this);
		listener = null;

		if (log.isDebugEnabled())
			log.debug("Listener unregistered");
	}

	/**
	 * Adds or overwrites a cache entry for each matching file currently in the folder; existing
	 * entries are never removed here.
	 */
	private void getModifiedFiles() throws IOException {
		try (DirectoryStream<Path> pathStream = Files.newDirectoryStream(this.path)) {
			for (Path file : pathStream) {
				if (log.isDebugEnabled())
					log.debug("File ({}) is directory: {} and is valid: {}", file.toAbsolutePath(), file.toFile().isDirectory(),
							isValidFileName(file));
				if (isValidFileName(file)) {
					byte[] fileContent = null;
					try {
						fileContent = ConfigFileReader.readConfigFileContent(file, watchedFileIsJson);
					} catch (FileSystemException e) {
						// the file may still be in use by another process: wait briefly and retry
						fileContent = waitAndReadBytes(file, fileContent);
					}
					filesInFolder.put(file, fileContent);
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("Files found when watchdog is initialized:{}", filesInFolder.isEmpty() ? " (none)" : "");
			for (Entry<Path, byte[]> pathEntry : filesInFolder.entrySet()) {
				log.debug(pathEntry.getKey().toString());
			}
		}
	}

	/**
	 * Records at most one action per call and returns whether the batch should notify. An
	 * identical re-read returns false: cached 120 bytes, new read of the same 120 bytes. A
	 * differing read becomes MODIFY, and an uncached file becomes CREATE. An IOException is logged
	 * and still returns true without an entry.
	 */
	private boolean detectChangedContent(Map<Path, ServiceAction> folderFiles, Kind<?> eventKind, Path modifiedFile) {
		try {
			if (eventKind != StandardWatchEventKinds.ENTRY_DELETE) {
				byte[] newContent = null;
				// A directory fails this check, so newContent stays null and the entry is reported
				// as DELETE.
				if (isValidFileName(modifiedFile)) {
					newContent = ConfigFileReader.readConfigFileContent(modifiedFile, watchedFileIsJson);
				} else if (log.isDebugEnabled()) {
					log.debug("file is not valid: \"" + modifiedFile.toString());
				}
				if (newContent != null) {
					// Content of length zero or one counts as empty; the cache keeps the previous
					// content and no action is recorded.
					if (newContent.length <= 1) {
						if (log.isDebugEnabled())
							log.debug("The file is empty");
						return true;
					}
					if (filesInFolder.containsKey(modifiedFile)) {
						if (compareContent(filesInFolder.get(modifiedFile), newContent)) {
							if (log.isDebugEnabled())
								log.debug("Modify event ignored for {} because content did not change", modifiedFile);
							return false;
						} else {
							filesInFolder.put(modifiedFile, newContent);
							folderFiles.put(modifiedFile, ServiceAction.MODIFY);
						}
					} else {
						filesInFolder.put(modifiedFile, newContent);
						folderFiles.put(modifiedFile, ServiceAction.CREATE);
					}
				} else {
					// A null read, from an invalid name or from ConfigFileReader, is treated like
					// a deletion.
					filesInFolder.remove(modifiedFile);
					folderFiles.put(modifiedFile, ServiceAction.DELETE);
				}
			} else { // DELETE event
				filesInFolder.remove(modifiedFile);
				folderFiles.put(modifiedFile, ServiceAction.DELETE);
			}
		} catch (IOException e) {
			log.error(Messages.getMessage("DEVDERCE0015"), e);
		}
		return true;
	}

	// Extract the name with prefix folder path
	private Path getIsolatedFilename(Path modifiedFile) {
		// The parent is null when the folder path has a single element, such as a root; the full
		// path is then matched.
		Path parent = this.path.getParent();
		Path relativePath = null;
		if (parent != null) {
			relativePath = parent.relativize(modifiedFile);
		} else { // the watched folder has no parent
			relativePath = modifiedFile;
			if (log.isDebugEnabled())
				log.debug("ATTENTION: Potential problem found while analyzing and extracting the file name for filtering; parent is invalid; relativePath={}",
						relativePath);
		}
		return relativePath;
	}

	// Byte-wise comparison of the old and new file content
	private boolean compareContent(byte[] oldContent, byte[] newContent) {
		// If the two files have different length, they cannot have the same content: exit early
		int oldLength = oldContent.length;
		// For non-null arrays, this gives the same result as Arrays.equals.
		if (oldLength != newContent.length)
			return false;

		// Compare content byte per byte and exit if different
		for (int i = 0; i < oldLength; i++)
			if (oldContent[i] != newContent[i])
				return false;

		return true;
	}

	private byte[] waitAndReadBytes(Path file, byte[] fileContent) throws IOException {
		// wait needs the monitor; during init it is already held, and wait(10) releases it for up
		// to ten milliseconds.
		synchronized (this) {
			try {
				log.debug(" Exception handled waiting for another OS process to finish for file {}", file);
				wait(10);
				fileContent = Files.readAllBytes(file);
			} catch (InterruptedException e1) {
				log.debug(" interrupt in retrying to read " + file, e1);
				// On interrupt, the interrupt flag is restored and the passed-in value is
				// returned, which is null from getModifiedFiles.
				Thread.currentThread().interrupt();
			}
		}
		return fileContent;
	}

	private boolean isValidFileName(Path file) {
		// This checks the file system, so a path that no longer exists is not a directory and
		// passes on its name alone.
		if (file.toFile().isDirectory())
			return false;
		if (filePatternString == null)
			return true;
		Matcher matcher = pattern.matcher(getIsolatedFilename(file).toString());
		return matcher.matches();
	}

	@Override
	public String toString() {
		return "FolderWatchdogHandler [path=" + path + (filePatternString != null ? "; filePatternString=\"" + filePatternString + "\"" : "")
				+ "]";
	}

}
