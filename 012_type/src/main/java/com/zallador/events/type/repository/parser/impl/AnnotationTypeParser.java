/*
 * Builds one AnnotationType from its text definition by listening to events from
 * AnnotationTypeRexParser. The rex parser sends every event to a GenericHandler, which forwards it
 * to whatever handler is on top of a stack. The bottom TypeContentHandler pushes a sub-handler
 * when a qualified name, a flags block or a field nonterminal starts. Each sub-handler writes into
 * the shared AnnotationTypeBuilder and pops itself when its own nonterminal ends. parse creates
 * that builder before parsing starts, and it rethrows parser and handler failures as
 * RepositoryException.
 */
package com.zallador.events.type.repository.parser.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.type.annotation.AnnotationFieldType;
import com.zallador.events.type.annotation.AnnotationType;
import com.zallador.events.type.annotation.api.impl.AnnotationFieldDefinitionBuilder;
import com.zallador.events.type.annotation.api.impl.AnnotationTypeBuilder;
import com.zallador.events.type.annotation.api.impl.AnnotationTypeFactory;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.messages.impl.Messages;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parser for annotation types (one at a time).
 */
public class AnnotationTypeParser {

	private final static Logger logger = LoggerFactory.getLogger(AnnotationTypeParser.class);

	static public final String KW_ANNOTATION = "annotation";
	static public final String KW_REPEATABLE = "repeatable";

	static public final String KW_FIELD_APPLICABLE = "fieldApplicable";
	static public final String KW_EVENT_APPLICABLE = "eventApplicable";

	static public final String KW_BOOLEAN = "boolean";
	static public final String KW_FLOAT64 = "float64";
	static public final String KW_INT64 = "int64";
	static public final String KW_STRING = "string";

	/**
	 * NT_ names are compared with the names passed to startNonterminal/endNonterminal, and T_
	 * names with terminal events; keyword terminals carry their quotes, so the boolean keyword
	 * arrives as 'boolean', not boolean.
	 */
	private final static String NT_QUALIFIED_NAME = "QualifiedName";
	private final static String NT_ANNOTATION_TYPE_FLAGS = "AnnotationTypeFlags";
	private final static String NT_ANNOTATION_FIELD = "AnnotationField";

	private final static String T_ID = "ID";
	private final static String T_DOT = "'.'";

	private final static String T_BOOLEAN = "'boolean'";
	private final static String T_FLOAT64 = "'float64'";
	private final static String T_INT64 = "'int64'";
	private final static String T_STRING = "'string'";

	private final static String T_REPEATABLE = "'repeatable'";
	private final static String T_FIELD_APPLICABLE = "'fieldApplicable'";
	private final static String T_EVENT_APPLICABLE = "'eventApplicable'";


	/**
	 * Recreated at the start of each parse call; every handler writes into it during parsing, and
	 * build() is called only after the whole input has been walked.
	 */
	private AnnotationTypeBuilder typeBuilder;

	// The event handler at the top of this stack receives control events from the {@link AnnotationTypeRexParser}.
	private Stack<AnnotationTypeRexParser.EventHandler> handlers;

	/**
	 * Pushed first in the constructor and never popped, because it does not override
	 * endNonterminal, so the stack never becomes empty.
	 */
	private TypeContentHandler typeHandler;

	// The rex parser itself.
	private AnnotationTypeRexParser parser;


	public AnnotationTypeParser(String input) {
		logger.debug("annotation type parser input:\n{}", input);
		this.typeHandler = new TypeContentHandler();

		this.handlers = new Stack<>();
		this.handlers.push(this.typeHandler);

		// The parser gets the dispatcher rather than a concrete handler, so each push and pop
		// changes which handler receives the following events.
		parser = new AnnotationTypeRexParser(input, new GenericHandler());
	}

	/**
	 * @see #AnnotationTypeParser(String)
	 */
	public AnnotationType parse() throws RepositoryException {
		try {
			// Must run before parse_AnnotationType, because the handlers call setters on
			// typeBuilder while the parser emits events.
			typeBuilder = AnnotationTypeFactory.getAnnotationTypeBuilder();
			parser.parse_AnnotationType();

			return this.typeBuilder.build();
		} catch (AnnotationTypeRexParser.ParseException e) {
			// The parser's formatted error text is logged and also becomes the message of the
			// thrown RepositoryException.
			String parserMessage = parser.getErrorMessage(e);
			logger.error(Messages.getMessage("DEVDRE0021"), e);
			logger.error(parserMessage);
			throw new RepositoryException(parserMessage, e);
		} catch (EventException e) {
			// Handler code raises EventException, for example on a duplicate field name; it is
			// wrapped without a separate message.
			throw new RepositoryException(e);
		}
	}

	// ==============================================================================================================

	// Top-level handler for the rex parser events.
	private class TypeContentHandler extends AbstractHandler {

		private String input;

		private TypeContentHandler() {
			super();
		}

		@Override
		public void reset(final CharSequence string) {
			// Keeps the full input so that the sub-handlers created below can cut identifiers out
			// of it by offset.
			input = string.toString();
		}

		@Override
		public void startNonterminal(final String name, final int begin) {
			// Other nonterminal names are ignored. Once a sub-handler is pushed, the events nested
			// inside its nonterminal go to it and not here.
			if (NT_QUALIFIED_NAME.equals(name)) {
				QualifiedNameHandler qnameHandler = new QualifiedNameHandler(input);
				handlers.push(qnameHandler);

			} else if (NT_ANNOTATION_TYPE_FLAGS.equals(name)) {
				FlagsHandler flagsHandler = new FlagsHandler();
				handlers.push(flagsHandler);

			} else if (NT_ANNOTATION_FIELD.equals(name)) {
				FieldHandler fieldHandler = new FieldHandler(input);
				handlers.push(fieldHandler);
			}
		}
	}

	// Handler to parse the qualified name proper.
	private class QualifiedNameHandler extends AbstractHandler {
		private StringBuilder qname = new StringBuilder();
		private String input;

		public QualifiedNameHandler(String input) {
			super();
			this.input = input;
		}

		@Override
		public void endNonterminal(final String name, final int end) throws EventException {
			if (NT_QUALIFIED_NAME.equals(name)) {
				// Here we're done.
				handlers.pop();
				typeBuilder.setQualifiedName(qname.toString());
			}
		}

		@Override
		public void terminal(final String name, final int begin, final int end) {
			if (T_ID.equals(name)) {
				// Terminals ID "com", '.', ID "^acme" build the name "com.acme".
				qname.append(extractId(input, begin, end));
			} else if (T_DOT.equals(name)) {
				qname.append('.');
			}
		}
	}

	// Analyzes the set of flags on an annotation type.
	private class FlagsHandler extends AbstractHandler {
		private FlagsHandler() {
			super();
		}

		@Override
		public void endNonterminal(final String name, final int end) throws EventException {
			if (NT_ANNOTATION_TYPE_FLAGS.equals(name))
				handlers.pop();
		}

		@Override
		public void terminal(final String name, final int begin, final int end) {
			// A flag that appears sets its property to true; a flag that does not appear leaves
			// the builder untouched, and a repeated flag just sets it again.
			if (T_EVENT_APPLICABLE.equals(name))
				typeBuilder.setEventApplicable(true);
			else if (T_FIELD_APPLICABLE.equals(name))
				typeBuilder.setFieldApplicable(true);
			else if (T_REPEATABLE.equals(name))
				typeBuilder.setRepeatable(true);
		}
	}

	// Parses a single field declaration within an annotation type.
	private class FieldHandler extends AbstractHandler {

		private String input;
		private AnnotationFieldDefinitionBuilder field;

		public FieldHandler(String input) {
			super();
			this.input = input;
			// A new FieldHandler, and with it a fresh field builder, is pushed for each field
			// nonterminal, so no values carry over from one field to the next.
			this.field = AnnotationTypeFactory.getAnnotationFieldDefinitionBuilder();
		}

		@Override
		public void endNonterminal(final String name, final int end) throws EventException {
			if (NT_ANNOTATION_FIELD.equals(name)) {
				// The check runs before addFieldDefinition, so a second field named "x" is
				// compared against the "x" already added and throws.
				rejectDuplicateFieldName();
				typeBuilder.addFieldDefinition(field.build());
				handlers.pop();
			}
		}

		@Override
		public void terminal(final String name, final int begin, final int end) throws EventException {
			if (T_ID.equals(name)) {
				field.setName(extractId(input, begin, end));
			} else if (T_STRING.equals(name)) {
				field.setType(AnnotationFieldType.STRING);
			} else if (T_INT64.equals(name)) {
				field.setType(AnnotationFieldType.INT64);
			} else if (T_FLOAT64.equals(name)) {
				field.setType(AnnotationFieldType.FLOAT64);
			} else if (T_BOOLEAN.equals(name)) {
				field.setType(AnnotationFieldType.BOOLEAN);
			}
		}

		private void rejectDuplicateFieldName() throws EventException {
			String fieldname = field.getName();
			if (typeBuilder.getFieldNames().contains(fieldname)) {
				// The message names both the annotation type and the repeated field.
				throw new EventException(Messages.getMessage("DEVDRE0000", typeBuilder.getName(), fieldname));
			}

		}
	}

	// Abstract parser callback class.
	private abstract class AbstractHandler implements AnnotationTypeRexParser.EventHandler {

		/**
		 * No-op defaults, so each concrete handler overrides only the events it reacts to.
		 */
		@Override
		public void reset(final CharSequence string) {
			// Dummy
		}

		@Override
		public void startNonterminal(final String name, final int begin) {
			// Dummy
		}

		@Override
		public void endNonterminal(final String name, final int end) throws EventException {
			// Dummy
		}

		@Override
		public void terminal(final String name, final int begin, final int end) throws EventException {
			// Dummy
		}

		@Override
		public void whitespace(final int begin, final int end) {
			// Dummy
		}
	}

	// This is the "dispatcher", pushing events from the rex parser down to the current "actual" handler.
	private class GenericHandler implements AnnotationTypeRexParser.EventHandler {

		@Override
		public void reset(final CharSequence string) {
			// peek is safe to call here because typeHandler stays at the bottom of the stack; each
			// sub-handler pops only itself, and only while it is on top.
			handlers.peek().reset(string);
		}

		@Override
		public void startNonterminal(final String name, final int begin) {
			handlers.peek().startNonterminal(name, begin);
		}

		@Override
		public void endNonterminal(final String name, final int end) throws EventException {
			handlers.peek().endNonterminal(name, end);
		}

		@Override
		public void terminal(final String name, final int begin, final int end) throws EventException {
			handlers.peek().terminal(name, begin, end);
		}

		@Override
		public void whitespace(int begin, int end) {
			handlers.peek().whitespace(begin, end);
		}
	}

	/**
	 * Offsets are taken from the stored input: for "a ^int64 b" with begin 2 and end 8, the '^' at
	 * index 2 is dropped and substring(3, 8) gives "int64".
	 */
	private static String extractId(final String input, final int begin, final int end) {
		// Returns the actual name, with the leading '^' stripped away if it was present.
		return input.charAt(begin) == '^' ? input.substring(begin + 1, end) : input.substring(begin, end);
	}
}
