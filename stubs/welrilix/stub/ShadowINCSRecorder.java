/*
 * Stands in for the recorder of the native library libNCSDecoder behind
 * com.weldevo.SDK.INCSRecorder: a Robolectric shadow that takes the class's natives (and its
 * System.loadLibrary) and writes the frames and audio it is fed into a real AVI file (MJPEG video,
 * PCM audio when the recording includes audio) in the folder it is given, finalized (idx1 and
 * header) on stop. A new file starts every recording interval (NCSSetRecordingInterval).
 * The callers' arguments (see CamCtrl.Record):
 *   NCSSetRecordingVideoInfo(h, width, height)  - the frame size travels in dwID and dwFPS;
 *   NCSStartRecordingStreamIn(h, avOption, folder, fileType) - avOption 0 = audio and video,
 *     1 = video only; fileType 0 = AVI, 1 = MP4 (written as AVI as well);
 *   NCSRecordVideo(h, 0x10 MJPEG | 0x11 MPEG4 | 0x12 H264, data, len, tsMicros, seq);
 *   NCSRecordAudio(h, 0x20 PCM16LE 8 kHz mono | 0x24 AAC (not stored), data, len, ts, seq).
 */
package welrilix.stub;

import com.weldevo.SDK.INCSRecorder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(INCSRecorder.class)
public class ShadowINCSRecorder {

	/** State of one recorder handle. */
	public static final class Recorder {
		public final long handle;
		public volatile int width, height;
		public volatile long intervalSeconds = 0;
		public volatile boolean loop;
		public volatile String folder;
		public volatile boolean withAudio;
		public volatile int fileType;
		volatile AviWriter writer;
		volatile long fileStartMillis;
		volatile int videoFormat = 0;
		/** Every file this recorder wrote (closed or being written), oldest first. */
		public final List<File> files = new ArrayList<File>();

		Recorder(long handle) {
			this.handle = handle;
		}

		public synchronized boolean recording() {
			return folder != null;
		}
	}

	static final Map<Long, Recorder> RECORDERS = new ConcurrentHashMap<Long, Recorder>();
	static final AtomicLong NEXT_HANDLE = new AtomicLong(0x7EC00000L);
	/** Every file any recorder wrote, oldest first. */
	static final List<File> ALL_FILES = new ArrayList<File>();

	/** The files written so far (the last one may still be open), for tests. */
	public static List<File> files() {
		synchronized (ALL_FILES) {
			return new ArrayList<File>(ALL_FILES);
		}
	}

	/** The last file written, or null. */
	public static File lastFile() {
		synchronized (ALL_FILES) {
			return ALL_FILES.isEmpty() ? null : ALL_FILES.get(ALL_FILES.size() - 1);
		}
	}

	public static Recorder recorder(long handle) {
		return RECORDERS.get(handle);
	}

	@Implementation
	protected static void __staticInitializer__() {
		// No native library to load.
	}

	@Implementation
	protected long NCSCreateRecorder(int nRecType) {
		long h = NEXT_HANDLE.incrementAndGet();
		RECORDERS.put(h, new Recorder(h));
		return h;
	}

	@Implementation
	protected void NCSDestroyRecorder(long handle) {
		Recorder r = RECORDERS.remove(handle);
		if (r != null)
			stop(r);
	}

	@Implementation
	protected boolean NCSIsOnRecordingStreamIn(long handle, long dwID) {
		Recorder r = RECORDERS.get(handle);
		return r != null && r.recording();
	}

	@Implementation
	protected long NCSSetRecordingInterval(long handle, long dwID, long dwSecond) {
		Recorder r = RECORDERS.get(handle);
		if (r == null)
			return -1;
		r.intervalSeconds = Math.max(0, dwSecond);
		return 0;
	}

	@Implementation
	protected long NCSSetRecordingLoop(long handle, boolean bRecycle) {
		Recorder r = RECORDERS.get(handle);
		if (r == null)
			return -1;
		r.loop = bRecycle;
		return 0;
	}

	@Implementation
	protected long NCSPreserveDiskFreeSpace(long handle, long MB) {
		return RECORDERS.containsKey(handle) ? 0 : -1;
	}

	/** The callers pass the frame width in dwID and its height in dwFPS. */
	@Implementation
	protected long NCSSetRecordingVideoInfo(long handle, long dwID, long dwFPS) {
		Recorder r = RECORDERS.get(handle);
		if (r == null)
			return -1;
		r.width = (int) Math.max(0, dwID);
		r.height = (int) Math.max(0, dwFPS);
		return 0;
	}

	@Implementation
	protected long NCSStartRecordingStreamIn(long handle, long avOption, String folder, long dwFileType) {
		Recorder r = RECORDERS.get(handle);
		if (r == null || folder == null || folder.isEmpty())
			return -1;
		File dir = new File(folder);
		if (!dir.isDirectory() && !dir.mkdirs())
			return -1;
		synchronized (r) {
			if (r.folder != null)
				return 0;
			r.folder = folder;
			r.withAudio = avOption == 0;
			r.fileType = (int) dwFileType;
			r.writer = null;   // opened with the first frame, which tells the codec
		}
		return 0;
	}

	@Implementation
	protected long NCSStopRecordingStreamIn(long handle, long dwID) {
		Recorder r = RECORDERS.get(handle);
		if (r == null)
			return -1;
		stop(r);
		return 0;
	}

	@Implementation
	protected long NCSRecordVideo(long handle, int nRecFmt, byte[] data, int len, long uTimeStamp, int seq) {
		Recorder r = RECORDERS.get(handle);
		if (r == null || data == null)
			return -1;
		synchronized (r) {
			if (r.folder == null)
				return -1;
			try {
				if (r.writer != null && r.intervalSeconds > 0
						&& System.currentTimeMillis() - r.fileStartMillis >= r.intervalSeconds * 1000L) {
					r.writer.close();
					r.writer = null;
				}
				if (r.writer == null)
					open(r, nRecFmt);
				r.writer.writeVideo(data, len, uTimeStamp);
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	@Implementation
	protected long NCSRecordAudio(long handle, int nRecFmt, byte[] data, int len, long uTimeStamp, int seq) {
		Recorder r = RECORDERS.get(handle);
		if (r == null || data == null)
			return -1;
		synchronized (r) {
			if (r.folder == null || !r.withAudio || nRecFmt != INCSRecorder.RECFMT_PCM)
				return -1;
			if (r.writer == null)
				return 0;   // audio before the first frame is dropped: a file starts with video
			try {
				r.writer.writeAudio(data, len);
				return 0;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	private static void open(Recorder r, int fmt) throws IOException {
		String fourcc = fmt == INCSRecorder.RECFMT_H264 ? "H264" : fmt == INCSRecorder.RECFMT_MPEG4 ? "FMP4" : "MJPG";
		String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File f = new File(r.folder, name + ".avi");
		for (int i = 1; f.exists(); i++)
			f = new File(r.folder, name + "_" + i + ".avi");
		r.writer = new AviWriter(f, fourcc, r.width, r.height, r.withAudio, 8000, 1, 16);
		r.fileStartMillis = System.currentTimeMillis();
		r.files.add(f);
		synchronized (ALL_FILES) {
			ALL_FILES.add(f);
		}
	}

	private static void stop(Recorder r) {
		synchronized (r) {
			if (r.writer != null) {
				try {
					r.writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				r.writer = null;
			}
			r.folder = null;
		}
	}
}
