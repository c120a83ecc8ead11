/*
 * Checks that byte formats are found by their one-letter names, "A" and "B" giving the two
 * formats, that the second is the highest and the newer of the pair, and that an unknown name
 * fails with a message key.
 */
package com.zallador.events;

import static com.zallador.events.TestTypes.assertMessageKey;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ByteFormatTest {

	@Test
	void findsFormatsByName() throws Exception {
		assertEquals(ByteFormat.DES1_PROTO25, ByteFormat.getFormat("A"));
		assertEquals(ByteFormat.DES2_PROTO25, ByteFormat.getFormat("B"));
		assertEquals(ByteFormat.DES2_PROTO25, ByteFormat.getHighestPossibleFormat());
		assertEquals(ByteFormat.DES2_PROTO25, ByteFormat.DES1_PROTO25.evalNewestByteFormat(ByteFormat.DES2_PROTO25));
		assertMessageKey("DEVDTE0029", () -> ByteFormat.getFormat("C"));
	}
}
