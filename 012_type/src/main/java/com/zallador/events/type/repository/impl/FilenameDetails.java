package com.zallador.events.type.repository.impl;

import com.zallador.events.api.impl.Crc64;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * 
 * This class encapsulates the logic to translate type names into file locations.
 * 
 * Given a valid type name, the instances provide the following details:
 * 
 * <li><b>Type Name:</b> The full type name eg “com.zallador.common.CustomerId”
 * 
 * <li><b>Package Name:</b> The package portion of the name eg “com.zallador.common”
 * 
 * <li><b>Local Name:</b> The local portion of the name eg “CustomerId”
 * 
 * <li><b>Filename:</b> The file for the given type, resolved against the repository location. It is built from the
 * package portion in lower case with '.' replaced by '/', followed by the local name (or a checksum of it in the long
 * name case), the key and the file extension.
 * 
 */
public class FilenameDetails {

    private String typeName;

    private String packageName;
    private String localName;
    private String reducedLocalName;

    private Path folderPath;
    private Path repoLocation;

    /**
     * Create a new file name details based on the given type name and provide the calculations to enable type names to
     * be translated into file names.
     *
     * @param typeName type name for which filename details is needed
     * @param repoLocation the current repository location
     */
    public FilenameDetails(String typeName, Path repoLocation) {

        this.typeName = typeName;
        this.repoLocation = repoLocation;

        // Extract the relevant details.
        this.packageName = extractPackage(typeName);
        this.localName = extractLocalName(typeName);
        // Computed once. It equals localName unless the name is longer than LONG_FILENAME_LIMIT,
        // so short names keep readable file names.
        this.reducedLocalName = reduceLongName(this.localName);

    }

    /**
     * Get the type name for which this object provides details on filenames.
     *
     * @return The full name of the Type eg "com.zallador.common.CustomerId"
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Checks if is long name it checks only the local name.
     *
     * @return true, if  the local name is longer than RepositoryConstants.LONG_FILENAME_LIMIT , false otherwise.
     */
    public boolean isLongName() {
        // Tests the unreduced name with the same strict comparison as reduceLongName: 200
        // characters is not long, 201 is.
        return this.localName.length() > RepositoryConstants.LONG_FILENAME_LIMIT;
    }

    /**
     * Get the local portion of the name eg "CustomerId".
     *
     * @return the local name
     */
    public String getLocalname() {
        return localName;
    }

    /**
     * Get the package portion of the name eg "com.zallador.common".
     *
     * @return the package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Get the local portion of the name that has been reduced due to its length. See <code>getFilePath</code>.
     *
     * @return the reduced local name
     */
    public String getReducedLocalname() {
        return reducedLocalName;
    }

    /**
     * Get the folder holding the files of this type, resolved against the repository location.
     *
     * @return the folder path
     */
    public Path getFolderPath() {
        // Computed on the first call and kept, since the names and repoLocation do not change
        // after construction.
        if (folderPath == null) {
            // Uses the full local name, not the reduced one, then drops it with getParent, so the
            // folder is the lower-cased package directories. Example:
            // "com.zallador.common.CustomerId" under /repo gives /repo/com/zallador/common; a name
            // without a package gives the repository location itself.
            folderPath = repoLocation.resolve(Paths.get(normalizeTypeName(packageName, localName).replace('.', '/')))
                    .getParent();
        }
        return folderPath;
    }

    /**
     * Get the full filepath for the given key and file extension. Information on the key can be obtained from
     * {@link RepositoryHelper}.
     * <p>
     * The filepath will be packages/LocalName_key.ext where packages is the package portion in lower case with
     * “.” replaced with '/'. LocalName is the (possibly reduced) portion of the full name that is not packages.
     *
     * @param key the key to use e.g JSON
     * @param fileExtension the extension of the file with a leading '.'.
     * @return the file path resolved against the repository location
     */
    public Path getFilePath(String key, String fileExtension) {
        String fileName;

        fileName = normalizeTypeName(packageName, reducedLocalName);

        // The separator joined in by normalizeTypeName is also '.', so this turns every package
        // level into a directory while the local name stays the file name.
        fileName = fileName.replace(".", "/");

        // No dot is added before the extension, so fileExtension must carry it. Example: key
        // "JSON" and ".dx" give /repo/com/zallador/common/CustomerId_JSON.dx.
        Path path = repoLocation.resolve(fileName + "_" + key + fileExtension);

        return path;
    }

    private String extractLocalName(String fullyQualifiedName) {

        String localTypeName = fullyQualifiedName;
        // A name without a dot is wholly local and the package stays empty. A trailing dot gives
        // an empty local name.
        int lastIndexOfPoint = fullyQualifiedName.lastIndexOf('.');

        if (lastIndexOfPoint != -1)
            localTypeName = fullyQualifiedName.substring(lastIndexOfPoint + 1);

        return localTypeName;
    }

    private String extractPackage(String fullyQualifiedName) {
        String packageName = "";
        int lastIndexOfPoint = fullyQualifiedName.lastIndexOf('.');

        if (lastIndexOfPoint != -1)
            packageName = fullyQualifiedName.substring(0, lastIndexOfPoint);

        return packageName;
    }

    /**
     * Reduce the local name to produce a value that will make it a valid portion of a filename.
     * <p>
     * Names longer than RepositoryConstants.LONG_FILENAME_LIMIT are replaced by their CRC64 checksum; shorter names
     * are returned unchanged.
     *
     * @param localName name to reduce.
     * @return the reduced local name.
     */
    private String reduceLongName(String localName) {
        String shortLocalName;
        if (localName.length() > RepositoryConstants.LONG_FILENAME_LIMIT) {
            Crc64 crc64 = new Crc64();
            crc64.addItemToChecksum(localName);

            shortLocalName = crc64.getChecksum();
        } else {
            shortLocalName = localName;
        }

        return shortLocalName;
    }

    private String normalizeTypeName(String packageName, String localName) {
        String normalizeTypeName;

        // With an empty package no separator is added, so the file sits directly under the
        // repository location.
        if (packageName.isEmpty()) {
            normalizeTypeName = localName;
        } else {
            // Locale.US keeps the lower-casing independent of the default locale. Only the package
            // is lower-cased; the local name keeps its case.
            normalizeTypeName = packageName.toLowerCase(Locale.US) + RepositoryConstants.PACKAGE_NAME_SEPARATOR
                    + localName;
        }

        return normalizeTypeName;
    }
}
