/*
 * Stands in for the native cloud library (libDevice12) behind com.weldevo.dv12.Device12: a
 * Robolectric shadow that takes the class's natives (and its System.loadLibrary) and plays
 *  - the cloud lookup (NCSSIPGetHRP): camera id -> how to reach it, for the stand-in cameras of
 *    StandInCamera (mode 1 = straight to 127.0.0.1:port, mode 2 = through the relay for a
 *    relayOnly camera; an empty sipIp for a stopped camera, which is offline), and
 *  - the cloud relay (NCSSIPCreateStream ... NCSSIPDestroyStream): per handle, an event thread
 *    that sends MsgData.MsgProc events in the order the app waits for and carries out config,
 *    PTZ, password and firmware requests against the stand-in camera, and a media thread that
 *    feeds VideoData.VideoProc with the camera's JPEG frames and AudioData.AudioProc with its PCM.
 * What each call must do comes from its callers.
 */
package welrilix.stub;

import com.weldevo.dv12.AudioData;
import com.weldevo.dv12.CFG_RES;
import com.weldevo.dv12.DecryptResult;
import com.weldevo.dv12.Device12;
import com.weldevo.dv12.LIMIT_INFO;
import com.weldevo.dv12.MsgData;
import com.weldevo.dv12.PROFILE_INFO;
import com.weldevo.dv12.PTZ_RES;
import com.weldevo.dv12.VideoData;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import utility.misc.StrObj;

@Implements(Device12.class)
public class ShadowDevice12 {

	/** The relay ("SIP server") address the lookup reports. */
	public static final String SIP_SERVER = "127.0.0.1";

	// MsgProc events (wParam) and CFG_RES.iEvent values, as MsgData reads them.
	public static final int EV_CALLOUT_ANSWER = 0, EV_PROFILE = 3, EV_NO_ANSWER = 9, EV_AAA_FAIL = 12,
			EV_RELAY_MODE = 20, EV_SUPPORT_AUDIO_IN = 25, EV_CAM_FIRST_USE = 28, EV_CONFIG_RETURN = 29,
			EV_PTZ_RETURN = 30, EV_AFU_PROGRESS = 31, EV_AFU_SUCCESS = 32, EV_AFU_DOWNLOAD_FAIL = 36,
			EV_AFU_USER_CANCEL = 37, EV_CGI_RESPONSE = 38, EV_AAA_ADMIN = 39, EV_AAA_USER = 40,
			EV_CHANGE_PROFILE = 44, EV_RTP_FD_CLOSE = 16;
	/** CFG_RES.iErrno of a password change (iEvent 29), as CamCtrl.changePWDErrorHandler maps them. */
	public static final int PWD_OK = 0, PWD_UNKNOWN = 4000, PWD_MAC = 4001, PWD_USER = 4002, PWD_EXIST = 4003,
			PWD_NEW = 4004;

	/** Seconds the camera "reboots" after a firmware upgrade (CFG_RES.iErrno of event 32). */
	public static volatile int rebootSeconds = 5;
	/** When > 0, a relayed stream also gets event 20 with this LIMIT_INFO.Duration (seconds). */
	public static volatile int relayLimitSeconds = 0;
	/**
	 * Time the relay takes to set up a call before its first event, like a real network round
	 * trip; it also lets the video surface exist before an early error message is drawn on it.
	 */
	public static volatile int callSetupMillis = 300;
	/** Time the cloud lookup (NCSSIPGetHRP) takes. */
	public static volatile int lookupMillis = 150;
	/**
	 * Before the lookup answers and before a call's first event, the stand-in also waits (at most
	 * this long) for a SurfaceView that is waiting for its first surface: on a phone the video
	 * surface is up long before a cloud answer comes, while Robolectric may lay the activity out
	 * later than a loopback answer; the app draws its error messages only on an existing surface.
	 */
	public static volatile int surfaceWaitMillis = 5000;
	/** Frames per second of the relayed video (at most; a profile's lower framerate wins). */
	public static volatile int relayFps = 10;

	/** One relay handle. */
	public static final class Stream {
		public final long handle;
		public volatile String addr = "", user = "", pwd = "", server = "";
		volatile VideoData video;
		volatile AudioData audio;
		volatile MsgData msg;
		public volatile boolean videoOn = true, audioOn, audioInOn;
		/** Profile (1..4) of the frames sent. */
		public volatile int profile = 1;
		/** Between NCSSIPStartStream and a stop (or a start that failed). */
		public volatile boolean active;
		/** Video and audio are flowing. */
		public volatile boolean streaming;
		volatile int generation;
		volatile boolean destroyed, afuCancel;
		volatile Thread media;
		final ExecutorService events;

		Stream(long handle) {
			this.handle = handle;
			this.events = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "standin-relay-" + handle + "-events");
				t.setDaemon(true);
				return t;
			});
		}
	}

	static final Map<Long, Stream> STREAMS = new ConcurrentHashMap<Long, Stream>();
	static final AtomicLong NEXT_HANDLE = new AtomicLong(0x5D120000L);
	/** Data behind an event's lParam, read by the NCSSIPGet* fill calls during MsgProc. */
	static final Map<Long, Object> PAYLOADS = new ConcurrentHashMap<Long, Object>();
	static final AtomicLong NEXT_PAYLOAD = new AtomicLong(0x7A000000L);

	/** The relay handle's state (null when unknown), for tests. */
	public static Stream stream(long handle) {
		return STREAMS.get(handle);
	}

	/** Stops and drops every relay handle (tests may call it between cases). */
	public static void reset() {
		for (Stream s : STREAMS.values())
			destroy(s);
		STREAMS.clear();
		PAYLOADS.clear();
	}

	@Implementation
	protected static void __staticInitializer__() {
		// No native library to load.
	}

	// ================================================================== cloud lookup

	/**
	 * Answers for the camera whose id is szURL (the alias: the camera url up to the first '.'):
	 * 0 and the lookup XML in strData.str, or 1 when no stand-in camera has that id.
	 */
	@Implementation
	protected int NCSSIPGetHRP(String szRemoteAddr, String szUserName, String szPassword, String szResponseHeader,
			int nEnableRTCPPort, String szURL, int nURLParseFlag, StrObj strData, int nTimeoutMilliSec) {
		networkDelay(lookupMillis);
		StandInCamera cam = findCamera(szURL);
		if (cam == null)
			return 1;
		if (strData != null)
			strData.str = hrpXml(cam);
		return 0;
	}

	/** The lookup answer for a camera, with the tags CameraInfo.GetHRP parses. */
	public static String hrpXml(StandInCamera cam) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\"?><HRP><Connection>");
		b.append("<connMode>").append(cam.relayOnly ? 2 : 1).append("</connMode>");
		b.append("<sipIp>").append(cam.isRunning() ? SIP_SERVER : "").append("</sipIp>");   // "" = offline
		b.append("<devIp>").append(cam.host).append("</devIp>");
		b.append("<devPort>").append(cam.port()).append("</devPort>");
		b.append("<devAfu>1</devAfu><devConf>1</devConf>");
		b.append("<devModel>").append(cam.model).append("</devModel>");
		b.append("<devLnLApi>1.0</devLnLApi>");
		b.append("</Connection>");
		String url = cam.notificationUrl;
		if (url != null && !url.isEmpty())
			b.append("<Notification><url>").append(url).append("</url></Notification>");
		return b.append("</HRP>").toString();
	}

	@Implementation
	protected int NCSURLParamDecrypt(String szRegURL, DecryptResult strDecryptResult) {
		// Only the web-page lookup (CameraInfo.HRP) uses it, and no stand-in serves that page:
		// answer "no sip server", which the app takes as "camera not online".
		if (strDecryptResult != null)
			strDecryptResult.szResult = "sip_ip=''";
		return 0;
	}

	// ================================================================== relay handles

	@Implementation
	protected long NCSSIPCreateStream(String szInitParam) {
		long h = NEXT_HANDLE.incrementAndGet();
		STREAMS.put(h, new Stream(h));
		return h;
	}

	@Implementation
	protected int NCSSIPSetRegData(long lHandle, String szRegName, String szPass, String szServer, String szContact,
			int nRegister_Expires) {
		Stream s = STREAMS.get(lHandle);
		if (s == null)
			return -1;
		s.server = szRegName == null ? "" : szRegName;   // the callers pass the server first
		return 0;
	}

	@Implementation
	protected int NCSSIPSetRegDataRefer(long lHandle, String szAlias, String szPasswd, String szServer, String szRemote,
			int nLocalPort, String szProxyServer, int nProxyPort, String szLocalLines, String szLocalContact,
			int nRegister_Expires, int nFlags, String szReferTo) {
		Stream s = STREAMS.get(lHandle);
		if (s == null)
			return -1;
		s.server = szAlias == null ? "" : szAlias;   // the callers pass the server first
		return 0;
	}

	@Implementation
	protected void NCSSIPSetStreamAddr(long lHandle, String szStreamAddr) {
		Stream s = STREAMS.get(lHandle);
		if (s != null)
			s.addr = szStreamAddr == null ? "" : szStreamAddr;
	}

	@Implementation
	protected void NCSSIPSetStreamAuth(long lHandle, String szUsername, String szPassword) {
		Stream s = STREAMS.get(lHandle);
		if (s != null) {
			s.user = szUsername == null ? "" : szUsername;
			s.pwd = szPassword == null ? "" : szPassword;
		}
	}

	@Implementation
	protected void NCSSIPSetStreamCallback(long lHandle, VideoData videoData, AudioData audioData, MsgData msgData) {
		Stream s = STREAMS.get(lHandle);
		if (s != null) {
			s.video = videoData;
			s.audio = audioData;
			s.msg = msgData;
		}
	}

	@Implementation
	protected void NCSSIPEnableVideo(long lHandle, boolean bEnable) {
		Stream s = STREAMS.get(lHandle);
		if (s != null)
			s.videoOn = bEnable;
	}

	@Implementation
	protected void NCSSIPEnableAudio(long lHandle, boolean bEnable) {
		Stream s = STREAMS.get(lHandle);
		if (s != null)
			s.audioOn = bEnable;
	}

	@Implementation
	protected void NCSSIPEnableAudioIn(long lHandle, boolean bEnable) {
		Stream s = STREAMS.get(lHandle);
		if (s != null)
			s.audioInOn = bEnable;
	}

	@Implementation
	protected void NCSSIPSetReconnect(long lHandle, boolean bReconnect) {
	}

	@Implementation
	protected void NCSSIPSetDropFrames(long lHandle, boolean bDrop) {
	}

	@Implementation
	protected void NCSSIPSetResend(long lHandle, boolean bResend) {
	}

	@Implementation
	protected void NCSSIPSSetProfileID(long lHandle, int nProfileId) {
		Stream s = STREAMS.get(lHandle);
		if (s != null)
			s.profile = clampProfile(nProfileId);
	}

	/**
	 * Starts the call: on the event thread 12 (wrong login) or 9 (camera unknown) and an end, or 3
	 * (profile), then 28 (first use, and an end) or 0 (call answered), 25 (camera has a speaker),
	 * 39/40 (admin/user), [20 (relay time limit)], then video and audio. On a handle that is
	 * already started it changes the profile and answers 44.
	 */
	@Implementation
	protected int NCSSIPStartStream(long lHandle, int nProfileId) {
		final Stream s = STREAMS.get(lHandle);
		if (s == null || s.destroyed)
			return -1;
		int p = clampProfile(nProfileId);
		synchronized (s) {
			s.profile = p;
			if (s.active) {
				post(s, () -> {
					networkDelay(callSetupMillis);   // the round trip: the caller goes on before the answer
					event(s, EV_CHANGE_PROFILE, 0);
				});
				return 0;
			}
			s.active = true;
			final int gen = ++s.generation;
			post(s, () -> startCall(s, gen));
		}
		return 0;
	}

	/** Stops video and audio; sends no event (in particular no 4). */
	@Implementation
	protected void NCSSIPStopStream(long lHandle) {
		Stream s = STREAMS.get(lHandle);
		if (s != null)
			stop(s);
	}

	@Implementation
	protected void NCSSIPDestroyStream(long lHandle) {
		Stream s = STREAMS.remove(lHandle);
		if (s != null)
			destroy(s);
	}

	@Implementation
	protected void NCSSIPRestart(long lHandle) {
		// The stream goes on; a lnl_CGI_Reconnect request that follows re-sends the profile.
	}

	private static void stop(Stream s) {
		Thread media;
		synchronized (s) {
			s.generation++;
			s.active = false;
			s.streaming = false;
			s.afuCancel = true;
			media = s.media;
			s.media = null;
		}
		if (media != null && media != Thread.currentThread()) {
			media.interrupt();
			try {
				media.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void destroy(Stream s) {
		stop(s);
		s.destroyed = true;
		s.events.shutdown();
	}

	private static void startCall(Stream s, int gen) {
		networkDelay(callSetupMillis);
		if (gen != s.generation || s.destroyed)
			return;
		StandInCamera cam = camera(s);
		if (cam == null) {
			s.active = false;
			event(s, EV_NO_ANSWER, 0);
			return;
		}
		if (!cam.checkLogin(s.user, s.pwd)) {
			s.active = false;
			event(s, EV_AAA_FAIL, 0);
			return;
		}
		event(s, EV_PROFILE, payload(profileInfo(cam)));
		if (gen != s.generation)
			return;
		if (cam.firstUse) {
			s.active = false;
			event(s, EV_CAM_FIRST_USE, 0);
			return;
		}
		event(s, EV_CALLOUT_ANSWER, 5);   // lParam: the transport (5 = relay over HTTP)
		if (cam.speakerEnabled)
			event(s, EV_SUPPORT_AUDIO_IN, 0);
		event(s, cam.user.equals(s.user) ? EV_AAA_ADMIN : EV_AAA_USER, 0);
		if (relayLimitSeconds > 0) {
			LIMIT_INFO l = new LIMIT_INFO();
			l.Duration = relayLimitSeconds;
			l.Interval = 0;
			event(s, EV_RELAY_MODE, payload(l));
		}
		synchronized (s) {
			if (gen != s.generation || s.destroyed)
				return;
			s.streaming = true;
			Thread t = new Thread(() -> media(s, gen, cam), "standin-relay-" + s.handle + "-media");
			t.setDaemon(true);
			s.media = t;
			t.start();
		}
	}

	/** Video at relayFps (or the profile's lower rate) and, while audio is on, 1024-byte PCM every 64 ms. */
	private static void media(Stream s, int gen, StandInCamera cam) {
		long videoDue = nanos(), audioDue = videoDue;
		while (gen == s.generation && s.streaming && !s.destroyed) {
			if (StandInCamera.find(cam.id) != cam) {
				// the camera went away: the relay reports the closed media connection (16)
				post(s, () -> {
					if (gen == s.generation && s.streaming) {
						s.streaming = false;
						s.active = false;
						event(s, EV_RTP_FD_CLOSE, 0);
					}
				});
				break;
			}
			long now = nanos();
			if (now >= videoDue) {
				StandInCamera.Profile p = cam.profile(s.profile);
				int fps = Math.max(1, Math.min(relayFps, p == null ? relayFps : p.framerate));
				VideoData v = s.video;
				if (s.videoOn && v != null) {
					try {
						byte[] jpeg = cam.nextJpeg(s.profile);
						if (gen != s.generation)
							break;
						v.VideoProc(s.handle, jpeg, jpeg.length, System.currentTimeMillis());
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				videoDue += 1_000_000_000L / fps;
				if (videoDue < now - 1_000_000_000L)
					videoDue = now;
			}
			if (now >= audioDue) {
				AudioData a = s.audio;
				if (s.audioOn && a != null && cam.micEnabled) {
					try {
						byte[] pcm = cam.pcm(1024);
						if (gen != s.generation)
							break;
						a.AudioProc(s.handle, pcm, pcm.length, System.currentTimeMillis());
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				audioDue += 64_000_000L;
				if (audioDue < now - 1_000_000_000L)
					audioDue = now;
			}
			long wait = Math.min(videoDue, audioDue) - nanos();
			if (wait > 0) {
				try {
					Thread.sleep(Math.max(1, wait / 1_000_000L));
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	// ================================================================== requests

	/**
	 * lnl_CGI_Request / lnl_CGI_Reconnect: each "GET /path" line is carried out on the camera and
	 * answered with event 29, CFG_RES{iEvent 38, iErrno 0 (or -1 when a GET failed), pszResponse
	 * = the bodies joined}. lnl_ModifyUser: the password change, answered with iEvent 29.
	 * lnl_AFU_Request: firmware upgrade, answered with progress (31) and done (32).
	 */
	@Implementation
	protected void NCSSIPCFGRequest(long lHandle, String szCmd) {
		final Stream s = STREAMS.get(lHandle);
		if (s == null || szCmd == null)
			return;
		if (szCmd.startsWith("lnl_AFU_Request"))
			s.afuCancel = false;
		post(s, () -> request(s, szCmd));
	}

	@Implementation
	protected void NCSSIPCFGCancel(long lHandle, String szCmd) {
		final Stream s = STREAMS.get(lHandle);
		if (s == null)
			return;
		s.afuCancel = true;
		post(s, () -> config(s, EV_AFU_USER_CANCEL, 0, ""));
	}

	private static void request(Stream s, String cmd) {
		String[] lines = cmd.split("\r\n|\n");
		String head = lines.length > 0 ? lines[0].trim() : "";
		StandInCamera cam = camera(s);
		if (head.startsWith("lnl_CGI_Request") || head.startsWith("lnl_CGI_Reconnect")) {
			if (cam == null || !cam.checkLogin(s.user, s.pwd)) {
				config(s, EV_CGI_RESPONSE, -1, "");
				return;
			}
			StringBuilder body = new StringBuilder();
			int errno = 0;
			for (String l : lines) {
				String t = l.trim();
				if (!t.startsWith("GET "))
					continue;
				String b = cam.httpGet(t.substring(4).trim());
				if (b == null)
					errno = -1;
				else
					body.append(b);
			}
			config(s, EV_CGI_RESPONSE, errno, body.toString());
			if (head.startsWith("lnl_CGI_Reconnect") && s.streaming)
				event(s, EV_PROFILE, payload(profileInfo(cam)));   // settings changed: new profile data
		} else if (head.startsWith("lnl_ModifyUser")) {
			Map<String, String> kv = keyValues(lines);
			int code;
			if (cam == null)
				code = PWD_UNKNOWN;
			else if (!cam.checkLogin(s.user, s.pwd))
				code = PWD_EXIST;
			else if (kv.containsKey("mac") && !plainMac(kv.get("mac")).equalsIgnoreCase(plainMac(cam.mac)))
				code = PWD_MAC;
			else if (kv.getOrDefault("password", "").isEmpty())
				code = PWD_NEW;
			else {
				cam.changeAdmin(kv.get("user"), kv.get("password"));
				s.user = cam.user;
				s.pwd = cam.password;
				code = PWD_OK;
			}
			config(s, EV_CONFIG_RETURN, code, code == PWD_OK ? "ok" : "error");
		} else if (head.startsWith("lnl_AFU_Request")) {
			firmwareUpgrade(s, cam);
		} else {
			config(s, EV_CGI_RESPONSE, -1, "");
		}
	}

	private static void firmwareUpgrade(Stream s, StandInCamera cam) {
		if (cam == null || !cam.checkLogin(s.user, s.pwd)) {
			config(s, EV_AFU_DOWNLOAD_FAIL, 0, "");
			return;
		}
		for (int p = 10; p <= 100; p += 15) {
			if (s.afuCancel || s.destroyed)
				return;   // the cancel answers 37
			config(s, EV_AFU_PROGRESS, Math.min(p, 100), "");
			try {
				Thread.sleep(120);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (s.afuCancel || s.destroyed)
			return;
		config(s, EV_AFU_PROGRESS, 100, "");
		cam.firmware = nextVersion(cam.firmware);
		config(s, EV_AFU_SUCCESS, rebootSeconds, "");
	}

	/** "1.0.0" -> "1.0.1"; a version without a number gets ".1". */
	static String nextVersion(String v) {
		if (v == null || v.isEmpty())
			return "1.0.1";
		int end = v.length();
		while (end > 0 && !Character.isDigit(v.charAt(end - 1)))
			end--;
		int start = end;
		while (start > 0 && Character.isDigit(v.charAt(start - 1)))
			start--;
		if (start == end)
			return v + ".1";
		long n = Long.parseLong(v.substring(start, end)) + 1;
		return v.substring(0, start) + n + v.substring(end);
	}

	/**
	 * lnl_PTZ_Request: PanTiltSingleMove=k (grid 0 1 2 / 3 4 5 / 6 7 8, 4 = home) with
	 * PanSingleMoveDegree / TiltSingleMoveDegree (default 5), PanTiltPresetPositionMove=n (1..10),
	 * GetPresetInfo=1 (a header line, then "P<n>=name/pan/tilt/0" for each slot, "P<n>=" when
	 * empty). Answered with event 30.
	 */
	@Implementation
	protected int NCSSendPTZCmd(long lHandle, String szAttribute) {
		final Stream s = STREAMS.get(lHandle);
		if (s == null || szAttribute == null)
			return -1;
		post(s, () -> ptz(s, szAttribute));
		return 0;
	}

	private static void ptz(Stream s, String cmd) {
		StandInCamera cam = camera(s);
		Map<String, String> kv = keyValues(cmd.split("\r\n|\n"));
		if (cam == null) {
			ptzAnswer(s, -1, "");
			return;
		}
		try {
			if (kv.containsKey("GetPresetInfo")) {
				StringBuilder b = new StringBuilder("presetnum=" + cam.presets.length + "\r\n");
				synchronized (cam) {
					for (int i = 0; i < cam.presets.length; i++) {
						b.append('P').append(i + 1).append('=');
						if (!cam.presets[i].isEmpty())
							b.append(cam.presets[i]).append('/').append(cam.presetPositions[i][0]).append('/')
									.append(cam.presetPositions[i][1]).append("/0");
						b.append("\r\n");
					}
				}
				ptzAnswer(s, 0, b.toString());
			} else if (kv.containsKey("PanTiltPresetPositionMove")) {
				int n = Integer.parseInt(kv.get("PanTiltPresetPositionMove").trim());
				boolean ok = cam.gotoPreset(n);
				ptzAnswer(s, ok ? 0 : -1, "pan=" + cam.pan + "\r\ntilt=" + cam.tilt + "\r\n");
			} else if (kv.containsKey("PanTiltSingleMove")) {
				int k = Integer.parseInt(kv.get("PanTiltSingleMove").trim());
				int panDeg = intOr(kv.get("PanSingleMoveDegree"), 5), tiltDeg = intOr(kv.get("TiltSingleMoveDegree"), 5);
				String pos;
				if (k == 4 || k < 0 || k > 8)
					pos = cam.goHome();
				else
					pos = cam.moveBy((k % 3 - 1) * panDeg, (1 - k / 3) * tiltDeg);
				ptzAnswer(s, 0, pos);
			} else {
				ptzAnswer(s, -1, "");
			}
		} catch (RuntimeException e) {
			ptzAnswer(s, -1, "");
		}
	}

	@Implementation
	protected void NCSSIPAudioPutInData(long lHandle, byte[] szData) {
		Stream s = STREAMS.get(lHandle);
		if (s == null || szData == null || !s.audioInOn)
			return;
		StandInCamera cam = camera(s);
		if (cam != null && cam.speakerEnabled)
			cam.talk(szData, 0, szData.length);
	}

	// ================================================================== fill calls

	@Implementation
	protected void NCSSIPGetProfileData(PROFILE_INFO pfi, long lParam) {
		Object o = PAYLOADS.get(lParam);
		if (!(o instanceof PROFILE_INFO) || pfi == null)
			return;
		PROFILE_INFO src = (PROFILE_INFO) o;
		for (int i = 0; i < 4; i++) {
			pfi.iSampleRate[i] = src.iSampleRate[i];
			pfi.AudioCodec[i] = src.AudioCodec[i];
			pfi.iCodecType[i] = src.iCodecType[i];
			pfi.lConfig[i] = src.lConfig[i];
			pfi.VideoCodec[i] = src.VideoCodec[i];
			pfi.iWidth[i] = src.iWidth[i];
			pfi.iHeight[i] = src.iHeight[i];
			pfi.iFps[i] = src.iFps[i];
			pfi.iBitRate[i] = src.iBitRate[i];
		}
		pfi.BrandName = src.BrandName;
		pfi.ModelName = src.ModelName;
		pfi.DeviceName = src.DeviceName;
	}

	@Implementation
	protected void NCSSIPGetCFGRes(CFG_RES cfgRes, long lParam) {
		Object o = PAYLOADS.get(lParam);
		if (!(o instanceof CFG_RES) || cfgRes == null)
			return;
		CFG_RES src = (CFG_RES) o;
		cfgRes.iEvent = src.iEvent;
		cfgRes.iErrno = src.iErrno;
		cfgRes.pszResponse = src.pszResponse;
	}

	@Implementation
	protected void NCSSIPGetPTZRes(PTZ_RES ptzRes, long lParam) {
		Object o = PAYLOADS.get(lParam);
		if (!(o instanceof PTZ_RES) || ptzRes == null)
			return;
		ptzRes.iErrno = ((PTZ_RES) o).iErrno;
		ptzRes.pszResponse = ((PTZ_RES) o).pszResponse;
	}

	@Implementation
	protected void NCSSIPGetLimitInfo(LIMIT_INFO lmi, long lParam) {
		Object o = PAYLOADS.get(lParam);
		if (!(o instanceof LIMIT_INFO) || lmi == null)
			return;
		lmi.Duration = ((LIMIT_INFO) o).Duration;
		lmi.Interval = ((LIMIT_INFO) o).Interval;
	}

	/** The camera's four profiles: VideoCodec "99" H264, "96" MPEG4, "26" JPEG; PCM 8 kHz audio. */
	public static PROFILE_INFO profileInfo(StandInCamera cam) {
		PROFILE_INFO p = new PROFILE_INFO();
		for (int i = 0; i < 4; i++) {
			StandInCamera.Profile pr = cam.profile(i + 1);
			String codec = pr == null ? "MJPEG" : pr.codec;
			p.VideoCodec[i] = "H264".equalsIgnoreCase(codec) ? "99" : "MPEG4".equalsIgnoreCase(codec) ? "96" : "26";
			p.iWidth[i] = pr == null ? 640 : pr.width();
			p.iHeight[i] = pr == null ? 480 : pr.height();
			p.iFps[i] = pr == null ? 10 : pr.framerate;
			p.iBitRate[i] = pr == null ? 1024 : pr.bitrate;
			p.AudioCodec[i] = "L16";
			p.iCodecType[i] = 11;   // PCM (not 0x61, which would be AAC)
			p.iSampleRate[i] = 8000;
			p.lConfig[i] = 0;
		}
		p.BrandName = cam.brand;
		p.ModelName = cam.model;
		p.DeviceName = cam.name;
		return p;
	}

	// ================================================================== helpers

	private static void post(Stream s, Runnable r) {
		if (s.destroyed)
			return;
		try {
			s.events.execute(() -> {
				if (!s.destroyed)
					r.run();
			});
		} catch (RejectedExecutionException e) {
			// destroyed meanwhile
		}
	}

	/** Delivers one MsgProc event on the calling (event) thread; the payload lives until it returns. */
	private static void event(Stream s, int wParam, long lParam) {
		MsgData m = s.msg;
		try {
			if (m != null && !s.destroyed)
				m.MsgProc(s.handle, wParam, lParam);
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			PAYLOADS.remove(lParam);
		}
	}

	private static void config(Stream s, int iEvent, int errno, String response) {
		CFG_RES r = new CFG_RES();
		r.iEvent = iEvent;
		r.iErrno = errno;
		r.pszResponse = response;
		event(s, EV_CONFIG_RETURN, payload(r));
	}

	private static void ptzAnswer(Stream s, int errno, String response) {
		PTZ_RES r = new PTZ_RES();
		r.iErrno = errno;
		r.pszResponse = response;
		event(s, EV_PTZ_RETURN, payload(r));
	}

	private static long payload(Object o) {
		long key = NEXT_PAYLOAD.incrementAndGet();
		PAYLOADS.put(key, o);
		return key;
	}

	static StandInCamera camera(Stream s) {
		return findCamera(s.addr);
	}

	/** The stand-in camera with that id (or alias "id.domain"), starting the setting's cameras first. */
	static StandInCamera findCamera(String alias) {
		if (alias == null)
			return null;
		String id = alias.trim();
		if (id.contains("."))
			id = id.substring(0, id.indexOf('.'));
		if (id.isEmpty())
			return null;
		try {
			StandInCamera.startFromSetting();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		StandInCamera cam = StandInCamera.find(id);
		if (cam != null)
			return cam;
		for (StandInCamera c : StandInCamera.all())
			if (c.id.equalsIgnoreCase(id))
				return c;
		return null;
	}

	private static Map<String, String> keyValues(String[] lines) {
		Map<String, String> kv = new LinkedHashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			String l = lines[i];
			int eq = l.indexOf('=');
			if (eq > 0)
				kv.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
		}
		return kv;
	}

	private static String plainMac(String mac) {
		return mac == null ? "" : mac.replace(":", "").replace("-", "").trim();
	}

	private static int intOr(String v, int dflt) {
		if (v == null)
			return dflt;
		try {
			return (int) Math.round(Double.parseDouble(v.trim()));
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static int clampProfile(int p) {
		return Math.max(1, Math.min(4, p));
	}

	/** A network round trip: millis, then any wait for a video surface being made (see surfaceWaitMillis). */
	static void networkDelay(int millis) {
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (surfaceWaitMillis > 0)
			ShadowSurfaceViewHolder.awaitPendingSurfaces(surfaceWaitMillis);
	}

	private static long nanos() {
		Instant now = Instant.now();
		return now.getEpochSecond() * 1_000_000_000L + now.getNano();
	}
}
