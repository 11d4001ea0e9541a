/*
 * Stands in for the native LAN finder library (libNCSFinder) behind com.weldevo.SDK.INCSFinder:
 * a Robolectric shadow that takes the class's natives (and its System.loadLibrary) and answers
 * for the stand-in cameras of StandInCamera.all() that are reachable on the LAN (not relayOnly).
 * What each call must do comes from its callers.
 *
 * Per handle (NCSCreateFinder) it keeps the cameras of the last search in index order and the
 * logins set with NCSSetFinderCamAuth (keyed by camera id, so a re-search keeps them).
 */
package welrilix.stub;

import com.weldevo.SDK.INCSFinder;
import com.weldevo.SDK.NCSCamNetworkStatus;
import com.weldevo.SDK.NCSFinderResult;
import com.weldevo.SDK.NCSLANDAPAdvNetwork;
import com.weldevo.SDK.NCSLANDAPCamInfo;
import com.weldevo.SDK.NCSLANDAPDatetime;
import com.weldevo.SDK.NCSLANDAPSimpleWireless;
import com.weldevo.SDK.NCSLANDAPWireless;
import com.weldevo.SDK.NCSLANDAPWirelessCapability;
import com.weldevo.SDK.NCSNetworkInfo;
import com.weldevo.SDK.NCSWirelessAssociatedStatus;
import com.weldevo.SDK.NCSWirelessSiteSurInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(INCSFinder.class)
public class ShadowINCSFinder {

	/** Cloud domain of the ids the finder reports: http://<id>.cam.<domain>. */
	public static final String CLOUD_DOMAIN = "camcloud.example";

	/** Results (other than 0 and -8) the stand-in gives. */
	public static final int ERR_GENERAL = -1, ERR_AUTH = -2, ERR_DEFAULT_PASSWORD = -8;

	/** Option codes of NCSGetLANDAPOptionCmd: site survey, associated status, commit. */
	public static final int OPC_SITE_SURVEY = 0xB1, OPC_ASSOCIATED_STATUS = 0xB2, OPC_COMMIT = 0xC0;

	// Wireless codes used in the survey, NCSGetWireless and NCSSetWireless.
	// Encryption: 0 none, 1 WEP, 2 TKIP (WPA), 3 AES (WPA2). Authentication: 0 open, 1 shared
	// key, 2 WPA-PSK, 3 WPA2-PSK. WirelessMode 0 = infrastructure.
	public static final int ENC_NONE = 0, ENC_WEP = 1, ENC_TKIP = 2, ENC_AES = 3;
	public static final int AUTH_OPEN = 0, AUTH_SHARED = 1, AUTH_WPA_PSK = 2, AUTH_WPA2_PSK = 3;

	/** State of one finder handle. */
	public static final class FinderState {
		public final List<StandInCamera> cameras = new ArrayList<StandInCamera>();
		/** camera id -> {user, password} */
		public final Map<String, String[]> logins = new ConcurrentHashMap<String, String[]>();
		public volatile int searches;
	}

	static final Map<Long, FinderState> HANDLES = new ConcurrentHashMap<Long, FinderState>();
	static final AtomicLong NEXT_HANDLE = new AtomicLong(0x4E430000L);

	/** The state behind a handle (null when unknown), for tests. */
	public static FinderState state(long handle) {
		return HANDLES.get(handle);
	}

	/** Drops all handles (tests may call it between cases). */
	public static void reset() {
		HANDLES.clear();
	}

	/**
	 * Robolectric runs this empty method in place of the INCSFinder static initializer, so none of
	 * that class's own static setup runs under this stub.
	 */
	@Implementation
	protected static void __staticInitializer__() {
		// No native library to load.
	}

	// ------------------------------------------------------------------ handles and search

	@Implementation
	protected long NCSCreateFinder(int emFinType) {
		long h = NEXT_HANDLE.incrementAndGet();
		HANDLES.put(h, new FinderState());
		return h;
	}

	@Implementation
	protected void NCSDestroyFinder(long handle) {
		HANDLES.remove(handle);
	}

	@Implementation
	protected long NCSFinderSearch(long handle) {
		return search(handle);
	}

	@Implementation
	protected long NCSAlpha12Search(long handle) {
		return search(handle);
	}

	private static long search(long handle) {
		FinderState st = HANDLES.get(handle);
		if (st == null)
			return ERR_GENERAL;
		try {
			StandInCamera.startFromSetting();
		} catch (RuntimeException e) {
			e.printStackTrace();   // a camera of the setting that cannot start is simply not found
		}
		List<StandInCamera> found = new ArrayList<StandInCamera>();
		for (StandInCamera c : StandInCamera.all())
			if (!c.relayOnly)
				found.add(c);
		synchronized (st) {
			st.cameras.clear();
			st.cameras.addAll(found);
			st.searches++;
		}
		return 0;
	}

	@Implementation
	protected int NCSGetCameraNum(long handle) {
		FinderState st = HANDLES.get(handle);
		if (st == null)
			return 0;
		synchronized (st) {
			return st.cameras.size();
		}
	}

	private static StandInCamera camera(long handle, int index) {
		FinderState st = HANDLES.get(handle);
		if (st == null)
			return null;
		synchronized (st) {
			return index >= 0 && index < st.cameras.size() ? st.cameras.get(index) : null;
		}
	}

	/** 0 when the login stored for the camera is right (default password or not), else ERR_AUTH. */
	private static int authorized(long handle, StandInCamera cam) {
		FinderState st = HANDLES.get(handle);
		String[] login = st == null ? null : st.logins.get(cam.id);
		return login != null && cam.checkLogin(login[0], login[1]) ? 0 : ERR_AUTH;
	}

	// ------------------------------------------------------------------ camera information

	@Implementation
	protected long NCSGetCameraInfo(long handle, int iCamIndex, NCSLANDAPCamInfo info) {
		return cameraInfo(handle, iCamIndex, info);
	}

	@Implementation
	protected long NCSGetCameraInfoL(long handle, int iCamIndex, NCSLANDAPCamInfo info) {
		return cameraInfo(handle, iCamIndex, info);
	}

	private static long cameraInfo(long handle, int index, NCSLANDAPCamInfo info) {
		StandInCamera cam = camera(handle, index);
		if (cam == null || info == null)
			return ERR_GENERAL;
		fillNetwork(cam, info);
		info.ModelName = nz(cam.model);
		info.CameraName = nz(cam.name);
		info.BrandName = nz(cam.brand);
		info.FWVer = nz(cam.firmware);
		info.Datetime = (int) (System.currentTimeMillis() / 1000L);
		info.Timezone = 0;
		info.DST = 0;
		info.SecureType = 0;
		info.MACAddress = mac(cam);
		info.ProdType = 0;
		info.ProdHWSpec = 0;
		info.ProdName = nz(cam.model);
		info.LNLURL = alpha12Url(cam);
		info.LNLVer = "1.0";
		info.WebPort = cam.port();
		// id, flag and fixedIndex belong to the caller.
		return 0;
	}

	private static void fillNetwork(StandInCamera cam, NCSNetworkInfo info) {
		info.Reserved = 0x01;
		info.bCamUseDHCP = true;
		info.szCamIP = cam.host;
		info.szCamSubnetMask = "255.0.0.0";
		info.szCamGateway = cam.host;
		info.CustomizedDNS = 0;
		info.szCamDNS1 = cam.host;
		info.szCamDNS2 = "";
	}

	@Implementation
	protected long NCSGetCameraNetwork(long handle, int iCamIndex, NCSNetworkInfo info) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || info == null)
			return ERR_GENERAL;
		fillNetwork(cam, info);
		return 0;
	}

	@Implementation
	protected long NCSGetCameraMAC(long handle, int iCamIndex, int[] piMAC) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || piMAC == null)
			return ERR_GENERAL;
		int[] m = mac(cam);
		System.arraycopy(m, 0, piMAC, 0, Math.min(m.length, piMAC.length));
		return 0;
	}

	@Implementation
	protected int NCSFindCameraIdxByMAC(long handle, int[] iMAC) {
		FinderState st = HANDLES.get(handle);
		if (st == null || iMAC == null)
			return -1;
		synchronized (st) {
			for (int i = 0; i < st.cameras.size(); i++) {
				int[] m = mac(st.cameras.get(i));
				boolean same = iMAC.length >= 6;
				for (int k = 0; same && k < 6; k++)
					same = (m[k] & 0xFF) == (iMAC[k] & 0xFF);
				if (same)
					return i;
			}
		}
		return -1;
	}

	@Implementation
	protected String NCSQueryAlpha12URL(long handle, int iCamIndex) {
		StandInCamera cam = camera(handle, iCamIndex);
		return cam == null ? "" : alpha12Url(cam);
	}

	/** http://<id>.cam.<domain>: characters 7..14 are an 8-character id, 16..18 "cam". */
	public static String alpha12Url(StandInCamera cam) {
		return "http://" + cam.id + ".cam." + CLOUD_DOMAIN;
	}

	// ------------------------------------------------------------------ login

	@Implementation
	protected long NCSSetFinderCamAuth(long handle, int iCamIndex, String user, String pwd) {
		FinderState st = HANDLES.get(handle);
		StandInCamera cam = camera(handle, iCamIndex);
		if (st == null || cam == null)
			return ERR_GENERAL;
		st.logins.put(cam.id, new String[] { nz(user), nz(pwd) });
		return 0;
	}

	/** 0 = right, -8 = right but still the default password, -2 = wrong, -1 = no such camera. */
	@Implementation
	protected long NCSFinderVerifyAuth(long handle, int iCamIndex) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null)
			return ERR_GENERAL;
		if (authorized(handle, cam) != 0)
			return ERR_AUTH;
		return cam.defaultPassword ? ERR_DEFAULT_PASSWORD : 0;
	}

	/**
	 * The callers pass the login name (not the old password) third and log in with that name and
	 * the new password afterwards, so the admin gets that name (when not empty) and the password.
	 */
	@Implementation
	protected long NCSChangeAdminPassword(long handle, int iCamIndex, String loginId, String newPassword,
			NCSFinderResult res) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null)
			return result(res, ERR_GENERAL);
		if (authorized(handle, cam) != 0)
			return result(res, ERR_AUTH);
		if (newPassword == null || newPassword.isEmpty())
			return result(res, ERR_GENERAL);
		cam.changeAdmin(loginId, newPassword);
		FinderState st = HANDLES.get(handle);
		if (st != null)
			st.logins.put(cam.id, new String[] { cam.user, newPassword });
		return result(res, 0);
	}

	@Implementation
	protected long NCSGetLANDAPOptionCmd(long handle, int iCamIndex, int[] ops) {
		if (camera(handle, iCamIndex) == null)
			return ERR_GENERAL;
		if (ops != null) {
			java.util.Arrays.fill(ops, 0);
			int[] mine = { OPC_SITE_SURVEY, OPC_ASSOCIATED_STATUS, OPC_COMMIT };
			System.arraycopy(mine, 0, ops, 0, Math.min(mine.length, ops.length));
		}
		return 0;
	}

	@Implementation
	protected long NCSCommitSettings(long handle, int iCamIndex, NCSFinderResult res) {
		StandInCamera cam = camera(handle, iCamIndex);
		return cam == null ? result(res, ERR_GENERAL) : result(res, authorized(handle, cam));
	}

	// ------------------------------------------------------------------ wireless

	/** The networks the camera "sees": its own station SSID first, then a fixed neighbourhood. */
	public static List<NCSWirelessSiteSurInfo> survey(StandInCamera cam) {
		List<NCSWirelessSiteSurInfo> l = new ArrayList<NCSWirelessSiteSurInfo>();
		String own = cam.wirelessSsid;
		if (own != null && !own.isEmpty()) {
			int[] ae = authEnc(cam.wirelessSecurity);
			l.add(site(own, 88, ae[1], ae[0], cam.wirelessChannel));
		}
		NCSWirelessSiteSurInfo[] fixed = { site("Office-WPA", 64, ENC_TKIP, AUTH_WPA_PSK, 1),
				site("Garage-WEP", 47, ENC_WEP, AUTH_SHARED, 11), site("Cafe-Open", 31, ENC_NONE, AUTH_OPEN, 3),
				site("Neighbour-WPA2", 12, ENC_AES, AUTH_WPA2_PSK, 9) };
		for (NCSWirelessSiteSurInfo s : fixed)
			if (own == null || !own.equals(s.SSID))
				l.add(s);
		return l;
	}

	private static NCSWirelessSiteSurInfo site(String ssid, int strength, int enc, int auth, int channel) {
		NCSWirelessSiteSurInfo s = new NCSWirelessSiteSurInfo();
		s.SSID = ssid;
		s.SignalStrength = strength;
		s.Encryption = enc;
		s.Authentication = auth;
		s.WirelessMode = 0;
		s.Channel = channel;
		return s;
	}

	/** {Authentication, Encryption} of the camera's security word (none|wep|wpa|wpa2). */
	static int[] authEnc(String security) {
		String s = security == null ? "none" : security.toLowerCase();
		if (s.equals("wep"))
			return new int[] { AUTH_SHARED, ENC_WEP };
		if (s.equals("wpa"))
			return new int[] { AUTH_WPA_PSK, ENC_TKIP };
		if (s.startsWith("wpa"))
			return new int[] { AUTH_WPA2_PSK, ENC_AES };
		return new int[] { AUTH_OPEN, ENC_NONE };
	}

	static String security(int auth, int enc) {
		if (enc == ENC_NONE)
			return "none";
		if (enc == ENC_WEP)
			return "wep";
		return (auth == AUTH_WPA2_PSK || enc == ENC_AES) ? "wpa2" : "wpa";
	}

	@Implementation
	protected long NCSInitWirelessSiteSurvey(long handle, int iCamIndex, NCSFinderResult res) {
		StandInCamera cam = camera(handle, iCamIndex);
		return cam == null ? result(res, ERR_GENERAL) : result(res, authorized(handle, cam));
	}

	/** Fills the leading entries and ends the list with a null SSID; returns how many, or < 0. */
	@Implementation
	protected int NCSGetWirelessSiteSurInfo(long handle, int iCamIndex, NCSWirelessSiteSurInfo[] out) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || out == null)
			return ERR_GENERAL;
		if (authorized(handle, cam) != 0)
			return ERR_AUTH;
		List<NCSWirelessSiteSurInfo> l = survey(cam);
		int n = Math.min(l.size(), out.length);
		for (int i = 0; i < n; i++) {
			if (out[i] == null)
				out[i] = new NCSWirelessSiteSurInfo();
			NCSWirelessSiteSurInfo s = l.get(i);
			out[i].SSID = s.SSID;
			out[i].SignalStrength = s.SignalStrength;
			out[i].Encryption = s.Encryption;
			out[i].Authentication = s.Authentication;
			out[i].WirelessMode = s.WirelessMode;
			out[i].Channel = s.Channel;
		}
		if (n < out.length && out[n] != null)
			out[n].SSID = null;
		return n;
	}

	@Implementation
	protected long NCSGetWireless(long handle, int iCamIndex, NCSLANDAPWireless w) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || w == null)
			return ERR_GENERAL;
		if (authorized(handle, cam) != 0)
			return ERR_AUTH;
		int[] ae = authEnc(cam.wirelessSecurity);
		String key = nz(cam.wirelessKey);
		w.WirelessEnable = cam.wirelessSsid != null && !cam.wirelessSsid.isEmpty();
		w.SSID = nz(cam.wirelessSsid);
		w.WirelessChannel = cam.wirelessChannel;
		w.Authentication = ae[0];
		w.Encryption = ae[1];
		w.TxRate = 0;
		w.WEPDefKey = 0;
		boolean wep = ae[1] == ENC_WEP;
		w.WEPKey1 = wep ? key : "";
		w.WEPKey2 = "";
		w.WEPKey3 = "";
		w.WEPKey4 = "";
		w.WEPKeyFormat = wep && (key.length() == 10 || key.length() == 26) ? 1 : 0;
		w.WEPKeyLen = wep && key.length() > 10 ? 1 : 0;
		w.WPAKey = !wep && ae[1] != ENC_NONE ? key : "";
		w.WirelessMode = 0;
		return 0;
	}

	/** Stores the station settings on the camera (wirelessSsid/Key/Security/Channel). */
	@Implementation
	protected long NCSSetWireless(long handle, int iCamIndex, NCSLANDAPWireless w, NCSFinderResult res) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || w == null)
			return result(res, ERR_GENERAL);
		if (authorized(handle, cam) != 0)
			return result(res, ERR_AUTH);
		if (w.WirelessEnable && (w.SSID == null || w.SSID.isEmpty() || w.SSID.length() > 32))
			return result(res, ERR_GENERAL);
		String sec = security(w.Authentication, w.Encryption);
		String key;
		if (sec.equals("wep")) {
			String[] keys = { w.WEPKey1, w.WEPKey2, w.WEPKey3, w.WEPKey4 };
			key = keys[Math.max(0, Math.min(3, w.WEPDefKey))];
		} else {
			key = sec.equals("none") ? "" : w.WPAKey;
		}
		synchronized (cam) {
			cam.wirelessSsid = w.WirelessEnable ? w.SSID : "";
			cam.wirelessSecurity = sec;
			cam.wirelessKey = nz(key);
			if (w.WirelessChannel > 0)
				cam.wirelessChannel = w.WirelessChannel;
		}
		return result(res, 0);
	}

	@Implementation
	protected long NCSGetSimpleWireless(long handle, int iCamIndex, NCSLANDAPSimpleWireless w) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || w == null)
			return ERR_GENERAL;
		if (authorized(handle, cam) != 0)
			return ERR_AUTH;
		int[] ae = authEnc(cam.wirelessSecurity);
		w.WirelessEnable = cam.wirelessSsid != null && !cam.wirelessSsid.isEmpty();
		w.SSID = nz(cam.wirelessSsid);
		w.Key = nz(cam.wirelessKey);
		w.WirelessChannel = cam.wirelessChannel;
		w.Authentication = ae[0];
		w.Encryption = ae[1];
		w.WirelessMode = 0;
		return 0;
	}

	@Implementation
	protected long NCSSetSimpleWireless(long handle, int iCamIndex, NCSLANDAPSimpleWireless w, NCSFinderResult res) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || w == null)
			return result(res, ERR_GENERAL);
		if (authorized(handle, cam) != 0)
			return result(res, ERR_AUTH);
		synchronized (cam) {
			cam.wirelessSsid = w.WirelessEnable ? nz(w.SSID) : "";
			cam.wirelessSecurity = security(w.Authentication, w.Encryption);
			cam.wirelessKey = nz(w.Key);
			if (w.WirelessChannel > 0)
				cam.wirelessChannel = w.WirelessChannel;
		}
		return result(res, 0);
	}

	@Implementation
	protected long NCSGetWirelessCapability(long handle, int iCamIndex, NCSLANDAPWirelessCapability cap) {
		if (camera(handle, iCamIndex) == null || cap == null)
			return ERR_GENERAL;
		cap.WirelessMode = 1;
		cap.Authentication = 0x0F;
		cap.EncryptionMode = 0x0F;
		cap.TXRate = 0;
		cap.WEPKeyLength = 3;
		cap.WEPKeyFormat = 3;
		cap.WEPDefKey = 4;
		cap.ChannelRange = 11;
		return 0;
	}

	@Implementation
	protected long NCSGetWirelessAssociatedStatus(long handle, int iCamIndex, NCSWirelessAssociatedStatus st) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || st == null)
			return ERR_GENERAL;
		if (authorized(handle, cam) != 0)
			return ERR_AUTH;
		boolean associated = cam.wirelessSsid != null && !cam.wirelessSsid.isEmpty();
		st.AssociatedStatus = associated ? 1 : 0;
		st.WirelessModuleStatus = 1;
		st.szSSID = associated ? cam.wirelessSsid : "";
		return 0;
	}

	/** Eth0IPState 2 = the address is ready; Eth0IP is the camera's loopback address. */
	@Implementation
	protected long NCSQueryNetworkStatus(long handle, int iCamIndex, NCSCamNetworkStatus st) {
		StandInCamera cam = camera(handle, iCamIndex);
		if (cam == null || st == null)
			return ERR_GENERAL;
		if (authorized(handle, cam) != 0)
			return ERR_AUTH;
		st.Eth0IPState = 2;
		st.Eth0IP = cam.host;
		st.PPPoEState = 0;
		st.PPPoEIP = "";
		st.ErrorCode = 0;
		return 0;
	}

	// ------------------------------------------------------------------ rarely used settings

	@Implementation
	protected long NCSGetCameraDatetime(long handle, int iCamIndex, NCSLANDAPDatetime dt) {
		if (camera(handle, iCamIndex) == null || dt == null)
			return ERR_GENERAL;
		dt.DST = false;
		dt.NTPEnable = true;
		dt.NTPServer = "pool.ntp.org";
		dt.CurTime = (int) (System.currentTimeMillis() / 1000L);
		dt.Timezone = 0;
		return 0;
	}

	@Implementation
	protected long NCSSetCameraDatetime(long handle, int iCamIndex, NCSLANDAPDatetime dt, NCSFinderResult res) {
		StandInCamera cam = camera(handle, iCamIndex);
		return cam == null ? result(res, ERR_GENERAL) : result(res, authorized(handle, cam));
	}

	@Implementation
	protected long NCSGetAdvNetwork(long handle, int iCamIndex, NCSLANDAPAdvNetwork a) {
		if (camera(handle, iCamIndex) == null || a == null)
			return ERR_GENERAL;
		a.DDNSUID = "";
		a.DDNSPWD = "";
		a.DDNSServer = "";
		a.PPPoEUID = "";
		a.PPPoEPWD = "";
		return 0;
	}

	@Implementation
	protected long NCSSetAdvNetwork(long handle, int iCamIndex, NCSLANDAPAdvNetwork a, NCSFinderResult res) {
		StandInCamera cam = camera(handle, iCamIndex);
		return cam == null ? result(res, ERR_GENERAL) : result(res, authorized(handle, cam));
	}

	// ------------------------------------------------------------------ helpers

	private static long result(NCSFinderResult res, int code) {
		if (res != null) {
			res.Status = code;
			res.ErrorField = 0;
			res.WaitTimer = 0;
		}
		return code;
	}

	/** The camera's MAC ("00:14:D1:xx:xx:xx") as six ints 0..255. */
	public static int[] mac(StandInCamera cam) {
		int[] m = new int[6];
		String s = cam.mac == null ? "" : cam.mac.replace("-", ":");
		String[] parts = s.split(":");
		for (int i = 0; i < 6 && i < parts.length; i++) {
			try {
				m[i] = Integer.parseInt(parts[i].trim(), 16) & 0xFF;
			} catch (NumberFormatException e) {
				m[i] = 0;
			}
		}
		return m;
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
