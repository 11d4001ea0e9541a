/*
 * Runs a LAN discovery of cameras through the shared finder in G, lists the matching ones, and
 * takes the user through logging in to each selected camera so it can be appended to
 * CameraInfo.List and saved. DoSearch creates the finder and searches on a worker thread, retrying
 * on failure, then signals m_handler, whose handler reads the results into camInfo on another
 * thread and builds the list adapter. Row taps toggle selection. The add button queues the
 * selected cameras in m_AddStack, and AddProgress shows one login dialog per queued camera, head
 * first, with a password-change path through changePasswordHandler. Worker threads coordinate with
 * CancelScan through the volatile inSearch and inOnDestroy flags, and most finder calls run while
 * the multicast lock is held.
 */
package welrilix.trendnet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevo.SDK.NCSFinderResult;
import com.weldevo.SDK.NCSLANDAPCamInfo;
import com.weldevo.dv12.ChangePWDDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import utility.collection.LanFinderCameraListAdapter;
import utility.ctrl.ProgressDialog;
import utility.misc.G;
import utility.misc.Misc;

/**
 * Acts as its own click and item-click listener: onClick dispatches on the view id, and
 * onItemClick toggles selection in the result list.
 */
public class LanfinderActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Cameras kept by the last enumeration, in finder order. Each enumeration replaces it with a
     * new list, Rescan clears it, and AddCamera reads it to build the add queue.
     */
    private List<NCSLANDAPCamInfo> camInfo;

    Thread th = null;
    /**
     * When true, scanText stays visible because it carries the empty-result message; the paths
     * that switch the controls to idle hide it only while this is false.
     */
    boolean m_bShowEmpty = false;
    /**
     * True while a worker thread is inside a finder call. CancelScan polls it every 100 ms and
     * destroys the finder only after it drops to false.
     */
    volatile boolean inSearch = false;
    /**
     * Count of failed searches. DoSearch retries while it is below 3, so one scan makes at most
     * four search attempts. Only Rescan resets it.
     */
    int retry = 0;
    /**
     * Set by the back button so the cancel thread finishes the activity once the finder is
     * destroyed. After it is set, further back and cancel taps are ignored.
     */
    boolean m_bNeetFinish = false;
    /**
     * Cancel request read by the worker threads. CancelScan sets it and DoSearch clears it at the
     * start of each search.
     */
    volatile boolean inOnDestroy = false;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        SetFullScreen();

        setContentView(R.layout.activity_scancamera);

        Init();
        // Init must run first, because the search thread posts to m_handler, which Init creates.
        DoSearch();
    }

    /**
     * The multicast lock lets Wi-Fi deliver the multicast traffic the LAN finder needs. The first
     * allowMulticast call creates the one lock of this screen; it is not reference counted, so
     * repeated acquires hold it once.
     */
    WifiManager.MulticastLock multicastLock;

    /**
     * The lock is shared by every worker thread of this screen, so with reference counting off, a
     * release by one thread also drops it for any other thread still using the finder.
     */
    private void allowMulticast() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (multicastLock == null) {
            multicastLock = wifi.createMulticastLock("matilda.test.12345");
            multicastLock.setReferenceCounted(false);
        }
        multicastLock.acquire();
    }


    /**
     * This releases the lock however many times it was acquired.
     */
    private void releaseMuticast() {
        // allowMulticast must have run at least once before this, since multicastLock is only
        // created there.
        multicastLock.release();
    }

    /**
     * Restores full opacity and the click handler but does not change visibility, so an add button
     * hidden by the BSSID match stays hidden.
     */
    void EnableAddButton()
    {
        ImageView addTo12 = (ImageView) (findViewById(R.id.imageView2));
        addTo12.setAlpha(255);
        addTo12.setOnClickListener(this);
    }

    void DisableAddButton()
    {
        ImageView addTo12 = (ImageView) (findViewById(R.id.imageView2));
        // An alpha of 102 out of 255 dims the icon to about 40 percent to show it is inactive.
        addTo12.setAlpha(102);
        addTo12.setOnClickListener(null);
        // Making it visible undoes the hiding done when a listed camera's MAC equals the connected
        // BSSID.
        addTo12.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the menu buttons and creates m_handler on the UI thread; its handleMessage is what
     * turns a finished search into the camera list.
     */
    @SuppressWarnings("unchecked")
    void Init() {

        // set re-scan menu
        View t = findViewById(R.id.menuRescan);
        // Rescan stays hidden until a search ends or is cancelled.
        t.setVisibility(View.GONE);
        t.setOnClickListener(this);
        // set back menu
        View backButton = findViewById(R.id.menuBack);
        backButton.setOnClickListener(this);

        // set cancel scan menu
        t = findViewById(R.id.cancelScan);
        t.setOnClickListener(this);

        DisableAddButton();

        // The message carries no data: receiving it means NCSFinderSearch succeeded. Enumeration
        // moves to a new thread because the finder calls block.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        allowMulticast();

                        int nTotal = 0;
                        // inSearch is set before inOnDestroy is read, so either CancelScan waits
                        // for this thread's finder calls or this thread sees the cancel first.
                        inSearch = true;
                        // If a cancel arrived first, nTotal stays 0, the loop is skipped, and the
                        // thread falls through to the empty-result display.
                        if(!inOnDestroy)
                            nTotal = G.g_finder.NCSGetCameraNum(G.g_lFinderHandle);

                        // A fresh list for each run; m_cameraQuota restarts so it counts only the
                        // cameras preselected in this run.
                        camInfo = new ArrayList<NCSLANDAPCamInfo>();
                        m_cameraQuota = 0;
                        for (int i = 0; i < nTotal; i++)
                        {
                            // Set again on each pass because the URL query below clears it.
                            inSearch = true;
                            // Checked before each camera so a cancel stops enumeration promptly.
                            // The lock is released here because the normal release at the end is
                            // skipped.
                            if(inOnDestroy)
                            {
                                inSearch = false;
                                releaseMuticast();
                                return;
                            }

                            NCSLANDAPCamInfo camAdd = new NCSLANDAPCamInfo();
                            // A camera is kept only if its info was read with result 0 and the
                            // lowest bit of Reserved is set.
                            if ((G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle, i, camAdd) == 0) && ((camAdd.Reserved & 0x01) == 1))
                            {
                                if("TRENDnet".compareToIgnoreCase(camAdd.BrandName)==0)
                                {
                                    // Models whose name contains 751 or 851 skip the URL lookup
                                    // and the duplicate check, so their id is not set here and
                                    // they go straight to the selection step.
                                    if((!camAdd.ModelName.contains("751"))&&(!camAdd.ModelName.contains("851")))
                                    {
                                        Misc.log(3, "before NCSQueryAlpha12URL");
                                        inSearch = true;
                                        allowMulticast();

                                        String url = G.g_finder.NCSQueryAlpha12URL(G.g_lFinderHandle, i);

                                        inSearch = false;
                                        Misc.log(3, "url is " + url);
                                        // A camera whose URL query returns null or an empty string
                                        // is dropped from the results.
                                        if ((url == null) || (url.equals("")))
                                        {
                                            Misc.log(1, "skip the no url camera %s", camAdd.szCamIP);
                                            continue;
                                        }
                                        else if ((url != null) && (url.length() != 0))
                                        {
                                            // The id is cut from fixed positions. Characters 16 to
                                            // 18 must read cam or qac, and the id is then the
                                            // eight characters at positions 7 to 14,
                                            // url.substring(7, 15). Any accepted URL containing
                                            // qa, which includes every qac case, gets .qa
                                            // appended. All other URLs are dropped.
                                            if (url.substring(16, 19).equals("cam")|| url.substring(16, 19).equals("qac"))
                                            {
                                                camAdd.id = url.substring(7, 15);

                                                if (url.contains("qa")) {
                                                    camAdd.id += ".qa";
                                                }
                                            }
                                            else
                                                continue;
                                        }

                                        // Marks the camera as already present when its id equals
                                        // the stored URL of any saved camera. Such cameras are not
                                        // preselected and do not count toward m_cameraQuota.
                                        for (int j = 0; j < CameraInfo.List.size(); j++) {
                                            if ((camAdd.id != null)
                                                    && (CameraInfo.List.get(j).m_strCameraUrl.compareTo(camAdd.id) == 0))
                                            {
                                                camAdd.flag = G.FINDER_INTHECAMERALIST;
                                                Misc.log(1, "flag == 2");
                                            }
                                        }
                                    }
                                    // Any camera not already saved starts out selected.
                                    if (camAdd.flag != G.FINDER_INTHECAMERALIST) {
                                        camAdd.flag = G.FINDER_SELECTED;
                                        m_cameraQuota++;
                                    }

                                    WifiManager wm = (WifiManager)getSystemService(WIFI_SERVICE);
                                    String apMACStr = null;
                                    // Builds a colon-separated lowercase hex MAC from six
                                    // elements. One-digit values get a leading zero, so 5 becomes
                                    // 05. Values wider than two digits keep only their last two,
                                    // so a negative byte such as -85, printed as ffffffab, becomes
                                    // ab.
                                    for(int n =0; n<6; n++){
                                        String temp = Integer.toHexString(camAdd.MACAddress[n]);
                                        if (temp.length() == 1)
                                        {
                                            if (apMACStr == null)
                                            {
                                                apMACStr = "0" + temp;
                                            }
                                            else
                                            {
                                                apMACStr = apMACStr + ":" + "0" + temp;
                                            }
                                        } else if (temp.length() > 2)
                                        {
                                            if (apMACStr == null)
                                            {
                                                apMACStr = temp.substring(temp.length() - 2);
                                            }
                                            else
                                            {
                                                apMACStr = apMACStr + ":" + temp.substring(temp.length() - 2);
                                            }
                                        } else {
                                            if (apMACStr == null)
                                            {
                                                apMACStr = temp;
                                            }
                                            else
                                            {
                                                apMACStr = apMACStr + ":" + temp;
                                            }
                                        }
                                    }

                                    // Exact, case-sensitive match against the BSSID of the current
                                    // Wi-Fi connection. A match sets flag 3 and hides the add
                                    // button.
                                    if(apMACStr.equals(wm.getConnectionInfo().getBSSID()))
                                    {
                                        camAdd.flag = 3;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
                                                imageView2.setVisibility(View.GONE);}
                                        });
                                    }

                                    // fixedIndex keeps the finder's own index, which the later
                                    // auth, URL and password calls need; the list position differs
                                    // once cameras are skipped.
                                    camAdd.fixedIndex = i;
                                    camInfo.add(camAdd);
                                }
                            }
                        }
                        inSearch = false;
                        Misc.log(1, "the camera size is %d", camInfo.size());
                        // With no cameras, the empty message is shown, the controls switch to the
                        // idle state, and the add button is dimmed.
                        if (camInfo.size() <= 0)
                        {
                            if (camInfo.size() == 0)
                            {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView t = (TextView) findViewById(R.id.scanText);
                                        t.setText(R.string.LANFINDER_EMPTY);
                                    }
                                });
                                m_bShowEmpty = true;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View t = findViewById(R.id.scanProgressBar);
                                    t.setVisibility(View.INVISIBLE);
                                    if (m_bShowEmpty == false) {
                                        t = findViewById(R.id.scanText);
                                        t.setVisibility(View.INVISIBLE);
                                    }
                                    t = findViewById(R.id.menuRescan);
                                    t.setVisibility(View.VISIBLE);
                                    t = findViewById(R.id.cancelScan);
                                    t.setVisibility(View.INVISIBLE);

                                    DisableAddButton();
                                }
                            });
                        }
                        else
                        {
                            // The adapter is built on the worker thread but attached on the UI
                            // thread.
                            camlistAdapter = new LanFinderCameraListAdapter(LanfinderActivity.this, camInfo);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PopulateCameraInfoList();
                                    EnableAddButton();
                                }
                            });
                        }
                        releaseMuticast();
                    }
                }.start();
            }
        };
    }

    LanFinderCameraListAdapter camlistAdapter;

    /**
     * Attaches the adapter and returns the controls to the idle state: progress hidden, rescan
     * shown, cancel hidden, and the status text hidden unless it holds the empty message.
     */
    private void PopulateCameraInfoList() {
        ListView scannedCamera = (ListView) findViewById(R.id.scannedCamera);
        // Rows do not take focus, so the row itself receives the item click.
        scannedCamera.setItemsCanFocus(false);
        scannedCamera.setAdapter(camlistAdapter);
        scannedCamera.setOnItemClickListener(this);

        View t = findViewById(R.id.scanProgressBar);
        t.setVisibility(View.INVISIBLE);
        t = findViewById(R.id.menuRescan);
        t.setVisibility(View.VISIBLE);
        t = findViewById(R.id.cancelScan);
        t.setVisibility(View.INVISIBLE);
        if (m_bShowEmpty == false) {
            t = findViewById(R.id.scanText);
            t.setVisibility(View.INVISIBLE);
        }
    }

    private void SetFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each attempt creates a new finder handle in G.g_lFinderHandle, overwriting the previous one.
     */
    private void DoSearch() {
        // Clearing the cancel flag lets a new scan run after an earlier CancelScan.
        inOnDestroy = false;
        m_bShowEmpty = false;
        TextView t = (TextView) findViewById(R.id.scanText);
        t.setText(R.string.searchcamera_scannotifytext);

        new Thread()
        {
            @Override
            public void run()
            {
                allowMulticast();

                long lRet = 0;
                {
                    Misc.log(1, "m_finder.NCSFinderSearch(m_lHandle);");
                    G.g_lFinderHandle = G.g_finder.NCSCreateFinder(0);
                    inSearch = true;
                    lRet = G.g_finder.NCSFinderSearch(G.g_lFinderHandle);
                    inSearch = false;
                    Misc.log(1, "m_finder.NCSFinderSearch(m_lHandle); over");
                    releaseMuticast();
                    // On failure, the retry is posted back to the UI thread after 400 ms, so
                    // DoSearch always starts from the UI thread, as it does from onCreate. After
                    // three retries, the empty message is shown and CancelScan destroys the
                    // finder.
                    if (lRet != 0) {
                        if (retry < 3) {
                            retry++;
                            SystemClock.sleep(400);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DoSearch();
                                }
                            });
                        } else {
                            Misc.log(1, " search fail ");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_bShowEmpty = true;
                                    TextView t = (TextView) findViewById(R.id.scanText);
                                    t.setText(R.string.LANFINDER_EMPTY);
                                    CancelScan();
                                }
                            });
                        }
                    }
                    else
                    {
                        // The list is built only if no cancel arrived during the search; lRet is
                        // always 0 at this point.
                        if (!inOnDestroy)
                        {
                            m_handler.sendEmptyMessage((int) lRet);
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menuBack:
                // The first back tap cancels and marks the screen to finish; the cancel thread
                // calls finish after the finder is destroyed.
                if(!m_bNeetFinish)
                {
                    CancelScan();
                    m_bNeetFinish = true;
                }
                break;
            case R.id.imageView2:
                AddCamera();
                break;
            case R.id.cancelScan:
                // Ignored while a finish started by the back button is pending.
                if(!m_bNeetFinish)
                    CancelScan();
                break;
            case R.id.menuRescan:
                Rescan();
                break;
        }
    }

    /**
     * Clears the current results and rebinds the list so it shows empty, then starts a fresh
     * search with the retry count reset. The controls switch to the searching state only after
     * PopulateCameraInfoList, whose idle-state changes would otherwise overwrite them.
     */
    void Rescan()
    {
        if(camInfo != null)
            camInfo.clear();
        PopulateCameraInfoList();
        Misc.log(1, "Rescan");
        retry = 0;
        DoSearch();
        View t = findViewById(R.id.scanProgressBar);
        t.setVisibility(View.VISIBLE);
        t = findViewById(R.id.menuRescan);
        t.setVisibility(View.INVISIBLE);
        t = findViewById(R.id.cancelScan);
        t.setVisibility(View.VISIBLE);
        t = findViewById(R.id.scanText);
        t.setVisibility(View.VISIBLE);
        DisableAddButton();
    }

    /**
     * Stops a scan from any state. The thread raises inOnDestroy, waits for the current finder
     * call to end, then destroys the finder and zeroes the handle.
     */
    void CancelScan()
    {
        Misc.log(1, "CancelScan");
        // Detaching the listener keeps repeated taps from starting more cancel threads until this
        // one is done.
        findViewById(R.id.cancelScan).setOnClickListener(null);

        new Thread()
        {
            @Override
            public void run()
            {
                inOnDestroy = true;
                // Waits in 100 ms steps; the worker threads clear inSearch after their blocking
                // calls or when they see inOnDestroy.
                while(inSearch)
                    SystemClock.sleep(100);

                G.g_finder.NCSDestroyFinder(G.g_lFinderHandle);
                G.g_lFinderHandle = 0;

                View t = findViewById(R.id.cancelScan);
                t.setOnClickListener(LanfinderActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View t = findViewById(R.id.scanProgressBar);
                        t.setVisibility(View.INVISIBLE);
                        t = findViewById(R.id.menuRescan);
                        t.setVisibility(View.VISIBLE);
                        t = findViewById(R.id.cancelScan);
                        t.setVisibility(View.INVISIBLE);
                        if (m_bShowEmpty == false) {
                            t = findViewById(R.id.scanText);
                            t.setVisibility(View.INVISIBLE);
                        }
                    }
                });
                if(m_bNeetFinish)
                    LanfinderActivity.this.finish();
            }
        }.start();
    }

    /**
     * Count of currently selected cameras, raised by preselection and adjusted by one each time a
     * row is toggled.
     */
    int m_cameraQuota = 0;
    /**
     * Created while the activity is constructed on the UI thread, so notifyDataSetChanged runs
     * there.
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            camlistAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Number of cameras queued by the last AddCamera; -1 until then. finish reads it.
     */
    int m_nTotal = -1;
    /**
     * Queue of selected cameras waiting for login. Element 0 is the camera whose dialog is
     * showing, and it is removed once that camera is added, skipped or declined.
     */
    Vector<NCSLANDAPCamInfo> m_AddStack;
    Handler commandHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {

        };
    };

    /**
     * Toggles only between selected and not selected, moving m_cameraQuota by one; rows with any
     * other flag are left unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id)
    {
        ListView lv = (ListView) findViewById(R.id.scannedCamera);
        // The local camInfo shadows the field and is the row object itself, so changing its flag
        // changes the shared list.
        NCSLANDAPCamInfo camInfo = (NCSLANDAPCamInfo) lv.getItemAtPosition(position);
        switch (camInfo.flag)
        {
            case G.FINDER_NOTSELECTED:
                camInfo.flag = G.FINDER_SELECTED;
                m_cameraQuota++;
                break;
            case G.FINDER_SELECTED:
                camInfo.flag = G.FINDER_NOTSELECTED;
                m_cameraQuota--;
                break;
        }
        handle.sendEmptyMessage(0);
    }

    /**
     * Rebuilds the queue from every selected camera, in list order, and records the count before
     * starting the dialogs; with nothing selected, AddProgress shows nothing.
     */
    void AddCamera() {
        if (m_AddStack != null) {
            m_AddStack.clear();
            m_AddStack = null;
        }
        m_AddStack = new Vector<NCSLANDAPCamInfo>();
        for(int i = 0; i < camInfo.size(); i++){
            if(camInfo.get(i).flag == G.FINDER_SELECTED){
                m_AddStack.add(camInfo.get(i));
            }
        }
        m_nTotal = m_AddStack.size();
        AddProgress();
    }

    View m_vLoginUI;
    /**
     * Shows the login dialog for the head of m_AddStack. Each completed path removes the head and
     * calls AddProgress again until the queue is empty.
     */
    void AddProgress(){
        if(m_AddStack.size() != 0) {
            AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
            // The title is the camera id when known, otherwise its IP.
            if((m_AddStack.get(0).id != null) && (m_AddStack.get(0).id.length() != 0))
                MyAlertDialog.setTitle(m_AddStack.get(0).id);
            else
                MyAlertDialog.setTitle(m_AddStack.get(0).szCamIP);
            m_vLoginUI = View.inflate(LanfinderActivity.this, R.layout.logindialog, null);
            MyAlertDialog.setView(m_vLoginUI);
            // Buttons are registered with null listeners and replaced in onShow, so a press does
            // not close the dialog by itself; each handler dismisses it when it chooses to.
            MyAlertDialog.setPositiveButton("OK", null);
            MyAlertDialog.setNegativeButton("Skip", null);
            // Not cancelable, so the queue advances only through Skip, OK or the password-change
            // path.
            MyAlertDialog.setCancelable(false);
            final AlertDialog alert = MyAlertDialog.create();

            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Skip drops the head camera; when the queue runs out, the screen
                            // finishes only if some camera was added.
                            m_AddStack.remove(0);
                            if(m_AddStack.size() != 0) {
                                alert.dismiss();
                                AddProgress();
                            }
                            else
                            {
                                alert.dismiss();
                                if(b_haveAdded)
                                    finish();
                            }
                        }
                    });
                    b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(progressDialog != null)
                            {
                                progressDialog.dismiss();
                            }
                            // Any earlier progress dialog is dismissed first, so only one is
                            // shown.
                            progressDialog = new ProgressDialog(LanfinderActivity.this);
                            progressDialog.show();

                            new Thread()
                            {
                                @Override
                                public void run()
                                {
                                    allowMulticast();
                                    EditText ea = (EditText) (m_vLoginUI.findViewById(R.id.ID_EV_NAME));
                                    String userName = ea.getText().toString();
                                    ea = (EditText) (m_vLoginUI.findViewById(R.id.ID_EV_PSWD));
                                    String pswd = ea.getText().toString();

                                    // Sets the typed credentials on the finder for this camera's
                                    // finder index, then verifies them; the result picks the
                                    // branch below.
                                    G.g_finder.NCSSetFinderCamAuth(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, userName, pswd);
                                    long ret = G.g_finder.NCSFinderVerifyAuth(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex);
                                    releaseMuticast();

                                    // On success, the id is queried again with the verified login,
                                    // using the same position rule as during enumeration, and the
                                    // camera is added only when an id results.
                                    if (ret == 0) {

                                        allowMulticast();
                                        String url = G.g_finder.NCSQueryAlpha12URL(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex);
                                        releaseMuticast();
                                        Misc.log(3, "url is " + url);
                                        if ((url != null) && (url.length() != 0))
                                        {
                                            if (url.substring(16, 19).equals("cam") || url.substring(16, 19).equals("qac"))
                                            {
                                                m_AddStack.get(0).id = url.substring(7, 15);

                                                if (url.contains("qa"))
                                                    m_AddStack.get(0).id += ".qa";
                                            }
                                        }

                                        if ((m_AddStack.get(0).id == null) || (m_AddStack.get(0).id.length() == 0))
                                        {

                                        } else {
                                            AddCameraToList(m_AddStack.get(0), userName, pswd);
                                        }
                                        // The head is removed whether or not it was added, then
                                        // the next dialog is posted to the UI thread.
                                        m_AddStack.remove(0);
                                        if (m_AddStack.size() != 0) {
                                            alert.dismiss();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AddProgress();
                                                }
                                            });
                                        } else {
                                            alert.dismiss();
                                            if (b_haveAdded)
                                                finish();
                                        }
                                    }
                                    else if (ret == -8) {
                                        // the camera still uses its default password and must change it first
                                        alert.dismiss();
                                        // The camera info is read again so the model name can
                                        // decide the MAC check: DontCheckMAC is called for every
                                        // model without 751 or 851 in its name.
                                        final NCSLANDAPCamInfo getLANDAPCamInfo = new NCSLANDAPCamInfo();
                                        allowMulticast();
                                        G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, getLANDAPCamInfo);
                                        releaseMuticast();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The head stays queued; the dialog reports back
                                                // through changePasswordHandler, which works on
                                                // m_AddStack.get(0).
                                                changePWDDialog = new ChangePWDDialog(LanfinderActivity.this, changePasswordHandler, 5);
                                                if((!getLANDAPCamInfo.ModelName.contains("751"))&&(!getLANDAPCamInfo.ModelName.contains("851")))
                                                {
                                                    changePWDDialog.DontCheckMAC();
                                                }
                                                changePWDDialog.idx = m_AddStack.get(0).fixedIndex;
                                                changePWDDialog.show();
                                            }
                                        });
                                    }
                                    else {
                                        // On any other result, a toast is shown and the login
                                        // dialog stays open for another try.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), R.string.IDS_CUSTM_AUTHENTICATIONFAILED, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    // Posted after each branch, so the progress dialog closes at
                                    // the end of every attempt.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                        }
                                    });
                                }
                            }.start();

                        }
                    });
                }
            });

            alert.show();
        }
    }

    /**
     * The open change-password dialog for the head camera, or null.
     */
    ChangePWDDialog changePWDDialog = null;
    /**
     * Message 5 starts the password change for m_AddStack.get(0) on a worker thread; any other
     * message skips that camera and moves on to the next dialog or finishes.
     */
    Handler changePasswordHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 5)
            {
                if(progressDialog == null)
                    progressDialog = new ProgressDialog(LanfinderActivity.this);
                progressDialog.show();
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        allowMulticast();
                        NCSLANDAPCamInfo getLANDAPCamInfo = new NCSLANDAPCamInfo();
                        G.g_finder.NCSGetCameraInfoL(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, getLANDAPCamInfo);

                        String apMACStr = "";
                        // This MAC string has no separators: it joins the hex text of each
                        // element, zero-padded to two digits when shorter and kept whole when
                        // longer. It is compared with the dialog's MAC ignoring case.
                        for(int i = 0; i < getLANDAPCamInfo.MACAddress.length; i++)
                        {
                            if(Integer.toHexString(getLANDAPCamInfo.MACAddress[i]).length() == 1){
                                apMACStr += "0" + Integer.toHexString(getLANDAPCamInfo.MACAddress[i]);
                            } else {
                                apMACStr += Integer.toHexString(getLANDAPCamInfo.MACAddress[i]);
                            }
                        }
                        Misc.log(1, apMACStr);

                        // With the check on, a mismatch stops here with a toast and no password
                        // change.
                        if(changePWDDialog.IsCheckingMac()&&(!changePWDDialog.GetMAC().equalsIgnoreCase(apMACStr)))
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.hide();
                                    Toast toast = Toast.makeText(LanfinderActivity.this, getResources().getString(R.string.IDS_CHANGEPWD_MACFAILED), Toast.LENGTH_LONG);toast.show();
                                }
                            });
                        }
                        else
                        {
                            long ret = 0;
                            NCSFinderResult findRet = new NCSFinderResult();
                            // The new admin password is applied first, then the finder's stored
                            // login is switched to it so later calls authenticate with it.
                            ret = G.g_finder.NCSChangeAdminPassword(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, changePWDDialog.GetID(), changePWDDialog.GetNewPWD(), findRet);
                            if (ret == 0)
                            {
                                G.g_finder.NCSSetFinderCamAuth(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, changePWDDialog.GetID(), changePWDDialog.GetNewPWD());

                                int retry = 0;
                                // Reads the supported option commands into OptCmdArray, calling
                                // again while the result is -1, at most four calls in all.
                                while(G.g_finder.NCSGetLANDAPOptionCmd(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, OptCmdArray) == -1 && retry < 3)
                                    retry++;

                                // Settings are committed only when the camera lists the commit
                                // command; the result is only logged and does not stop the flow.
                                if (SupportOptCmd(G.OPC_COMMIT_SETTINGS))
                                {
                                    Misc.log(1, "OPC_COMMIT_SETTINGS");
                                    ret = G.g_finder.NCSCommitSettings(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, findRet);
                                    Misc.log(1, "OPC_COMMIT_SETTINGS end");
                                    if (ret != 0) {
                                        Misc.log(1, "change ps commit failed");
                                    }
                                    else
                                        Misc.log(1, "change ps commit success");

                                }
                                Misc.log(1, "change default password success");
                                G.g_finder.NCSSetFinderCamAuth(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex, changePWDDialog.GetID(), changePWDDialog.GetNewPWD());
                                // Verifies the new login before the camera is added.
                                ret = G.g_finder.NCSFinderVerifyAuth(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex);
                                releaseMuticast();

                                if(ret == 0)
                                {
                                    Misc.log(1, "after change default password auth success");
                                    // The id is queried here on the worker thread, as the call
                                    // blocks; the UI thread only uses the answer.
                                    allowMulticast();
                                    final String url = G.g_finder.NCSQueryAlpha12URL(G.g_lFinderHandle, m_AddStack.get(0).fixedIndex);
                                    releaseMuticast();
                                    // Dialog and queue updates run on the UI thread; AddProgress
                                    // for the next camera is called directly, since this already
                                    // is the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            progressDialog.hide();
                                            Misc.log(3, "url is " + url);
                                            if ((url != null) && (url.length() != 0))
                                            {
                                                if (url.substring(16, 19).equals("cam")|| url.substring(16, 19).equals("qac"))
                                                {
                                                    m_AddStack.get(0).id = url.substring(7, 15);

                                                    if (url.contains("qa"))
                                                        m_AddStack.get(0).id += ".qa";
                                                }
                                            }
                                            if ((m_AddStack.get(0).id == null) || (m_AddStack.get(0).id.length() == 0))
                                            {
                                            } else {
                                                AddCameraToList(m_AddStack.get(0), changePWDDialog.GetID(), changePWDDialog.GetNewPWD());
                                            }

                                            changePWDDialog.dismiss();
                                            changePWDDialog = null;
                                            progressDialog.dismiss();
                                            progressDialog = null;
                                            m_AddStack.remove(0);
                                            if(m_AddStack.size() != 0)
                                                AddProgress();
                                            else
                                            {
                                                if(b_haveAdded)
                                                    finish();
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // When verification fails, the change dialog stays open and
                                    // the head remains queued.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast toast = Toast.makeText(LanfinderActivity.this, getResources().getString(R.string.IDS_CHANGEPWD_NEWFAILED), Toast.LENGTH_LONG);toast.show();
                                            progressDialog.hide();
                                        }
                                    });

                                    Misc.log(1, "after change default password auth failed");
                                }
                            } else {
                                Misc.log(1, "change default password failed " + "%d", ret);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.hide();
                                    }
                                });
                            }
                        }
                    }
                }.start();
            }
            else
            {
                // Skip path: the head camera is dropped without changes.
                m_AddStack.remove(0);
                if(m_AddStack.size() != 0)
                    AddProgress();
                else
                {
                    if(b_haveAdded)
                        finish();
                }
            }
        }
    };

    ProgressDialog progressDialog = null;
    /**
     * Filled by NCSGetLANDAPOptionCmd with up to 50 command codes.
     */
    int[] OptCmdArray = new int[50];

    /**
     * Linear scan of all 50 entries.
     */
    boolean SupportOptCmd(int cmd) {
        for (int i = 0; i < OptCmdArray.length; i++) {
            if (OptCmdArray[i] == cmd)
                return true;
        }
        return false;
    }

    /**
     * Set once any camera is added; the Skip and empty-queue paths finish the screen only when it
     * is true.
     */
    boolean b_haveAdded = false;
    /**
     * Every exit of the screen passes through here. Exactly one queued camera sets the result that
     * asks the caller to open live view. Any m_nTotal other than 0, including the initial -1 when
     * nothing was queued, selects the last camera in CameraInfo.List and saves that choice.
     */
    public void finish()
    {
        if(m_nTotal == 1)
        {
            Misc.log(1, "goto liveview");
            setResult(G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW);
        }
        if(m_nTotal != 0){
            // With an empty list this gives -1, which WriteSelectedCameraToSQL ignores.
            G.g_nSelectedCameraIndex = CameraInfo.List.size()-1;
            WriteSelectedCameraToSQL();
        }

        super.finish();
    }

    /**
     * Builds a local entry from the finder data and the login that worked, appends it, and writes
     * the whole list to the database.
     */
    void AddCameraToList(NCSLANDAPCamInfo NCAMInfo, String userName, String pswd) {
        b_haveAdded = true;
        CameraInfo cameraInfo = new CameraInfo();

        cameraInfo.m_strCameraUrl = NCAMInfo.id;
        cameraInfo.m_strUserName = userName;
        cameraInfo.m_strCameraFriendlyName = NCAMInfo.CameraName;
        cameraInfo.m_strUserPswd = pswd;
        cameraInfo.isLocal = true;
        // The stored address is the camera host and its WebPort joined by a colon.
        cameraInfo.m_strCameraIP = NCAMInfo.szCamIP+":"+NCAMInfo.WebPort;
        cameraInfo.m_nHRP = G.HRP_NIPCA;
        cameraInfo.m_strProtocol = "http";

        CameraInfo.List.add(cameraInfo);
        CameraInfo.WriteListToSQL(this);
    }

    Handler m_handler;

    /**
     * A live view result is passed up and closes this screen, and a rescan result restarts the
     * search; the list is refreshed in every case.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        Misc.log(1, "requestCode = %d, resultCode = %d", request, result);
        if (result == G.RESULTCODE_WIRELESS_SETTING_GOTOLIVEVIEW)
        {
            Misc.log(1, "goto liveview la");
            setResult(result);
            finish();
        }
        else if(result == G.RESULTCODE_WIRELESS_SETTING_RESCAN)
        {
            Rescan();
        }
        camlistAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the private id of the selected camera under the selectedcamera preference, generating
     * the id first when it is empty; does nothing when the index is -1.
     */
    private void WriteSelectedCameraToSQL()
    {
        if(G.g_nSelectedCameraIndex!=-1)
        {
            if(CameraInfo.List.get(G.g_nSelectedCameraIndex).m_privateID.length()==0)
                CameraInfo.List.get(G.g_nSelectedCameraIndex).GenerateID();
            PreferenceDatabase pd = new PreferenceDatabase(this);
            pd.SetPreference("selectedcamera", CameraInfo.List.get(G.g_nSelectedCameraIndex).m_privateID);
            pd.close();
        }
    }
}
