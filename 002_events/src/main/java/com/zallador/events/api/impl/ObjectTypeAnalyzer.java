package com.zallador.events.api.impl;

import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;
import com.zallador.events.type.TypeDescriptor;
import com.zallador.events.type.TypeDescriptorFactory;
import com.zallador.events.type.TypeFactory;
import com.zallador.events.type.nonosgi.FactoryProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The ObjectTypeAnalyzer is a helper class that tries to find
 * the correct TypeDescriptor for a specific (wildcard) object.
 */
public final class ObjectTypeAnalyzer {
	private ObjectTypeAnalyzer() {
		// Hide me
	}

	private static TypeFactory tf;
	private static TypeDescriptorFactory tdf;

	static {
		// The factories are resolved once when the class loads; the map initializer below reads
		// tdf, so this block must stay first.
		tf = FactoryProvider.getTypeFactory();
		tdf = tf.getTypeDescriptorFactory();
	}
	
	/**
	 * Lookup is by exact class, so Object.class matches only a plain Object. Only boxed classes
	 * are keys, so an int element from int[] finds no entry and raises DEVDTE0011.
	 */
	private static Map<Class<?>, TypeDescriptor> classTypeDescriptorMap = new HashMap<>();

	static {
		classTypeDescriptorMap.put(Integer.class, tdf.int32());
		classTypeDescriptorMap.put(Long.class, tdf.int64());
		classTypeDescriptorMap.put(Float.class, tdf.float32());
		classTypeDescriptorMap.put(Double.class, tdf.float64());
		classTypeDescriptorMap.put(String.class, tdf.string());
		classTypeDescriptorMap.put(Boolean.class, tdf.bool());
		classTypeDescriptorMap.put(Date.class, tdf.time());
		classTypeDescriptorMap.put(Object.class, tdf.any());
	}

	/**
	 * @param value
	 * @return a TypeDescriptor which is suitable for the specified object
	 * @throws EventException
	 */
	public static <T> TypeDescriptor evalTypeDescriptor(T value, Class<?> valueClass) throws EventException {
		TypeDescriptor result = null;

		// A one-dimensional byte[] becomes the bytes type, not an array of bytes.
		if (valueClass.isArray() && valueClass.getComponentType().equals(byte.class)) {
			// we found a byte array
			result = tdf.bytes();
		} else if (valueClass.isArray()) {
			// calculate dimensions
			int classDimensions = getClassDimensions(valueClass);
			Class<?> elementType = getBaseClass(valueClass);

			// Example: byte[][][] has 3 dimensions and becomes a 2-dimensional array of bytes.
			if (classDimensions > 1 && elementType.equals(byte.class)) {
				// multidimensional bytes will be treated as plain arrays
				return tdf.array(evalTypeDescriptor(null, byte[].class), classDimensions - 1);
			} else if (Event.class.isAssignableFrom(elementType)) {
				// We make no assertion about the type of the event sequence.
				return tdf.array(tdf.any(), classDimensions);
			} else {
				// Only the class is examined here, so null is passed as the value; Event elements
				// are caught above and never reach the branch that reads the value.
				return tdf.array(evalTypeDescriptor(null, elementType), classDimensions);
			}
		} else if (Map.class.isAssignableFrom(valueClass)) {
			// Always specify the wildcard type vor maps
			result = tdf.map(tdf.any(), tdf.any());
		} else if (Event.class.isAssignableFrom(valueClass)) {
			// Here value must be a non-null Event; its own type definition is used rather than
			// valueClass.
			Event event = (Event) value;
			result = tdf.eventType(event.getTypeDefinition());
		} else {
			result = classTypeDescriptorMap.get(valueClass);
			if (result == null) {
				throw new EventException(Messages.getMessage("DEVDTE0011", valueClass.getTypeName()));
			}
		}

		return result;
	}

	private static int getClassDimensions(Class<?> valueClass) {
		// Each dimension adds one leading '[' to the class name. Example: "[[I" has its last '['
		// at index 1, giving 2 dimensions.
		int dim = valueClass.getName().lastIndexOf('[') + 1;
		return dim;
	}

	private static Class<?> getBaseClass(Class<?> clazz) {
		Class<?> valueClass = clazz;
		while (valueClass.isArray()) {
			valueClass = valueClass.getComponentType();
		}
		return valueClass;
	}

	/**
	 * value must be non-null; its runtime class drives the lookup.
	 */
	public static <T> TypeDescriptor evalTypeDescriptor(T value) throws EventException {
		return evalTypeDescriptor(value, value.getClass());
	}

}
