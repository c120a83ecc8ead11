package com.zallador.events.type.repository.impl;

import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.messages.impl.Messages;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container holding all available repositories for different artifacts.
 * <p>
 * Holds the type repository and the annotation type repository.
 *
  */
public class RepositoriesImpl implements Repositories {
    private TypeRepository typeRepository = null;
    private AnnotationTypeRepository annotationTypeRepository = null;

    private static final Logger log = LoggerFactory.getLogger(RepositoriesImpl.class);
    /**
     * Read once when the class loads, so later changes to the log level do not switch these debug
     * messages on or off.
     */
    private static final boolean DEBUG_ENABLED = log.isDebugEnabled();
    private static final String OSGI_INSTALL_DIR = "osgi.install.area";

    /**
     * Instantiates a new repositories instance with the given TypeFactory.
     * <p>
     * The file-store will be put under the default repository location as returned by {@link RepositoriesImpl#getRepositoriesLocation()}.
     * @param typeFactory the TypeFactory to use for retrieving or creating new EventTypes.
     * @throws RepositoryException if an error occurs.
     */
    public RepositoriesImpl(TypeFactory typeFactory) throws RepositoryException {
        Path repoLocation = Paths.get(RepositoriesImpl.getRepositoriesLocation());

        // This hands over the container while annotationTypeRepository is still null; it is
        // assigned on the next line.
        typeRepository = new TypeRepositoryImpl(repoLocation, this, typeFactory);
        annotationTypeRepository = new AnnotationTypeRepositoryImpl(repoLocation);
    }

    /**
     * Constructor which allows to set the repository location.
     * @param location the repository location
     * @param typeFactory the TypeFactory to use for retrieving and creating new EventTypes.
     * @throws RepositoryException if an error occurs.
     */
    public RepositoriesImpl(Path location, TypeFactory typeFactory) throws RepositoryException {
        typeRepository = new TypeRepositoryImpl(location, this, typeFactory);
        annotationTypeRepository = new AnnotationTypeRepositoryImpl(location);
    }

    /**
     * Determine at runtime, the path where the Repositories files should be stored.
     * <p>
     * First a system property named <code>com.zallador.events.repository.location</code> is checked.
     * If this system property exists, its value is used as location path without any further transformation.
     * <p>
     * Otherwise the value of the system property <code>osgi.install.area</code> is used: its second parent
     * is determined and the repository location is resolved relative to it.
     * <p>
     * If the system property is missing or cannot be resolved, will return <code>null</code> and write a log entry.
     *
     * @return the repositories location on success, <code>null</code> if this fails.
     */
    public static String getRepositoriesLocation() {
        // An explicit property wins and is used verbatim; osgi.install.area is only read when it
        // is absent.
        String typeRepoLocation = System.getProperty("com.zallador.events.repository.location");
        if (typeRepoLocation != null) {
            if (DEBUG_ENABLED) {
                log.debug("Calculated Event Type Store location '{}' from system property '{}'.", typeRepoLocation,
                        "com.zallador.events.repository.location");
            }
            return typeRepoLocation;
        } else {
            String osgiInstallPath = System.getProperty(OSGI_INSTALL_DIR);
            if (DEBUG_ENABLED) {
                log.debug("Trying to calculate Repositories location from system property '{}' with value '{}'.",
                        OSGI_INSTALL_DIR, osgiInstallPath);
            }
            if (osgiInstallPath == null) {
                // Returns null instead of throwing, so callers of getRepositoriesLocation must
                // handle a null location.
                log.error(Messages.getMessage(Messages.DEV_DR_E_0028, OSGI_INSTALL_DIR));
                return null;
            } else {
                File osgiInstallDir = null;
                try {
                    osgiInstallDir = convertUrlToFile(osgiInstallPath);
                } catch (MalformedURLException | URISyntaxException e) {
                    log.error(Messages.getMessage(Messages.DEV_DR_E_0029), e);
                    return null;
                }
                // Example: osgi.install.area "file:/opt/x/profiles/p1/" becomes
                // /opt/x/profiles/p1, so the repository location is resolved under /opt/x.
                String sagHome = getSecondParentAbsolutePath(osgiInstallDir);
                return Paths.get(sagHome, REPOSITORY_LOCATION).toString();
            }
        }
    }

    /**
     * Converts the <code>osgi.install.area</code> URL into a distinct file instance.
     * <p>
     * Values starting with <code>file</code> are treated as URLs (spaces are encoded first); any other value is
     * used directly as a file path.
     *
     * @param url The value of the system property osgi.install.area.
     * @return the distinct file based on the input value.
     * @throws MalformedURLException If the URL-based string is not a valid URL.
     * @throws URISyntaxException If the URL cannot be converted to a URI.
     */
    private static File convertUrlToFile(String url) throws MalformedURLException, URISyntaxException {
        // Spaces are encoded first because new URL accepts a raw space but toURI rejects it with
        // URISyntaxException.
        if (url.startsWith("file")) {
            String encoded = url.replace(" ", "%20");
            URL fileUrl = new URL(encoded);
            URI uri = fileUrl.toURI();
            // new File(URI) only accepts an absolute, hierarchical file URI without authority,
            // query or fragment.
            return new File(uri);
        } else {
            // Any value not starting with "file" is taken as a plain path.
            return new File(url);
        }
    }

    /**
     * Determines the parent of the parent of the provided directory and return the absolute path of the location.
     *
     * @param directory The child directory in question.
     * @return If the parent of the parent exists, return the absolute path of the location, else return null.
     */
    private static String getSecondParentAbsolutePath(File directory) {
        //Get the immediate parent of the provided directory.
        File firstParent = directory.getParentFile();

        //If no immediate parent is found, end.
        if (firstParent == null) {
            // getParentFile works on the path text alone. "/opt" has parent "/" but no second
            // parent, and the relative path "a" has no parent at all.
            return null;
        } else {
            //Get the parent's parent of the provided directory.
            File secondParent = firstParent.getParentFile();
            if (secondParent == null) {
                return null;
            } else {
                //Return the absolute path of the parent's parent.
                return secondParent.getAbsolutePath();
            }
        }
    }

    @Override
    public TypeRepository getTypeRepository() throws RepositoryException {
        // Both fields are set only in the constructors and never reassigned in this class.
        return typeRepository;
    }

    @Override
    public synchronized AnnotationTypeRepository getAnnotationTypeRepository() throws RepositoryException {
        return annotationTypeRepository;
    }

}
