/*
 * Runs the main oscilloscope screen. At startup it binds the views, registers a local broadcast
 * receiver for mode, source-channel and measurement actions, and looks for the device over Wi-Fi
 * with mDNS. When the device is found, it opens a TCPConnector and builds a RealIDSO1070 scope,
 * then listens to it for connection events, new wave frames and UI updates. Each frame starts a
 * worker thread that runs the shared MyThread. MyThread reads measurement results and the static
 * RealIDSO1070 flags into a Bundle and posts it to MyHandler on the main thread, which draws the
 * readouts and the RUN/T button styles. Releasing a marker, or pressing RUN, converts screen
 * positions to sample levels and pushes commands through the connector.
 */
package com.garnovo.idso1070.controllers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnovo.idso1070.R;
import com.garnovo.idso1070.controllers.menus.MainMenuActivity;
import com.garnovo.idso1070.models.AppContext;
import com.garnovo.idso1070.models.AutoMeasure;
import com.garnovo.idso1070.models.Autoset;
import com.garnovo.idso1070.models.Channel;
import com.garnovo.idso1070.models.CommandPacket;
import com.garnovo.idso1070.models.CommandsGenerator;
import com.garnovo.idso1070.models.ConnectionListener;
import com.garnovo.idso1070.models.IDSO1070;
import com.garnovo.idso1070.models.LimitQueue;
import com.garnovo.idso1070.models.MyHashMap;
import com.garnovo.idso1070.models.NewWaveFrameListener;
import com.garnovo.idso1070.models.RealIDSO1070;
import com.garnovo.idso1070.models.ResponsePacket;
import com.garnovo.idso1070.models.TCPConnector;
import com.garnovo.idso1070.models.Trigger;
import com.garnovo.idso1070.models.UpdateUIListener;
import com.garnovo.idso1070.models.Utility;
import com.garnovo.idso1070.views.HtWaveView;
import com.garnovo.idso1070.views.MarkerTouchUpListener;
import com.garnovo.idso1070.views.TriggerLevel;
import com.garnovo.idso1070.views.ZeroLine;
import com.mxchip.jmdns.JmdnsAPI;
import com.mxchip.jmdns.JmdnsListener;
import com.mxchip.wifiman.EasyLinkWifiManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ConnectionListener, NewWaveFrameListener, MarkerTouchUpListener, UpdateUIListener {

    // Constants
    private final static String TAG = "MainActivity2";
    public static final String CHANNEL_NAME = "com.garnovo.idso1070.channel_name";


    private List<CommandPacket> commands = new ArrayList<>();

    /**
     * Stays null until mDNS finds a device and loadRealIDSO1070 runs. The click handlers return
     * early, or skip their work, while it is null.
     */
    IDSO1070 scope;
    /**
     * Created and opened in loadRealIDSO1070, used to push every command, and closed in onDestroy.
     * It is still null if no device was ever found.
     */
    TCPConnector connector = null;

    /**
     * A fresh Trigger whose default mode is read only once, in onCreate, to choose the starting
     * RUN button style.
     */
    Trigger trigger = new Trigger();

    Canvas mCanvas = new Canvas();
    /**
     * Set true by any measurement broadcast and false by CLEAR. The worker thread reads it in
     * MyThread to decide whether to fetch results, and MyHandler reads it again to decide whether
     * to show or hide the readouts.
     */
    private boolean isMeasure = false;
    /**
     * The eight measurement readout views, in the order added by initView.
     */
    ArrayList<TextView> readouts = new ArrayList<TextView>();


    TriggerLevel triggerLevel;
    ZeroLine ch1ZeroLine;
    ZeroLine ch2ZeroLine;
    Button run_button;
    TextView tvTimeBase;
    TextView ch1VoltsDiv;
    TextView ch2VoltsDiv;
    TextView ch1Name;
    TextView ch2Name;
    HtWaveView waveView;
    ProgressDialog progressDialog;
    private JmdnsAPI mdnsApi;
    private EasyLinkWifiManager wifiManager = null;
    /**
     * Static, so its value outlives a single activity instance. The SINGLE broadcast sets it;
     * AUTO, NORMAL and the AUTO button clear it. MyThread branches on it to style the buttons
     * after each frame.
     */
    public static boolean isSingle = false;
    /**
     * Cleared by loadRealIDSO1070. connected() takes the demo branch only when this is true.
     */
    private boolean isDemo;
    public boolean isAuto = false;

    // 测量参数
    public MyHashMap map;
    /**
     * Holds up to eight measurement labels of the form "CH1:Period". The capacity must match
     * labels and the eight readout views.
     */
    public LimitQueue<String> limitQueue = new LimitQueue<String>(8);
    /**
     * Scratch array that handleMessage fills from limitQueue on every message. Only the first
     * limitQueue.size() entries are read.
     */
    String[] labels = new String[8];
    TextView tv1;
    TextView tv2;
    TextView tv3;
    TextView tv4;
    TextView tv5;
    TextView tv6;
    TextView tv7;
    TextView tv8;

    //通知音声明
    private SoundPool soundPool;
    /**
     * Registered in createLocalBroadcastManager and unregistered in onDestroy.
     */
    private BroadcastReceiver mItemViewListClickReceiver;

    //默认通道
    public static boolean isSourceCh1 = true;
    Channel channel;
    /**
     * Built on the first AUTO click around the scope current at that moment, and reused on later
     * clicks.
     */
    Autoset autoset;
    AutoMeasure autoMeasure;
    /**
     * The "T" indicator. MyHandler sets its text colour and background alpha from the "T" and
     * "Talpha" bundle keys.
     */
    TextView btn_t;


    /**
     * 线程管理器定义
     */
    MyThread myThread;
    /**
     * Built with the no-argument Handler constructor inside onCreate, so it binds to the main
     * thread's Looper and handleMessage may touch views.
     */
    MyHandler myHandler;

    /****************************NDK***********************************/
    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String stringFromJNI();

    // Used to load the 'native-lib' library on application startup.
    static {
        // Runs when the class loads, before any call to stringFromJNI. If the library cannot be
        // found, class loading fails with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Activity lifecycle
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"======================程序开始了==========================");

        // Call the onCreate function
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because findViewById only finds views in the
        // content view.
        setContentView(R.layout.activity_main);

        // 初始化视图
        initView();

        // Depends on initView having assigned the marker fields; before that they are null.
        ch1ZeroLine.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.ch1));
        ch2ZeroLine.setMarkerColor(ContextCompat.getColor(getApplicationContext(), R.color.ch2));
        triggerLevel.setMarkerColor(Color.MAGENTA);
        // Single-trigger mode starts with the RUN button background fully transparent.
        if (trigger.getTriggerMode().equals(Trigger.TriggerMode.SINGLE)) {
            run_button.getBackground().setAlpha(0);
            waveView.update();
        }




        // 初始化进度框
        progressDialog = new ProgressDialog(this);

        // 初始化广播管理器
        createLocalBroadcastManager();

        //实例化线程管理器
        myHandler = new MyHandler();
        // One Runnable instance is shared by every frame thread and by the RUN handler.
        myThread = new MyThread();

        // Try searching for the device via WiFi
        startSearchDevice();


    }

    /**
     * Releases what onCreate took: the search, the connection, the receiver and the sound pool.
     */
    @Override
    protected void onDestroy() {
        // Null when Wi-Fi was not connected at startup, because the search never began.
        if (mdnsApi != null) {
            mdnsApi.stopMdnsService();
        }
        if (connector != null) {
            connector.close();
        }
        // Pairs with the registerReceiver call in createLocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mItemViewListClickReceiver);
        // Created in initView, so it is non-null once onCreate has finished.
        soundPool.release();
        super.onDestroy();
    }

    /**
     * Listeners
     **/
    @Override
    public void connected() {

        // The view and window work is posted with runOnUiThread, so this callback may arrive on
        // any thread.
        Log.i(TAG,"连接成功了");

        // 连接成功
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 去除进度框
                progressDialog.dismiss();

                // 屏幕常亮
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });

        // 开始监听网络数据包
        if (!isDemo) {
            // The receive and send loops start only when the connector is not already receiving,
            // so a second connected() call does not start them again.
            if (!connector.isReceiving) {
                connector.startReceivingPackets();
                connector.startSendingPackets();
            }

            alertUser(getResources().getString(R.string.tcp_connected), Toast.LENGTH_SHORT);
        } else {
            alertUser("Demo Mode", Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void disconnected() {
        Log.i(TAG,"连接断开了");

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertUser(getResources().getString(R.string.tcp_disconnected), Toast.LENGTH_SHORT);

                // 去除屏幕常亮
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Individual packets are ignored here; the screen reacts to whole frames through
     * newWaveFrameFound.
     */
    @Override
    public void newPacketFound(ResponsePacket rp) {
    }

    /**
     * 生成新波形响应函数
     */
    @Override
    public void newWaveFrameFound() {
        // A new thread is started per frame, all sharing the one Runnable myThread. Its fields must
        // not hold per-run state.
        new Thread(myThread).start();
        waveView.newWaveView();
        waveView.update();

    }


    @Override
    public void onMarkerTouchUp(View view) {
        Log.d(TAG, "手从 Marker上抬起");

        // All three marker positions are written, not just the one released, so the device
        // receives a consistent set of levels. Before a device is found there is no scope.
        if (scope != null && scope.getConnector().isConnected) {
            // The new levels are written into a RealIDSO1070 built from scope, and the commands
            // are generated from that object.
            IDSO1070 settings = new RealIDSO1070(scope);

            // Set Marker
            int level = mapScreenDataToSampleData(ch1ZeroLine.getPosition().y);
            settings.getChannel1().setVerticalPosition(level);
            level = mapScreenDataToSampleData(ch2ZeroLine.getPosition().y);
            settings.getChannel2().setVerticalPosition(level);
            level = mapScreenDataToSampleData(triggerLevel.getPosition().y);
            settings.getTrigger().setTriggerLevel(level);

            // 应用到实机（比较特殊的一个设置函数，直接在这里调用）
            if (waveView.ishold()){

                // The level commands come first, then the pull-samples commands, all queued in one
                // pushCommands call.
                List<CommandPacket> commands = CommandsGenerator.getLevelsCommands(settings);
                commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
                connector.pushCommands(commands);

            }

        }

    }

    /****************************通道事件响应*********************************/

    /**
     * 点击了状态栏 RUN/STOP 按钮
     */
    public void onRunButttonClick(View view) {
        Log.d(TAG, "点击了 RUN 按钮");
        if (scope != null && scope.getConnector().isConnected) {
            IDSO1070 settings = new RealIDSO1070(scope);

            // If hold is set, the click clears both hold flags and sends the stop packet.
            // Otherwise it sends levels plus pull-samples commands and sets both flags.
            if (waveView.ishold()) {
                RealIDSO1070.isHold = false;
                stopGetData();
                Log.d(TAG, "停止要数命令");
                waveView.setIshold(false);
                // Runs MyThread once so MyHandler restyles the buttons without waiting for a new
                // frame.
                new Thread(myThread).start();

                // In single mode the buttons are restyled at once rather than waiting for
                // MyHandler.
                if (isSingle) {

                    run_button.getBackground().setAlpha(0);
                    run_button.setTextColor(Color.parseColor("#888888"));
                    btn_t.getBackground().setAlpha(0);
                    btn_t.setTextColor(Color.parseColor("#ffff00"));
                    waveView.update();
                }


            } else {

                // Starts pulling data: the same command order as onMarkerTouchUp, then both hold
                // flags are set.
                List<CommandPacket> commands = CommandsGenerator.getLevelsCommands(settings);
                commands.addAll(CommandsGenerator.getPullSamplesCommands(settings));
                connector.pushCommands(commands);
                Log.d(TAG, "要数命令");
                waveView.setIshold(true);
                RealIDSO1070.isHold = true;
                if (isSingle) {

                    run_button.getBackground().setAlpha(255);
                    run_button.setTextColor(Color.parseColor("#ffffff"));
                    btn_t.getBackground().setAlpha(0);
                    btn_t.setTextColor(Color.parseColor("#ffff00"));
                    // A new single capture begins by clearing the wave drawn before and redrawing.
                    waveView.cleanWaveView();
                    waveView.update();
                }
            }


        }
    }


    /**
     * 点击了 Auto Button 按钮
     */
    public void onAutoButtonClick(View view) {
        Log.d(TAG, "点击了 AUTO 按钮");
        if (scope == null) {
            return;
        }
        // Auto always leaves single mode and sets hold before autoset starts.
        waveView.setIshold(true);
        isSingle = false;
        if (autoset == null) {
            autoset = new Autoset(scope);
        }
        autoset.start();

    }


    /**
     * 点击了 Menu Button 按钮
     */

    public void onMenuButtonClick(View view) {
        Log.d(TAG, "点击了 MENU 按钮");
        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
    }

    /**
     * 点击了状态栏 CH1 区域
     */
    public void onStatusBarCh1Click(View view) {
        Log.d(TAG, "点击了状态栏的CH1区域");
        if (scope == null) {
            return;
        }
        // Reads the channel's current state from scope, writes the inverse into a settings object,
        // and hands that object to scope.setChannelsStatus.
        boolean isEnabled = scope.getChannel1().isEnabled();
        IDSO1070 settings = new RealIDSO1070(scope);
        settings.getChannel1().setEnabled(!isEnabled);
        scope.setChannelsStatus(settings);
    }

    /**
     * 点击了状态栏 CH2 区域
     */
    public void onStatusBarCh2Click(View view) {
        Log.d(TAG, "点击了状态栏的CH2区域");
        if (scope == null) {
            return;
        }
        boolean isEnabled = scope.getChannel2().isEnabled();
        IDSO1070 settings = new RealIDSO1070(scope);
        settings.getChannel2().setEnabled(!isEnabled);
        scope.setChannelsStatus(settings);
    }

    /**
     * 更新UI接口
     */
    @Override
    public void onUpdateUI() {
        // updateUI changes views, so it is posted to the main thread whichever thread calls
        // onUpdateUI.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });

    }

    /**
     * Connections
     **/
    private void loadRealIDSO1070() {
        // Fixed address and port for the no-argument overload. startSearchDevice calls the
        // two-argument form with the discovered values instead.
        loadRealIDSO1070("192.168.1.1", "8870");
    }

    private void loadRealIDSO1070(String ip, String port) {



        // 打开TCP连接
        connector = new TCPConnector(ip, Integer.parseInt(port));

        // 添加连接监听器
        connector.addConnectionListener(this);

        // Detaches the previous scope, if any, so a replaced scope stops delivering frames to this
        // activity.
        if (scope != null) {
            scope.removeNewWaveFrameListener(this);
        }

        // 配置 IDSO1070 参数
        scope = new RealIDSO1070(connector);
        // Defaults are loaded before the wave view and the selected channel are tied to the new
        // scope.
        scope.loadDefaultSettings();

        waveView.setScope(scope);
        scope.selectedChannel = scope.getChannel1();

        // 标志为非 Demo 模式
        isDemo = false;

        // 打开 TCP 连接
        connector.open();

        // 添加监听器
        scope.addNewWaveFrameListener(this);
        scope.setUpdateUIListener(this);

        // 为其他类赋值
        AppContext.setScope(scope);
        AutoMeasure.setScope(scope);
    }

    private void loadFakeIDSO1070() {
    }

    /**
     * Helpers
     **/
    private void alertUser(final String text, final int duration) {
        // Toasts must be shown on the main thread, so this helper may be called from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, duration).show();
            }
        });
    }

    /**
     * Every step reads scope, so this must only run after loadRealIDSO1070 has set it.
     */
    private void updateUI() {
        updateLevelsUI();
        updateTimeBaseUI();
        updateVoltsDivUI();
        updateChannelsStatusUi();
    }

    /**
     * 更新时基UI下的显示
     */
    void updateTimeBaseUI() {
        // 在底部更新当前时基隔
        tvTimeBase.setText(scope.getTimeBase().toString().replace("HDIV_", ""));
    }

    /**
     * 更新水平电平显示
     */
    void updateLevelsUI() {
        // Both channel zero lines and the trigger marker are placed from sample-unit levels held
        // by scope.
        moveMarkerToLevel(scope.getChannel1().getVerticalPosition(), ch1ZeroLine);
        moveMarkerToLevel(scope.getChannel2().getVerticalPosition(), ch2ZeroLine);
        moveMarkerToLevel(scope.getTrigger().getTriggerLevel(), triggerLevel);
    }

    /**
     * 更新垂直刻度显示
     */
    void updateVoltsDivUI() {
        ch1VoltsDiv.setText(scope.getChannel1().getVerticalDiv().toString().replace("VDIV_", ""));
        ch2VoltsDiv.setText(scope.getChannel2().getVerticalDiv().toString().replace("VDIV_", ""));
    }

    /**
     * 更新通道开关状态显示
     */
    private void updateChannelsStatusUi() {
        int color;

        // A disabled channel gets grey labels and a hidden zero-line marker; its position is still
        // updated by updateLevelsUI.
        if (scope.getChannel1().isEnabled()) {
            color = ContextCompat.getColor(getApplicationContext(), R.color.ch1);
            ch1Name.setTextColor(color);
            ch1VoltsDiv.setTextColor(color);
            ch1ZeroLine.setVisibility(View.VISIBLE);
        } else {
            color = ContextCompat.getColor(getApplicationContext(), R.color.gray_text_color);
            ch1Name.setTextColor(color);
            ch1VoltsDiv.setTextColor(color);
            ch1ZeroLine.setVisibility(View.INVISIBLE);
        }

        if (scope.getChannel2().isEnabled()) {
            color = ContextCompat.getColor(getApplicationContext(), R.color.ch2);
            ch2Name.setTextColor(color);
            ch2VoltsDiv.setTextColor(color);
            ch2ZeroLine.setVisibility(View.VISIBLE);
        } else {
            color = ContextCompat.getColor(getApplicationContext(), R.color.gray_text_color);
            ch2Name.setTextColor(color);
            ch2VoltsDiv.setTextColor(color);
            ch2ZeroLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 移动电平线到指定的位置
     */
    private void moveMarkerToLevel(int level, View v) {
        // Convert sample data ( 8-248 ) to screen position ( height - 0 )
        int topMargin = mapSampleDataToScreenData(level);

        // The cast requires each marker's parent to be a RelativeLayout. Subtracting half the
        // marker's height centres it on the level. For example, a level mapped to y = 200 with a
        // 40-pixel marker gives topMargin 180.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        lp.topMargin = topMargin - v.getHeight() / 2;
        v.setLayoutParams(lp);
    }

    /**
     * Converts a number in a certain scale to another scale
     */
    private int mapScreenDataToSampleData(int inputValue) {
        // The screen range is passed reversed (height to 0), so a lower screen position gives a
        // smaller sample value. The float result is rounded to the nearest int.
        return Math.round(Utility.Map(inputValue, waveView.getHeight(), 0.0f, IDSO1070.minSample, IDSO1070.maxSample));
    }

    private int mapSampleDataToScreenData(int inputValue) {

        // The inverse of mapScreenDataToSampleData: sample values minSample..maxSample map to
        // height..0.
        return Math.round(Utility.Map(inputValue, IDSO1070.minSample, IDSO1070.maxSample, waveView.getHeight(), 0));
    }

    /**
     * mdns
     **/
    private void startSearchDevice() {
        wifiManager = new EasyLinkWifiManager(this);
        // The mDNS search only runs when Wi-Fi is connected. Otherwise the user gets a toast and
        // no connection is attempted.
        if (wifiManager.isWifiConnected()) {
            progressDialog.setMessage(getResources().getString(R.string.wifi_search_devie));
            progressDialog.show();
            mdnsApi = new JmdnsAPI(this);
            // The callback receives a JSON array describing the services found for this service
            // type.
            mdnsApi.startMdnsService("_easylink._tcp.local.", new JmdnsListener() {
                @Override
                public void onJmdnsFind(JSONArray jsonArray) {
                    String ip = null;
                    String port = null;
                    // 解析json数组
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = null;
                        try {
                            jo = jsonArray.getJSONObject(i);
                            Iterator<String> iterator = jo.keys();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                if (key.equals("deviceIP")) {
                                    ip = jo.get(key).toString();
                                }
                                if (key.equals("devicePort")) {
                                    port = jo.get(key).toString();
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException");
                            e.printStackTrace();
                        }
                    }
                    // A connection is attempted only once both values have been seen.
                    if (ip != null && port != null) {


                        Log.d(TAG, "找到了ip=" + ip + ", port=" + port);
                        // The search stops before connecting, so later finds do not start another
                        // connection.
                        mdnsApi.stopMdnsService();
                        final String finalIp = ip;
                        final String finalPort = port;

                                // loadRealIDSO1070 touches the progress dialog and the wave view,
                                // so it is posted to the main thread.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        progressDialog.setMessage(getResources().getString(R.string.wifi_tcp_establishing));
                                        loadRealIDSO1070(finalIp, finalPort);
                                    }
                                });



                    }
                }
            });
        } else {
            alertUser(getResources().getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT);
        }


    }


    /**
     * Pushes a fixed four-byte command packet. connector must be non-null when this is called.
     */
    public void stopGetData() {

        connector.pushCommand(new CommandPacket(new byte[]{
                (byte) 0x55,
                (byte) 0x01,
                (byte) 0x00,
                (byte) 0x00}));


    }

    /**
     * 初始化View视图
     */
    public void initView() {

        // Assigns every view field that later code uses. onCreate calls this right after
        // setContentView.
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);
        tv5 = findViewById(R.id.tv5);
        tv6 = findViewById(R.id.tv6);
        tv7 = findViewById(R.id.tv7);
        tv8 = findViewById(R.id.tv8);

        // Insertion order fixes the index used by MyHandler: readout i shows the i-th queued
        // measurement.
        readouts.add(tv1);
        readouts.add(tv2);
        readouts.add(tv3);
        readouts.add(tv4);
        readouts.add(tv5);
        readouts.add(tv6);
        readouts.add(tv7);
        readouts.add(tv8);

        waveView = findViewById(R.id.ht_wave_view);
        ch1ZeroLine = findViewById(R.id.marker_ch1);
        ch2ZeroLine = findViewById(R.id.marker_ch2);
        triggerLevel = findViewById(R.id.marker_trigger_level);

        ch1ZeroLine.setTouchUpListener(this);
        ch2ZeroLine.setTouchUpListener(this);
        triggerLevel.setTouchUpListener(this);

        // A pool of at most 10 streams on the system stream. The ID returned by load is discarded,
        // and MyThread plays sound ID 1.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundPool.load(this, R.raw.tishiyin, 1);

        tvTimeBase = findViewById(R.id.tv_timebase);
        ch1VoltsDiv = findViewById(R.id.tv_ch1_volts_div);
        ch2VoltsDiv = findViewById(R.id.tv_ch2_volts_div);
        ch1Name = findViewById(R.id.tv_ch1_name);
        ch2Name = findViewById(R.id.tv_ch2_name);
        run_button = findViewById(R.id.run_button);

        channel = new Channel();


        btn_t = findViewById(R.id.btn_t);

    }


    /**
     * 创建广播
     */
    public void createLocalBroadcastManager() {
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        //模式
        intentFilter.addAction("android.intent.action.SINGLE");
        intentFilter.addAction("android.intent.action.AUTO");
        intentFilter.addAction("android.intent.action.NORMAL");
        //通道设置广播
        intentFilter.addAction("android.intent.action.SOURCECH1");
        intentFilter.addAction("android.intent.action.SOURCECH2");
        //参数测量广播
        intentFilter.addAction("android.intent.action.PERIOD");
        intentFilter.addAction("android.intent.action.FREQUENCY");
        intentFilter.addAction("android.intent.action.RISETIME");
        intentFilter.addAction("android.intent.action.FALLTIME");
        intentFilter.addAction("android.intent.action.PLUSDUTY");
        intentFilter.addAction("android.intent.action.MINUSDUTY");
        intentFilter.addAction("android.intent.action.PLUSWIDTH");
        intentFilter.addAction("android.intent.action.MINUSWIDTH");
        intentFilter.addAction("android.intent.action.MAX");
        intentFilter.addAction("android.intent.action.MIN");
        intentFilter.addAction("android.intent.action.PEAKVALUE");
        intentFilter.addAction("android.intent.action.TOPVALUE");
        intentFilter.addAction("android.intent.action.LOWVALUE");
        intentFilter.addAction("android.intent.action.MEDUANVALUE");
        intentFilter.addAction("android.intent.action.VRITUALVALUE");
        intentFilter.addAction("android.intent.action.RANGE");
        intentFilter.addAction("android.intent.action.MEANVALUE");
        intentFilter.addAction("android.intent.action.QUANTITY");
        intentFilter.addAction("android.intent.action.PRESHOOT");
        intentFilter.addAction("android.intent.action.OVERSHOOT");
        //停止测量广播
        intentFilter.addAction("android.intent.action.CLEAR");


        // Each measurement action offers one "CH1:" or "CH2:" label, chosen by the current source,
        // and sets isMeasure. MyHandler later uses that label as the key into the measurement map.
        mItemViewListClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {

                    // Entering single mode clears the drawn wave and redraws. Hold is left
                    // unchanged.
                    case "android.intent.action.SINGLE":
                        isSingle = true;
                        waveView.cleanWaveView();
                        waveView.update();
                        break;


                    // AUTO and NORMAL do the same thing: leave single mode and set hold.
                    case "android.intent.action.AUTO":
                        isSingle = false;
                        waveView.setIshold(true);
                        break;

                    case "android.intent.action.NORMAL":
                        isSingle = false;
                        waveView.setIshold(true);
                        break;

                    // Only changes which channel prefix later measurement labels get; labels
                    // already queued keep their prefix.
                    case "android.intent.action.SOURCECH1":
                        setSourceCh1(true);
                        break;

                    case "android.intent.action.SOURCECH2":
                        setSourceCh1(false);
                        break;

                    // For example, with CH2 selected as the source, PERIOD queues "CH2:Period".
                    case "android.intent.action.PERIOD":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Period");
                        } else {
                            limitQueue.offer("CH2:Period");
                        }
                        break;
                    case "android.intent.action.FREQUENCY":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Freq");
                        } else {
                            limitQueue.offer("CH2:Freq");
                        }
                        break;

                    case "android.intent.action.RISETIME":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:RiseTime");
                        } else {
                            limitQueue.offer("CH2:RiseTime");
                        }
                        break;

                    case "android.intent.action.FALLTIME":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:FallTime");
                        } else {
                            limitQueue.offer("CH2:FallTime");
                        }
                        break;

                    case "android.intent.action.PLUSDUTY":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:+Duty");
                        } else {
                            limitQueue.offer("CH2:+Duty");
                        }
                        break;

                    case "android.intent.action.MINUSDUTY":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:-Duty");
                        } else {
                            limitQueue.offer("CH2:-Duty");
                        }
                        break;

                    case "android.intent.action.PLUSWIDTH":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:+Width");
                        } else {
                            limitQueue.offer("CH2:+Width");
                        }
                        break;

                    case "android.intent.action.MINUSWIDTH":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:-Width");
                        } else {
                            limitQueue.offer("CH2:-Width");
                        }
                        break;
                    // Clears both the flag and the queue, so the next handleMessage hides all
                    // eight readouts.
                    case "android.intent.action.CLEAR":
                        isMeasure = false;
                        limitQueue.clear();
                        break;
                    case "android.intent.action.MAX":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vmax");
                        } else {
                            limitQueue.offer("CH2:Vmax");
                        }
                        break;
                    case "android.intent.action.MIN":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vmin");
                        } else {
                            limitQueue.offer("CH2:Vmin");
                        }
                        break;
                    case "android.intent.action.PEAKVALUE":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vpp");
                        } else {
                            limitQueue.offer("CH2:Vpp");
                        }
                        break;
                    case "android.intent.action.TOPVALUE":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vtop");
                        } else {
                            limitQueue.offer("CH2:Vtop");
                        }
                        break;
                    case "android.intent.action.LOWVALUE":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vbase");
                        } else {
                            limitQueue.offer("CH2:Vbase");
                        }
                        break;
                    case "android.intent.action.MEDUANVALUE":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vmid");
                        } else {
                            limitQueue.offer("CH2:Vmid");
                        }
                        break;
                    case "android.intent.action.VRITUALVALUE":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vrms");
                        } else {
                            limitQueue.offer("CH2:Vrms");
                        }
                        break;
                    case "android.intent.action.RANGE":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vamp");
                        } else {
                            limitQueue.offer("CH2:Vamp");
                        }
                        break;
                    case "android.intent.action.MEANVALUE":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vmean");
                        } else {
                            limitQueue.offer("CH2:Vmean");
                        }
                        break;
                    case "android.intent.action.QUANTITY":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vcmean");
                        } else {
                            limitQueue.offer("CH2:Vcmean");
                        }
                        break;
                    case "android.intent.action.PRESHOOT":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vpreshoot");
                        } else {
                            limitQueue.offer("CH2:Vpreshoot");
                        }
                        break;
                    case "android.intent.action.OVERSHOOT":
                        isMeasure = true;
                        if (isSourceCh1()) {
                            limitQueue.offer("CH1:Vovershoot");
                        } else {
                            limitQueue.offer("CH2:Vovershoot");
                        }
                        break;
                }
            }
        };

        localBroadcastManager.registerReceiver(mItemViewListClickReceiver, intentFilter);

    }


    /**
     * Instance accessors over the static isSourceCh1 field, so every instance shares the same
     * value.
     */
    public boolean isSourceCh1() {
        return isSourceCh1;
    }

    public void setSourceCh1(boolean sourceCh1) {
        isSourceCh1 = sourceCh1;
    }



    /****************************线程管理器************************************/

    class MyThread implements Runnable {

        @Override
        public void run() {
            try {
                // Waits 10 ms before reading any state. An interrupt is printed and the run
                // continues.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg = new Message();
            Bundle b = new Bundle();

            // The map field is assigned on this worker thread and handed to MyHandler through the
            // bundle.
            if (isMeasure) {
                map = AutoMeasure.getInstance().update();
                b.putSerializable("map", map);
            }

            if (isSingle) {
                if (waveView.ishold()) {
                    // With single mode on, hold set and a wave found, the capture is complete. The
                    // run beeps, pushes the stop packet, clears hold and greys the RUN button.
                    if (RealIDSO1070.waveisfound) {
                        b.putString("color", "#888888");
                        b.putInt("alpha", 0);

                        // Plays sound ID 1 at full left and right volume, priority 0, with no loop
                        // and normal rate.
                        soundPool.play(1, 1, 1, 0, 0, 1);
                        stopGetData();
                        waveView.setIshold(false);
                    } else {

                        // Still waiting for a wave, so the RUN button stays opaque with white text
                        // and hold stays set.
                        b.putString("color", "#ffffff");
                        b.putInt("alpha", 255);
                        waveView.setIshold(true);
                    }

                } else {
                    // Stopped (RUN pressed, or the capture ended): the device pulls no samples, so
                    // hold stays clear whether or not a wave was found.
                    b.putString("color", "#888888");
                    b.putInt("alpha", 0);
                    waveView.setIshold(false);
                }

                if (RealIDSO1070.waveisfound) {
                    b.putString("T", "#000000");
                    b.putInt("Talpha", 255);
                } else {
                    b.putString("T", "#ffff00");
                    b.putInt("Talpha", 0);
                }


            } else {
                if (waveView.ishold()) {
                    // Outside single mode the RUN style just mirrors hold: opaque with white text
                    // when set, transparent with grey text when clear.
                    b.putString("color", "#ffffff");
                    b.putInt("alpha", 255);

                } else {
                    b.putString("color", "#888888");
                    b.putInt("alpha", 0);
                }
            }


            // The T indicator shows black text on an opaque background once a wave is found, and
            // yellow text on a transparent background otherwise.
            if (RealIDSO1070.waveisfound) {
                b.putString("T", "#000000");
                b.putInt("Talpha", 255);
            } else {
                b.putString("T", "#ffff00");
                b.putInt("Talpha", 0);
            }

            msg.setData(b);
            // The handler was created on the main thread, so the bundle is consumed there.
            myHandler.sendMessage(msg);
        }

    }

    class MyHandler extends Handler {

        public MyHandler() {
        }

        public MyHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("MyHandler", "handleMessage。。。。。。");
            super.handleMessage(msg);
            Bundle b = msg.getData();
            // Every path through MyThread sets all four style keys, so none of these lookups reads
            // a missing key.
            String color = b.getString("color");
            int alpha = b.getInt("alpha");
            String t = b.getString("T");
            int talpha = b.getInt("Talpha");


            // The map is only in the bundle when isMeasure was true in MyThread. A measurement
            // chosen after that read finds no map here, so the map must be present as well.
            MyHashMap results = (MyHashMap) b.get("map");

            // Fills labels in queue order; labels, the queue capacity and the eight readout views
            // are all sized 8, so index i of each refers to the same readout. Every queued label
            // must be a key in the measurement map, or the lookups below throw.
            limitQueue.toArray(labels);

            if (isMeasure && results != null) {
                for (int i = 0; i < limitQueue.size(); i++) {
                    // Values whose text is 10 or more characters are masked. For example, a
                    // 7-character value is shown as-is, while an 11-character value is shown as
                    // "****".
                    if (results.getMap().get(labels[i]).toString().length() < 10) {
                        readouts.get(i).setText(labels[i] + " = " + results.getMap().get(labels[i]).toString());
                    } else {
                        readouts.get(i).setText(labels[i] + " = " + "****");
                    }
                    readouts.get(i).setVisibility(View.VISIBLE);
                    // The first three characters of the label pick the colour: yellow for CH1,
                    // cyan for anything else.
                    if (labels[i].substring(0, 3).equals("CH1")) {
                        readouts.get(i).setTextColor(Color.parseColor("#ffff00"));
                    } else {
                        readouts.get(i).setTextColor(Color.parseColor("#00ffff"));
                    }
                }
            } else {
                // With no measurement active, or no map in this message, all eight readouts are
                // hidden.
                for (int i = 0; i < readouts.size(); i++) {
                    readouts.get(i).setVisibility(View.GONE);
                }
            }

            // Applies the RUN and T styles computed by MyThread.
            run_button.getBackground().setAlpha(alpha);
            run_button.setTextColor(Color.parseColor(color));
            btn_t.getBackground().setAlpha(talpha);
            btn_t.setTextColor(Color.parseColor(t));


        }

    }


}
