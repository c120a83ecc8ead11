/*
 * Exception that carries the event type name, the writer and reader variant keys, the raw event
 * bytes and a failure kind, alongside the message and cause. The byte array is copied when stored
 * and again on each call to getEventBytes, so neither the caller's array nor a returned copy can
 * change the stored bytes.
 */
package com.zallador.events.routing;

public class EventConversionException extends EventRoutingException
{
	private static final long serialVersionUID = -7857152222610933970L;
	
	public enum ExceptionType {EVENT_VARIANT_MISMATCH_EXCEPTION, EVENT_TYPE_MISSING_EXCEPTION};
	
	private String eventTypeName;
	private String writerVariantKey;
	private String readerVariantKey;
	private ExceptionType exceptionType;
	
	private final byte[] eventBytes;
	
	public EventConversionException(String message, String eventTypeName, String writerVariantKey, String readerVariantKey, byte[] eventBytes,  ExceptionType exceptionType, Throwable cause)
	{
		super(message, cause);
		this.eventTypeName = eventTypeName;
		this.writerVariantKey = writerVariantKey;
		this.readerVariantKey = readerVariantKey;
		// Calling clone() on a null array throws NullPointerException, so eventBytes must not be
		// null.
		this.eventBytes = eventBytes.clone();
		this.exceptionType = exceptionType;
	}

	public String getEventTypeName() {
		return eventTypeName;
	}

	public String getWriterVariantKey() {
		return writerVariantKey;
	}

	public String getReaderVariantKey() {
		return readerVariantKey;
	}

	public byte[] getEventBytes() {
		return eventBytes.clone();
	}

	public ExceptionType getExceptionType() {
		return exceptionType;
	}
	
	
}
