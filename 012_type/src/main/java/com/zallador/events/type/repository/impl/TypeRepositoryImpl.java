/*
 * Keeps event type definitions as ".dx" text files and their per-type settings as JSON files under
 * an "eventtypes" directory, and serves them through a TypeCache. A read turns a name into a
 * folder with FilenameDetails and lists that folder through a per-thread DirectoryCache. It then
 * parses each matching file with EventTypeParser and cross-checks the parsed name and variant key
 * against the file's path before caching the result. A write first rejects names that clash with
 * existing packages and requires the stored settings to equal the type's settings. It then writes
 * nested types before the outer type and keeps a hashedtypes.properties file in step for long
 * names. Most public methods are synchronized on the instance, and each public entry saves, resets
 * and finally restores the thread's DirectoryCache clear flag.
 */
package com.zallador.events.type.repository.impl;

import com.zallador.events.api.impl.Crc64;
import com.zallador.events.api.impl.EventTypeReferenceImpl;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeDescriptor;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.info.EventTypeInfoBuilder;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.info.repository.impl.EventTypeInfoJaxb;
import com.zallador.events.type.info.repository.impl.JsonMarshalling;
import com.zallador.events.type.repository.NameVariantKeyPair;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryEventTypeInfoException;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryFileCorruptedException;
import com.zallador.events.type.repository.RepositoryInconsistentException;
import com.zallador.events.type.repository.RepositoryIoException;
import com.zallador.events.type.repository.RepositoryNotUniqueException;
import com.zallador.events.type.repository.api.impl.InternalEventTypeRemoveChecker;
import com.zallador.events.type.repository.api.impl.InternalResourceExtractor;
import com.zallador.events.type.repository.api.impl.InternalTypeRepository;
import com.zallador.events.type.repository.messages.impl.Messages;
import com.zallador.events.type.repository.parser.impl.EventTypeParser;
import com.zallador.events.type.repository.serializer.impl.AbstractEventTypeSerializerUnformatted;
import com.zallador.events.type.repository.serializer.impl.EventTypeSerializerFormatted;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of the type repository
 */
public class TypeRepositoryImpl implements InternalTypeRepository {
    
    /**
     * Per-folder properties file that maps a reduced local name to the full local name;
     * updateHashedTypes only writes it for names FilenameDetails reports as long.
     */
    private static final String HASHEDTYPES_PROPERTIES = "hashedtypes.properties"; //$NON-NLS-1$
    /**
     * Extension of the JSON files holding EventTypeInfo settings; getAllEventTypeInfoFileNames
     * selects files by it, while searchEventTypeInfo matches the literal ".json".
     */
    private static final String EVENT_TYPE_INFO_FILE_EXTENSION = ".json"; //$NON-NLS-1$
    /**
     * Resource archive name handed to InternalResourceExtractor by reset() after the repository
     * directory has been wiped.
     */
    protected static final String RESOURCES_CONFIGURATION = "resources/repository/DESTypeRepo.zip"; //$NON-NLS-1$
    
    private static Logger log = LoggerFactory.getLogger(TypeRepositoryImpl.class);
    /** how long (in ms) we keep retrying to read a file that cannot be read or parsed yet */
    private static final int TIME_TO_RETRY_UNTIL_FILE_IS_NOT_EMPTY = 10000;    
    
    /**
     * Subdirectory appended to the constructor's path; every type and info file lives beneath it.
     */
    public static final String SUBDIR_NAME = "eventtypes"; //$NON-NLS-1$

    /** the output directory where all files are saved */
    private Path location = null;

    /** a collection of externally defined repositories that we check for references */
    private Repositories repositories;

    /** the type factory */
    private TypeFactory typeFactory;
    
    /** a cache for event types */
    private TypeCache cache = new TypeCache();
    
    /**
     * object to check consistency of data in the repository 
     */
    private ConsistencyCheck consistencyCheck;

    /**
     * Per-thread folder listing cache, created lazily for each thread on its first get().
     * computeCandidateList and searchEventTypeInfo take folder contents from it. Each public entry
     * point saves its to-be-cleared flag, sets the flag to false, and in finally restores it and
     * calls clear().
     */
    private ThreadLocal<DirectoryCache> directoryCache = new ThreadLocal<DirectoryCache>() {
        protected DirectoryCache initialValue() {
            return new DirectoryCache();
        }
    };

    /**
     * Validates removals before files are deleted, and turns unique type names or plain type names
     * into name/variant-key pairs.
     */
    private InternalEventTypeRemoveChecker eventTypeRemoveChecker;

    /**
     * constructor - creates the directory structure of the repository if needed
     * 
     * @param location location of the repository
     * @param repositories collection of external repositories
     * @param typeFactory type factory
     * @throws RepositoryException exception if the repository directory cannot be created
     */
    public TypeRepositoryImpl(final Path location, Repositories repositories, TypeFactory typeFactory)
            throws RepositoryException {
        log.debug("[start] TypeRepositoryImpl ({}, {})", location.toString(), repositories); //$NON-NLS-1$
        // The cache is switched to ignore mode before anything is stored in it; how lookups behave
        // under this flag is decided inside TypeCache.
        this.cache.setIgnoreCache(true);
        // Example: a location "repo" with working directory "/data" becomes
        // "/data/repo/eventtypes"; all later paths are resolved below this absolute path.
        this.location = Paths.get(location.toAbsolutePath().toString(), SUBDIR_NAME);
        this.repositories = repositories;
        this.typeFactory = typeFactory;
        this.consistencyCheck = new ConsistencyCheck(this);
        this.eventTypeRemoveChecker = new InternalEventTypeRemoveChecker(this);
        // create initial structure
        createInitialStructure();
        log.debug("[end] TypeRepositoryImpl"); //$NON-NLS-1$
    }

    /**
     * create initial structure of the repository
     * 
     * @throws RepositoryIoException io error
     */
    private void createInitialStructure() throws RepositoryIoException {
        try {
            // If location exists as a regular file, Files.createDirectories throws
            // FileAlreadyExistsException, which is wrapped below; an existing directory is left
            // untouched.
            if (!Files.exists(location) || 
                (Files.exists(location) && !Files.isDirectory(location))) {		
                Files.createDirectories(location);
            }
        } catch (IOException e) {
            throw new RepositoryIoException(e);
        }
    }

    @Override
    public synchronized List<EventType> getEventTypeVariants(final String name) throws RepositoryException {
        // Defaults: resolve nested types, log and skip unreadable files instead of throwing, and
        // enforce the uniqueness rules.
        return getEventTypeVariants(name, true, false, true);
    }
    
    public synchronized List<EventType> getEventTypeVariants(final String name, final boolean throwRepositoryFileCorrupted) throws RepositoryException {
    	// Same defaults as the one-argument form, but the caller decides whether a file that stays
    	// unreadable aborts the lookup.
    	return getEventTypeVariants(name, true, throwRepositoryFileCorrupted, true);
    }
    
    @Override
    public synchronized List<EventType> getEventTypeVariants(final String name, final boolean resolveNestedTypes, final boolean throwRepositoryFileCorruptedException, final boolean checkUniqueness)
            throws RepositoryException {
        log.debug("[start] getEventTypeVariants({})", name); //$NON-NLS-1$
        // While the lookup runs, the saved flag is replaced by false, so nested public calls on
        // this thread restore false rather than the outer value; the finally block puts the saved
        // value back and calls clear().
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
        List<EventType> result;
	        result = new ArrayList<EventType>();
	        // The candidates are the ".dx" files in the type's folder whose name before the last
	        // underscore equals the reduced local name.
	        FilenameDetails nameDetails = new FilenameDetails(name, location);
	        List<EventType> candidates = computeCandidateList(nameDetails, resolveNestedTypes, throwRepositoryFileCorruptedException);
	        // Only exact fully qualified matches are kept, because files sharing a reduced local
	        // name may hold other types.
	        List<EventType> finalResult = findWithName(name, candidates);
	        
	        // whether a unique type is present or not
	        if (checkUniqueness && containsUniqueType(finalResult)) {
	        	//throws exception if other unique types are present.
	            checkUniqueFor(finalResult);
	        }  
	        
	        // putCache
	        for (EventType et : finalResult) {
	        	// An instance already held in the cache is returned in place of the one just
	        	// parsed; unique types are looked up by name alone, others by name plus variant
	        	// key.
	        	EventType cachedEt;
	        	if (et.getEventTypeInfo().isUnique()) {
	        		cachedEt = cache.get(name);
	        	} else {
	        		cachedEt = cache.get(name, et.getVariantKey());
	        	}
	        	if (cachedEt != null) {
	        		result.add(cachedEt);
	        	} else {
	        		cache.put(et);
	        		result.add(et);
	        	}
	        }

        log.debug("[end] getEventTypeVariants"); //$NON-NLS-1$
        // The returned list cannot be modified, and it is empty when no file matches.
        return Collections.unmodifiableList(result);
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }

	/**
	 * Returns true as soon as one variant's info is marked unique, and false for an empty list.
	 */
	private boolean containsUniqueType(List<EventType> finalResult) {
		boolean result = false;
		for (EventType et : finalResult) {
			if (et.getEventTypeInfo().isUnique()) {
				result = true;
				break;
			}
		}
		return result;
	}

    @Override
    public synchronized EventType getEventType(final String name, final String variantKey) throws RepositoryException {
        log.debug("[start] getEventType - {} {} this: {}", new Object[] {name, variantKey, this}); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
            // Delegates with nested-type resolution enabled.
            EventType etResult = getEventType(name, variantKey, true);
            log.debug("[end] getEventType"); //$NON-NLS-1$
            return etResult;
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }	  

    @Override
    public synchronized EventType getEventType(final String name, final String variantKey, final boolean resolveNestedTypes) throws RepositoryException {
        EventType etResult = null;

        FilenameDetails nameDetails = new FilenameDetails(name, this.location);
        Path filePath = nameDetails.getFilePath(variantKey, ".dx"); //$NON-NLS-1$
        log.debug("file path {}", filePath.toString()); //$NON-NLS-1$
        // check if the type was cached
        etResult = cache.get(name, variantKey);
        if (etResult == null) {
        	//if cache does not contain event type then check whether it contains unique type. If it does then return it else return null
        	EventType uniqueEventType = cache.get(name);
        	if (uniqueEventType != null && uniqueEventType.getVariantKey().equals(variantKey)) {
        		etResult = uniqueEventType;
        	}        	
        }
        if (etResult == null) {
            // first try reading from disk
            if (Files.exists(filePath)) {
                // this code is here to prevent problems if another thread
                // uploads concurrently a file that is to be read here
                SecureRandom sr = new SecureRandom();
                // we wait random intervals of up to 1s until the retry time is used up
                long timeToGo = TIME_TO_RETRY_UNTIL_FILE_IS_NOT_EMPTY;
                // A failed read or parse waits a random 1 to 1000 ms and tries again until about
                // 10000 ms of waiting are used up, then rethrows the last failure; for example,
                // waits of 600, 900 and 800 ms leave 7700 ms.
                boolean parsed = false;
                while (!parsed) {
                    try {
                        String parserInput = readFile(filePath);
                        etResult = parseDefinition(parserInput, filePath.toString(), resolveNestedTypes);
                        parsed = true;
                } catch (RepositoryFileCorruptedException | RepositoryIoException re) {
                    long waitingIntervall = sr.nextInt(1000) + 1;
                    try {
                        // wait() runs inside a synchronized method on this object, so the monitor
                        // is released during the pause and other threads can use the repository,
                        // for instance to finish writing the file.
                        wait(waitingIntervall);
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    // The budget is checked after each wait, so the failure is thrown once the
                    // summed waits reach 10000 ms or more.
                    timeToGo -= waitingIntervall;
                    if(timeToGo <= 0) {
                        throw re;
                    }
                }
                }                   
                // cross-check the parsed type against its file path
                etResult = getCheckedTypeDefinition(nameDetails, etResult, filePath);
                // A parsed type whose fully qualified name differs from the requested one is
                // neither returned nor cached; the method answers null as if the file were absent.
                if (!etResult.getFullyQualifiedName().equals(name)) {
                    etResult = null;
                } else {
                    cache.put(etResult);
                }
            }
        }
            // Null when the file does not exist or holds another type's definition.
            return etResult;
    }
    
    @Override
    public synchronized EventType getUniqueEventType(final String name) throws RepositoryException {
        log.debug("[start] getUniqueEventType - {} this: {}", name, this); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
        	// Delegates with nested-type resolution enabled.
        	EventType etResult = getUniqueEventType(name, true);
            log.debug("[end] getUniqueEventType"); //$NON-NLS-1$
            return etResult;
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }
    
    @Override
    public synchronized EventType getUniqueEventType(final String name, final boolean resolveNestedTypes) throws RepositoryException {
        EventType etResult = null;
        // Only the name-only cache entry is consulted; on a miss the whole folder is scanned and
        // parsed.
        etResult = cache.get(name);
        if (etResult == null) {
        	FilenameDetails nameDetails = new FilenameDetails(name, location);
            List<EventType> candidates = computeCandidateList(nameDetails, resolveNestedTypes, true);
            List<EventType> finalResult = findWithName(name, candidates);
            // Throws if any match is not unique or if more than one file holds this name, so at
            // most one element remains below.
            checkUniqueFor(finalResult);
            // Null when no file in the folder carries exactly this name.
            etResult = finalResult.isEmpty() ? null : finalResult.get(0);
            if (etResult != null) {
                cache.put(etResult);
            }            
        }
		return etResult;
    }
    
    /**
     * Accepts an empty list or a single unique variant. The first non-unique variant raises
     * RepositoryNotUniqueException, and two or more unique variants raise
     * RepositoryInconsistentException.
     */
    private void checkUniqueFor(List<EventType> eventTypes) throws RepositoryException {
    	for (EventType e : eventTypes) {
    		if (!e.getEventTypeInfo().isUnique()) {
                throw new RepositoryNotUniqueException(Messages.getMessage("DEVDRE0015", e.getFullyQualifiedName())); //$NON-NLS-1$
            }
		}
        if (eventTypes.size() > 1) {
        	EventType otherType = eventTypes.get(1);
        	// The second variant is reported as name, underscore and key, for example
        	// "com.acme.Test_42".
        	String otherName = otherType.getFullyQualifiedName() + "_" + otherType.getVariantKey(); //$NON-NLS-1$
        	throw new RepositoryInconsistentException(Messages.getMessage("DEVDRE0016",  eventTypes.get(0).getFullyQualifiedName()), otherName);
        }    	
	}

	/**
	 * Exact, case-sensitive comparison of fully qualified names; the order of the candidates is
	 * kept.
	 */
	private List<EventType> findWithName(String name, List<EventType> candidates) {
		return candidates.stream().
        		filter(et -> et.getFullyQualifiedName().equals(name)).collect(Collectors.toList());
	}    

    /**
     * computes the list of all event types with the given <em>name</em>
     * 
     * @param nameDetails details of the file name
     * @param resolveNestedTypes if true, nested type references are resolved to complete types
     * @param throwRepositoryFileCorruptedException true if we want to throw an exception when file could not be parsed
     * @return list of event types with the given <em>name</em>
     * @throws RepositoryException exception 
     */
	private List<EventType> computeCandidateList(final FilenameDetails nameDetails, final boolean resolveNestedTypes,
            final boolean throwRepositoryFileCorruptedException) throws RepositoryException {
        log.debug("[start] computeCandidateList (\"{}\")", nameDetails.getTypeName()); //$NON-NLS-1$
        Path directoryPath = nameDetails.getFolderPath();
        List<EventType> result = new ArrayList<EventType>();
        DirectoryCache dc = directoryCache.get();
        // The folder listing is taken from this thread's DirectoryCache rather than read from the
        // file system here.
        List<Path> pathList = dc.get(directoryPath);
        for (Path p : pathList) {
        	String pathString = p.toString();
            log.trace("path to be inspected {}", pathString); //$NON-NLS-1$
            // Variant keys are not known in advance, so every file whose name before the last
            // underscore equals the reduced local name is read.
            if (matchLocalNameAndFilename(nameDetails.getReducedLocalname(), p, ".dx")) { //$NON-NLS-1$
                log.debug("matching path {}", pathString); //$NON-NLS-1$
                long restTime = TIME_TO_RETRY_UNTIL_FILE_IS_NOT_EMPTY;
                
                SecureRandom r = new SecureRandom();

                // Unlike getEventType, this loop pauses with Thread.sleep, which keeps the
                // repository's monitor held during the pause.
                boolean done = false;
                while(!done) {
                    long waitingInterval = r.nextInt(1000)+1;
                    String eventTypeAsString = null;
                    try {
                        eventTypeAsString = readFile(p);
                        EventType eventType = parseDefinition(eventTypeAsString,
                                p.toAbsolutePath().toString(), resolveNestedTypes);
                        eventType = getCheckedTypeDefinition(nameDetails, eventType, p);
                        result.add(eventType);
                        done = true;
                    } catch (RepositoryFileCorruptedException | RepositoryIoException re) {
                        // The budget is checked before sleeping, so one more attempt follows the
                        // sleep that takes it to zero or below; only a failure after that is
                        // thrown or skipped.
                        if (restTime > 0) {
                            try {
                                Thread.sleep(waitingInterval);
                            } catch (InterruptedException ie) {
                                // Re-asserts the interrupt flag and continues. While the flag
                                // stays set, a later sleep throws at once, but the full interval
                                // is still subtracted, so the budget runs out anyway.
                                Thread.currentThread().interrupt();
                            }
                            restTime -= waitingInterval;
                        } else {
                            // With the flag false, a file that stays unreadable is logged with its
                            // last content and left out, so callers see fewer variants rather than
                            // an error.
                            if(throwRepositoryFileCorruptedException) {
                                throw re;
                            } else {
                                done = true;
                                // eventTypeAsString is null in this message when reading the file
                                // failed, rather than parsing it.
                                log.warn(Messages.getMessage("DEVDRW0020", nameDetails.getTypeName(), eventTypeAsString), re); //$NON-NLS-1$
                            }
                        }
                    }
                }
            }
        }
        log.debug("[end] computeCandidateList"); //$NON-NLS-1$
        return result;
    }
	
    /**
     * adds or replaces an existing event type
     *  
     * @param eventType event type to put into the repository
     * @throws RepositoryException exception 
     */
	private void putSingleEventType(EventType eventType) throws RepositoryException {
        log.debug("[start] putEventType - {} {} this: {}", new Object[] {eventType.getFullyQualifiedName(), eventType.getVariantKey(), this}); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
            // References to types are not written; only complete definitions reach the disk.
            if (eventType instanceof EventTypeReferenceImpl) {
                // we have a reference .. so nothing to be done
            } else {
                String eventTypeName = eventType.getFullyQualifiedName();
                FilenameDetails nameDetails = new FilenameDetails(eventTypeName, location);
                // Rejects names that clash with an existing package or type path before anything
                // is written.
                checkConflictingTypeNames(nameDetails);
                // The type's EventTypeInfo must equal the stored one, or the default built from
                // the name alone when no JSON file matches; non-default settings therefore have to
                // be stored with setEventTypeInfo before the type is put.
                EventTypeInfo currentTypeInfo = getEventTypeInfo(nameDetails);
                if (!currentTypeInfo.equals(eventType.getEventTypeInfo())) {
                    throw new RepositoryEventTypeInfoException(Messages.getMessage("DEVDRE0024", eventTypeName)); //$NON-NLS-1$
                }
                // Nested definitions carried by this type that cannot yet be read back are written
                // before the outer file.
                putNestedEventTypes(eventType);
                // A unique type keeps a single file: an existing unique variant with another key
                // has its file deleted before the new file is written.
                if (eventType.getEventTypeInfo().isUnique()) {
                    // Nested types are not resolved here, since only the existing variant key is
                    // needed.
                    EventType existingType = getUniqueEventType(eventTypeName, false);
                    if (existingType != null && !existingType.getVariantKey().equals(eventType.getVariantKey())) {
                    	Path existingPath = nameDetails.getFilePath(existingType.getVariantKey(), ".dx"); //$NON-NLS-1$
                        deleteFile(existingPath);
                        // For long names, this drops the hashed-name entry; it is added again
                        // after the new file is written.
                        updateHashedTypes(nameDetails, false);
                        cache.remove(eventType);
                    }
                }
                String eventKey = eventType.getVariantKey();
                Path filePath = nameDetails.getFilePath(eventKey, ".dx"); //$NON-NLS-1$
                // The file content is the formatted serialization of the type, written under its
                // variant key.
                AbstractEventTypeSerializerUnformatted eventTypeSerializer = new EventTypeSerializerFormatted(
                        eventType);
                String serializedObject = eventTypeSerializer.serialize();
                log.debug("serialized for {}: {}", filePath, serializedObject); //$NON-NLS-1$
                writeFile(filePath, serializedObject);
                // For long names, this records the reduced local name used in file names against
                // the full local name.
                updateHashedTypes(nameDetails, true);

                // get the "to-be-stored" event type again to get rid of references now
                // existing within the system
                EventTypeProvider etp = new EventTypeProviderImpl(repositories);
                EventType eventTypeForCache = null;
                try {
                    // The cached copy is rebuilt with an EventTypeProviderImpl over the external
                    // repositories instead of caching the caller's instance; a build failure is
                    // wrapped in RepositoryException.
                    eventTypeForCache = eventType.toBuilder().setEventTypeProvider(etp).build();
                } catch (EventException e) {
                    throw new RepositoryException(e);
                }
                cache.put(eventTypeForCache);
            }
            log.debug("[end] putEventType"); //$NON-NLS-1$
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
	}

    /**
     * adds all nested event types within an <em>eventType</em>
     *  
     * @param eventType type whose nested types shall be written
     * @throws RepositoryException exception 
     */
	private void putNestedEventTypes(EventType eventType) throws RepositoryException {
		// Only the direct child event types of each field are looked at here; deeper levels follow
		// because putSingleEventType calls back into this method for every nested type it writes.
		for (FieldDefinition fd : eventType.getFields()) {
			List<EventType> eventTypes = getEventTypeFromField(fd);
			for (EventType etd : eventTypes) {
				// Null entries and references are skipped.
				if (etd != null && !(etd instanceof EventTypeReferenceImpl)) { 
					// we exclude references because we do not want
					// to save completely unknown types to the disk
					EventType nestedEventType;
					try {
						// Any failure while reading an existing definition, including a corrupt
						// file, counts as absent, so the nested type is written and replaces that
						// variant's file.
						nestedEventType = this.getEventType(etd.getFullyQualifiedName(), etd.getVariantKey(), false);
					} catch (Exception e) {
						nestedEventType = null;
					}
					if (nestedEventType == null) {
						putSingleEventType(etd);
					}
			   }
		    }
        }
		
	}

    /**
     * extracts the nested event types from a single field definition
     * 
     * @param fd field definition
     * @return list of nested event types that were found in the field definition
     */
	private List<EventType> getEventTypeFromField(FieldDefinition fd) {
		// The field's descriptor is cast to InternalTypeDescriptor; a descriptor of another class
		// raises ClassCastException.
		return ((InternalTypeDescriptor) fd.getType()).getChildEventTypes();
	}

	
	/**
     * reads the specified file and returns its contents
     * 
     * @param file file to be read
     * @return file contents
     * @throws RepositoryException exception if file cannot be read
     */
    public synchronized String readFile(Path file) throws RepositoryException {
        try {
            // Reads the whole file and decodes it as UTF-8; a missing or unreadable file becomes
            // RepositoryIoException, which the callers' retry loops catch.
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryIoException(e);
        }
    }

    /**
     * writes the specified file with the given <em>serializedObject</em>
     * 
     * @param file file to be written
     * @param serializedObject contents to be written
     * @throws RepositoryException exception if file cannot be written
     */
    private synchronized void writeFile(Path file, String serializedObject) throws RepositoryException {
        try {
        	// Parent folders are created on demand; Files.write with no options creates the file
        	// or truncates an existing one.
        	Files.createDirectories(file.getParent());
        	Files.write(file, serializedObject.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error(Messages.getMessage("DEVDRE0030"), e); //$NON-NLS-1$
            throw new RepositoryIoException(e);
        }
    }

    /**
     * deletes a file if it exists
     * 
     * @param file file to be deleted
     * @throws RepositoryException exception if file cannot be deleted
     */
    private synchronized void deleteFile(Path file) throws RepositoryException {
        try {
            // A file that does not exist is not an error.
            Files.deleteIfExists(file);
        } catch (IOException e) {
            log.error(Messages.getMessage("DEVDRE0031"), e); //$NON-NLS-1$
            throw new RepositoryIoException(e);
        }
    }
    
    /**
     * Returns at once for short names, which never create the file. For long names, it loads the
     * whole file if present, adds or removes one key, and rewrites the file in full.
     */
    private void updateHashedTypes(FilenameDetails nameDetails, boolean add) throws RepositoryException {
        if (!nameDetails.isLongName()) {
            return;
        }

        Properties hashedNames = new Properties();
        File propertyFile = nameDetails.getFolderPath().resolve(HASHEDTYPES_PROPERTIES).toFile();

        if (Files.exists(propertyFile.toPath())) {
            try (FileInputStream fis = new FileInputStream(propertyFile)) {
                hashedNames.load(fis);
            } catch (Exception e) {
                throw new RepositoryException(e);
            }
        }

        if (add) {
            hashedNames.put(nameDetails.getReducedLocalname(), nameDetails.getLocalname());
        } else {
            hashedNames.remove(nameDetails.getReducedLocalname());
        }

        try (FileOutputStream fos = new FileOutputStream(propertyFile)) {
            hashedNames.store(fos, null);
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }    

    /**
     * extracts the type definition from a source string
     * 
     * @param input string to be parsed
     * @param fileName filename that is reported to the user in case any errors may occur
     * @param resolveNestedTypes if true, the parser tries to resolve nested references to full types
     * @return event type
     * @throws RepositoryException exception if string could not be parsed
     */
    private EventType parseDefinition(final String input, final String fileName, final boolean resolveNestedTypes)
            throws RepositoryException {
        log.debug("[start] parseDefinition"); //$NON-NLS-1$
        // A fresh parser is built for each call with the external repositories and the type
        // factory.
        EventTypeParser parser = new EventTypeParser(this.repositories, this.typeFactory);
        EventType result = parser.parse(input, resolveNestedTypes);
        // Only the first parser error is logged and carried in the exception; it surfaces as
        // RepositoryFileCorruptedException, which the retry loops treat as possibly passing.
        if (parser.hasErrors()) {
            EventTypeParser.EventTypeParserMessage parserExc = (EventTypeParser.EventTypeParserMessage) parser.getErrors().get(0);
            log.error(Messages.getMessage("DEVDRE0032", fileName), parserExc); //$NON-NLS-1$
            throw new RepositoryFileCorruptedException(parserExc);
        }
        log.debug("[end] parseDefinition"); //$NON-NLS-1$
        return result;
    }
    
    /**
     * <p>checks if the file name of a given path ends with the given extension
     * and, before the last underscore (which separates the name from the
     * variant key), consists of the given local name.</p>
     * 
     * <p>For example, with the local name "Test" the file names "Test_123.dx"
     * and "Test_.dx" match the extension ".dx", whereas "Test.dx" and
     * "Test-123.dx" do not.</p>
     * 
     * @param localName local name the file name must start with
     * @param file path to match
     * @param extension filename extension to be matched
     * @return true if path is a valid filename
     */
    private boolean matchLocalNameAndFilename(String localName, Path file, String extension) {
    	String filename = file.getFileName().toString();
    	// lastIndexOf lets local names contain underscores: "My_Type_7.dx" splits into "My_Type"
    	// and "7".
    	int lastUnderscore = filename.lastIndexOf('_');
        return filename.endsWith(extension) && lastUnderscore != -1 && filename.substring(0, lastUnderscore).equals(localName);
    }
    
	/**
     * computes the file location of the corresponding EventTypeInfo
     *  
     * @param nameDetails object to find correct filename
     * @return path where the file should be saved
     */
    protected static Path computeInfoFilePath(FilenameDetails nameDetails) {
        // compute a hash of the fully qualified typeName
        Crc64 encoder = new Crc64();
        // The checksum of the fully qualified name takes the place of the variant key, so each
        // type name maps to one info file path.
        encoder.addItemToChecksum(nameDetails.getTypeName());
        return nameDetails.getFilePath(encoder.getChecksum(), EVENT_TYPE_INFO_FILE_EXTENSION);
    }
    
	@Override
    public synchronized List<String> getEventTypeNames() throws RepositoryException {
        log.debug("[start] getEventTypeNames() "); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
	      // The whole tree under location is walked, so names from every package are collected.
	      List<Path> allFiles = new ArrayList<Path>();
	        try {
	        	Files.walkFileTree(location, new SimpleFileVisitor<Path>() {
	                @Override
	                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
	                    if (file.toString().endsWith(".dx")) { //$NON-NLS-1$
	                        allFiles.add(file);
	                        log.debug("file found {}", file.toAbsolutePath().toString()); //$NON-NLS-1$
	                    }
	                    return FileVisitResult.CONTINUE;
	                }
	            });
	        } catch (IOException e) {
	            throw new RepositoryIoException(e);
	        }
	
	        Set<String> typeNames;
	        // One entry per type name, however many variant files it has, in the order the walk
	        // found them.
	        typeNames = new LinkedHashSet<String>();
	
	        for (Path file : allFiles) {
	            String parserInput = null;
	
	            EventType et = null;
	            try {
	                boolean parsable = false;
	                SecureRandom secureRandom = new SecureRandom();
	                long restTime = TIME_TO_RETRY_UNTIL_FILE_IS_NOT_EMPTY;
	                long waitingIntervall = 1L;
	
	                // Same random-wait retry as getEventType, using wait() so the monitor is
	                // released while pausing; here the failure is rethrown only once the budget is
	                // below zero.
	                while (!parsable) {
	                    try {
	                        parserInput = readFile(file);
	                        // Parsed without resolving nested types, since only the name is
	                        // needed.
	                        et = parseDefinition(parserInput, file.toString(), false);
	                        parsable = true;
	                    } catch (RepositoryFileCorruptedException | RepositoryIoException re) {
	                        waitingIntervall = secureRandom.nextInt(1000) + 1;
	                        try {
	                            wait(waitingIntervall);
	                        } catch (InterruptedException e) {
	                            // do nothing
	                        }
	                        restTime -= waitingIntervall;
	                        if (restTime < 0) {
	                            throw re;
	                        }
	                    }
	                }
	
	                String typeName = et.getFullyQualifiedName();
	                FilenameDetails nameDetails = new FilenameDetails(typeName, location);
	                // The name details come from the parsed name itself, so files whose content
	                // names a different package or local name than their path are rejected.
	                et = getCheckedTypeDefinition(nameDetails, et, file);
	                typeNames.add(typeName);
	                log.debug("added name {} list length {}", et.getFullyQualifiedName(), //$NON-NLS-1$
	                        Integer.toString(typeNames.size()));
	            } catch (RepositoryFileCorruptedException e) {
	                // A file that fails parsing or the path cross-check is logged and skipped, so
	                // one bad file does not hide the other names.
	                log.warn(Messages.getMessage("DEVDRW0010", parserInput, file.toString()), e); //$NON-NLS-1$
	            }
	        }
	
	        ArrayList<String> result = new ArrayList<String>(typeNames);
	        log.debug("{}", result); //$NON-NLS-1$
	        log.debug("[end] getEventTypeNames"); //$NON-NLS-1$
	        return Collections.unmodifiableList(result);
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }

	/**
	 * Lists, in walk order, the names of stored infos that are not unique, publishable and
	 * RELIABLE all at once.
	 */
	public synchronized List<String> getNonDefaultEventTypeInfoNames() throws RepositoryException {
        log.debug("[start] getNonDefaultEventTypeInfoNames()"); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
	    	  Set<String> keySet = getNonDefaultEventTypeInfoPaths().keySet();
	    	  ArrayList<String> result = new ArrayList<String>(keySet);
	          log.debug("{}", result); //$NON-NLS-1$
	          log.debug("[end] getNonDefaultEventTypeInfoNames()"); //$NON-NLS-1$
	          return Collections.unmodifiableList(result);
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
	}
	
	public synchronized Map<String, Path> getNonDefaultEventTypeInfoPaths() throws RepositoryException {
        log.debug("[start] getNonDefaultEventTypeInfoPaths()"); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
	        List<Path> allFiles = getAllEventTypeInfoFileNames();
	
	        Map<String, Path> typePaths = new LinkedHashMap<String, Path>();
	
	        for (Path file : allFiles) {
	            try {
		    		EventTypeInfo eti = unmarshalEventTypeInfo(file.toFile());
		            // Infos with unique, publishable and RELIABLE all set are left out; any other
		            // combination is listed.
		            if(!(eti.isUnique() && eti.isPublishable() && EventTypeInfoLike.DeliveryQoS.RELIABLE == eti.getDeliveryQoS())) {
		            	checkEventTypeInfoName(file, eti);
		            	// A later file with the same name replaces the path but keeps the first
		            	// entry's position in the map.
		            	typePaths.put(eti.getFullyQualifiedName(), file);
		                log.debug("added path {} for event type info {}", file.toString(), eti.getFullyQualifiedName()); //$NON-NLS-1$
		            }
		    	} catch (RepositoryException e) {
	                // Unreadable or misplaced info files are logged and skipped.
	                log.warn(Messages.getMessage("DEVDRW0014", file.toString()), e); //$NON-NLS-1$
	            }
	        }
	        log.debug("{}", typePaths); //$NON-NLS-1$
	        log.debug("[end] getNonDefaultEventTypeInfoPaths()"); //$NON-NLS-1$
	        return Collections.unmodifiableMap(typePaths);
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }

    @Override
    public synchronized Map<String, Path> getEventTypeInfoPaths() throws RepositoryException {
        log.debug("[start] getEventTypeInfoPaths()"); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
            List<Path> allFiles = getAllEventTypeInfoFileNames();
    
            Map<String, Path> typePaths = new LinkedHashMap<String, Path>();
    
            for (Path file : allFiles) {
            	try {
            		EventTypeInfo eti = unmarshalEventTypeInfo(file.toFile());
            		// A file whose content names a type that does not belong at its path is
            		// rejected and skipped.
            		checkEventTypeInfoName(file, eti);
            		typePaths.put(eti.getFullyQualifiedName(), file);
                    log.debug("added path {} for event type info {}", file.toString(), eti.getFullyQualifiedName()); //$NON-NLS-1$
            	} catch (RepositoryException e) {
                    log.warn(Messages.getMessage("DEVDRW0014", file.toString()), e); //$NON-NLS-1$
                }
            }
            log.debug("{}", typePaths); //$NON-NLS-1$
            log.debug("[end] getEventTypeInfoPaths()"); //$NON-NLS-1$
            return Collections.unmodifiableMap(typePaths);
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }

	/**
	 * Derives a name from the file path and compares it with the info's name: local names must
	 * match exactly, packages ignoring case; for example, "com/acme/Test_123.json" gives
	 * "com.acme.Test".
	 */
	private void checkEventTypeInfoName(Path file, EventTypeInfo eti) throws RepositoryFileCorruptedException {
		String fullyQualifiedName = eti.getFullyQualifiedName();
		FilenameDetails nameDetails = new FilenameDetails(fullyQualifiedName, location);
		String typePackage = nameDetails.getPackageName();
		String typeLocalName = nameDetails.getReducedLocalname();
		String typeNameFromPath = getNameFromPath(file);
		FilenameDetails nameDetailsFromPath = new FilenameDetails(typeNameFromPath, location);
		String filePackage = nameDetailsFromPath.getPackageName();
		String fileLocalName = nameDetailsFromPath.getLocalname();
        if (typeLocalName.equals(fileLocalName) && typePackage.equalsIgnoreCase(filePackage)) {
        	return;
        }
        String message = Messages.getMessage("DEVDRE0018", fullyQualifiedName, file); //$NON-NLS-1$
        log.error(message);
        throw new RepositoryFileCorruptedException(message);
	}

	private List<Path> getAllEventTypeInfoFileNames() throws RepositoryIoException {
		List<Path> allFiles = new ArrayList<Path>();
        try {
        	Files.walkFileTree(location, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Only the extension is tested, so any ".json" file below location is treated
                    // as an info file.
                    if (file.toString().endsWith(EVENT_TYPE_INFO_FILE_EXTENSION)) {
                        allFiles.add(file);
                        log.debug("EventTypeInfo file found {}", file.toAbsolutePath().toString()); //$NON-NLS-1$
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new RepositoryIoException(e);
        }
		return allFiles;
	}

    /**
     * Cross-checks the type definition from the parser with information 
     * from the path in the repository. This is done to ensure the 
     * consistency of the repository.
     * 
     * @param nameDetails details of the given file
     * @param type event type that was parsed
     * @param sourceFilePath the path name of the file where the type was loaded from
     * @return the verified type definition 
     * @throws RepositoryFileCorruptedException in case that anything is found that may point
     *         to a malfunction of the repository
     */
    private EventType getCheckedTypeDefinition(FilenameDetails nameDetails, EventType type, Path sourceFilePath) throws RepositoryFileCorruptedException {
        // assert matching of variantkey
        String variantKey = getVariantKeyFromPath(sourceFilePath);
        // Example: the file "Test_123.dx" yields the key "123"; a parsed type with any other
        // variant key marks the file as corrupt.
        String computedVariantKey = type.getVariantKey();
        String filename = sourceFilePath.toAbsolutePath().toString();
        if (!computedVariantKey.equals(variantKey)) {
            String message = Messages.getMessage("DEVDRE0017", computedVariantKey, filename); //$NON-NLS-1$
            log.error(message);
            throw new RepositoryFileCorruptedException(message);
        } 
        String fullyQualifiedName = type.getFullyQualifiedName();
        // nameDetails describes the caller's name, not the parsed one; the package comparison
        // below ignores case, while the local name must match exactly.
        String typePackage = nameDetails.getPackageName();
		String typeLocalName = nameDetails.getReducedLocalname();
		String typeNameFromPath = getNameFromPath(sourceFilePath);
		FilenameDetails nameDetailsFromPath = new FilenameDetails(typeNameFromPath, location);
		String filePackage = nameDetailsFromPath.getPackageName();
		String fileLocalName = nameDetailsFromPath.getLocalname();

        // assert matching of the package and local name                          
        if (typeLocalName.equals(fileLocalName) && typePackage.equalsIgnoreCase(filePackage)) {
        	return type;
        } else {
            String message = Messages.getMessage("DEVDRE0018", fullyQualifiedName, filename); //$NON-NLS-1$
            log.error(message);
            throw new RepositoryFileCorruptedException(message);
        }
    }

    /**
     * extracts the variant key from a given path
     * 
     * @param filePath file path
     * @return variant key
     */
    private String getVariantKeyFromPath(Path filePath) {
        log.debug("getVariantKey {}", filePath.toString()); //$NON-NLS-1$
        Path filepath = filePath.getFileName();
        if (filepath != null) {
        	String fileName = filepath.toString();
        	// Takes the text between the last underscore and the three-character ".dx" suffix:
        	// "Test_123.dx" has length 11 and its last underscore at 4, so substring(5, 8) is
        	// "123".
        	String result = fileName.substring(fileName.lastIndexOf('_')+1, fileName.length()-".dx".length());
            log.debug("return getVariantKey {}", result); //$NON-NLS-1$
            return result;
        }
		// Null only for a path with no file name element, such as a root.
		return null;
    }

    private String getNameFromPath(Path filePath) {
        // Example: location/com/acme/Test_123.dx relativizes to com/acme/Test_123.dx and turns
        // into "com.acme.Test_123.dx", which is cut at the last underscore to "com.acme.Test"; a
        // path without any underscore makes substring throw.
        String typeName = location.relativize(filePath).toString().replace(File.separatorChar, '.');
        return typeName.substring(0, typeName.lastIndexOf('_'));
    }
    
    @Override
    public synchronized EventTypeInfo getEventTypeInfo(String eventTypeName) throws RepositoryException {
        log.debug("[start] getEventTypeInfo({})", eventTypeName); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
	        FilenameDetails nameDetails = new FilenameDetails(eventTypeName, location);
	        EventTypeInfo typeInfo = getEventTypeInfo(nameDetails);
	        log.debug("[end] getEventTypeInfo"); //$NON-NLS-1$
	        return typeInfo;
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }
    
    private EventTypeInfo getEventTypeInfo(FilenameDetails nameDetails) throws RepositoryException {
        log.debug("[start] getEventTypeInfoWithDetails({})", nameDetails.getTypeName()); //$NON-NLS-1$
        // When no stored JSON matches, a default built from the qualified name alone is returned,
        // with the builder's defaults for every other setting.
        EventTypeInfo eventTypeInfo = searchEventTypeInfo(nameDetails);
        if(eventTypeInfo == null) {
	    	try {
	    		eventTypeInfo = typeFactory.getEventTypeInfoBuilder().setQualifiedName(nameDetails.getTypeName()).build();
	    	} catch (EventException e) {
	    		throw new RepositoryException(e);
	    	}
    	}
        log.debug("[end] getEventTypeInfoWithDetails"); //$NON-NLS-1$
		return eventTypeInfo;
    }

	/**
	 * Returns the first matching JSON in the folder whose content names exactly this type, or
	 * null; an unreadable JSON file aborts the search with its exception.
	 */
	private EventTypeInfo searchEventTypeInfo(FilenameDetails nameDetails) throws RepositoryException {
    	EventTypeInfo result = null;
	    Path directoryPath = nameDetails.getFolderPath();
        DirectoryCache dc = directoryCache.get();
        List<Path> pathList = dc.get(directoryPath);
        for (Path p : pathList) {
            	// Info files are matched by the reduced local name before the underscore, where
            	// the checksum stands in place of a variant key.
            	if (!matchLocalNameAndFilename(nameDetails.getReducedLocalname(), p, ".json")) { //$NON-NLS-1$
            		continue;
            	}
	            EventTypeInfo eti = unmarshalEventTypeInfo(p.toFile());
	    	    if (!eti.getFullyQualifiedName().equals(nameDetails.getTypeName())) {
	    	    	continue;
	    	    } else {
	    	    	result = eti;
	    	    	break;
	    	    }
    	}
        return result;
	}

    /**
     * Creates the parent folders, then writes the JSON through a FileOutputStream, which truncates
     * an existing file.
     */
    private synchronized void marshalEventTypeInfo(EventTypeInfo eventTypeInfo, Path jsonFilePath) throws RepositoryException {
        EventTypeInfoJaxb jaxbEti = null;
        try {
            jaxbEti = new EventTypeInfoJaxb(eventTypeInfo);
            Files.createDirectories(jsonFilePath.getParent());
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        try (FileOutputStream out = new FileOutputStream(jsonFilePath.toFile())) {
            JsonMarshalling.marshal(jaxbEti, out);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
    
    private synchronized EventTypeInfo unmarshalEventTypeInfo(final File jsonFile) throws RepositoryException {
        EventTypeInfoJaxb etiJaxb = (EventTypeInfoJaxb) JsonMarshalling.unmarshall(jsonFile, EventTypeInfoJaxb.class);
        return createEventTypeInfo(etiJaxb);
    }   

    /**
     * Decodes source to UTF-8 bytes and unmarshals from memory, so no file is touched.
     */
    private EventTypeInfo unmarshalEventTypeInfo(final String source) throws RepositoryException {
	    try (InputStream bais = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8))) {
	    	EventTypeInfoJaxb etiJaxb = (EventTypeInfoJaxb) JsonMarshalling.unmarshall(bais, EventTypeInfoJaxb.class);
	        return createEventTypeInfo(etiJaxb);
	    } catch (IOException e) {
	    	throw new RepositoryException(e);
		}
	}    

    /**
     * creates {@link EventTypeInfo} instance from JAXB object
     * 
     * @param etiJaxb the JAXB object
     * @return obtained {@link EventTypeInfo}
     * @throws RepositoryException exception if the event type info cannot be built
     */
    private EventTypeInfo createEventTypeInfo(final EventTypeInfoJaxb etiJaxb) throws RepositoryException {
        // Only the qualified name, delivery QoS, unique and publishable flags are copied into the
        // builder.
        try {
            EventTypeInfoBuilder infoBuilder = typeFactory.getEventTypeInfoBuilder();
            infoBuilder.setQualifiedName(etiJaxb.getQualifiedName());
            infoBuilder.setDeliveryQoS(etiJaxb.getDeliveryQoS());
            infoBuilder.setUnique(etiJaxb.isUnique());
            infoBuilder.setPublishable(etiJaxb.isPublishable());
            return infoBuilder.build();
        } catch (EventException e) {
            throw new RepositoryException(e);
        }
	}

	@Override
    public synchronized void setEventTypeInfo(EventTypeInfo eventTypeInfo) throws RepositoryException {
        log.debug("[start] setEventTypeInfo"); //$NON-NLS-1$
        DirectoryCache dc = directoryCache.get();
        boolean toBeCleared = dc.isToBeCleared();
        dc.setToBeCleared(false);
        try {
	        String qualifiedName = eventTypeInfo.getFullyQualifiedName();
	        
	        final FilenameDetails nameDetails = new FilenameDetails(qualifiedName, location);
	        // Same namespace-clash rule as for putting a type.
	        checkConflictingTypeNames(nameDetails);
	        EventTypeInfo currentEventTypeInfo = getEventTypeInfo(nameDetails);
	        // Changing the unique flag is refused while any variant of this type is stored, or
	        // while any stored variant of any type has a field whose type is directly this event
	        // type.
	        if (eventTypeInfo.isUnique() != currentEventTypeInfo.isUnique()) {
	            // Passing true makes a variant file that stays unreadable fail the call instead of
	            // being skipped.
	            List<EventType> variants = getEventTypeVariants(qualifiedName, true);
	            if (!variants.isEmpty()) {
	                throw new RepositoryException(Messages.getMessage("DEVDRE0023", qualifiedName)); //$NON-NLS-1$
	            }
	            // Every stored type is listed and parsed here, and only fields of kind EVENTTYPE
	            // are inspected.
	            for (String name : getEventTypeNames()) {
	                variants = getEventTypeVariants(name, true);
	                for (EventType variant : variants) {
	                    for (FieldDefinition field : variant.getFields()) {
	                        if (field.getType().kind() == TypeDescriptor.Kind.EVENTTYPE && 
	                        	    ((EventTypeDescriptor)field.getType()).getEventType().getFullyQualifiedName().equals(qualifiedName)) {
	                        	throw new RepositoryException(Messages.getMessage("DEVDRE0022", qualifiedName)); //$NON-NLS-1$
	                        }
	                    }
	                }
	            }
	        }
	        
	        final Path jsonFilePath = computeInfoFilePath(nameDetails);   
	        
	        // Writes the info to its checksum-named path, replacing any earlier info for this
	        // name; long names are then recorded in hashedtypes.properties.
	        marshalEventTypeInfo(eventTypeInfo, jsonFilePath);
	        updateHashedTypes(nameDetails, true);
	        log.debug("[end] setEventTypeInfo"); //$NON-NLS-1$
        } finally {
            dc.setToBeCleared(toBeCleared);
            dc.clear();
        }
    }

	/**
	 * Rejects a name when a prefix of its package already names a stored type. It also rejects it
	 * when a folder named after the type exists and some stored type name starts with this name
	 * plus a dot.
	 */
	private void checkConflictingTypeNames(FilenameDetails nameDetails) throws RepositoryException {
		// a name is not allowed that conflicts with an existing namespace
		String[] parts = nameDetails.getPackageName().split("\\."); //$NON-NLS-1$
		List<String> possibleConflicts = new ArrayList<String>();
		fillPossibleConflicts(parts, possibleConflicts);
		String nameToBeInserted = nameDetails.getTypeName();
		for (String pc : possibleConflicts) {
		    // Uses the public variant lookup with uniqueness checks, so a uniqueness violation in
		    // a prefix type also surfaces here.
		    if(!getEventTypeVariants(pc).isEmpty()) {
		        throw new RepositoryException(Messages.getMessage("DEVDRE0036", nameToBeInserted, pc)); //$NON-NLS-1$
		    }
		}
		
		// another conflict is given if a package with the name of a type shall be inserted
		// instead of a variant key (with a trailing underscore), we use a trailing .x to compute the path
		FilenameDetails artificialName = new FilenameDetails(nameToBeInserted + ".x", location); 
		// Example: inserting "com.acme.Test" while "com.acme.Test.Inner" is stored conflicts,
		// because the folder for "com.acme.Test.x" exists and the stored name starts with
		// "com.acme.Test.".
		if (artificialName.getFolderPath().toFile().exists()) {
			String conflictingPackage = nameToBeInserted + "."; //$NON-NLS-1$
			for (String existingName : getEventTypeNames()) {
				if (existingName.startsWith(conflictingPackage)) {
		            throw new RepositoryException(Messages.getMessage("DEVDRE0036", nameToBeInserted, existingName)); //$NON-NLS-1$
				}				
			}
		}
	}

	/**
	 * Builds every dotted prefix of the package: ["com", "acme", "sub"] gives "com", "com.acme"
	 * and "com.acme.sub".
	 */
	private void fillPossibleConflicts(String[] parts, List<String> possibleConflicts) {
		StringBuilder possibleConflict = new StringBuilder(parts[0]);
		possibleConflicts.add(possibleConflict.toString());
		for (int i = 1; i < parts.length; i++) {
			possibleConflict.append('.').append(parts[i]);
			possibleConflicts.add(possibleConflict.toString());
		}
	}  
    
    @Override
	public EventType parseEventType(String source) throws RepositoryException {
    	// Not synchronized and does not touch the disk; error logs show the fixed text in place of
    	// a file name.
    	return  parseDefinition(source, "parsing from source", true); //$NON-NLS-1$
	}
    
    @Override
    public EventTypeInfo parseEventTypeInfo(String source) throws RepositoryException {
        return unmarshalEventTypeInfo(source);
    }
    
    @Override
    public String getEventTypeSource(String typeName, String variantKey) throws RepositoryException {
        // Goes through the synchronized getEventType, so the cache and then the disk are
        // consulted; null when the variant is absent.
        EventType type = this.getEventType(typeName, variantKey);
        if (type != null) {
            AbstractEventTypeSerializerUnformatted eventTypeSerializer = new EventTypeSerializerFormatted(type);
            return eventTypeSerializer.serialize();
        }
        return null;
    }
    
    @Override
    public String getEventTypeInfoSource(String typeName) throws RepositoryException {
        // Never null, because an absent info yields the default built from the name, which is then
        // serialized.
        EventTypeInfo eti = this.getEventTypeInfo(typeName);
        EventTypeInfoJaxb infoJaxb = new EventTypeInfoJaxb(eti);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonMarshalling.marshal(infoJaxb, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
	
    @Override
    public synchronized void removeEventTypeInfo(String typeName) throws RepositoryException {
    	log.debug("[start] removeEventTypeInfo({})", typeName); //$NON-NLS-1$
    	FilenameDetails nameDetails = new FilenameDetails(typeName, location);
        Path jsonFilePath = computeInfoFilePath(nameDetails);
    	// Only the JSON file is deleted; hashedtypes.properties and cached types are left as they
    	// are.
    	deleteFile(jsonFilePath);
    	log.debug("[end] removeEventTypeInfo"); //$NON-NLS-1$
    }
	
    @Override
    public synchronized void putEventType(EventType... eventTypes) throws RepositoryException {
        // Runs the consistency check by default.
        putEventType(true, eventTypes);
    }
    
    @Override
	public synchronized void putEventType(boolean checkConsistency, EventType... eventTypes) throws RepositoryException {
		log.debug("[start] putEventTypes(checkConsistency={}, eventTypes={})", checkConsistency, Arrays.toString(eventTypes)); //$NON-NLS-1$
		if (checkConsistency) {
			// The whole batch is checked before the first write; a failure while writing a later
			// item leaves the earlier ones stored.
			consistencyCheck.checkRepoConsistency(eventTypes);
        }
		for (EventType eventType : eventTypes) {
		    putSingleEventType(eventType);
		}
        log.debug("[end] putEventTypes"); //$NON-NLS-1$
	}

    @Override
    public synchronized void reset() throws RepositoryException {
        // The walk includes location itself, and reverse ordering puts every child path before its
        // parent, so folders are empty when deleted; File.delete reports failure only by its
        // ignored return value.
        try (Stream<Path> files = Files.walk(this.location, FileVisitOption.FOLLOW_LINKS);) {
            files
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        InternalResourceExtractor resourceExtractor = new InternalResourceExtractor();
        // location is the given path plus "eventtypes", so three ".." steps unpack two levels
        // above the constructor's path: "/a/b/repo" leads to "/a".
        resourceExtractor.unzipResources(RESOURCES_CONFIGURATION, Paths.get(location.toString(), "..", "..", ".."));
    }
	
	@Override
    public synchronized void removeEventType(NameVariantKeyPair... variants) throws RepositoryException {
        // The checker may reject the removal before any file is deleted.
        eventTypeRemoveChecker.checkEventTypeVariants(variants);
        removeEventTypeForced(variants);
        log.debug("[end] removeEventType"); //$NON-NLS-1$
    }

    @Override
    public synchronized void removeEventTypeForced(NameVariantKeyPair... variants) throws RepositoryException {
        // Deletes each variant file and drops its cache entry; missing files are ignored, and
        // neither the info JSON nor hashedtypes.properties is touched.
        for (NameVariantKeyPair pair : variants) {
            FilenameDetails nameDetails = new FilenameDetails(pair.getName(), location);
            Path filePath = nameDetails.getFilePath(pair.getVariantKey(), ".dx"); //$NON-NLS-1$
            deleteFile(filePath);
            cache.remove(pair.getName(), pair.getVariantKey());
        }
    }

    @Override
    public synchronized void removeUniqueEventType(String... typeNames) throws RepositoryException {
        // Unique names are turned into their stored name/variant-key pairs, which are then removed
        // with the usual checks.
        NameVariantKeyPair[] variants = eventTypeRemoveChecker.uniqueToVariants(typeNames);
        removeEventType(variants);
    }

    @Override
    public synchronized void removeUniqueEventTypeForced(String... typeNames) throws RepositoryException {
        NameVariantKeyPair[] variants = eventTypeRemoveChecker.uniqueToVariants(typeNames);
        removeEventTypeForced(variants);
    }

    @Override
    public synchronized void clearEventType(String... typeNames) throws RepositoryException {
        // Every variant of each name is removed with checks first; the info files are deleted only
        // after all variant removals succeed.
        NameVariantKeyPair[] variants = eventTypeRemoveChecker.typeNamesToVariants(typeNames);
        removeEventType(variants);
        removeEventTypeInfoFromRepo(typeNames);
    }

    private void removeEventTypeInfoFromRepo(String[] typeNames) throws RepositoryException {
        for (String typeName : typeNames) {
            removeEventTypeInfo(typeName);
        }
    }
    
}
