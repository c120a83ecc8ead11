/*
 * Stores annotation types as UTF-8 ".dx" files under an "annotations" subdirectory of a given
 * root, where a dotted type name becomes a nested file path. Reads go through a name-keyed cache
 * of soft references. On a miss the file is parsed and its declared name is checked against the
 * file's location. Writes serialize the type, create parent directories and then drop the cache
 * entry, so the next read parses the new file. Removal deletes the file before evicting the entry,
 * and listing walks the whole tree, filling the cache as it parses.
 */
package com.zallador.events.type.repository.impl;

import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryFileCorruptedException;
import com.zallador.events.type.repository.RepositoryIoException;
import com.zallador.events.type.repository.api.impl.InternalAnnotationTypeRepository;
import com.zallador.events.type.repository.messages.impl.Messages;
import com.zallador.events.type.repository.parser.impl.AnnotationTypeParser;
import com.zallador.events.type.repository.serializer.impl.AnnotationTypeSerializer;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the main functionality of the annotation type repo.
 * Type handling is done by *.dx files.
 */
public class AnnotationTypeRepositoryImpl implements InternalAnnotationTypeRepository {
    /**
     * Absolute root of the annotation files: the constructor argument plus "annotations". Every
     * file path is resolved against it and relativized back from it.
     */
    private Path location;
    /**
     * Maps a type name to a soft reference to its parsed type, so the value can be reclaimed under
     * memory pressure and later reread from disk. A cleared reference counts as a miss.
     */
    private Map<String, SoftReference<AnnotationType>> cache = Collections.synchronizedMap(new WeakHashMap<String, SoftReference<AnnotationType>>());

    private Logger log = LoggerFactory.getLogger(AnnotationTypeRepositoryImpl.class);

    /**
     * Creates a new repository instance for the given directory.
     * The location directory determines the root directory of the annotation type repository.
     * @param loc The root location of the repository
     * @throws RepositoryException If an i/o error occurs during repository initialization
     */
    public AnnotationTypeRepositoryImpl(Path loc) throws RepositoryException {
        log.debug("AnnotationTypeRepositoryImpl ({})", loc.toString());
        // Example: a root of /data gives /data/annotations.
        this.location = Paths.get(loc.toAbsolutePath().toString(), "annotations");
        try {
            if (!Files.exists(location) || (Files.exists(location) && !Files.isDirectory(location))) {
                // Any IOException from directory creation is rethrown as RepositoryIoException, so
                // callers see only repository exceptions.
                Files.createDirectories(location);
            }
        } catch (IOException e) {
            throw new RepositoryIoException(e);
        }
    }

    /**
     * @see InternalAnnotationTypeRepository#getAnnotationType(java.lang.String)
     */
    public AnnotationType getAnnotationType(String name) throws RepositoryException {
        AnnotationType atResult = null;
        // Example: "a.b.C" resolves to annotations/a/b/C.dx.
        Path fileName = computeFilePath(name, ".dx");
        // A missing entry and a cleared soft reference both give null, which triggers the file
        // read below.
        atResult = cache.get(name) == null ? null : cache.get(name).get();
        // Returns null without error when no file exists for the name.
        if (Files.exists(fileName) && atResult == null) {
            atResult = readAnnotationType(fileName);
            // readAnnotationType compares the name ignoring case, but this comparison is exact. A
            // type whose declared name differs only in case therefore reads as not found and is
            // kept out of the cache.
            if (! name.equals(atResult.getName())) {
                atResult = null;
            } else {
                // putIfAbsent keeps an entry another thread may have stored in the meantime.
                cache.putIfAbsent(atResult.getName(), new SoftReference<>(atResult));
            }
        }

        return atResult;
    }

    private AnnotationType readAnnotationType(Path filePath) throws RepositoryException {
        String annotationAsString;
        try {
            annotationAsString = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RepositoryIoException(e);
        }
        AnnotationTypeParser ap = new AnnotationTypeParser(annotationAsString);
        // The text is parsed first, and only then is the declared name checked against the file
        // location.
        return getCheckedAnnotationType(ap.parse(), filePath);
    }

    private AnnotationType getCheckedAnnotationType(AnnotationType at, Path filePath) throws RepositoryException {
        String relativePathAsString = location.relativize(filePath).toString();
        // Strips everything from the last dot and turns path separators into dots:
        // annotations/a/b/C.dx gives "a.b.C". If the declared name does not match this, ignoring
        // case, RepositoryFileCorruptedException is thrown.
        String name = relativePathAsString.substring(0, relativePathAsString.lastIndexOf('.')).replace(File.separatorChar, '.');
        if (!name.equalsIgnoreCase(at.getName())) {
            throw new RepositoryFileCorruptedException(Messages.getMessage("DEVDRE0019", at.getName(), filePath.toAbsolutePath().toString()));
        } else {
            return at;
        }
    }

    private Path computeFilePath(String name, String fileExtension) {
        // Each dot becomes a directory level, and the extension is appended to the last segment
        // only.
        String eventName = name.replace(".", "/");
        return location.resolve(eventName + fileExtension);
    }

    /**
     * @see InternalAnnotationTypeRepository#getAnnotationTypes()
     */
    public List<AnnotationType> getAnnotationTypes() throws RepositoryException {
        final Set<Path> paths = new HashSet<>();
        List<AnnotationType> result = new ArrayList<>();
        try {
            // Walks all subdirectories and collects only visited files whose path ends in ".dx".
            Files.walkFileTree(location, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path t, BasicFileAttributes bfa) {
                    if (t.toString().endsWith(".dx")) paths.add(t);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new RepositoryIoException(e);
        }

        // Every collected file is parsed and name-checked, and one bad file aborts the whole call
        // with its exception. The order follows HashSet iteration, so it is unspecified.
        for (Path p : paths) {
            AnnotationType annotationType = readAnnotationType(p);
            cache.putIfAbsent(annotationType.getName(), new SoftReference<>(annotationType));
            result.add(annotationType);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Returns the serialized source of the given annotation type, or <code>null</code>
     * if the type is not found.
     *
     * @see InternalAnnotationTypeRepository#getAnnotationTypeSource(java.lang.String)
     */
    public String getAnnotationTypeSource(String typeName) throws RepositoryException {
        // Goes through the same cache and file check, so a missing type or one with a mismatched
        // name gives null.
        AnnotationType at = getAnnotationType(typeName);
        if (at != null) {
            AnnotationTypeSerializer atSerializer = new AnnotationTypeSerializer(at);
            return atSerializer.serialize();
        } else {
            return null;
        }
    }

    /**
     * @see InternalAnnotationTypeRepository#removeAnnotationType(java.lang.String)
     */
    public void removeAnnotationType(String typeName) throws RepositoryIoException {
        Path file = computeFilePath(typeName, ".dx");
        try {
            // Files.delete throws an IOException when the file is missing, so removing an unknown
            // name raises RepositoryIoException and leaves the cache untouched.
            Files.delete(file);
        } catch (IOException e) {
            throw new RepositoryIoException(e);
        }
        cache.remove(typeName);
    }

    /**
     * @see InternalAnnotationTypeRepository#parseAnnotationType(java.lang.String)
     */
    public AnnotationType parseAnnotationType(String annotationAsString) throws RepositoryException {
        AnnotationTypeParser ap = new AnnotationTypeParser(annotationAsString);
        // Only parses the text; nothing is written or cached, and the name is not checked against
        // any file.
        return ap.parse();
    }

    /**
     * @see InternalAnnotationTypeRepository#putAnnotationType(AnnotationType)
     */
    public void putAnnotationType(AnnotationType type) throws RepositoryException {
        Path fileName = computeFilePath(type.getName(), ".dx");
        String serializedObject = (new AnnotationTypeSerializer(type)).serialize();
        // Writing comes before eviction, so a later getAnnotationType rereads the new file instead
        // of returning the older cached object.
        writeFile(fileName, serializedObject);
        cache.remove(type.getName());
    }

    /**
     * Synchronized on this instance, so concurrent writes through this method run one at a time.
     */
    private synchronized void writeFile(Path file, String serializedObject) throws RepositoryException {
        try {
            // Creates the nested directories a dotted name needs. Files.write without options
            // creates the file or truncates an existing one.
            Files.createDirectories(file.getParent());
            Files.write(file, serializedObject.getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            log.error(Messages.getMessage("DEVDRE0030"), e);
            throw new RepositoryIoException(e);
        }
    }
}
