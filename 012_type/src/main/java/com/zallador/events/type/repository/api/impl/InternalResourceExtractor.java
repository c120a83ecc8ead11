package com.zallador.events.type.repository.api.impl;

import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.messages.impl.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InternalResourceExtractor {

	private static Logger log = LoggerFactory.getLogger(InternalResourceExtractor.class);

	/**
	 * Unzips all files from a zipped resource (located at the given resource location) to a given local configuration location.
	 * 
	 * @param resourceLocation the location of the resource
	 * @param configLocation the local location to unzip all files from the previous resource
	 * @throws RepositoryException
	 */
	public void unzipResources(String resourceLocation, final Path configLocation) throws RepositoryException {
		ClassLoader cl = this.getClass().getClassLoader();
		Enumeration<URL> resources;
		try {
			// Every classpath resource with this name is extracted in classpath order. With
			// REPLACE_EXISTING, later archives overwrite files written by earlier ones.
			resources = cl.getResources(resourceLocation);
			while (resources.hasMoreElements()) {
				try (InputStream resourcesStream = resources.nextElement().openStream();) {
					if (resourcesStream == null) {
						throw new RepositoryException(Messages.getMessage("DEVDRE0046"));
					}
					try (ZipInputStream configAsJar = new ZipInputStream(resourcesStream);) {
						ZipEntry entry = configAsJar.getNextEntry();
						while (entry != null) {
							// Entry names are resolved under the absolute config location. Parent
							// directories must already exist or come from earlier directory
							// entries, since Files.copy does not create them.
							Path filePath = Paths.get(configLocation.toAbsolutePath().toString(),
									entry.getName());
							if (!entry.isDirectory()) {
								try {
									// Copies only the current entry, because the ZipInputStream
									// reads to the end of that entry.
									Files.copy(configAsJar, filePath,
											StandardCopyOption.REPLACE_EXISTING);
								} catch (AccessDeniedException e) {
									log.debug("not yet ready??", e);
									// wait briefly, then retry the copy once
									try {
										// Retries once after 100 ms. A second
										// AccessDeniedException is an IOException, so it surfaces
										// as a RepositoryException.
										Thread.sleep(100);
									} catch (InterruptedException ex) {
										ex.printStackTrace();
									} finally {
										Files.copy(configAsJar, filePath,
												StandardCopyOption.REPLACE_EXISTING);
									}
								}
							} else {
								Files.createDirectories(filePath);
							}
							configAsJar.closeEntry();
							entry = configAsJar.getNextEntry();
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}
}
