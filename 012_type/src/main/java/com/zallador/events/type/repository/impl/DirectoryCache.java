package com.zallador.events.type.repository.impl;

import com.zallador.events.type.repository.RepositoryIoException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class realizes a cache for directory content. If contents of cache is
 * not cleared (by disabling isToBeCleared) during a long running repository
 * operation, it is forgotten only after its instance is out of scope.
 */
public class DirectoryCache {

    private static Logger log = LoggerFactory.getLogger(DirectoryCache.class);

    /**
     * Keys are the paths exactly as given, so two spellings of the same directory are cached
     * separately.
     */
    private Map<Path, List<Path>> directoryMap = new HashMap<Path, List<Path>>();
    private boolean isToBeCleared = true;

    /**
     * Retrieves the list of paths of the files in the given directory.
     * 
     * @param directoryPath
     *            path to the directory in the repository
     * @return list of Paths that point to the files (not directories) of the
     *         given directory
     * @throws RepositoryIoException
     *             if an i/o error occurs during repo access
     */
    public List<Path> get(Path directoryPath) throws RepositoryIoException {
        // After the first read, the same list instance is returned until clear runs. Later changes
        // on disk are not seen, and changes callers make to the list alter the cache.
        List<Path> result = directoryMap.get(directoryPath);
        if (result == null) {
            log.debug("reading path list for {}", directoryPath.toString());
            result = new ArrayList<Path>();
            // A missing directory caches an empty list too, so a directory created later still
            // reads as empty until the cache is cleared.
            if (Files.exists(directoryPath)) {
                try (DirectoryStream<Path> pathStream = Files.newDirectoryStream(directoryPath)) {
                    for (Path p : pathStream) {
                        // Files.isDirectory follows symbolic links, so a link to a directory is
                        // left out as well.
                        if (!Files.isDirectory(p))
                            result.add(p);
                    }
                } catch (IOException e) {
                    throw new RepositoryIoException(e);
                }
            }
            directoryMap.put(directoryPath, result);
        }
        return result;
    }

    /**
     * Returns if the current contents of the cache is to be cleared with
     * {@link #clear()}.
     * 
     * @return the isToBeCleared
     */
    public boolean isToBeCleared() {
        return isToBeCleared;
    }

    /**
     * Sets if the current contents of the cache is to be cleared with
     * {@link #clear()}.
     * 
     * @param isToBeCleared
     *            the isToBeCleared to set
     */
    public void setToBeCleared(boolean isToBeCleared) {
        this.isToBeCleared = isToBeCleared;
    }

    /**
     * Clears the contents of the cache. It has effect only if isToBeCleared is
     * <i>true</i>.
     * 
     * @see #setToBeCleared(boolean)
     */
    public void clear() {
        // While the flag is false this is a no-op, which keeps listings across a long operation.
        if (isToBeCleared) {
            log.debug("clearing directory map");
            directoryMap.clear();
        }
    }
}
