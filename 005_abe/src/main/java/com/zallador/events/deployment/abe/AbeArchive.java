package com.zallador.events.deployment.abe;

import com.zallador.events.deployment.abe.acdl.AcdlComponentBuilder;
import com.zallador.events.deployment.abe.acdl.AnnotationTypeAsset;
import com.zallador.events.deployment.abe.acdl.DesAsset;
import com.zallador.events.deployment.abe.acdl.EventTypeAsset;
import com.zallador.events.deployment.abe.acdl.EventTypeInfoAsset;
import com.zallador.events.deployment.abe.messages.Messages;
import com.zallador.events.deployment.abe.util.Constants;
import com.zallador.events.deployment.abe.util.NameHelper;
import com.zallador.events.deployment.abe.util.ZipObject;
import com.zallador.events.type.EventType;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;
import com.zallador.events.type.repository.impl.TypeRepositoryImpl;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for packaging source projects into deployable assets.
 *
 */
public class AbeArchive {
    private static final Logger LOG = LoggerFactory.getLogger(AbeArchive.class);

    /**
     * Captured once at class load, so changing the log level later does not turn these debug
     * messages on or off.
     */
    private static final boolean IS_DEBUG_ENABLED = LOG.isDebugEnabled();

    /**
     * Written into the acdl as the runtime version. BUILD_VERSION is used only when the system
     * property "build.version" is unset.
     */
    private static final String RUNTIME_VERSION = "10.1";
    private static final String BUILD_VERSION = "10.1";

    /**
     * Helper class to store the computed file name and DesAsset object together based on the
     * assets in the repository.
     *
     */
    private static class FileInfo {
        /**
         * Null for event type info assets, whose content is held as text in the asset.
         * createZipArchive never reads this file for them.
         */
        private File file;
        private DesAsset asset;

        public FileInfo(File file, DesAsset asset) {
            this.file = file;
            this.asset = asset;
        }
    }

    /**
     * Entries accumulate for the lifetime of the instance, and nothing removes duplicates.
     * DesCompositeBuilder uses a fresh instance per build. Insertion order is the entry order of
     * both the zip and the acdl.
     */
    private List<FileInfo> fileInfoList = new ArrayList<>();

    /**
     * Creates asset archives from a given (valid) repository holding all assets for a project.
     *
     * @param projectName the name of the project (extracted from the repository path name).
     * @param repositories the repositories.
     * @param repositoryPathname the path name to the repository.
     * @param outputDirPathname an output directory that is used to store the archives.
     * @throws DesCompositeBuilderException
     */
    public void create(String projectName, Repositories repositories, String repositoryPathname,
            String outputDirPathname) throws DesCompositeBuilderException {
        try {
            TypeRepository typeRepository = repositories.getTypeRepository();

            // All assets must be collected before saveArchive, because both archives are built
            // from the same list. Infos come first, then event types, then annotation types.
            addEventTypeInfoToArchive(typeRepository);
            addEventTypeToArchive(repositoryPathname, typeRepository);
            addAnnotationTypeToArchive(repositories, repositoryPathname);

            saveArchive(projectName, outputDirPathname);

        } catch (RepositoryException e) {
            // Repository failures are wrapped, so callers only ever see
            // DesCompositeBuilderException.
            throw new DesCompositeBuilderException(e);
        }
    }

    /**
     * Packages a zip and acdl archive into a specified output directory for all the assets read
     * from the source project.
     *
     * @param projectName the name of the project.
     * @param outputDirPathname the name of the output directory.
     * @throws DesCompositeBuilderException
     */
    private void saveArchive(String projectName, String outputDirPathname)
            throws DesCompositeBuilderException {
        // zip
        createZipArchive(Paths.get(outputDirPathname, projectName + ".zip"));

        // acdl
        createAcdlArchive(Paths.get(outputDirPathname, projectName + ".acdl"));
    }

    /**
     * Helper method to add all annotation types from the annotation type repository to the archive.
     *
     * @param repositories the repositories
     * @param repositoryPathname the path name to the repository
     * @throws DesCompositeBuilderException
     * @throws RepositoryException
     */
    private void addAnnotationTypeToArchive(Repositories repositories, String repositoryPathname)
            throws RepositoryException, DesCompositeBuilderException {
        if (IS_DEBUG_ENABLED) {
            LOG.debug("Adding annotation type assets to archive...");
        }

        AnnotationTypeRepository annotationTypeRepository = repositories.getAnnotationTypeRepository();
        List<AnnotationType> annotationTypes = annotationTypeRepository.getAnnotationTypes();
        for (AnnotationType annotationType : annotationTypes) {
            // The replacement prefixes the separator with a backslash so that a Windows "\" is
            // taken literally by replaceAll and not as an escape.
            String name = annotationType.getName();

            // replace dots in name with File.separator
            String pathname = name.replaceAll("\\.", "\\" + File.separator);
            // For example, annotation "a.b.C" maps to <repo>/annotations/a/b/C.dx with "/" as
            // separator.
            String annotationTypeFileName = repositoryPathname + File.separator + "annotations"
                    + File.separator + pathname + ".dx";
            File file = new File(annotationTypeFileName);

            addToArchive(file, new AnnotationTypeAsset(annotationType));
        }

        if (IS_DEBUG_ENABLED) {
            LOG.debug("Finished adding annotation type assets to archive.");
        }
    }

    /**
     * Helper method to add all event types from the type repository to the archive.
     *
     * @param repositoryPathname
     * @param typeRepository the type repository
     * @throws RepositoryException
     * @throws DesCompositeBuilderException
     */
    private void addEventTypeToArchive(String repositoryPathname, TypeRepository typeRepository)
            throws RepositoryException, DesCompositeBuilderException {
        if (IS_DEBUG_ENABLED) {
            LOG.debug("Adding event type assets to archive...");
        }

        List<String> eventTypeNames = typeRepository.getEventTypeNames();
        for (String eventTypeName : eventTypeNames) {
            List<EventType> eventTypeVariants = typeRepository.getEventTypeVariants(eventTypeName);
            for (EventType eventTypeVariant : eventTypeVariants) {
                String fullyQualifiedName = eventTypeVariant.getFullyQualifiedName();
                String variantKey = eventTypeVariant.getVariantKey();
                // provide variantKey, too
                // replace dots in name with File.separator
                String pathname = fullyQualifiedName.replaceAll("\\.", "\\" + File.separator) + "_"
                        + variantKey;
                // Each variant has its own file. For example, type "a.b.Order" with variant key
                // "v1" maps to <repo>/eventtypes/a/b/Order_v1.dx.
                String eventTypeFileName = repositoryPathname + File.separator + "eventtypes"
                        + File.separator + pathname + ".dx";
                // Existence is not checked here. A missing file only fails later, when
                // createZipArchive reads it.
                File eventTypeVariantFile = new File(eventTypeFileName);

                addToArchive(eventTypeVariantFile, new EventTypeAsset(eventTypeVariant));
            }
        }

        if (IS_DEBUG_ENABLED) {
            LOG.debug("Finished adding event type assets to archive.");
        }
    }

    /**
     * Helper method to add all event type infos from the type repository to the archive.
     *
     * @param typeRepository the type repository
     * @throws DesCompositeBuilderException
     * @throws RepositoryException
     */
    private void addEventTypeInfoToArchive(TypeRepository typeRepository)
            throws DesCompositeBuilderException, RepositoryException {

        if (IS_DEBUG_ENABLED) {
            LOG.debug("Adding event type info assets to archive...");
        }

        for (String typeName : typeRepository.getEventTypeNames()) {
            EventTypeInfo eventTypeInfo = typeRepository.getEventTypeInfo(typeName);

            // The raw source text is only reachable through TypeRepositoryImpl, so any other
            // TypeRepository implementation ends in a ClassCastException here.
            String eventTypeInfoString = ((TypeRepositoryImpl) typeRepository)
                    .getEventTypeInfoSource(typeName);

            // There is no file because the content travels inside the asset as a string.
            addToArchive(null,
                    new EventTypeInfoAsset(NameHelper.getTypeInfoAssetName(eventTypeInfo),
                            eventTypeInfoString));
        }

        if (IS_DEBUG_ENABLED) {
            LOG.debug("Finished adding event type info assets to archive.");
        }
    }

    /**
     * Creates a zip archive from all assets of the project.
     *
     * @param path the path to the zip archive file.
     * @throws DesCompositeBuilderException
     */
    private void createZipArchive(Path path) throws DesCompositeBuilderException {
        if (IS_DEBUG_ENABLED) {
            LOG.debug("Creating zip archive '{}'...", path);
        }

        ZipObject zipObject = new ZipObject();

        for (FileInfo fileInfo : fileInfoList) {
            // create asset type + name
            String pathname = fileInfo.asset.getType().getType() + fileInfo.asset.getName();

            if (fileInfo.asset instanceof EventTypeInfoAsset) {
                EventTypeInfoAsset etiAsset = (EventTypeInfoAsset) fileInfo.asset;
                // Text content is stored as UTF-8 with no timestamp. File-backed entries below
                // keep the file's last-modified time.
                byte[] readAllBytes = etiAsset.getContent().getBytes(StandardCharsets.UTF_8);
                zipObject.putEntry(pathname, readAllBytes);
            } else {
                byte[] readAllBytes;
                try {
                    // The whole file is read into memory. A read failure aborts the entire build,
                    // and the message names both the source file and the target zip.
                    readAllBytes = Files.readAllBytes(fileInfo.file.toPath());
                } catch (IOException e) {
                    throw new DesCompositeBuilderException(
                            Messages.getMessage(
                                    "DEVABEE0002",
                                    fileInfo.file, path),
                            e);
                }

                zipObject.putEntry(pathname, readAllBytes, fileInfo.file.lastModified());
            }

            if (IS_DEBUG_ENABLED) {
                LOG.debug("Asset '{}' added to zip archive.", fileInfo.file);
            }
        }

        // create asset zip file in output folder
        try {
            // The output file is created only after every entry has been read, so a read failure
            // leaves no zip behind.
            FileOutputStream fileOutputStream = new FileOutputStream(path.toFile());
            zipObject.write(fileOutputStream);
        } catch (IOException e) {
            throw new DesCompositeBuilderException(e);
        }

        if (IS_DEBUG_ENABLED) {
            LOG.debug("Zip archive '{}' created.", path);
        }
    }

    /**
     * Creates an acdl archive from all assets of the project.
     *
     * @param path the path to the acdl archive file.
     * @throws DesCompositeBuilderException
     */
    private void createAcdlArchive(Path path) throws DesCompositeBuilderException {
        if (IS_DEBUG_ENABLED) {
            LOG.debug("Creating acdl archive '{}'...", path);
        }
        String fileName = path.getFileName().toString();
        // Strips the last extension, e.g. "proj.acdl" becomes "proj". saveArchive always appends
        // ".acdl", so a dot is present.
        String name = fileName.substring(0, fileName.lastIndexOf('.'));

        AcdlCompositeAsset compositeAsset = new AcdlCompositeAsset();
        compositeAsset.setName(name);
        compositeAsset.setDisplayName(name);
        compositeAsset.setRuntimeVersion(RUNTIME_VERSION);
        compositeAsset.setTargetNamespace(Constants.SAG_APPLICATION_NS_DES);

        // Created per call because SimpleDateFormat is not thread-safe. The pattern has no zone,
        // so the JVM default time zone applies. Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String date = dateFormat.format(new Date(System.currentTimeMillis()));

        // The "build.version" system property overrides the built-in default.
        compositeAsset.applyBuildDatum("build.version", System.getProperty("build.version", BUILD_VERSION));
        compositeAsset.applyBuildDatum("build.timestamp", date);

        AcdlComponentBuilder builder = new AcdlComponentBuilder();
        for (FileInfo fileInfo : fileInfoList) {
            // One component per collected asset, in the same order as the zip entries.
            AcdlAsset acdlAsset = builder.buildComponent(fileInfo.asset);
            compositeAsset.addAsset(acdlAsset);

            if (IS_DEBUG_ENABLED) {
                LOG.debug("Asset '{}' added to acdl archive.", fileInfo.asset.getName());
            }
        }

        AcdlManager manager = new AcdlManager();
        try {
            // Both failure kinds map to the same message. The zip has already been written when
            // this fails.
            manager.saveToFile(path.toString(), compositeAsset);
        } catch (IOException | JAXBException e) {
            throw new DesCompositeBuilderException(Messages.getMessage("DEVABEE0003"), e);
        }

        if (IS_DEBUG_ENABLED) {
            LOG.debug("Acdl archive '{}' created.", path);
        }
    }

    /**
     * Adds an asset with the (physical) representation (file) and business representation (des
     * asset) to the list of assets to be added to an archive.
     *
     * @param file the physical representation file of the asset
     * @param asset the business representation of the asset
     * @throws DesCompositeBuilderException
     */
    private void addToArchive(File file, DesAsset asset) throws DesCompositeBuilderException {
        // Accepts a null file and does not check for duplicates.
        fileInfoList.add(new FileInfo(file, asset));

        if (IS_DEBUG_ENABLED) {
            LOG.debug("Added asset '{}' to archive.", file);
        }
    }
}
