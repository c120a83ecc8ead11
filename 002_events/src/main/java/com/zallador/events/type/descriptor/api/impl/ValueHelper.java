package com.zallador.events.type.descriptor.api.impl;

import com.zallador.events.Event;
import com.zallador.events.EventBuilder;
import com.zallador.events.api.impl.InternalTypeDescriptor;
import com.zallador.events.common.EventException;
import com.zallador.events.common.EventRecursionException;
import com.zallador.events.common.EventVerificationException;
import com.zallador.events.impl.AbstractEventLike;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.ArrayDescriptor;
import com.zallador.events.type.EventType;
import com.zallador.events.type.FieldDefinition;
import com.zallador.events.type.TypeDescriptor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is a helper class just for internal usage. It assists on finding the 
 * class dimension and the base class of arrays. Furthermore, it checks the value of
 * some TypeDescriptor if the value princiupally supports the value.<br>
 * This class is only for internal use but can be used by all classes.
 * 
 * <p>
 *
 */
public final class ValueHelper {

	/**
	 * Hidden constructor for singleton-like behaviour
	 */
	private ValueHelper() {
		// just nothing
	}
	
	/**
	 * Return a string representing the value class. This method 
	 * is designed to avoid that an exception is thrown if something
	 * going wrong in this case
	 * @param value - the value to build the string representation of
	 * @return <code>String</code> - the string representation of the object
	 */
	public static String showValue(Object value) {
	    
	    // The four-argument call already turns failures into text when throwException is false, so
	    // null comes back only if something is thrown outside its inner try.
	    try {
            return showValue(value, false, false, true);
        }
        // CHECKSTYLE:OFF
        catch (Throwable t) {
            // just nothing
        }
        // CHECKSTYLE:ON
        
        return null;
    }
	
	/**
	 * Return a string representing the value class. Optionally, if <code>addClass</code>
	 * is set to true, then the hits of the class are added in order to get some impression
	 * about the type of the value that is shown.
	 * This method is designed 
	 * to avoid that an exception is thrown if something
	 * going wrong in this case
	 * @param value - the value to build the string representation of
	 * @param addTypeInfo - true if the string representation shall contain the type class
	 * @return <code>String</code> - the string representation of the object
	 */
	public static String showValue(Object value, boolean addTypeInfo) {
        
        // Same as the one-argument form, but type information is included when addTypeInfo is
        // true.
        try {
            return showValue(value, addTypeInfo, false, true);
        }
        // CHECKSTYLE:OFF
        catch (Throwable t) {
            // just nothing
        }
        // CHECKSTYLE:ON
        
        return null;
	}

	/**
	 * Return a string representing the object that is passed as parameter.
	 * @param value - the value to build the string representation of
	 * @param addTypeInfo - true if the string representation shall contain the type class 
	 * @param throwException - true if the exception has to be forwarded from the internal
	 * functionality, false, if the exception has to be ignored and some dummy output should
	 * be returned
	 * @return <code>String</code> - the string representation of <code>value</code>
	 */
    public static String showValue (final Object value, final boolean addTypeInfo,
			final boolean throwException) {

        try {
            // Passes showStackTrace as false, so failure text here never carries a stack trace.
            return showValue(value, addTypeInfo, throwException, false);
        }
        // CHECKSTYLE:OFF
        catch (Throwable t) {
            // With throwException true, unchecked exceptions and Errors pass through as they are,
            // and checked ones are wrapped in a RuntimeException.
            if (throwException) {
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                if (t instanceof Error) {
                    throw (Error) t;
                }
                throw new RuntimeException(t);
            }
        }
        // CHECKSTYLE:ON
        
        return null;
    }
    
	/**
	 * Return a string representing the object that is passed as parameter.
	 * @param value - the value to build the string representation of
	 * @param addTypeInfo - true if the string representation shall contain the type class 
	 * @param throwException - true if the exception has to be forwarded from the internal
	 * functionality, false, if the exception has to be ignored and some dummy output should
	 * be returned
	 * @param showStackTrace - <tt>true</tt> if a stack trace shall be returned,
     * <tt>false</tt> otherwise
	 * @return <code>String</code> - the string representation of <code>value</code>
	 * @throws Throwable - if <tt>throwException</tt> is set to <tt>true</tt> and any
	 * failure happens during the presentation of the internal values
	 */
	public static String showValue (final Object value, final boolean addTypeInfo,
			final boolean throwException, final boolean showStackTrace) throws Throwable {
		
		// The capacity of 25 is only an initial size; the builder grows as needed.
		StringBuilder sb = new StringBuilder(25);
        
		// A null top value gives "<null>" without creating an object stack.
		if (value == null) {
			sb.append("<null>"); //$NON-NLS-1$
        }
		else {
		    try {
		        
		        // Holds all objects that are currently being printed, to detect recursion.
		        final ArrayDeque<Object> objectStack = new ArrayDeque<>();
		        
                
                buildValueString (sb, value, addTypeInfo, objectStack);
            } 
		    // CHECKSTYLE:OFF
		    catch (final Throwable e) {
		        // CHECKSTYLE:ON
		        if (throwException) {
		            // Rethrows the original Throwable unchanged, whatever its kind.
		            throw e;
		        }
		        else {
		        	// The text of the failure follows whatever was already appended before it,
		        	// e.g. "map{{ key: <failure: x>...", or "<failure: NullPointerException: value
		        	// of type Foo>..." when the exception has no message.
		        	sb.append("<failure: "); //$NON-NLS-1$
		        	final String message = e.getMessage();
		        	if (message != null) {
		        		sb.append(message);
		        	} else {
		        		sb.append(e.getClass().getSimpleName() + ": " + //$NON-NLS-1$
		        				"value of type " + value.getClass().getSimpleName()); //$NON-NLS-1$
		        	}
		        	sb.append('>'); 
		        	sb.append("...");		        	 //$NON-NLS-1$
		        	
		            // The stack trace goes on its own line after the failure marker.
		            if (showStackTrace) {
		            	sb.append('\n');
		                sb.append(convert(e));
		            }
		        }
		    }
		}
		
		return sb.toString();
	}
	
	/**
	 * Build the given string for the passed top object.
	 * @param sb - the String builder that holds the String
	 * @param value - the value to print yet
	 * @param addTypeInfo - true if the string representation shall contain the type class 
	 * @param objectStack - the stack of all objects currently printed to detect recursions
	 * @throws EventException - if any failure occurred during the string creation
	 */
	public static void buildValueString (final StringBuilder sb,
			final Object value, 
			final boolean addTypeInfo, Deque<Object> objectStack)
			throws EventException {

		if (value == null) {
			sb.append("<null>"); //$NON-NLS-1$
			return;
		}
		
		// Deque.contains compares with equals, so an equal but distinct object on the current path
		// also counts as a recursion. The Error is caught by the showValue wrappers and turned
		// into failure text or rethrown.
		if (objectStack.contains(value)) {
			throw new StackOverflowError();
		}
		else {
			objectStack.push(value);
		}
        
        if (value.getClass().isArray()) {
            
            // print out the array and maybe the array type, too
            final Class<?> componentType = value.getClass().getComponentType();
            // Primitive arrays cannot be cast to Object[], so they need their own per-type
            // handling.
            if (componentType.isPrimitive()) {
                showPrimitveArrays(sb, value, addTypeInfo, objectStack);
            }
            else {
            	showObjectArray(sb, (Object[]) value, addTypeInfo, objectStack);
            }
        }
        else if (value instanceof Map) {

            showMap(sb, value, addTypeInfo, objectStack);
        }
        else if ((value instanceof Event) || (value instanceof EventBuilder)) {
            // The cast needs the value to be an AbstractEventLike; anything else fails with
            // ClassCastException, which the showValue wrappers handle like any other failure.
            showEvent(sb, (AbstractEventLike) value, addTypeInfo, objectStack);
        }
        else if (value instanceof String) {
        	sb.append('"').append(value).append('"'); 
        }
        else if ((value instanceof Character) || (value.getClass().equals(char.class))) {
        	sb.append('\'').append(value).append('\'');
        }
        else if ((value instanceof Integer) || (value.getClass().equals(int.class))) {
        	sb.append(value);
        }
        else if ((value instanceof Long) || (value.getClass().equals(long.class))) {
        	sb.append(value);
        	// The suffix marks the numeric type, e.g. 5L, 1.5F, 2.0D; int, boolean and byte values
        	// are printed bare.
        	sb.append('L');
        }
        else if ((value instanceof Float) || (value.getClass().equals(float.class))) {
        	sb.append(value);
        	sb.append('F');
        }
        else if ((value instanceof Double) || (value.getClass().equals(double.class))) {
        	sb.append(value);
        	sb.append('D');
        }
        else if ((value instanceof Boolean) || (value.getClass().equals(boolean.class))) {
        	// no typeinfo added here because the value itself is descriptive enough
        	// to retrieve the necessary information
        	sb.append(value);
        }
        else if ((value.getClass().equals(byte.class)) || (value.getClass().equals(Byte.class))) {
        	// no typeinfo added here because the value itself is descriptive enough
        	// to retrieve the necessary information
        	sb.append(value);
        }
        else {
        	// We have an unknown value here
        	sb.append('(');
        	// Unknown types are shown as the simple class name in parentheses followed by
        	// toString(), e.g. "(BigDecimal)1.5".
        	sb.append(value.getClass().getSimpleName());
        	sb.append(')');
        	sb.append(value);
        }
		// The pop is reached only on normal completion; after a throw the stack is left as it was,
		// and showValue discards it.
		objectStack.pop();
	}

	/**
	 * Show an event or event builder with all its fields
	 * @param sb - the String builder to put the string into
	 * @param event - the event to show
	 * @param addTypeInfo - true if the string representation shall contain the type class
	 * @param objectStack - the stack of all objects incl. this one to detect recursions
	 * @throws EventException if any failure occurred while reading the field values
	 */
	private static void showEvent(final StringBuilder sb, final AbstractEventLike event,
			final boolean addTypeInfo, Deque<Object> objectStack) throws EventException {

		final EventType typeDefinition = event.getTypeDefinition();
		if (addTypeInfo) {
			// With type info, builders are also labelled with Event's simple name.
			sb.append(event.getByteFormat());
			sb.append(':');
			sb.append(Event.class.getSimpleName());
			sb.append(' ');
		}
		sb.append('"');
		sb.append(typeDefinition.getFullyQualifiedName());
		sb.append("\"{"); //$NON-NLS-1$
		int elementCounter = 0;
		final List<FieldDefinition> fields = typeDefinition.getFields();
		for (final FieldDefinition field : fields) {
			final String fieldName = field.getName();
			// Appends the FieldDefinition's own string form, while the name is used only for the
			// value lookup.
			sb.append(field);
			sb.append(" = "); //$NON-NLS-1$
			final Object value = event.getValue(fieldName);
			buildValueString(sb, value, addTypeInfo, objectStack);
			elementCounter++;
			// The separator goes only between elements, so an empty field list gives "{}".
			if (elementCounter < fields.size()) {
				sb.append(", "); //$NON-NLS-1$
			}
		}
		sb.append('}');
	}

	/**
	 * Show a {@link Map} of some data.
	 * @param sb - the String builder to put the string into
	 * @param value - the value to show
	 * @param addTypeInfo - true if the string representation shall contain the type class
	 * 
	 */
	private static void showMap(final StringBuilder sb, final Object value, final boolean addTypeInfo,
			Deque<Object> objectStack) throws EventException {

		if (addTypeInfo) {
			sb.append(value.getClass().getSimpleName());
        	sb.append('{');
        }
        else {
        	sb.append("map{"); //$NON-NLS-1$
        }
        int elementCounter = 0;
        // This is an unchecked cast. Entries appear in the map's own iteration order.
        final Set<Map.Entry<Object, Object>> entrySet = ((Map<Object, Object>) value).entrySet();
        for (final Map.Entry<Object, Object> entry : entrySet) {
        	sb.append("{ key: "); //$NON-NLS-1$
        	buildValueString(sb, entry.getKey(), addTypeInfo, objectStack);
    		sb.append(" : "); //$NON-NLS-1$
        	sb.append("value: "); //$NON-NLS-1$
        	buildValueString(sb, entry.getValue(), addTypeInfo, objectStack);
        	sb.append(" }"); //$NON-NLS-1$
        	elementCounter++;
    		if (elementCounter < entrySet.size()) {
        		sb.append(", "); //$NON-NLS-1$
        	}
        }
        sb.append('}');
	}

	/**
	 * Show an object array, e.g. a String[]. These contents may consist of arrays, too.
	 * @param sb - the String builder to put the array values in
	 * @param array - the array to show
	 * @param addTypeInfo - true if the string representation shall contain the type class
	 * @param objectStack - the stack of all objects incl. this one to detect recursions
	 * @throws EventException if any failure occurred during the transformation
	 */
	private static void showObjectArray(StringBuilder sb, final Object[] array, final boolean addTypeInfo,
	        Deque<Object> objectStack) throws EventException {

		if (addTypeInfo) {
			sb.append(array.getClass().getSimpleName());
		}
        sb.append('{');
        
        int elementCounter = 0;
        
        for (final Object element : array) {
            buildValueString(sb, element, addTypeInfo, objectStack);   
            elementCounter++;
            if (elementCounter < array.length) {
                sb.append(", "); //$NON-NLS-1$
            }
        }
        sb.append('}');
	}

	/**
	 * Show a primitive array by taking its value
	 * @param sb - the String builder to put the array values in
	 * @param value - the value to show
	 * @param addTypeInfo - true if the string representation shall contain the type class
	 * @param objectStack - the stack of all objects incl. this one to detect recursions
	 * @throws EventException if any failure occurred during the transformation
	 */
	private static void showPrimitveArrays(StringBuilder sb, final Object value,
			final boolean addTypeInfo, Deque<Object> objectStack)
			throws EventException {

		// Handle the special case byte[]
        if (value.getClass().isAssignableFrom(byte[].class)) {
        	if (addTypeInfo) {
            	sb.append("byte[]"); //$NON-NLS-1$
            }
        	final byte[] array = (byte[]) value;
        	sb.append('{');
        	int elementCounter = 0;
        	for (final byte b : array) {
        		// Each element is boxed so that buildValueString formats it. It is pushed and
        		// popped before the next element, so equal sibling values never collide on the
        		// stack.
        		final Object element = b;
        		buildValueString(sb, element, addTypeInfo, objectStack);
        		elementCounter++;
        		if (elementCounter < array.length) {
        			sb.append(", "); //$NON-NLS-1$
        		}
        	}
        	sb.append('}');
        }
        else if (value.getClass().isAssignableFrom(int[].class)) {
        	if (addTypeInfo) {
            	sb.append("int[]"); //$NON-NLS-1$
            }
        	final int[] array = (int[]) value;
        	sb.append('{');
        	int elementCounter = 0;
        	for (final int b : array) {
        		final Object element = b;
        		buildValueString(sb, element, addTypeInfo, objectStack);
        		elementCounter++;
        		if (elementCounter < array.length) {
        			sb.append(", "); //$NON-NLS-1$
        		}
        	}
        	sb.append('}');
        }
        else if (value.getClass().isAssignableFrom(long[].class)) {
        	if (addTypeInfo) {
            	sb.append("long[]"); //$NON-NLS-1$
            }
        	final long[] array = (long[]) value;
        	sb.append('{');
        	int elementCounter = 0;
        	for (final long b : array) {
        		final Object element = b;
        		buildValueString(sb, element, addTypeInfo, objectStack);
        		elementCounter++;
        		if (elementCounter < array.length) {
        			sb.append(", "); //$NON-NLS-1$
        		}
        	}
        	sb.append('}');
        }
        else if (value.getClass().isAssignableFrom(float[].class)) {
        	if (addTypeInfo) {
            	sb.append("float[]"); //$NON-NLS-1$
            }
        	final float[] array = (float[]) value;
        	sb.append('{');
        	int elementCounter = 0;
        	for (final float b : array) {
        		final Object element = b;
        		buildValueString(sb, element, addTypeInfo, objectStack);
        		elementCounter++;
        		if (elementCounter < array.length) {
        			sb.append(", "); //$NON-NLS-1$
        		}
        	}
        	sb.append('}');
        }
        else if (value.getClass().isAssignableFrom(double[].class)) {
        	if (addTypeInfo) {
            	sb.append("double[]"); //$NON-NLS-1$
            }
        	final double[] array = (double[]) value;
        	sb.append('{');
        	int elementCounter = 0;
        	for (final double b : array) {
        		final Object element = b;
        		buildValueString(sb, element, addTypeInfo, objectStack);
        		elementCounter++;
        		if (elementCounter < array.length) {
        			sb.append(", "); //$NON-NLS-1$
        		}
        	}
        	sb.append('}');
        }
        else if (value.getClass().isAssignableFrom(boolean[].class)) {
        	if (addTypeInfo) {
            	sb.append("boolean[]"); //$NON-NLS-1$
            }
        	final boolean[] array = (boolean[]) value;
        	sb.append('{');
        	int elementCounter = 0;
        	for (final boolean b : array) {
        		final Object element = b;
        		buildValueString(sb, element, addTypeInfo, objectStack);
        		elementCounter++;
        		if (elementCounter < array.length) {
        			sb.append(", "); //$NON-NLS-1$
        		}
        	}
        	sb.append('}');
        }
        else if (value.getClass().isAssignableFrom(char[].class)) {
        	if (addTypeInfo) {
            	sb.append("char[]"); //$NON-NLS-1$
            }
        	final char[] array = (char[]) value;
        	sb.append('{');
        	int elementCounter = 0;
        	for (final char b : array) {
        		final Object element = b;
        		buildValueString(sb, element, addTypeInfo, objectStack);
        		elementCounter++;
        		if (elementCounter < array.length) {
        			sb.append(", "); //$NON-NLS-1$
        		}
        	}
        	sb.append('}');
        }
	}
	
	/**
	 * Appends the given string <tt>count</tt> times to the given StringBuilder
	 * @param sb - the StringBuilder to append to
	 * @param string - the String to append
	 * @param count - the number of times the String shall be appended
	 */
	public static void repeatString(StringBuilder sb, final String string, final int count) {
	    
        // A count of zero or less appends nothing.
        for(int index = 0; index < count; index++) {
            sb.append(string);
        }
    }

    /**
	 * Get the class dimension of a class by finding the last hit of the "[".
	 * This method counts the number of [ included in the name of the class
	 * @param valueClass - the class to check
	 * @return <code>int</code> - the array dimension
	 */
	public static int getClassDimensions(Class<?> valueClass) {
		
		// Counts the leading '[' characters of the JVM class name: "[[Ljava.lang.String;" gives 1
		// + 1 = 2, and a non-array name gives -1 + 1 = 0.
		return valueClass.getName().lastIndexOf('[') + 1;
	}
	
	/**
	 * Get the base class of a given class. If the class given as input
	 * is an array class (e.g. a String[]), then the base class of the
	 * array is returned, i.e. String
	 * @param clazz - the clazz to find the base class of
	 * @return <code>Class</code> - the base class of <code>clazz</code>
	 */
	public static Class<?> getBaseClass(Class<?> clazz) {
		
		Class<?> valueClass = clazz;
		
		while (valueClass.isArray()) {
			valueClass = valueClass.getComponentType();
		}
		
		return valueClass;
	}

		/**
		 * Get the component class of an array class after stripping at most
		 * <tt>dimensions</tt> array levels
		 * @param clazz - the class to get the base class for
		 * @param dimensions - the number of array levels to strip
		 * @return <code>Class</code> - the resulting class
		 */
		public static Class<?> getBaseClass(Class<?> clazz, int dimensions) {
			
			Class<?> valueClass = clazz;
			
			int dimCounter = dimensions;
			
			// Stops early if the class has fewer levels, e.g. int[][] with 3 gives int.
			while (valueClass.isArray() && dimCounter > 0) {
				valueClass = valueClass.getComponentType();
				dimCounter--;
			}
			
			return valueClass;
		}
		
		/**
		 * This method checks is the type of the passed object <tt>value</tt> is derived 
		 * from the given <tt>TypeDescriptor</tt>. This is tested by using
		 * {@link Class#isAssignableFrom(Class)} or the use of other byte formats<br>
		 * If there is a failure in type safety, an {@link EventVerificationException} is thrown.
		 * 
		 * @param t - the root cause for this exception
		 * @param value - the value to check
		 * @param typeDescriptor - the descriptor to check <tt>value</tt> against
		 * @throws EventException - if any failure in check of the exception
		 */
		public static <T> void checkType(Throwable t, T value, TypeDescriptor typeDescriptor)
				throws EventException {

			// A null value always passes the check.
			if (value == null) {
				return;
			}
			
			boolean error = false;
			
			// Requires the descriptor to be an InternalTypeDescriptor, otherwise a
			// ClassCastException is thrown.
			InternalTypeDescriptor showType = (InternalTypeDescriptor) typeDescriptor;
			Class<?> javaType = null;
			// Switch on the type for having a fast type checking on possible types
			if (typeDescriptor.kind() == TypeDescriptor.Kind.ARRAY) {
				ArrayDescriptor type = (ArrayDescriptor) typeDescriptor;

				TypeDescriptor elementType = type.getElementType();
				int dimensions = type.getDimensions();

				javaType = getArrayElementClass(elementType, dimensions);
				int classDimensions = ValueHelper.getClassDimensions(javaType);
				int valueDimensions = ValueHelper.getClassDimensions(value
						.getClass());

				// Only the number of array levels is compared here; e.g. a two-level descriptor
				// gives 2 and accepts any two-level array value. The element class is not checked
				// in this branch.
				if (classDimensions != valueDimensions) {
					error = true;
				}
			} else if (typeDescriptor.kind() == TypeDescriptor.Kind.BYTES) {
				javaType = byte[].class;

				// Requires exactly byte[]; Byte[] and other arrays are rejected.
				if (!ValueHelper.isArray(value)
						|| !javaType.equals(value.getClass())) {
					error = true;
				}
			} else if (typeDescriptor.kind() == TypeDescriptor.Kind.MAP) {
				javaType = Map.class;

				if (!(value instanceof Map)) {
					error = true;
				}
			} else {
				javaType = ((InternalTypeDescriptor) typeDescriptor).getJavaType();
				// isDerivedFrom strips array levels from the value, so a String[] value is
				// accepted for a String descriptor.
				if (!javaType.isInstance(value)
						&& !ValueHelper.isDerivedFrom(value, javaType)) {
				    error = true;
				}
			}
			
			if (error) {
				// The message arguments are the expected simple class name, the serialized type
				// name and the value text. t is attached as the cause.
				throw new EventVerificationException(Messages.getMessage(
						"DEVDTE0047", //$NON-NLS-1$
							javaType.getSimpleName(),
							showType.getSerializedTypeName(), showValue(value)), t);
			}
		}
		
		/**
		 * Returns the Java Class of the element to the given dimension, e.g. if the dimension is <tt>3</tt>,
		 * then this means that the return class is <tt>${class name}[][][]</tt>
		 * @param type - the type to get the base class from 
		 * @param dimension - the dimension of the element 
		 * @return <tt>Class</tt> - the resulting class object
		 */
		public static Class<?> getArrayElementClass(TypeDescriptor type, final int dimension) {
			
			if (dimension == 0) {
				// This ends the recursion at dimension 0 with the plain Java type.
				return ((InternalTypeDescriptor) type).getJavaType();
			}

			// Builds each level through a zero-length array, e.g. String with 3 gives
			// String[][][].
			Class<?> result = Array.newInstance(getArrayElementClass(type, dimension - 1), 0).getClass();
			
			return result;
		}

		/**
		 * Checks whether the given value is an array
		 * @param value - the value to check
		 * @return <tt>boolean</tt> - <code>true</code> if <tt>value</tt> is an array
		 */
		public static <T> boolean isArray(T value) {

			// A null value throws a NullPointerException here.
			return value.getClass().isArray();
		}
		
		/**
		 * Return the base class for a given value
		 * @param value - the value to get the base value from
		 * @return <code>Class</code> - the base class of the object 
		 */
		public static <T> Class<? extends Object> getBaseClass(T value) {
			
			Class<?> valueClass = value.getClass();
			
			while (valueClass.isArray()) {
				valueClass = valueClass.getComponentType();
			}
			
			return valueClass;
		}
		
		/**
		 * Checks the derived class for <tt>value</tt> by calling 
		 * {@link #getBaseClass(Object)}
		 * @param value - the value to check for 
		 * @param clazz - the class from where <tt>value</tt> may be derived
		 * from
		 * @return <tt>boolean</tt> - <code>true</code> if the base class of the value is 
		 * assignable to <tt>clazz</tt>, <tt>false</tt> otherwise
		 */
		public static <T> boolean isDerivedFrom(T value, Class<?> clazz) {
			
			Class<?> baseClass = getBaseClass(value);

			return clazz.isAssignableFrom(baseClass);
		}
		
		/**
		 * Checks recursively the passed <tt>value</tt> for deep recursion in hierarchy, 
		 * so that no <tt>StackOverflowError</tt> takes place.<br>
		 * For doing this, a stack of visited Objects is used. If an object is found
		 * again in the stack, an {@link EventRecursionException} is thrown.<br>
		 * @param t - the root cause for this exception
		 * @param objectStack - all previous objects in this query to detect up-and-down recursion
		 * @param value - the value that shall be checked
		 * @throws EventException - if any failure on deep recursive serialization occurs
		 */
		public static <T> void checkRecursiveJavaObjects(Throwable t,
				Deque<Object> objectStack, T value)
				throws EventException {
			// ignore null pointers as there is no recursion detectable
			if (value == null) {
				return;
			}
			
			// We queried already this object
			if (objectStack.contains(value)) {
				// Like buildValueString, this detects a repeat by equals, not by identity.
				throw new EventRecursionException (Messages.getMessage("DEVDTE0043", showValue(value, true)), t); //$NON-NLS-1$
			}
			// Mark this object as visited
			objectStack.push(value);
			
			// Keys are checked before values. Primitive arrays are never descended into because
			// they hold no references.
			if (value instanceof Map) {
				for (final Object object : ((Map<Object, Object>) value).keySet()) {
					checkRecursiveJavaObjects(t, objectStack, object);
				}
				for (final Object object : ((Map<?, Object>) value).values()) {
					checkRecursiveJavaObjects(t, objectStack, object);
				}
			}
			else if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
				// Handling object arrays that are given with the dimensions represented with [...]
				for (final Object object : (Object[]) value) {
					checkRecursiveJavaObjects(t, objectStack, object);
				}
			}
			// No recursion found below this object, so pop it and leave
			objectStack.pop();
		}
		
		/**
		 * Converts the passed {@link Throwable} into a readable <tt>String</tt>
		 * @param t - the {@link Throwable} to print
		 * @return <code>String</code> - the responding exception stack as a <tt>String</tt> 
		 */
		public static String convert(Throwable t) {

			 StringWriter sw = new StringWriter();
			 PrintWriter pw = new PrintWriter(sw);
			 // The printed trace also includes the chained causes.
			 t.printStackTrace(pw);
			 
			 return sw.toString();
		}
}
