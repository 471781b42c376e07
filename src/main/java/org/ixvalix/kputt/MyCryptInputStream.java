/*
 * XORs each byte read with the low byte of a multiply-with-carry sequence, which takes a 32-bit
 * value times a multiplier plus the carry. The constructor and reset restart the sequence but do
 * not rewind the wrapped stream. Each byte advances the sequence by one step, whichever read
 * method is used.
 */
package org.ixvalix.kputt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MyCryptInputStream extends FilterInputStream {

	final long multiplier;
	final long initialState;
	long state;
	
	public MyCryptInputStream(InputStream in) {
		super(in);
		multiplier   = 4294957665L;
		initialState = 2418243084L;
		this.state = initialState;
		this.reset();
	}
	
    public int nextInt() {
        // The low 32 bits of state times multiplier, plus the high 32 bits as carry; the cast
        // returns the low 32 bits, and callers use only the low 8.
        state = multiplier * (state & 0xFFFFFFFFL)  + (state >>> 32);
        return (int) state;
    }
	
	@Override
	public int read() throws IOException {
		int value = super.read();
		int	nextRandomValue = nextInt();
		// End of stream (-1) is returned unchanged but still uses up one step.
		return value < 0 ? value : (value ^ nextRandomValue) & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// The scratch buffer is as long as b so that off indexes both alike; only the bytes
		// actually read are XORed.
		byte[] data = new byte[b.length];
		int read = super.read(data, off, len);
		for (int i = 0; i < read; i++) {
			int nextRandomValue = nextInt();
			b[off+i] = (byte )(data[off+i] ^ nextRandomValue);
		}
		return read;
	}

	@Override
	public void reset() {
		this.state = initialState;
	}

}
