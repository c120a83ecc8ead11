/*
 * Converts configuration objects to and from JSON with one shared Jackson ObjectMapper. Writing
 * pretty-prints under the write side of a static read-write lock and parsing runs under the read
 * side, so within this class a write never overlaps a parse. Reading a file takes its bytes from
 * ConfigFileReader and then parses them from memory.
 */
package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.events.routing.configuration.PersistedConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JsonMarshalling {
    private static final Logger log = LoggerFactory.getLogger(JsonMarshalling.class);
    /**
     * Static, so every caller of this class shares the same lock.
     */
    private static final ReentrantReadWriteLock configurationLock = new ReentrantReadWriteLock();
    private static ObjectMapper objectMapper = new ObjectMapper();
    
    private JsonMarshalling() {} // it's just a set of static methods

    public static void marshal(Object toBeMarshalled, File file) throws PersistedConfigurationException {
        if (log.isDebugEnabled()) {
            log.debug("marshall to file \"{}\"", file);
        }
        // FileOutputStream creates or truncates the file before the lock is taken;
        // try-with-resources closes it after the inner marshal has released the lock.
        try (OutputStream out = new FileOutputStream(file)) {
            marshal(toBeMarshalled, out);
        } catch (IOException e) {
            throw new PersistedConfigurationException(e);
        }
    }

    public static void marshal(Object toBeMarshalled, OutputStream out) throws PersistedConfigurationException {
        configurationLock.writeLock().lock();
        try {
            objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, toBeMarshalled);
        } catch (IOException e) {
            throw new PersistedConfigurationException(e);
        } finally {
            configurationLock.writeLock().unlock();
        }
    }

    public static Object unmarshal(File file, Class<?> clazz) throws PersistedConfigurationException {
        try {
            byte[] fileContents = ConfigFileReader.readConfigFileContent(file.toPath(), true);
            // The result is an Object of the requested class, which the caller has to cast.
            return unmarshallFromByteArray(fileContents, clazz);
        } catch (IOException e) {
            throw new PersistedConfigurationException(e);
        }
    }

    public static Object unmarshallFromByteArray(byte[] content, Class<?> clazz) throws PersistedConfigurationException {
        InputStream inputStream = new ByteArrayInputStream(content);
        return unmarshall(inputStream, clazz);
    }

    /**
     * Jackson parse and mapping errors are IOExceptions, so malformed JSON also ends up as
     * PersistedConfigurationException.
     */
    private static Object unmarshall(InputStream inputStream, Class<?> clazz) throws PersistedConfigurationException {
        configurationLock.readLock().lock();
        try {
            return objectMapper.readValue(inputStream, clazz);
        } catch (IOException e) {
            throw new PersistedConfigurationException(e);
        } finally {
            configurationLock.readLock().unlock();
        }
    }
}
