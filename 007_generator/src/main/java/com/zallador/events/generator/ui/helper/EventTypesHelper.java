package com.zallador.events.generator.ui.helper;

import com.zallador.events.common.EventException;
import com.zallador.events.generator.messages.Messages;
import com.zallador.events.generator.ui.Activator;
import com.zallador.events.generator.ui.util.MessageDialogUtil;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods, helpers and cached elements related to {@link EventType}s.
 */
public final class EventTypesHelper {

  /**
   * This single shared provider looks up the repository on every call, so it uses whatever
   * repository is cached at that moment.
   */
  private static final TypeProvider TYPE_PROVIDER = new TypeProvider();

  /**
   * Both caches are filled on the first successful lookup. A failed lookup leaves them null, so
   * the next call tries again and shows the error dialog again.
   */
  private static TypeRepository typeRepo;

  private static TypeFactory typeFactory;

  private static final Logger log = LoggerFactory.getLogger(EventTypesHelper.class);

  private EventTypesHelper() {
    // Avoid class instances as this represents a helper class containing only static methods
  }

  /**
   * Returns list with names of all unique, publishable {@link EventType}s contained in the repository. On repository
   * error an empty list is returned.
   *
   * @return collection of name of event types.
   */
  public static List<String> getPublishableTypeNames() {
    return getEventTypeNamesFromRepo(true);
  }

  private static List<String> getEventTypeNamesFromRepo(boolean onlypublishable) {
    List<String> resultList = new ArrayList<String>();
    if (getTypeRepo() == null) {
      return resultList;
    }
    try {
      for (String eventTypeName : getTypeRepo().getEventTypeNames()) {
        EventTypeInfo eventTypeInfo = getTypeRepo().getEventTypeInfo(eventTypeName);
        // Not show ambiguous event types having same name but different versions
        if (eventTypeInfo.isUnique() && (!onlypublishable || eventTypeInfo.isPublishable())) {
          EventType uniqueEventType = getTypeRepo().getUniqueEventType(eventTypeName);
          resultList.add(uniqueEventType.getFullyQualifiedName());
        }
      }
    }
    catch (RepositoryException e) {
      log.error(Messages.getMessage("DEVDEGE0014"), e);
      MessageDialogUtil.openErrorWithDetails(null, Messages.getMessage("DEVDEGE0014"), e);
    }
    return resultList;
  }

  /**
   * Returns list with names of all unique {@link EventType}s contained in the repository. On repository error an empty
   * list is returned.
   *
   * @return collection of name of event types.
   */
  public static List<String> getAvailableTypeNames() {

    return getEventTypeNamesFromRepo(false);
  }

  /**
   * Returns the type descriptor for the given type name.
   *
   * @param eventTypeName
   *          qualified name of the type.
   * @return descriptor of the type, <code>null</code> if the type name cannot be resolved.
   */
  public static TypeDescriptor getEventTypeDescriptor(String eventTypeName) {
    TypeDescriptor typeDescriptor = null;
    TypeRepository repo = getTypeRepo();
    TypeFactory factory = getTypeFactory();
    // Returns null when either the repository or the factory is unavailable. Each getter has
    // already reported its own error.
    if (repo == null || factory == null) {
      return typeDescriptor;
    }

    try {

      EventType uniqueEventType = repo.getUniqueEventType(eventTypeName);
      typeDescriptor = factory.getTypeDescriptorFactory().eventType(uniqueEventType);

    } catch (RepositoryException e) {

      // The exception is only printed, and the method returns null.
      e.printStackTrace();

    }
    return typeDescriptor;

  }

  /**
   * Returns the (cached) type repository, or <code>null</code> if there is no connection.
   *
   * @return type repository.
   */
  public static synchronized TypeRepository getTypeRepo() {

    if (typeRepo == null) {
      Repositories repos = Activator.getService(Repositories.class);
      if (repos != null) {
        try {
          typeRepo = repos.getTypeRepository();
        }
        catch (RepositoryException e) {
          log.error(Messages.getMessage("DEVDEGE0013"), e);
          MessageDialogUtil.openErrorWithDetails(null, Messages.getMessage("DEVDEGE0013"), e);
        }
      }
      else {
        log.error(Messages.getMessage("DEVDEGE0013"));
        MessageDialogUtil.openError(null, Messages.getMessage("DEVDEGE0013"));
      }
    }

    return typeRepo;
  }

  /**
   * Returns the (cached) type factory, or <code>null</code> if there is no connection.
   *
   * @return type factory.
   */
  public static synchronized TypeFactory getTypeFactory() {

    if (typeFactory == null) {
      typeFactory = Activator.getService(TypeFactory.class);
      if (typeFactory == null) {
        log.error(Messages.getMessage("DEVDEGE0013"));
        MessageDialogUtil.openError(null, Messages.getMessage("DEVDEGE0013"));
      }
    }

    return typeFactory;
  }

  /**
   * The setters replace the cached values. Passing null makes the next getter call look up the
   * service again.
   */
  public static synchronized void setTypeRepo(TypeRepository typeRepo) {

    EventTypesHelper.typeRepo = typeRepo;
  }

  public static synchronized void setTypeFactory(TypeFactory typeFactory) {

    EventTypesHelper.typeFactory = typeFactory;
  }

  /**
   * Returns a static event type provider.
   *
   * @return current event type provider.
   */
  public static EventTypeProvider getEventTypeProvider() {

    return TYPE_PROVIDER;
  }

  /**
   * Event type provider resolving types through the type repository.
   */
  private static class TypeProvider implements EventTypeProvider {

    @Override
    public EventType getEventTypeByName(String name, String variantKey) throws EventException {

      try {

        // A null variant key means the unique type with this name. Otherwise the given variant is
        // looked up. This needs an available repository, because getTypeRepo can return null.
        if (variantKey == null) {

          return getTypeRepo().getUniqueEventType(name);
        }
        return getTypeRepo().getEventType(name, variantKey);

      }
      catch (RepositoryException e) {

        // Repository errors are wrapped, so callers of the provider only handle EventException.
        throw new EventException(e);
      }

    }
  }
}
