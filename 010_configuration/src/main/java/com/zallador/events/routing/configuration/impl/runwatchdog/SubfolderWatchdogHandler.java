package com.zallador.events.routing.configuration.impl.runwatchdog;

import com.zallador.events.routing.configuration.impl.Messages;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches one folder and keeps one FolderWatchdogHandler per matching subfolder in the
 * RunWatchdog. Handlers are added on create or modify events and dropped on delete.
 */
public class SubfolderWatchdogHandler implements WatchdogHandler {
	private static final Logger log = LoggerFactory.getLogger(SubfolderWatchdogHandler.class);

	private FolderWatchdogListener listener;
	private RunWatchdog runWatchdog;
	
	private Path path;

	private Map<Path, byte[]> filesInFolder = new HashMap<Path, byte[]>();
	private final Map<Path, FolderWatchdogHandler> folderWatchdogHandlerMap = new HashMap<Path, FolderWatchdogHandler>();
	private String folderPatternString;
	private String filePatternString;
	private Pattern folderPattern;
	
	private boolean watchedFilesAreJson;

	/**
	 * Constructor.
	 * 
	 * @param runWatchdog
	 * @param folder
	 */
	public SubfolderWatchdogHandler(RunWatchdog runWatchdog, Path folder) {
		this.runWatchdog=runWatchdog;
		
		if (runWatchdog==null)
			throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0030"));
		
		if (folder==null)
			throw new IllegalArgumentException(Messages.getMessage("DEVDERCE0031"));
		
		path = folder; 
	}

	/**
	 * Constructor.
	 * 
	 * @param runWatchdog
	 *            Watchdog the folder handlers are added to
	 * @param folder
	 *            Folder to be watched in the file system
	 * @param folderPatternString
	 *            Pattern of subfolders to be watched. Can be <code>null</code>.
	 * @param filePatternString
	 *            Pattern of files to be watched. The pattern(s) are applied to the files within the associated
	 *            subfolders. Can be <code>null</code>.
	 * @param watchedFilesAreJson
	 * 			  Whether watched file must be in JSON format
	 */
	public SubfolderWatchdogHandler(RunWatchdog runWatchdog, Path folder, String folderPatternString,
			String filePatternString, boolean watchedFilesAreJson) {

		this(runWatchdog, folder);
		
		this.folderPatternString = folderPatternString;
		
		// folderPattern is only compiled when a pattern string is given. An invalid regular
		// expression fails here with PatternSyntaxException.
		if (this.folderPatternString!=null)
			this.folderPattern = Pattern.compile(this.folderPatternString);
		
		this.filePatternString = filePatternString;
		
		this.watchedFilesAreJson=watchedFilesAreJson;
	}

	@Override
	public synchronized WatchKey init(WatchService watchService) throws WatchdogException {
		try {
			
			// Subfolders present at start get handlers with reactOnExistingFolderFiles false, so
			// their existing files are not reported. Subfolders created later pass true.
			addFolderToBeWatched(false);
			
			if (log.isDebugEnabled()) {
				log.debug("Files found when watchdog is initialized:{}", filesInFolder.isEmpty()?" (none)":"");
				
				for (Map.Entry<Path, byte[]> pathEntry: filesInFolder.entrySet()) {
					log.debug(pathEntry.getKey().toString());
				}
			}
			
			WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[]{StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE};

			if (log.isDebugEnabled())
				log.debug("init watchservice :{}  path: {}  kind: {} ", watchService, path, events);

			// Only the top folder is registered with the service; each subfolder is watched
			// through its own handler.
			return path.register(watchService, events);
		} catch (IOException e) {
			log.error(Messages.getMessage("DEVDERCE0096"), e);

			throw new WatchdogException(e);
		}
	}

	@Override
	public synchronized void handleChange(List<WatchEvent<?>> events) {
		for (WatchEvent<?> event : events) {
			if (log.isDebugEnabled())
				log.debug("An event was found after folder modification of kind {}. The event occurred on folder {}.", event.kind(),
						event.context());

			// This returns rather than continues, so any events after an OVERFLOW in the same
			// batch are skipped.
			if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
				return;
			}
			
			WatchEvent<Path> ev = (WatchEvent<Path>) event;
			
			Path path = ev.context();
			// For the default file system the context is the entry name relative to the watched
			// folder, so resolving gives its full path.
			Path modifiedPath = this.path.resolve(path);
			
			// Check if the modified path is compliant with the filter provided (if any)
			
			if (this.folderPatternString!=null) {
				// Relativizing the resolved path gives back the entry name, so the filter applies
				// to the name directly beneath the folder.
				Path relativePath = this.path.relativize(modifiedPath);
				
				if (!folderPattern.matcher(relativePath.toString()).matches()) {
					if (log.isDebugEnabled())
						log.debug("Folder {} not considered because of filter \"{}\"", relativePath.toString(), folderPatternString);
					
					continue;
				}
			}
			
			// Delete events drop the watchdog of the folder; any other event adds a watchdog for the folder if not yet present.

			if (event.kind() != StandardWatchEventKinds.ENTRY_DELETE) {
				if (log.isDebugEnabled())
					log.debug(">>>>>>>>> Folder last modified: {}", modifiedPath.toString());

				try {
					// Repeated modify events are harmless: addFolderWatchdog does nothing for a
					// path already in the map.
					addFolderWatchdog(modifiedPath, true);
				} catch (WatchdogException e) {
					log.error(Messages.getMessage("DEVDERCE0028"), e);
				}
			} else {
				// Removing the entry lets a folder that is later recreated get a new handler.
				FolderWatchdogHandler removedHandler = folderWatchdogHandlerMap.remove(modifiedPath);

				if (removedHandler != null)
					runWatchdog.remove(removedHandler);
			}
		}

	}

	public void registerListener(FolderWatchdogListener listener) throws WatchdogException {
		if (log.isDebugEnabled())
			log.debug("Register listener");

		if (listener==null) 
			throw new WatchdogException(Messages.getMessage("DEVDERCE0029"));
		
		// Listener already registered
		
		if (this.listener==listener)
			return;
		
		this.listener = listener;

		if (log.isDebugEnabled())
			log.debug("Listener registered");
	}

	public void unregisterListener() {
		if (log.isDebugEnabled())
			log.debug("Unregister listener");

		removeHandlers();

		// Child handlers are removed before this handler itself leaves the RunWatchdog.
		runWatchdog.remove(this);
		
		this.listener = null;
		
		if (log.isDebugEnabled())
			log.debug("Listener unregistered");
	}
	
	/**
	 * Remove all handlers associated with the context subdirectories.
	 */
	public void removeHandlers() {
		for (Map.Entry<Path, FolderWatchdogHandler> entry : folderWatchdogHandlerMap.entrySet()) {
			FolderWatchdogHandler watchdogHandler = entry.getValue();

			runWatchdog.remove(watchdogHandler);
		}
	}

	private void addFolderToBeWatched(final boolean reactOnExistingFolderFiles) throws IOException, WatchdogException {
		// Collect the folders up to two levels below the watched folder

		final Set<Path> folderInFolder = new HashSet<Path>();

		// With maxDepth 2, directories at depth 2 reach visitFile, not preVisitDirectory. Only the
		// folder itself and its direct subfolders are collected, and symbolic links are not
		// followed.
		Files.walkFileTree(this.path, new HashSet<FileVisitOption>(), 2, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attr) {
				folderInFolder.add(dir);

				return FileVisitResult.CONTINUE;
			}
		});

		// The watched folder is the first directory visited; dropping it keeps it from getting a
		// FolderWatchdogHandler of its own.
		folderInFolder.remove(this.path);

		for (Path folder : folderInFolder) {
			addFolderWatchdog(folder, reactOnExistingFolderFiles);
		}
	}

	/**
	 * Adds a folder watchdog for the specified folder. The folder will be added only if {@link #folderPattern} (if any)
	 * is verified.
	 * 
	 * @param path
	 * 			The new folder to create the {@link FolderWatchdogHandler} for
	 * @param reactOnExistingFolderFiles
	 * 			Whether to react on files already existing in the folder. Will be passed as parameter of the {@link FolderWatchdogHandler} 
	 * 			constructor.
	 * @throws WatchdogException
	 * 			Thrown when the listener can't be registered or by {@link RunWatchdog#add(WatchdogHandler)}
	 */
	private void addFolderWatchdog(Path path, boolean reactOnExistingFolderFiles) throws WatchdogException {
		// Validate the folder pattern against the simple name of the folder
		
		boolean folderPatternMatched=true;
		
		// getFileName is null only for a root path; the pattern check is then skipped and the
		// folder is accepted.
		Path fileName=path.getFileName();
		
		if (this.folderPatternString!=null && this.folderPattern!=null && fileName!=null) {
			// matches() requires the whole folder name to match, not just a part of it.
			folderPatternMatched = this.folderPattern.matcher(fileName.toString()).matches();
			
			if (log.isDebugEnabled())
				log.debug("Folder \"{}\" {}", 
					fileName.toString(), folderPatternMatched?"will be considered":
						"will not be considered because of invalid folder pattern \""+this.folderPatternString+"\"; FolderWatchdogHandler not created");
		}
		
		if (folderPatternMatched) {
			if (!folderWatchdogHandlerMap.containsKey(path)) {
				if (log.isDebugEnabled())
					log.debug("New subfolder detected: {}", path);

				FolderWatchdogHandler folderWatchdogHandler = new FolderWatchdogHandler(runWatchdog, path,
						filePatternString, reactOnExistingFolderFiles, watchedFilesAreJson);

				// The entry is stored before the listener is registered and the handler is added.
				// If either throws, the path stays in the map and later events for it won't retry.
				folderWatchdogHandlerMap.put(path, folderWatchdogHandler);
				
				folderWatchdogHandler.registerListener(listener);

				runWatchdog.add(folderWatchdogHandler);

				if (log.isDebugEnabled())
					log.debug("New subfolder added: {}", path);
			}
		} 
		else {
			if (log.isDebugEnabled())
				log.debug("Path \"{}\" is not considered because of invalid pattern \"{}\"", path, this.folderPatternString);
		}
	}

	@Override
	public String toString() {
		return "SubfolderWatchdogHandler [path=" + path + 
				(this.folderPatternString!=null?"; folderePatternString=\""+this.folderPatternString+"\"":"") + 
				(this.filePatternString!=null?"; filePatternString=\""+this.filePatternString+"\"":"") + "]";
	}
}
