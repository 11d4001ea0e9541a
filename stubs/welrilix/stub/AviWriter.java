/*
 * Part of the stand-in for the native recorder (libNCSDecoder, see ShadowINCSRecorder): a small
 * AVI (RIFF) writer for one MJPEG video stream ('00dc' chunks, each a whole JPEG) and optionally
 * one PCM audio stream ('01wb' chunks). Chunks go to disk as they come; close() writes the idx1
 * index and rewrites the header (frame count, frame rate from the timestamps, sizes). Plain Java.
 */
package welrilix.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class AviWriter {
	/** The 'movi' list starts here; the header is padded to it with a JUNK chunk. */
	static final int MOVI_OFFSET = 2048;

	private final File file;
	private final RandomAccessFile raf;
	private final String videoFourcc;
	private final boolean audioAllowed;
	private final int sampleRate, channels, bits;
	private int width, height;
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private long pos;                 // where the next chunk goes
	private int videoFrames, maxVideoChunk, maxAudioChunk;
	private long audioBytes;
	private long firstTs = -1, lastTs = -1;
	private boolean closed;

	/**
	 * @param videoFourcc "MJPG" (or another codec's fourcc)
	 * @param width,height frame size hint (0 = take it from the first JPEG)
	 * @param audioAllowed whether PCM audio may be written (declared in the header only if some is)
	 */
	public AviWriter(File file, String videoFourcc, int width, int height, boolean audioAllowed, int sampleRate,
			int channels, int bits) throws IOException {
		this.file = file;
		this.videoFourcc = videoFourcc;
		this.width = width;
		this.height = height;
		this.audioAllowed = audioAllowed;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bits = bits;
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		this.raf = new RandomAccessFile(file, "rw");
		raf.setLength(0);
		writeHeader();
		pos = MOVI_OFFSET + 12;   // after "LIST" size "movi"
	}

	public File file() {
		return file;
	}

	public synchronized int videoFrames() {
		return videoFrames;
	}

	public synchronized long audioBytes() {
		return audioBytes;
	}

	/** One whole frame; tsMicros is its time in microseconds (any origin). */
	public synchronized void writeVideo(byte[] data, int len, long tsMicros) throws IOException {
		if (closed || data == null || len <= 0)
			return;
		len = Math.min(len, data.length);
		if ("MJPG".equals(videoFourcc)) {
			// a frame may come with padding or text after its end (EOI): keep only the JPEG
			len = jpegLength(data, len);
			if (videoFrames == 0) {
				int[] wh = jpegSize(data, len);
				if (wh != null) {
					width = wh[0];
					height = wh[1];
				}
			}
		}
		if (firstTs < 0)
			firstTs = tsMicros;
		lastTs = tsMicros;
		writeChunk("00dc", data, len, 0x10);
		videoFrames++;
		maxVideoChunk = Math.max(maxVideoChunk, len);
	}

	/** PCM bytes (whole samples). */
	public synchronized void writeAudio(byte[] data, int len) throws IOException {
		if (closed || !audioAllowed || data == null || len <= 0)
			return;
		len = Math.min(len, data.length);
		int align = channels * bits / 8;
		len -= len % align;
		if (len <= 0)
			return;
		writeChunk("01wb", data, len, 0x10);
		audioBytes += len;
		maxAudioChunk = Math.max(maxAudioChunk, len);
	}

	private void writeChunk(String id, byte[] data, int len, int flags) throws IOException {
		raf.seek(pos);
		ByteBuffer h = le(8);
		h.put(ascii(id)).putInt(len);
		raf.write(h.array());
		raf.write(data, 0, len);
		if ((len & 1) != 0)
			raf.write(0);
		ByteBuffer e = le(16);
		// offset of the chunk relative to the 'movi' fourcc
		e.put(ascii(id)).putInt(flags).putInt((int) (pos - (MOVI_OFFSET + 8))).putInt(len);
		index.write(e.array(), 0, 16);
		pos += 8 + len + (len & 1);
	}

	/** Frames per second from the timestamps (10 when they tell nothing). */
	synchronized double fps() {
		if (videoFrames >= 2 && lastTs > firstTs) {
			double f = (videoFrames - 1) * 1_000_000.0 / (lastTs - firstTs);
			return Math.max(1, Math.min(60, f));
		}
		return 10;
	}

	/** Writes idx1 and the final header; the file is a complete AVI afterwards. */
	public synchronized void close() throws IOException {
		if (closed)
			return;
		closed = true;
		try {
			raf.seek(pos);
			ByteBuffer h = le(8);
			h.put(ascii("idx1")).putInt(index.size());
			raf.write(h.array());
			raf.write(index.toByteArray());
			long end = pos + 8 + index.size();
			raf.setLength(end);
			// movi list size: from 'movi' fourcc to the end of the last chunk
			raf.seek(MOVI_OFFSET);
			ByteBuffer m = le(12);
			m.put(ascii("LIST")).putInt((int) (pos - (MOVI_OFFSET + 8))).put(ascii("movi"));
			raf.write(m.array());
			// RIFF size and header
			raf.seek(0);
			raf.write(riffAndHeader((int) (end - 8)));
		} finally {
			raf.close();
		}
	}

	private void writeHeader() throws IOException {
		raf.seek(0);
		raf.write(riffAndHeader(0));
		raf.seek(MOVI_OFFSET);
		ByteBuffer m = le(12);
		m.put(ascii("LIST")).putInt(4).put(ascii("movi"));
		raf.write(m.array());
	}

	/** RIFF header, hdrl list and JUNK up to MOVI_OFFSET. */
	private byte[] riffAndHeader(int riffSize) {
		boolean audio = audioAllowed && audioBytes > 0;
		double fps = fps();
		int rate = (int) Math.round(fps * 1000), scale = 1000;
		int w = Math.max(0, width), hgt = Math.max(0, height);
		int blockAlign = channels * bits / 8, byteRate = sampleRate * blockAlign;

		int strlVideo = 4 + (8 + 56) + (8 + 40);
		int strlAudio = 4 + (8 + 56) + (8 + 16);
		int hdrl = 4 + (8 + 56) + (8 + strlVideo) + (audio ? 8 + strlAudio : 0);

		ByteBuffer b = le(MOVI_OFFSET);
		b.put(ascii("RIFF")).putInt(riffSize).put(ascii("AVI "));
		b.put(ascii("LIST")).putInt(hdrl).put(ascii("hdrl"));
		// avih
		b.put(ascii("avih")).putInt(56);
		b.putInt((int) Math.round(1_000_000 / fps));                       // dwMicroSecPerFrame
		b.putInt((int) (maxVideoChunk * fps + (audio ? byteRate : 0)));   // dwMaxBytesPerSec
		b.putInt(0);                                                        // dwPaddingGranularity
		b.putInt(0x10 | 0x100);                                             // AVIF_HASINDEX | AVIF_ISINTERLEAVED
		b.putInt(videoFrames);                                              // dwTotalFrames
		b.putInt(0);                                                        // dwInitialFrames
		b.putInt(audio ? 2 : 1);                                            // dwStreams
		b.putInt(Math.max(maxVideoChunk, maxAudioChunk) + 8);               // dwSuggestedBufferSize
		b.putInt(w).putInt(hgt);
		b.putInt(0).putInt(0).putInt(0).putInt(0);
		// video stream
		b.put(ascii("LIST")).putInt(strlVideo).put(ascii("strl"));
		b.put(ascii("strh")).putInt(56);
		b.put(ascii("vids")).put(ascii(videoFourcc));
		b.putInt(0);                       // dwFlags
		b.putShort((short) 0).putShort((short) 0);   // wPriority, wLanguage
		b.putInt(0);                       // dwInitialFrames
		b.putInt(scale).putInt(rate);      // dwScale, dwRate
		b.putInt(0);                       // dwStart
		b.putInt(videoFrames);             // dwLength
		b.putInt(maxVideoChunk + 8);       // dwSuggestedBufferSize
		b.putInt(-1);                      // dwQuality
		b.putInt(0);                       // dwSampleSize
		b.putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) hgt);
		b.put(ascii("strf")).putInt(40);
		b.putInt(40).putInt(w).putInt(hgt);
		b.putShort((short) 1).putShort((short) 24);
		b.put(ascii(videoFourcc));
		b.putInt(w * hgt * 3);
		b.putInt(0).putInt(0).putInt(0).putInt(0);
		if (audio) {
			b.put(ascii("LIST")).putInt(strlAudio).put(ascii("strl"));
			b.put(ascii("strh")).putInt(56);
			b.put(ascii("auds")).putInt(0);
			b.putInt(0);
			b.putShort((short) 0).putShort((short) 0);
			b.putInt(0);
			b.putInt(blockAlign).putInt(byteRate);   // dwScale, dwRate: samples per second
			b.putInt(0);
			b.putInt((int) (audioBytes / blockAlign));   // dwLength in samples
			b.putInt(maxAudioChunk);
			b.putInt(-1);
			b.putInt(blockAlign);                    // dwSampleSize
			b.putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0);
			b.put(ascii("strf")).putInt(16);
			b.putShort((short) 1);                   // WAVE_FORMAT_PCM
			b.putShort((short) channels);
			b.putInt(sampleRate);
			b.putInt(byteRate);
			b.putShort((short) blockAlign);
			b.putShort((short) bits);
		}
		int junk = MOVI_OFFSET - b.position() - 8;
		b.put(ascii("JUNK")).putInt(junk);
		return b.array();
	}

	/** Width and height from a JPEG's SOF marker, or null. */
	public static int[] jpegSize(byte[] d, int len) {
		int i = 2;
		if (len < 4 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xFF) != 0xD8)
			return null;
		while (i + 9 < len) {
			if ((d[i] & 0xFF) != 0xFF) {
				i++;
				continue;
			}
			int marker = d[i + 1] & 0xFF;
			if (marker == 0xFF) {
				i++;
				continue;
			}
			if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				i += 2;
				continue;
			}
			int segLen = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				int h = ((d[i + 5] & 0xFF) << 8) | (d[i + 6] & 0xFF);
				int w = ((d[i + 7] & 0xFF) << 8) | (d[i + 8] & 0xFF);
				return new int[] { w, h };
			}
			if (marker == 0xDA || segLen < 2)
				return null;
			i += 2 + segLen;
		}
		return null;
	}

	/** Length up to and including the EOI marker after the first SOS, or len when not found. */
	public static int jpegLength(byte[] d, int len) {
		if (len < 4 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xFF) != 0xD8)
			return len;
		int i = 2;
		while (i + 3 < len) {   // walk the segments up to the scan
			if ((d[i] & 0xFF) != 0xFF)
				return len;
			int marker = d[i + 1] & 0xFF;
			if (marker == 0xFF) {
				i++;
				continue;
			}
			if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
				i += 2;
				continue;
			}
			int segLen = ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
			i += 2 + segLen;
			if (marker == 0xDA)
				break;
		}
		for (; i + 1 < len; i++)
			if ((d[i] & 0xFF) == 0xFF && (d[i + 1] & 0xFF) == 0xD9)
				return i + 2;
		return len;
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
