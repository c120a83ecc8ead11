package com.zallador.events;

import com.zallador.events.common.EventException;
import com.zallador.events.messages.impl.Messages;

/**
 * Definition of the supported raw data formats. Each format is identified by
 * a short name.
 */
public enum ByteFormat {

	/**
	 * First data representation format.<br>
	 * Enumeration code: 'A'
	 */
	DES1_PROTO25 ("A"),
	
	/**
	 * Second data representation format.<br>
	 * Enumeration code: 'B'
	 */
	DES2_PROTO25 ("B");

	private String shortName;

	// lookup table from ordinal to format
	private static final ByteFormat[] byteFormatArray = new ByteFormat[ByteFormat.values().length];
	static {
		// Each constant is stored at its own ordinal, so valueOf(int) is a plain array lookup. An
		// ordinal outside 0..values().length-1 throws ArrayIndexOutOfBoundsException.
		for (ByteFormat byteFormat : ByteFormat.values()) {
			byteFormatArray[byteFormat.ordinal()] = byteFormat;
		}
	}
	
	private ByteFormat(String shortName) {
		this.shortName = shortName;
	}

	public String getName() {
		return this.shortName;
	}

	/**
	 * The match is exact and case-sensitive. A null or unknown name matches nothing and raises
	 * EventException.
	 */
	public static ByteFormat getFormat(String name) throws EventException {

		for (ByteFormat b : ByteFormat.values()) {
			if (b.shortName.equals(name)) {
				return b;
			}
		}
		throw new EventException(Messages.getMessage("DEVDTE0029", name)); //$NON-NLS-1$
	}

	public static ByteFormat getHighestPossibleFormat() {
		return DES2_PROTO25;
	}
	
	public static ByteFormat valueOf(int ordinal){
		return byteFormatArray[ordinal];
	}
	
	public static ByteFormat getLowestPossibleFormat(){
		return DES1_PROTO25;
	}

	/**
	 * Declaration order decides which format is newer, so DES1_PROTO25 combined with DES2_PROTO25
	 * gives DES2_PROTO25. Reordering the constants changes this result.
	 */
	public ByteFormat evalNewestByteFormat(ByteFormat byteFormat) {
		return ByteFormat.valueOf(Math.max(byteFormat.ordinal(), this.ordinal()));
	}
}
