package com.zallador.events.type;

/**
 * A descriptor for an array of elements, each of a sub-type - the element type.
 */
public interface ArrayDescriptor extends TypeDescriptor {

    /**
     * The type of the element of the array.
     * In the case of a multidimensional array this could be another array type.
     * @return The type of the element.
     */
    TypeDescriptor getElementType();

    /**
     * The number of dimensions of the array.
     * <p>If getDimensions()=&gt;2, then getElementType() must be another array type.
     * @return The number of dimensions in the array.
     */
    int getDimensions();

}
