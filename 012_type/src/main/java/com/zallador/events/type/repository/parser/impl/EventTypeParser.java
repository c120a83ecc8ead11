package com.zallador.events.type.repository.parser.impl;

import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeBuilder;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.FieldDefinitionBuilder;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.annotation.Annotation;
import com.zallador.events.type.annotation.AnnotationBuilder;
import com.zallador.events.type.annotation.AnnotationFieldDefinition;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.info.EventTypeInfo;
import com.zallador.events.type.repository.AnnotationTypeRepository;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.impl.EventTypeProviderImpl;
import com.zallador.events.type.repository.messages.impl.Messages;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser to read event type definitions.
 * <p>
 * Example of a simple type definition
 * 
 * <code>
 * ApiCallEvent {
 *  timestamp        DateTime,
 *  httpStatusCode   Int64,
 *  url              String
 * }
 * </code>
 * 
 * An example of a simple definition with annotations
 * 
 * <code>
 * ApiCallEvent {
 *   @@A.Timestamp { }
 *    timestamp       DateTime,
 *   
 *    @@A.unsigned-long { }
 *    httpStatusCode  Int64,
 * 
 *    @A.eventId{ isTrusted false }
 *    @A.eventId{ isTrusted true } 
 *    url            String
 * }
 * </code>
 * 
 * In addition complex types have to be defined first to be referenced later on. Field types can be Any, Pattern,
 * Complex or simple Predefined/Base types. Modifiers can be added to the type too.
 */
public class EventTypeParser {

	private final static Logger log = LoggerFactory.getLogger(EventTypeParser.class);

	// CheckStyle:OFF, javadoc comments not for constants needed
	// Terminals
	private final static String ID = "ID";
	private final static String STRING = "STRING";

	// non terminals or rules or token definitions
	private final static String EVENT_TYPE_QUALIFIED_NAME = "EventTypeQualifiedName";
	private final static String ANNOTATION_QUALIFIED_NAME = "AnnotationQualifiedName";
	private final static String ANNOTATIONS = "Annotations";
	private final static String FIELD_DEF = "FieldDef";
	private final static String FIELDTYPE = "FIELDTYPE";
	private final static String EVENT_TYPE = "EventType";
	private final static String ANNOTATION = "Annotation";
	private final static String ANNOTATION_PARAMETER_LIST = "AnnotationParameterList";
	private final static String WHITESPACE_TOKEN_DEFINITION = "WS";

	// Other
	private final static int INDENTATIONCHARS = 4; // number of chars/level for log indentation
	// CheckStyle:ON, javadoc comments not for constants needed
	private static Map<String, Class<? extends AbstractEventHandler>> eventHandlerMap = new HashMap<String, Class<? extends AbstractEventHandler>>();
	static {
		// Mapping from rule name to the responsible rule handler for it
		eventHandlerMap.put(EVENT_TYPE, EventTypeHandler.class);
		eventHandlerMap.put(FIELD_DEF, FieldDefHandler.class);
		eventHandlerMap.put(ANNOTATIONS, AnnotationsHandler.class);
		eventHandlerMap.put(ANNOTATION, AnnotationHandler.class);
		eventHandlerMap.put(ANNOTATION_PARAMETER_LIST, AnnotationParameterListHandler.class);
	}
	private EventTypeRexParser parser;
	private GenericHandler genericEventHandler;
	private Repositories repositories;
	private TypeFactory typeFactory;

	/**
	 * Construct the object to control parsing.
	 * 
	 * @param repositories
	 *            includes meta data from which field types are derived (also from
	 *            builtin type included)
	 * @param typeFactory
	 *            to create the necessary objects which are created during parsing
	 */
	public EventTypeParser(Repositories repositories, TypeFactory typeFactory) {
		super();
		this.repositories = repositories;
		this.typeFactory = typeFactory;
	}

	/**
	 * Parse the given input and return the build event type.
	 * <p>
	 * This method will try to resolve subtypes of this type. If type information
	 * could not be derived for these meta data from repository, an error is
	 * typically logged.
	 * 
	 * @param input
	 *            to be parsed
	 * @return type if parsing was successful
	 */
	public EventType parse(String input) {
		return parse(input, true, false);
	}

	/**
	 * Parses the given input and returns the build event type. If resolveNestedTypes is true, then this method will
	 * typically log an error if type information could nor be derived for these meta data from repository.
	 * 
	 * @param input
	 *            to be parsed
	 * @param resolveNestedTypes
	 *            if true, the parser tries to retrieve meta data for all nested complex field types; If false, then only
	 *            name based type info is used (less overhead)
	 * @return type if parsing was successful
	 */
	public EventType parse(String input, boolean resolveNestedTypes) {
		return parse(input, resolveNestedTypes, false);
	}

	/**
	 * Parse the given input and return the build event type. If resolveNestedTypes is true, then this method will
	 * typically log an error if type information could nor be derived for these meta data from repository. If
	 * isAbortedByFirstError is true, then parsing is aborted at the first error.
	 * <p>
	 * This method is typically called for event type definitions.
	 * 
	 * @param source
	 *            to be parsed
	 * @param resolveNestedTypes
	 *            if true, the parser tries to retrieve meta data for all nested complex field types; If false, then
	 *            only name based type info is used (less overhead)
	 * @param isAbortedByFirstError
	 *            if true, then parsing stops at the first error and null is returned
	 * @return type if parsing was successful
	 */
	public EventType parse(String source, boolean resolveNestedTypes, boolean isAbortedByFirstError) {
		// Each call creates a new GenericHandler and rex parser. Messages and flags from an
		// earlier parse are discarded, and the getters below report only the latest parse.
		reset(source);
		// The flags are set after reset() because reset() replaces the handler that holds them.
		genericEventHandler.setIsAbortedByFirstError(isAbortedByFirstError);
		genericEventHandler.setResolveNestedTypes(resolveNestedTypes);
		try {
			parser.parse_EventType();
			// Any recorded ERROR message makes the result null even if the parser itself finished.
			// Warnings and infos do not.
			if (hasErrors()) {
				return null; // errors were already logged earlier
			} else {
				// This uses the handler of the first EventType rule that was started. If none
				// exists, InternalError is thrown, and being an Error it is not caught by the
				// blocks below.
				EventTypeHandler eventTypeHandler = (EventTypeHandler) getEventHandlerOfUsedRules(EVENT_TYPE);
				EventTypeBuilder tb = eventTypeHandler.eventTypeBuilder;
				EventTypeInfo typeInfo = repositories.getTypeRepository().getEventTypeInfo(tb.getFullyQualifiedName());
				tb.setEventTypeInfo(typeInfo);
				tb.setEventTypeProvider(new EventTypeProviderImpl(repositories));
				return tb.build();
			}
		} catch (AbortError e) {
			log.error(Messages.getMessage("DEVDRE0034"), e);
			return null;
		} catch (Exception e) {
			log.error(Messages.getMessage("DEVDRE0035"), e);
			// The exception is recorded as a message. In abort mode that recording itself throws
			// AbortError again, which is ignored here.
			try {
				genericEventHandler.addMessage(e);
			} catch (AbortError abort) {
				// message is already recorded; parsing stops here anyway
			}
			return null;
		}
	}

	private void reset(String source) {
		genericEventHandler = new GenericHandler(source, eventHandlerMap, repositories, typeFactory);
		parser = new EventTypeRexParser(source, genericEventHandler);
	}

	/**
	 * Rule EventType (Handler).
	 * 
	 * 
	 */
	public static class EventTypeHandler extends AbstractEventHandler {

		private EventTypeBuilder eventTypeBuilder;

		public EventTypeHandler(GenericHandler genericHandler) {
			super(genericHandler);
			eventTypeBuilder = genericHandler.getTypeFactory().getEventTypeBuilder();
		}

		@Override
		public void endNonterminal(String name, int end) {
			try {
				if (EVENT_TYPE_QUALIFIED_NAME.equals(name))
					eventTypeBuilder.setQualifiedName(removeWhitespaces(extractId(end)));
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDRE0033", "endNonterminal"), e);
				addMessage(e);
			}
		}

		@Override
		public String toString() {
			return super.toString() + ": " + eventTypeBuilder.getFullyQualifiedName();
		}
	}

	/**
	 * Rule FieldDef (Handler).
	 * 
	 * 
	 */
	private static class FieldDefHandler extends AbstractEventHandler {

		private String id;
		public FieldDefinitionBuilder fieldDefinitionBuilder;

		public FieldDefHandler(GenericHandler genericHandler) {
			super(genericHandler);
			TypeFactory tf = genericHandler.getTypeFactory();
			fieldDefinitionBuilder = tf.getFieldDefinitionBuilder();
		}

		@Override
		public void endNonterminal(String name, int end) {
			try {
				if (FIELD_DEF.equals(name)) {
					EventTypeHandler eventTypeHandler = (EventTypeHandler) getParentEventHandler();
					eventTypeHandler.eventTypeBuilder.addFieldDefinition(fieldDefinitionBuilder.build());
				}
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDRE0033", "endNonterminal"), e);
				addMessage(e);
			}
		}

		@Override
		public void terminal(String name, int begin, int end) {
			try {
				if (ID.equals(name)) {
					String fieldName = super.extractId(begin, end);
					EventTypeHandler eventTypeHandler = (EventTypeHandler) getParentEventHandler();
					FieldDefinition fieldDefinition = eventTypeHandler.eventTypeBuilder.getField(fieldName);
					// A duplicate field name is recorded as an error but parsing continues. The
					// name is still set, and parse() returns null because an error exists.
					if (fieldDefinition != null) { // error - field is already defined
						addMessage(new SemanticalException(Messages.getMessage("DEVDRE0003",
								fieldName)));
					}
					fieldDefinitionBuilder.setName(fieldName);
				} else if (FIELDTYPE.equals(name)) {
					String fieldType = super.extractId(begin, end);
					
					// Must be the right type parser!
					RepoFieldTypeParser parser = super.getGenericHandler().getFieldTypeParser();
					
					// With resolveNestedTypes false, the field type parser is asked for name-based
					// type info only.
					TypeDescriptor td = parser.parse(fieldType, super.getGenericHandler().resolveNestedTypes);
					fieldDefinitionBuilder.setType(td);
				}
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDRE0033", "terminal"), e);
				addMessage(e);
			}
		}

		@Override
		public String toString() {
			return super.toString() + ": " + id + " : " + fieldDefinitionBuilder.getType();
		}

	}

	/**
	 * Rule Annotations (Handler).
	 * 
	 * 
	 */
	private static class AnnotationsHandler extends AbstractEventHandler {

		public AnnotationsHandler(GenericHandler genericHandler) {
			super(genericHandler);
		}

		@Override
		public void endNonterminal(String name, int end) {
			String message = Messages.getMessage("DEVDRE0033", "endNonterminal");
			try {
				if (ANNOTATIONS.equals(name)) {
					List<AbstractEventHandler> annotationHandlers = getChildrenEventHandlers(AnnotationHandler.class);
					AbstractEventHandler parentEventHandler = getParentEventHandler();
					if (annotationHandlers.isEmpty() == false) {
						// The annotations go to the field being defined when this Annotations rule
						// lies inside a FieldDef rule, and to the event type otherwise. The parent
						// handler is cast accordingly.
						boolean inFieldDefRule = inRule(FIELD_DEF);
						for (AbstractEventHandler handler : annotationHandlers) {
							// A null builder means the annotation type was not found. That error
							// is already recorded, so the annotation is skipped.
							if (((AnnotationHandler) handler).annotationBuilder == null)
								continue;
							Annotation annotation = ((AnnotationHandler) handler).annotationBuilder.build();
							if (parentEventHandler == null) {
								throw new InternalError("Invalid parent event handler from current handler "
										+ getHandlerName());
							}
							try {
								if (inFieldDefRule) {
									FieldDefHandler fieldDefHandler = (FieldDefHandler) parentEventHandler;
									fieldDefHandler.fieldDefinitionBuilder.addAnnotation(annotation);
								} else {
									EventTypeHandler eventTypeHandler = (EventTypeHandler) parentEventHandler;
									eventTypeHandler.eventTypeBuilder.addAnnotation(annotation);
								}
							} catch (Exception e) {
								log.error(message, e);
								// The error is located at the annotation handler's second
								// collected token. If the handler collected fewer than two tokens,
								// the get fails and the outer catch records the error at the last
								// token instead.
								addMessage(e, handler.getTokenList().get(1));
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(message, e);
				addMessage(e);
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			List<AbstractEventHandler> annotationHandlers = getChildrenEventHandlers(AnnotationHandler.class);
			for (AbstractEventHandler handler : annotationHandlers)
				sb.append(handler);
			return super.toString() + ": " + sb.toString();
		}
	}

	/**
	 * Rule Annotation (Handler).
	 * 
	 * 
	 */
	private static class AnnotationHandler extends AbstractEventHandler {
		private AnnotationTypeRepository annotationTypeRepository;
		private AnnotationBuilder annotationBuilder;

		public AnnotationHandler(GenericHandler genericHandler) {
			super(genericHandler);
			try {
				annotationTypeRepository = getRepositories().getAnnotationTypeRepository();
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDRE0033", "AnnontationHandler"), e);
				super.addMessage(e);
			}
		}

		@Override
		public void endNonterminal(String name, int end) {
			try {
				if (ANNOTATION_QUALIFIED_NAME.equals(name)) { // find annotation type to create builder
					// When the repository could not be obtained, that error was recorded in the
					// constructor and annotation names are not resolved.
					if (annotationTypeRepository != null) {
						// Whitespace is removed before lookup, so "A . x" is looked up as "A.x".
						String token = removeWhitespaces(extractId(end));
						AnnotationType annotationType = annotationTypeRepository.getAnnotationType(token);
						if (annotationType == null) {  // error - annotation type not found
							super.addMessage(new SemanticalException(Messages.getMessage("DEVDRE0007", token)));
						} else {
							annotationBuilder = annotationType.createAnnotationBuilder();
						}
					}
				}
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDRE0033", "endNonterminal"), e);
				super.addMessage(e);
			}
		}

		@Override
		public void terminal(String name, int begin, int end) {
			String token = super.extractId(begin, end);

			try {
				if (STRING.equals(name)) {
					if (annotationBuilder != null) {
						// A value without field name is only allowed for annotation types with exactly 1 field.
						AnnotationType annotationType = annotationBuilder.getAnnotationType();
						if (annotationType.getFieldNames().size() > 1)
							super.addMessage(new SemanticalException(Messages.getMessage("DEVDRE0008",
									annotationType.getName())));
						else if (annotationType.getFieldNames().isEmpty())
							super.addMessage(new SemanticalException(Messages.getMessage("DEVDRE0009",
									annotationType.getName())));
						else {
							// Annotation contains exactly 1 field definition. We don't have to care about the name of the field,
							// ie. it may be "baseType" or whatever, but we care about the type!
							// We have to convert from string to the annotation type
							// Just take the field name, since there is only one
							Iterator<String> iterator = annotationType.getFieldNames().iterator();
							String annotationFieldName = iterator.next();
							AnnotationFieldType type = annotationType.getFieldDefinition(annotationFieldName).getType();
							// The surrounding quotes are stripped before conversion. Example: the
							// token "\"true\"" becomes "true".
							Object annotationObject = getAnnotationObject(type, token.substring(1, token.length() - 1));
							annotationBuilder.setValue(annotationFieldName, annotationObject);
						}
					}
				}
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDRE0033", "terminal"), e);
				addMessage(e);
			}
		}

		@Override
		public String toString() {
			return super.toString() + ": "
					+ (annotationBuilder != null ?
							annotationBuilder.getAnnotationType().getName() : "");
		}

	}

	/**
	 * Rule AnnotationParameterList (Handler). Example, isTrusted true
	 * 
	 * 
	 */
	private static class AnnotationParameterListHandler extends AbstractEventHandler {
		private String id; // annotation field name (e.g. isTrusted)
		private AnnotationBuilder annotationBuilder;

		public AnnotationParameterListHandler(GenericHandler genericHandler) {
			super(genericHandler);
		}

		@Override
		public void startNonterminal(String name, int begin) {
			// The builder is taken from the parent AnnotationHandler at the start of the list. It
			// was set when the AnnotationQualifiedName ended, so it is null for an unknown
			// annotation type, and then every value in the list is skipped.
			if (ANNOTATION_PARAMETER_LIST.equals(name)) { // set the annotation builder instance first
				AnnotationHandler handler = (AnnotationHandler) getParentEventHandler();
				annotationBuilder = handler.annotationBuilder;
			}
		}

		@Override
		public void terminal(String name, int begin, int end) {
			try {
				if (ID.equals(name)) {
					// The field name is kept for the STRING terminal that follows it in the same
					// parameter list.
					id = super.extractId(begin, end);
					if (annotationBuilder != null) {
						// ID value of, e.g., isTrusted false or source producer is the field name
						AnnotationType annotationType = annotationBuilder.getAnnotationType();

						if (annotationType.getFieldNames().isEmpty()) {
							addMessage(new SemanticalException(Messages.getMessage(
									"DEVDRE0011", id, annotationType.getName())));
						} else {
							AnnotationFieldDefinition afd = annotationType.getFieldDefinition(id);
							if (afd == null) {
								addMessage(new SemanticalException(Messages.getMessage(
										"DEVDRE0012", id,
										annotationType.getName())));
							}
						}
					}
				} else if (STRING.equals(name)) {
					if (annotationBuilder != null) {
						String token = super.extractId(begin, end);
						AnnotationType annotationType = annotationBuilder.getAnnotationType();
						// An unknown field name was already reported for the preceding ID. Here
						// its value is silently skipped.
						AnnotationFieldDefinition afd = annotationType.getFieldDefinition(id);
						if (afd != null) {
							String pureString = token.substring(1, token.length() - 1);
							// We have to convert from string to the annotation type
							Object annotationObject =
									getAnnotationObject(annotationType.getFieldDefinition(id).getType(), pureString);
							if (annotationObject != null) {
								annotationBuilder.setValue(id, annotationObject);
							}
						}
					}
				}
			} catch (Exception e) {
				log.error(Messages.getMessage("DEVDRE0033", "terminal"), e);
				addMessage(e);
			}
		}

		@Override
		public String toString() {
			return super.toString() + ": " + ((annotationBuilder != null ? annotationBuilder.toString() : ""));
		}
	}

	/**
	 * Is the generic event handler which is used to create all concrete event handlers delivered above. This
	 * implementation is doing a lot of internal stack handling and delegates the needed method calls from parser to the
	 * concrete implementation if necessary.
	 * 
	 * 
	 */
	private static class GenericHandler implements EventTypeRexParser.EventHandler {
		private final Logger logger = LoggerFactory.getLogger(GenericHandler.class);

		private String input;
		private Stack<AbstractEventHandler> handlers = new Stack<AbstractEventHandler>();
		private Stack<Rule> ruleStack = new Stack<Rule>();
		private List<EventTypeParserMessage> messages = new ArrayList<EventTypeParserMessage>();
		private Map<String, Class<? extends AbstractEventHandler>> eventHandlerMap;
		private List<Rule> usedRules = new ArrayList<Rule>();
		private Repositories repositories;
		private TypeFactory typeFactory;
		private RepoFieldTypeParser repoFieldTypeParser;
		private Token lastToken;
		private List<Token> tokenList = new ArrayList<EventTypeParser.Token>();
		private boolean isAbortedByFirstError;
		private boolean resolveNestedTypes;
		private boolean hasErrors;
		private boolean hasWarnings;
		private boolean hasInfos;

		/**
		 * Create a new default event handler with given input.
		 * 
		 * @param input
		 *            _
		 * @param eventHandlerMap
		 *            can be null. Than it is anyway hand over to the new created handler
		 * @param repositories
		 *            meta data respository for field type resolving
		 * @param typeFactory
		 *            to create necessary objects while parsing
		 */
		public GenericHandler(String input, Map<String, Class<? extends AbstractEventHandler>> eventHandlerMap,
				Repositories repositories, TypeFactory typeFactory) {
			super();
			this.input = input;
			// With a null map no rule gets a handler, so every callback goes unhandled.
			if (eventHandlerMap == null) {
				this.eventHandlerMap = new HashMap<String, Class<? extends AbstractEventHandler>>();
			} else {
				this.eventHandlerMap = eventHandlerMap;
			}
			this.repositories = repositories;
			this.typeFactory = typeFactory;
			this.repoFieldTypeParser = new RepoFieldTypeParser(repositories, typeFactory);
		}

		public boolean hasErrors() {
			return hasErrors;
		}

		public boolean hasInfos() {
			return hasInfos;
		}

		public boolean hasWarnings() {
			return hasWarnings;
		}

		public void setHasErrors(boolean hasErrors) {
			this.hasErrors = hasErrors;
		}

		public void setHasInfos(boolean hasInfos) {
			this.hasInfos = hasInfos;
		}

		public void setHasWarnings(boolean hasWarnings) {
			this.hasWarnings = hasWarnings;
		}

		public void setIsAbortedByFirstError(boolean isAbortedByFirstError) {
			this.isAbortedByFirstError = isAbortedByFirstError;
		}

		public void setResolveNestedTypes(boolean resolveNestedTypes) {
			this.resolveNestedTypes = resolveNestedTypes;
		}

		public Repositories getRepositories() {
			return repositories;
		}

		public TypeFactory getTypeFactory() {
			return typeFactory;
		}

		public RepoFieldTypeParser getFieldTypeParser() {
			return repoFieldTypeParser;
		}

		@Override
		public void reset(CharSequence string) {
			// Only the innermost handler receives reset. Outer handlers keep their state.
			if (handlers.isEmpty() == false) {
				handlers.peek().reset(string);
			}
		}

		@Override
		public void startNonterminal(String name, int begin) {
			// The indentation is taken before the push, so a rule at depth 2 is logged with 8
			// spaces.
			int indentationChars = ruleStack.size() * INDENTATIONCHARS;

			pushEventHandler(name, begin);
			if (logger.isDebugEnabled()) {
				// just copy of the substring with maximum length of 10 of the original string and
				// replace new lines/line feeds
				String code = extractId(begin, Math.min(input.length(), begin + 10)) + "...";
				code = code.replaceAll("\r\n|\r|\n", "\\n");

				logger.debug("{}startNonterminal: \"{}\", begin={} (source:{}), handler={}", getSpaces(indentationChars),
						name, begin, code, getCurrentHandler().getClass().getSimpleName());
			}
		}

		private void pushEventHandler(String name, int begin) {
			try {
				Rule rule;
				// Only rule names in the map get their own handler. Any other rule is recorded
				// without one, and its callbacks go to the nearest enclosing handler.
				Class<? extends AbstractEventHandler> clazz = eventHandlerMap.get(name);
				if (clazz != null) { 
					// Every handler class must declare a constructor that takes exactly one
					// GenericHandler. A missing or failing constructor becomes an InternalError.
					Constructor<? extends AbstractEventHandler> constructor =
							clazz.getDeclaredConstructor(GenericHandler.class);
					AbstractEventHandler ruleEventHandler = constructor.newInstance(this);
					// A new handler is linked to the enclosing handler both ways. Children are
					// later collected by AnnotationsHandler, and parents are used by
					// FieldDefHandler, AnnotationsHandler and AnnotationParameterListHandler.
					if (handlers.isEmpty() == false) {
						AbstractEventHandler parentEventHandler = handlers.peek();
						parentEventHandler.addChildrenEventHandler(ruleEventHandler);
						ruleEventHandler.setParentEventHandler(parentEventHandler);
					}
					handlers.push(ruleEventHandler);
					rule = new Rule(name, begin, ruleEventHandler);
				} else {
					rule = new Rule(name, begin);
				}
				usedRules.add(rule);
				ruleStack.push(rule);
				if (handlers.isEmpty() == false) {
					// This call comes after the push, so a handler receives the start of its own
					// rule, as AnnotationParameterListHandler relies on.
					handlers.peek().startNonterminal(name, begin);
				}
			} catch (InstantiationException | IllegalAccessException | SecurityException
					| IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
				// if an exception is thrown, then its an programming error, so no user friendly text is needed
				throw new InternalError(e);
			}
		}

		@Override
		public void endNonterminal(String name, int end) {
			// just copy last 10 chars of substring of orignal string and
			// remove new lines/line feeds
			if (logger.isDebugEnabled()) {
				String code = extractId(ruleStack.peek().begin, end);
				// Only the last 10 characters of the rule text are shown, prefixed with "...". For
				// example, 25 characters keep characters 15 to 24.
				if (code.length() > 10) {
					code = "..." + code.substring(code.length() - 10, code.length());
				}
				// replace new lines
				code = code.replaceAll("\r\n|\r|\n", "\\n");
				logger.debug("{}endNonterminal: \"{}\", begin={} (source:{}), handler={}",
						getSpaces(ruleStack.size() * EventTypeParser.INDENTATIONCHARS), name, ruleStack.peek().begin,
						code, getCurrentHandler().getClass().getSimpleName());
			}
			// The handler's endNonterminal runs before the rule is popped, so extractId(end)
			// inside it still sees this rule's begin on top of the rule stack.
			popEventHandler(name, end);

		}

		private void popEventHandler(String name, int end) {
			// The innermost handler receives the end of its own rule and also the end of every
			// nested rule that has no handler of its own. This is how, for example,
			// EventTypeHandler sees EventTypeQualifiedName.
			if (handlers.isEmpty() == false) {
				handlers.peek().endNonterminal(name, end);
			}
			// Starts and ends must nest exactly. A mismatch is an internal error, not an input
			// error.
			if (ruleStack.peek().name.equals(name) == false) {
				throw new InternalError("Rule " + name
						+ " is not on stack although it is finished now.");
			} else if (handlers.isEmpty() == false && ruleStack.peek().ruleEventHandler != null) {
				handlers.pop();
			}
			ruleStack.pop();
		}

		@Override
		public void terminal(String name, int begin, int end) {
			// Every terminal becomes a token. It goes to the innermost handler's token list, or to
			// the generic list when no handler is active yet.
			lastToken = new Token(input, begin, end, extractId(begin, end), name);
			if (logger.isDebugEnabled()) {
				logger.debug("{}terminal: \"{}\", begin={} (source:{}), handler={}",
						getSpaces(ruleStack.size() * INDENTATIONCHARS), name, begin, lastToken.token,
						getCurrentHandler().getClass().getSimpleName());
			}
			if (handlers.isEmpty()) {
				addToken(lastToken);
			} else {
				AbstractEventHandler peek = handlers.peek();
				peek.addToken(lastToken);
				peek.terminal(name, begin, end);
			}
		}

		private void addToken(Token lastToken) {
			tokenList.add(lastToken);
		}

		private AbstractEventHandler getCurrentHandler() {
			if (handlers.isEmpty() == false) {
				return handlers.peek();
			} else
				return null;
		}

		@Override
		public void whitespace(int begin, int end) {
			if (handlers.isEmpty() == false) {
				handlers.peek().whitespace(begin, end);
			}
		}

		/**
		 * Add the given message to exception list.
		 * 
		 * @param message
		 *            to add
		 */
		public void addMessage(EventTypeParserMessage message) {
			getMesssages().add(message);
			if (logger.isErrorEnabled()) {
				logger.error(message.getMessage(), message);
			}
			if (message.getMessageType() == MessageType.ERROR) {
				setHasErrors(true);
				// In abort mode the first error throws AbortError. Because it is an Error, the
				// catch (Exception) blocks in the handlers let it pass up to parse().
				if (isAbortedByFirstError) {
					throw new EventTypeParser.AbortError(message);
				}
			} else if (message.getMessageType() == MessageType.INFO) {
				setHasInfos(true);
			} else if (message.getMessageType() == MessageType.WARNING) {
				setHasWarnings(true);
			}
		}

		/**
		 * Add an event parser message of type error.
		 * 
		 * @param message
		 *            errors message
		 * @param token
		 *            specifies the fields/annotation definition, e.g., 'num1' in body or 'isTrusted' in
		 *            &amp;@A.x{ isTrusted false }
		 */
		public void addMessage(Exception message, Token token) {
			addMessage(new EventTypeParserMessage(MessageType.ERROR, token, ruleStack, handlers, message));
		}

		public void addMessage(MessageType messageType, Exception message) {
			addMessage(new EventTypeParserMessage(messageType, getLastToken(), ruleStack, handlers, message));
		}

		public void addMessage(Exception message) {
			addMessage(MessageType.ERROR, message);
		}

		private Token getLastToken() {
			if (lastToken == null) {
				if (EventTypeParser.log.isDebugEnabled()) {
					EventTypeParser.log.debug(
							"getLastToken() retrieves (null) object. Assumed is state before compile start!");
				}
				// dummy token for the state before parsing starts
				return new EventTypeParser.Token(input, 0, 0, "", "Start of compile");
			} else
				return lastToken;
		}

		/**
		 * Get the event handler of given rule.
		 * 
		 * @param ruleName
		 *            name of the rule
		 * @return first event handler found of instance type of rule
		 */
		public AbstractEventHandler getFirstEventHandlerOfUsedRules(String ruleName) {
			// The rules are searched in the order they were started. Besides the name, the handler
			// must be an instance of the class mapped for that name.
			for (Rule rule : usedRules) {
				if (rule.name.equals(ruleName)) {
					AbstractEventHandler ruleEventHandler = rule.ruleEventHandler;
					if (ruleEventHandler != null) {
						Class<? extends AbstractEventHandler> expectedEventHandlerClass = eventHandlerMap.get(rule.name);
						if (expectedEventHandlerClass.isInstance(ruleEventHandler) == true) {
							return ruleEventHandler;
						}
					}
				}
			}
			String message = "Could not find handler for rule \"" + ruleName + "\"";
			InternalError error = new InternalError(message);
			if (EventTypeParser.log.isDebugEnabled()) {
				EventTypeParser.log.debug(message, error);
			}
			throw error;
		}

		/**
		 * Get the event handler of the last rule on the current rule stack that matches the given handler classes in
		 * order. Only rule event handler instances are used.
		 * <p>
		 * This allows to get an event handler of another rule than the rule which is currently in progress.
		 * 
		 * @param handlerClass
		 *            to be used to filter list
		 * @return event handler of the last matching rule if found; null if not found
		 */
		public AbstractEventHandler getEventHandler(Class<? extends AbstractEventHandler>... handlerClass) {
			// The stack is iterated from bottom (outermost) to top. The classes must appear in the
			// given order but need not be adjacent, and the last match is returned.
			int counter = 0;
			Rule lastRule = null;
			for (Rule rule : ruleStack) {
				if (counter >= handlerClass.length) {
					break;
				}
				if (handlerClass[counter].isInstance(rule.ruleEventHandler)) {
					counter++;
					lastRule = rule;
				}
			}
			if (counter == handlerClass.length && lastRule != null && lastRule.ruleEventHandler != null) {
				return lastRule.ruleEventHandler;
			} else {
				return null;
			}
		}

		/**
		 * Check if given rule list matches current parsed rule stack.
		 * <p>
		 * Rule list doesn't need to match a complete path from rule name to root. Only a sub path of the stack.
		 * 
		 * @param ruleNames
		 *            list of ruleNames to check in correct order
		 * 
		 * @return true if given list is a sub path of rule stack
		 */
		public boolean inRule(String... ruleNames) {
			return getRule(ruleNames) != null;
		}

		/**
		 * Get the last rule of the given rules.
		 * 
		 * @param ruleNames
		 *            list of ruleNames to check in correct order
		 * @return last rule of the given ruleNames if found; null if not found
		 */
		public Rule getRule(String... ruleNames) {
			// Names are matched as an ordered subsequence, from outermost to innermost. Example:
			// on the stack [EventType, FieldDef, Annotations], the names ("EventType",
			// "Annotations") match and the Annotations rule is returned. With no names at all,
			// lastRule stays null, so the result is null.
			int counter = 0;
			Rule lastRule = null;
			for (Rule rule : ruleStack) {
				if (counter >= ruleNames.length) {
					break;
				}
				if (rule.name.equals(ruleNames[counter])) {
					counter++;
					lastRule = rule;
				}
			}
			if (counter == ruleNames.length && lastRule != null) {
				return lastRule;
			} else {
				return null;
			}
		}

		/**
		 * Extract substring from begin to end.
		 * 
		 * @param begin
		 *            _
		 * @param end
		 *            _
		 * 
		 * @return substring; never null
		 */
		public String extractId(int begin, int end) {
			return substring(input, begin, end);
		}

		/**
		 * The indices are clamped rather than rejected. For input of length 5, (3, 10) gives
		 * substring(3, 5), and (6, 8) gives "". A begin equal to the length also yields "".
		 */
		private String substring(String input, int begin, int end) {
			int end2 = end;

			if (begin > input.length()) {
				return ""; // Ignore index out of bounds
			} else if (end2 > input.length()) {
				end2 = input.length(); // Limit index by length
			}

			return input.substring(begin, end2);
		}

		@Override
		public String toString() {
			return super.toString()
					+ ": " + ruleStack;
		}

		/**
		 * Get the recorded error messages from parsing.
		 * 
		 * @return error messages
		 */
		public List<EventTypeParserMessage> getMesssages() {
			return messages;
		}
	}

	/**
	 * 
	 * Is a default implemented base class for all concrete event handlers.
	 */
	static abstract class AbstractEventHandler implements EventTypeRexParser.EventHandler {
		private String handlerName = "";
		private GenericHandler genericHandler;
		private AbstractEventHandler parentEventHandler;
		private List<AbstractEventHandler> childrenHandlerList = new ArrayList<AbstractEventHandler>();
		private List<Token> tokenList = new ArrayList<EventTypeParser.Token>();

		public AbstractEventHandler(GenericHandler genericHandler) {
			super();
			this.handlerName = getClass().getSimpleName();
			this.genericHandler = genericHandler;
		}

		protected void setParentEventHandler(AbstractEventHandler parentEventHandler) {
			this.parentEventHandler = parentEventHandler;
		}

		protected AbstractEventHandler getParentEventHandler() {
			return parentEventHandler;
		}

		protected void addChildrenEventHandler(AbstractEventHandler ruleEventHandler) {
			childrenHandlerList.add(ruleEventHandler);
		}

		/**
		 * Get list of children event handlers of the current handler.
		 * 
		 * @param clazz
		 *            can be null to get all values.
		 * @return children event handlers of current handler. If type parameter is given, then only list of that handler
		 *         types is returned.
		 */
		protected List<AbstractEventHandler> getChildrenEventHandlers(Class<? extends AbstractEventHandler> clazz) {
			// With null, the live child list is returned, not a copy.
			if (clazz == null) {
				return childrenHandlerList;
			}
			List<AbstractEventHandler> list = new ArrayList<AbstractEventHandler>();
			for (AbstractEventHandler handler : childrenHandlerList) {
				if (clazz.isInstance(handler)) {
					list.add(handler);
				}
			}
			return list;
		}

		/**
		 * Get handler name which is typically the class name of the handler.
		 * 
		 * @return HandlerName
		 */
		protected String getHandlerName() {
			return handlerName;
		}

		protected GenericHandler getGenericHandler() {
			if (genericHandler == null) {
				throw new InternalError("Invalid Generic Handler");
			} else {
				return genericHandler;
			}
		}

		@Override
		public void reset(CharSequence string) {
			// may be implemented if necessary
		}

		@Override
		public void startNonterminal(String name, int begin) {
			// may be implemented if necessary
		}

		@Override
		public void endNonterminal(String name, int end) {
			// may be implemented if necessary
		}

		@Override
		public void terminal(String name, int begin, int end) {
			// may be implemented if necessary
		}

		@Override
		public void whitespace(int begin, int end) {
			// may be implemented if necessary
		}

		protected String extractId(int begin, int end) {
			return this.getGenericHandler().extractId(begin, end);
		}

		/**
		 * Extract substring from begin of current rule to end.
		 * 
		 * @param end
		 *            index
		 * 
		 * @return substring; never null
		 */
		protected String extractId(int end) {
			// This takes the begin of the rule currently on top of the rule stack. Called from
			// endNonterminal, that is the rule being ended, so the result is that rule's whole
			// text.
			int begin = this.getGenericHandler().ruleStack.peek().begin;
			return extractId(begin, end);
		}

		@Override
		public String toString() {
			return handlerName;
		}

		/**
		 * Checks if the given list of rule names is used for current parsing path.
		 * 
		 * @param ruleNames
		 *            list of ruleNames to check in correct order
		 * 
		 * @return true, if this rule path was already parsed.
		 */
		protected boolean inRule(String... ruleNames) {
			return this.genericHandler.inRule(ruleNames);
		}

		protected Repositories getRepositories() {
			return genericHandler.getRepositories();
		}

		protected void addToken(Token token) {
			tokenList.add(token);
		}

		protected List<Token> getTokenList() {
			return tokenList;
		}

		/**
		 * Add a parser error message.
		 * 
		 * @param message
		 *            error message
		 * @param token
		 *            specifies place of error
		 */
		protected void addMessage(Exception message, Token token) {
			this.getGenericHandler().addMessage(message, token);
		}

		/**
		 * Add a parser error message.
		 * 
		 * @param message
		 *            error message; current token is used for place of error identification
		 */
		protected void addMessage(Exception message) {
			this.getGenericHandler().addMessage(message);
		}

		/**
		 * Add a parser message of given type.
		 * 
		 * @param messageType
		 *            for example, error/info message
		 * @param message
		 *            error message; current token is used for place of error identification
		 */
		protected void addMessage(MessageType messageType, Exception message) {
			this.getGenericHandler().addMessage(messageType, message);
		}

		/**
		 * Removes whitespace from given string.
		 * 
		 * @param string
		 *            never null
		 */
		protected String removeWhitespaces(String string) {
			// The pattern \s removes spaces, tabs and line breaks anywhere in the string.
			return string.replaceAll("\\s", "");
		}

	}

	/**
	 * Struct to keep informations about nested parsing rules.
	 * 
	 * 
	 */
	static final class Rule {
		String name;
		int begin;
		AbstractEventHandler ruleEventHandler;

		public Rule(String name, int begin) {
			super();
			this.name = name;
			this.begin = begin;
			this.ruleEventHandler = null;
		}

		public Rule(String name, int begin, AbstractEventHandler ruleEventHandler) {
			this(name, begin);
			this.ruleEventHandler = ruleEventHandler;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Kind of a message collected during parsing (info, warning, error).
	 */
	private enum MessageType {
		INFO, WARNING, ERROR
	}

	private static Object getAnnotationObject(AnnotationFieldType type, String token)
			throws EventTypeParser.SemanticalException {
		try {
			switch (type) {
			case BOOLEAN:
				// Boolean.valueOf never fails. Any text other than "true", ignoring case, becomes
				// false.
				return Boolean.valueOf(token);
			case FLOAT64:
				return Double.valueOf(token); // returns also NaN, Infinite values
			case INT64:
				// A number outside the long range or not a number fails here and is rewrapped
				// below as a SemanticalException.
				return Long.valueOf(token); // may throw exception; we catch it
			case STRING:
				// Only escaped double quotes are unescaped. Example: a\"b becomes a"b, and other
				// backslash sequences stay as written.
				return token.replace("\\\"", "\""); // unescape quotes
			default:
				// Being an Error, this passes the catch below and is not turned into a
				// SemanticalException.
				throw new InternalError("Type " + type
						+ " not supported; must be added to getAnnotationObject() method.");
			}
		} catch (Exception e) {
			throw new EventTypeParser.SemanticalException(Messages.getMessage("DEVDRE0013", token, type), e);
		}
	}

	private static String getSpaces(int indentationLevelChars) {
		StringBuilder result = new StringBuilder();
		for (int index = 0; index < indentationLevelChars; index++) {
			result.append(' ');
		}
		return result.toString();
	}

	/**
	 * Get the first event handler of the given rule.
	 * 
	 * @param ruleName
	 *            name of the rule
	 * @return first event handler if found
	 */
	public AbstractEventHandler getEventHandlerOfUsedRules(String ruleName) {
		return genericEventHandler.getFirstEventHandlerOfUsedRules(ruleName);
	}

	/**
	 * Get the error messages during parsing.
	 * <p>
	 * During parsing, some errors may occurred which are handled but not imposed as exception. Those are logged as
	 * warning or error or ... therefore. You can check for them here after compiling process..
	 * 
	 * @return list of messages; eventually empty
	 */
	public List<EventTypeParserMessage> getMessages() {
		// Before the first parse there is no generic handler, so the list is empty and
		// hasErrors(), hasInfos() and hasWarnings() return false.
		if (getGenericHandler() == null) {
			return Collections.emptyList();
		}
		return getGenericHandler().getMesssages();
	}

	private GenericHandler getGenericHandler() {
		return genericEventHandler;
	}

	/**
	 * Check if messages exists.
	 * 
	 * @return true if list of error messages is not empty.
	 */
	public boolean hasMessages() {
		return getMessages().isEmpty() == false;
	}

	/**
	 * Care the location/path within the input source, the found name and the value of it. Such elements are created for
	 * each terminal found in source.
	 * 
	 * 
	 */
	public static class Token {
		private int begin;
		private int end;
		private String token;
		private String name;
		private String input;

		public Token(String input, int begin, int end, String token, String name) {
			super();
			this.input = input;
			this.begin = begin;
			this.end = end;
			this.token = token;
			this.name = name;
		}

		public int getBegin() {
			return begin;
		}

		public int getEnd() {
			return end;
		}

		public String getToken() {
			return token;
		}

		public String getName() {
			return name;
		}

		public String getInput() {
			return input;
		}

		@Override
		public String toString() {
			// Names in single quotes denote literal terminals, so only their text is printed, with
			// no name prefix.
			if (name.charAt(0) == '\''
					&& name.charAt(name.length() - 1) == '\'') {
				return token;
			}
			return name + ":" + token;
		}
	}

	/**
	 * Writes the errors of the given parser.
	 * 
	 * @param logger
	 *            to use for output
	 */
	public void logExceptions(Logger logger) {
		List<EventTypeParserMessage> messages = getMessages();

		if (messages.isEmpty()) {
			logger.info(Messages.getMessage("DEVDRI0037"));
		} else {
			logger.info(Messages.getMessage("DEVDRI0038"));

			int maxmessage = 1;
			int maxtoken = 1;
			int maxline = 1;
			int maxcolumn = 1;
			int maxrulestack = 1;
			int maxhandlerstack = 1;

			for (EventTypeParserMessage e : messages) {
				maxmessage = Math.max(maxmessage, e.getMessage().length());
				maxtoken = Math.max(maxtoken, e.getTokenFragment().length());

				maxline = Math.max(maxline, String.valueOf(e.getLine()).length());
				maxcolumn = Math.max(maxcolumn, String.valueOf(e.getColumn()).length());
				if (e.getRuleStack().isEmpty() == false) {
					maxrulestack =
							Math.max(maxrulestack, e.getRuleStack().lastElement().toString().length());
				}
				if (e.getHandlerStack().isEmpty() == false) {
					maxhandlerstack =
							Math.max(maxhandlerstack,
									e.getHandlerStack().lastElement().getHandlerName().length());
				}
			}
			// Widths start at 1 so each built specifier always has a positive width. Example:
			// widths 2, 3, 10 and 40 give "ln.%2s,col.%3s: %-10s - %-40s : %s".
			String formatString =
					String.format("ln.%%%ss,col.%%%ss: %%-%ss - %%-%ss : %%s",
							maxline, maxcolumn, maxtoken, maxmessage);

			for (EventTypeParserMessage e : messages) {
				logger.info(String.format(formatString, e.getLine(),
						e.getColumn(), e.getTokenFragment(), e.getMessage(), e.getLineText()));
			}
		}
	}

	/**
	 * Thrown if aborting at the first error is requested and an error occurred during parsing.
	 * 
	 * 
	 */
	public static class AbortError extends Error {
		private static final long serialVersionUID = 4742065459317188132L;

		public AbortError(Throwable exception) {
			super(exception);
		}
	}

	/**
	 * SemanticalException is thrown during parsing, if semantics of parsing process fails. These are typically not
	 * caused by internal errors, but user errors in input.
	 * <p>
	 * Example:
	 * declared value is of type Int64 but runtime value is of type String
	 * 
	 */
	public static class SemanticalException extends Exception {
		private static final long serialVersionUID = 8944142665476643906L;

		/**
		 * see {@link Exception#Exception(String)}
		 * 
		 * @param message
		 *            detail message
		 */
		public SemanticalException(String message) {
			super(message);
		}

		/**
		 * see {@link Exception#Exception(String, Throwable)}
		 * 
		 * @param message
		 *            detail message
		 * @param e
		 *            cause
		 */
		public SemanticalException(String message, Exception e) {
			super(message, e);
		}
	}

	/**
	 * Is a struct to collect exception informations which occurred during parsing.
	 * 
	 * 
	 */
	public static class EventTypeParserMessage extends Exception {
		private static final long serialVersionUID = 4287010854572762327L;

		private int line;
		private Throwable exception;
		private Token token;
		private int column;
		private String lineText;
		private String messageText;
		private String tokenFragment;
		private Stack<Rule> ruleStack;
		private Stack<AbstractEventHandler> handlerStack;
		private MessageType messageType;

		public EventTypeParserMessage(MessageType messageType, Token token, Stack<Rule> ruleStack,
				Stack<AbstractEventHandler> handlerStack, Throwable message) {

			super(message);

			this.token = token;
			this.exception = message;

			// The stacks are copied so that later pushes and pops during parsing do not change the
			// rule and handler path recorded for this message.
			this.ruleStack = (Stack<Rule>) ruleStack.clone();
			this.handlerStack = (Stack<AbstractEventHandler>) handlerStack.clone();

			this.messageType = messageType;

			calculate(message);
		}

		public MessageType getMessageType() {
			return messageType;
		}

		public int getLine() {
			return line;
		}

		public int getColumn() {
			return column;
		}

		public int getBegin() {
			return token.getBegin();
		}

		public String getSource() {
			return token.getInput();
		}

		/**
		 * Get the last token we read from source or where an error occurred.
		 * <p>
		 * May return null even if errors are reported!
		 * 
		 * @return may be null
		 */
		public Token getToken() {
			return token;
		}

		public String getLineText() {
			return lineText;
		}

		@Override
		public String getMessage() {
			// A message without detail text is reported as "" so the width calculation in
			// logExceptions can take its length.
			return messageText == null ? "" : messageText;
		}

		public String getTokenFragment() {
			return tokenFragment;
		}

		public Stack<Rule> getRuleStack() {
			return ruleStack;
		}

		public Stack<AbstractEventHandler> getHandlerStack() {
			return handlerStack;
		}

		private void calculate(Throwable message) {

			// Parse exceptions carry their own begin offset and expected-token set, so the
			// position comes from the exception and not from the last token.
			if (message instanceof EventTypeRexParser.ParseException) {
				EventTypeRexParser.ParseException e = (EventTypeRexParser.ParseException) exception;
				String[] tokenSet =
						EventTypeRexParser.getExpectedTokenSet(e);
				String prefix = getSource().subSequence(0, e.getBegin()).toString();
				// The line number is 1 plus the number of newlines before the error offset.
				// Example: the prefix "ab\ncd" keeps one newline, so the line is 2.
				line = prefix.replaceAll("[^\n]", "").length() + 1;
				// The column is 1-based. For the prefix "ab\ncd", 5 - 2 = 3. With no newline,
				// lastIndexOf is -1, so the prefix "abc" gives column 4 and an empty prefix gives
				// column 1.
				column = prefix.length() - prefix.lastIndexOf('\n');

				List<String> expectedTokensList = new ArrayList<String>();

				for (String s : tokenSet) {
					// The whitespace token is dropped from the expected list because it can be
					// expected almost anywhere and says nothing about the error.
					if (!WHITESPACE_TOKEN_DEFINITION.equals(s)) {
						expectedTokensList.add(s);
					}
				}

				tokenFragment = expectedTokensList.toString();
				messageText = e.getMessage();
			} else {
				String prefix = getToken().getInput().subSequence(0, getBegin()).toString();
				line = prefix.replaceAll("[^\n]", "").length() + 1;
				column = prefix.length() - prefix.lastIndexOf('\n');

				tokenFragment = token.getToken();
				messageText = message.getMessage();
			}

			// The limit -1 keeps trailing empty strings, so an error just after a final newline
			// still has a line entry to index.
			String[] lines = getSource().split("\n", -1);

			// A token named EOF has no source line of its own, so a fixed marker text is shown
			// instead.
			if ("EOF".equals(token.name)) {
				lineText = "<End Of File>";
			} else {
				lineText = lines[line - 1];
			}
		}

		@Override
		public String toString() {
			return "ln." + line + ",col." + column + ":" + tokenFragment + " - " +
					exception.getMessage() +
					": " + lineText;
		}
	}

	/**
	 * Check if errors occurred.
	 * <p>
	 * We distinguish between 3 kinds of messages: error,warning,info.
	 * 
	 * @return true if errors occurred during parsing
	 */
	public boolean hasErrors() {
		return checkGenericHandler() ? getGenericHandler().hasErrors()
				: false;
	}

	/**
	 * Check if informations were collected during parsing.
	 * <p>
	 * We distinguish between 3 kinds of messages: error,warning,info.
	 * 
	 * @return true if informations occurred during parsing
	 */
	public boolean hasInfos() {
		return checkGenericHandler() ? getGenericHandler().hasInfos()
				: false;
	}

	/**
	 * Check if warning were collected during parsing.
	 * <p>
	 * We distinguish between 3 kinds of messages: error,warning,info.
	 * 
	 * @return true if warnings occurred during parsing
	 */
	public boolean hasWarnings() {
		return checkGenericHandler() ? getGenericHandler().hasWarnings()
				: false;
	}

	/**
	 * Check if an generic handler instance is created.
	 * 
	 * @return true if init was done and generic handler instance is available
	 */
	private boolean checkGenericHandler() {
		return getGenericHandler() != null;
	}

	/**
	 * Get the error messages during parsing.
	 * <p>
	 * During parsing, some errors may occurred which are handled but not imposed as exception. Those are logged as
	 * warning or error or ... therefore. You can check for them after the compilation process.
	 * 
	 * @return list of messages; may be empty
	 */
	public List<EventTypeParserMessage> getErrors() {
		return filterMessages(MessageType.ERROR);
	}

	/**
	 * Get the recorded info messages during parsing.
	 * 
	 * @return messages; may be empty
	 */
	public List<EventTypeParserMessage> getInfos() {
		return filterMessages(MessageType.INFO);
	}

	/**
	 * Get the recorded warnings during parsing.
	 * 
	 * @return messages; may be empty
	 */
	public List<EventTypeParserMessage> getWarnings() {
		return filterMessages(MessageType.WARNING);
	}

	/**
	 * A new list is returned, so changing it does not affect the recorded messages.
	 */
	private List<EventTypeParserMessage> filterMessages(MessageType messageType) {
		List<EventTypeParserMessage> messages = new ArrayList<EventTypeParserMessage>();
		for (EventTypeParserMessage message : getMessages()) {
			if (message.getMessageType() == messageType) {
				messages.add(message);
			}
		}
		return messages;
	}
}
