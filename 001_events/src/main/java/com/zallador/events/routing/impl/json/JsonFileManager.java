package com.zallador.events.routing.impl.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.events.messages.internal.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the capabilities to manage a JSON file.
 */
public class JsonFileManager {
	/**
	 * Failed reads are logged only at debug level, so a caller sees only the exception that is
	 * finally thrown.
	 */
	private static final Logger log = LoggerFactory.getLogger(JsonFileManager.class);

	/**
	 * At 50 ms between tries, 100 attempts wait up to 99 × 50 ms = 4.95 s in total, plus the time
	 * spent reading.
	 */
	private static final int MAX_READ_ATTEMPTS = 100;
	private static final ObjectMapper objectMapper = new ObjectMapper();

	protected File jsonFile;

	public JsonFileManager(File jsonFile) {
		this.jsonFile = jsonFile;
	}

	public String getJsonFile() {
		return this.jsonFile.getAbsolutePath();
	}

	/**
	 * @return number of attempts for reading and parsing the file in case of failure. By default 100 attempts are
	 * configured.
	 */
	protected int getReadAttempts() {
		return MAX_READ_ATTEMPTS;
	}

	/**
	 * Marshals given parameter into the file
	 * @param toBeMarshalled object to be written into the JSON file
	 * @param file the target file
	 */
	public static void marshal(Object toBeMarshalled, File file) throws IOException {
		// Missing parent directories are created first, so writing into a new directory does not
		// fail.
		Files.createDirectories(file.toPath().getParent());
		try (OutputStream out = new FileOutputStream(file)) {
			marshalToStream(toBeMarshalled, out);
		}
	}

	/**
	 * Marshals given parameter into the stream
	 * @param toBeMarshalled object to be written as JSON
	 * @param out the target stream
	 */
	public static void marshalToStream(Object toBeMarshalled, OutputStream out) throws IOException {
		objectMapper.writerWithDefaultPrettyPrinter().writeValue(out, toBeMarshalled);
	}

	/**
	 * Unmarshals the file content
	 * @param file the file to unmarshal
	 * @param clazz the class to which to unmarshal
	 */
	protected <T> T unmarshal(File file, Class<T> clazz) throws IOException {
		byte[] fileContents = readConfigFileContent(file.toPath());
		return unmarshalFromByteArray(fileContents, clazz);
	}

	/**
	 * Unmarshals the given file content 
	 * @param fileContents byte array representing the file content in JSON format
	 * @param clazz the class to which to unmarshal
	 */
	public static <T> T unmarshalFromByteArray(byte[] fileContents, Class<T> clazz) throws IOException {
		InputStream inputStream = new ByteArrayInputStream(fileContents);
		return objectMapper.readValue(inputStream, clazz);
	}

	/**
	 * If the file is modified by a third party, there are cases in which the file is not yet readable as JSON file,
	 * throwing an exception. In those cases the file is read several times before the exception is thrown.
	 * @param modifiedFile the file to read
	 * @return byte array with the fileContents
	 * @throws IOException if all attempts fail or the waiting is interrupted
	 */
	protected byte[] readConfigFileContent(Path modifiedFile) throws IOException {
		byte[] newContent = null;
		// If getReadAttempts() returns zero or less, the loop never runs and null is returned.
		for (int attemptsLeft = this.getReadAttempts(); attemptsLeft > 0; attemptsLeft--) {
			try {
				newContent = Files.readAllBytes(modifiedFile);
				// The parsed tree is discarded. Parsing only proves the bytes are complete JSON
				// before they are returned, so a file still being written by someone else is
				// retried.
				objectMapper.readTree(newContent);
				break;
			} catch (IOException e) {
				// On the last attempt the original IOException is rethrown without sleeping.
				if (attemptsLeft <= 1) {
					if (log.isDebugEnabled()) log.debug("All attempts to read the content of file \"{}\" failed", modifiedFile);
					throw e;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					if (log.isDebugEnabled()) log.debug("The attempt to read the content of file \"{}\" failed, because the sleep was interrupted!", modifiedFile);
					// The interrupt flag is restored so callers further up still see the
					// interruption.
					Thread.currentThread().interrupt();
					throw new IOException(Messages.getMessage("DEVDERE0062"), e1);
				}
			}
		}
		return newContent;
	}
}
