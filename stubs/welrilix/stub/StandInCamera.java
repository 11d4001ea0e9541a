/*
 * A stand-in for the network camera: a small HTTP server on 127.0.0.1 that answers the CGI URLs the
 * app asks of a camera, serves MJPEG frames and PCM audio it
 * generates, and takes the app's talk stream. Plain Java 17 + JDK only, no Android classes.
 *
 * Every answer is built from the state below, and what the app sets is what it reads back.
 *
 * State (public, read and set freely by tests and by the other stand-ins):
 *   identity     model, name, brand, mac ("00:14:D1:xx:xx:xx" from the id), firmware, build
 *   login        user ("admin"), password, firstUse (verify.cgi answers "Terms of Use"),
 *                defaultPassword (for the LAN finder), relayOnly (for the finder and cloud lookup);
 *                changeAdmin() ends first use and the default password
 *   pan/tilt     pan, tilt (degrees, PAN_MIN..PAN_MAX, TILT_MIN..TILT_MAX), presets[10] (names,
 *                "" = empty slot), presetPositions[10] = {pan, tilt}, lastPreset, patrolRunning
 *                (patrol visits the named presets every 2 s until a move, home or preset stops it)
 *   music        musicFiles, playingMusic (null = stopped; plays until stopped; file=All plays the
 *                list from its first file), musicLoop,
 *                musicShuffle, playerMode ("manual")
 *   audio        micEnabled, micVolume, speakerEnabled, speakerVolume, audioRate (the rate the
 *                audio header names); talkBytes, lastTalk(), lastTalkHeader (the talk's last
 *                40-byte header)
 *   video        profiles[0..3] = profile(1..4): codec, resolution, framerate, qualityMode, bitrate,
 *                quality; frames count the generated frames; vban = stream_info's ban list
 *   Wi-Fi        apEnabled, apEssid, apKey, apSecurity (none|wpa|wpa2; only models containing
 *                "742" answer wireless_ap.cgi); wirelessSsid, wirelessKey, wirelessSecurity
 *                (none|wep|wpa|wpa2), wirelessChannel (station side; associated while the SSID
 *                is not empty)
 *   cloud        notificationUrl, noticeXml (served at /notice without auth)
 */
package welrilix.stub;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.*;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class StandInCamera {
    public static final String SETTING = "standin.cameras";
    public static final String SETTING_ENV = "STANDIN_CAMERAS";
    private static final Map<String, StandInCamera> REGISTRY = new LinkedHashMap<>();

    // What stream_info.cgi offers; video.cgi only accepts these.
    public static final String[] RESOLUTIONS = {"640x480", "480x360", "320x240", "160x120"};
    public static final String[] CODECS = {"MJPEG"};
    public static final String[] QUALITY_MODES = {"CBR", "Fixquality"};
    public static final int[] FRAMERATES = {1, 5, 10, 15, 20, 25, 30};
    public static final int[] BITRATES = {256, 512, 1024, 2048};
    public static final int[] QUALITIES = {50, 60, 70, 80, 90};   // JPEG quality in percent
    public static final int[] VOLUMES = {0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    public static final int PAN_MIN = -170, PAN_MAX = 170, TILT_MIN = -45, TILT_MAX = 90;

    /** One video profile (1..4). The stream of mjpg.cgi follows its resolution and framerate. */
    public static final class Profile {
        public final int id;
        public volatile String codec = "MJPEG", resolution, qualityMode = "Fixquality";
        public volatile int framerate = 10, bitrate = 1024, quality = 80;
        Profile(int id, String resolution) { this.id = id; this.resolution = resolution; }
        public int width() { return Integer.parseInt(resolution.substring(0, resolution.indexOf('x'))); }
        public int height() { return Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1)); }
    }

    public final String id;
    public String host;
    private volatile int port;
    public volatile String model = "TV-IP862IC", name, brand = "TRENDnet", mac, firmware = "1.0.0",
            build = "1", ptz = "P,T", notificationUrl, noticeXml;
    public volatile String user = "admin", password = "admin";
    public volatile boolean firstUse, defaultPassword, relayOnly;

    public volatile int pan, tilt;
    public final String[] presets = {"Door", "Window", "", "Desk", "", "", "", "", "", ""};
    public final int[][] presetPositions = {{30, 10}, {-45, 5}, {0, 0}, {90, -10}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public volatile String lastPreset;
    public volatile boolean patrolRunning;
    private int patrolGeneration;

    public final List<String> musicFiles =
            new CopyOnWriteArrayList<>(List.of("lullaby.mp3", "rain.mp3", "ocean_waves.mp3"));
    public volatile String playingMusic, playerMode = "manual";
    public volatile boolean musicLoop, musicShuffle;

    public volatile boolean micEnabled = true, speakerEnabled = true;
    public volatile int audioRate = 8000;
    public volatile byte[] lastTalkHeader;
    public volatile int micVolume = 50, speakerVolume = 50;
    public final Profile[] profiles = {new Profile(1, "640x480"), new Profile(2, "320x240"),
            new Profile(3, "160x120"), new Profile(4, "480x360")};
    public volatile String vban = "-|-|-|-|-|-";
    public final AtomicLong frames = new AtomicLong();

    public volatile boolean apEnabled;
    public volatile String apEssid, apKey = "standin1234", apSecurity = "wpa2";
    public volatile String wirelessSsid = "HomeNet", wirelessKey = "homenet1234", wirelessSecurity = "wpa2";
    public volatile int wirelessChannel = 6;

    public final AtomicLong talkBytes = new AtomicLong();
    private final ByteArrayOutputStream talkAudio = new ByteArrayOutputStream();
    private long pcmSample;

    private volatile boolean running;
    private ServerSocket server;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public StandInCamera(String id, String host, int port) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.name = "Cam" + id;
        long n = id.chars().allMatch(Character::isDigit) && !id.isEmpty() ? Long.parseLong(id) : id.hashCode();
        this.mac = String.format("00:14:D1:%02X:%02X:%02X", (n >> 16) & 255, (n >> 8) & 255, n & 255);
        this.apEssid = "Cam-" + id;
    }

    // ---------------------------------------------------------------- registry and setting

    /** Starts the cameras of a setting (see SETTING); an id already registered is not started again. */
    public static synchronized List<StandInCamera> startAll(String setting) {
        List<StandInCamera> out = new ArrayList<>();
        if (setting == null) return out;
        for (String spec : setting.split(",")) {
            if (spec.isBlank()) continue;
            String[] parts = spec.trim().split(";");
            String head = parts[0].trim();
            int at = head.indexOf('@'), colon = head.lastIndexOf(':');
            if (at <= 0 || colon < at) throw new IllegalArgumentException("not ID@HOST:PORT: " + spec);
            String id = head.substring(0, at);
            StandInCamera cam = REGISTRY.get(id);
            if (cam == null) {
                cam = new StandInCamera(id, head.substring(at + 1, colon), Integer.parseInt(head.substring(colon + 1)));
                for (int i = 1; i < parts.length; i++) cam.option(parts[i].trim());
                cam.start();
                REGISTRY.put(id, cam);
            }
            out.add(cam);
        }
        return out;
    }

    public static synchronized List<StandInCamera> startFromSetting() {
        String s = System.getProperty(SETTING);
        if (s == null || s.isBlank()) s = System.getenv(SETTING_ENV);
        return startAll(s);
    }

    public static synchronized List<StandInCamera> all() { return new ArrayList<>(REGISTRY.values()); }

    public static synchronized StandInCamera find(String id) { return REGISTRY.get(id); }

    public static synchronized void stopAll() {
        for (StandInCamera c : REGISTRY.values()) c.stop();
        REGISTRY.clear();
    }

    private void option(String kv) {
        if (kv.isEmpty()) return;
        int eq = kv.indexOf('=');
        String k = eq < 0 ? kv : kv.substring(0, eq).trim(), v = eq < 0 ? "" : kv.substring(eq + 1).trim();
        switch (k) {
            case "password": password = v; break;
            case "user": user = v; break;
            case "model": model = v; break;
            case "name": name = v; break;
            case "firstuse": firstUse = Boolean.parseBoolean(v); break;
            case "defaultpwd": defaultPassword = Boolean.parseBoolean(v); break;
            case "relay": relayOnly = Boolean.parseBoolean(v); break;
            case "notify": notificationUrl = v; break;   // "self" = this camera's own /notice
            default: throw new IllegalArgumentException("unknown option for camera " + id + ": " + kv);
        }
    }

    // ---------------------------------------------------------------- life cycle

    public synchronized void start() {
        if (server != null) return;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getByName(host), port), 50);
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException("camera " + id + " cannot listen on " + address(), e);
        }
        port = server.getLocalPort();
        running = true;
        if ("self".equals(notificationUrl)) notificationUrl = "http://" + address() + "/notice?id=" + id;
        if (noticeXml == null) {
            long now = Instant.now().getEpochSecond();
            noticeXml = "<messages><fw><dl>http://" + address() + "/fw/" + id + ".bin</dl><tm>" + now
                    + "</tm><msg>A new firmware for " + model + " is available.</msg></fw><srv><tm>" + (now + 1)
                    + "</tm><msg>The cloud service will be under maintenance tonight.</msg></srv></messages>";
        }
        daemon("standin-camera-" + id, this::acceptLoop);
    }

    public synchronized void stop() {
        running = false;
        patrolRunning = false;
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        server = null;
        for (Socket s : clients) closeQuietly(s);
        clients.clear();
    }

    public int port() { return port; }

    public String address() { return host + ":" + port; }

    /** Between start() and stop(); a stopped camera is offline for the cloud lookup. */
    public boolean isRunning() { return running; }

    public boolean checkLogin(String user, String pwd) {
        return this.user.equals(user) && this.password.equals(pwd);
    }

    /** Sets the admin's password (and name when newName is not empty); ends first use. */
    public synchronized void changeAdmin(String newName, String newPassword) {
        if (newName != null && !newName.isEmpty()) user = newName;
        password = newPassword;
        firstUse = false;
        defaultPassword = false;
    }

    // ---------------------------------------------------------------- state changes

    public synchronized String moveBy(int dp, int dt) {
        patrolRunning = false;
        pan = clamp(pan + dp, PAN_MIN, PAN_MAX);
        tilt = clamp(tilt + dt, TILT_MIN, TILT_MAX);
        return position();
    }

    public synchronized String goHome() {
        patrolRunning = false;
        pan = 0;
        tilt = 0;
        return position();
    }

    /** Goes to the preset of that name; false when no preset has it. */
    public synchronized boolean gotoPreset(String presetName) {
        for (int i = 0; i < presets.length; i++)
            if (!presets[i].isEmpty() && presets[i].equals(presetName)) return gotoPreset(i + 1);
        return false;
    }

    /** Goes to preset number n (1..10); false when that slot is empty. */
    public synchronized boolean gotoPreset(int n) {
        if (n < 1 || n > presets.length || presets[n - 1].isEmpty()) return false;
        patrolRunning = false;
        pan = presetPositions[n - 1][0];
        tilt = presetPositions[n - 1][1];
        lastPreset = presets[n - 1];
        return true;
    }

    /** Starts the patrol over the named presets; false when there is none. */
    public synchronized boolean startPatrol() {
        if (Arrays.stream(presets).allMatch(String::isEmpty)) return false;
        if (patrolRunning) return true;
        patrolRunning = true;
        int generation = ++patrolGeneration;
        daemon("standin-patrol-" + id, () -> {
            int i = 0;
            while (running) {
                synchronized (this) {
                    if (!patrolRunning || generation != patrolGeneration) return;
                    while (presets[i % presets.length].isEmpty()) i++;
                    pan = presetPositions[i % presets.length][0];
                    tilt = presetPositions[i % presets.length][1];
                    i++;
                }
                if (!sleep(2000)) return;
            }
        });
        return true;
    }

    private String position() { return "pan=" + pan + "\r\ntilt=" + tilt + "\r\n"; }

    // ---------------------------------------------------------------- CGI answers

    /** Thrown for a request the camera refuses (HTTP 400; httpGet answers null). */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Refused(String why) { super(why, null, false, false); }
    }

    /**
     * The body the camera answers for a GET of pathAndQuery, or null when it answers anything but
     * 200 (unknown path, refused parameters) or when the URL is a stream (mjpg.cgi, ACAS.cgi).
     * No authentication is checked here.
     */
    public String httpGet(String pathAndQuery) {
        String t = pathAndQuery.trim();
        if (t.startsWith("http://") || t.startsWith("https://")) {
            int slash = t.indexOf('/', t.indexOf("//") + 2);
            t = slash < 0 ? "/" : t.substring(slash);
        }
        int qi = t.indexOf('?');
        try {
            return answer(qi < 0 ? t : t.substring(0, qi), parseQuery(qi < 0 ? "" : t.substring(qi + 1)));
        } catch (Refused e) {
            return null;
        }
    }

    private String answer(String path, Map<String, String> q) {
        switch (path) {
            case "/common/info.cgi": return info();
            case "/users/verify.cgi":
                return firstUse ? "firstuse=yes\r\nnotice=please accept the Terms of Use\r\n"
                        : "name=" + user + "\r\ngroup=Administrator\r\n";
            case "/config/user_mod.cgi": return userMod(q);
            case "/users/stream_info.cgi": return streamInfo();
            case "/users/notify.cgi":
                return "mic=" + onOff(micEnabled) + "\r\nspeaker=" + onOff(speakerEnabled)
                        + "\r\nplaying_music=" + onOff(playingMusic != null) + "\r\n";
            case "/config/video.cgi": return video(q);
            case "/config/mic.cgi": return audioSetting(q, true);
            case "/config/speaker.cgi": return audioSetting(q, false);
            case "/common/wlan_sta_status.cgi":
                return wirelessSsid == null || wirelessSsid.isEmpty() ? "associated=no\r\n"
                        : "associated=yes\r\nchannel=" + wirelessChannel + "\r\n";
            case "/config/wireless_ap.cgi": return model.contains("742") ? wirelessAp(q) : null;
            case "/ptz/ptz_move_rel.cgi": return moveBy(intArg(q, "p", 0), intArg(q, "t", 0));
            case "/ptz/ptz_home.cgi": requireGo(q); return goHome();
            case "/ptz/ptz_preset_list.cgi": return presetList();
            case "/ptz/ptz_preset.cgi":
                requireGo(q);
                if (!gotoPreset(q.getOrDefault("name", ""))) throw new Refused("no such preset");
                return "preset=" + lastPreset + "\r\n" + position();
            case "/ptz/auto_patrol.cgi":
                if ("stop".equals(q.get("act"))) patrolRunning = false;
                else { requireGo(q); if (!startPatrol()) throw new Refused("no presets"); }
                return "patrol=" + onOff(patrolRunning) + "\r\n";
            case "/music/audio_player_mode.cgi": return "mode=" + playerMode + "\r\n";
            case "/music/sys_music_list.cgi":
                return "total=" + musicFiles.size() + "\r\nfiles=" + String.join(":", musicFiles) + "\r\n";
            case "/music/sys_music_play.cgi": return playMusic(q);
            case "/music/music_stop.cgi": playingMusic = null; return "playing_music=off\r\n";
            case "/notice": return noticeXml;
            default: return null;
        }
    }

    private String info() {
        return "model=" + model + "\r\nbrand=" + brand + "\r\nproduct=" + model + "\r\nname=" + name
                + "\r\nversion=" + firmware + "\r\nbuild=" + build + "\r\nnipca=1.9.5\r\nmacaddr=" + mac
                + "\r\nipaddr=" + host + "\r\nnetmask=255.0.0.0\r\ngateway=" + host + "\r\nwireless=yes\r\nptz=" + ptz
                + "\r\nspeaker=yes\r\ninputs=1\r\noutputs=1\r\nvideoout=no\r\n";
    }

    private String userMod(Map<String, String> q) {
        if (!user.equals(q.get("name"))) throw new Refused("unknown user");
        String pwd;
        try {
            pwd = new String(Base64.getDecoder().decode(q.getOrDefault("password", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refused("password is not base64");
        }
        if (pwd.isEmpty()) throw new Refused("empty password");
        changeAdmin(q.get("newname"), pwd);
        return "name=" + user + "\r\ngroup=Administrator\r\n";
    }

    private String streamInfo() {
        StringBuilder b = new StringBuilder("vprofilenum=" + profiles.length + "\r\n");
        for (Profile p : profiles)   // the app reads the size "two lines below" vprofile<N>
            b.append("vprofile").append(p.id).append('=').append(p.codec)
             .append("\r\nvprofileurl").append(p.id).append("=/video/mjpg.cgi?profileid=").append(p.id)
             .append("\r\nvprofileres").append(p.id).append('=').append(p.resolution).append("\r\n");
        b.append("aprofilenum=1\r\naprofile1=PCM\r\naprofileurl1=/audio/ACAS.cgi\r\n");
        for (Profile p : profiles)
            b.append("codeclist").append(p.id).append('=').append(String.join(",", CODECS))
             .append("\r\nresolutionlist").append(p.id).append('=').append(String.join(",", RESOLUTIONS))
             .append("\r\nframeratelist").append(p.id).append('=').append(join(FRAMERATES)).append("\r\n");
        return b.append("qualitymodes=").append(String.join(",", QUALITY_MODES))
                .append("\r\nvbitrates=").append(join(BITRATES))
                .append("\r\nqualities=").append(join(QUALITIES))
                .append("\r\nmicvol=").append(join(VOLUMES)).append("\r\ncur_micvol=").append(micVolume)
                .append("\r\nspeakervol=").append(join(VOLUMES)).append("\r\ncur_speakervol=").append(speakerVolume)
                .append("\r\nplayer_mode=").append(playerMode)
                .append("\r\nvban=").append(vban).append("\r\n").toString();
    }

    private synchronized String video(Map<String, String> q) {
        Profile p = profile(intArg(q, "profileid", 1));
        if (p == null) throw new Refused("no such profile");
        if (q.size() > 1) {   // a save: check everything first, then set
            String res = oneOf(q, "resolution", p.resolution, RESOLUTIONS);
            String codec = oneOf(q, "codec", p.codec, CODECS);
            String mode = oneOf(q, "qualitymode", p.qualityMode, QUALITY_MODES);
            int fps = oneOf(q, "framerate", p.framerate, FRAMERATES);
            int bitrate = oneOf(q, "bitrate", p.bitrate, BITRATES);
            int quality = oneOf(q, "quality", p.quality, QUALITIES);
            p.resolution = res; p.codec = codec; p.qualityMode = mode;
            p.framerate = fps; p.bitrate = bitrate; p.quality = quality;
        }
        return "profileid=" + p.id + "\r\nresolution=" + p.resolution + "\r\ncodec=" + p.codec
                + "\r\nframerate=" + p.framerate + "\r\nqualitymode=" + p.qualityMode
                + "\r\nbitrate=" + p.bitrate + "\r\nquality=" + p.quality + "\r\n";
    }

    private synchronized String audioSetting(Map<String, String> q, boolean mic) {
        if (q.containsKey("enable") || q.containsKey("volume")) {
            boolean enable = yesNo(q, "enable", mic ? micEnabled : speakerEnabled);
            int volume = oneOf(q, "volume", mic ? micVolume : speakerVolume, VOLUMES);
            if (mic) { micEnabled = enable; micVolume = volume; }
            else { speakerEnabled = enable; speakerVolume = volume; }
        }
        return "enable=" + ((mic ? micEnabled : speakerEnabled) ? "yes" : "no")
                + "\r\nvolume=" + (mic ? micVolume : speakerVolume) + "\r\n";
    }

    private synchronized String wirelessAp(Map<String, String> q) {
        if (!q.isEmpty()) {
            String enable = q.get("enable"), essid = q.get("essid"), security = q.get("security"), key = q.get("key");
            if (!"on".equals(enable) && !"off".equals(enable)) throw new Refused("enable must be on|off");
            if (essid == null || essid.isEmpty() || essid.length() > 32) throw new Refused("bad essid");
            if (!List.of("none", "wpa", "wpa2").contains(security)) throw new Refused("bad security");
            if (key != null && !security.equals("none") && (key.length() < 8 || key.length() > 63)
                    && !key.matches("[0-9A-Fa-f]{64}"))   // a WPA key: 8..63 characters or 64 hex digits
                throw new Refused("bad key");
            apEnabled = enable.equals("on");
            apEssid = essid;
            apSecurity = security;
            if (key != null && !security.equals("none")) apKey = key;
        }
        return "enable=" + onOff(apEnabled) + "\r\nessid=" + apEssid + "\r\nkey=" + apKey
                + "\r\nsecurity=" + apSecurity + "\r\n";
    }

    private synchronized String presetList() {
        StringBuilder b = new StringBuilder("presetnum=" + presets.length + "\r\n");
        for (int i = 0; i < presets.length; i++) {   // an empty slot is an empty line
            if (!presets[i].isEmpty())
                b.append(presets[i]).append('=').append(presetPositions[i][0]).append(',').append(presetPositions[i][1]);
            b.append("\r\n");
        }
        return b.toString();
    }

    private synchronized String playMusic(Map<String, String> q) {
        if (!"manual".equals(playerMode)) throw new Refused("player is not in manual mode");
        boolean loop = yesNo(q, "loop", false), shuffle = yesNo(q, "shuffle", false);
        String file = q.get("file");
        if (shuffle) {
            if (musicFiles.isEmpty()) throw new Refused("no music");
            file = musicFiles.get(new Random().nextInt(musicFiles.size()));
        } else if ("All".equals(file) && !musicFiles.isEmpty()) {   // the app's "All" unshuffled: the list in order
            file = musicFiles.get(0);
        } else if (file == null || !musicFiles.contains(file)) {
            throw new Refused("no such file");
        }
        playingMusic = file;
        musicLoop = loop;
        musicShuffle = shuffle;
        return "playing=" + file + "\r\nloop=" + (loop ? "yes" : "no") + "\r\nshuffle=" + (shuffle ? "yes" : "no") + "\r\n";
    }

    public Profile profile(int profileId) {
        return profileId >= 1 && profileId <= profiles.length ? profiles[profileId - 1] : null;
    }

    // ---------------------------------------------------------------- generated media

    /** The next frame of that profile: a JFIF JPEG of the profile's size with id, counter and time drawn in. */
    public byte[] nextJpeg(int profileId) {
        Profile p = profile(profileId);
        if (p == null) throw new IllegalArgumentException("no profile " + profileId);
        int w = p.width(), h = p.height();
        long n = frames.incrementAndGet();
        int[] px = new int[w * h];
        Random noise = new Random(n * 7919 + profileId);
        int shift = (int) (n * 6), hue = pan + tilt * 3;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int r = (x * 255 / w + shift) & 255, g = (y * 255 / h + hue) & 255, b = ((x + y) * 128 / (w + h) + 64) & 255;
                int d = noise.nextInt(41) - 20;
                px[y * w + x] = (clamp(r + d, 0, 255) << 16) | (clamp(g + d, 0, 255) << 8) | clamp(b + d, 0, 255);
            }
        int scale = Math.max(2, w / 160);
        String[] lines = {id, "#" + n, LocalTime.now().withNano(0).toString(), "P" + profileId + " " + pan + " " + tilt};
        for (int i = 0; i < lines.length; i++) drawText(px, w, h, lines[i], scale * 2, scale * (2 + i * 7), scale);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        float quality = "CBR".equals(p.qualityMode)
                ? 0.5f + 0.4f * (float) (Math.log(p.bitrate / 256.0) / Math.log(8)) : p.quality / 100f;
        byte[] jpeg = encode(img, Math.min(0.95f, Math.max(0.1f, quality)));
        for (float q = quality - 0.2f; jpeg.length >= 300_000 && q > 0.05f; q -= 0.2f) jpeg = encode(img, q);
        return jpeg;
    }

    private static byte[] encode(BufferedImage img, float quality) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);   // default JFIF header, no thumbnail
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    // A 3x5 pixel font, enough for ids, counters, times and positions.
    private static final String GLYPHS = "0123456789:#-P ";
    private static final int[] FONT = {
            0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF,
            0x0410, 0x5F7D, 0x01C0, 0x7BE4, 0x0000};

    private static void drawText(int[] px, int w, int h, String text, int x0, int y0, int scale) {
        for (int y = y0 - scale; y < Math.min(h, y0 + 6 * scale); y++)   // dark band behind the text
            for (int x = Math.max(0, x0 - scale); x < Math.min(w, x0 + text.length() * 4 * scale); x++)
                if (y >= 0) px[y * w + x] = 0x101010;
        for (int c = 0; c < text.length(); c++) {
            int g = GLYPHS.indexOf(text.charAt(c));
            int bits = FONT[g < 0 ? GLYPHS.length() - 1 : g];
            for (int row = 0; row < 5; row++)
                for (int col = 0; col < 3; col++)
                    if ((bits >> (14 - row * 3 - col) & 1) != 0)
                        for (int dy = 0; dy < scale; dy++)
                            for (int dx = 0; dx < scale; dx++) {
                                int x = x0 + (c * 4 + col) * scale + dx, y = y0 + row * scale + dy;
                                if (x < w && y < h) px[y * w + x] = 0xFFFFFF;
                            }
        }
    }

    /** Generated PCM16LE, 8 kHz mono: a tone that continues where the last call stopped. */
    public synchronized byte[] pcm(int bytes) {
        byte[] b = new byte[bytes & ~1];
        int hz = 440 + (int) (Math.abs((long) id.hashCode()) % 4) * 110;
        for (int i = 0; i < b.length; i += 2, pcmSample++) {
            short v = (short) (Math.sin(2 * Math.PI * hz * (pcmSample % 8000) / 8000.0) * 6000);
            b[i] = (byte) v;
            b[i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    /** Audio from the app's talk: counted in talkBytes, the last 10 s kept (lastTalk()). */
    public synchronized void talk(byte[] pcm, int off, int len) {
        talkBytes.addAndGet(len);
        if (talkAudio.size() + len > 160_000) {
            byte[] keep = talkAudio.toByteArray();
            talkAudio.reset();
            talkAudio.write(keep, keep.length / 2, keep.length - keep.length / 2);
        }
        talkAudio.write(pcm, off, len);
    }

    public synchronized byte[] lastTalk() { return talkAudio.toByteArray(); }

    // ---------------------------------------------------------------- the HTTP server

    private void acceptLoop() {
        ServerSocket ss = server;
        while (running && ss != null) {
            try {
                Socket s = ss.accept();
                clients.add(s);
                daemon("standin-camera-" + id + "-conn", () -> serve(s));
            } catch (IOException e) {
                if (running && ss.isClosed()) return;
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 64 * 1024);
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length < 2) { respond(out, 400, "Bad Request", "text/plain", "bad request\r\n", ""); return; }
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // When a header name repeats, the last value replaces the earlier ones in the map.
                // HTTP treats repeated fields as one comma-separated list, so for those fields
                // only the final value is seen here.
                if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            String method = requestLine[0], target = requestLine[1];
            if (target.startsWith("http://")) target = target.substring(Math.max(0, target.indexOf('/', 7)));
            int qi = target.indexOf('?');
            String path = qi < 0 ? target : target.substring(0, qi);
            Map<String, String> q = parseQuery(qi < 0 ? "" : target.substring(qi + 1));

            if (!path.equals("/common/info.cgi") && !path.equals("/notice") && !authorized(headers.get("authorization"))) {
                respond(out, 401, "Unauthorized", "text/plain", "401 Unauthorized\r\n",
                        "WWW-Authenticate: Basic realm=\"" + model + "\"\r\n");
            } else if (method.equals("POST") && path.equals("/dev/speaker.cgi")) {
                // The talk body is read raw from the socket until the client closes.
                // Content-Length and Transfer-Encoding are never looked at. An HTTP/1.1 server
                // would strip chunked framing, but here any chunk-size lines stay in the byte
                // stream and are read as header or sample bytes.
                receiveTalk(s, in, out);
            } else if (!method.equals("GET")) {
                // Any method other than GET, except the talk POST, gets 404, and that includes
                // HEAD. HTTP requires a general-purpose server to answer HEAD wherever it answers
                // GET, so a HEAD for info.cgi gets Not Found here.
                respond(out, 404, "Not Found", "text/plain", "not found\r\n", "");
            } else if (path.equals("/video/mjpg.cgi")) {
                streamMjpeg(q, out);
            } else if (path.equals("/audio/ACAS.cgi")) {
                streamAudio(out);
            } else {
                String body;
                int code = 200;
                try {
                    body = answer(path, q);
                    if (body == null) { code = 404; body = "not found\r\n"; }
                } catch (Refused e) {
                    code = 400;
                    body = "error=" + e.getMessage() + "\r\n";
                }
                respond(out, code, code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request",
                        path.equals("/notice") ? "text/xml; charset=utf-8" : "text/plain", body, "");
            }
        } catch (IOException | RuntimeException e) {
            if (!(e instanceof IOException) && running) e.printStackTrace();   // client gone is normal
        } finally {
            clients.remove(s);
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return false;
        try {
            String cred = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = cred.indexOf(':');
            return colon >= 0 && checkLogin(cred.substring(0, colon), cred.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void streamMjpeg(Map<String, String> q, OutputStream out) throws IOException {
        Profile p;
        try { p = profile(intArg(q, "profileid", 1)); } catch (Refused e) { p = null; }
        if (p == null || !p.codec.equals("MJPEG")) { respond(out, 404, "Not Found", "text/plain", "no such MJPEG profile\r\n", ""); return; }
        out.write(ascii("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=standinframe\r\n"
                + "Cache-Control: no-cache\r\nConnection: close\r\n\r\n"));
        long due = nanos();
        while (running) {
            byte[] jpeg = nextJpeg(p.id);
            out.write(ascii("--standinframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n"));
            out.write(jpeg);
            out.write(ascii("\r\n"));
            out.flush();
            due += 1_000_000_000L / clamp(p.framerate, 1, 30);
            if (!sleepUntil(due)) return;
        }
    }

    private void streamAudio(OutputStream out) throws IOException {
        if (!micEnabled) { respond(out, 503, "Service Unavailable", "text/plain", "microphone is off\r\n", ""); return; }
        out.write(ascii("HTTP/1.1 200 OK\r\nContent-Type: audio/ACAS\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"));
        long start = nanos();
        for (int seq = 0; running; seq++) {
            byte[] packet = new byte[40 + 1024];
            Instant now = Instant.now();
            packet[2] = 1;
            packet[3] = (byte) 0xF6;
            putLE(packet, 4, 40, 4);
            putLE(packet, 8, 1024, 4);
            putLE(packet, 12, seq, 4);
            putLE(packet, 16, (int) now.getEpochSecond(), 4);
            putLE(packet, 20, now.getNano() / 1000, 4);
            putLE(packet, 28, 16, 2);     // format (the value the app's own talk packets carry)
            putLE(packet, 30, 1, 2);      // channels
            putLE(packet, 32, audioRate, 2);   // sample rate
            putLE(packet, 34, 16, 2);     // bits
            System.arraycopy(pcm(1024), 0, packet, 40, 1024);
            out.write(packet);
            out.flush();
            if (!sleepUntil(start + (seq - 2) * 64_000_000L)) return;   // 512 samples = 64 ms, 3 packets ahead
        }
    }

    /** The talk POST: 4 bytes C8 C8 C8 C8, then 40-byte ACAS headers each followed by PCM, until the app closes. */
    private void receiveTalk(Socket s, InputStream in, OutputStream out) throws IOException {
        if (!speakerEnabled) { respond(out, 500, "Internal Server Error", "text/plain", "Internal Server Error\r\n", ""); return; }
        s.setSoTimeout(0);
        byte[] head = new byte[40];
        if (readFully(in, head, 0, 4) < 4) return;
        int have = (head[0] & head[1] & head[2] & head[3]) == (byte) 0xC8 ? 0 : 4;   // skip the marker
        while (running) {
            if (readFully(in, head, have, 40 - have) < 40 - have) return;
            while (!(head[0] == 0 && head[1] == 0 && head[2] == 1 && head[3] == (byte) 0xF6)) {   // resync
                System.arraycopy(head, 1, head, 0, 39);
                if (readFully(in, head, 39, 1) < 1) return;
            }
            have = 0;
            lastTalkHeader = head.clone();
            int len = (head[8] & 255) | (head[9] & 255) << 8 | (head[10] & 255) << 16 | (head[11] & 255) << 24;
            // A length outside 1..65536 is replaced by 1024 rather than refused. For example, a
            // zero length still makes the loop read 1024 bytes as PCM before it looks for the next
            // header.
            if (len <= 0 || len > 65536) len = 1024;
            byte[] data = new byte[len];
            int got = readFully(in, data, 0, len);
            if (got > 0) talk(data, 0, got);
            if (got < len) return;
        }
    }

    // ---------------------------------------------------------------- helpers

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, state = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            // The head ends only at CR LF CR LF. HTTP/1.1 lets a server accept a bare LF as a line
            // end, but here a request using bare LF never completes its head. It is read until 16
            // KB or end of stream and then dropped with no answer.
            state = (c == '\r' && state % 2 == 0) ? state + 1 : (c == '\n' && state % 2 == 1) ? state + 1 : 0;
            if (state == 4) return b.toString(StandardCharsets.ISO_8859_1);
            if (b.size() > 16 * 1024) return null;
        }
        return null;
    }

    private static void respond(OutputStream out, int code, String reason, String type, String body, String extra)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Every answer, including the streams, carries Connection: close, so each exchange ends
        // the connection. HTTP/1.1 keeps connections open by default, so a client that reuses one
        // connection must open a new one for each request here. No Date header is sent either,
        // although HTTP asks an origin server that has a clock to send one.
        out.write(ascii("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + bytes.length + "\r\n" + extra + "Connection: close\r\n\r\n"));
        out.write(bytes);
        out.flush();
    }

    /** Splits a query on '&' and the first '='; decodes %XX but keeps '+' (the app sends base64 as is). */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            q.put(percentDecode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : percentDecode(part.substring(eq + 1)));
        }
        return q;
    }

    private static String percentDecode(String s) {
        // A '%' not followed by two hex digits is kept as a literal character rather than refused.
        // For example, "a%2" stays "a%2" and "%41" becomes "A".
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && isHex(s, i + 1) && isHex(s, i + 2)) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                b.write(raw, 0, raw.length);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(String s, int i) { return i < s.length() && Character.digit(s.charAt(i), 16) >= 0; }

    private static int intArg(Map<String, String> q, String key, int dflt) {
        String v = q.get(key);
        if (v == null) return dflt;
        try {
            return (int) Math.round(Double.parseDouble(v));
        } catch (NumberFormatException e) {
            throw new Refused(key + " is not a number");
        }
    }

    private static String oneOf(Map<String, String> q, String key, String current, String[] allowed) {
        String v = q.get(key);
        if (v == null) return current;
        if (!Arrays.asList(allowed).contains(v)) throw new Refused(key + " must be one of " + String.join(",", allowed));
        return v;
    }

    private static int oneOf(Map<String, String> q, String key, int current, int[] allowed) {
        int v = intArg(q, key, current);
        if (q.containsKey(key) && Arrays.stream(allowed).noneMatch(a -> a == v))
            throw new Refused(key + " must be one of " + join(allowed));
        return v;
    }

    private static boolean yesNo(Map<String, String> q, String key, boolean current) {
        String v = q.get(key);
        if (v == null) return current;
        if (!v.equals("yes") && !v.equals("no")) throw new Refused(key + " must be yes|no");
        return v.equals("yes");
    }

    private static void requireGo(Map<String, String> q) {
        if (!"go".equals(q.get("act"))) throw new Refused("act must be go");
    }

    private static String onOff(boolean b) { return b ? "on" : "off"; }

    private static String join(int[] values) {
        StringJoiner j = new StringJoiner(",");
        for (int v : values) j.add(Integer.toString(v));
        return j.toString();
    }

    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    private static void putLE(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) b[at + i] = (byte) (value >> (8 * i));
    }

    private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        int got = 0;
        while (got < len) {
            int n = in.read(b, off + got, len - got);
            if (n < 0) break;
            got += n;
        }
        return got;
    }

    // Time from java.time rather than System.nanoTime/currentTimeMillis, which Robolectric may
    // redirect to its paused clock in classes it instruments.
    private static long nanos() {
        Instant now = Instant.now();
        return now.getEpochSecond() * 1_000_000_000L + now.getNano();
    }

    private boolean sleepUntil(long dueNanos) {
        long wait = dueNanos - nanos();
        return wait <= 0 ? running : sleep(Math.min(wait / 1_000_000L, 2000));
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(Math.max(1, millis));
            return running;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        List<StandInCamera> cams = args.length > 0 ? startAll(args[0]) : startFromSetting();
        if (cams.isEmpty()) {
            System.err.println("usage: StandInCamera \"ID@127.0.0.1:PORT[;option=value...][,...]\""
                    + " (or -D" + SETTING + "=... or env " + SETTING_ENV + ")");
            System.exit(2);
        }
        for (StandInCamera c : cams) System.out.println(c.id + " " + c.address());
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
