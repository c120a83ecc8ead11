/*
 * Reads and writes objects as JSON through one shared static ObjectMapper and wraps Jackson's
 * IOException in RepositoryException. The File variant keeps retrying a failed parse, sleeping a
 * random time between attempts, until its wait budget runs out.
 */
package com.zallador.events.type.info.repository.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.events.type.repository.RepositoryException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public final class JsonMarshalling {
	private static final int TIME_TO_RETRY_UNTIL_FILE_IS_NOT_EMPTY = 10000;
	private static ObjectMapper objectMapper = new ObjectMapper();

	private JsonMarshalling() {}
	
	public static void marshal(Object toBeMarshalled, OutputStream out) throws RepositoryException {
		try {
			objectMapper.writeValue(out, toBeMarshalled);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	public static Object unmarshall(InputStream inputStream, Class<?> clazz) throws RepositoryException {
		try {
			return objectMapper.readValue(inputStream, clazz);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}
	
	public static Object unmarshall(File jsonFile, Class<?> clazz) throws RepositoryException {
		/* 
		 * Parsing of the file may fail while it is still empty, 
		 * therefore we retry for up to 10.000 milliseconds with random 
		 * waiting intervals until content is written to the file.
		 */
		int restTime = TIME_TO_RETRY_UNTIL_FILE_IS_NOT_EMPTY;
		SecureRandom random = new SecureRandom();
		while  (true) {
			int waitingInterval = random.nextInt(1000) + 1; // 1..1000 millis
			try {
				return objectMapper.readValue(jsonFile, clazz);
			} catch (IOException e) {
				try {
					Thread.sleep(waitingInterval);
				} catch (@SuppressWarnings("unused") InterruptedException e1) { /* ignore */ }
				// The budget counts only sleep time, not parse time. It is cut after each sleep,
				// so the final wait still happens before the throw. With ten waits of 1000 ms
				// each, the tenth failure brings it to 0 and throws. Shorter waits allow more
				// attempts.
				if ((restTime-=waitingInterval) <= 0) {
					throw new RepositoryException(e);
				}
			}
		}
	}
}
