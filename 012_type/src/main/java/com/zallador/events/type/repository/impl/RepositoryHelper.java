package com.zallador.events.type.repository.impl;

/**
 * Contains definitions required to uniquely identify a file in the repository.
 *
  */
public final class RepositoryHelper {

    /**
     * Identifier for the timestamps in object definitions files.
     */
    public static final String TIMESTAMP = "Timestamp";

    /**
     * Identifier for the event ID in object definition files.
     */
    public static final String EVENT_ID = "EventId";

    /**
     * Identifier for the event time in object definition files.
     */
    public static final String EVENT_TIME = "EventTime";

    /**
     * Private constructor to prevent instantiating this class.
     */
    private RepositoryHelper() {

    }

}
