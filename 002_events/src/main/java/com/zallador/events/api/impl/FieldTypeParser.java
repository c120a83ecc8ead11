/*
 * Turns a field-type string into a TypeDescriptor by running the event-driven FieldTypeRexParser
 * and reacting to its nonterminal and terminal events. Every event goes to the handler on top of a
 * stack: a handler pushes a child when a nested nonterminal starts, and the child pops itself when
 * that nonterminal ends, passing its result upward through a setter callback or a getter. Scalar
 * names, maps, arrays and event types found through the EventTypeProvider become descriptors from
 * the TypeFactory. The stack, start handler and input are instance fields reset at the start of
 * each parse, so one instance handles one input at a time.
 */
package com.zallador.events.api.impl;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.EventType;
import com.zallador.events.type.EventTypeProvider;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.field.type.parser.impl.FieldTypeRexParser;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldTypeParser {
	
	private static final Logger logger = LoggerFactory.getLogger(FieldTypeParser.class);

	/**
	 * Nonterminal names as the parser reports them; a handler acts only when an event's name
	 * equals one of these.
	 */
	private final static String NT_FIELD_TYPE = "FieldType";
	private final static String NT_MAP_DEF = "MapDef";
	private final static String NT_TYPE_QUALIFIED_NAME = "TypeQualifiedName";
	private final static String NT_VARIANT_NAME = "VariantName";
	private final static String NT_ARRAY_DIMENSION_QUALIFIER = "ArrayDimensionQualifier";
	
	/**
	 * Terminal names; literal tokens are reported with their quote marks, so the dot is matched as
	 * "'.'" rather than ".".
	 */
	private final static String T_STRING = "STRING";
	private final static String T_ID = "ID";
	private final static String T_DOT = "'.'";
	private final static String T_COMMA = "','";
	private final static String T_CLOSING_ANGLE = "'>'";
	
	private final static String SCALAR_TYPE_NAME_BYTES = "bytes";
	private final static String SCALAR_TYPE_NAME_STRING = "string";
	private final static String SCALAR_TYPE_NAME_FLOAT64 = "float64";
	private final static String SCALAR_TYPE_NAME_FLOAT32 = "float32";
	private final static String SCALAR_TYPE_NAME_INT64 = "int64";
	private final static String SCALAR_TYPE_NAME_INT32 = "int32";
	private final static String SCALAR_TYPE_NAME_BOOLEAN = "boolean";
	private final static String SCALAR_TYPE_NAME_ANY = "any";
	private final static String SCALAR_TYPE_NAME_TIME = "time";
	
	protected EventTypeProvider eventTypeProvider;
	protected TypeFactory tf;
	/**
	 * Only the top handler receives parser events; reset seeds the stack with the start handler.
	 */
	protected Stack<FieldTypeRexParser.EventHandler> handlers = new Stack<>();
	
	protected FieldTypeStartHandler fieldTypeStartHandler;
	
	protected String input;

	public FieldTypeParser(EventTypeProvider eventTypeProvider, TypeFactory typeFactory){
		this.eventTypeProvider = eventTypeProvider;
		this.tf = typeFactory;
	}
	
	public TypeDescriptor parse(String input) throws EventException{
	
		logger.debug("field type parser input:\n{}", input);
		
		// Reset runs before the input is stored; the variant handler later slices identifiers and
		// strings out of this input by offset.
		reset();
		this.input = input;
		
		TypeDescriptor td = parseAndCheckUnknown();
		return td;
	}
	
	protected TypeDescriptor parseAndCheckUnknown() throws EventException{
		FieldTypeRexParser p = new FieldTypeRexParser(this.input, new GenericHandler());
		TypeDescriptor td;
		try {
			p.parse_FieldTypeStart();
			td = this.fieldTypeStartHandler.getTypeDescriptor();
		}
		catch (FieldTypeRexParser.ParseException e) {
			logger.debug("error during field type parsing:");
			logger.debug(p.getErrorMessage(e));
			// A syntax error does not throw: the result is an unknown descriptor holding the whole
			// input. Any other exception, including an EventException raised by a handler for an
			// unresolved event type, is wrapped in a new EventException.
			td = tf.getTypeDescriptorFactory().unknown(this.input);
		}
		catch (Exception e) {
			throw new EventException(e);
		}
		return td;
	}
	
	protected void reset(){
		// A fresh start handler ensures getTypeDescriptor cannot return the previous parse's
		// result.
		this.fieldTypeStartHandler = new FieldTypeStartHandler();
		this.handlers.clear();
		this.handlers.push(this.fieldTypeStartHandler);
	}
	
	/**
	 * No-op defaults, so each handler overrides only the events it reacts to.
	 */
	private abstract static class AbstractHandler implements FieldTypeRexParser.EventHandler {

		@Override
		public void reset(CharSequence string) {
		}

		@Override
		public void startNonterminal(String name, int begin) {
		}

		@Override
		public void endNonterminal(String name, int end) throws Exception {
		}

		@Override
		public void terminal(String name, int begin, int end) {
		}

		@Override
		public void whitespace(int begin, int end) {
		}
	}
	
	// delegates all parser events to the handler on top of the stack
	private class GenericHandler implements FieldTypeRexParser.EventHandler{

		@Override
		public void reset(CharSequence string) {
			handlers.peek().reset(string);
		}

		@Override
		public void startNonterminal(String name, int begin) {
			// A handler pushed inside startNonterminal does not see the start event that created
			// it, only later events; likewise a handler that pops itself in endNonterminal
			// consumes its own end event, which its parent never sees.
			handlers.peek().startNonterminal(name, begin);
		}

		@Override
		public void endNonterminal(String name, int end) throws Exception {
			handlers.peek().endNonterminal(name, end);
		}

		@Override
		public void terminal(String name, int begin, int end) {
			handlers.peek().terminal(name, begin, end);
		}

		@Override
		public void whitespace(int begin, int end) {
			handlers.peek().whitespace(begin, end);
		}
	}
	
	private class FieldTypeStartHandler extends AbstractHandler {
		
		private FieldTypeHandler fieldTypeHandler;
		
		public TypeDescriptor getTypeDescriptor(){
			return this.fieldTypeHandler.getTypeDescriptor();
		}
		
		@Override
		public void startNonterminal(String name, int begin) {
			// Sees only the outer FieldType start, since while a FieldTypeHandler is on the stack
			// it receives all nested events.
			if (NT_FIELD_TYPE.equals(name)){
				this.fieldTypeHandler = new FieldTypeHandler();
				handlers.push(this.fieldTypeHandler);
			}
		}
	}
	
	private class FieldTypeHandler extends AbstractHandler{
		
		private TypeDescriptor td;
		/**
		 * Counts ArrayDimensionQualifier nonterminals that end while this handler is on top; a
		 * count of 2 turns base descriptor d into array(d, 2) when the FieldType ends, and 0
		 * leaves d unwrapped.
		 */
		private int arrayDimension;
		
		public TypeDescriptor getTypeDescriptor(){
			return this.td;
		}
		
		@Override
		public void startNonterminal(String name, int begin){
			if (NT_VARIANT_NAME.equals(name)){
				// The lambda stores the child's resolved descriptor into this handler's td when
				// the child's nonterminal ends.
				VariantNameHandler variantNameHandler = new VariantNameHandler( td -> this.td = td);
				handlers.push(variantNameHandler);
			}				
			else if (NT_MAP_DEF.equals(name)){
				MapDefHandler mapHandler = new MapDefHandler(td -> this.td = td);
				handlers.push(mapHandler);
			}
		}
		
		@Override
		public void endNonterminal(String name, int end) throws EventException{
			if (NT_ARRAY_DIMENSION_QUALIFIER.equals(name)){
				this.arrayDimension++;
			}
			else if (NT_FIELD_TYPE.equals(name)){
				// Pops itself before wrapping, so the parent is on top again by the time it reads
				// this handler's descriptor.
				handlers.pop();
				if(arrayDimension > 0){
					this.td = tf.getTypeDescriptorFactory().array(this.td, this.arrayDimension);
				}
			}
		}
	}

	@FunctionalInterface
	protected static interface TypeDescriptorSetter{ 
		void setTypeDescriptor(TypeDescriptor td);
	}
	
	/**
	 * Each FieldType start replaces fieldTypeHandler, so at the comma it holds the finished key
	 * type and at the closing angle the finished value type; terminals inside a nested type go to
	 * the nested handler on top, so only this map's own comma and angle arrive here.
	 */
	private class MapDefHandler extends AbstractHandler{
		
		private TypeDescriptorSetter tds;
		private FieldTypeHandler fieldTypeHandler;
		private TypeDescriptor keyType, valueType;
		
		public MapDefHandler(TypeDescriptorSetter typeDescriptorSetter){
			this.tds = typeDescriptorSetter;
		}
		
		@Override
		public void startNonterminal(String name, int begin){
			if (NT_FIELD_TYPE.equals(name)){
				this.fieldTypeHandler = new FieldTypeHandler();
				handlers.push(this.fieldTypeHandler);
			}
		}		
		
		@Override
		public void terminal(String name, int begin, int end){
			if (T_COMMA.equals(name)){
				keyType = this.fieldTypeHandler.getTypeDescriptor();
			}
			else if (T_CLOSING_ANGLE.equals(name)){
				valueType = this.fieldTypeHandler.getTypeDescriptor();
			}
		}
		
		@Override
		public void endNonterminal(String name, int end) throws EventException{
			if (NT_MAP_DEF.equals(name)){
				handlers.pop();
				// Built after popping itself, then handed to the enclosing FieldTypeHandler
				// through the setter.
				TypeDescriptor td = tf.getTypeDescriptorFactory().map(this.keyType, this.valueType);
				this.tds.setTypeDescriptor(td);
			}
		}
	}
	
	public class VariantNameHandler extends AbstractHandler{
		
		/**
		 * Collects ID and dot terminals in order, so a.b.C is rebuilt as "a.b.C"; it is frozen
		 * into qualifiedName when TypeQualifiedName ends.
		 */
		private StringBuilder qname = new StringBuilder();
		
		private TypeDescriptorSetter tds;
		
		protected String qualifiedName;
		protected String variantKey;
		
		public VariantNameHandler(TypeDescriptorSetter typeDescriptorSetter){
			this.tds = typeDescriptorSetter;
		}
		
		@Override
		public void endNonterminal(String name, int end) throws EventException{
			if (NT_TYPE_QUALIFIED_NAME.equals(name)){
				this.qualifiedName = qname.toString();
			}
			else if (NT_VARIANT_NAME.equals(name)){
				
				handlers.pop();
				this.tds.setTypeDescriptor(computeTypeDescriptor());
			}
		}
		
		@Override
		public void terminal(String name, int begin, int end){
			if (T_ID.equals(name)){
				// A leading caret is dropped: an ID spanning "^foo" yields "foo".
				this.qname.append(extractId(input, begin, end));
			}
			else if (T_DOT.equals(name)){
				this.qname.append('.');
			}
			else if (T_STRING.equals(name)){
				// The STRING token keeps its enclosing quote characters, so dropping the first and
				// last character turns the quoted token "v1" into v1.
				this.variantKey = stripQuotes(extractId(input, begin, end));
			}
		}
		
		private TypeDescriptor computeTypeDescriptor() throws EventException{
			final TypeDescriptor td;
			try{
				// Scalar names are checked first, then names without a dot become unknown, and
				// only dotted names are looked up as event types.
				if(isScalarTypeName(this.qualifiedName)) {
					td = getScalarTypeDescriptor(this.qualifiedName);
				} else if(!this.qualifiedName.contains(".")){
					// an identifier without a dot cannot represent an event type
					td = tf.getTypeDescriptorFactory().unknown(this.qualifiedName);
				} else {
					td = getEventTypeTypeDescriptor(this.qualifiedName, this.variantKey);
				}
			}
			catch(EventException e){
				throw new EventException(e);
			}
			return td;
		}
		
		private String extractId(String input, int begin, int end) {
			String id;
			if(input.charAt(begin) == '^') {
				id = input.substring(begin + 1, end);
			} else {
				id = input.substring(begin, end);
			}
			return id;
		}
		
		private String stripQuotes(String s) {
			return s.substring(1, s.length() - 1);
		}
	}
	
	protected TypeDescriptor getEventTypeTypeDescriptor(String qualifiedName, String variantKey) throws EventException {

		EventType eventType = null;

		eventType = getEventType(qualifiedName, variantKey);

		// A name the provider cannot resolve is an error, not an unknown descriptor, and so aborts
		// the whole parse.
		if(eventType == null){
			throw new EventException(Messages.getMessage("DEVDTE0052", qualifiedName)); //$NON-NLS-1$
		}
		
		checkOnCorrectVariant(variantKey, eventType);
		
		return tf.getTypeDescriptorFactory().eventType(eventType);
	}
	
	protected EventType getEventType(String qualifiedName, String variantKey) throws EventException{
		EventType eventType;
		if(variantKey == null) {
			eventType = this.eventTypeProvider.getEventTypeByName(qualifiedName, null);
		} else {
			eventType = this.eventTypeProvider.getEventTypeByName(qualifiedName, variantKey);
		}
		return eventType;
	}
	
	protected void checkOnCorrectVariant(String variantKey, EventType eventType) throws EventException{
		// Unique types must be written without a variant and non-unique ones with one: a unique
		// a.B referenced with a variant throws DEVDTE0049, a non-unique one without a variant
		// throws DEVDTE0050.
		if(eventType.getEventTypeInfo().isUnique()) {
			if (variantKey != null) {
				throw new EventException(Messages.getMessage("DEVDTE0049", eventType.getFullyQualifiedName())); //$NON-NLS-1$
			}
		}
		else {
			if(variantKey == null) {
				throw new EventException(Messages.getMessage("DEVDTE0050", eventType.getFullyQualifiedName())); //$NON-NLS-1$
			}
		}
	}
	
	private boolean isScalarTypeName(String name) {
		return  SCALAR_TYPE_NAME_STRING.equals(name) ||
				SCALAR_TYPE_NAME_BOOLEAN.equals(name) ||
				SCALAR_TYPE_NAME_INT32.equals(name) ||
				SCALAR_TYPE_NAME_INT64.equals(name) ||
				SCALAR_TYPE_NAME_FLOAT32.equals(name) ||
				SCALAR_TYPE_NAME_FLOAT64.equals(name) ||
				SCALAR_TYPE_NAME_BYTES.equals(name) ||
				SCALAR_TYPE_NAME_TIME.equals(name) ||
				SCALAR_TYPE_NAME_ANY.equals(name);
	}
	
	/**
	 * Returns null for any name outside the nine scalar names; computeTypeDescriptor calls it only
	 * after isScalarTypeName has accepted the name.
	 */
	private TypeDescriptor getScalarTypeDescriptor(String token) {
		TypeDescriptorFactory tdf = this.tf.getTypeDescriptorFactory();
		TypeDescriptor typeDescriptor = null;
		
		switch (token) {
			case SCALAR_TYPE_NAME_BOOLEAN:
				typeDescriptor = tdf.bool();
				break;
			case SCALAR_TYPE_NAME_INT32:
				typeDescriptor = tdf.int32();
				break;
			case SCALAR_TYPE_NAME_INT64:
				typeDescriptor = tdf.int64();
				break;
			case SCALAR_TYPE_NAME_FLOAT32:
				typeDescriptor = tdf.float32();
				break;
			case SCALAR_TYPE_NAME_FLOAT64:
				typeDescriptor = tdf.float64();
				break;
			case SCALAR_TYPE_NAME_STRING:
				typeDescriptor = tdf.string();
				break;
			case SCALAR_TYPE_NAME_BYTES:
				typeDescriptor = tdf.bytes();
				break;
			case SCALAR_TYPE_NAME_TIME:
				typeDescriptor = tdf.time();
				break;
			case SCALAR_TYPE_NAME_ANY:
				typeDescriptor = tdf.any();
				break;
			default:
				break;
		}
		
		return typeDescriptor;
	}
}
