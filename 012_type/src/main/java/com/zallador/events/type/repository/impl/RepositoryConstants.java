package com.zallador.events.type.repository.impl;

/**
 * 
 * Contains definitions required to manage the type store.
 *
  */
public final class RepositoryConstants {

    // Extension used for definition files.
    public static final String DEFINITION_FILE_EXTENSION = ".dx";

    // Separator for package names where they form part of the type name.
    public static final String PACKAGE_NAME_SEPARATOR = ".";

    // Local names longer than this limit will be processed specially to shorten them.
    public static final int LONG_FILENAME_LIMIT = 200;

    /**
     * Private constructor to prevent instantiating this class.
     */
    private RepositoryConstants() {
    }

}
