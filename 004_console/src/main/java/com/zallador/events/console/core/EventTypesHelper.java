package com.zallador.events.console.core;

import com.zallador.events.console.Activator;
import com.zallador.events.console.dialog.error.MessageDialogUtil;
import com.zallador.events.console.messages.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for getting the event types from the type repository. The type
 * repository is looked up once and kept.
 */
public final class EventTypesHelper {
  private static final Logger log = LoggerFactory.getLogger(EventTypesHelper.class);

  /**
   * Stays null until a lookup succeeds, so a failed lookup is tried again on the next call.
   * setTypeRepo replaces it directly, without that lookup.
   */
  private static TypeRepository typeRepo;

  /**
   * Private Constructor.
   */
  private EventTypesHelper() {
    // Do nothing
  }

  /**
   * Returns the fully qualified names of all unique and publishable Event Types.
   *
   * @return a List of the fully qualified Event Type names.
   */
  public static List<String> getAllTypes() {
    // The lookup is synchronized so that concurrent first calls ask the service for the repository
    // only once.
    initTypeRepo();
    final List<String> resultList = new LinkedList<>();
    // When the repository cannot be obtained, the error has already been logged and shown, and an
    // empty list is returned.
    if (typeRepo == null) {
      return resultList;
    }

    try {
      for (final String eventTypeName : typeRepo.getEventTypeNames()) {
        final EventTypeInfo eventTypeInfo = typeRepo.getEventTypeInfo(eventTypeName);
        // Types that are not both unique and publishable are skipped without a log entry.
        if (eventTypeInfo.isUnique() && eventTypeInfo.isPublishable()) {
          final EventType uniqueEventType = typeRepo.getUniqueEventType(eventTypeName);

          if (uniqueEventType != null) {
            resultList.add(uniqueEventType.getFullyQualifiedName());
          } else {
            log.error(Messages.getMessage("DEVDECOE0033", eventTypeName));
          }
        }
        
      }
    } catch (final RepositoryException e) {
      // A repository failure ends the loop early, and the names collected up to that point are
      // still returned.
      log.error(Messages.getMessage("DEVDECOE0034"), e);
      MessageDialogUtil.openErrorWithDetails(null, "DEVDECOE0034", e); //$NON-NLS-1$
    }

    return resultList;
  }

  private static synchronized void initTypeRepo() {
    if (typeRepo == null) {
      final Repositories repos = Activator.getService(Repositories.class);
      try {
        typeRepo = repos.getTypeRepository();
      } catch (final RepositoryException e) {
        log.error(Messages.getMessage("DEVDECOE0035"), e);
        MessageDialogUtil.openErrorWithDetails(null, "DEVDECOE0035", e); //$NON-NLS-1$
      }
    }
  }

  /**
   * Sets the Type Repository.
   *
   * @param typeRepo
   *          The typeRepo to set.
   */
  public static void setTypeRepo(final TypeRepository typeRepo) {
    EventTypesHelper.typeRepo = typeRepo;
  }
}
