/*
 * Writes a gzip file of fixed-width UTF-8 fields under the app's files directory: a header of two
 * 5-byte fields holding the format version and the field width, then each field padded or cut to
 * that width, then the CRC32 of the field bytes in hex as a last field. The header is written
 * lazily by the first write or by close. Any I/O failure latches OK to false, and close then
 * deletes the partial file.
 */
package org.ixvalix.kputt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class Writer {
	
	private static final String enc = "UTF8";
	private static final int version = 1;
	private static final int headerSize = 5;
	
	/**
	 * Latches false on the first failure and is never reset.
	 */
	private boolean OK;
	private boolean doHeader;
	private String filename;
	private GZIPOutputStream gzout;
	private CRC32 checksum;
	private int fieldSize;
	
	Writer(String filename, int fieldSize) {
		this.filename = "/data/data/org.ixvalix.kputt/files/"+filename+".gz";
		this.fieldSize = fieldSize;
		this.doHeader = true;
		this.checksum = new CRC32();
		this.OK = true;

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(this.filename);
			gzout = new GZIPOutputStream(fout);
		} catch (IOException e) {
			this.gzout = null;
			this.OK = false;
		}
	}
	
	private void removeFile() {
		File file = new File(this.filename);
		if (file.exists()) file.delete();
	}
	
	/**
	 * Left-justifies and cuts to exactly n UTF-8 bytes, so ("abc", 5) gives "abc  ". A character
	 * that does not fit whole is cut.
	 */
	private String trimPadRight(String s, int n) throws IOException {
		// The format pads and cuts by characters; the loops then fix the byte count for multibyte
		// text, so ("aé", 2) gives "aé" (3 bytes), is cut to "a" and is padded to "a ".
		s = String.format("%1$-"+n+"."+n+"s", s);
		while (s.getBytes(enc).length > n) {
			s = s.substring(0, s.length() - 1);
		}
		while (s.getBytes(enc).length < n) {
			s += ' ';
		}
		return s;
	}
	
	private boolean writeHeader() {
		boolean OK = true;
		// Cleared before writing so the header is attempted only once, even if it fails.
		doHeader = false;
		try {
			String s = trimPadRight(String.valueOf(version), headerSize);
			gzout.write(s.getBytes(enc));			
			s = trimPadRight(String.valueOf(fieldSize), headerSize);
			gzout.write(s.getBytes(enc));
		} catch (IOException e) {
			this.OK = false;
			OK = false;
		}
		return OK;		
	}
	
	public void close() {
		if (gzout == null) {
			removeFile();
		}
		else {
			if (OK && doHeader) writeHeader();
			if (OK) {
				try {
					// The checksum covers only field bytes, not the header, and is written in hex
					// padded to fieldSize.
					String s  = trimPadRight(Long.toString(checksum.getValue(), 16), fieldSize);
					gzout.write(s.getBytes(enc));
				} catch (IOException e1) {
					OK = false;
				}
			}
			
			try {
				gzout.close();
			} catch (IOException e) {
				OK = false;
			}
			
			// A writer that failed anywhere leaves no file behind.
			if (!OK) removeFile();
		}
    }
	
	/**
	 * Returns true only when this field was written; a failure also marks the whole file for
	 * deletion at close.
	 */
	public  boolean write(String s) {
		boolean OK = false;
		if (gzout == null) {
			this.OK = false;
		}
		else if (doHeader && !writeHeader()) {
			this.OK = false;
		}
		else {
			try {
				s = trimPadRight(s, fieldSize);
				byte[] field = s.getBytes(enc);
				gzout.write(field);
				checksum.update(field);
				OK = true;
			}
			catch (IOException e) {
				this.OK = false;
			}
		}
		return OK;
	}
	
	public static void removeOld(String filename) {
		String path = "/data/data/org.ixvalix.kputt/files/";
		File file = new File(path+filename+".gz");
		if (file.exists()) file.delete();		
	}

}
