package com.zallador.events.type.repository.nonosgi;

import com.zallador.events.type.nonosgi.FactoryProvider;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryIoException;
import com.zallador.events.type.repository.impl.RepositoriesImpl;
import com.zallador.events.type.repository.messages.impl.Messages;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to the {@link Repositories} instance.
 */
public final class RepositoriesFactory {

	/**
	 * Private constructor on purpose: full static pattern.
	 */
	private RepositoriesFactory() {
	}


	/**
	 * One instance per repository directory, keyed by absolute normalized path. The plain HashMap
	 * is only touched inside the synchronized getRepositories(Path), which holds the class lock.
	 */
	private static Map<Path, Repositories> repositories = new HashMap<>();
	private static Logger log = LoggerFactory.getLogger(RepositoriesFactory.class);


	/**
	 * The property name for the repository location: {@value}
	 */
	public final static String PROP_REPOSITORY_LOCATION = "com.zallador.events.repository.location";

	/**
	 * The relative location of the TypeRepository.
	 */
	public static final String REPOSITORY_LOCATION = "common" + File.separator + "DigitalEventServices" + File.separator + "TypeRepository";


	/**
	 * Returns the repository which is located in the directory referenced by the system
	 * property {@value #PROP_REPOSITORY_LOCATION}, else below the second parent of osgi.install.area.
	 *
	 * @return The repository instance.
	 * @throws RepositoryException The system/JVM property has not been set, or it points to something that's not a directory.
	 */
	public static Repositories getRepositories() throws RepositoryException {
		log.debug("getRepositories()");
		String s = RepositoriesImpl.getRepositoriesLocation();
		log.debug("{} = {}", PROP_REPOSITORY_LOCATION, s);
		// A null location means the property is unset. It is checked before Paths.get, which
		// throws on a null string.
		if (null == s)
			throw new RepositoryIoException(Messages.getMessage("DEVDRE0001", PROP_REPOSITORY_LOCATION));
		// Only this overload checks for a directory; getRepositories(Path) accepts any path.
		if (!Files.isDirectory(Paths.get(s)))
			throw new RepositoryIoException(Messages.getMessage("DEVDRE0002", s));
		return getRepositories(Paths.get(s));
	}

	/**
	 * Gets the repository which resides in the directory {@code location}.
	 *
	 * @param location Location of the repository; it is made absolute and normalized.
	 * @return The repository instance.
	 */
	public static synchronized Repositories getRepositories(Path location) throws RepositoryException {
		// Relative and dotted spellings of one directory share a key. With working directory /x,
		// both "repo" and "/x/repo/." give "/x/repo". Symbolic links are not resolved.
		Path key = location.toAbsolutePath().normalize();
		Repositories result = repositories.get(key);
		// Created lazily under the class lock, so concurrent callers for one directory get the
		// same instance.
		if (null == result) {
			result = new RepositoriesImpl(key, FactoryProvider.getTypeFactory());
			repositories.put(key, result);
		}
		return result;
	}
}
