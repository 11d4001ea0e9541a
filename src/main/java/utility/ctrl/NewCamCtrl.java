/*
 * Runs one live view session to a network camera through the LNL native session calls, and acts as
 * the sink for that session's events, video frames, audio packets and CGI responses. StartVideo
 * (relay, by HID) or StartVideoWithIP (direct) creates the session handle and connects.
 * EventProcFunction then reacts to the profile event by starting the media stream, and to the
 * stream-start event by probing camera capabilities. Encoded video is queued in m_vEncodedFrame
 * and decoded on a background thread started by Start, using either the native decoder handle or
 * MediaCodec, into Bitmaps in m_vDecodedFrame that the view reads through GetFrameVector. Audio
 * goes to an AudioPlayer vector and, while recording is on, to an INCSRecorder alongside the
 * video. StopVideo tears everything down and zeroes the handle, which releases the wait at the
 * start of the next StartVideo call.
 */
package utility.ctrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevo.SDK.INCSRecorder;
import com.weldevo.SDK.MediaInfo;
import com.weldevo.SDK.NCSLANDAPCamInfo;
import com.weldevo.lnl.AudioSendOut;
import com.weldevo.lnl.CGISendOut;
import com.weldevo.lnl.EventProc;
import com.weldevo.lnl.IntObj;
import com.weldevo.lnl.LNL_LIVE_MEDIASTREAM_INFO;
import com.weldevo.lnl.PROFILE_INFO;
import com.weldevo.lnl.StrObj;
import com.weldevo.lnl.VideoSendOut;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.util.EntityUtils;

import utility.Interface.ICamCtrl;
import utility.Interface.IPTCtrl;
import utility.data.CameraInfo;
import utility.data.Resource;
import utility.misc.GD;
import utility.misc.Misc;

/**
 * Every session handle this class creates gets this instance for options 0, 1 and 2, so the one
 * object receives EventProcFunction, Video_SendOut_Data, Audio_SendOut_Data and CGI_SendOut_Data
 * calls for that session. State is shared between those callback threads, the decode and FPS
 * threads started by Start, worker threads started for stop and restart, and the UI thread. UI
 * work is posted through runOnUiThread or through m_hUIHandler as integer commands.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class NewCamCtrl implements ICamCtrl, IPTCtrl, EventProc, VideoSendOut, AudioSendOut, CGISendOut {
    static {
        System.loadLibrary("");
    }

    // Expected RGB of the one highlighted sample point (the …1 values) and of the other seven
    // background points (the …0 values) in checkSurfaceFrame. isColorClose accepts each channel
    // within 8 of these.
    private static final int TEST_B0 = 0;
    private static final int TEST_B1 = 186;
    private static final int TEST_G0 = 136;
    private static final int TEST_G1 = 50;
    private static final int TEST_R0 = 0;
    private static final int TEST_R1 = 236;

    // Frame size used only by checkSurfaceFrame to place its eight sample points.
    private int mWidth = -1;
    private int mHeight = -1;

    // Progress dialog that changePasswordHandler shows when the new password is submitted. Events
    // 2078, 2079 and 2081 dismiss it and set it back to null.
    ProgressDialog m_pd;

    // Created on the UI thread when event 2077 arrives. changePasswordHandler and events 2078 and
    // 2081 read it, and those events dismiss it and set it to null.
    ChangePWDDialog changePWDDialog;
    CameraInfo m_CamInfo;
    // Set from the event parameter when event 2049 or 2050 arrives. StartListen, InitRecorder,
    // HasConfig, HasMultiProfile and the first-frame setup dereference it, so they depend on that
    // event having come first.
    PROFILE_INFO m_ProfileInfo;
    // Set by the stream-start events 2056–2058. Video_SendOut_Data drops frames while it is null.
    // It supplies the frame size for the decoders, the bitmaps and the recorder, and the relay
    // time limit for the countdown thread.
    LNL_LIVE_MEDIASTREAM_INFO m_LiveMediaStreamInfo;
    MediaCodec.BufferInfo info;

    // Filled by SendGetPresetListRequest and presetHandler with PT_PROFILE_SIZE slots. A slot is
    // null when its response line is missing, malformed or fails to parse. PresetPoint indexes it
    // from 1.
    IPTCtrl.PtProfile[] m_ptprofile;
    final int PT_PROFILE_SIZE = 25;

    // Relay countdown thread created for event 2056 and started only once the stream info is
    // known. Its loop also checks this field each second, so StopVideo and AutoFirmwareUpgrade end
    // it by setting the field to null.
    Thread m_thRelayCound;
    boolean m_HasAudio = false;
    boolean m_HasTalk = false;
    boolean m_HasPT = false;
    boolean m_bHasMusicPlayback = false;
    // Counts up through the fall-through of the stream-start cases: 2056 leaves 3, 2057 leaves 2
    // and 2058 leaves 1 (starting from 0). The profile event and RestartVideo reset it to 0.
    int m_nConnMode = 0;
    // StopVideo (and the initial value) set 1, the connect calls set 3 and the stream-start events
    // set 2. Both SendUIHandlerCommand methods drop their messages while it is 1. Search swaps to
    // a LAN connection only while it is 3.
    int m_nStatus = 1;
    // Set by Search when the camera shows up on the LAN, and set by StartVideoWithIP. While it is
    // true, the profile event ignores handles other than the current one, and the relay notify
    // dialog is not created. It is cleared once a stream starts.
    boolean m_bFindCameraInLan = false;
    // True while Search runs on the StartLocalUse thread. SetMessageToView waits for it to clear,
    // so a handle swap made by Search is finished before the event's handle is compared with the
    // current one.
    boolean m_bInSearch = false;
    // Set just before the stream is started and cleared if starting fails. Event 2077 also sets
    // it. Search swaps to a LAN session only while it is false.
    boolean m_bCloudConnected = false;
    INCSRecorder m_recorder = null;
    // m_lRecordingAVOption is 0 when listening was on at InitRecorder, otherwise 1. With option 0,
    // video is written only after the first audio packet has been recorded (m_bAudioFmtInit).
    // m_lFileType is 1 for audio codec 97 with video 96 or 99, otherwise 0. It picks how codec-97
    // audio reaches the recorder.
    long m_lRecordingHandle = 0;
    long m_lRecordingAVOption = 0;
    long m_lFileType = 1;
    // Audio sequence number passed to the recorder. It goes up by one per recorded packet and is
    // reset by StopRecord.
    int m_nASeq = 0;
    boolean m_bAudioFmtInit = false;
    boolean m_bSnapshot = false;
    String name;
    // Text describing the last WriteSnapshot failure, including the stack frames when an exception
    // was thrown.
    String SnapshotError = "";
    boolean m_bHasPatrol = false;

    AudioPlayer m_AudioPlayer;
    // Created by StartListen and handed to the AudioPlayer it builds. Audio_SendOut_Data appends
    // each payload to it while listening is on.
    Vector<byte[]> m_AudioVector;
    boolean m_bAudioOn = false;

    boolean m_bTalkOn = false;
    DGTalkie m_DGTalkie;

    Context m_Context;
    SurfaceView m_View;
    TextView m_tvErrorMessage;
    TextView m_tvRelayMessage;

    boolean m_bRecordingOn = false;

    // Native decoder of type 3, created on the first codec-97 packet recorded with file type 0. It
    // turns that audio into format 32 before it reaches the recorder.
    long m_lAACDecodeHandle = 0;

    // Set by PauseVideo and cleared by ResumeVideo and StopVideo. While it is set, incoming frames
    // are not queued for display, and event 2074 marks a pending restart instead of stopping the
    // session.
    boolean m_bPauseVideo = false;
    boolean m_bShowFPS = true;

    // inputFrames counts frames received since the last FPS update (incremented in
    // Video_SendOut_Data). The FPS thread started by Start recomputes FPS once more than
    // UpdateTime ms have passed. For example, 45 frames over 1500 ms gives 45 / 1500 × 1000 =
    // 30.0.
    int inputFrames = 0;
    long UpdateTime = 1000;
    long LastTime = 0;
    double FPS = 0;

    // Most recent decoded or still-image frame. WriteSnapshot compresses it and HasSnapshot tests
    // it. StopVideo sets it to null.
    Bitmap bm;

    // MediaCodec path state. Video_SendOut_Data creates format on the first frame, and DecodeRun
    // builds, configures and starts decoder from format the first time it runs. SetView and
    // DestroyDecoder stop and release decoder and null both fields.
    MediaCodec decoder = null;
    MediaFormat format = null;
    ByteBuffer[] decoderInputBuffers;
    ByteBuffer[] decoderOutputBuffers;
    boolean decoderConfigured = false;
    boolean VERBOSE = true;
    String TAG = "decoder";
    int count = 0;
    Date first = null;

    Thread m_thDecode = null;

    // When true, frames go through the native decoder handle in DecodeRunFFMPEG; otherwise they go
    // through MediaCodec in DecodeRun. m_bYUV selects 12-bit YUV output converted by the native
    // naGetConvertedFrame methods instead of 32-bit pixels copied straight into the bitmap.
    boolean m_bUseFFMPEG = true;//default use ffmpeg
    boolean m_bYUV = false;

    // Native video decoder handle, created on the first non-still frame. DecodeRunFFMPEG uses it
    // and DestroyDecoder frees and zeroes it, both inside synchronized(this), so the handle is
    // never freed in the middle of a decode.
    long m_lDecHandle = 0;

    boolean m_bDecoding = false;

    // Largest per-channel difference isColorClose has seen.
    private int mLargestColorDelta;

    // While DropEncodedFrame trims the queue, this is true and DecodeRunFFMPEG waits. When the
    // queue has reached DROP_ENCODED_FRAME_MAX frames, the 30 oldest are removed, then frames up
    // to the next I-frame.
    private boolean m_bDropEncodedFrame = false;
    public static final int DROP_ENCODED_FRAME_COUNT = 30;
    public static final int DROP_ENCODED_FRAME_MAX = 100;

    // Encoded frames are appended by the video callback thread and removed from the head by the
    // decode thread. The Vector synchronizes each call. Decoded bitmaps are appended by the
    // decoders, and DecodeRunFFMPEG trims the list to the newest 30.
    Vector<byte[]> m_vEncodedFrame = new Vector<byte[]>();
    Vector<Bitmap> m_vDecodedFrame;

    // Receives the integer UI commands sent by SendUIHandlerCommand and
    // SendUIHandlerCommandWithObject.
    Handler m_hUIHandler = null;

    @Override
    public int GetConnMode() {
        return m_nConnMode;
    }

    // Maps the CGI line number returned by LNL_SendCGICommand to the Handler waiting for that
    // response. CGI_SendOut_Data removes an entry when its answer arrives, and CleanCGIMap empties
    // the map.
    SparseArray<Handler> m_CGIHandlerMap = new SparseArray<Handler>();

    // Sends a CGI command on the current session and registers handler for its answer. The handler
    // later gets the response body in obj and the HTTP status in arg1. With no session handle
    // nothing is sent and the handler is never called. Only a positive line number is registered.
    // A null handler is stored as is, and CGI_SendOut_Data skips it.
    public void AddCGIHandler(String CGICommand, Handler handler) {
        int CGILine;
        if (m_CamInfo.m_lHandle == 0) {
            Misc.log(1, "AddCGIHandler The handle is invalid");
        } else {
            // Commands that change the profile or resolution set m_NeedRestartAfterConfig, so the
            // next ResumeVideo reconnects. For example, "video.cgi?resolution=…" matches the
            // second clause, while a plain "profile_set" request without "?" matches neither.
            if ((CGICommand.contains("profile_set") && CGICommand.contains("?"))
                    || (CGICommand.contains("video.cgi?") && CGICommand.contains("resolution"))) {
                m_NeedRestartAfterConfig = true;
            }
            CGILine = GD.LNLObj.LNL_SendCGICommand(m_CamInfo.m_lHandle, CGICommand);
            Misc.log(1, "send cgi line %d", CGILine);
            if (CGILine > 0) {
                m_CGIHandlerMap.put(CGILine, handler);
            }
        }
    }

    // Fails every pending CGI request by sending its handler an empty body with arg1 400. Handlers
    // in this class act only on 200, so they ignore it, but callers waiting on a handler still get
    // an answer. StopVideo calls this after the session handle is destroyed.
    public void CleanCGIMap() {
        for (int i = 0; i < m_CGIHandlerMap.size(); i++) {
            Handler handler = (Handler) m_CGIHandlerMap.valueAt(i);
            Message msg = new Message();
            msg.obj = "";
            msg.arg1 = 400;
            if (handler != null)
                handler.sendMessage(msg);
        }
        m_CGIHandlerMap.clear();
    }

    // Nothing is sent when there is no UI handler or while m_nStatus is 1, the value StopVideo
    // sets.
    public void SendUIHandlerCommand(int command) {
        if (m_hUIHandler != null && m_nStatus != 1) {
            m_hUIHandler.sendEmptyMessage(command);
        }
    }

    // The message is built first but is sent only under the same conditions as
    // SendUIHandlerCommand.
    public void SendUIHandlerCommandWithObject(int command, Object obj) {
        Message msg = new Message();
        msg.obj = obj;
        msg.what = command;
        if (m_hUIHandler != null && m_nStatus != 1) {
            m_hUIHandler.sendMessage(msg);
        }
    }


    // Links the camera info back to this controller through info.m_NewCamCtrl and binds the views.
    // It does not connect; StartVideo or StartVideoWithIP does that.
    public NewCamCtrl(Context context, SurfaceView view, CameraInfo info, Handler uiHandler, TextView tvErrorMsg, TextView tvRelayMsg) {

        m_Context = context;
        SetView(view, tvErrorMsg, tvRelayMsg);
        info.m_NewCamCtrl = this;
        m_CamInfo = info;
        m_vDecodedFrame = new Vector<Bitmap>();
        m_hUIHandler = uiHandler;
    }

    // Rebinds the controller to a new surface and text views. view must be a MySurfaceView,
    // because it is cast and given this controller. Any MediaCodec decoder is stopped and
    // released, and format is nulled, so the MediaCodec path builds both again for the next frame.
    public void SetView(SurfaceView view, TextView tvErrorMsg, TextView tvRelayMsg) {

        if (view != null) {
            m_View = view;
            ((MySurfaceView) m_View).SetCamCtrl(this);
        }

        // On the first call (from the constructor) the old error view is still null, so nothing is
        // copied. On later calls the message and visibility carry over to the new view.
        if (m_tvErrorMessage != null) {
            tvErrorMsg.setText(m_tvErrorMessage.getText());
            tvErrorMsg.setVisibility(m_tvErrorMessage.getVisibility());
        }

        m_tvErrorMessage = tvErrorMsg;
        m_tvRelayMessage = tvRelayMsg;
        if (decoder != null) {
            decoder.stop();
            Misc.log(1, "decoder stop");
            decoder.release();
            Misc.log(1, "decoder release");
            decoder = null;
            format = null;
        }
    }


    // Looks for the camera on the local Wi-Fi network and, if it is found there while the relay
    // connection is still pending, moves the session to a direct IP connection. It returns at once
    // when Wi-Fi is not connected. It stops at the first entry whose URL matches both the camera
    // URL and the server domain.
    public void Search() {
        ConnectivityManager connManager = (ConnectivityManager)
                m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (!wifi.isConnected()) {
            return;
        }

        GD.g_lFinderHandle = GD.g_finder.NCSCreateFinder(0);
        int retry = 0;

        long lRet;
        // Retries the LAN search up to three times until it returns 0. If all three fail, retry
        // reaches 3 and the camera count is read anyway.
        do {
            lRet = GD.g_finder.NCSAlpha12Search(GD.g_lFinderHandle);
            retry++;
        } while (lRet != 0 && retry != 3);


        int nTotal = GD.g_finder.NCSGetCameraNum(GD.g_lFinderHandle);

        for (int i = 0; i < nTotal && !m_bFindCameraInLan; i++) {
            NCSLANDAPCamInfo camAdd = new NCSLANDAPCamInfo();
            camAdd.CamSettingsType = 1;
            GD.g_finder.NCSGetCameraInfoL(GD.g_lFinderHandle, i, camAdd);
            Misc.log(1, "", camAdd.LNLURL);
            if (camAdd.LNLURL.contains(m_CamInfo.m_strCameraUrl)) {
                String server;
                if (m_CamInfo.m_strCameraFriendlyName.endsWith("")) {
                    server = "";
                }else{
                    server = "";
                }

                if (camAdd.LNLURL.contains(server + GD.g_ServerDomain)) {
                    m_bFindCameraInLan = true;
                    Misc.log(1, "find camera!");

                    // The swap happens only when the relay has not yet started a stream and a
                    // connect call has been made (status 3).
                    if (!m_bCloudConnected && m_nStatus == 3) {

                        long handle = m_CamInfo.m_lHandle;
                        // The new handle is stored before the old one is stopped and destroyed.
                        // Events produced by tearing down the old handle then no longer match
                        // m_CamInfo.m_lHandle, and SetMessageToView ignores them instead of
                        // stopping the video.
                        m_CamInfo.m_lHandle = GD.LNLObj.LNL_CreateSessionHandle("", "", this);
                        Misc.log(1, "hid handle = %d, ip handle = %d", handle, m_CamInfo.m_lHandle);

                        GD.LNLObj.LNL_StopMediaStream(handle);
                        Misc.log(1, "after LNL_StopMediaStream");
                        GD.LNLObj.LNL_DestroySessionHandle(handle);
                        Misc.log(1, "after LNL_DestroySessionHandle");
                        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 0, this, 0);
                        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 1, this, 0);
                        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 2, this, 0);

                        // For SecureType 2 the privacy message goes out with the new handle. That
                        // handle matches the current one, so SetMessageToView stops the session
                        // and shows the text without connecting.
                        if(camAdd.SecureType == 2){
                            Misc.log(1, "privacy mode!");
                            SetMessageToView(m_Context.getString(Resource.string.liveview_privacy_mode), m_CamInfo.m_lHandle);
                            return;
                        }
                        int ret;
                        ret = GD.LNLObj.LNL_Connect_byIPAddr(m_CamInfo.m_lHandle,
                                camAdd.szCamIP, m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd,
                                camAdd.ModelName);
                        Misc.log(1, "", ret);
                    }

                }
            }
        }
    }

    boolean m_bDoAFU = false;

    // Runs Search on its own thread. m_bFindCameraInLan is cleared first, and m_bInSearch stays
    // true for the whole search so SetMessageToView holds back until the search is done.
    void StartLocalUse() {
        new Thread() {
            public void run() {
                Misc.log(1, "before search!");
                m_bFindCameraInLan = false;
                m_bInSearch = true;
                Search();
                m_bInSearch = false;
                Misc.log(1, "after search!");
            }
        }.start();
    }

    // Makes SetMessageToView stop the session only once per connection. StartVideo and
    // StartVideoWithIP clear it.
    boolean hasStop = false;


    // wait until the previous session handle has been released
    public void StartVideoWithIP() {
        while (m_CamInfo.m_lHandle != 0) {
            SystemClock.sleep(5);
            Misc.log(1, "block block!!");
        }
        // Neither start method waits on anything other than the handle, so this reset happens only
        // after the previous StopVideo has fully finished.
        hasStop = false;

        ((Activity) m_Context).runOnUiThread(new Runnable() {
            public void run() {
                m_tvErrorMessage.setVisibility(View.INVISIBLE);
                ((MySurfaceView) m_View).SetBlenk();
            }
        });

        // Registering this instance for options 0, 1 and 2 before connecting means the events,
        // media and CGI answers of this session all arrive at this object.
        m_CamInfo.m_lHandle = GD.LNLObj.LNL_CreateSessionHandle("", "", this);

        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 0, this, 0);
        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 1, this, 0);
        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 2, this, 0);
        // Setting this true makes the profile event accept this handle, and it keeps the relay
        // notify dialog from being created.
        m_bFindCameraInLan = true;

        // The model name comes from the camera's info page over plain HTTP. hr.run() executes the
        // request on the calling thread, with a 5000 ms limit on each of the two timeouts.
        HttpRequester hr = new HttpRequester(String.format("http://%s/common/info.cgi", m_CamInfo.m_strCameraIP), null);

        hr.SetTimeout(5000, 5000);
        hr.run();
        String modelName = "generic";
        if (hr.GetHttpResult() == 200) {
            try {
                String[] lines = EntityUtils.toString(hr.GetResultedEntity()).split("\n");
                // Takes the text after the first "=" of the first response line; for example,
                // "name=ABC" gives "ABC". A non-200 result or a parse failure leaves "generic".
                modelName = lines[0].substring(lines[0].indexOf("=") + 1);
                Misc.log(1, modelName);
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }

        int ret;
        ret = GD.LNLObj.LNL_Connect_byIPAddr(m_CamInfo.m_lHandle,
                m_CamInfo.m_strCameraIP, m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd, modelName);
        Misc.log(1, "", ret);
        // Status 3 is set whatever the connect call returned. Later events decide whether the
        // session succeeds or shows an error.
        m_nStatus = 3;
    }

    // wait until the previous session handle has been released
    @Override
    public void StartVideo() {
        while (m_CamInfo.m_lHandle != 0) {
            SystemClock.sleep(5);
            Misc.log(1, "block block!!");
        }

        hasStop = false;

        // For brands other than 2, the LAN search runs in parallel with the relay connection below
        // and may later swap the session to a direct IP connection.
        if (GcmBroadcastReceiver.AppBrand != 2) {
            StartLocalUse();
        }


        ((Activity) m_Context).runOnUiThread(new Runnable() {
            public void run() {
                m_tvErrorMessage.setVisibility(View.INVISIBLE);
                ((MySurfaceView) m_View).SetBlenk();
            }
        });

        m_CamInfo.m_lHandle = GD.LNLObj.LNL_CreateSessionHandle("", "", this);

        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 0, this, 0);
        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 1, this, 0);
        GD.LNLObj.LNL_SetSessionHandleOpt(m_CamInfo.m_lHandle, 2, this, 0);

        String server;
        if (m_CamInfo.m_strCameraFriendlyName.endsWith("")) {
            server = "";
        }else{
            server = "";
        }

        // A null URL returns after the handle has already been created, so m_nStatus stays at its
        // previous value and no connect is attempted.
        if (m_CamInfo.m_strCameraUrl == null) {
            Misc.log(1, "url is null !!!!!!");
            return;
        }

        long ret;
        // Connects through the relay server identified by server + GD.g_ServerDomain, using the
        // camera URL as the HID and the stored credentials.
        ret = GD.LNLObj.LNL_Connect_byHID(m_CamInfo.m_lHandle,
                server + GD.g_ServerDomain, m_CamInfo.m_strCameraUrl,
                m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd);
        Misc.log(1, "ret of connect byHID = %d, %s, %s, handle = %d", ret, m_CamInfo.m_strCameraUrl,
                server + GD.g_ServerDomain, m_CamInfo.m_lHandle);
        m_nStatus = 3;
    }

    // Tears down the session in a set order. Recording is stopped first, while the recorder and
    // handle are still valid. Then the status goes to 1, after which UI commands are dropped, and
    // the relay and decode loops are told to end by nulling their thread fields. Listening and
    // talking are stopped while the handle is still valid, and then the stream and handle are
    // destroyed. Pending CGI handlers are failed, the decoder is freed and the capability flags
    // are reset. StopVideo is also called from worker threads, such as those started by
    // SetMessageToView and events 2068/2071/2073.
    @Override
    public void StopVideo() {
        ((MySurfaceView) m_View).SetBlenk();
        if (m_NotifyDialog != null) {
            ((Activity) m_Context).runOnUiThread(new Runnable() {
                public void run() {
                    m_NotifyDialog.dismiss();
                }
            });
        }

        if (IsRecordingOn()) {
            StopRecord();
        }
        Misc.log(1, "StopVideo");

        m_bCloudConnected = false;
        m_nStatus = 1;
        m_thRelayCound = null;
        // Nulling m_thDecode ends both loops started by Start: the decode loop and the FPS loop.
        m_thDecode = null;

        if (m_CamInfo.m_lHandle != 0) {
            StopListen();
            StopTalk();

            Misc.log(1, "before LNL_StopMediaStream");
            GD.LNLObj.LNL_StopMediaStream(m_CamInfo.m_lHandle);
            Misc.log(1, "after LNL_StopMediaStream");
            GD.LNLObj.LNL_DestroySessionHandle(m_CamInfo.m_lHandle);
            Misc.log(1, "after LNL_DestroySessionHandle");

            // Zeroing the handle comes last, after it has been destroyed, so a StartVideo call
            // waiting in another thread goes ahead only once the old session is gone.
            m_CamInfo.m_lHandle = 0;
        }

        CleanCGIMap();
        DestroyDecoder();

        ((Activity) m_Context).runOnUiThread(new Runnable() {
            public void run() {
                m_tvRelayMessage.setVisibility(View.INVISIBLE);
            }
        });

        m_bPauseVideo = false;
        m_NeedRestartAfterConfig = false;
        m_HasAudio = false;
        m_HasTalk = false;
        m_HasPT = false;
        m_bHasMusicPlayback = false;
        bm = null;
        // Clearing m_bConnect makes the first frame of the next session repeat the first-frame UI
        // setup in Video_SendOut_Data.
        m_bConnect = false;
    }

    // Frees whichever decoder the current path uses, then clears both frame queues. That way a
    // restarted stream neither decodes leftover frames from the old stream nor displays them.
    void DestroyDecoder() {
        if (!m_bUseFFMPEG && decoder != null) {
            decoder.stop();
            Misc.log(1, "decoder stop");
            decoder.release();
            Misc.log(1, "decoder release");
            decoder = null;
            format = null;
        }

        if (m_bUseFFMPEG && m_lDecHandle != 0) {
            synchronized (this) {   // waits for a decode under way
                GD.g_decoder.NCSDestroyDecoder(m_lDecHandle);
                m_lDecHandle = 0;
            }
        }

        // Clearing the queue here also means the decode loop finds it empty and idles until new
        // frames arrive.
        if (m_vEncodedFrame != null) {
            m_vEncodedFrame.clear();
        }

        if (m_vDecodedFrame != null) {
            m_vDecodedFrame.clear();
        }
    }

    // Starts audio playback for the current profile. If recording is on, the recorder is
    // restarted; the new recorder is created later by InitRecorder, and it sees IsAudioOn true and
    // records audio with the video. It needs m_ProfileInfo and a valid GD.g_nProfileID. A
    // non-numeric codec type or sample rate throws NumberFormatException.
    @Override
    public void StartListen() {
        if (IsRecordingOn()) {
            StopRecord();
            StartRecord();
        }
        m_bAudioOn = true;
        boolean bAAC = false;
        m_AudioVector = new Vector<byte[]>();

        // Profile IDs start at 1, so the audio entry sits at index GD.g_nProfileID - 1. Codec type
        // 97 selects the AAC mode of the player.
        if (Integer.parseInt(m_ProfileInfo.PF_Audio_Info[GD.g_nProfileID - 1].Codec_Type) == 97) {
            bAAC = true;
        }
        m_AudioPlayer = new AudioPlayer(m_Context, m_AudioVector, bAAC);
        Misc.log(1, "m_ProfileInfo.PF_Audio_Info[GD.g_nProfileID-1].Sample_Rate = %s", m_ProfileInfo.PF_Audio_Info[GD.g_nProfileID - 1].Sample_Rate);
        m_AudioPlayer.SetSampleRate(Short.parseShort(m_ProfileInfo.PF_Audio_Info[GD.g_nProfileID - 1].Sample_Rate));

        m_AudioPlayer.Start();
        GD.LNLObj.LNL_AudioListen_Use(m_CamInfo.m_lHandle, true);
    }

    // Recording is restarted here as well, so the next recorder records video only. Playback and
    // the session's listen flag are turned off only when a player exists.
    @Override
    public void StopListen() {
        if (IsRecordingOn()) {
            StopRecord();
            StartRecord();
        }
        if (m_AudioPlayer != null) {
            m_AudioPlayer.Stop();
            GD.LNLObj.LNL_AudioListen_Use(m_CamInfo.m_lHandle, false);
            m_AudioPlayer = null;
            m_bAudioOn = false;
        }
    }

    // Does nothing while talk is already on. It starts the talkie with the current handle before
    // enabling talk on the session.
    @Override
    public void StartTalk() {
        if (!m_bTalkOn) {
            m_DGTalkie = new DGTalkie();
            m_DGTalkie.Start(m_CamInfo.m_lHandle);
            GD.LNLObj.LNL_AudioTalk_Use(m_CamInfo.m_lHandle, true);
            m_bTalkOn = true;
        }
    }

    // Disabling talk on the session runs on a new thread, and m_bTalkOn stays true until that
    // thread finishes. A StartTalk call made before then does nothing.
    @Override
    public void StopTalk() {
        if (m_DGTalkie != null) {
            m_DGTalkie.Stop();

            m_DGTalkie = null;
            new Thread() {
                public void run() {
                    GD.LNLObj.LNL_AudioTalk_Use(m_CamInfo.m_lHandle, false);
                    m_bTalkOn = false;
                }
            }.start();
        }
    }

    // Only sets the flag. The next video frame in Video_SendOut_Data creates the recorder through
    // InitRecorder.
    @Override
    public void StartRecord() {
        m_bRecordingOn = true;
    }

    // Creates and starts the recorder for the current stream. It returns false when storage is
    // removed or read-only, or when the recorder cannot be created; Video_SendOut_Data then calls
    // StopRecord. Brand 2 stores recordings under the model name from session info 0. Other brands
    // use the friendly name with path-unsafe characters and spaces removed.
    boolean InitRecorder() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            ((Activity) m_Context).runOnUiThread(new Runnable() {   // called on the video data thread
                public void run() {
                    Toast.makeText(m_Context, m_Context.getString(Resource.string.IDS_CUSTM_YOUDONTHAVESDCARD), Toast.LENGTH_LONG).show();
                }
            });
            return false;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            ((Activity) m_Context).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(m_Context, m_Context.getString(Resource.string.IDS_CUSTM_READONLYSDCARD), Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }
        String strFolderName;
        String strRenamedFriendlyName = new String();
        if (GcmBroadcastReceiver.AppBrand == 2) {
            StrObj modelName  = new StrObj();
            GD.LNLObj.LNL_GetSessionHandleInfo(m_CamInfo.m_lHandle, 0, modelName, 1024);
            strFolderName = GD.g_strRecordFolder + modelName.str;
        } else {
            // Drops each character that is not allowed in a folder name. For example, "Front Door:
            // 1" becomes "FrontDoor1".
            for (int i = 0; i < m_CamInfo.m_strCameraFriendlyName.length(); i++) {
                char c = m_CamInfo.m_strCameraFriendlyName.charAt(i);
                if (c == '\\' || c == '/' || c == ':'
                        || c == '*' || c == '?' || c == '"'
                        || c == '\'' || c == '<' || c == '>'
                        || c == '|' || c == ' ')
                    continue;
                strRenamedFriendlyName += c;
            }
            strFolderName = GD.g_strRecordFolder + strRenamedFriendlyName + "/";
        }
        File vPath = new File(strFolderName);
        if (!vPath.exists()) {
            vPath.mkdirs();
        }


        if (m_recorder == null)
            m_recorder = new INCSRecorder();

        if (m_recorder == null)
            return false;

        m_lRecordingHandle = m_recorder.NCSCreateRecorder(0);
        if (m_lRecordingHandle == 0) {
            m_recorder = null;
            return false;
        }

        m_recorder.NCSPreserveDiskFreeSpace(m_lRecordingHandle, 1024 * 1024);
        m_recorder.NCSSetRecordingInterval(m_lRecordingHandle, 0, 60);
        m_recorder.NCSSetRecordingLoop(m_lRecordingHandle, true);
        // The recorder takes the live stream's frame size and the current profile's audio sample
        // rate, so it is created again whenever the stream or the listening state changes.
        m_recorder.NCSSetRecordingVideoInfo(m_lRecordingHandle, m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight);
        m_recorder.NCSSetAudioSampleRate(m_lRecordingHandle, Integer.parseInt(m_ProfileInfo.PF_Audio_Info[GD.g_nProfileID - 1].Sample_Rate));

        // Option 0 (listening on) makes Video_SendOut_Data hold video back until the first audio
        // packet has been recorded. Option 1 records video right away.
        if (IsAudioOn())
            m_lRecordingAVOption = 0;
        else
            m_lRecordingAVOption = 1;

        // File type 1 needs codec-97 audio together with video payload 96 or 99. Every other
        // combination gets file type 0, under which Audio_SendOut_Data decodes codec-97 audio
        // before recording it.
        if (m_LiveMediaStreamInfo.nACodec == 97 && (m_LiveMediaStreamInfo.nVCodec == 96 || m_LiveMediaStreamInfo.nVCodec == 99))
            m_lFileType = 1;
        else
            m_lFileType = 0;

        m_recorder.NCSStartRecordingStreamIn(m_lRecordingHandle, m_lRecordingAVOption, strFolderName, m_lFileType);
        // Command 3 is sent only after recording has actually started. StopRecord sends command 4.
        SendUIHandlerCommand(3);

        return true;
    }

    // Clears the flag first so no new recorder is created while this one shuts down.
    // GetRecordingPath runs before NCSDestroyRecorder because it needs the live recorder handle.
    // Command 4 is sent even when no recorder existed.
    @Override
    public void StopRecord() {

        m_bRecordingOn = false;
        if (m_recorder != null) {
            m_recorder.NCSStopRecordingStreamIn(m_lRecordingHandle, m_lRecordingAVOption);
            GetRecordingPath();
            m_recorder.NCSDestroyRecorder(m_lRecordingHandle);
            m_lRecordingAVOption = 0;
            m_nASeq = 0;
            m_lRecordingHandle = 0;
            m_recorder = null;
        }
        SendUIHandlerCommand(4);
    }

    // Asks the recorder for its current file path and, on a non-negative result, passes that path
    // to MediaScannerConnection so media apps index the file. ProcessRecordResult also calls it on
    // result 4.
    public void GetRecordingPath() {
        if (m_recorder != null) {
            StrObj strPath = new StrObj();
            if (m_recorder.NCSGetRecordingPath(m_lRecordingHandle, strPath) >= 0) {
                Misc.log(1, "GetRecordingPath:" + strPath.str);
                String[] files = {strPath.str};
                MediaScannerConnection.scanFile(m_Context, files, null, null);
            }
        }
    }

    void ShowErrorAlert() {
    }

    // Saves the current frame bm as a JPEG at quality 100 in the snapshot folder. Brand 2 names
    // the folder after the model name and other brands after the cleaned friendly name.
    // Toast.makeText is called directly, which needs a Looper thread such as the UI thread.
    // Failures fill SnapshotError or send UI command 38 (storage) or 39 (space).
    @Override
    public void WriteSnapshot() {
        if (bm == null) {
            SnapshotError = "bm is null ";
            ShowErrorAlert();
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        byte[] m_pSnapshotBinary = bos.toByteArray();
        if (m_pSnapshotBinary == null) {
            SnapshotError = "m_pSnapshotBinary is null ";
            ShowErrorAlert();
            return;
        }

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
                if (GcmBroadcastReceiver.AppBrand == 2) {
                    SendUIHandlerCommand(38);
                } else {
                    Toast.makeText(m_Context, m_Context.getString(Resource.string.IDS_CUSTM_YOUDONTHAVESDCARD), Toast.LENGTH_LONG).show();
                }
                return;
            } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                if (GcmBroadcastReceiver.AppBrand == 2) {
                    SendUIHandlerCommand(38);
                } else {
                    Toast.makeText(m_Context, m_Context.getString(Resource.string.IDS_CUSTM_READONLYSDCARD), Toast.LENGTH_LONG).show();
                }
                return;
            }
            String strFolderName;
            String strRenamedFriendlyName = new String();
            for (int i = 0; i < m_CamInfo.m_strCameraFriendlyName.length(); i++) {
                char c = m_CamInfo.m_strCameraFriendlyName.charAt(i);
                if (c == '\\' || c == '/' || c == ':'
                        || c == '*' || c == '?' || c == '"'
                        || c == '\'' || c == '<' || c == '>'
                        || c == '|' || c == ' ')
                    continue;
                strRenamedFriendlyName += c;
            }

            if (GcmBroadcastReceiver.AppBrand == 2) {
                StrObj modelName  = new StrObj();
                GD.LNLObj.LNL_GetSessionHandleInfo(m_CamInfo.m_lHandle, 0, modelName, 1234);
                strFolderName = GD.g_strSnapshotFolder + modelName.str;
            } else {
                strFolderName = GD.g_strSnapshotFolder + strRenamedFriendlyName;
            }
            File vPath = new File(strFolderName);
            if (!vPath.exists()) {
                vPath.mkdirs();
            }


            StatFs stat = new StatFs(vPath.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free space is the block size times the available blocks. For example, 4096-byte
            // blocks with 10 available give 40960 bytes, so a 50000-byte JPEG sends command 39 and
            // writes nothing.
            if (m_pSnapshotBinary.length > blockSize * availableBlocks) {
                SendUIHandlerCommand(39);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("");
                Date date = new Date();
                String strFileName = sdf.format(date) + ".jpg";
                FileOutputStream fos = new FileOutputStream(strFolderName + "/" + strFileName);
                fos.write(m_pSnapshotBinary);
                fos.close();

                Uri uri = Uri.fromFile(new File("/" + strFolderName + "/" + strFileName));

                name = "/" + strFolderName + "/" + strFileName;
                String[] paths = { name };
                // The saved file is handed to the media scanner so it shows up in media apps, and
                // command 29 reports success.
                MediaScannerConnection.scanFile(m_Context, paths , null , null);

                Misc.log(1, "saved as " + strFolderName + "/" + strFileName);
                SendUIHandlerCommand(29);
                if (GcmBroadcastReceiver.AppBrand != 2){

                    Toast.makeText(m_Context, m_Context.getString(Resource.string.IDS_CUSTM_SNAPSHOTTO) + " " + strFolderName + "/" + strFileName, Toast.LENGTH_LONG).show();
                }
            }
        }catch (Exception e){
            Misc.log(Log.WARN,String.format("there was an exception happened at %s(%d)", e.getStackTrace()[2].getFileName(), e.getStackTrace()[2].getLineNumber()));
            String.format("there was an exception happened at %s(%d)", e.getStackTrace()[2].getFileName(), e.getStackTrace()[2].getLineNumber());
            // Collects the exception message and then, one per line, each stack frame's method,
            // file and line number.
            SnapshotError = e.getMessage();
            for (StackTraceElement ee : e.getStackTrace()) {
                SnapshotError += "\n" + ee.getMethodName() + "" + ee.getFileName() + "(" + ee.getLineNumber() + ")";

            }
            ShowErrorAlert();
        }
    }

    @Override
    public boolean IsAudioOn() {
        return m_bAudioOn;
    }

    @Override
    public boolean IsTalkOn() {
        return m_bTalkOn;
    }

    @Override
    public boolean IsRecordingOn() {
        return m_bRecordingOn;
    }

    @Override
    public boolean HasTalk() {
        return m_HasTalk;
    }

    @Override
    public boolean HasAudio() {
        return m_HasAudio;
    }

    // Applies the mic and speaker flags from GD only when GD.g_bStatusChange is set. Listening or
    // talking is stopped only when that capability goes from present to absent.
    public void NotifyAudioStatusChange() {
        if (GD.g_bStatusChange) {
            if (m_HasAudio != GD.g_bMic) {
                if (m_HasAudio)
                    StopListen();
            }
            m_HasAudio = GD.g_bMic;

            if (m_HasTalk != GD.g_bSpeaker) {
                if (m_HasTalk)
                    StopTalk();
            }
            m_HasTalk = GD.g_bSpeaker;
        }
    }

    @Override
    public boolean HasPT() {
        return m_HasPT;
    }

    // Sends five CGI queries (info, thermal unit, notify, music mode, IR keys) and updates the
    // capability flags as each answer arrives, in whatever order they come. The Handlers are
    // created here and bind to the calling thread's Looper, which is why the stream-start event
    // posts this call to the UI thread.
    public void CheckCameraCapability() {

        String info = "/common/info.cgi";

        AddCGIHandler(info, new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 200) {
                    String strResp = (String) msg.obj;
                    String[] strConfgs = strResp.split("\r\n");
                    boolean has_config_id = strResp.contains("config_id");
                    for (String i : strConfgs) {

                        if (i.contains("")) {
                            String[] res = i.split("=");
                            // String.split drops trailing empty strings, so a line such as "name="
                            // yields one element and means no PT. A value after "=" turns PT on,
                            // sends command 9 and asks for the preset list.
                            if (res.length == 1) {
                                m_HasPT = false;
                            } else {
                                m_HasPT = true;

                                SendUIHandlerCommand(9);

                                SendGetPresetListRequest();
                            }
                        } else if (i.contains("version")) {
                            //test old version
                            String[] res = i.split("=");
                            // A value such as "3.1" is stored as it is when no build is known. An
                            // existing "5:2.0" keeps its prefix and becomes "5:3.1". A plain "12"
                            // becomes "12:3.1".
                            if (res.length == 2) {
                                if (m_CamInfo.m_strFwBuild == null || m_CamInfo.m_strFwBuild.compareTo("") == 0){
                                    m_CamInfo.m_strFwBuild = res[1];
                                }else{
                                    if(m_CamInfo.m_strFwBuild.contains(":")){
                                        String[] tmp  = m_CamInfo.m_strFwBuild.split(":");
                                        m_CamInfo.m_strFwBuild = tmp[0] + ":" + res[1];
                                    }else{
                                        m_CamInfo.m_strFwBuild +=":" + res[1];
                                    }
                                }
                            }
                        } else if (has_config_id && i.contains("config_id")) {
                            //test new version
                            String[] res = i.split("=");
                            // config_id goes in front of an existing build. For example, config_id
                            // "7" with build "3.1" gives "7:3.1".
                            if (res.length == 2) {
                                if (m_CamInfo.m_strFwBuild == null || m_CamInfo.m_strFwBuild.compareTo("") == 0) {
                                    m_CamInfo.m_strFwBuild = res[1];
                                } else {
                                    m_CamInfo.m_strFwBuild = res[1] + ":" + m_CamInfo.m_strFwBuild;
                                }
                            }
                        }
                    }
                    // for old version without config_id
                    if (has_config_id == false
                            && m_CamInfo.m_strFwBuild != null
                            && m_CamInfo.m_strFwBuild.compareTo("") != 0
                            && m_CamInfo.m_strFwBuild.contains(":") == false) {
                        m_CamInfo.m_strFwBuild = "255:" + m_CamInfo.m_strFwBuild;
                    }

                    if (GcmBroadcastReceiver.AppBrand == 2 && IsLanConnect()) {
                        new Thread() {
                            public void run() {
                                SendUIHandlerCommand(41);
                            }
                        }.start();
                    }
                }
            }
        });

        String thermal = "/config/thermal_detection.cgi";
        AddCGIHandler(thermal, new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 200) {
                    String strResp = (String) msg.obj;
                    IntObj arg = new IntObj();
                    // Sends command 36 with 2 when the response contains "unit=F", and with 1 in
                    // every other case.
                    if (strResp.contains("unit=F")) {
                        arg.iNumber = 2;
                    } else {
                        arg.iNumber = 1;
                    }
                    SendUIHandlerCommandWithObject(36, arg);
                }
            }
        });

        String notify = "/users/notify.cgi";
        AddCGIHandler(notify, new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 200) {
                    String[] strConfgs = ((String) msg.obj).split("\r\n");
                    for (String i : strConfgs) {

                        if (i.contains("speaker=")) {
                            m_HasTalk = i.contains("");
                        }

                        if (i.contains("")) {
                            m_HasAudio = i.contains("");
                        }
                    }

                    // After the lines are scanned, the UI gets 7 or 8 for audio and 5 or 6 for
                    // talk, based on the flags.
                    if (m_HasAudio) {
                        SendUIHandlerCommand(7);
                    } else {
                        SendUIHandlerCommand(8);
                    }

                    if (m_HasTalk) {
                        SendUIHandlerCommand(5);

                    } else {
                        SendUIHandlerCommand(6);
                    }

                }
            }
        });

        String music = "/music/audio_player_mode.cgi";
        AddCGIHandler(music, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 == 200) {
                    String strResp = (String) msg.obj;

                    // "manual" mode marks music playback as available and asks for the system
                    // music list. Any other mode marks it unavailable.
                    if (strResp.contains("manual")) {
                        m_bHasMusicPlayback = true;

                        GetMusicList();
                    } else {
                        m_bHasMusicPlayback = false;
                    }
                    super.handleMessage(msg);
                }
            }
        });

        String ir = "/config/irrc_get_all_keys_status.cgi";
        AddCGIHandler(ir, new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.arg1 == 200) {
                    String strResp = (String) msg.obj;
                    // The raw IR key status body is forwarded to the UI as command 26, without
                    // parsing.
                    SendUIHandlerCommandWithObject(26, strResp);
                    super.handleMessage(msg);
                }
            }
        });
    }

    // Asks for the preset list, parses it into m_ptprofile, sends command 25, and then asks for
    // the auto-patrol configuration. The first response line is skipped, and each later line is
    // read as name=x,y. Slots beyond the response lines, or lines without exactly one "=", become
    // null. When the response has a single line, the new array stays entirely null.
    void SendGetPresetListRequest() {
        String strRequest = "";
        AddCGIHandler(strRequest, new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (msg.arg1 == 200) {
                    String strResp = (String) msg.obj;
                    Misc.log(1, "get preset profiles OK.");
                    String profiletokens[] = strResp.split("\r\n");
                    m_ptprofile = new IPTCtrl.PtProfile[PT_PROFILE_SIZE];
                    if (profiletokens.length > 1) {
                        for (int i = 0; i < PT_PROFILE_SIZE; ++i) {
                            try {
                                if ((i + 1) >= profiletokens.length)
                                    m_ptprofile[i] = null;
                                else {
                                    // Any stray "\r" is cut before splitting. Coordinates are
                                    // parsed as floats and then cast, which truncates toward zero:
                                    // "home=12.7,-3.2" gives x 12 and y -3.
                                    String[] strprofile = profiletokens[i + 1].split("\r")[0].split("=");
                                    if (2 != strprofile.length)
                                        m_ptprofile[i] = null;
                                    else {
                                        m_ptprofile[i] = new IPTCtrl.PtProfile();
                                        m_ptprofile[i].name = strprofile[0];
                                        String[] coor = strprofile[1].split(",");
                                        m_ptprofile[i].x = (int) Float.parseFloat(coor[0]);
                                        m_ptprofile[i].y = (int) Float.parseFloat(coor[1]);//float to int
                                    }
                                }
                            } catch (Throwable t) {
                                m_ptprofile[i] = null;
                                t.printStackTrace();
                            }
                        }
                    }
                    SendUIHandlerCommand(25);

                    String strRequest = "/config/config_auto_patrol.cgi";

                    AddCGIHandler(strRequest, new Handler() {
                        public void handleMessage(android.os.Message msg) {
                            if (msg.arg1 == 200) {
                                String resp = (String) msg.obj;
                                // After trimming, patrol counts as absent when the body is empty
                                // or is exactly "presets=". Any other content means patrol is
                                // present.
                                String preset[] = resp.trim().split("\r\n");
                                if ((preset.length == 0) || (preset.length == 1 && preset[0].compareTo("presets=") == 0))
                                    m_bHasPatrol = false;
                                else
                                    m_bHasPatrol = true;
                            }
                        }
                    });


                }
            }
        });
    }

    // m_music_list holds the camera's system music list and m_music_list2 the SD card list.
    // m_music_list2 is null when the card list is unavailable or fails to parse.
    Vector<String> m_music_list = null;
    Vector<String> m_music_list2 = null;
    // Fetches the system music list. A non-200 answer turns music playback off. On 200 it also
    // asks for the SD card list, which m_hCheckSDMusicPlayback handles.
    void GetMusicList() {
        String strMusicList = "/music/sys_music_list.cgi";
        AddCGIHandler(strMusicList, new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.arg1 != 200) {
                    m_bHasMusicPlayback = false;
                } else {
                    AddCGIHandler("/music/sdcard_music_list.cgi?pagesize=100",m_hCheckSDMusicPlayback);
                    String strResp = (String) msg.obj;
                    Misc.log(1, "music return = %s", strResp);
                    // Cuts through the first and then the second "=", and splits the rest on ":".
                    // For example, "n=3 items=x:y:z" gives x, y and then z. If no ":" is left,
                    // playback is turned off and the list stays empty. A missing "=" makes indexOf
                    // return -1, so the text is kept whole.
                    strResp = strResp.substring(strResp.indexOf('=') + 1);

                    strResp = strResp.substring(strResp.indexOf('=') + 1);

                    if (m_music_list == null)
                        m_music_list = new Vector<String>();
                    else
                        m_music_list.clear();

                    strResp = strResp.trim();

                    boolean hasSong = false;
                    while (strResp.indexOf(':') != -1) {
                        m_music_list.add(strResp.substring(0, strResp.indexOf(':')));
                        strResp = strResp.substring(strResp.indexOf(':') + 1);
                        hasSong = true;
                    }

                    if (!hasSong) {
                        m_bHasMusicPlayback = false;
                    } else {
                        m_music_list.add(strResp);
                    }
                }
            }
        });
    }

    // Handles the SD card music list. Only a response that mentions "ready" or "full" is parsed,
    // as the ":"-separated items after "items=". Any other status, a non-200 answer or a parse
    // error leaves the list null. Command 20 is sent in every case.
    private Handler m_hCheckSDMusicPlayback = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.arg1 == 200) {
                if (m_music_list2 == null)
                    m_music_list2 = new Vector<String>();
                else
                    m_music_list2.clear();

                try{
                    String strResp = (String) msg.obj;

                    if(strResp.contains("ready") || strResp.contains("full")){
                        strResp = strResp.substring(strResp.indexOf("items=") + "items=".length());
                        Misc.log(1,"str2 %s",strResp);
                        while (strResp.indexOf(':') != -1) {
                            m_music_list2.add(strResp.substring(0, strResp.indexOf(':')));
                            strResp = strResp.substring(strResp.indexOf(':') + 1);
                        }
                        m_music_list2.add(strResp);
                    }
                    else
                        m_music_list2 = null;
                }catch (Throwable t){
                    m_music_list2 = null;
                }
            }
            else
                m_music_list2 = null;

            SendUIHandlerCommand(20);
        }
    };

    // Dispatches session events. For brand 3, several error events first become UI command 42 and
    // nothing else. Most other error events go to SetMessageToView, which stops the session only
    // if the event's handle is still the current one. Only 2049 and 2050 break out of the switch;
    // they carry the profile info used by the stream-start code below. Every other case returns.
    @Override
    public void EventProcFunction(long handle, int event, Object parameter) {
        Misc.log(1, "handle = %d,event = %s", handle, Integer.toHexString(event));

        if(GcmBroadcastReceiver.AppBrand == 3) {
            switch (event) {
                case 2051:
                case 2060:
                case 2064:
                case 2065:
                case 2074:
                    SendUIHandlerCommand(42);
                    return;
            }
        }

        switch (event) {
            case 2049:
                m_bIsAdmin = true;
                break;
            case 2050:
                break;
            // For brands other than 3, 2051 falls through to the 2083 case and shows the same
            // Error03 message.
            case 2051:

                if(GcmBroadcastReceiver.AppBrand == 3){
                    SetMessageToView(m_Context.getString(Resource.string.Error01), handle);
                    return;
                }
            case 2083:
                SetMessageToView(m_Context.getString(Resource.string.Error03), handle);
                return;
            case 2052:
                SetMessageToView(m_Context.getString(Resource.string.Error04), handle);
                return;
            case 2053:
                SetMessageToView(m_Context.getString(Resource.string.Error01), handle);
                return;
            // For brand 3, 2072 shows Error01. For other brands it falls through to 2054 and shows
            // Error05.
            case 2072:

                if(GcmBroadcastReceiver.AppBrand == 3){

                    SetMessageToView(m_Context.getString(Resource.string.Error01), handle);
                    return;
                }

            case 2054:
                SetMessageToView(m_Context.getString(Resource.string.Error05), handle);
                return;
            case 2055:
                SetMessageToView(m_Context.getString(Resource.string.Error06), handle);
                return;
            // Builds the relay countdown thread but does not start it. The shared stream-start
            // code starts it once m_LiveMediaStreamInfo is set and has a time limit. The case has
            // no break, so it falls through into 2057 and 2058.
            case 2056: {
                final long lhandle = handle;
                m_thRelayCound = new Thread() {
                    public void run() {
                        int i;
                        // Counts down one second per step from the relay time limit. It stops
                        // early when m_thRelayCound is nulled.
                        for (i = m_LiveMediaStreamInfo.LimitR_LiveDuration; i > 0 && m_thRelayCound != null; i--) {
                            if(GcmBroadcastReceiver.AppBrand==2){
                                SetDurationMessageToView(m_Context.getString(Resource.string.LNLSESSION_STREAMSUCCESS_RELAY, i));
                            }else if (GcmBroadcastReceiver.AppBrand == 3) {
                                String N04;
                                // Brand 3 chooses one of three texts. For example, 120 s gives 2
                                // minutes; 75 s gives 1 minute and 15 seconds; 45 s gives 45
                                // seconds. Each suffix depends on whether its count is 1.
                                if((i/60) != 0 && i%60 == 0) {
                                    String s1;

                                    if ((i/60) == 1) {
                                        s1 = "";
                                    } else {
                                        s1 = "";
                                    }

                                    N04 = String.format(
                                            m_Context.getString(Resource.string.IDS_ERROR_MESSAGE_N04_MINUTES),
                                            (i / 60),
                                            s1 );


                                }else {
                                    if((i/60) != 0 && i%60 != 0){

                                        String s1, s2;

                                        if ((i/60) == 1) {
                                            s1 = "";
                                        } else {
                                            s1 = "";
                                        }

                                        if ((i%60) == 1) {
                                            s2 = "";
                                        } else {
                                            s2 = "";
                                        }

                                        N04 = String.format(
                                                m_Context.getString(Resource.string.IDS_ERROR_MESSAGE_N04_MINUTES_SECONDS),
                                                (i / 60),
                                                s1,
                                                (i%60),
                                                s2);
                                    }else {
                                        String s1;
                                        if ((i%60) == 1) {
                                            s1 = "";
                                        } else {
                                            s1 = "";
                                        }

                                        N04 = String.format(
                                                m_Context.getString(Resource.string.IDS_ERROR_MESSAGE_N04_SECONDS),
                                                i,
                                                s1);

                                    }
                                }
                                SetDurationMessageToView(N04);
                            }else {
                                SetDurationMessageToView(i + "");
                            }
                            SystemClock.sleep(1000);
                        }
                        // Reaching zero means the limit ran out. SetMessageToView then stops the
                        // session and shows the timeout text. An early exit leaves i above zero
                        // and shows nothing.
                        if (i == 0) {
                            SetMessageToView(m_Context.getResources().getString(Resource.string.LNLSESSION_STREAMBYE_RELAY_DURATION_TIMEOUT), lhandle);
                        } else if (i == -1) {
                            SetDurationMessageToView(m_Context.getResources().getString(Resource.string.IDS_ERROR_MESSAGE_N04_FULLRELAY));
                        }
                    }
                };
                m_nConnMode++;
            }
            case 2057:
                m_nConnMode++;
            case 2058:
                m_nConnMode++;

                // Every stream start sets status 2, enables listening on the session and stores
                // the stream info. Audio_SendOut_Data turns listening back off when the user has
                // not asked for audio.
                m_nStatus = 2;
                GD.LNLObj.LNL_AudioListen_Use(handle, true);
                m_LiveMediaStreamInfo = (LNL_LIVE_MEDIASTREAM_INFO) parameter;
                Misc.log(1, "height = %d, width = %d", m_LiveMediaStreamInfo.nVideoHeight, m_LiveMediaStreamInfo.nVideoWidth);

                // After a RestartVideo profile change, the new stream only clears the flag and
                // sends command 12. The capability check and the countdown are skipped because
                // they already ran for this session.
                if (m_bChangeProfile) {
                    m_bChangeProfile = false;
                    SendUIHandlerCommand(12);
                    return;
                }


                // Capabilities are probed only for cameras with more than one profile.
                // Single-profile cameras report audio through Audio_SendOut_Data instead.
                if (m_ProfileInfo.PFNumber > 1) {
                    ((Activity) m_Context).runOnUiThread(new Runnable() {
                        public void run() {
                            CheckCameraCapability();
                        }
                    });

                }
                if (m_LiveMediaStreamInfo.LimitR_LiveDuration > 0) {
                    if (m_thRelayCound != null)
                        m_thRelayCound.start();
                }

                return;
            case 2059:
            case 2060:
            case 2061:
            case 2064:
            case 2065:
                SetMessageToView(m_Context.getString(Resource.string.Error07), handle);
                return;
            case 2062:
            case 2063:
                SetMessageToView(m_Context.getString(Resource.string.LNLSESSION_STREAMBYE_RELAY_DURATION_TIMEOUT), handle);
                return;
            case 2066:
                SetMessageToView(m_Context.getString(Resource.string.LNLSESSION_STREAMBYE_AFU), handle);
                return;
            // These events start StopVideo on a new thread and then fall through to 2067. That
            // case passes the event code and the IntObj number of the parameter to the
            // firmware-upgrade handler, if one is set.
            case 2068:
            case 2071:
            case 2073:
                new Thread() {
                    public void run() {
                        StopVideo();
                    }
                }.start();
            case 2067:
                if (m_hAFUHandler != null) {
                    Message msg = new Message();
                    msg.what = event;
                    msg.arg1 = ((IntObj) parameter).iNumber;

                    m_hAFUHandler.sendMessage(msg);
                }
                return;
            case 2070:
            case 2080:
                return;
            // When no restart is pending, a running view is stopped with the config-restart
            // message. A paused view is only marked, so the next ResumeVideo reconnects. When a
            // restart is already pending, the event changes nothing.
            case 2074:
                if (!m_NeedRestartAfterConfig) {
                    if (!m_bPauseVideo) {
                        SetMessageToView(m_Context.getString(Resource.string.LNLSESSION_STREAMBYE_CONFIG_RESTART), handle);
                        return;
                    }
                    m_NeedRestartAfterConfig = true;
                }
                return;
            case 2075:

                // Talk is busy. Brands other than 2 show a toast, then talk is stopped and
                // commands 14 and 37 are sent.
                if(GcmBroadcastReceiver.AppBrand != 2){
                    ((Activity) m_Context).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(m_Context, Resource.string.LNLSESSION_AUDIOTALK_BUSY, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                StopTalk();
                SendUIHandlerCommand(14);
                SendUIHandlerCommand(37);
                return;
            case 2076:
                SetMessageToView(m_Context.getString(Resource.string.LNLSESSION_AFU_CANCELFAIL_ALREADYUPG), handle);
                return;
            // Asks the user for a new admin password. Brand 2 off the LAN gets command 28 instead.
            // Otherwise the dialog is shown on the UI thread with changePasswordHandler, and a
            // parameter other than 1 turns off the MAC check.
            case 2077: {
                m_bCloudConnected = true;
                SendUIHandlerCommand(12);
                StrObj secode = new StrObj();
                int retValue = GD.LNLObj.LNL_GetSessionHandleInfo(handle, 12, secode, 1234);
                Misc.log(3, "", retValue);

                if (GcmBroadcastReceiver.AppBrand == 2) {
                    if (!IsLanConnect()) {
                        SendUIHandlerCommand(28);
                        return;
                    }
                }

                final int method = ((IntObj) parameter).iNumber;

                ((Activity) m_Context).runOnUiThread(new Runnable() {
                    public void run() {
                        changePWDDialog = new ChangePWDDialog(m_Context, changePasswordHandler, 1);
                        changePWDDialog.idx = CameraInfo.FindCameraFromListIndex(m_CamInfo.m_privateID);
                        Misc.log(1, "if( (int ) parameter  %d", method);
                        if (method != 1) {
                            changePWDDialog.DontCheckMAC();
                        }
                        changePWDDialog.show();

                        SendUIHandlerCommand(33);
                    }

                });
            }
            return;
            case 2079: {

                ((Activity) m_Context).runOnUiThread(new Runnable() {
                    public void run() {
                        m_pd.dismiss();
                        m_pd = null;
                        Toast.makeText(m_Context, Resource.string.LNLSESSION_SETADMIN_FAIL_MAC_INCORRECT, Toast.LENGTH_LONG).show();
                    }

                });
            }
            return;
            // The new password was accepted. It is stored (with the dialog's ID for brands other
            // than 2) and written to the database, and the dialogs are closed after a 3000 ms
            // sleep on the callback thread. A restart is then marked so the session reconnects
            // with the new credentials; brands other than 2 start ResumeVideo on a new thread.
            // Command 31 follows.
            case 2078:

                if (GcmBroadcastReceiver.AppBrand != 2)
                    m_CamInfo.m_strUserName = changePWDDialog.GetID();

                m_CamInfo.m_strUserPswd = changePWDDialog.GetNewPWD();
                CameraInfo.WriteListToSQL(m_Context);

                SystemClock.sleep(3000);


                changePWDDialog.dismiss();
                changePWDDialog = null;

                if (m_pd != null) {
                    m_pd.dismiss();
                    m_pd = null;
                }

                m_NeedRestartAfterConfig = true;

                if (GcmBroadcastReceiver.AppBrand != 2) {
                    new Thread() {
                        public void run() {
                            ResumeVideo();
                        }
                    }.start();
                }

                SendUIHandlerCommand(31);
                return;

            // The current password was rejected. Both dialogs are closed, brands other than 2 show
            // Error04 (which stops the session) and command 40 is sent.
            case 2081:
                Misc.log(1, "exist password wrong");
                changePWDDialog.dismiss();
                changePWDDialog = null;

                if (m_pd != null) {
                    m_pd.dismiss();
                    m_pd = null;
                }

                if (GcmBroadcastReceiver.AppBrand != 2)
                    SetMessageToView(m_Context.getString(Resource.string.Error04), handle);

                SendUIHandlerCommand(40);
                return;

            case 2082:
                Misc.log(1, "new password wrong");
                return;

            case 2084:
                SetMessageToView(m_Context.getString(Resource.string.Error02), handle);
                return;
            case 2089: {

                // Splits the notify text on "\n", skips lines that are only "\r", and sends each
                // trimmed line as command 34. For example, "a=1\r\nb=2\r\n" sends "a=1" and then
                // "b=2".
                String[] strs = ((String)parameter).split("\n");
                for(String str : strs){
                    if(str.compareTo("\r") != 0){
                        Misc.log(1,"notify = %s",str);
                        SendUIHandlerCommandWithObject(34,str.trim());
                    }
                }

                return;
            }
            case 2090:
                SetMessageToView(m_Context.getString(Resource.string.liveview_privacy_mode), handle);
                return;

            case 2091: {
                // The preset response goes to presetHandler, so it is parsed on that Handler's
                // thread. The parameter must be a String.
                final Message msg = new Message();
                msg.obj=parameter;
                presetHandler.sendMessage(msg);

                return;
            }

            default:
                Misc.log(1, "msg = " + event);
                return;
        }

        // When m_bDoAFU is set, the profile event starts a device firmware upgrade instead of the
        // stream, and the flag is cleared.
        if (m_bDoAFU) {
            long ret = GD.LNLObj.LNL_StartDeviceAFU(m_CamInfo.m_lHandle, null);
            Misc.log(1, "" + ret);
            m_bDoAFU = false;
        } else {
            m_nConnMode = 0;

            // Once a LAN camera is found, a profile event from any handle other than the current
            // one is ignored, which keeps a swapped-out relay session from starting a stream.
            if (handle == m_CamInfo.m_lHandle || !m_bFindCameraInLan) {

                StrObj modelName = new StrObj();
                GD.LNLObj.LNL_GetSessionHandleInfo(handle, 0, modelName, 1234);
                m_ProfileInfo = (PROFILE_INFO) parameter;

                Misc.log(1, "m_ProfileInfo.PFNumber = %d", m_ProfileInfo.PFNumber);
                // No profiles means no stream is started. A single profile forces profile ID 1.
                if (m_ProfileInfo.PFNumber == 0) {
                    Misc.log(1, "m_ProfileInfo.PFNumber = %d return !!", m_ProfileInfo.PFNumber);
                    return;
                } else if (m_ProfileInfo.PFNumber == 1) {
                    GD.g_nProfileID = 1;
                }
                Misc.log(1, "modelName = %s, Codec = %s, Codec_Type = %s, Codec_Type = %s",
                        modelName.str,
                        ((PROFILE_INFO) parameter).PF_Audio_Info[0].Codec,
                        ((PROFILE_INFO) parameter).PF_Audio_Info[0].Codec_Type,
                        ((PROFILE_INFO) parameter).PF_Video_Info[0].Codec_Type);

                // The later rules override the earlier ones. For example, brand 2 off the LAN with
                // a model name containing "5072" ends at profile 3.
                if (GcmBroadcastReceiver.AppBrand == 2) {

                    if (!IsLanConnect()){
                        GD.g_nProfileID = 4;
                    }
                }

                if (modelName.str.contains("5072")){
                    GD.g_nProfileID = 3;
                }

                // Setting this before the start keeps a parallel Search from swapping the session
                // while the stream starts. It is cleared again if the start fails.
                m_bCloudConnected = true;
                long ret = GD.LNLObj.LNL_StartMediaStream_withProfile(handle, GD.g_nProfileID, false);
                Misc.log(3, "start mediastream with profile %d, ret = %d", GD.g_nProfileID, ret);

                if (ret != 0) {
                    m_bCloudConnected = false;
                } else {
                    if (GcmBroadcastReceiver.AppBrand == 1 || GcmBroadcastReceiver.AppBrand == 3) {
                        GD.LNLObj.LNL_NotifyStream_Use(handle, true);
                    }

                    if (GcmBroadcastReceiver.AppBrand != 2) {
                        // The notify dialog is created only for a relay session that was not
                        // replaced by a LAN connection, and only for brands other than 2.
                        if (m_bCloudConnected && !m_bFindCameraInLan) {
                            ((Activity) m_Context).runOnUiThread(new Runnable() {
                                public void run() {

                                    m_NotifyDialog = new NotifyDialog(m_Context,
                                            android.R.style.Theme_Black_NoTitleBar_Fullscreen, m_notifyHandler, m_CamInfo);
                                }


                            });
                        }

                    }

                    m_bFindCameraInLan = false;
                }
            }
        }
    }

    // Parses preset data delivered by event 2091 in the same way SendGetPresetListRequest does. It
    // also requires the word "presets" in the body, otherwise the new array stays all null.
    // Commands 9 and 25 are sent and PT is marked present even when nothing was parsed. The
    // Handler is built when the object is constructed and binds to that thread's Looper.
    android.os.Handler presetHandler=new Handler() {
        public void handleMessage(android.os.Message msg) {


            String strResp = (String) msg.obj;
            Misc.log(1, "get preset profiles OK.");
            String profiletokens[] = strResp.split("\r\n");
            m_ptprofile = new IPTCtrl.PtProfile[PT_PROFILE_SIZE];
            if (profiletokens.length > 1 && strResp.contains("presets")) {
                for (int i = 0; i < PT_PROFILE_SIZE; ++i) {
                    try {
                        if ((i + 1) >= profiletokens.length)
                            m_ptprofile[i] = null;
                        else {
                            String[] strprofile = profiletokens[i + 1].split("\r")[0].split("=");
                            if (2 != strprofile.length)
                                m_ptprofile[i] = null;
                            else {
                                m_ptprofile[i] = new IPTCtrl.PtProfile();
                                m_ptprofile[i].name = strprofile[0];
                                String[] coor = strprofile[1].split(",");
                                m_ptprofile[i].x = (int) Float.parseFloat(coor[0]);
                                m_ptprofile[i].y = (int) Float.parseFloat(coor[1]);//float to int
                            }
                        }
                    } catch (Throwable t) {
                        m_ptprofile[i] = null;
                        t.printStackTrace();
                    }
                }
            }
            SendUIHandlerCommand(9);
            SendUIHandlerCommand(25);
            m_HasPT = true;

        }
    };

    // Returns true when the session's peer address (GetIP) and the phone's Wi-Fi address fall in
    // the same subnet. The mask comes from DHCP, or from the wlan interface when DHCP reports 0. A
    // missing address, a missing mask or a parse error gives false.
    public boolean IsLanConnect() {
        String ip1 = GetIP();

        if (ip1 == null)
            return false;

        WifiManager wifiMgr = (WifiManager) m_Context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ip2 = Formatter.formatIpAddress(ip);
        if (ip2 == null) {
            return false;
        }

        String[] partMask;
        int mask = dhcpInfo.netmask;
        if (mask == 0) {
            String strMask = getWifiMask();
            if (strMask == null)
                return false;
            partMask = strMask.split("\\.");
        } else {

            partMask = Formatter.formatIpAddress(mask).split("\\.");

        }

        String[] partIP1 = ip1.split("\\.");
        String[] partIP2 = ip2.split("\\.");

        String maska = "";
        String maskb = "";
        try {
            for (int i = 0; i < partIP1.length; i++) {
                maska += Integer.parseInt(partIP1[i]) & Integer.parseInt(partMask[i]);
            }

            for (int i = 0; i < partIP2.length; i++) {
                maskb += Integer.parseInt(partIP2[i]) & Integer.parseInt(partMask[i]);
            }
        } catch (Throwable t) {
            return false;
        }

        if (maska.compareTo(maskb) == 0) {
            return true;
        }

        return false;
    }

    // Builds a dotted mask from the prefix length of the first address on an interface whose
    // display name contains "wlan" and whose text has no "::", which excludes IPv6 addresses. It
    // returns null when no such address exists or when interface listing throws.
    public static String getWifiMask() {
        try {
            for (Enumeration<NetworkInterface> eni = NetworkInterface
                    .getNetworkInterfaces(); eni.hasMoreElements(); ) {
                NetworkInterface networkInterface = eni.nextElement();
                Misc.log(1, "network name is %s ", networkInterface.getDisplayName());
                if (networkInterface.getDisplayName().contains("wlan")) {

                    List<InterfaceAddress> inetAddresses = networkInterface.getInterfaceAddresses();

                    for (Iterator<InterfaceAddress> AddrIterator = inetAddresses.iterator(); AddrIterator.hasNext(); ) {

                        InterfaceAddress interfaceAddress = AddrIterator.next();
                        if (interfaceAddress.toString().contains("::") == false) {

                            Misc.log(1, "mask is %s, %s", calcMaskByPrefixLength(interfaceAddress.getNetworkPrefixLength()), interfaceAddress.toString());
                            return calcMaskByPrefixLength(interfaceAddress.getNetworkPrefixLength());

                        }
                    }

                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public static String calcMaskByPrefixLength(int length){
        System.out.println("Test>"+length);
        int mask = 0xffffffff << (32 - length);
        int partsNum = 4;
        int bitsOfPart = 8;
        int[] maskParts = new int[partsNum];
        int selector = 0x000000ff;

        for (int i = 0; i < maskParts.length; i++) {

            int pos = maskParts.length - 1 - i;
            maskParts[pos] = (mask>>(i * bitsOfPart)) & selector;
        }

        String result = "";
        result = result + maskParts[0];
        for(int i =1; i< maskParts.length ; i++){
            result = result + "." +maskParts[i];
        }
        return result;
    }

    // Created for relay sessions in the profile event. StopVideo dismisses it on the UI thread.
    NotifyDialog m_NotifyDialog = null;

    // Marks that the next ResumeVideo must reconnect. It is set by config-changing CGI commands,
    // by event 2074 while paused, by event 2078 and by the notify dialog. ResumeVideo and
    // StopVideo clear it.
    boolean m_NeedRestartAfterConfig = false;
    // Message 0 from the notify dialog marks a restart and runs ResumeVideo on a new thread.
    Handler m_notifyHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    m_NeedRestartAfterConfig = true;
                    new Thread() {   // the restart waits on the network: not on the UI thread
                        public void run() {
                            ResumeVideo();
                        }
                    }.start();
                    break;
            }
        }
    };

    // Set by AutoFirmwareUpgrade. It receives events 2067, 2068, 2071 and 2073, with the event
    // code in what and the IntObj number in arg1.
    Handler m_hAFUHandler = null;

    // Shows relay countdown or status text on the UI thread. StopVideo hides it again.
    void SetDurationMessageToView(final String msg) {
        ((Activity) m_Context).runOnUiThread(new Runnable() {
            public void run() {
                m_tvRelayMessage.setVisibility(View.VISIBLE);

                m_tvRelayMessage.setText(msg);
            }
        });
    }

    // Shows an error and stops the session at most once, off the calling thread. It first waits
    // for any Search to finish. It then acts only if handle is still the current session and
    // hasStop was not already set, so errors from a handle that Search has replaced are logged and
    // ignored.
    void SetMessageToView(final String msg, final long handle) {

        new Thread() {
            public void run() {
                while (m_bInSearch) {
                    SystemClock.sleep(50);
                }

                if (handle == m_CamInfo.m_lHandle) {
                    if (!hasStop) {
                        hasStop = true;
                        ((Activity) m_Context).runOnUiThread(new Runnable() {
                            public void run() {
                                // StopVideo runs on yet another thread so the UI thread only
                                // updates the views. Commands 12, 15 and 30 (with the message)
                                // follow.
                                new Thread() {
                                    public void run() {
                                        StopVideo();
                                    }
                                }.start();
                                m_tvErrorMessage.setVisibility(View.VISIBLE);
                                m_tvErrorMessage.setText(msg);
                                ((MySurfaceView) m_View).SetBlenk();
                            }
                        });

                        SendUIHandlerCommand(12);
                        SendUIHandlerCommand(15);
                        SendUIHandlerCommandWithObject(30,msg);
                    }

                } else {
                    Misc.log(1, "don't stop because find camera");
                }

            }
        }.start();
    }

    // Handles each audio packet. Packets are dropped during a profile change. With listening off,
    // listening is turned off on the session from a new thread, and a single-profile camera is
    // marked as having audio (command 7). With listening on, the packet is queued for playback
    // and, while recording, written to the recorder.
    @Override
    public void Audio_SendOut_Data(long handle, byte[] ABuf, long ABufLen, byte ASeq, long ATimestamps, int APlayload) {
        if (m_bChangeProfile)
            return;

        if (!m_bAudioOn) {

            new Thread() {
                public void run() {
                    GD.LNLObj.LNL_AudioListen_Use(m_CamInfo.m_lHandle, false);
                }
            }.start();
            if (m_ProfileInfo.PFNumber == 1) {
                m_HasAudio = true;
                SendUIHandlerCommand(7);
            }
        } else {
            if (GcmBroadcastReceiver.AppBrand == 2) {
                try {
                    // Brand 2 payloads are decrypted in place from byte 7 onward before playback
                    // and recording.
                    DecryptStream(ATimestamps, ABuf, 7);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            m_AudioVector.add(ABuf);

            // add to record
            if (IsRecordingOn() && m_recorder != null) {
                int nStrmFmt;
                if (APlayload == 97)
                    nStrmFmt = 36;
                else
                    nStrmFmt = 32;

                if (nStrmFmt == 36) {
                    if (m_lFileType == 1) {
                        // For file type 1 the 7-byte header is stripped. For example, ABufLen 207
                        // copies 200 bytes starting at offset 7.
                        int Len = (int) ABufLen - 7;//skip over extra header
                        byte[] Buf = new byte[Len];
                        System.arraycopy(ABuf, 7, Buf, 0, Len);

                        ProcessRecordResult(m_recorder.NCSRecordAudio(m_lRecordingHandle, nStrmFmt, Buf, Len, 1000 * ATimestamps, m_nASeq));
                    } else if (m_lFileType == 0) {
                        if (m_lAACDecodeHandle == 0)
                            m_lAACDecodeHandle = GD.g_decoder.NCSCreateDecoder(3);

                        // For file type 0, codec-97 audio is decoded first and recorded as format
                        // 32.
                        byte[] tmp = GD.g_decoder.NCSDecode(m_lAACDecodeHandle, ABuf, ABuf.length);

                        ProcessRecordResult(m_recorder.NCSRecordAudio(m_lRecordingHandle, 32, tmp, tmp.length, 1000 * ATimestamps, m_nASeq));
                    }
                } else if (nStrmFmt == 32) {
                    ProcessRecordResult(m_recorder.NCSRecordAudio(m_lRecordingHandle, nStrmFmt, ABuf, (int) ABufLen, 1000 * ATimestamps, m_nASeq));
                }

                // Once any audio has been recorded, m_bAudioFmtInit lets Video_SendOut_Data start
                // writing video under option 0.
                m_nASeq++;
                m_bAudioFmtInit = true;
            }
        }
    }

    // Handles the password dialog. Message 1 (submit) shows a progress dialog and sends the admin
    // account change. Brand 2 keeps the stored user name; other brands use the dialog's ID and,
    // when the dialog is checking it, its MAC. The outcome comes back as event 2078, 2079, 2081 or
    // 2082. Message 3 closes the dialog and sends commands 12 and 24.
    Handler changePasswordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://submit
                    m_pd = new ProgressDialog(m_Context);
                    m_pd.show();
                    if (GcmBroadcastReceiver.AppBrand == 2) {

                        GD.LNLObj.LNL_SetDeviceAdminAccount(m_CamInfo.m_lHandle, m_CamInfo.m_strUserName, m_CamInfo.m_strUserPswd, changePWDDialog.GetNewPWD(), "");

                    } else {
                        String mac = "";
                        if (changePWDDialog.IsCheckingMac()) {
                            mac = changePWDDialog.GetMAC();
                        }
                        GD.LNLObj.LNL_SetDeviceAdminAccount(m_CamInfo.m_lHandle, changePWDDialog.GetID(), m_CamInfo.m_strUserPswd, changePWDDialog.GetNewPWD(), mac);
                    }
                    break;
                case 3:
                    changePWDDialog.dismiss();
                    changePWDDialog = null;
                    SendUIHandlerCommand(12);
                    SendUIHandlerCommand(24);
                    break;
            }
        }
    };

    // Decodes one queued frame with the native decoder. It waits while DropEncodedFrame is
    // trimming the queue and then takes the oldest frame. The caller has checked that the queue is
    // not empty; an empty queue throws, and Start's loop catches that.
    void DecodeRunFFMPEG() {
        while (m_bDropEncodedFrame) {
            SystemClock.sleep(2);
        }

        byte[] encodedData = m_vEncodedFrame.remove(0);

        Date t1 = new Date();

        byte[] decodedData = null;
        // If DestroyDecoder has already zeroed the handle, the frame is discarded and nothing is
        // decoded.
        synchronized (this) {   // DestroyDecoder frees the handle only between decodes
            m_bDecoding = true;
            if (m_lDecHandle != 0)
                decodedData = GD.g_decoder.NCSDecode(m_lDecHandle, encodedData, encodedData.length);
            m_bDecoding = false;
        }

        if (decodedData == null || decodedData.length == 0) {
            Misc.log(1, "decode failed");
            return;
        }

        // A new bitmap is made for each frame, so bitmaps already in m_vDecodedFrame are never
        // overwritten. A failed decode returns earlier and leaves bm unchanged.
        bm = Bitmap.createBitmap(m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight, Bitmap.Config.ARGB_8888);

        Date t2 = new Date();
        if (!m_bYUV) {
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(decodedData, 0, decodedData.length));
        } else {
            naGetConvertedFrame(bm, decodedData, m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight);
        }

        m_vDecodedFrame.add(bm);
        Misc.log(1, "size = " + m_vDecodedFrame.size() + "size = " + m_vEncodedFrame.size());

        // Keeps only the newest 30 decoded frames. For example, with 34 queued, the 4 oldest are
        // removed.
        if (m_vDecodedFrame.size() > 30)
        {
            int remove_length = m_vDecodedFrame.size() - 30;
            for (int i = 0; i < remove_length; i++) {
                m_vDecodedFrame.remove(0);
            }
        }
    }

    private void DecodeStream() throws Throwable {
        if (m_vEncodedFrame.isEmpty())
            return;

        if (decoder == null) {

            Misc.log(1, "type = %d;", 7);
            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, m_View.getHolder().getSurface(), null, 0);
            decoder.start();

            decoderConfigured = true;
            if (VERBOSE) Log.d(TAG, "decoder configured (" + info.size + " bytes)");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();

        final int TIMEOUT_US = 10000;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean isEOS = false;
        long startMs = System.currentTimeMillis();

        while (m_thDecode != null) {
            if (!isEOS) {
                if (m_vEncodedFrame.isEmpty())
                    continue;

                byte[] byteBody = m_vEncodedFrame.remove(0);
                int iDataLen = byteBody.length;

                boolean bFindFirstFrame = false;

                if (!bFindFirstFrame) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    Log.e("MediaCodec", "Input buffer index: " + inIndex);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codecInputBuffers[inIndex];
                        buffer.clear();
                        buffer.put(byteBody);
                        if (iDataLen < 0) {
                            Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isEOS = true;

                        } else {
                            decoder.queueInputBuffer(inIndex, 0, iDataLen, 0, 0);
                            Log.e("MediaCodec", "buffer length: " + iDataLen + "  " + byteBody.length);
                        }
                    }
                }
            } else {
                Log.d("DecodeActivity", "END_OF_STREAM");
            }

            int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            Log.e("MediaCodec", "Output buffer index: " + outIndex);
            switch (outIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                    codecOutputBuffers = decoder.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    Log.d("DecodeActivity", "New format " + decoder.getOutputFormat());
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                    break;
                default:
                    ByteBuffer buffer = codecOutputBuffers[outIndex];
                    Log.v("DecodeActivity", "We can't use this buffer but render it due to the API limit, " + buffer);
                    while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
                        SystemClock.sleep(10);
                    }
                    // We use a very simple clock to keep the video FPS, or the video
                    // playback will be too fast
                    decoder.releaseOutputBuffer(outIndex, true);
                    break;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                break;
            }
        }
        Log.d("DecodeActivity", "END DECODE");
    }

    // drops the oldest frames, then skips ahead to the next I-frame
    private void DropEncodedFrame(int iFormat) {
        m_bDropEncodedFrame = true;

        // For example, 100 queued frames become 70 after this loop. The loop below then removes
        // non-I-frames from the head until an I-frame is first, which leaves the queue empty when
        // none is left.
        for (int iCount = DROP_ENCODED_FRAME_COUNT; iCount > 0; iCount--) {
            m_vEncodedFrame.remove(0);
        }

        while (m_vEncodedFrame.size() > 0) {
            Misc.log(1, "DropEncodedFrame m_vEncodedFrame size = " + m_vEncodedFrame.size());
            byte[] encodedData = m_vEncodedFrame.get(0);

            boolean bIsIframe;
            // Payload 99 is checked as H.264. Every other payload is checked as MPEG-4 using byte
            // 4 of the frame.
            if (iFormat == 99)
                bIsIframe = CheckFrame.IsH264IFrame(encodedData);
            else
                bIsIframe = CheckFrame.IsMPEG4IFrame(encodedData[4]);

            if (!bIsIframe) {
                m_vEncodedFrame.remove(0);
            }

            if (bIsIframe)
                break;
        }

        m_bDropEncodedFrame = false;
    }

    // Starts the decode loop and the FPS loop. Both stop when m_thDecode is nulled by StopVideo or
    // RestartVideo. Each decode error is caught and printed, and the loop goes on.
    // Video_SendOut_Data calls this when it creates a decoder, which happens once per decoder
    // lifetime.
    void Start() {

        m_thDecode = new Thread() {
            public void run() {
                while (m_thDecode != null) {
                    if (!m_vEncodedFrame.isEmpty()) {
                        try {

                            if (m_bUseFFMPEG) {
                                DecodeRunFFMPEG();

                            } else {
                                DecodeRun();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }

                    SystemClock.sleep(5);
                }
            }
        };
        m_thDecode.start();

        new Thread() {
            public void run() {
                while (m_thDecode != null) {
                    if (new Date().getTime() - LastTime > UpdateTime) {
                        // Frames received divided by elapsed milliseconds, times 1000. The loop
                        // checks every UpdateTime / 20 = 50 ms.
                        FPS = (double) inputFrames / (new Date().getTime() - LastTime) * 1000;
                        LastTime = new Date().getTime();
                        inputFrames = 0;
                    }
                    SystemClock.sleep(UpdateTime / 20);//50
                }
            }
        }.start();
    }

    // Decodes one queued frame with MediaCodec into a bitmap. It waits without limit for an input
    // buffer, queues the frame with presentation time 0, and then polls one output buffer for up
    // to TIMEOUT_USEC, so output can trail input by some frames. With toSurface false, each output
    // buffer is copied into a bitmap and appended to m_vDecodedFrame.
    void DecodeRun() throws Throwable {
        byte[] encodedData = m_vEncodedFrame.remove(0);

        // The codec is created from the format that Video_SendOut_Data made on the first frame,
        // using that format's MIME type.
        if (decoder == null) {
            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, toSurface ? m_View.getHolder().getSurface() : null, null, 0);
            decoder.start();

            decoderInputBuffers = decoder.getInputBuffers();
            decoderOutputBuffers = decoder.getOutputBuffers();
            decoderConfigured = true;
            if (VERBOSE) Log.d(TAG, "decoder configured (" + info.size + " bytes)");
        }

        // Get input buffer index
        int inputBufIndex = decoder.dequeueInputBuffer(-1);
        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];

        inputBuf.clear();
        inputBuf.put(encodedData);
        long presentationTimeUs = 0;
        decoder.queueInputBuffer(inputBufIndex, 0, encodedData.length, presentationTimeUs, 0);

        if (VERBOSE)
            Log.d(TAG, "passed " + encodedData.length + " bytes to decoder" + (encoderDone ? "" : ""));

        if (decoderConfigured) {
            int decoderStatus = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (VERBOSE) Log.d(TAG, "no output from decoder available");
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (VERBOSE) Log.d(TAG, "decoder output buffers changed");
                decoderOutputBuffers = decoder.getOutputBuffers();
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                decoderOutputFormat = decoder.getOutputFormat();
                if (VERBOSE) Log.d(TAG, "decoder output format changed: " + decoderOutputFormat);
            } else if (decoderStatus < 0) {
                if (VERBOSE)
                    Log.d(TAG, "unexpected result from deocder.dequeueOutputBuffer: " + decoderStatus);

            } else if (!toSurface) {
                ByteBuffer outputFrame = decoderOutputBuffers[decoderStatus];

                outputFrame.position(info.offset);
                outputFrame.limit(info.offset + info.size);

                rawSize += info.size;
                if (info.size == 0) {
                    if (VERBOSE) Log.d(TAG, "got empty frame");
                } else {
                    if (VERBOSE) Log.d(TAG, "decoded, checking frame " + checkIndex);
                    bm = Bitmap.createBitmap(m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight, Bitmap.Config.ARGB_8888);

                    if (!m_bYUV) {
                        bm.copyPixelsFromBuffer(outputFrame);
                    } else {
                        // YUV 4:2:0 takes width × height × 3/2 bytes. For example, 640×480 needs
                        // 460800. The conversion routine is chosen from decoderOutputFormat, which
                        // an earlier INFO_OUTPUT_FORMAT_CHANGED result must have set.
                        byte[] tmpbuf = new byte[m_LiveMediaStreamInfo.nVideoWidth * m_LiveMediaStreamInfo.nVideoHeight * 3 / 2];
                        outputFrame.get(tmpbuf);

                        if (decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            naGetConvertedFrame(bm, tmpbuf, m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight);
                        } else if (decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

                            naGetConvertedFrame2(bm, tmpbuf, m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight);
                        } else {
                            Misc.log(1, "color-format = %d", decoderOutputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
                            naGetConvertedFrame(bm, tmpbuf, m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight);
                        }

                        if (count == 0) {
                            first = new Date();
                        }
                        count++;

                        // Logs the average frames per second over each 10-second window and then
                        // restarts the count.
                        if (new Date().getTime() - first.getTime() > 10000) {
                            Misc.log(1, "fps = %d, decoded frame size = %d", count / 10, m_vDecodedFrame.size());
                            count = 0;
                        }

                    }
                    m_vDecodedFrame.add(bm);

                }

                decoder.releaseOutputBuffer(decoderStatus, false);
            } else {
                if (VERBOSE) {
                    Log.d(TAG, "surface decoder given buffer " + decoderStatus +
                            " (size=" + info.size + ")");
                }
                rawSize += info.size;
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (VERBOSE) Log.d(TAG, "output EOS");

                }

                // On the surface path, only non-empty buffers are rendered and then checked with
                // checkSurfaceFrame. A failed check adds one to badFrames.
                boolean doRender = (info.size != 0);

                decoder.releaseOutputBuffer(decoderStatus, doRender);
                if (doRender) {
                    if (VERBOSE) Log.d(TAG, "awaiting frame " + checkIndex);
                    if (!checkSurfaceFrame(checkIndex++)) {
                        badFrames++;
                    }
                }
            }
        }
    }

    MediaFormat decoderOutputFormat = null;
    // 10000 µs, so each output poll waits at most 10 ms.
    final int TIMEOUT_USEC = 10000;
    int checkIndex = 0;
    long rawSize = 0;
    int badFrames = 0;
    // False selects ByteBuffer output copied into bitmaps. True renders to the view's surface.
    boolean toSurface = false;

    boolean encoderDone = false;

    // Reads eight single pixels from the current GL framebuffer and checks them. Four points go
    // left to right at 3/4 height, then four right to left at 1/4 height. Point frameIndex % 8
    // must match the highlight color and the others the background color. For example, with mWidth
    // 640, point 0 is at x 80, point 3 at x 560, point 4 at x 560 and point 7 at x 80. One channel
    // off by more than 8 fails the frame.
    private boolean checkSurfaceFrame(int frameIndex) {

        ByteBuffer pixelBuf = ByteBuffer.allocateDirect(4);

        boolean frameFailed = false;

        for (int i = 0; i < 8; i++) {
            // Note the coordinates are inverted on the Y-axis in GL.
            int x, y;
            if (i < 4) {
                x = i * (mWidth / 4) + (mWidth / 8);
                y = (mHeight * 3) / 4;
            } else {
                x = (7 - i) * (mWidth / 4) + (mWidth / 8);
                y = mHeight / 4;
            }

            GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
            int r = pixelBuf.get(0) & 0xff;
            int g = pixelBuf.get(1) & 0xff;
            int b = pixelBuf.get(2) & 0xff;

            int expR, expG, expB;
            if (i == frameIndex % 8) {
                // colored rect
                expR = TEST_R1;
                expG = TEST_G1;
                expB = TEST_B1;
            } else {
                // zero background color
                expR = TEST_R0;
                expG = TEST_G0;
                expB = TEST_B0;
            }
            if (!isColorClose(r, expR) ||
                    !isColorClose(g, expG) ||
                    !isColorClose(b, expB)) {
                frameFailed = true;
            }
        }

        return !frameFailed;
    }

    // Also records the largest delta seen. For example, actual 240 against expected 236 gives
    // delta 4, which passes.
    boolean isColorClose(int actual, int expected) {
        int delta = Math.abs(actual - expected);
        if (delta > mLargestColorDelta) {
            mLargestColorDelta = delta;
        }
        return (delta <= 8);
    }

    @Override
    public boolean HasMusicPlayback() {
        return m_bHasMusicPlayback;
    }

    // Needs the admin event 2049 and more than one profile. It reads m_ProfileInfo, so it assumes
    // the profile event has arrived.
    @Override
    public boolean HasConfig() {
        return m_bIsAdmin && m_ProfileInfo.PFNumber > 1;
    }

    @Override
    public boolean HasMultiProfile() {
        return m_ProfileInfo.PFNumber > 1;
    }

    boolean m_bIsAdmin = false;

    // Only stops new frames from being queued for display. The session and stream keep running.
    @Override
    public void PauseVideo() {
        m_bPauseVideo = true;
    }

    // Reconnects only when a restart is pending. It sends command 11, stops the session and
    // reconnects by IP when a camera IP is stored, otherwise through the relay. The start methods
    // sleep and make network calls, so this runs on worker threads.
    @Override
    public void ResumeVideo() {
        m_bPauseVideo = false;

        if (m_NeedRestartAfterConfig) {
            SendUIHandlerCommand(11);
            StopVideo();

            if (m_CamInfo.m_strCameraIP != null)
                StartVideoWithIP();
            else
                StartVideo();

            m_NeedRestartAfterConfig = false;
        }
    }

    @Override
    public Object GetStreamInfo() {
        return m_ProfileInfo;
    }

    // False until the first frame of a session arrives. StopVideo clears it.
    boolean m_bConnect = false;

    // Handles each video frame. Frames are dropped until stream info exists and while a profile
    // change is under way. The first frame triggers the UI setup, and a frame is decrypted for
    // brand 2. The first non-still frame creates the decoder and starts the threads. Still frames
    // (payload 26) are decoded at once; others are queued for the decode thread. While recording,
    // the frame is also written to the recorder.
    @Override
    public void Video_SendOut_Data(long handle, byte[] VBuf, long VBufLen, byte VSeq, long VTimestamps, int VPlayload) {

        if (m_LiveMediaStreamInfo == null)
            return;

        if (m_bChangeProfile)
            return;

        if (m_bShowFPS) {
            inputFrames++;
        }

        // First frame: commands 12, 1 and 4, then 16 when the user is admin with several profiles.
        // Multi-profile cameras get 18. Single-profile cameras whose model supports PT get a CGI
        // request sent without a handler.
        if (!m_bConnect) {

            m_bConnect = true;
            m_bSnapshot = true;

            SendUIHandlerCommand(12);
            SendUIHandlerCommand(1);
            SendUIHandlerCommand(4);

            if (m_bIsAdmin && m_ProfileInfo.PFNumber > 1) {
                SendUIHandlerCommand(16);
            }

            if (m_ProfileInfo.PFNumber > 1) {
                SendUIHandlerCommand(18);
            } else {
                StrObj modelName = new StrObj();
                GD.LNLObj.LNL_GetSessionHandleInfo(m_CamInfo.m_lHandle, 0, modelName, 1234);

                if (CameraInfo.HavePT(modelName.str)) {
                    String strRequest = "";
                    AddCGIHandler(strRequest, null);
                }
            }
        }

        // decrypted before the first frame configures the decoder
        if (GcmBroadcastReceiver.AppBrand == 2) {
            try {
                // Still frames are decrypted from a different fixed offset than other frames.
                if (VPlayload != 26) {
                    DecryptStream(VTimestamps, VBuf, 0);
                } else {
                    DecryptStream(VTimestamps, VBuf, 629);

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }

        // Payload 96 maps to stream type 1 and 99 to 2. Anything else gives 0.
        int nStrmType = 0;
        switch (VPlayload) {
            case 96:
                nStrmType = 1;
                break;
            case 99:
                nStrmType = 2;
                break;
            default:
                break;
        }

        // Runs once per decoder lifetime, because the handle stays nonzero until DestroyDecoder.
        // This frame is passed to NCSInitConfig as the configuration data, and Start launches the
        // decode and FPS threads.
        if (m_bUseFFMPEG && m_lDecHandle == 0 && VPlayload != 26) {
            Misc.log(1, "create decoder width = %d, height = %d", m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight);

            m_lDecHandle = GD.g_decoder.NCSCreateDecoder(nStrmType);

            MediaInfo stInfo = new MediaInfo();
            stInfo.nWidth = m_LiveMediaStreamInfo.nVideoWidth;
            stInfo.nHeight = m_LiveMediaStreamInfo.nVideoHeight;
            // The output format must match how DecodeRunFFMPEG fills the bitmap: 12-bit YUV for
            // the native conversion, or 32-bit pixels for the direct copy.
            if (m_bYUV) {
                stInfo.nFrmBufFmt = 3;
                stInfo.nBitCount = 12;
            } else {
                stInfo.nFrmBufFmt = 36;
                stInfo.nBitCount = 32;
            }

            GD.g_decoder.NCSInitConfig(m_lDecHandle, stInfo, VBuf, VBufLen);

            Start();
        } else if (!m_bUseFFMPEG && format == null && VPlayload != 26) {
            String mime;
            // Payload 96 uses MPEG-4 and every other payload uses AVC. The format's size comes
            // from the stream info.
            if (VPlayload == 96)
                mime = "video/mp4v-es";
            else
                mime = "video/avc";

            format = MediaFormat.createVideoFormat(mime, m_LiveMediaStreamInfo.nVideoWidth, m_LiveMediaStreamInfo.nVideoHeight);

            info = new MediaCodec.BufferInfo();
            Start();
        }
        // Still frames skip the decode queue. bm is updated even while paused, so a snapshot is
        // still possible, but the frame is queued for display only when not paused.
        if (VPlayload == 26) {
            bm = BitmapFactory.decodeByteArray(VBuf, 0, (int) VBufLen);

            if (bm != null && !m_bPauseVideo) {

                m_vDecodedFrame.add(bm);
            }

        } else {
            if (!m_bPauseVideo) {
                // Once the queue holds 100 frames, the oldest are dropped before this one is
                // added.
                if (m_vEncodedFrame.size() >= DROP_ENCODED_FRAME_MAX) {
                    DropEncodedFrame(VPlayload);
                }
                m_vEncodedFrame.add(VBuf);
            }
        }

        if (IsRecordingOn()) {

            // The recorder is created lazily on the first frame after StartRecord. If creation
            // fails, recording is switched off.
            if (m_recorder == null && !InitRecorder())
                StopRecord();

            if (m_recorder != null) {

                if (m_lRecordingAVOption == 1 || (
                        m_lRecordingAVOption == 0 && m_bAudioFmtInit)) {
                    int nStrmFmt;

                    if (VPlayload == 99)
                        nStrmFmt = 18;
                    else if (VPlayload == 96)
                        nStrmFmt = 17;
                    else
                        nStrmFmt = 16;

                    // The sequence byte is masked to 0–255. For example, a VSeq byte of -1 is
                    // passed as 255.
                    int nSeq = (int) VSeq & 0xFF;

                    ProcessRecordResult(m_recorder.NCSRecordVideo(m_lRecordingHandle, nStrmFmt, VBuf, (int) VBufLen, 1000 * VTimestamps, nSeq));
                }
            }
        }
    }

    // Decrypts up to the first 256 bytes of temp after offset in place with AES-CTR, rounded down
    // to whole 16-byte blocks. Bytes past that are left as they are. For example, 1000 bytes at
    // offset 0 decrypt 256, and 100 bytes at offset 7 decrypt 80. Callers catch any exception and
    // keep the data as it is.
    void DecryptStream(long llTimeStamp, byte[] temp, int offset) throws Throwable {

        byte[] b = new byte[8];

        // Stores the timestamp with its least significant byte first. For example, 0x0102 gives
        // b[0]=0x02 and b[1]=0x01.
        for (int i = 0; i < 8; i++) {
            b[7 - i] = (byte) (llTimeStamp >> (8 - i - 1) * 8);
        }

        int i;
        int dateLen = temp.length - offset;

        if (dateLen >= 256)
            i = 256;
        else {
            i = dateLen - dateLen % 16;
        }

        byte[] encode = new byte[i];
        System.arraycopy(temp, offset, encode, 0, (int) i);

        String init = "00000000000000000000000000000000";
        byte[] iv = Hex.decodeHex(init.toCharArray());


        // The IV starts as 16 zero bytes. Its first four and last four bytes are overwritten with
        // the four low timestamp bytes.
        System.arraycopy(b, 0, iv, 0, 4);
        System.arraycopy(b, 0, iv, 12, 4);


        // The 128-bit key is the MD5 hex digest of a string built from the user name, a fixed
        // text, the common info from index 10 on, and the password. A common info string shorter
        // than 10 characters throws here.
        String strKey = Misc.MD5Encode(m_CamInfo.m_strUserName + ":Aterm(admin" + m_CamInfo.m_strCommonInfo.substring(10) + "):" + m_CamInfo.m_strUserPswd);

        SecretKey aesKey = new SecretKeySpec(Hex.decodeHex(strKey.toCharArray()), "AES");


        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
        byte[] result = c.doFinal(encode);
        System.arraycopy(result, 0, temp, offset, (int) i);
    }

    // Results -1, 2, 5 and 6 end the recording, and 4 sends the current file to the media scanner.
    // Any other result is ignored.
    void ProcessRecordResult(long lResult) {
        int nRes = (int) lResult;
        switch (nRes) {
            case -1:
            case 2:
            case 5:
            case 6:
                StopRecord();
                break;
            case 4:
                GetRecordingPath();
                break;
            default:
                return;
        }
    }

    // Returns the live vector rather than a copy. The decode threads keep appending to it and
    // trimming it.
    @Override
    public Vector<Bitmap> GetFrameVector() {
        return m_vDecodedFrame;
    }

    @Override
    public boolean HasSnapshot() {
        return !(bm == null);
    }

    @Override
    public int GetLiveViewStatus() {
        return m_nStatus;
    }

    @Override
    public void SendIRCommand(String appliance, String key) {

        // Sent without a handler, so the response is only logged. For example, appliance "tv" and
        // key "power" give "/users/irrc_transmit.cgi?key=tv.power".
        String strIRCommand = "/users/irrc_transmit.cgi?key=" + appliance + "." + key;
        Misc.log(1, "send IR command " + strIRCommand);
        GD.LNLObj.LNL_SendCGICommand(m_CamInfo.m_lHandle, strIRCommand);
    }

    @Override
    public void SendIRLearningCommand(String appliance, String key, Handler handler) {
        // The learning result reaches handler with the response body and HTTP status.
        String strIRCommand = "/config/irrc_learn.cgi?key=" + appliance + "." + key;
        Misc.log(1, "send IR learning command " + strIRCommand);
        AddCGIHandler(strIRCommand,handler);
    }

    @Override
    public void SendIRTestCommand(String appliance, String maker, String pattern) {
        // For example, appliance "tv", maker "m1" and pattern "p" give
        // "?appliance=tv&tv=m1&tv_m1=p".
        String strIRCommand = String.format("/config/irrc_test_preset.cgi?appliance=%s&%s=%s&%s_%s=%s", appliance, appliance, maker, appliance, maker, pattern);
        Misc.log(1, "SendIRTestCommand " + strIRCommand);
        GD.LNLObj.LNL_SendCGICommand(m_CamInfo.m_lHandle, strIRCommand);
    }

    @Override
    public void MusicPlayback() {
        // The dialog is created once and reused. Brands 1 and 3 pass both music lists and the
        // camera info, and other brands pass the system list and this controller.
        if (m_MusicPlaybackDialog == null) {
            if(GcmBroadcastReceiver.AppBrand == 3 || GcmBroadcastReceiver.AppBrand == 1){
                m_MusicPlaybackDialog = new MusicPlayback(m_Context, m_music_list,m_music_list2,m_CamInfo);
            }else{
                m_MusicPlaybackDialog = new MusicPlayback(m_Context, m_music_list,this);
            }

        }
        m_MusicPlaybackDialog.show();
    }

    MusicPlayback m_MusicPlaybackDialog;

    // Stops the stream, ends the relay countdown, turns off the notify stream and asks the camera
    // to upgrade its firmware. Progress comes back through events sent to hAFU.
    @Override
    public void AutoFirmwareUpgrade(Handler hAFU) {
        m_hAFUHandler = hAFU;
        GD.LNLObj.LNL_StopMediaStream(m_CamInfo.m_lHandle);
        m_thRelayCound = null;
        GD.LNLObj.LNL_NotifyStream_Use(m_CamInfo.m_lHandle,false);
        long ret = GD.LNLObj.LNL_StartDeviceAFU(m_CamInfo.m_lHandle, null);
        Misc.log(1, "" + ret);
    }

    @Override
    public void CancelFirmwareUpgrade() {
        GD.LNLObj.LNL_CancelDeviceAFU(m_CamInfo.m_lHandle);
    }

    // True once any preset parse has run, even if every slot ended up null.
    @Override
    public boolean PresetAlready() {
        return GetPresetList() != null;
    }

    @Override
    public String GetIP() {
        StrObj ip = new StrObj();

        // Reads session info 12 as the peer address. A result of -14 gives null, which makes
        // IsLanConnect return false.
        if( GD.LNLObj.LNL_GetSessionHandleInfo(m_CamInfo.m_lHandle,12,ip,1234) == -14){
            return null;
        }

        return ip.str;
    }

    @Override
    public boolean HasPatrol() {
        return m_bHasPatrol;
    }

    @Override
    public int GetAFUStatus() {
        // Reads session info 10 into an IntObj and returns its number.
        IntObj intObj = new IntObj();
        GD.LNLObj.LNL_GetSessionHandleInfo(m_CamInfo.m_lHandle,10,intObj,1234);

        return intObj.iNumber;
    }

    boolean m_bChangeProfile = false;

    // Switches to GD.g_nProfileID without reconnecting. m_bChangeProfile makes the audio and video
    // callbacks drop data until the new stream-start event clears it. The decode threads end and
    // the decoder is freed, so the new profile's first frame builds a decoder for the new size.
    // Recording is restarted so the recorder picks up the new size.
    @Override
    public void RestartVideo() {
        m_bChangeProfile = true;
        m_thDecode = null;

        DestroyDecoder();

        if (IsRecordingOn()) {
            StopRecord();
            StartRecord();
        }
        int ret = GD.LNLObj.LNL_StartMediaStream_withProfile(m_CamInfo.m_lHandle, GD.g_nProfileID, false);
        Misc.log(1, "LNL_StartMediaStream_withProfile %d and ret = %d", GD.g_nProfileID, ret);
        m_nConnMode = 0;
        SendUIHandlerCommand(11);
    }

    @Override
    public void PTAction(int direction) {
        // Brand 2 moves 30 steps in pan and 20 in tilt, and other brands 10 in each. Directions 1
        // and 5 use tilt, 3 and 7 use pan, 2, 4, 6 and 8 use both, and 0 sends a fixed command.
        // Any other value sends nothing.
        int panStep = 10;
        int tiltStep = 10;

        if (GcmBroadcastReceiver.AppBrand == 2) {
            panStep = 30;
            tiltStep = 20;
        }

        String command = null;

        switch (direction) {
            case 1:
                command = "" + tiltStep + "";
                break;
            case 5:
                command = "" + tiltStep + "";
                break;
            case 3:
                command = "" + panStep + "";
                break;
            case 7:
                command = "" + panStep + "";
                break;
            case 8:
                command = "" + panStep + "" + tiltStep + "";
                break;
            case 2:
                command = "" + panStep + "" + tiltStep + "";
                break;
            case 6:
                command = "" + panStep + "" + tiltStep + "";
                break;
            case 4:
                command = "" + panStep + "" + tiltStep + "";
                break;
            case 0:
                command = "";
                break;
        }
        if (command != null) {
            GD.LNLObj.LNL_SendCGICommand(m_CamInfo.m_lHandle, command);
        }
    }

    @Override
    public void PTPatrol() {
        String command;
        {
            command = String.format("/ptz/auto_patrol.cgi?act=go");
        }

        GD.LNLObj.LNL_SendCGICommand(m_CamInfo.m_lHandle, command);
    }

    @Override
    public void PresetPoint(int i) {
        String command;
        {
            // i is 1-based, so preset 1 reads slot 0. That slot must hold a parsed preset.
            command = String.format("" + m_ptprofile[i - 1].name + "&act=go");
        }
        GD.LNLObj.LNL_SendCGICommand(m_CamInfo.m_lHandle, command);
    }

    // Delivers a CGI answer to the Handler registered for its line, which then runs on that
    // Handler's own Looper. The entry is then removed. Answers with no registered handler, such as
    // fire-and-forget commands, are only logged.
    @Override
    public void CGI_SendOut_Data(long handle, int CGILine, String ResBodybuf, int http_status) {

        Handler handler = m_CGIHandlerMap.get(CGILine);

        if (handler != null) {
            Message msg = new Message();
            msg.obj = ResBodybuf;
            msg.arg1 = http_status;
            handler.sendMessage(msg);
            m_CGIHandlerMap.remove(CGILine);
        }
        Misc.log(1, "line = %d, httpstatus = %d, ResBodybuf = %s", CGILine, http_status, ResBodybuf);
    }

    @Override
    public IPTCtrl.PtProfile[] GetPresetList() {
        return m_ptprofile;
    }

    // Native conversions from YUV 4:2:0 into bm. The first is used for planar data (and for
    // unknown color formats); the second is used for semi-planar data.
    private static native void naGetConvertedFrame(Bitmap bm, byte[] array, int width, int height);
    private static native void naGetConvertedFrame2(Bitmap bm, byte[] array, int width, int height);

}
