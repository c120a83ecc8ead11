package com.zallador.events.type.annotation;

public enum AnnotationFieldType {

	INT64, BOOLEAN, STRING, FLOAT64;

    /**
     * @param <T> The type of the default value required. The value is cast to this type.
     * @return A default value for this type.
     */
    @SuppressWarnings("unchecked")
	public <T> T getDefaultValue() {
        // The cast is unchecked, so a T other than the constant's value class fails at the caller.
        switch (this) {
            case INT64:
                return (T)Long.valueOf(0);
            case BOOLEAN:
                return (T)Boolean.FALSE;
            case STRING:
                return (T)"";
            case FLOAT64:
                return (T)Double.valueOf(0);
        }
        // Reached only by a constant added without a case; callers then get null.
        return null;
    }

}
