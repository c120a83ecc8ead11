package com.zallador.events.type.repository.parser.impl;

import com.zallador.events.api.impl.EventTypeReferenceImpl;
import com.zallador.events.api.impl.FieldTypeParser;
import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.impl.EventTypeProviderImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation of the field type parser works with repositories. Field types which carry an event type
 * may be resolved immediately if the event type is found in the repositories, but also the other possibility
 * is supported (deferred resolution to later).<br>
 * <br>While this parser is used for a single parsing operation (which may be a single field type string)
 * only, the repositories remain open for further use even after the parser has finished its work.
 * We operate on a {@link EventTypeProviderImpl} here.
 */
public class RepoFieldTypeParser extends FieldTypeParser {


	// ==============================================================================================================
	// FIELDS

	/**
	 * Controls event type resolution: if {@code true}, resolution is attempted and no event type reference
	 * is created immediately, if helpful.
	 */
	private boolean resolveEventTypes;

  /**
   * The repositories to work with.
   */
  private Repositories repositories;

  private static final Logger logger = LoggerFactory.getLogger(RepoFieldTypeParser.class);

  /**
   * Constructor.
   *
   * @param repositories This defines the repositories.
   * @param typeFactory The type factory.
   */
  public RepoFieldTypeParser(Repositories repositories, TypeFactory typeFactory) {
    // The same repositories back the provider passed to the base class. That provider is also
    // handed to every reference created here, for later resolution.
    super(new EventTypeProviderImpl(repositories), typeFactory);
    this.repositories = repositories;
  }

  // ==============================================================================================================
  // IMPLEMENTATION

  @Override
  protected TypeDescriptor getEventTypeTypeDescriptor(String qname, String variantKey) throws EventException {
		EventType ev = null;
		// Without resolution a reference is always created. With resolution, a type that is found
		// has its variant checked, and a type that is not found falls back to a reference.
		if (resolveEventTypes)
			ev = getEventType(qname, variantKey);
		if (null == ev)
    	ev = createEventTypeReference(qname, variantKey);
		else
			checkOnCorrectVariant(variantKey, ev);
    return tf.getTypeDescriptorFactory().eventType(ev);
  }

  /**
   * Create an event type reference or load the event type info, if {@link #resolveEventTypes} is set.
   * @param qname the qualified name of the event type
   * @return the event type, possibly fully resolved, if {@link #resolveEventTypes} is set.
   * @throws EventException Parsing issues.
   */
  private EventType createEventTypeReference(String qname, String variantKey) throws EventException {
  	EventTypeInfo typeInfo;
		// Reached only when direct lookup returned nothing. The type info is then loaded from the
		// type repository, and a RepositoryException is wrapped as EventException.
		if (resolveEventTypes) {
			try {
				typeInfo = repositories.getTypeRepository().getEventTypeInfo(qname);
			} catch (RepositoryException e) {
				throw new EventException(e);
			}
			// The unique flag is true only when no variant key is given; "v1" gives false. This
			// overrides the value stored in the repository.
			typeInfo = typeInfo.toBuilder().setUnique(variantKey == null).build();
		} else {
			typeInfo = tf.getEventTypeInfoBuilder().setQualifiedName(qname).setUnique(variantKey == null).build();
		}
    return new EventTypeReferenceImpl(typeInfo, variantKey, eventTypeProvider);
  }

	/**
	 * @see FieldTypeParser#parse(String).
	 */
  public TypeDescriptor parse(String input, boolean resolveEventTypes) throws EventException {
    logger.debug("field type parser input:\n{}", input);
    // Must be set before super.parse, because the callbacks read it during parsing. It stays set
    // on this instance for later calls.
    this.resolveEventTypes = resolveEventTypes;
    return super.parse(input);
  }
}
