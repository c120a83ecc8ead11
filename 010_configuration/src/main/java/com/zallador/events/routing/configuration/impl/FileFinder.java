/*
 * Walks a directory tree and records the absolute path of the first file whose last name element
 * equals the given name, stopping the walk there. find returns null when no file matches, and
 * wraps I/O errors from the walk.
 */
package com.zallador.events.routing.configuration.impl;

import com.zallador.events.routing.configuration.PersistedConfigurationException;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class FileFinder extends SimpleFileVisitor<Path> {
    private final String name;

    public FileFinder(String name) {
        this.name = name;
    }

    /**
     * Set only by visitFile when a match is found; otherwise it stays null.
     */
    private Path found = null;

    private Path getFound() {
        return found;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        Path fileName = file.getFileName();
        // getFileName can return null for a path with no name elements, so that case counts as no
        // match.
        if (fileName != null && fileName.toString().equals(name)) {
            found = file.toAbsolutePath();
            return FileVisitResult.TERMINATE;
        }
        return FileVisitResult.CONTINUE;
    }

    public static Path find(Path loc, String name) throws PersistedConfigurationException {
        FileFinder fileFinder = new FileFinder(name);
        try {
            Files.walkFileTree(loc, fileFinder);
        } catch (IOException e) {
            throw new PersistedConfigurationException(e);
        }
        return fileFinder.getFound();
    }
}
