package utility.ctrl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the 44-byte RIFF/WAVE header that leads the 3-series cameras' audio stream. */
public class WaveHeader {
	private short mFormat;
	private short mNumChannels;
	private int mSampleRate;
	private short mBitsPerSample;

	/** Reads the header from the stream; returns the bytes read, or -1 when the stream ends first. */
	public int read(InputStream in) throws IOException {
		byte[] header = new byte[44];
		try {
			new DataInputStream(in).readFully(header);
		} catch (java.io.EOFException e) {
			return -1;
		}
		mFormat = (short) le(header, 20, 2);
		mNumChannels = (short) le(header, 22, 2);
		mSampleRate = le(header, 24, 4);
		mBitsPerSample = (short) le(header, 34, 2);
		return header.length;
	}

	private static int le(byte[] b, int off, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--)
			v = (v << 8) | (b[off + i] & 0xff);
		return v;
	}

	public short getFormat() {
		return mFormat;
	}

	public short getNumChannels() {
		return mNumChannels;
	}

	public int getSampleRate() {
		return mSampleRate;
	}

	public short getBitsPerSample() {
		return mBitsPerSample;
	}
}
