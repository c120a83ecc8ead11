/*
 * Computes a table-driven 64-bit CRC over the UTF-8 bytes of strings fed in order, reported as
 * unpadded hex; null items are skipped, so they leave the value unchanged.
 */
package com.zallador.events.api.impl;

import java.nio.charset.StandardCharsets;

public class Crc64 {
 
	/**
	 * The same constant seeds each checksum and is the polynomial the table is built from.
	 */
	private static long EMPTY = -4513414715797952619L;
	private static long[] FP_TABLE = null;
	
	private long checksum = (long)EMPTY;
 
	static {
		FP_TABLE = new long[256];
		for (int i = 0; i < 256; i++) {
			long fp = i;
			
			for(int j = 0; j < 8; j++){
				long mask = -(fp & 1L);
				fp = (fp >>> 1) ^ (EMPTY & mask);
			}
			FP_TABLE[i] = fp;
		}
	}
	
	public void addItemToChecksum(String item) {
		if(item == null) return;
		final byte[] buf = item.getBytes(StandardCharsets.UTF_8);
		for (byte element : buf) {
			this.checksum = (checksum >>> 8) ^ FP_TABLE[((int)checksum ^ element) & 0xff];
		}	
	}
	
	public String getChecksum(){
		return Long.toHexString(this.checksum);
	}
	
}
