package org.ixvalix.kputt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Reads a gzipped file of fixed-size text fields. The header is two 5-byte fields holding the
 * format version and the field size, then the data fields follow. The final field is the hex CRC32
 * of all data fields before it.
 */
public class Reader {
	private final static String enc = "UTF8";	// character encoding
	private final static int version = 1;
	private boolean doHeader = true;
	private final static int headerSize = 5;
	private int fieldSize;
	GZIPInputStream gzin;
	String next = null;
	CRC32 checksum = new CRC32();
	long checksumVal = 0;

	Reader(String filename) {
		FileInputStream fin = null;
		try {
			String gzFilename = "/data/data/org.ixvalix.kputt/files/"+filename+".gz";
			fin = new FileInputStream(gzFilename);
			gzin = new GZIPInputStream(fin);
		} catch (IOException e) {
			// A null stream makes every read() return null, so an unopenable file reads as a
			// failure rather than as an empty file.
			gzin = null;
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (IOException e2) {
				;
			}
		}
	}
	
	/**
	 * Determine if there is a GZipped file with this name.
	 * @param filename
	 * @return true if filename exists, false otherwise.
	 */
	public static boolean exists(String filename) {
		String gzFilename = "/data/data/org.ixvalix.kputt/files/"+filename+".gz";
		File file = new File(gzFilename);
		return file.exists();
	}
	
	/**
	 * Tries to read len bytes into the bytes array, starting at offset 0.
	 * Keeps reading until len bytes are read into the bytes array or EOF
	 * is reached.
	 * 
	 * @param bytes
	 * @param len
	 * @return the number of bytes read from this file, or -1 if EOF.
	 * @throws IOException
	 */
	private int read(byte[] bytes, int len) throws IOException {
		int sumRead = 0;
		while (sumRead < len) {
			int curRead = gzin.read(bytes, sumRead, len-sumRead);
			if (curRead < 0) {
				break;
			}
			sumRead += curRead;
		}
		// Returns -1 only when nothing at all was read. A short final chunk returns its count,
		// which read() treats as an error.
		if (sumRead == 0) {
			return -1;
		}
		return sumRead;
	}
	
	/** 
	 * Read and validate the format header, which is the first two fields
	 * of the file, and contains the file format version and the size of
	 * each following field.
	 */
	private boolean readHeader() {
		boolean success = true;
		// Cleared first so the header is read only once, even when it fails. A failed header makes
		// this read() call return null.
		doHeader = false;
		int readVersion;
		try {
			byte[] inBuf = new byte[headerSize];
			
			// Read format version
			read(inBuf, headerSize);
			// Header fields are padded text, so they are trimmed before parsing.
			readVersion = Integer.parseInt((new String(inBuf, enc)).trim()); 
			
			// Read size of field
			read(inBuf, headerSize);
			fieldSize = Integer.parseInt((new String(inBuf, enc)).trim());
		} catch (IOException | NumberFormatException e) {
			return false;
		}
		if (readVersion != version || fieldSize < 1) {
			success = false;
		}
		return success;
	}
	
	public void close() {
		try {
			if (gzin != null) {
				gzin.close();
			}
		} catch (IOException e) {
			;	// Not much we can do about this so fail silently
		}		
	}
	
	/**
	 * Read the next fixed-size field from the input file. The field read
	 * ahead is kept in next, and as the input is read the CRC checksum
	 * value is maintained.
	 * 
	 * @return next field, or null on read failure, or empty string at end of file.
	 */
	public String read() {
		String line = null;
		if (gzin != null) {
			if (!doHeader || readHeader()) {
				// Each call returns the field read on the previous call and keeps one field ahead
				// in next. The first call loops twice to prime it. At EOF the last field, the
				// checksum, stays in next and is never returned.
				while (line == null) {
					line = next;
					next = null;
					// Read next text field and store it in next, for when validate() is called
					try {
						byte[] inBuf = new byte[fieldSize];
						int count = read(inBuf, fieldSize);
						if (count == fieldSize) {
							// Taken before this field is added, so after the last field it holds
							// the CRC of every field except the checksum itself.
							checksumVal = checksum.getValue();
							// Update checksum with this field
							checksum.update(inBuf);
							// Prepare string, suitable to return if validate() returns true
							next = (new String(inBuf, enc)).trim();
						} else if (count == -1) {
							// We are at EOF, return empty string
							next = line;
							line = "";
						} else {
							// Unexpected amount of read / eof
							next = line;
							return null;
						}
					} catch (IOException e) {
						next = line;
						return null;
					}
				}
			}
		}
		return line;
	}
	
	/**
	 * Validate the last field read, as a hex checksum, against the checksum
	 * of the fields before it.
	 * @return true if the checksum matches, false otherwise
	 */
	public boolean validate() {
		// next is hex text, e.g. "1a2b" is 0x1a2b. Text that is not hex does not match.
		try {
			return (next != null && Long.parseLong(next, 16) == checksumVal);
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
