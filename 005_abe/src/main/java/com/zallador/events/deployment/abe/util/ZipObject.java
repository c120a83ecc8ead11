/*
 * Holds a ZIP archive in memory as a map from entry path to bytes plus an optional timestamp. The
 * file constructor loads every non-empty entry of an existing archive into that map and closes the
 * input. Callers then look up, add, replace or remove entries and write the whole map out as a new
 * archive to a file, a stream, or the file given at construction. Every write closes the stream it
 * writes to.
 */
package com.zallador.events.deployment.abe.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipObject {
	/**
	 * Insertion order is kept, so entries are written in the order they were read or first put;
	 * putting an existing path replaces its bytes but keeps its place.
	 */
	private Map<String, ZipContent> content = new LinkedHashMap<String, ZipContent>();
	private ZipInputStream zipInputStream = null;
	private ZipOutputStream zipOutputStream = null;
	private File file = null;
	
	private static class ZipContent {
		private byte[] content;
		/**
		 * Stays 0 when the one-argument constructor is used, and that 0 is passed to setTime on
		 * write.
		 */
		private long lastModified;
		
		public ZipContent (byte[] value) {
			this.content = value;
		}

		public ZipContent (byte[] value, long lastModified) {
			this(value);
			this.lastModified = lastModified;
		}

	}
	
	/**
	 * A file that does not exist yet leaves the map empty but is still remembered as the target of
	 * write().
	 */
	public ZipObject(File file) throws IOException {
		if (file.exists()) {
			this.zipInputStream = new ZipInputStream(new FileInputStream(file));
			updateContent();
		}
		else
			this.zipInputStream = null;
		this.file = file;
	}
	
	public ZipObject() {
		//only for output
	}
	
	
	private void updateContent() throws IOException {
		if (this.zipInputStream == null)
			throw new IllegalAccessError("No input defined (null)!");
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				this.content.clear();
				ZipEntry zipEntry = this.zipInputStream.getNextEntry();
				while (zipEntry != null) {
					// process entry
					baos.reset();
					byte[] buffer = new byte[2048];
					int chunkSize = -1;
					int size = 0;
					// Bytes for one entry gather in baos until read returns -1; a 5000-byte entry
					// could arrive as 2048, 2048 and 904, giving size 5000.
					chunkSize = this.zipInputStream.read(buffer, 0, buffer.length);
                    
                    while (chunkSize > -1) {
                        baos.write(buffer, 0, chunkSize);
                        size+=chunkSize;
        			    chunkSize = this.zipInputStream.read(buffer, 0, buffer.length);
                    }
                    // close entry
        			this.zipInputStream.closeEntry();					
					
        			// Empty files are dropped as well, so they do not reappear when the archive is
        			// written back.
        			if (size > 0) {  //empty entries such as directories are skipped
			    		// Timestamps of read entries are not kept, so they are written with 0.
			    		ZipContent zipContent = new ZipContent(baos.toByteArray());
			    		this.content.put(zipEntry.getName(), zipContent);	
        			}
					
					zipEntry = this.zipInputStream.getNextEntry();
				}
			}
			finally {
				if (baos != null)
					baos.close();
			}
		}
		finally {
			this.zipInputStream.close();
		}
	}
	
	public boolean isEntry(String path) {
		return this.content.get(path) != null;
	}

	public byte[] getEntry(String path) {
		ZipContent result = this.content.get(path);
		if (result == null) 
			return new byte[] {};  //empty array instead of null
		return result.content;
	}

	public void putEntry(String path, byte[] value, long lastModified) {
		this.content.put(path, new ZipContent(value, lastModified));
	}

	public void putEntry(String path, byte[] value) {
		this.content.put(path, new ZipContent(value));
	}
	
	public void write(OutputStream outputStream) throws IOException {
		ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);
		write(zipOutputStream);
	}
	
	public void write(File file) throws IOException {
		write(new ZipOutputStream(new FileOutputStream(file)));
	}
	
	public void write() throws IOException {
		if (this.file != null)
			write(file);
		else
			write(this.zipOutputStream);
	}
	
	private void write(ZipOutputStream zos) throws IOException {
		if (zos == null) 
			throw new IllegalAccessError("No valid output stream available; please call write by passing a valid parameter!");
		try {
			for (Map.Entry<String, ZipContent> entry: this.content.entrySet()) {
				String entryName = entry.getKey();
				ZipEntry zipEntry = new ZipEntry(entryName);
				zipEntry.setSize(entry.getValue().content.length); 
				zipEntry.setTime(entry.getValue().lastModified);
				zos.putNextEntry(zipEntry);
				zos.write(entry.getValue().content);
				zos.closeEntry();
			}
		}
		finally {
			// Closing the ZipOutputStream finishes the archive and closes the underlying stream.
			zos.close();
		}
	}

	public Set<String> getPaths() {
		// A live view of the map's keys, so removing a path from it removes the entry.
		return this.content.keySet();
	}
	
	public void clear() {
		this.content.clear();
	}

	public void remove(String path) {
		ZipContent value = this.content.get(path);
		if (value != null)
			this.content.remove(path);
	}
	
	
}
