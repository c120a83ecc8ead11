package com.zallador.events.routing.configuration.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//===========================================================================
/**
 * Component for reading configuration files with robustness mechanism
 *
 */
public final class ConfigFileReader {
	private static final Logger log = LoggerFactory.getLogger(ConfigFileReader.class);
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private ConfigFileReader() {
	}

	/**
	 * Reads the content of a possibly modified configuration file.
	 * Reading is retried a few times with short pauses, to avoid reading partially copied files.
	 *
	 * @param modifiedFile the modified file
	 * @param validateJson whether the content should be verified to be valid JSON. The parsed JSON is thrown away immediately - it is not needed.
	 *
	 * @return the content of the file or <code>null</code> if the file is deleted
	 */
	public static byte[] readConfigFileContent(Path modifiedFile, boolean validateJson) throws IOException
	{
		byte[] newContent = null;
		// Up to 10 reads with 50 ms pauses between failed reads, so a file still being written
		// gets about 450 ms to settle.
		int attemptsLeft = 10;

		while (attemptsLeft > 0)
		{
			attemptsLeft--;

			try
			{
				newContent = Files.readAllBytes(modifiedFile);
				if(validateJson)
				{
					// Parsing only proves that the bytes are complete JSON. A half-copied file
					// fails here with an IOException subclass and is retried.
					objectMapper.readValue(newContent, JsonNode.class);
				}
				return newContent;
			}
			catch (NoSuchFileException e)
			{
				// A file still missing after the last attempt is treated as deleted. This is
				// signalled by null, not by an exception.
				if (attemptsLeft <= 0)
				{
					log.info("caught NoSuchFileException. attempts to read the content of File {} failed, "
							+ "assumption file has been deleted ", modifiedFile);
					return null;
				}
			}
			catch (IOException e)
			{
				if (attemptsLeft <= 0)
				{
					if(log.isDebugEnabled())
					{
						log.debug("All attempts to read the content of file \"{}\" failed", modifiedFile);
					}
					throw e;
				}
			}
			sleep(modifiedFile);
		}
		return newContent;
	}

	private static void sleep(Path modifiedFile) throws IOException
	{
		try
		{
			Thread.sleep(50);
		}
		catch (InterruptedException e)
		{
			log.info("caught InterruptedException. The attempt to read the content of file \"{}\" failed, because the sleep was interrupted!", modifiedFile);
			// Restores the interrupt flag. The loop goes on, so later sleeps return at once and
			// the remaining attempts run without pauses.
			Thread.currentThread().interrupt();
		}
	}
}
