/*
 * Holds the state of a fragment that shows live video from several devices in a grid of video
 * windows, plus the request lines it sends for PTZ moves, device capability and light-filling
 * mode. The fragment receives view clicks and audio/video callbacks through the two interfaces it
 * implements. Its views, monitor lists, split mode and flags are shared across all its handlers.
 * Only the two public static flags outlive a single instance.
 */
package com.megvii.cubelive.fragment;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.view.WindowManager;
import android.content.IntentFilter;
import androidx.fragment.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.media.MediaFormat;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.megvii.cubelive.view.TapGestureDetector;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.view.PageIndicatorsView;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.XmlConfigParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.RecordFileWriter;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.MediaScanner;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.PreferenceListStore;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.iot.AVMPCallback;
import com.megvii.iot.AVMediaPlayer;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.megvii.cubelive.activity.FavChannelChooseActivity;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.iot.MyMediaFormat;
import com.megvii.cubelive.view.ChannelGroup;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.view.FavoriteDialog;
import com.megvii.cubelive.rxbus.RxBus;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.io.File;
import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every field except the constants is per instance, so a recreated fragment starts from the
 * defaults below. The exceptions are sReturnFromLive and resumeRefresh, which keep their values
 * for as long as the class stays loaded.
 *
 * Acts as its own click listener and IAVListener, so view clicks and audio/video callbacks both
 * land on this instance.
 *
 * 实况窗口的片段 此fragment分竖屏和横屏两种状态，在代码中用enterFullScreen()，exitFullScreen()等切换
 *
 * Receives view clicks and, as an IAVListener, audio/video callbacks. Most methods dereference
 * selectedMonitor and its monitor without null checks, so one must be selected before PTZ, zoom,
 * IR-cut or release are used.
 *
 * Acts as the click listener for almost every control it binds, so those taps arrive in this
 * fragment's own onClick. It also implements IAVListener from the P2P library.
 *
 * 收藏设备预览界面
 *
 * Fragment state is spread over many fields, so most methods need the channel list loaded and
 * selectedMonitor set before they run.
 *
 * Handles clicks and IAVListener callbacks. Its view fields are bound once in createView, and most
 * controls come as a portrait field and a land-prefixed landscape field.
 */
public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    // Number of video windows shown at once
    /**
     * 分屏模式：1、4、9、16宫格
     *
     * Grid layouts; FOUR, NINE and HEX hold 4, 9 and 16 tiles per page, matching the page
     * arithmetic in updateVisibleMonitors and the lastPlayInitMode value saved on hide.
     *
     * Grid layouts. splitMode holds the current one and displaySplitMode the last one passed to
     * updateSplitIcons.
     *
     * Grid layouts. The refresh methods page through monitorSlots in steps of 4, 9 and 16 for
     * FOUR, NINE and HEX; ONE shows a single pane.
     *
     * FOUR, NINE and HEX match the 4, 9 and 16 tile counts used by updatePageIndicator and the
     * grid-size checks.
     *
     * Only NINE and HEX are handled by createSplitMonitors; ONE and FOUR are not acted on in this
     * class.
     *
     * Grid layouts from a single window up to sixteen; HEX is the one paired with the split_16
     * button.
     *
     * Split layouts; the talk path only tells ONE apart from the rest.
     */
    private enum SplitMode {
        ONE,
        FOUR,
        NINE,
        HEX
    }
    /**
     * Each string holds both the HTTP verb and the resource path, so it is a complete request line
     * and must be sent as it stands, without adding another method.
     */
    private static final String PTZ_PRESET_GOTO_URL = "PUT /PTZ/1/Presets/Goto";
    private static final String PTZ_PRESET_SET_URL = "PUT /PTZ/1/Presets/Set";
    private static final String PTZ_ZOOM_IN_URL = "PUT /PTZ/1/ZoomIn";
    private static final String PTZ_ZOOM_OUT_URL = "PUT /PTZ/1/ZoomOut";
    private static final String PTZ_FOCUS_FAR_URL = "PUT /PTZ/1/FocusFar";
    private static final String PTZ_FOCUS_NEAR_URL = "PUT /PTZ/1/FocusNear";
    /**
     * Public, static and mutable, so any class can set or clear it, and every instance reads the
     * same value.
     *
     * Static so it outlives this fragment; backToLiveView sets it to true just before handing over
     * to the live view screen.
     */
    public static boolean sReturnFromLive;
    /**
     * The codes only need to differ from one another and from any other message codes handled in
     * the same place, because a handler picks its branch by the exact value.
     */
    private static final int MSG_SHOW_LOADING_DIALOG = 130;
    private static final int MSG_LOADING_TIMEOUT = 140;
    private static final int MSG_TILE_LOADING_TIMEOUT = 160;
    private static final int MSG_STOP_STALLED_TILE = 170;
    private static final int MSG_UPDATE_STATUS_TEXT = 180;
    private static final int MSG_HIDE_TILE_PROGRESS = 190;
    /**
     * Public so that sender and receiver compare the same string; matching must use this value,
     * which is not the constant's name.
     */
    public static final String SNAPSHOT_SAVED_ACTION = "SAVE_DEVICE_SNAPSHOT_SUCCESS";
    /**
     * Shown in place of a value that is not yet known, such as a rate before any data arrives.
     */
    private static final String PLACEHOLDER_DASH = "-";
    private static final String UNIT_KB_PER_SECOND = "KB/s";
    private static final String DEVICE_CAP_URL = "GET /System/DeviceCap";
    /**
     * The GET and PUT constants share one path, so reading and writing the light-filling mode
     * address the same resource.
     */
    private static final String GET_LIGHT_FILLING_MODE_URL = "GET /Pictures/1/LightFillingMode";
    private static final String PUT_LIGHT_FILLING_MODE_URL = "PUT /Pictures/1/LightFillingMode";
    /**
     * Upper bound of 20, fixed at compile time.
     */
    private static final int MAX_ITEMS = 20;
    /**
     * STATE_IDLE and STATE_ACTIVE are 0 and 1, so any stored state outside that range matches
     * neither constant.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    /**
     * The first two are the request codes whose results onActivityResult handles; the third is the
     * uiHandler message that resizes monitorContainer.
     */
    private static final int REQUEST_SINGLE_CHANNEL = 11000;
    private static final int REQUEST_CHANNEL_LIST = 12000;
    private static final int MSG_RESIZE_CONTAINER = 14000;
    private static final int STATE_QUALITY_PANEL = 10;
    private static final int DELAY_20 = 20;
    private static final int STATE_PTZ = 30;
    private static final int STATE_LIGHT_FILLING = 40;
    private static final String TAG = "FavLiveViewFragment";
    /**
     * Created once when the class loads and shared by every instance. It is a 1×1 RGB_565 bitmap
     * with no alpha channel, two bytes per pixel. Recycling it would break it for every instance
     * that still uses it.
     *
     * One 1x1 RGB_565 bitmap shared by every instance. It is pushed into each released tile in
     * place of its last frame.
     *
     * A 1x1 frame that stopMonitor pushes into a stopped window to blank its last image; it is
     * static, so every instance shares the same bitmap.
     *
     * A static 1x1 frame, shared by all instances, that is pushed through updateMoreVFrame to
     * every pane whose stream is closed.
     */
    private static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    /**
     * One-shot flag read by onResume: when set it is reset to false and handleBack runs instead of
     * replaying all monitors.
     */
    public static boolean resumeRefresh = false;
    private LinearLayout controlBar;
    private TextView lowQualityText;
    private Dialog dialog;
    private RelativeLayout channelTypePanel;
    private LinearLayout cruisePanel;
    private TextView landLowQualityText;
    private RelativeLayout bottomPanelLayout;
    private RelativeLayout bottomBar;
    private TextView landMidQualityText;
    /** 画质选择面板 */
    private LinearLayout qualityPanel;
    private TextView landHighQualityText;
    private NetworkStateHelper networkStateHelper;
    private RelativeLayout ircutPanel;
    private TextView hexSplitLabel;
    /** Read for the ptz_speed key on every pan or tilt command, with 5 when the key is absent. */
    private SharedPreferences prefs;
    private RelativeLayout landIrcutPanel;
    private TextView landSplitNineText;
    /**
     * cachedDeviceUid, cachedUserName, cachedPassword: Used as title suffixes per quality band:
     * cachedUserName for qualities 0, 4 and 5, cachedPassword for 1 to 3, and cachedDeviceUid for
     * 6.
     */
    private String cachedDeviceUid;
    private ImageView signalIconLeft;
    private TextView channelTitle;
    /**
     * QualityRefreshTask picks one of these three strings by the monitor's quality value before it
     * appends the rate.
     */
    private String cachedUserName;
    private ImageView signalIconRight;
    // 通道标题
    private TextView channelSubtitle;
    private String cachedPassword;
    /**
     * channelListAll and channelListSelected start as null, so code must assign them before it
     * iterates or reads their size.
     */
    private List<ChannelInfo> channelListAll;
    private ImageView imageSoundIcon;
    private List<ChannelInfo> channelListSelected;
    private ImageView imageMuteIcon;
    private ImageView imageTalkIcon;
    private ImageView imageSnapIcon;
    // ircutIconLeft, ircutIconRight: 开关IRCUT
    private ImageView ircutIconLeft;
    private ImageView ircutIconRight;
    private ImageView deleteCameraIcon;
    /**
     * checkBoxOne, checkBoxTwo, checkBoxThree, checkBoxFour, checkBoxFive, checkBoxSix:
     * 云台自动、变倍、调焦按钮（竖屏、横屏）
     *
     * checkBoxOne, Two and Three are the portrait selectors, and Four, Five and Six their
     * fullscreen counterparts. The pairs are Four with One for the popup menu, Five with Two for
     * the cruise panel, and Six with Three for the focus panel, and the fullscreen methods select
     * the partner when switching.
     */
    private CheckBox checkBoxOne;
    // 收藏夹设备列表
    /**
     * Filled by loadCollectDevices. currentIndex is used both here and in monitorSlots, so the two
     * lists are expected to stay in the same order.
     *
     * Its size gives the page count in updatePageIndicator and stops a backward swipe at the last
     * index.
     */
    private List<CollectDevListInfo> collectDevices;
    private CheckBox checkBoxTwo;
    private CheckBox checkBoxThree;
    private CheckBox checkBoxFour;
    private ImageView favIconLeft;
    private CheckBox checkBoxFive;
    private ImageView favIconRight;
    private CheckBox checkBoxSix;
    private RelativeLayout favItemLayout;
    private PopupWindow popupWindow;
    /**
     * Last light-filling settings read from the device; a failed PUT reverts the tab highlight to
     * its Mode, so a mode query must have filled it first.
     *
     * IRCUT灯配置类
     *
     * Sent to the device by applyIrCutConfig, which fills in a blank or "0" Sensitivity or
     * SwitchTime in place before sending.
     */
    private IRCUT ircutConfig;
    private ImageView landSoundIcon;
    private ImageView landCaptureIcon;
    private RelativeLayout audioPanel;
    private ImageView landRecordIcon;
    private RelativeLayout audioPanelRight;
    private RelativeLayout channelTypeLayout;
    private ImageView landPtzIcon;
    private FrameLayout monitorFrame;
    /**
     * 当前选中设备信息
     *
     * Decides the command form used by the preset pad: isIPC() selects the text request sent
     * through cmd902, and any other device gets ptzPreset with separate string arguments.
     */
    private DeviceInfo currentDevice;
    /**
     * Its height is switched by handler message 14000 between filling the parent and
     * containerHeight.
     */
    private LinearLayout monitorContainer;
    private int viewWidth;
    private LinearLayout deleteArea;
    private int viewHeight;
    private LinearLayout bottomPanel;
    private RelativeLayout captureLayout;
    private LinearLayout.LayoutParams monitorLayoutParams;
    private LinearLayout.LayoutParams panelLayoutParams;
    /**
     * Grid layout to return to when leaving single-pane view. Double tap and the rl button compare
     * it against FOUR, NINE and HEX to choose which grid to show again.
     *
     * splitMode, displaySplitMode: splitMode is the grid actually built, while displaySplitMode is the selected
     * mode and may also be ONE; the setup methods copy their mode into displaySplitMode and call
     * updateSplitIcons only when the two differ.
     *
     * The grid currently laid out. It picks the resize call when going fullscreen and the grid
     * restored after PTZ or zoom.
     *
     * Current grid layout, read by setSplitMode as the mode on entry and by selectChannel to pick
     * the grid selection call. It starts as null, so a first setSplitMode(ONE) takes the
     * showSingleFromSplitWithAdd branch.
     *
     * splitMode picks the branch in refreshPageMonitors, and displaySplitMode drives swipe paging and
     * the icons. resetMonitors sets only displaySplitMode to FOUR, while closeMonitor and
     * resetMonitorsForSplit set both.
     */
    private SplitMode splitMode;
    private LinearLayout bottomScrollLayout;
    private TextView hintText;
    private ImageView favIcon;
    private TextView hintText2;
    private PageIndicatorsView pageIndicators;
    private OrientationEventListener orientationListener;
    /**
     * The five MonitorInfo lists have no initializer and stay null until assigned. Reading one
     * before then throws a NullPointerException.
     *
     * The real monitors. The grid layouts cut monitorSlots back to this length before padding.
     *
     * Copy of cachedMonitors, refilled every time a channel list is applied.
     */
    private ArrayList<MonitorInfo> monitorList;
    private MonitorView monitorView;
    private ArrayList<MonitorInfo> allMonitorList;
    private LinearLayout fullScreenRightBar;
    private ArrayList<MonitorInfo> pageMonitorList;
    /**
     * Height the monitor container gets outside full screen; message 14000 applies it when
     * isFullScreen is false.
     *
     * Three quarters of the screen's short side, computed once in initViews.
     */
    private int containerHeight;
    /**
     * Monitor of the selected slot; config replies are accepted only for its DID, and quality-set
     * replies rebuild its title.
     *
     * 当前点选中的MonitorInfo
     *
     * Supplies the device id and the channel for every preset command. The channel is always sent
     * as getChannel() + 1, so channel 0 goes out as 1.
     *
     * Always taken from monitorSlots.get(currentIndex). Recording, hasVideo and backToLiveView
     * dereference it without a null check.
     *
     * Monitor of the active slot; audio, the record indicator and the favorite actions all read
     * it, so it must be non-null before toggleAudio runs or a grid is entered while recording.
     *
     * The slot at currentIndex. The reset methods reassign it with monitorSlots.get(currentIndex)
     * after rebuilding the slots.
     *
     * Monitor that the talk and PTZ commands target and whose rate text QualityRefreshTask posts;
     * those paths dereference it, so it must be set before any of them run.
     */
    //当前播放流信息
    private MonitorInfo selectedMonitor;
    /**
     * Monitors being played; the receiver walks this list to stop online ones when the network
     * drops and to re-mark offline ones when it returns.
     *
     * The tiles whose streams playAllMonitors opens and releaseMonitors closes, in list order.
     *
     * Monitors that are streaming now; every refresh compares this list against visibleMonitors to
     * decide what to stop and start.
     *
     * Monitors whose streams were opened by playChannelList; cleared on every reload.
     *
     * Slots whose video stream is open. Teardown walks this list to close streams, so every open
     * stream must be in it.
     *
     * Monitors the refresh task reports on; QualityRefreshTask also locks on this list while it
     * iterates on the Timer thread. It is copy-on-write, so that loop reads a stable copy while the
     * UI thread adds and removes entries.
     */
    // 正在播放的通道列表
    //正在播放列表
    private List<MonitorInfo> playingMonitors;
    private LinearLayout landPtzFocusOperateLayout;
    // 拼到一起的通道列表
    /** Rebuilt on each refresh from the non-empty slots of the current page only. */
    //可见列表
    private ArrayList<MonitorInfo> visibleMonitors;
    private LinearLayout landIrcutChangeLayout;
    private RelativeLayout headerLayout;
    private LinearLayout landPortBackLayout;
    private RelativeLayout contentLayout;
    /**
     * A java.util.Timer runs its tasks on its own background thread. Any view change from a task
     * must be posted to the main thread, and the timer must be cancelled to stop that thread.
     *
     * Created only once by startPagePlayback and reused after, so a second call never stacks a
     * second timer.
     *
     * Cancelled and set to null before any rebuild of the slots.
     *
     * Created by the first bindMonitor and shared by all panes; the null check there keeps a
     * second task from being scheduled.
     */
    private Timer refreshTimer;
    private LinearLayout landZoomOutLayout;
    private SplitMode previousSplitMode;
    private RelativeLayout activePanel;
    private RelativeLayout ptzTouchPadOne;
    private LinearLayout bottomBarLeft;
    private AnimationDrawable loadingAnimation;
    private RelativeLayout firstPanel;
    private LinearLayout bottomBar2;
    private RelativeLayout ptzTouchPadTwo;
    private LinearLayout bottomBarRight;
    private RelativeLayout topBar;
    private LinearLayout bottomBar3;
    private LinearLayout row1;
    private RelativeLayout landQualityLayout;
    private TapGestureDetector gestureDetector;
    private LinearLayout bottomBarLayout;
    private LinearLayout favoriteIconLeft;
    private LinearLayout row2;
    private RelativeLayout landCaptureLayout;
    private TextView titleText;
    private LinearLayout favoriteIconRight;
    private LinearLayout row3;
    private RelativeLayout landRecordLayout;
    /**
     * The four monitorTouch layouts and monitorTouchListener have no access modifier. They are
     * package-private, so other classes in this package can read and replace them.
     */
    RelativeLayout monitorTouchOne;
    /**
     * nameText, kbText: kbText is filled only by handler message 180 with the string carried in
     * msg.obj.
     */
    private TextView nameText;
    private TextView ircutNormalText;
    private LinearLayout row4;
    private RelativeLayout landSoundLayout;
    RelativeLayout monitorTouchTwo;
    private ImageView backButton;
    private TextView ircutColorText;
    private ImageView imageSnapshotLeft;
    private RelativeLayout landPtzLayout;
    RelativeLayout monitorTouchThree;
    private SlidingMenu slidingMenu;
    private TextView ircutIntelliText;
    private ImageView imageSnapshotRight;
    private RelativeLayout landChannelTypeLayout;
    RelativeLayout monitorTouchFour;
    private TextView statusText;
    private TextView landIrcutNormalText;
    private ImageView collectIcon;
    private RelativeLayout landPtzPanel;
    PtzTouchListener monitorTouchListener;
    private TextView kbText;
    private TextView landIrcutColorText;
    private ImageView collectIconBottom;
    private RelativeLayout talkButtonLeft;
    private LinearLayout topBarLayout;
    private TextView landIrcutIntelliText;
    private RelativeLayout talkButtonRight;
    /**
     * Every boolean flag starts false except allowPortrait and allowLandscape, so at first both
     * orientations are allowed and no mode is active.
     *
     * Set only by the fullscreen enter and exit methods. It is passed as-is to MonitorView's
     * resize calls and negated for setMenuTouchEnabled, so menu touches are off while fullscreen.
     */
    private boolean isFullScreen = false;
    /**
     * Cleared before simulating the back key and set when the orientation button is pressed.
     *
     * When true, the orientation listener only updates isLandscapeMode for the next matching tilt
     * and does not request a new orientation; every handled change sets it back to false.
     */
    public boolean isActive = false;
    /**
     * allowPortrait, allowLandscape: The orientation button clears these one at a time:
     * allowPortrait on the first press, allowLandscape on the next.
     *
     * allowPortrait and allowLandscape gate the isActive path. A tilt toward the other orientation
     * is ignored while the matching flag is false, and each handled tilt sets the opposite flag
     * back to true.
     */
    private boolean allowPortrait = true;
    private boolean allowLandscape = true;
    private boolean isPopupShowing = false;
    /**
     * True while the current layout is a saved favorite: the favorite buttons then offer cancelling
     * instead of naming, and pressing a control button clears it.
     */
    private boolean isEditMode = false;
    private boolean isOneSplit = false;
    /**
     * Zero means no click has been recorded yet, so the first comparison against it sees a large
     * gap.
     */
    // 上次点击录像的时间
    private long lastClickTime = 0L;
    /**
     * 是否正在录像
     *
     * While true, both PTZ toggles refuse with a toast. releaseMonitors stops the recording and
     * clears the flag.
     */
    private boolean isRecording = false;
    /**
     * selectedIndex and displayIndex start at 0 and point at the first item. Any list they index
     * must therefore be non-empty before use.
     */
    private int selectedIndex = 0;
    /**
     * Holds boxed Integers. Here remove(int) removes by position, while remove(Integer.valueOf(n))
     * removes the value n, so mixing the two removes the wrong entry.
     */
    private List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Screen Y threshold for the delete area: a dragged tile whose top edge is above this value
     * counts as over the delete area.
     */
    private int displayIndex = 0;
    private boolean isTalking = false;
    /**
     * Starts at -1, which is below every valid list index, so a check for a negative value tells
     * "none chosen" apart from channel 0.
     *
     * Index into monitorSlots of the slot carrying audio, or -1 before any audio stream is opened.
     *
     * Slot index whose audio stream was last opened by startPagePlayback; -1 until that has
     * happened once.
     *
     * Index in monitorSlots of the slot whose audio stream is open; it stays -1 until toggleAudio
     * first opens a stream.
     *
     * Slot index whose audio is open. onChannelSwitched reads monitorSlots at this index, so it
     * must be a valid index whenever audioActive is true.
     *
     * audioActive records that a listening audio stream was opened, so talk can close it on press
     * and reopen it on release; audioChannelIndex keeps the pane index current at that time.
     */
    // 音频通道索引
    private int audioChannelIndex = -1;
    /**
     * Declared as a boxed Boolean. If it is ever set to null, using it in a condition unboxes it
     * and throws a NullPointerException.
     */
    private Boolean isMuted = false;
    // 云台菜单是否已显示
    /**
     * True from entering PTZ until leaving it. The fullscreen transitions use it to move the open
     * PTZ sub-panel to its counterpart, and turning off zoom keeps the single view while it is
     * set.
     */
    //云台操作
    private boolean isPtzActive = false;
    // 控制变焦
    private boolean isZooming = false;
    /**
     * Held flags for the far and near focus buttons, set and cleared the same way as the flags
     * above.
     */
    private boolean focusFarHeld = false;
    private boolean focusNearHeld = false;
    private boolean isSnapping = false;
    /**
     * Each flag marks which PTZ button is held. It is set on that button's ACTION_DOWN in
     * PtzTouchListener and cleared when its release command is sent: isRotating for iv_ptz_right,
     * isLandscape for iv_ptz_left, isCollecting for iv_ptz_up, isPortrait for iv_ptz_down and
     * isSnapping for the plus buttons.
     */
    private boolean isRotating = false;
    private boolean isCollecting = false;
    /**
     * True while touches on a monitor are treated as dragging a tile instead of being passed to
     * the gesture detector.
     */
    private boolean isDragging = false;
    /** 横竖屏标识 */
    private boolean dataReady = false;
    /**
     * currentDid, currentUrl and favoriteName start non-null, so calling methods on them before
     * the first assignment does not throw.
     *
     * currentDid and favoriteName together form the "did&name" prefix of the favorite-file line that
     * cancelling a favorite removes.
     *
     * Prefix of every favorites record line that showFavoriteDialog writes.
     */
    private String currentDid = "";
    /**
     * Starts at -1, like audioChannelIndex, so no real position can equal it before something has
     * played.
     *
     * Starts at -1 and is set to the selected monitor's position on each light-filling config
     * reply.
     *
     * Starts at -1, so the first single tap in state 40 always differs from it.
     */
    private int lastPlayedIndex = -1;
    /**
     * Set when a tap moves the selection to a different tile; cleared whenever paging hits the
     * first or last index.
     *
     * selectChannel moves the audio stream only while this is true and clears it at its end;
     * turnPage also clears it when the page cannot move.
     */
    private boolean isSwitchingChannel = false;
    /**
     * A two-element array holding x then y, the shape that View.getLocationOnScreen fills. It is
     * reused so no new array is needed for each lookup.
     *
     * Reused buffer for getLocationOnScreen, so dragging allocates no new array per move event.
     */
    private int[] screenLocation = new int[2];
    private int lastClickIndex = 0;
    /** Checked first in onReceive; while true every broadcast is ignored. */
    private boolean hidden = false;
    /**
     * Holds the Mode string of the last light-filling read.
     *
     * 切换前的ircut模式
     */
    private String currentUrl = "";
    /**
     * Starts empty rather than null, so it can be added to or iterated at once.
     *
     * Names a new favorite may not reuse; showFavoriteDialog rejects a match with a toast.
     */
    // 收藏夹ID列表
    private List<String> deviceNameList = new ArrayList<>();
    /**
     * Set from the latest RET_OPENSTREAM reply.
     *
     * The record buttons do nothing at all while this is false.
     */
    private boolean canRecord = false;
    private String favoriteName = "";
    private boolean isFromFavorites = false;
    private boolean isMonitorVisible = false;

    /*
     * Shows live video from favourite devices in the slots of a MonitorView and keeps each slot's
     * state in step with device broadcasts and network changes. A BroadcastReceiver reads replies for
     * stream opening, image quality, presets and HTTP-style config requests. It updates the matching
     * MonitorInfo in playingMonitors or monitorSlots, along with the slot titles and quality icons. A
     * Handler runs UI work by message code: a loading dialog with a timeout, rollback of slots that
     * failed to connect, stopping a slot, bitrate text and container resizing. The two share
     * pendingPositions, selectedMonitor, currentIndex and loadingDialog, so a request usually shows
     * the dialog through message 130 and its reply dismisses it.
     */
    private Dialog loadingDialog;

    /**
     * Only its getNetworkType() is used here; a value of 2 makes a reconnect ask the user before
     * offline monitors are resumed.
     *
     * Only its getNetworkType() is used here: a value of 2 makes the channel-binding results ask
     * before connecting.
     */
    private NetworkStateHelper channelPopup;

    /**
     * Slot positions waiting for a connection result; each is added at most once and removed by
     * message 160 when its 15 s timeout fires.
     *
     * Slot indices into monitorSlots that wait for their device to come back online;
     * onConnectStateChanged drains them, and uiHandler message 160 is dropped once the list is
     * empty.
     *
     * Positions already waiting on a status check, so markPendingPosition posts only one delayed
     * message per position.
     */
    private List<Integer> pendingPositions = new ArrayList<Integer>();

    private LinearLayout.LayoutParams layoutParams;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While the fragment is hidden every broadcast is ignored, network changes included,
            // so no slot is stopped or re-marked in that state.
            if (hidden) {
                return;
            }
            switch (intent.getAction()) {
                case "android.net.conn.CONNECTIVITY_CHANGE":// 网络状况改变
                    ConnectivityManager connectivityManager = (ConnectivityManager) activity
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Both radios exist: playback stops only when neither is connected, and any
                    // connection re-marks offline monitors.
                    if (gprs != null && wifi != null) {
                        if (!gprs.isConnected() && !wifi.isConnected()) {
                            // gprs和wifi连接都断开
                            ToastUtil.showToast(activity, getString(R.string.network_change));
                            // 将在线的停掉
                            for (MonitorInfo info : playingMonitors) {
                                // Only online monitors are stopped; offline ones keep isOffLine
                                // set, which is how the reconnect branch finds them again.
                                if (!info.isOffLine) {
                                    stopMonitor(info);
                                }
                            }
                        } else {
                            // gprs或者wifi已经连接上
                            if (playingMonitors.size() > 0) {
                                // On network type 2 the user must confirm once; after OK sets
                                // MainActivity.isLoaded, later changes mark offline monitors
                                // without asking.
                                if (2 == channelPopup.getNetworkType()) {
                                    if (!((MainActivity) activity).isLoaded) {
                                        // Not cancelable, so the user must choose; Cancel marks
                                        // nothing and offline monitors wait for the next
                                        // connectivity change.
                                        new AlertDialog.Builder(activity)
                                                .setTitle(getString(R.string.common_connect_network_title))
                                                .setMessage(getString(R.string.common_connect_network_msg))
                                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Offline monitors are marked first, then isLoaded
                                                        // is set, so this dialog is not shown on later
                                                        // reconnects.
                                                        for (MonitorInfo info : playingMonitors) {
                                                            if (info.isOffLine) {
                                                                markPendingPosition(info);
                                                            }
                                                        }
                                                        ((MainActivity) activity).isLoaded = true;
                                                    }

                                                }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                            }
                                        }).setCancelable(false).show(); // 弹出对话框
                                    } else {
                                        // Already confirmed once, so offline monitors are
                                        // re-marked straight away.
                                        for (MonitorInfo info : playingMonitors) {
                                            if (info.isOffLine) {
                                                markPendingPosition(info);
                                            }
                                        }
                                    }
                                } else {
                                    // Any other network type resumes offline monitors without
                                    // asking.
                                    for (MonitorInfo info : playingMonitors) {
                                        if (info.isOffLine) {
                                            markPendingPosition(info);
                                        }
                                    }
                                }
                            }

                        }
                    } else if (gprs == null && wifi != null) {
                        // No mobile radio reported: only the wifi state counts, and reconnecting
                        // never shows the confirmation dialog.
                        if (!wifi.isConnected()) {
                            // wifi断开
                            ToastUtil.showToast(activity, getString(R.string.network_change));
                            for (MonitorInfo info : playingMonitors) {
                                if (!info.isOffLine) {
                                    stopMonitor(info);
                                }
                            }
                        } else {
                            // 重新连接
                            if (playingMonitors.size() > 0) {
                                for (MonitorInfo info : playingMonitors) {
                                    if (info.isOffLine) {
                                        markPendingPosition(info);
                                    }
                                }
                            }

                        }
                    }
                    break;
                case "com.welteren.gcd10000.GET_DEVICES_STATE":// 设备状态改变
                    break;
                case "com.welteren.gcd10000.RET_AUTH":// 设备验证返回
                case "com.welteren.gcd10000.RET_AUTHV2":// 设备验证返回
                    if (!"ok".equals(intent.getStringExtra("result"))) {
                        return;
                    }
                    break;
                case "com.welteren.gcd10000.RET_OPENSTREAM":// 开启流返回
                    // canRecord follows the latest stream-open reply of any channel: ok marks that
                    // DID's channel as used and allows recording, any other result forbids it.
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String channel = intent.getStringExtra("channel");
                        String did = intent.getStringExtra("DID");
                        markChannelsUsed(did, channel);
                        canRecord = true;
                    } else {
                        canRecord = false;
                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_NORMAL":// PTZ操作返回
                    break;
                case "com.welteren.gcd10000.RET_PTZ_PRESET":// 预置点操作结果返回
                    // Dismissed before the result is checked so the dialog closes on both success
                    // and failure.
                    AppHelper.dismissDialog(loadingDialog);
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        ToastUtil.showToast(activity,
                                getString(R.string.device_liveview_modify_success));
                    } else {
                        ToastUtil.showToast(activity,
                                getString(R.string.device_liveview_modify_fail));
                    }
                    intent.getStringExtra("json");
                    break;

                case "com.welteren.gcd10000.RET_GET_DEVICEQUALITY":// 获取设备图像质量返回
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String did = intent.getStringExtra("DID");
                        String channel = intent.getStringExtra("channel");
                        ImageQualityVO imageQuality = (ImageQualityVO) intent
                                .getExtras().get("imageQuality");
                        if (imageQuality != null) {
                            if (imageQuality.getVideo() != null) {
                                int quality = Integer.valueOf(imageQuality
                                        .getVideo().getQuality());
                                // The channel extra is zero-based text compared with
                                // MonitorInfo.getChannel(); a reply whose channel and DID match no
                                // playing monitor is dropped.
                                int at = Integer.parseInt(channel);
                                MonitorInfo info = null;
                                for (MonitorInfo i : playingMonitors) {
                                    if (i.getChannel() == at
                                            && i.getDid().equals(did)) {
                                        info = i;
                                        break;
                                    }
                                }
                                if (info == null) {
                                    return;
                                }
                                // Title is the nickname, then a one-based channel number when the
                                // device has more than one channel, then a suffix chosen by
                                // quality. Example: nickname Cam, four channels, channel 1,
                                // quality 6 gives Cam-2- followed by cachedDeviceUid. The capacity
                                // is only a starting size; StringBuilder grows as needed.
                                StringBuilder builder = new StringBuilder(info.getNickName().length() + cachedUserName.length() + 4);
                                builder.append(info.getNickName());
                                // Quality is stored on the monitor before any UI change, so later
                                // reads of getQuality() see the device's value.
                                info.setQuality(quality);
                                // The tab highlight follows only the slot at currentIndex; other
                                // slots just get their stored quality and title.
                                if (info.getPosition() == currentIndex) {
                                    // 设置界面状态显示
                                    updateTabColors(quality);
                                }
                                if (info.getChannelSize() > 1) {// 设备通道大于1，显示序号
                                    builder.append("-");
                                    builder.append(at + 1);
                                }
                                // Quality values outside 0 to 6 match no band, so the icons stay
                                // as they were and the title carries no quality suffix.
                                if (quality == 5
                                        || quality == 4
                                        || quality == 0) {
                                    builder.append("-");
                                    builder.append(cachedUserName);
                                    qualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                                    imageSignalSeven.setBackgroundResource(R.drawable.quality_smooth);
                                } else if (quality == 3
                                        || quality == 2
                                        || quality == 1) {
                                    builder.append("-");
                                    builder.append(cachedPassword);
                                    qualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                                    imageSignalSeven.setBackgroundResource(R.drawable.quality_distinct);
                                } else if (quality == 6) {
                                    builder.append("-");
                                    builder.append(cachedDeviceUid);
                                    qualityIcon.setBackgroundResource(R.drawable.quality_hd);
                                    imageSignalSeven.setBackgroundResource(R.drawable.quality_hd);
                                }
                                monitorView.setTextTitle(info.getPosition(), builder.toString());
                            }
                        }
                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_DEVICEQUALITY":// 设置设备图像质量返回
                    // The pending timeout message 140 is removed only while the dialog is still
                    // up; after a timeout it has already fired.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                        uiHandler.removeMessages(MSG_LOADING_TIMEOUT);
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        // Uses the quality already stored in selectedMonitor, not a value from the
                        // reply; the title is built the same way as for the quality query reply.
                        updateTabColors(selectedMonitor.getQuality());

                        StringBuilder builder = new StringBuilder(selectedMonitor.getNickName().length() + cachedUserName.length() + 4);
                        builder.append(selectedMonitor.getNickName());
                        if (selectedMonitor.getChannelSize() > 1) {// 设备通道大于1，显示序号
                            builder.append("-");
                            builder.append(selectedMonitor.getChannel() + 1);
                        }
                        int q = selectedMonitor.getQuality();
                        if (q == 5
                                || q == 4
                                || q == 0) {
                            builder.append("-");
                            builder.append(cachedUserName);
                            qualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                            imageSignalSeven.setBackgroundResource(R.drawable.quality_smooth);
                        } else if (q == 3
                                || q == 1
                                || q == 2) {
                            builder.append("-");
                            builder.append(cachedPassword);
                            qualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                            imageSignalSeven.setBackgroundResource(R.drawable.quality_distinct);
                        } else if (q == 6) {
                            builder.append("-");
                            builder.append(cachedDeviceUid);
                            qualityIcon.setBackgroundResource(R.drawable.quality_hd);
                            imageSignalSeven.setBackgroundResource(R.drawable.quality_hd);
                        }
                        monitorView.setTextTitle(selectedMonitor.getPosition(), builder.toString());
                        // With audio on, the audio stream for the selected device and channel is
                        // opened again once the quality change succeeds.
                        if (audioActive) {
                            String did = selectedMonitor.getDid();
                            String ch = Integer.toString(selectedMonitor.getChannel());
                            DevicesManage.getInstance().openAudioStream(did, ch);
                        }
                    } else {
                        ToastUtil.showToast(activity, getText(
                                R.string.set_quality_failed).toString());
                    }
                    break;
                case "MonitorView_RECORD_DEVICE_SUCCESS":
                    // -1 marks a missing position extra, so nothing happens without one.
                    int pos = intent.getIntExtra("position", -1);
                    if (pos != -1) {
                        // 设置显示为正在连接中
                        MonitorInfo info = monitorSlots.get(pos);
                        String did = info.getDid();
                        DevicesManage.getInstance().checkStatus(did);
                        monitorView.setViewVisibility(
                                19000,
                                View.GONE, pos);
                        monitorView.setViewVisibility(
                                16000,
                                View.VISIBLE, pos);
                        // contains and add autobox pos, so a repeated success for one slot keeps a
                        // single entry yet still schedules another 160 message.
                        if (!pendingPositions.contains(pos)) {
                            pendingPositions.add(pos);
                        }
                        // After 15000 ms message 160 checks whether this slot is still offline
                        // and, if so, swaps the two views back.
                        Message message = Message.obtain();
                        message.what = MSG_TILE_LOADING_TIMEOUT;
                        message.arg1 = pos;
                        uiHandler.sendMessageDelayed(message,
                                15000L);

                        // The old index is saved before setCurrentIndex so the comparison shows
                        // whether the selection moved; only a change sets isSwitchingChannel.
                        lastClickIndex = currentIndex;
                        setCurrentIndex(pos);
                        if (lastClickIndex != currentIndex) {
                            isSwitchingChannel = true;
                        }
                        // 更改选中通道
                        selectedMonitor = monitorSlots.get(currentIndex);
                        onChannelSwitched(currentIndex);
                    }
                    break;
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":
                    String did = intent.getStringExtra("deviceId");
                    // Replies for any device other than the selected one are ignored.
                    if (selectedMonitor != null && did.equals(selectedMonitor.getDid())) {
                        String json = intent.getStringExtra("http");
                        String tag = intent.getStringExtra("tag");
                        // Tags containing & are dropped before any tag is compared.
                        if (tag.contains("&")) {
                            return;
                        }
                        // Light filling is queried in two steps, capability first and then the
                        // mode, each tagged with this fragment's name so the reply is routed back
                        // here.
                        if ("GET /System/DeviceCapFavLiveViewFragment".equals(tag)) {
                            lastPlayedIndex = selectedMonitor.getPosition();
                            // Only an HTTP 200 whose body sets both IntelligentNight and
                            // LightFilling leads to the mode query; every other outcome shows the
                            // unsupported toast.
                            if (200 == HttpResponseParser
                                    .parseStatusCode(json)) {
                                String body = HttpResponseParser.extractBody(json);
                                CAP_ALARM capAlarm = XmlConfigParser.parseCapAlarm(body);
                                if ((capAlarm != null) && capAlarm.IntelligentNight && capAlarm.LightFilling) {
                                    // 设备支持灯光显示
                                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(),
                                            "GET /Pictures/1/LightFillingMode",
                                            "GET /Pictures/1/LightFillingModeFavLiveViewFragment");
                                } else {
                                    // 设备不支持灯光显示
                                    ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                    AppHelper.dismissDialog(loadingDialog);
                                    // operationState goes back to 20, its initial value, before
                                    // the layout is refreshed.
                                    operationState = 20;
                                    updateLayoutForMode();
                                }
                            } else {
                                // 设备不支持灯光显示
                                ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                AppHelper.dismissDialog(loadingDialog);
                                operationState = 20;
                                updateLayoutForMode();
                            }
                        } else if ("GET /Pictures/1/LightFillingModeFavLiveViewFragment".equals(tag)) {
                            lastPlayedIndex = selectedMonitor.getPosition();
                            AppHelper.dismissDialog(loadingDialog);
                            try {
                                ircutConfig = XmlConfigParser
                                        .parseIrCut(HttpResponseParser.extractBody(json));
                                if (ircutConfig != null) {
                                    // currentUrl receives the mode string; Warning maps to tab 1,
                                    // AlwayLight to tab 2 and any other mode to tab 0.
                                    currentUrl = ircutConfig.Mode;
                                    if ("Warning".equals(ircutConfig.Mode)) {
                                        updateIrcutTabColors(1);
                                    } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                        updateIrcutTabColors(2);
                                    } else {
                                        updateIrcutTabColors(0);
                                    }
                                }
                            } catch (Exception e1) {
                                // Any exception while parsing is reported and handled like a
                                // device without light filling.
                                LogUtil.reportException(e1);
                                // 设备不支持灯光显示
                                ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                operationState = 20;
                                updateLayoutForMode();
                            }
                        } else if ("PUT /Pictures/1/LightFillingMode".equals(tag)) {
                            AppHelper.dismissDialog(loadingDialog);
                            String cml = HttpResponseParser.extractBody(json);
                            RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(cml);
                            // Success means statusCode "0" in the parsed body; otherwise the tabs
                            // revert to the mode last read into ircutConfig.
                            if (status != null && "0".equals(status.statusCode)) {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                if ("Warning".equals(ircutConfig.Mode)) {
                                    updateIrcutTabColors(1);
                                } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                    updateIrcutTabColors(2);
                                } else {
                                    updateIrcutTabColors(0);
                                }
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        } else if ("PUT /PTZ/1/Presets/Goto".equals(tag) ||
                                "PUT /PTZ/1/Presets/Set".equals(tag)) {
                            AppHelper.dismissDialog(loadingDialog);
                            String cml = HttpResponseParser.extractBody(json);
                            RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(cml);
                            // Goto and Set preset replies count as success only with both HTTP 200
                            // and statusCode "0".
                            if (200 == HttpResponseParser
                                    .parseStatusCode(json)
                                    && status != null
                                    && "0".equals(status.statusCode)) {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                            } else {
                                ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the fragment.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TILE_LOADING_TIMEOUT:
                    // 设置显示为连接失败
                    if (!pendingPositions.isEmpty()) {
                        int pos = msg.arg1;
                        MonitorInfo info = monitorSlots.get(pos);
                        if (info.isOffLine) {
                            monitorView.setViewVisibility(
                                    19000,
                                    View.VISIBLE, pos);
                            monitorView.setViewVisibility(
                                    16000,
                                    View.GONE, pos);
                        }
                        if (pendingPositions.contains(pos)) {
                            // indexOf finds where the value sits and remove(int) then removes that
                            // index; passing pos directly would remove by index, so with [3, 0]
                            // and pos 0 it would drop 3.
                            pendingPositions.remove(pendingPositions.indexOf(pos));
                        }
                    }
                    break;
                case MSG_SHOW_LOADING_DIALOG:
                    // 显示加载对话框
                    if (loadingDialog == null) {
                        loadingDialog = new Dialog(activity, R.style.CommonDialogStyle);
                        loadingDialog.setContentView(R.layout.dialog_layout);
                        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        loadingDialog.setCancelable(false);
                    }
                    loadingDialog.show();
                    uiHandler.sendEmptyMessageDelayed(
                            MSG_LOADING_TIMEOUT, 10000);
                    break;
                case MSG_LOADING_TIMEOUT:
                    // 请求超时
                    if (loadingDialog.isShowing()) {
                        ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                        AppHelper.dismissDialog(loadingDialog);
                    }
                    break;
                case MSG_STOP_STALLED_TILE:
                    // 停止该位置的监控
                    int position = msg.arg1;
                    // arg1 must be a valid index into monitorSlots, or get throws.
                    MonitorInfo monitorInfo = monitorSlots.get(position);
                    stopMonitor(monitorInfo);
                    break;
                case MSG_UPDATE_STATUS_TEXT:
                    int pos1 = msg.arg1;
                    // obj carries the text shown in kbText; arg1 is read but not applied.
                    String level = (String) msg.obj;
                    kbText.setText(level);
                    break;
                case MSG_HIDE_TILE_PROGRESS:
                    // arg1 is the slot position whose view 16000 is hidden.
                    monitorView.setViewVisibility(16000, View.GONE, msg.arg1);
                    break;
                case MSG_RESIZE_CONTAINER:
                    // 根据是否全屏重设monitorContainer的大小
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) monitorContainer.getLayoutParams();
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (isFullScreen) {
                        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        params.height = containerHeight;
                    }
                    monitorContainer.setLayoutParams(params);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Starts at 20 and is reset to 20 whenever light filling turns out unsupported.
     *
     * Starts at 20, and every reset writes 20 again. 30 is the state the rl button leaves PTZ from,
     * and 40 is checked on single tap.
     *
     * Starts at 20. updateLayoutForMode maps 10, 20, 30 and 40 to one panel set each; the PTZ
     * toggles switch between 30 and 20.
     *
     * 20 is the state that toggleRecording restores, calling updateLayoutForMode only when the
     * value differed.
     *
     * 20 is both the initial value and the value closePtzControlInFullScreen restores when it leaves
     * full-screen PTZ mode.
     *
     * 20 is the resting state; toggleQualityMode flips it to 10 and asks the device for its image
     * quality, and stopMonitor and closePtzControl put it back to 20.
     */
    private int operationState = 20;
    /**
     * When true, a successful quality change reopens the audio stream of the selected monitor.
     *
     * Cleared together with isAudioDecoding in releaseMonitors, after the audio stream and the
     * decoder for the selected device are closed.
     *
     * Set when toggleAudio opens a stream and never cleared in this code; muting only clears
     * isAudioDecoding, so selectChannel still moves the open stream after a mute.
     */
    private boolean audioActive = false;
    /** 画质图标（竖屏、横屏） */
    private ImageView qualityIcon, imageSignalSeven;
    /**
     * Indexed by slot position; positions from broadcasts and handler messages are looked up here.
     * 16 is only the initial capacity, not a limit.
     *
     * Capacity 16 covers the largest grid. currentIndex indexes into this list, and most buttons
     * check isMonitorPlaying(currentIndex) before touching it.
     *
     * Padded with placeholder MonitorInfo entries (empty did, channel -1) up to a whole number of
     * pages; updateVisibleMonitors skips slots whose did is empty, so placeholders never open a
     * stream.
     *
     * One entry per tile, including placeholders built as MonitorInfo("", -1, "", position). After
     * the nine and sixteen layouts its size is a whole multiple of the page size.
     *
     * One entry per grid slot; an empty slot has a did equal to "" and is skipped by the refresh
     * methods. The capacity 16 matches the largest grid, but the list starts empty.
     *
     * Initial capacity 16 matches the largest split, so a full sixteen-tile page never has to grow
     * the list.
     *
     * Indexed by grid position: page p owns slots 4p to 4p+3, and the code reads them with
     * get(index) without bounds checks, so the list must cover every slot of the pages in use.
     *
     * Monitors currently placed in the grid, indexed the same way as currentIndex and
     * audioChannelIndex; 16 is only the initial capacity.
     *
     * One entry per pane, where entry i sits at position i. The reset methods fill it with
     * pageSize placeholder slots built with channel -1.
     *
     * Indexed by pane position; bindMonitor calls monitorSlots.get(position), so an entry must
     * already exist at that index or it throws IndexOutOfBoundsException. The 16 is initial
     * capacity, not size.
     */
    // 需要显示的全部通道
    private ArrayList<MonitorInfo> monitorSlots = new ArrayList<MonitorInfo>(16);
    /**
     * 当前选中图像在monitorSlots中的Index
     *
     * Index into monitorSlots of the focused tile. It is passed to MonitorView and also used as
     * the snapshot channel on release.
     *
     * Index of the selected slot in monitorSlots; also used as an index into collectDevices.
     *
     * Selected slot; its page is currentIndex / 4, so slot 6 is on page 1.
     *
     * Absolute index of the selected slot across pages; turnPage steps it by ONE_PAGE_SIZE, so
     * currentIndex / 9 is the nine-window page number.
     *
     * Pane index that the talk gate checks and that bindMonitor copies into audioChannelIndex.
     */
    // 选择展示的通道
    private int currentIndex = 0;

    /*
     * Drives a live-view screen that plays favorite device channels in a 1, 4, 9 or 16 pane grid, in
     * both portrait and landscape. Gestures on the picture area pick a channel, switch between one
     * pane and the grid, or swipe. onClick routes every toolbar button through two switches. The first
     * one handles the favorite and PTZ buttons without throttling, and the second runs only after
     * ClickThrottle allows it. onActivityResult binds channels that another screen picked into
     * monitorSlots. All paths share selectedMonitor, currentIndex, monitorSlots, the two split-mode
     * fields, operationState and isRecording.
     */
  /** 分屏类型图标（竖屏、横屏） */
  private ImageView channelTypeIcon, imageFavIconTwo;
  /**
   * Scratch lists for refreshPageMonitors, cleared at the start of each pass. The first holds
   * visible slots that are not yet playing, and the next holds playing slots that are no longer
   * visible.
   */
  private ArrayList<MonitorInfo> monitorListFour;
  /**
   * Layout currently on screen. ONE means a single pane is shown even though splitMode still
   * records the grid. rl_channelType cycles it ONE→FOUR→NINE→HEX→ONE.
   *
   * The mode last handed to updateSplitIcons. The PTZ toggles read it, not splitMode, to pick the
   * single-view method on entry.
   *
   * Current split layout; TalkTouchListener uses it to give NVR devices a different talk channel
   * in ONE mode.
   */
  private SplitMode displaySplitMode;
  private LinearLayout layoutRootFourteen;
  private LinearLayout layoutRootTwentyNine;
  private TextView tv_name, tv_status, tv_tip;

  /**
   * Guards onVideoInit so the player setup runs only once per recording; cleared both on start
   * and in stopRecording.
   */
  private boolean isBusy = false;
  // 缩放
  /**
   * While true, setSplitMode refuses FOUR, NINE and HEX with a toast and leaves the layout
   * unchanged.
   */
  private boolean isZoomed = false;
  /**
   * Passed to toggleAudio as the current state when a sound button is pressed.
   */
  private boolean isAudioDecoding = false;
  /**
   * Source list that setupFourSplitViewWithAdd and setupHexSplitView append into monitorSlots
   * before padding.
   *
   * Holds every MonitorInfo built by buildMonitorList, which only appends to it.
   */
  // 缓存的全部通道
  private ArrayList<MonitorInfo> cachedMonitors = new ArrayList<>(16);
  // 拼屏数量
  /**
   * Starts at 4. The nine and sixteen layouts reset it to the padded slot count, for example 18
   * or 32, and every loop over tiles runs to it.
   *
   * Passed as the page size to every MonitorView "WithAdd" call below.
   *
   * Upper bound for currentIndex in switchPage and switchPageByMode; forward paging is clamped
   * to pageSize - 1.
   *
   * Number of slots in use; changePage treats pageSize / 4 as the page count, so 16 gives 4
   * pages.
   *
   * Total slot count that turnPage divides by ONE_PAGE_SIZE to get the page count; integer
   * division drops a partial last page, e.g. 18 / 9 allows pages 0 and 1.
   *
   * Panes per page: 4, 9 or 16. It is set only by the reset methods and closeMonitor, and it
   * divides currentIndex to get the page number.
   */
  private int pageSize = 4;
  /** 画面区域的单击、双击、滑动手势处理 */
  private TapGestureDetector.SimpleGestureListener gestureListener = new TapGestureDetector.SimpleGestureListener() {
    // Single tap selects the tapped pane. An empty did returns at once. In state 40, tapping a
    // pane other than lastPlayedIndex first resets the tab colors and state to 20. The switch then
    // goes through onChannelSwitched in the four-pane grid and selectChannel otherwise.
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      closePtzControlInFullScreen();
      if (TextUtils.isEmpty(selectedMonitor.getDid())) {
        return true;
      }
      if (operationState == 40 && selectedMonitor.getPosition() != lastPlayedIndex) {
        updateIrcutTabColors(0);
        operationState = 20;
        updateLayoutForMode();
      }
      if (displaySplitMode == SplitMode.FOUR) {
        onChannelSwitched(currentIndex);
      } else {
        selectChannel(currentIndex);
      }
      updateChannelTitle();
      restorePlayback();
      if (monitorSlots != null) {
        selectedMonitor.isPlaying();
      }

      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      super.onLongPress(e);
    }

    // Double tap toggles between one pane and the grid in splitMode. While digitally zoomed it is
    // forwarded to the monitor's own listener, and while isPTZCap is set it is ignored. For NINE
    // and HEX, leaving the grid goes through showSingleFromSplitWithAdd rather than showSingleWithAdd.
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      closePtzControlInFullScreen();
      if (TextUtils.isEmpty(selectedMonitor.getDid())) {
        return true;
      }
      if (isZoomed) {
        selectedMonitor.monitor.gestureListener.onDoubleTap(e);
        return true;
      }
      if (selectedMonitor.monitor.isPTZCap)// 正处于云台状态，不能弹出页面
      {
        return true;
      }
      if (splitMode == SplitMode.FOUR) {
        if (displaySplitMode == SplitMode.ONE)// 当前单通道显示，需要切回多通道
        {
          showFourSplitWithAdd();
        } else {
          showSingleWithAdd();
        }
      } else if (splitMode == SplitMode.NINE) {
        if (displaySplitMode == SplitMode.ONE)// 当前单通道显示，需要切回多通道
        {
          showNineSplitWithAdd();
        } else {
          showSingleFromSplitWithAdd();
        }
      } else if (splitMode == SplitMode.HEX) {
        if (displaySplitMode == SplitMode.ONE)// 当前单通道显示，需要切回多通道
        {
          showHexSplitWithAdd();
        } else {
          showSingleFromSplitWithAdd();
        }
      }
      restorePlayback();
      return true;
    }

    // Swipe handling and its return value come entirely from handleSwipe.
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return handleSwipe(e1, e2);
    }
  };

  /**
   * Clicks on control buttons in edit mode clear the favorite mark first, whenever
   * isNotControlButton is false for the id.
   */
  @Override
  public void onClick(View view) {
    int id = view.getId();
    if (isEditMode) {
      if (!isNotControlButton(id))
        setFavoriteSelected(false);
    }
    // Nothing in this first switch passes through ClickThrottle. The PTZ cases return right away,
    // while the favorite cases break and then reach the throttled switch, where no case matches
    // them.
    switch (id) {
      // Each PTZ checkbox maps to a tab: auto to 1, focal length or zoom to 2, focus to 3.
      // Pressing an already selected box sends 4 instead. Landscape uses selectPresetTab and
      // portrait uses selectQualityTab.
      case R.id.land_ptz_auto:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxFour.isSelected())
          selectPresetTab(1);
        else
          selectPresetTab(4);
        return;
      case R.id.land_ptz_focus:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxSix.isSelected())
          selectPresetTab(3);
        else
          selectPresetTab(4);
        return;
      case R.id.land_ptz_focal_length:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxFive.isSelected())
          selectPresetTab(2);
        else
          selectPresetTab(4);
        return;
      case R.id.ptz_auto:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxOne.isSelected())
          selectQualityTab(1);
        else
          selectQualityTab(4);
        return;
      case R.id.ptz_focus:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxThree.isSelected())
          selectQualityTab(3);
        else
          selectQualityTab(4);
        return;
      case R.id.ptz_zoom:
        if (!isMonitorPlaying(currentIndex)) return;
        if (!checkBoxTwo.isSelected())
          selectQualityTab(2);
        else
          selectQualityTab(4);
        return;
      case R.id.land_ll_favo: {
        // The two favorite buttons share this logic for landscape and portrait. For example, did
        // "A" with favorite name "home" removes lines starting "A&home", reloads the ids and
        // clears the mark. Cancel does nothing.
        if (isEditMode) {
          // 已收藏：弹出取消收藏确认
          new AlertDialog.Builder(activity)
              .setTitle(getString(R.string.device_mycollect_cancel_collect))
              .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  RecordFileWriter.removeLinesWithPrefix(activity, RecordFileWriter.favoriteFile, currentDid + "&" + favoriteName + "&");
                  loadFavoriteIds();
                  setFavoriteSelected(false);
                }
              })
              .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              }).show();
        } else {
          // 未收藏：弹出命名对话框
          showFavoriteDialog("");
        }
        break;
      }
      case R.id.ll_port_favo: {
        if (isEditMode) {
          // 已收藏：弹出取消收藏确认
          new AlertDialog.Builder(activity)
              .setTitle(getString(R.string.device_mycollect_cancel_collect))
              .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  RecordFileWriter.removeLinesWithPrefix(activity, RecordFileWriter.favoriteFile, currentDid + "&" + favoriteName + "&");
                  loadFavoriteIds();
                  setFavoriteSelected(false);
                }
              })
              .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              }).show();
        } else {
          // 未收藏：弹出命名对话框
          showFavoriteDialog("");
        }
        break;
      }
    }
    // Everything below is skipped when ClickThrottle reports a rapid repeat click.
    if (ClickThrottle.isRapidClick()) return;
    switch (id) {
      // 上半部分控制
      case R.id.land_iv_back:
      case R.id.iv_left_back:
        isActive = false;
        // The back press is sent to the activity's onKeyDown with a null event, so that handler
        // must not read the event.
        getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);// 模拟返回键
        break;
      case R.id.img_collect:
      case R.id.img_collect_land:
        showCancelCollectDialog();
        break;
      case R.id.ll_port_back:
      case R.id.land_ll_back:
        if (!isMonitorPlaying(currentIndex)) {
          return;
        }
        // IPC devices get a toast here instead of backToLiveView. The playback buttons below apply
        // the same rule.
        if (monitorSlots.get(currentIndex).getDeviceInfo().isIPC()) {
          ToastUtil.showToast(getContext(), getString(R.string.mirror_toast_unsupport));
          return;
        }
        backToLiveView();
        break;
      case R.id.land_rl_capture:
      case R.id.rl_capture: {
        // closePtzControl runs before the capability checks, so it happens even when the toast path
        // returns.
        closePtzControl();
        if (!hasVideo()) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_no_support));
          return;
        }
        if (isMonitorPlaying(currentIndex)) {
          MonitorInfo monitorInfo = selectedMonitor;
          // A snapshot is shown only once a YUV frame exists. It is converted to a bitmap of
          // m_width by m_height and passed on with the did, slot index and nickname.
          if (monitorInfo.monitor.m_yuvDatas != null) {
            showSnapshotResult(activity, monitorInfo.getDid(), currentIndex,
                Monitor.convertBitmap(monitorInfo.monitor.m_yuvDatas,
                    monitorInfo.monitor.m_width,
                    monitorInfo.monitor.m_height),
                monitorInfo.getNickName());
          }
        }
        break;
      }
      case R.id.land_rl_record:
      case R.id.rl_record: {
        closePtzControl();
        if (!hasVideo()) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_no_support));
          return;
        }
        if (!isMonitorPlaying(currentIndex)) {
          return;
        }
        if (!canRecord) {
          return;
        }
        // 3秒内重复点击录像不处理
        long currentClickTime = System.currentTimeMillis();
        long timeInterval = currentClickTime - lastClickTime;
        if (timeInterval > 0 && timeInterval < 3000) return;
        lastClickTime = currentClickTime;
        toggleRecording();
        break;
      }
      case R.id.land_rl_sound:
      case R.id.rl_sound: {
        closePtzControl();
        if (!hasVideo()) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_no_support));
          return;
        }
        // A missing DeviceInfo quietly does nothing. A device without audio gets a toast before
        // the playing check is even reached.
        DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
        if (deviceInfo == null) return;
        if (!deviceInfo.isAudio()) {
          ToastUtil.showToast(getActivity(), getResources().getString(R.string.str63));
          return;
        }
        if (!isMonitorPlaying(currentIndex)) return;
        toggleAudio(isAudioDecoding);
        break;
      }
      case R.id.land_rl_ptz:
      case R.id.rl_ptz: {
        if (!isMonitorPlaying(currentIndex)) {
          return;
        }
        // 支持云台
        if (currentDevice != null && !currentDevice.isSupporPermission("4")) {
          return;
        }
        if (id == R.id.rl_ptz) {
          togglePtzControl();
        } else {
          togglePtzControlInFullScreen();
        }
        break;
      }
      case R.id.ll_zoom_out:
      case R.id.land_ll_zoom_out:
        if (!isMonitorPlaying(currentIndex))
          return;
        // Digital zoom cannot be toggled while recording. Layout, quality and IR-cut changes have
        // the same guard.
        if (isRecording) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        toggleDigitalZoom();
        break;
      case R.id.land_rl_playback:
      case R.id.rl_playback:
        if (!isMonitorPlaying(currentIndex))
          return;
        // IPC 设备不支持回放
        if (monitorSlots.get(currentIndex).getDeviceInfo().isIPC()) {
          ToastUtil.showToast(getContext(), getString(R.string.mirror_toast_unsupport));
          return;
        }
        backToLiveView();
        break;
      case R.id.land_rl_channelType:
        if (isRecording) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        // Landscape layout picking resets the state to 20 and swaps the right-side control bars
        // for the split panel and bottomBar2.
        operationState = 20;
        updateLayoutForMode();
        channelTypePanel.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.GONE);
        fullScreenRightBar.setVisibility(View.GONE);
        bottomBar2.setVisibility(View.VISIBLE);
        break;
      case R.id.rl_channelType:
        if (isRecording) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        closePtzControl();
        // Each press moves to the next layout and sets the matching icon on both the portrait and
        // landscape images, so they stay in step.
        if (displaySplitMode == SplitMode.ONE) {
          setSplitMode(SplitMode.FOUR);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
        } else if (displaySplitMode == SplitMode.FOUR) {
          setSplitMode(SplitMode.NINE);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
        } else if (displaySplitMode == SplitMode.NINE) {
          setSplitMode(SplitMode.HEX);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
        } else if (displaySplitMode == SplitMode.HEX) {
          setSplitMode(SplitMode.ONE);
          channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
          imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
        }
        break;
      case R.id.land_btn_split_1:
        // Tapping the layout already on screen is a no-op, which avoids rebuilding the panes.
        if (displaySplitMode != SplitMode.ONE) {
          setSplitMode(SplitMode.ONE);
        }
        break;
      case R.id.land_btn_split_4:
        if (displaySplitMode != SplitMode.FOUR) {
          setSplitMode(SplitMode.FOUR);
        }
        break;
      case R.id.land_btn_split_9:
        if (displaySplitMode != SplitMode.NINE) {
          setSplitMode(SplitMode.NINE);
        }
        break;
      case R.id.land_btn_split_16:
        if (displaySplitMode != SplitMode.HEX) {
          setSplitMode(SplitMode.HEX);
        }
        break;
      case R.id.land_rl_quality:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (isRecording) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        // After opening the panel this case falls through into rl_quality, which checks playback
        // again and toggles the quality mode of the slot at currentIndex.
        channelTypePanel.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.GONE);
        fullScreenRightBar.setVisibility(View.GONE);
      case R.id.rl_quality:
        if (!isMonitorPlaying(currentIndex))
          return;
        toggleQualityMode(monitorSlots.get(currentIndex));
        break;
      case R.id.land_rl_ircut:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (isRecording) {
          ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
          return;
        }
        // This falls through into rl_ircut, the same way the landscape quality button does.
        channelTypePanel.setVisibility(View.VISIBLE);
        controlBar.setVisibility(View.GONE);
        fullScreenRightBar.setVisibility(View.GONE);
      case R.id.rl_ircut: {
        if (!isMonitorPlaying(currentIndex))
          return;
        String did = monitorSlots.get(currentIndex).getDid();
        // Dids with this prefix, and single-channel devices without isDoubleIrcut, get an
        // unsupported toast. A device not found in FList passes on as null to
        // requestDeviceCapability.
        if (did.startsWith("p6s---")) {
          ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
          return;
        }
        DeviceInfo devInfo = FList.getInstance().getDeviceInfoById(did);
        if (devInfo != null && devInfo.getChannelSize() == 1 && !devInfo.isDoubleIrcut) {
          ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
          return;
        }
        requestDeviceCapability(monitorSlots.get(currentIndex), devInfo);
        break;
      }
      case R.id.land_tv_ircut_normal:
      case R.id.tv_ircut_normal:
        // ircutConfig is dereferenced without a check, so it must already be set before these
        // buttons can be pressed. The previous Mode is saved into currentUrl before being
        // overwritten. Tabs 0, 1 and 2 match PowerSaving, Warning and AlwayLight.
        currentUrl = ircutConfig.Mode;
        ircutConfig.Mode = "PowerSaving";
        updateIrcutTabColors(0);
        applyIrCutConfig();
        break;
      case R.id.land_tv_ircut_color:
      case R.id.tv_ircut_color:
        currentUrl = ircutConfig.Mode;
        ircutConfig.Mode = "Warning";
        updateIrcutTabColors(1);
        applyIrCutConfig();
        break;
      case R.id.land_tv_ircut_intelli:
      case R.id.tv_ircut_intelli:
        currentUrl = ircutConfig.Mode;
        ircutConfig.Mode = "AlwayLight";
        updateIrcutTabColors(2);
        applyIrCutConfig();
        break;
      case R.id.rl_orientation:
        ((MainActivity) getActivity()).toggleOrientation();
        isActive = true;
        // dataReady flips on every press. The first press sets it and clears allowPortrait, the
        // next resets it and clears allowLandscape.
        if (!dataReady) {
          dataReady = true;
          allowPortrait = false;
        } else {
          dataReady = false;
          allowLandscape = false;
        }
        break;
      case R.id.tv_quality_high:
      case R.id.land_tv_quality_high:
        if (!isMonitorPlaying(currentIndex))
          return;
        // Quality 6 is HD, 1 is the distinct level and 5 is smooth. Pressing the level already in
        // use returns early. Only the HD path also recolors the tabs and calls
        // lowerFirstSixQuality before setQuality.
        if (selectedMonitor.getQuality() == 6)
          return;
        updateTabColors(6);
        lowerFirstSixQuality();
        setQuality(6);
        qualityIcon.setBackgroundResource(R.drawable.quality_hd);
        imageSignalSeven.setBackgroundResource(R.drawable.quality_hd);
        qualityPanel.setVisibility(View.GONE);
        closePtzControl();
        uiHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
        break;
      case R.id.tv_quality_mid:
      case R.id.land_tv_quality_mid:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (selectedMonitor.getQuality() == 1)
          return;
        setQuality(1);
        qualityIcon.setBackgroundResource(R.drawable.quality_distinct);
        imageSignalSeven.setBackgroundResource(R.drawable.quality_distinct);
        qualityPanel.setVisibility(View.GONE);
        closePtzControl();
        uiHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
        break;
      case R.id.tv_quality_low:
      case R.id.land_tv_quality_low:
        if (!isMonitorPlaying(currentIndex))
          return;
        if (selectedMonitor.getQuality() == 5)
          return;
        setQuality(5);
        qualityIcon.setBackgroundResource(R.drawable.quality_smooth);
        imageSignalSeven.setBackgroundResource(R.drawable.quality_smooth);
        qualityPanel.setVisibility(View.GONE);
        closePtzControl();
        uiHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
        break;
      case R.id.rl:
        // Taps on the picture background are ignored while either of the two root layouts is
        // shown. In state 30 the tap leaves PTZ: it clears isPtzActive and isPTZCap and returns
        // multi-channel devices to the grid in splitMode.
        if (layoutRootFourteen.getVisibility() == View.VISIBLE || layoutRootTwentyNine.getVisibility() == View.VISIBLE)
          return;
        closePtzControl();
        if (operationState == 30) {
          hideFirstToolbar();
          isPtzActive = false;
          operationState = 20;
          selectedMonitor.monitor.isPTZCap = false;
          if (selectedMonitor.getChannelSize() > 1) {
            if (splitMode == SplitMode.FOUR) {
              showFourSplitWithAdd();
            } else if (splitMode == SplitMode.NINE) {
              showNineSplitWithAdd();
            } else if (splitMode == SplitMode.HEX) {
              showHexSplitWithAdd();
            }
          }
          updateLayoutForMode();
        }
        break;
      default:
        break;
    }
  }

  /**
   * A hidden fragment ignores rotation. The four-pane grid uses the plain enter and exit methods,
   * while the other modes use their own variants. Message 14000 is posted to uiHandler on every
   * visible rotation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (hidden) return;
    int orientation = newConfig.orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if (splitMode == SplitMode.FOUR) {
        enterFullScreen();
      } else {
        enterFullScreenSwapped();
      }
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
      if (splitMode == SplitMode.FOUR) {
        exitFullScreen();
      } else {
        exitFullScreenByMode();
      }
    }
    uiHandler.sendEmptyMessage(MSG_RESIZE_CONTAINER);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (data == null) {
      return;
    }
    switch (requestCode) {
      // For a single picked channel, any other slot already playing the same did and channel is
      // closed and cleared first, so the channel never shows twice. For example, if slot 2 plays
      // device X channel 1 and the user picks X channel 1 for slot 0, slot 2 is emptied and slot 0
      // is bound.
      case REQUEST_SINGLE_CHANNEL:
        ChannelInfo channelInfo = (ChannelInfo) data.getExtras().get("singleInfo");
        String did = channelInfo.getDid();
        int channel = channelInfo.getChannel();
        int nChannelCount = monitorSlots.size();
        if (nChannelCount > 0) {
          for (int i = 0; i < nChannelCount; i++) {
            MonitorInfo monitorBean = monitorSlots.get(i);
            String strDid = monitorBean.getDid();
            int nChannel = monitorBean.getChannel();
            if (strDid != null && strDid.equals(did) && nChannel == channel) {
              closeMonitor(monitorBean, true);
              monitorBean.clear();
              monitorSlots.set(i, monitorBean);
              break;
            }
          }
        }
        if (did != null && did.length() > 0 && isEditMode)
          setFavoriteSelected(false);
        // 网络类型为2且尚未确认时，先弹出连接网络提示
        if (2 == channelPopup.getNetworkType()) {
          // The dialog cannot be dismissed by tapping outside it. OK binds the channel to
          // currentIndex and sets isLoaded, so later results skip the prompt. Cancel binds
          // nothing.
          if (!((MainActivity) activity).isLoaded) {
            new android.app.AlertDialog.Builder(activity)
                .setTitle(getString(R.string.common_connect_network_title))
                .setMessage(getString(R.string.common_connect_network_msg))
                .setPositiveButton(getString(R.string.common_ok),
                    (dialog, which) -> {
                      bindMonitor(currentIndex, did, channel, channelInfo.getName(), channelInfo.getNickName(),
                          channelInfo.getChannelSize());
                      ((MainActivity) activity).isLoaded = true;
                    })
                .setNegativeButton(getString(R.string.common_cancel),
                    (dialog, which) -> {
                    })
                .setCancelable(false)
                .show();
            return;
          }
        }
        bindMonitor(currentIndex, did, channel, channelInfo.getName(), channelInfo.getNickName(),
            channelInfo.getChannelSize());
        break;
      case REQUEST_CHANNEL_LIST:
        // The panes are reset only when monitorList has entries. The first channel's favoName then
        // decides the favorite mark, and an empty list leaves the mark unchanged.
        if (!monitorList.isEmpty())
        {
          if (splitMode == SplitMode.FOUR) {
            resetMonitors(false, false);
          } else {
            resetMonitorsForSplit(false, splitMode, false);
          }
        }
        List<ChannelInfo> channelInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
        if (channelInfos.size() > 0) {
          String temp = channelInfos.get(0).favoName;
          if (temp.length() > 0) {
            favoriteName = temp;
            setFavoriteSelected(true);
          } else {
            setFavoriteSelected(false);
          }
        }
        // 网络类型为2且尚未确认时，先弹出连接网络提示
        if (2 == channelPopup.getNetworkType()) {
          if (!((MainActivity) activity).isLoaded) {
            // The list is copied into a final local so the OK lambda can apply it after the dialog
            // closes.
            final List<ChannelInfo> _channelInfos = channelInfos;
            new android.app.AlertDialog.Builder(activity)
                .setTitle(getString(R.string.common_connect_network_title))
                .setMessage(getString(R.string.common_connect_network_msg))
                .setPositiveButton(getString(R.string.common_ok),
                    (dialog, which) -> {
                      applyChannelList(_channelInfos);
                      ((MainActivity) activity).isLoaded = true;
                    })
                .setNegativeButton(getString(R.string.common_cancel),
                    (dialog, which) -> {
                    })
                .setCancelable(false)
                .show();
            return;
          }
        }
        applyChannelList(channelInfos);
        break;
    }
  }

    /*
     * Runs a multi-window live video page for a saved collection of channels, laying tiles out in 4, 9
     * or 16-way split pages and keeping video streams open only for the page on screen.
     * onHiddenChanged drives the page: hiding records which slots were playing into the shared FList
     * list and saves them to preferences, while showing reads FList back and enables controls by
     * device capability. monitorSlots holds every tile, padded with empty placeholders, and
     * playingMonitors holds the tiles whose streams are open; updateVisibleMonitors reconciles the two
     * by diffing them. The setup methods rebuild the grid and attach a Monitor view to each slot, and
     * record status arrives through an AVMediaPlayer callback that is moved onto the UI thread.
     */
	private int currentPage = 0;
	private int screenLeft = 0;

	private ArrayList<MonitorInfo> monitorListFive; // 屏幕显示的通道列表
	private RelativeLayout bottomControlLayout;
	private LinearLayout bottomToolbar;
	private RelativeLayout bottomPanel2;

	/**
	 * Unregisters the listener and closes the stream for every playing tile before the lists are
	 * nulled, because afterwards no list is left to find those streams.
	 */
	@Override
	public void onDestroy() {
		if (resultReceiver != null) {
			getActivity().unregisterReceiver(resultReceiver);
		}
		orientationListener.disable();

		// Recording is stopped while its stream is still open.
		if (isRecording)
			stopRecording();

		if (playingMonitors != null && playingMonitors.size() > 0) {
			for (MonitorInfo mi : playingMonitors) {
				DevicesManage.getInstance().unregAVListener(mi.getDid(), mi.getChannel(), mi.monitor);
				DevicesManage.getInstance().closeVideoStream(mi.getDid(), Integer.toString(mi.getChannel()));
			}

		}

		if (null != refreshTimer) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		monitorSlots = null;
		monitorList = null;
		playingMonitors = null;
		visibleMonitors = null;
		monitorListFour = null;
		monitorListFive = null;

		// Pending handler work is dropped after the lists are nulled, so no queued message runs
		// against the null lists once the fragment is gone.
		uiHandler.removeCallbacksAndMessages(null);

		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean isHidden) {
		super.onHiddenChanged(isHidden);

		LogUtil.logDebug("vcLog", "favlive onHiddenChanged isHidden:"+isHidden );
		// Hide path: rebuilds the FList live-view list from the slots so the page can be restored
		// later.
		if (isHidden) { // 退出此页面

			orientationListener.disable();
			FList.getInstance().clearLiveViews();

			// Only saves when something is playing; the last ChannelInfo argument marks playing
			// slots true and assigned but stopped slots false, and placeholder slots with an empty
			// did are left out.
			if (playingMonitors.size() > 0) {
				for(MonitorInfo mi:monitorSlots){//monitor

					if(mi.isPlaying()){
						FList.getInstance().addLiveViewData(new ChannelInfo(mi.getDid(), mi.getChannel(), false, mi.getName(), mi.getNickName(), mi.getChannelSize(), true));
					}else if(!TextUtils.isEmpty(mi.getDid())){
						FList.getInstance().addLiveViewData(new ChannelInfo(mi.getDid(), mi.getChannel(), false, mi.getName(), mi.getNickName(), mi.getChannelSize(), false));
					}
				}

				currentPage = currentIndex;//记录小流位置

				if (FList.getInstance().getLiveViewsSize() > 0) {

					String perfPlayInformation = PreferenceListStore.serializeChannels(FList.getInstance().getLiveViewLists());
					if (perfPlayInformation!=null){
						// 保存
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("lastPlayInformation",perfPlayInformation);
						// Saves the grid size as a tile count: 4 for FOUR, 9 for NINE, and 16 for
						// anything else, including HEX.
						int lastInitViewCount = 16;
						if (splitMode == SplitMode.FOUR){
							lastInitViewCount = 4;
						}else if (splitMode == SplitMode.NINE){
							lastInitViewCount= 9;
						}
						editor.putInt("lastPlayInitMode",lastInitViewCount);
						// commit writes synchronously, so the saved layout is on disk before the
						// grid is reset below.
						editor.commit();
						// 保存 over
					}
				}
			}

			//spilt
			 isOneSplit = (displaySplitMode == SplitMode.ONE)?true:false;
			if(SplitMode.FOUR==splitMode){
			     resetMonitors(true,false);
			}else{
				resetMonitorsForSplit(true, splitMode,false);
			}
			//backlight
			activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			isMonitorVisible = isLandscape();

			if (!pendingPositions.isEmpty())
				pendingPositions.clear();

			uiHandler.removeCallbacksAndMessages(null);
		} else { // 进入此页面
			if (FList.getInstance().getLiveViewLists() == null
					|| FList.getInstance().getLiveViewLists().size() == 0){
				getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
				return;
			}

			AppHelper.keepScreenOn(activity);
			// Every capability check below uses this one device, the one owning the first listed
			// channel.
			currentDevice = FList.getInstance().getDeviceInfoById(FList.getInstance().getLiveViewLists().get(0).getDid());
			orientationListener.enable();
			((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
			// favo_name is consumed once: "NONE" clears the favourite selection, any other
			// non-empty value selects it and keeps the name, and the key is removed in both cases
			// so it is not applied again on the next show.
			String fav_name = prefs.getString("favo_name", null);
			if (fav_name != null && fav_name.equals("NONE")){
				setFavoriteSelected(false);
				prefs.edit().remove("favo_name").commit();
			}else if (fav_name != null && fav_name.length()>0) {
				setFavoriteSelected(true);
				favoriteName = fav_name;
				prefs.edit().remove("favo_name").commit();
			}

			// The same currentPage == 10 check also gates the replay in onResume.
			if (((MainActivity)activity).currentPage == 10) {
				restoreLiveViews();
			}

			isMonitorVisible = false;
			collectDevices = loadCollectDevices();

			// When handleCollectJump returns false, the window layout matching the current split mode
			// is restored and message 14000 is posted.
			if (!handleCollectJump()) {
				if(splitMode == SplitMode.FOUR){
					exitFullScreen();
				}else{
					exitFullScreenByMode();
				}
				uiHandler.sendEmptyMessage(MSG_RESIZE_CONTAINER);
			}

			// Consumes the static playback flags once. It finds the playing tile whose did and
			// channel match the playback, focuses its slot, then restores the split mode recorded
			// on hide: ONE if isOneSplit, otherwise displaySplitMode.
			if (PlayBackFragment.gotoLive) {
				PlayBackFragment.gotoLive = false;
				if (!TextUtils.isEmpty(PlayBackFragment.liveDid)) {
					for (int i = 0; i < playingMonitors.size(); i++) { // 显示到回放截图对应画面
						MonitorInfo rm = playingMonitors.get(i);
						if (PlayBackFragment.liveDid.equals(rm.getDid()) && PlayBackFragment.liveChannel == rm.getChannel()) {
							setCurrentIndex(rm.getPosition());
							selectedMonitor = monitorSlots.get(currentIndex);
							if(isOneSplit){
								setSplitMode(SplitMode.ONE);
								channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
								imageFavIconTwo.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
							}else{
								if(displaySplitMode == SplitMode.FOUR){
									showFourSplitWithAdd();
								}else if(displaySplitMode == SplitMode.NINE){
									showNineSplitWithAdd();
								}else{
									showHexSplitWithAdd();
								}
							}
							break;
						}
					}

					PlayBackFragment.liveDid = null;
				}
			}

			// A null selectedMonitor or device means there is nothing to show, so title, status
			// and control updates are skipped.
			if (selectedMonitor == null)
				return; // 无收藏
			if (currentDevice == null)
				return;
			titleText.setText(getContext().getString(R.string.device_list_my_collect));
			requestChannelStatus();
			// The IR-cut controls are enabled only for an IPC with isDoubleIrcut; the portrait and
			// landscape copies are toggled together so both orientations agree.
			if (currentDevice.isDoubleIrcut && currentDevice.isIPC()) {
				bottomBar.setEnabled(true);
				ircutIconLeft.setBackgroundResource(R.drawable.liveview_ircut);
				audioPanelRight.setEnabled(true);
				ircutIconRight.setBackgroundResource(R.drawable.liveview_ircut);
			} else {
				bottomBar.setEnabled(false);
				ircutIconLeft.setBackgroundResource(R.drawable.liveview_ircut_not);
				audioPanelRight.setEnabled(false);
				ircutIconRight.setBackgroundResource(R.drawable.liveview_ircut_not);
			}

			// Talk buttons follow the same rule, using isTwoWayAudio.
			if (currentDevice.isTwoWayAudio() && currentDevice.isIPC()) {
				talkButtonLeft.setEnabled(true);
				talkButtonRight.setEnabled(true);
			} else {
				talkButtonLeft.setEnabled(false);
				talkButtonRight.setEnabled(false);
			}
			// The requested orientation is locked to match isLandscape, so the full-screen state
			// and the activity orientation stay in step.
			if (isLandscape()) {
				enterFullScreen();
				((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				exitFullScreen();
				((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			updateChannelTitle();
			// 底层点击返回回到直播页面
			if (((MainActivity) getActivity()).pendingDevice) {
				((MainActivity) getActivity()).pendingDevice = false;
				handleBack();
				if (isLandscape()) {
					exitFullScreen();
					((MainActivity)getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}

		}

		// Set last so that onPause sees the state this call leaves behind.
		hidden = isHidden;
	}

	@Override
	public void onPause() {
		LogUtil.logDebug("vcLog", "favlive onPause() isHidden:"+hidden);

		// Monitors are released only while the page is visible; a hidden page skips the release.
		if (!hidden) {
			releaseMonitors();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();


		// Replays only on activity page 10, and only when reloadCollectList returns true.
		// resumeRefresh takes priority; otherwise isFromFavorites suppresses a single replay and
		// is then reset.
		if (((MainActivity) activity).currentPage == 10) {

			if (reloadCollectList()) {
				if (resumeRefresh) {
					resumeRefresh = false;
					handleBack();
				} else {
					if (isFromFavorites){
						isFromFavorites = false;
					} else{
						playAllMonitors();
					}
				}
			}
		}
	}

	// 按当前分屏模式计算本页要显示的通道，关闭移出页面的流，打开新进入页面的流
	private void updateVisibleMonitors() {

		// For example, currentIndex 13 gives pageIndex 1, so slots 9 to 17 are shown, cut short at
		// monitorSlots.size().
		if (splitMode == SplitMode.NINE) {
			int pageIndex = currentIndex / 9; // 当前页索引
			int loopEnd = (monitorSlots.size() > (pageIndex + 1) * 9 ? (pageIndex + 1) * 9 : monitorSlots.size());
			visibleMonitors.clear();
			for (int I = pageIndex * 9; I < loopEnd; I++) {
				if(!monitorSlots.get(I).getDid().equals("")){
					visibleMonitors.add(monitorSlots.get(I));
				}
			}
			// Reused as scratch: monitorListFour collects visible tiles not yet playing, to be
			// opened, and monitorListFive collects playing tiles that left the page, to be closed.
			monitorListFour.clear();
			monitorListFive.clear();

			for (MonitorInfo r : visibleMonitors) {
				if (!playingMonitors.contains(r)) {
					monitorListFour.add(r);
				}
			}

			for (MonitorInfo r : playingMonitors) {
				if (!visibleMonitors.contains(r)) {
					monitorListFive.add(r);
				}
			}

			// Streams that left the page are closed before new ones open, and playingMonitors is
			// updated after each step so it always matches the open streams.
			if (!monitorListFive.isEmpty()) {
				closeMonitorStreams(monitorListFive);
				playingMonitors.removeAll(monitorListFive);
			}
			if (!monitorListFour.isEmpty()) {
				playMonitors(monitorListFour);
				playingMonitors.addAll(monitorListFour);
			}
		}else if (splitMode == SplitMode.FOUR) {
			// For example, currentIndex 5 gives pageIndex 1, so slots 4 to 7 are shown.
			int pageIndex = currentIndex / 4; // 当前页索引
			int loopEnd = (monitorSlots.size() > (pageIndex + 1) * 4 ? (pageIndex + 1) * 4 : monitorSlots.size());
			visibleMonitors.clear();
			for (int I = pageIndex * 4; I < loopEnd; I++) {
				if(!monitorSlots.get(I).getDid().equals(""))
				visibleMonitors.add(monitorSlots.get(I));
			}
			monitorListFour.clear();
			monitorListFive.clear();

			for (MonitorInfo r : visibleMonitors) {
				if (!playingMonitors.contains(r)) {
					monitorListFour.add(r);
				}
			}

			for (MonitorInfo r : playingMonitors) {
				if (!visibleMonitors.contains(r)) {
					monitorListFive.add(r);
				}
			}

			if (!monitorListFive.isEmpty()) {
				closeMonitorStreams(monitorListFive);
				playingMonitors.removeAll(monitorListFive);
			}
			if (!monitorListFour.isEmpty()) {
				playMonitors(monitorListFour);
				playingMonitors.addAll(monitorListFour);
			}
		}else  if (splitMode == SplitMode.HEX) {
			// For example, currentIndex 20 gives pageIndex 1, so slots 16 to 31 are shown, cut
			// short at the list size.
			int pageIndex = currentIndex / 16; // 当前页索引
			int loopEnd = (monitorSlots.size() > (pageIndex + 1) * 16 ? (pageIndex + 1) * 16 : monitorSlots.size());
			visibleMonitors.clear();
			for (int I = pageIndex * 16; I < loopEnd; I++) {
				if(!monitorSlots.get(I).getDid().equals("")){
					visibleMonitors.add(monitorSlots.get(I));
				}
			}
			monitorListFour.clear();
			monitorListFive.clear();

			for (MonitorInfo r : visibleMonitors) {
				if (!playingMonitors.contains(r)) {
					monitorListFour.add(r);
				}
			}

			for (MonitorInfo r : playingMonitors) {
				if (!visibleMonitors.contains(r)) {
					monitorListFive.add(r);
				}
			}

			if (!monitorListFive.isEmpty()) {
				closeMonitorStreams(monitorListFive);
				playingMonitors.removeAll(monitorListFive);
			}
			if (!monitorListFour.isEmpty()) {
				playMonitors(monitorListFour);
				playingMonitors.addAll(monitorListFour);
			}
		}

		// Runs after the streams are reconciled, so newly opened streams are included.
		restoreCurrentQuality();
	}

	/**
	 * Each line of the favourites file is split on '&'; a line with more than two fields whose
	 * first field equals currentDid adds its second field once. For example, "D1&F2&x" with
	 * currentDid "D1" adds "F2", while "D1&F2" is ignored.
	 */
	private void loadFavoriteIds() {
		deviceNameList.clear();
		String strAll = RecordFileWriter.readAll(getActivity(), RecordFileWriter.favoriteFile); // 读取
		String[] str = strAll.split("\n");
		for (int i = 0; i < str.length; i++) {
			if (str[i].split("&").length > 2) {
				if (currentDid.equals(str[i].split("&")[0])) {
					String id = str[i].split("&")[1];
					if (!deviceNameList.contains(id)) {
						deviceNameList.add(id);
					}
				}
			}
		}
	}

	/**
	 * Returns an empty list, never null, when nothing is stored or when the JSON parse yields
	 * null.
	 */
	private List<CollectDevListInfo> loadCollectDevices() {
		List<CollectDevListInfo> devList = new ArrayList<>();
		String scopedString = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
		if (!TextUtils.isEmpty(scopedString)) {
			devList = JsonUtil.fromJson(scopedString, new TypeToken<List<CollectDevListInfo>>() {}.getType());
			if (null == devList)
				devList = new ArrayList<>();
		}
		return devList;
	}

	/**
	 * Looks up the platform's navigation_bar_height dimension by name in the android package and
	 * returns it in pixels.
	 */
	private int getNavigationBarHeight() {
		Resources resources = this.activity.getResources();
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		return resources.getDimensionPixelSize(resourceId);
	}

	/**
	 * Sets selectedMonitor from currentIndex first, so currentIndex must be a valid slot index and
	 * currentDevice must be non-null; the quality query goes to the selected slot's channel on
	 * currentDevice.
	 */
	private void requestChannelStatus() {
		selectedMonitor = monitorSlots.get(currentIndex);
		DevicesManage.getInstance().getDeviceImageQuality(currentDevice.getDid(), String.valueOf(selectedMonitor.getChannel()));
		DevicesManage.getInstance().cmd902(currentDevice.getDid(),
				"GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n",
				"GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n");
	}

	/**
	 * Trims monitorSlots back to monitorList's size, then pads it to a multiple of 4: 0 slots give
	 * 4, 5 give 8, 8 stay 8.
	 */
	private void setupFourSplitView() {
		monitorContainer.removeAllViews();
		monitorView = new MonitorView(activity);

		int count = this.monitorList.size();
		// Removes from the end, dropping slots past monitorList's length.
		while (count < monitorSlots.size() && monitorSlots.size() != count)
			monitorSlots.remove(count);
		count = monitorSlots.size();

		if (0 == count) {
			pageSize = 4;
			for (int i = 0; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		} else {
			pageSize = 4 * (count / 4 + ((count % 4 == 0) ? 0 : 1));
			for (int i = count; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		}
		List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);

		// Monitors are attached by index only when the view count matches the slot count;
		// otherwise the slots keep their previous monitor.
		if (monitors.size() == monitorSlots.size()) {
			for (int i = 0; i < pageSize; i++) {
				monitorSlots.get(i).monitor = monitors.get(i);
			}
		}
		bindMonitorTouch(monitors);
		splitMode = SplitMode.FOUR;
	}

	/**
	 * Appends cachedMonitors without clearing monitorSlots, so monitorSlots must be empty on entry
	 * for slot i to line up with monitors.get(i).
	 */
	private void setupFourSplitViewWithAdd() {
		monitorContainer.removeAllViews();
		monitorView = new MonitorView(activity);
		int count = cachedMonitors.size();
		if (0 == count) {
			pageSize = 4;

			for (int i = 0; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		} else {
			pageSize = 4 * (count / 4 + ((count % 4 == 0) ? 0 : 1));

			monitorSlots.addAll(cachedMonitors);
			for (int i = count; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));

		}


		// A failure while building views is reported and swallowed, so splitMode is still set to
		// FOUR and the add button is still wired.
		try{
		List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);
			if (monitors.size() == monitorSlots.size()) {
				int countMonitors = monitorList.size();
				for (int i = 0; i < pageSize; i++) {
					monitorSlots.get(i).monitor = monitors.get(i);
					// A monitorList entry shares the Monitor of the slot at the same index.
					if (i < countMonitors) {
						monitorList.get(i).monitor = monitors.get(i);
					}
				}
			}
			bindMonitorTouch(monitors);
		}catch (Exception e){
			LogUtil.reportException(e);
		}


		splitMode = SplitMode.FOUR;
		// splitMode was just set to FOUR, so this really compares against displaySplitMode.
		if(splitMode != displaySplitMode){
			displaySplitMode = SplitMode.FOUR;
			updateSplitIcons(SplitMode.FOUR);
		}

			//add button
			monitorView.viewMoreWithAdd(currentIndex, pageSize, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openChannelChooser();
				}
			});

	}

	/**
	 * Creates a native player handle whose callback handles only record status, moved onto the UI
	 * thread because it shows toasts and updates state.
	 */
	private void initMediaPlayerAndAudio() {
		mPlayerId = AVMediaPlayer.create();
		AVMediaPlayer.SetMsgCB(mPlayerId, new AVMPCallback() {
			@Override
			public void on_record_status(final long hPlayer, final String stateString, final int errorCode) {

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						switch (stateString) {
							// An opened event with a negative code is a failed start; -4 picks the
							// rec_time_not_enough message and any other negative code the generic
							// failure.
							case "opened":
								if (errorCode < 0) {
									if (errorCode == -4)
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_time_not_enough));
									else
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_fail));
									stopRecording(false);
									releaseAudioPlayer(hPlayer);
								}
								break;
							case "closed":
								// A non-negative close means success: 1000 and 1001 select the
								// video-change and audio-change messages, and the temp video is
								// saved to recordFileName and media-scanned.
								if (errorCode >= 0) {
									String doneMsg = getString(R.string.device_liveview_rec_done);
									if (errorCode == 1000)
										doneMsg = getString(R.string.device_liveview_rec_done_by_video_change);
									else if (errorCode == 1001)
										doneMsg = getString(R.string.device_liveview_rec_done_by_audio_change);
									ToastUtil.showToast(activity, doneMsg);
									DownloadStopper.moveRecordFile(StoragePaths.getInstance().getTempVideoPath(), recordFileName);
									new MediaScanner(getContext(), recordFileName);
								} else {
									if (errorCode == -4)
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_time_not_enough));
									else
										ToastUtil.showToast(getContext(), getString(R.string.device_liveview_rec_fail));
								}

								// Both close outcomes stop recording, reset the record state and
								// release the handle.
								DevicesManage.getInstance().stopRecordByCallback();
								stopRecording(false);
								releaseAudioPlayer(hPlayer);
								break;
						}
						LogUtil.logDebug("vcLog_ffmpeg_", " \n======== on_record_status ======== \nstatus_name:" + stateString + "\nresult:" + errorCode + "");
					}
				});

			}

			@Override
			public void on_snapshot(long obj, byte[] jpeg_addr, int length) {}

			@Override
			public void on_status_changed(long obj, String msg, int is_alive) {}

			@Override
			public void on_stream_end(long obj) {}

			@Override
			public void on_audio_media(long obj, int audio_info, int chan_cnt, int samp_rate, int aud_info, byte[] unused) {}

			@Override
			public void on_audio_reset(long obj, int audio_info, int chan_cnt, int samp_rate, int aud_info) {}

			@Override
			public void on_audio_data(long obj, byte[] buf, long pts, int length) {}

			@Override
			public void on_audio_decode(long obj, byte[][] bufs, int count, long pts, int format) {}

			@Override
			public void on_video_decode(long obj, byte[][] bufs, int length, long pts, int format) {}

			@Override
			public void on_video_media(long obj, int video_info, int width, int height, int pix_info, byte[] audio_info) {}

			@Override
			public void on_video_reset(long obj, int video_info, int width, int height, int pix_info) {}

			@Override
			public void on_video_data(long obj, byte[] buf, long pts, int length) {}

			@Override
			public void on_decode_end(long obj, int status) {}

		});
		// audioChannelIndex indexes monitorSlots, so selectedMonitor is expected to be the slot at
		// currentIndex, as requestChannelStatus sets it.
		audioActive = true;
		DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
		audioChannelIndex = currentIndex;

		DevicesManage.getInstance().closeAudioStream(monitorSlots.get(audioChannelIndex).getDid(), Integer.toString(monitorSlots.get(audioChannelIndex).getChannel()));
		audioActive = true;
		DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
		audioChannelIndex = currentIndex;
	}

	/**
	 * Appends cachedMonitors and pads to a multiple of 16: 20 cached tiles give pageSize 32, with
	 * placeholders at slots 20 to 31.
	 */
	private void setupHexSplitView() {
		monitorContainer.removeAllViews();
		monitorView = new MonitorView(activity);

		int count = cachedMonitors.size();
		if (0 == count) {
			pageSize = 16;

			for (int i = 0; i < pageSize; i++)
				monitorSlots.add(new MonitorInfo("", -1, "", i));
		} else {
			pageSize = 16 * (count / 16 + ((count % 16 == 0) ? 0 : 1));

			monitorSlots.addAll(cachedMonitors);

			for (int i = 0; i < pageSize; i++) {
				if (count <= i)
					monitorSlots.add(new MonitorInfo("", -1, "", i));
			}
		}

		List<Monitor> monitors = monitorView.createHexMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);

		// monitorList entries take the Monitor at their own index, which relies on monitorList
		// being no longer than the monitor list.
		if (monitors.size() == monitorSlots.size()) {
			for (int i = 0; i < pageSize; i++) {
				monitorSlots.get(i).monitor = monitors.get(i);
			}
			int countMonitors = monitorList.size();
			for (int i = 0; i < countMonitors; i++) {
				monitorList.get(i).monitor = monitors.get(i);
			}
		}
		bindMonitorTouch(monitors);

		splitMode = SplitMode.HEX;
		if(splitMode != displaySplitMode){
			displaySplitMode = SplitMode.HEX;
			updateSplitIcons(SplitMode.HEX);
		}
	}

    /*
     * Shows live video from several collected devices as a grid of tiles and drives the per-channel
     * controls around it: PTZ, digital zoom, IR-cut settings and fullscreen. A layout method first
     * trims monitorSlots to the length of monitorList and pads it with placeholder entries up to whole
     * pages. It then asks MonitorView to build the tile views and stores each returned Monitor on its
     * MonitorInfo. playAllMonitors registers listeners and opens streams for playingMonitors, and
     * releaseMonitors undoes this. The shared fields operationState, splitMode, isFullScreen and
     * isPtzActive decide which panels updateLayoutForMode and the fullscreen methods show.
     */
    private FrameLayout frameMonitorContainer;

    /**
     * May be null; every use checks for null before isShowing.
     *
     * Holds the open preset pad so the outer-area click and the dismiss listener can reach it. The
     * dismiss listener sets it back to null, and each call to showPtzPresetDialog replaces it with
     * a new window.
     */
    private PopupWindow popupMenu;


    /**
     * Builds the sixteen-tile grid. It trims monitorSlots to the length of monitorList, pads it to
     * whole pages of sixteen, then binds the views MonitorView creates to the slots by index.
     */
    private void layoutHexMonitors() {
        this.monitorContainer.removeAllViews();
        this.monitorView = new MonitorView(this.activity);
        int realSize = this.monitorList.size();
        // Removes the entry at index realSize until no more than realSize remain, so the real
        // entries at the front keep their positions.
        while (realSize < this.monitorSlots.size()) {
            if (this.monitorSlots.size() == realSize) {
                break;
            }
            this.monitorSlots.remove(realSize);
        }


        realSize = this.monitorSlots.size();
        int i;
        // With no entries, it fills exactly one page of sixteen placeholders at positions 0 to 15.
        if (realSize == 0) {
            this.pageSize = 16;
            i = 0;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // round up to whole pages of sixteen slots
            this.pageSize = (realSize / 16 + (realSize % 16 == 0 ? 0 : 1)) * 16;
            // Padding starts after the existing entries. For example, 20 entries give pageSize 32
            // and placeholders for positions 20 to 31.
            i = realSize;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        }
        List<Monitor> monitorLists = this.monitorView.createHexMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
        // Views are attached only when MonitorView returns one per slot; otherwise each
        // MonitorInfo keeps whatever monitor it already had.
        if (monitorLists.size() == this.monitorSlots.size()) {
            for (i = 0; i < this.pageSize; i++) {
                this.monitorSlots.get(i).monitor = monitorLists.get(i);
            }
        }
        bindMonitorTouch(monitorLists);
        // Only splitMode is updated here; displaySplitMode and updateSplitIcons are left alone, unlike in
        // layoutNineFromCache.
        this.splitMode = SplitMode.HEX;
    }

    /**
     * Builds the nine-tile grid from cachedMonitors. It appends them to monitorSlots without
     * trimming first, pads to whole pages of nine, and then switches the split mode if it changed.
     */
    private void layoutNineFromCache() {
        this.monitorContainer.removeAllViews();
        this.monitorView = new MonitorView(this.activity);
        int realSize = this.cachedMonitors.size();
        int i;
        if (realSize == 0) {
            this.pageSize = 9;
            i = 0;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // Rounds up to whole pages of nine. For example, 10 cached entries give (1 + 1) * 9 =
            // 18.
            this.pageSize = (realSize / 9 + (realSize % 9 == 0 ? 0 : 1)) * 9;
            this.monitorSlots.addAll(this.cachedMonitors);
            i = 0;
            while (i < this.pageSize) {
                // Indexes below the cached count are skipped, so with 10 cached entries
                // placeholders are added for positions 10 to 17 only.
                if (realSize <= i) {
                    this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                }
                i++;
            }
        }
        List<Monitor> monitorLists = this.monitorView.createNineMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
        if (monitorLists.size() == this.monitorSlots.size()) {
            for (i = 0; i < this.pageSize; i++) {
                this.monitorSlots.get(i).monitor = monitorLists.get(i);
            }
            // monitorList entries are also bound to the first views by index, so
            // monitorList.get(i) and slot i share one Monitor. A monitorList longer than the view
            // list would throw IndexOutOfBoundsException.
            realSize = this.monitorList.size();
            for (i = 0; i < realSize; i++) {
                this.monitorList.get(i).monitor = monitorLists.get(i);
            }
        }
        bindMonitorTouch(monitorLists);
        SplitMode splitMode = SplitMode.NINE;
        this.splitMode = splitMode;
        // updateSplitIcons runs only when the mode really changes, which keeps displaySplitMode equal to
        // the last mode passed to it.
        if (this.displaySplitMode != splitMode) {
            this.displaySplitMode = splitMode;
            updateSplitIcons(this.displaySplitMode);
        }
    }

    /**
     * Nine-tile counterpart of layoutHexMonitors. It trims monitorSlots to the length of
     * monitorList, pads it to whole pages of nine and binds the views by index.
     */
    private void layoutNineMonitors() {
        this.monitorContainer.removeAllViews();
        this.monitorView = new MonitorView(this.activity);
        int realSize = this.monitorList.size();
        while (realSize < this.monitorSlots.size()) {
            if (this.monitorSlots.size() == realSize) {
                break;
            }
            this.monitorSlots.remove(realSize);
        }


        realSize = this.monitorSlots.size();
        int i;
        if (realSize == 0) {
            this.pageSize = 9;
            i = 0;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // Rounds up to whole pages of nine. For example, 10 entries give pageSize 18, and
            // positions 10 to 17 get placeholders below.
            this.pageSize = (realSize / 9 + (realSize % 9 == 0 ? 0 : 1)) * 9;
            i = realSize;
            while (i < this.pageSize) {
                this.monitorSlots.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        }
        List<Monitor> monitorLists = this.monitorView.createNineMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
        if (monitorLists.size() == this.monitorSlots.size()) {
            for (i = 0; i < this.pageSize; i++) {
                this.monitorSlots.get(i).monitor = monitorLists.get(i);
            }
        }
        bindMonitorTouch(monitorLists);
        this.splitMode = SplitMode.NINE;
    }

    /**
     * Finds the first playing monitor whose quality is 6 and sets it to 5. It returns at once, so
     * one call changes at most one monitor.
     */
    private void lowerFirstSixQuality() {
        for (MonitorInfo monitor : this.playingMonitors) {
            if (monitor.getQuality() == 6) {
                setMonitorQuality(monitor, 5);
                return;
            }
        }
    }

    /**
     * Switches to fullscreen: it hides the portrait header, scroll area and title, shows the
     * fullscreen bars, and resizes the tiles for the current split mode. ONE and FOUR fall through
     * to the plain fullScreenView.
     */
    private void enterFullScreen() {
        this.bottomBar3.setVisibility(View.GONE);
        this.channelTitle.setVisibility(View.GONE);
        this.collectIcon.setVisibility(View.GONE);
        this.isFullScreen = true;
        MyApplication.setFullscreen(getActivity(),true);
        this.headerLayout.setVisibility(View.GONE);
        this.bottomScrollLayout.setVisibility(View.GONE);
        // closePtzControl runs here, and closePtzControlInFullScreen at the end. That call is
        // reached only when none of the PTZ branches returns early.
        closePtzControl();
        this.channelTypePanel.setVisibility(View.VISIBLE);
        this.controlBar.setVisibility(View.VISIBLE);
        this.fullScreenRightBar.setVisibility(View.VISIBLE);

        if (this.splitMode == SplitMode.HEX) {
            this.monitorView.fullScreenViewByHex(this.pageSize, this.isFullScreen);
        } else if (this.splitMode == SplitMode.NINE) {
            this.monitorView.fullScreenViewByNine(this.pageSize, this.isFullScreen);
        } else {
            this.monitorView.fullScreenView(this.pageSize, this.isFullScreen);
        }
        setMenuTouchEnabled(!this.isFullScreen);

        // The checks run in order and only the first match applies. The cruise panel wins over the
        // focus panel, which wins over an open popup; each is moved to its fullscreen counterpart
        // and its checkbox selected.
        if (this.isPtzActive) {
            this.landPtzPanel.setVisibility(View.VISIBLE);
            if (this.layoutRootFourteen.getVisibility() == View.VISIBLE) {
                this.layoutRootFourteen.setVisibility(View.GONE);
                this.cruisePanel.setVisibility(View.VISIBLE);
                this.checkBoxFive.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.bottomBarRight.getVisibility() == View.VISIBLE) {
                this.bottomBarRight.setVisibility(View.GONE);
                this.landPtzFocusOperateLayout.setVisibility(View.VISIBLE);
                this.checkBoxSix.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxFour.setSelected(true);
                hideFirstToolbar();
                return;
            }
        }
        closePtzControlInFullScreen();
    }

    /**
     * Same as enterFullScreen except for the resize: only NINE and HEX grids are resized, and ONE
     * or FOUR leave MonitorView as it was.
     */
    private void enterFullScreenSwapped() {
        this.bottomBar3.setVisibility(View.GONE);
        this.channelTitle.setVisibility(View.GONE);
        this.collectIcon.setVisibility(View.GONE);
        this.isFullScreen = true;
        MyApplication.setFullscreen(getActivity(),true);
        this.headerLayout.setVisibility(View.GONE);
        this.bottomScrollLayout.setVisibility(View.GONE);
        closePtzControl();
        this.channelTypePanel.setVisibility(View.VISIBLE);
        this.controlBar.setVisibility(View.VISIBLE);
        this.fullScreenRightBar.setVisibility(View.VISIBLE);

        if (this.splitMode == SplitMode.NINE) {
            this.monitorView.fullScreenViewByNine(this.pageSize, this.isFullScreen);
        } else if (this.splitMode == SplitMode.HEX) {
            this.monitorView.fullScreenViewByHex(this.pageSize, this.isFullScreen);
        }
        setMenuTouchEnabled(!this.isFullScreen);

        if (this.isPtzActive) {
            this.landPtzPanel.setVisibility(View.VISIBLE);
            if (this.layoutRootFourteen.getVisibility() == View.VISIBLE) {
                this.layoutRootFourteen.setVisibility(View.GONE);
                this.cruisePanel.setVisibility(View.VISIBLE);
                this.checkBoxFive.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.bottomBarRight.getVisibility() == View.VISIBLE) {
                this.bottomBarRight.setVisibility(View.GONE);
                this.landPtzFocusOperateLayout.setVisibility(View.VISIBLE);
                this.checkBoxSix.setSelected(true);
                hideFirstToolbar();
                return;
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxFour.setSelected(true);
                hideFirstToolbar();
                return;
            }
        }
        closePtzControlInFullScreen();
    }

    /**
     * Tears down playback in a fixed order: recording, then audio, then a snapshot of the focused
     * tile, then every video stream. The snapshot is taken before the streams close so the last
     * decoded frame is still held in m_yuvDatas.
     */
    private void releaseMonitors() {
        if (this.isRecording) {
            // stopRecording runs only if the monitor itself reports recording, but the flags, play
            // state and overlay view are reset either way.
            if (this.selectedMonitor.isRecording()) {
                stopRecording();
            }
            this.selectedMonitor.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            this.monitorView.setViewVisibility(18000, View.GONE, this.selectedMonitor.getPosition());
        }
        if (this.audioActive) {
            this.audioActive = false;
            DevicesManage.getInstance().closeAudioStream(this.selectedMonitor.getDid(), Integer.toString(this.selectedMonitor.getChannel()));
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioDecode(this.selectedMonitor.getDid());
            this.isAudioDecoding = false;
        }

        // The YUV frame is converted to a bitmap at the monitor's own width and height. It is
        // saved under the selected DID with currentIndex as the channel, not getChannel().
        if (isMonitorPlaying(this.currentIndex) && this.selectedMonitor.monitor.m_yuvDatas != null) {
            FragmentActivity activity = getActivity();
            String did = this.selectedMonitor.getDid();
            int channel = this.currentIndex;
            Monitor monitor = this.selectedMonitor.monitor;
            saveDeviceSnapshot(activity, did, channel, Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height),
                    this.selectedMonitor.getNickName());
        }

        for (MonitorInfo monitorInfo : this.playingMonitors) {
            String did = monitorInfo.getDid();
            int channel = monitorInfo.getChannel();
            // The listener is removed before the stream is closed, and the tile is then painted
            // with blankBitmap so it stops showing the last frame.
            DevicesManage.getInstance().unregAVListener(did, channel, monitorInfo.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            monitorInfo.monitor.updateMoreVFrame(did, channel, blankBitmap);
        }

    }

    /**
     * Starts every tile in playingMonitors that has a Monitor with a non-empty DID; tiles without
     * one are skipped. Offline tiles go through restoreMonitor instead of opening a stream.
     */
    private void playAllMonitors() {
        for (MonitorInfo monitorInfo : this.playingMonitors) {
            Monitor monitor = monitorInfo.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                if (monitorInfo.isOffLine) {
                    restoreMonitor(monitorInfo);
                } else {
                    // Two overlay views on the tile are swapped at its position before the stream
                    // starts.
                    this.monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
                    this.monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
                    monitorInfo.setPlaying(true);
                    // The AV listener is registered before the stream is requested, and the stream
                    // is opened at the tile's stored quality.
                    DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                    openVideoStreamAsync(monitorInfo.getDid(), Integer.toString(monitorInfo.getChannel()), monitorInfo.getQuality());
                }
            }
        }
    }

    /**
     * Builds the four-tile grid only while the first slot has no Monitor yet, so later calls do
     * nothing. Unlike the other layouts, it reuses the existing monitorView and does not clear the
     * container. It needs at least pageSize slots and views, or the binding loop throws
     * IndexOutOfBoundsException.
     */
    private void layoutFourMonitors() {
        if (!this.monitorSlots.isEmpty() && this.monitorSlots.get(0).monitor == null) {
            List<Monitor> monitorLists = this.monitorView.createFourMonitor(this.monitorContainer, this.monitorSlots, this.currentIndex, this.pageSize);
            for (int i = 0; i < this.pageSize; i++) {
                this.monitorSlots.get(i).monitor = monitorLists.get(i);
            }
            bindMonitorTouch(monitorLists);
        }
    }

    /**
     * Returns to portrait: it restores the header, title and scroll area and re-applies the panels
     * for operationState through updateLayoutForMode. It always uses the plain fullScreenView,
     * whatever the split mode.
     */
    private void exitFullScreen() {
        this.bottomBar3.setVisibility(View.VISIBLE);
        this.channelTitle.setVisibility(View.VISIBLE);
        this.collectIcon.setVisibility(View.VISIBLE);
        this.isFullScreen = false;
         MyApplication.setFullscreen(getActivity(),false);
        this.headerLayout.setVisibility(View.VISIBLE);
        this.bottomScrollLayout.setVisibility(View.VISIBLE);
        this.frameMonitorContainer.setVisibility(View.VISIBLE);

        updateLayoutForMode();
        this.channelTypePanel.setVisibility(View.GONE);
        this.controlBar.setVisibility(View.GONE);
        this.fullScreenRightBar.setVisibility(View.GONE);

        this.monitorView.fullScreenView(this.pageSize, this.isFullScreen);
        setMenuTouchEnabled(!this.isFullScreen);

        // Mirror of the mapping in enterFullScreen. The cruise panel goes back to
        // layoutRootFourteen with checkBoxTwo, the focus panel to bottomBarRight with
        // checkBoxThree, and an open popup selects checkBoxOne.
        if (this.isPtzActive) {
            this.firstPanel.setVisibility(View.VISIBLE);
            if (this.cruisePanel.getVisibility() == View.VISIBLE) {
                this.cruisePanel.setVisibility(View.GONE);
                this.layoutRootFourteen.setVisibility(View.VISIBLE);
                this.checkBoxTwo.setSelected(true);
                hideSecondToolbar();
            } else if (this.landPtzFocusOperateLayout.getVisibility() == View.VISIBLE) {
                this.landPtzFocusOperateLayout.setVisibility(View.GONE);
                this.bottomBarRight.setVisibility(View.VISIBLE);
                this.checkBoxThree.setSelected(true);
                hideSecondToolbar();
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxOne.setSelected(true);
                hideSecondToolbar();
            }
        }
    }

    /**
     * Like exitFullScreen, but NINE and HEX grids are resized with their own call before the plain
     * fullScreenView. updateLayoutForMode is not called and frameMonitorContainer is not forced
     * visible.
     */
    private void exitFullScreenByMode() {
        this.bottomBar3.setVisibility(View.VISIBLE);
        this.channelTitle.setVisibility(View.VISIBLE);
        this.collectIcon.setVisibility(View.VISIBLE);
        this.isFullScreen = false;
        MyApplication.setFullscreen(getActivity(),false);
        this.headerLayout.setVisibility(View.VISIBLE);
        this.bottomScrollLayout.setVisibility(View.VISIBLE);
        closePtzControl();
        this.channelTypePanel.setVisibility(View.GONE);
        this.controlBar.setVisibility(View.GONE);
        this.fullScreenRightBar.setVisibility(View.GONE);

        if (this.splitMode == SplitMode.NINE) {
            this.monitorView.fullScreenViewByNine(this.pageSize, this.isFullScreen);
        } else if (this.splitMode == SplitMode.HEX) {
            this.monitorView.fullScreenViewByHex(this.pageSize, this.isFullScreen);
        }
        this.monitorView.fullScreenView(this.pageSize, this.isFullScreen);
        setMenuTouchEnabled(!this.isFullScreen);

        if (this.isPtzActive) {
            this.firstPanel.setVisibility(View.VISIBLE);
            if (this.cruisePanel.getVisibility() == View.VISIBLE) {
                this.cruisePanel.setVisibility(View.GONE);
                this.layoutRootFourteen.setVisibility(View.VISIBLE);
                this.checkBoxTwo.setSelected(true);
                hideSecondToolbar();
            } else if (this.landPtzFocusOperateLayout.getVisibility() == View.VISIBLE) {
                this.landPtzFocusOperateLayout.setVisibility(View.GONE);
                this.bottomBarRight.setVisibility(View.VISIBLE);
                this.checkBoxThree.setSelected(true);
                hideSecondToolbar();
            } else if (this.popupMenu != null && this.popupMenu.isShowing()) {
                this.checkBoxOne.setSelected(true);
                hideSecondToolbar();
            }
        }
    }

    /**
     * Acts only in state 10. A playing selected monitor gets its quality tab re-highlighted;
     * otherwise the state falls back to 20 and the panels are re-laid out.
     */
    private void restorePlayback() {
        if (this.operationState == 10) {
            if (this.selectedMonitor.isPlaying()) {
                updateTabColors(this.selectedMonitor.getQuality());
            } else {
                this.operationState = 20;
                updateLayoutForMode();
            }
        }
    }

    /**
     * Reads the slot at currentIndex instead of selectedMonitor and has no fallback. currentIndex
     * must be a valid index into monitorSlots.
     */
    private void restoreCurrentQuality() {
        if (this.operationState == 10 && this.monitorSlots.get(this.currentIndex).isPlaying()) {
            updateTabColors(this.monitorSlots.get(this.currentIndex).getQuality());
        }
    }

    /**
     * Subscribes resultReceiver on the hosting activity to authentication, stream, quality,
     * recording, connectivity, device-state, config and PTZ broadcasts. getActivity() must be
     * non-null, and the receiver has to be unregistered from the same activity later.
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welteren.gcd10000.RET_AUTH");
        filter.addAction("com.welteren.gcd10000.RET_OPENSTREAM");
        filter.addAction("com.welteren.gcd10000.RET_GET_DEVICEQUALITY");
        filter.addAction("com.welteren.gcd10000.RET_SET_DEVICEQUALITY");
        filter.addAction("MonitorView_RECORD_DEVICE_SUCCESS");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.welteren.gcd10000.GET_DEVICES_STATE");
        filter.addAction("com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_NORMAL");
        filter.addAction("com.welteren.gcd10000.RET_PTZ_PRESET");
        getActivity().registerReceiver(this.resultReceiver, filter);
    }

    /**
     * Maps operationState to one panel set. 10 shows layoutRootTwentyNine and bottomBarLayout with
     * mute selected; 30 shows bottomToolbar and bottomPanel and marks PTZ capable; 40 shows
     * bottomBarLeft and landIrcutChangeLayout with audio selected; 20 hides them all. Any other
     * value changes nothing.
     */
    private void updateLayoutForMode() {
        switch (this.operationState) {
            case STATE_QUALITY_PANEL:
                this.layoutRootTwentyNine.setVisibility(View.VISIBLE);
                // In landscape PTZ control is closed with closePtzControl; in portrait the monitor
                // frame is made visible instead.
                if (isLandscape()) {
                    closePtzControl();
                } else {
                    this.frameMonitorContainer.setVisibility(View.VISIBLE);
                }
                this.bottomToolbar.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.GONE);
                this.bottomBarLayout.setVisibility(View.VISIBLE);
                this.bottomBar2.setVisibility(View.GONE);
                this.bottomPanel.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.GONE);
                setPtzSelected(false);
                setMuteSelected(true);
                setAudioSelected(false);
                return;
            case STATE_NORMAL:
                this.layoutRootTwentyNine.setVisibility(View.GONE);
                this.bottomToolbar.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.GONE);
                closePtzControl();
                this.bottomBarLayout.setVisibility(View.GONE);
                this.bottomBar2.setVisibility(View.GONE);
                this.bottomPanel.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.GONE);
                setPtzSelected(false);
                setMuteSelected(false);
                setAudioSelected(false);
                return;
            case STATE_PTZ:
                this.bottomToolbar.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    closePtzControl();
                } else {
                    this.frameMonitorContainer.setVisibility(View.VISIBLE);
                }
                this.layoutRootTwentyNine.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.GONE);
                this.bottomPanel.setVisibility(View.VISIBLE);
                this.bottomBarLayout.setVisibility(View.GONE);
                this.bottomBar2.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.GONE);
                setPtzSelected(true);
                setMuteSelected(false);
                setAudioSelected(false);
                return;
            case STATE_LIGHT_FILLING:
                this.bottomToolbar.setVisibility(View.GONE);
                this.layoutRootTwentyNine.setVisibility(View.GONE);
                this.bottomBarLeft.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    closePtzControl();
                } else {
                    this.frameMonitorContainer.setVisibility(View.VISIBLE);
                }
                this.bottomPanel.setVisibility(View.GONE);
                this.bottomBarLayout.setVisibility(View.GONE);
                this.bottomBar2.setVisibility(View.GONE);
                this.landIrcutChangeLayout.setVisibility(View.VISIBLE);
                setPtzSelected(false);
                setMuteSelected(false);
                setAudioSelected(true);
                return;
            default:
                return;
        }
    }

    /**
     * Toggles PTZ outside fullscreen. Recording blocks it, and an active digital zoom is turned
     * off first because the two share the single-tile view. The layout is always refreshed at the
     * end.
     */
    private void togglePtzControl() {
        if (this.isRecording) {
            ToastUtil.showToast(this.activity, getString(R.string.device_liveview_recording));
            return;
        }
        if (this.isZoomed) {
            this.selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        // Entering picks the single-view method by displaySplitMode, but leaving restores the grid by
        // splitMode. The grid comes back only when the device has more than one channel.
        if (this.operationState != 30) {
            this.operationState = 30;
            if (this.displaySplitMode == SplitMode.FOUR) {
                showSingleWithAdd();
            } else {
                showSingleFromSplitWithAdd();
            }
            this.selectedMonitor.monitor.isPTZCap = true;
            this.isPtzActive = true;
            selectPresetTab(4);
        } else {
            hideFirstToolbar();
            this.isPtzActive = false;
            this.operationState = 20;
            this.selectedMonitor.monitor.isPTZCap = false;
            if (this.selectedMonitor.getChannelSize() > 1) {
                if (this.splitMode == SplitMode.FOUR) {
                    showFourSplitWithAdd();
                } else if (this.splitMode == SplitMode.NINE) {
                    showNineSplitWithAdd();
                } else if (this.splitMode == SplitMode.HEX) {
                    showHexSplitWithAdd();
                }
            }
        }
        updateLayoutForMode();
    }

    /**
     * Fullscreen variant of togglePtzControl. It shows channelTypePanel and hides the control and
     * right bars. On entry only FOUR or NINE in displaySplitMode switch to a single view, and on exit
     * the grid is restored whatever the channel count.
     */
    private void togglePtzControlInFullScreen() {
        if (this.isRecording) {
            ToastUtil.showToast(this.activity, getString(R.string.device_liveview_recording));
            return;
        }
        this.channelTypePanel.setVisibility(View.VISIBLE);
        this.controlBar.setVisibility(View.GONE);
        this.fullScreenRightBar.setVisibility(View.GONE);
        if (this.isZoomed) {
            this.selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if (this.operationState != 30) {
            this.operationState = 30;
            if (this.displaySplitMode == SplitMode.FOUR) {
                showSingleWithAdd();
            } else if (this.displaySplitMode == SplitMode.NINE) {
                showSingleFromSplitWithAdd();
            }
            this.selectedMonitor.monitor.isPTZCap = true;
            this.isPtzActive = true;
            selectQualityTab(4);
        } else {
            this.operationState = 20;
            hideSecondToolbar();
            this.isPtzActive = false;
            this.selectedMonitor.monitor.isPTZCap = false;
            if (this.splitMode == SplitMode.FOUR) {
                showFourSplitWithAdd();
            } else if (this.splitMode == SplitMode.NINE) {
                showNineSplitWithAdd();
            } else if (this.splitMode == SplitMode.HEX) {
                showHexSplitWithAdd();
            }
        }
        updateLayoutForMode();
    }

    /**
     * Turns digital zoom off when it is on, and otherwise on. Turning it off zooms out and
     * restores the grid unless PTZ is active, since PTZ needs the single view. Turning it on shows
     * the focused tile alone and enables zoom on its Monitor.
     */
    private void toggleDigitalZoom() {
        if (this.isZoomed) {
            this.selectedMonitor.monitor.setZoomOut();
            setSettingsSelected(false);
            this.isZoomed = false;
            if (!this.isPtzActive) {
                if (this.splitMode == SplitMode.FOUR) {
                    showFourSplitWithAdd();
                } else if (this.splitMode == SplitMode.NINE) {
                    showNineSplitWithAdd();
                } else if (this.splitMode == SplitMode.HEX) {
                    showHexSplitWithAdd();
                }
            }
            this.titleText.setText(R.string.device_liveview);
            return;
        }

        // FOUR uses its own single-view method; every other split mode goes through
        // showSingleFromSplitWithAdd.
        if (this.splitMode == SplitMode.FOUR) {
            showSingleWithAdd();
        } else {
            showSingleFromSplitWithAdd();
        }

        this.selectedMonitor.monitor.support_zoom = true;
        setSettingsSelected(true);
        this.isZoomed = true;
        this.titleText.setText(R.string.device_liveview_digital_zoom);
    }

    /**
     * Serialises the whole collectDevices list with JsonUtil and stores it under one preference
     * key, replacing the previous value each time.
     */
    private void saveCollectDevList() {
        String str = JsonUtil.toJson(this.collectDevices, 1);
        UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", str);
    }

    /**
     * Sends ircutConfig to the selected device as a text request: a request line, a blank line
     * (CRLF CRLF), then the XML body. It does nothing when no config is loaded.
     */
    private void applyIrCutConfig() {
        if (this.ircutConfig == null) {
            return;
        }
        // Any pending message 140 is removed and message 130 is queued on uiHandler before the
        // command goes out.
        this.uiHandler.removeMessages(MSG_LOADING_TIMEOUT);
        this.uiHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);

        // A blank or "0" Sensitivity becomes "25", and the same rule turns SwitchTime into "3". A
        // null field is left null.
        if(ircutConfig.Sensitivity!=null) {
            if (ircutConfig.Sensitivity.length() == 0 || ircutConfig.Sensitivity.equals("0")) {
                ircutConfig.Sensitivity = "25";
            }
        }
        if(ircutConfig.SwitchTime!=null) {
            if (ircutConfig.SwitchTime.length() == 0 || ircutConfig.SwitchTime.equals("0")) {
                ircutConfig.SwitchTime = "3";
            }
        }

        // A single-channel device gets the LightFillingMode path. Otherwise the path uses a
        // channel number one higher than the slot's channel, so channel 2 becomes
        // "/Images/3/IrCutFilter".
        if (this.monitorSlots.get(this.currentIndex).getChannelSize() == 1) {
            String putUrl = "PUT /Pictures/1/LightFillingMode\r\n\r\n";
            DevicesManage.getInstance().cmd902(this.selectedMonitor.getDid(), putUrl + PutXMLString.getIrcutXML(this.ircutConfig), "PUT /Pictures/1/LightFillingMode");
            return;
        }
        int chaneel = this.monitorSlots.get(this.currentIndex).getChannel();
        String putUrl = "PUT /Images/" + (chaneel + 1) + "/IrCutFilter\r\n\r\n";
        DevicesManage.getInstance().cmd902(this.selectedMonitor.getDid(), putUrl + PutXMLString.getIrcutXML(this.ircutConfig), "PUT /Pictures/1/LightFillingMode");
    }

    /*
     * Drives the live-view screen for a saved channel. It wires the many portrait and landscape
     * controls to the fragment and to two touch listeners, asks the user to confirm removing the saved
     * entry, opens a channel chooser, and shows a numeric pad for storing or recalling a camera PTZ
     * preset. The preset pad is a PopupWindow built fresh on each call. Its digits are kept in a local
     * StringBuffer, capped at 256, and sent through the DevicesManage singleton as a one-based channel
     * and a preset index one less than the entered number. currentDevice picks which command form is
     * sent and selectedMonitor supplies the device id and channel, so both must be set before the pad
     * buttons are pressed.
     */
    private RelativeLayout layoutRootTwentyFour, layoutRootTwentyFive;
    private RelativeLayout layoutFavItemOne;
    private ImageView imageSignalFive;
    private LinearLayout layoutL2;
    private RelativeLayout layoutQ2Top;
    private LinearLayout layoutN2;
    private RelativeLayout audioPanel2;
    RelativeLayout plusFocusButton, plusButton, ptzTouchPadFour;

    /**
     * One instance is shared by the four PTZ pads and the four icon buttons, so the same object
     * receives touches from all eight views.
     */
    PtzTouchListener ptzTouchListener;

    /**
     * Every view field used here is dereferenced without a null check. All of them must already be
     * assigned from the layout before this runs, or it throws NullPointerException at the first
     * missing view.
     */
    private void bindClickListeners() {
        collectIcon.setOnClickListener(this);
        collectIconBottom.setOnClickListener(this);
        bottomBarLayout.setOnClickListener(this);
        fullScreenRightBar.setOnClickListener(this);
        layoutQ2Top.setOnClickListener(this);
        bottomPanel2.setOnClickListener(this);
        backButton.setOnClickListener(this);
        lowQualityText.setOnClickListener(this);
        hintText.setOnClickListener(this);
        statusText.setOnClickListener(this);
        ircutNormalText.setOnClickListener(this);
        ircutColorText.setOnClickListener(this);
        ircutIntelliText.setOnClickListener(this);
        landIrcutNormalText.setOnClickListener(this);
        landIrcutColorText.setOnClickListener(this);
        landIrcutIntelliText.setOnClickListener(this);
        imageSignalFive.setOnClickListener(this);
        channelTypeLayout.setOnClickListener(this);
        landChannelTypeLayout.setOnClickListener(this);
        hintText2.setOnClickListener(this);
        nameText.setOnClickListener(this);
        landLowQualityText.setOnClickListener(this);
        landMidQualityText.setOnClickListener(this);
        landHighQualityText.setOnClickListener(this);
        checkBoxOne.setOnClickListener(this);
        checkBoxTwo.setOnClickListener(this);
        checkBoxThree.setOnClickListener(this);
        checkBoxFour.setOnClickListener(this);
        checkBoxFive.setOnClickListener(this);
        checkBoxSix.setOnClickListener(this);
        landSplitNineText.setOnClickListener(this);
        hexSplitLabel.setOnClickListener(this);
        // ptz 控制
        ptzTouchListener = new PtzTouchListener();
        // These eight views take touch events rather than clicks, so the listener sees each press
        // and release. All of them go to the single ptzTouchListener created just above.
        plusButton.setOnTouchListener(ptzTouchListener);
        ptzTouchPadTwo.setOnTouchListener(ptzTouchListener);
        plusFocusButton.setOnTouchListener(ptzTouchListener);
        ptzTouchPadFour.setOnTouchListener(ptzTouchListener);
        imageMuteIcon.setOnTouchListener(ptzTouchListener);
        imageSoundIcon.setOnTouchListener(ptzTouchListener);
        imageTalkIcon.setOnTouchListener(ptzTouchListener);
        imageSnapIcon.setOnTouchListener(ptzTouchListener);
        // A single TalkTouchListener serves both talk buttons, and each button gets it as its
        // click and touch listener at once. It is a local variable, so only those registrations
        // keep it alive.
        TalkTouchListener presetPadListener = new TalkTouchListener();

        captureLayout.setOnClickListener(this);
        layoutFavItemOne.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        layoutRootTwentyFour.setOnClickListener(this);
        topBar.setOnClickListener(this);
        audioPanel.setOnClickListener(this);
        layoutRootTwentyFive.setOnClickListener(this);
        talkButtonLeft.setOnClickListener(presetPadListener);
        talkButtonLeft.setOnTouchListener(presetPadListener);
        layoutL2.setOnClickListener(this);
        favoriteIconLeft.setOnClickListener(this);
        audioPanel2.setOnClickListener(this);
        layoutN2.setOnClickListener(this);
        landCaptureLayout.setOnClickListener(this);
        landRecordLayout.setOnClickListener(this);
        landPtzLayout.setOnClickListener(this);
        landQualityLayout.setOnClickListener(this);
        landSoundLayout.setOnClickListener(this);
        talkButtonRight.setOnClickListener(presetPadListener);
        talkButtonRight.setOnTouchListener(presetPadListener);
        landZoomOutLayout.setOnClickListener(this);
        favoriteIconRight.setOnClickListener(this);
        audioPanelRight.setOnClickListener(this);
        landPortBackLayout.setOnClickListener(this);
    }

    //打开收藏的通道选择activity
    private void openChannelChooser() {
        // Starts the chooser with no extras and uses startActivity rather than
        // startActivityForResult, so this fragment gets no result back when the chooser closes.
        Intent intent = new Intent(getActivity(), FavChannelChooseActivity.class);
        startActivity(intent);
    }

    /**
     * The builder uses getContext(), so the fragment must be attached when this is called. Removal
     * happens only through the positive button; the negative button just dismisses and leaves the
     * saved entry untouched.
     */
    private void showCancelCollectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getText(R.string.device_liveview_cancel_coleect_confirm)).setPositiveButton(getText(R.string.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // removeCurrentCollect runs before the dismiss, so the removal is started even though
                // the dialog closes right after.
                removeCurrentCollect();
                dialog.dismiss();
            }
        }).setNegativeButton(getText(R.string.common_cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * 弹出 PTZ预置点设置、跳转对话框
     */
    private void showPtzPresetDialog() {
        // The landscape and portrait layouts are inflated separately, but both must contain every
        // id looked up below, since none of the findViewById results is null-checked.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = null;
        if (isLandscape()) {
            contentView = inflater.inflate(R.layout.land_dialog_live_ptz_position, null);
        } else {
            contentView = inflater.inflate(R.layout.dialog_live_ptz_position, null);
        }
        LinearLayout ptz_pointer_set = (LinearLayout) contentView.findViewById(R.id.ptz_pointer_set);
        TextView ptz_pointer_goto = (TextView) contentView.findViewById(R.id.ptz_pointer_goto);
        RelativeLayout ptz_pointer_delete = (RelativeLayout) contentView.findViewById(R.id.live_ptz_dialog_delete);
        LinearLayout ptz_pointer_layout = (LinearLayout) contentView.findViewById(R.id.ptz_pointer_layout);
        TextView ptz_pointer_0 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_0);
        TextView ptz_pointer_1 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_1);
        TextView ptz_pointer_2 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_2);
        TextView ptz_pointer_3 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_3);
        TextView ptz_pointer_4 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_4);
        TextView ptz_pointer_5 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_5);
        TextView ptz_pointer_6 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_6);
        TextView ptz_pointer_7 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_7);
        TextView ptz_pointer_8 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_8);
        TextView ptz_pointer_9 = (TextView) contentView.findViewById(R.id.live_ptz_dialog_9);
        TextView ptz_pointer_X = (TextView) contentView.findViewById(R.id.live_ptz_dialog_faker);
        // ptz_pointer_et only mirrors inputBuffer. Set and goto read the buffer, not the edit
        // text, so only digits entered through the pad buttons count.
        final EditText ptz_pointer_et = (EditText) contentView.findViewById(R.id.ptz_pointer_et);
        // The buffer lives only as long as this popup. Each call builds a new one, so an
        // unfinished entry is dropped when the pad is reopened.
        final StringBuffer inputBuffer = new StringBuffer();

        final LinearLayout inputPanel = (LinearLayout) contentView.findViewById(R.id.ll);
        final LinearLayout topLayout = (LinearLayout) contentView.findViewById(R.id.ll_top);
        //预设点设置按钮的设置
        ptz_pointer_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // There are two guards before sending. An empty buffer would make parseInt throw.
                // A value of 0, such as "0" or "00", is refused because the sent index is the
                // entry minus one. Both cases show the same prompt toast and send nothing.
                if (inputBuffer.toString().length() == 0) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                int inputInt = Integer.parseInt(inputBuffer.toString());
                if (inputInt == 0) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                // Worked example for channel 0 and entry "5" on an IPC: the body is the line "PUT
                // /PTZ/1/Presets/Set", a blank line, then "Param1=4". Other devices get the same
                // numbers as strings: channel "1", action "set" and preset "4".
                if (currentDevice.isIPC()) {
                    String content = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Set\r\n\r\n" +
                            "Param1=" + (Integer.parseInt(inputBuffer.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), content, "PUT /PTZ/1/Presets/Set");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), (selectedMonitor.getChannel() + 1) + "", "set", (Integer.parseInt(inputBuffer.toString()) - 1) + "");
                }
                // The same message, 130, is posted after either branch and after both set and
                // goto, so the handler cannot tell those cases apart from this message alone.
                uiHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
            }
        });
        //预设点跳转的设置
        ptz_pointer_goto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputBuffer.toString().length() == 0) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                int inputInt = Integer.parseInt(inputBuffer.toString());
                if (inputInt == 0) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset));
                    return;
                }
                // Goto keeps the same checks and numbering as set and differs only in the path
                // segment Goto and the action string "goto". For example, entry "12" on channel 2
                // sends preset index 11 for channel 3.
                if (currentDevice.isIPC()) {
                    String content = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Goto\r\n\r\n" +
                            "Param1=" + (Integer.parseInt(inputBuffer.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), content, "PUT /PTZ/1/Presets/Goto");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), (selectedMonitor.getChannel() + 1) + "", "goto", (Integer.parseInt(inputBuffer.toString()) - 1) + "");
                }
                uiHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
            }
        });
        //删除键的点击事件
        ptz_pointer_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace does nothing on an empty buffer. After a deletion the edit text is
                // refreshed and the cursor is moved to the end so it stays after the last digit.
                if (inputBuffer.toString().length() > 0) {
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                    ptz_pointer_et.setText(inputBuffer.toString());
                    ptz_pointer_et.setSelection(inputBuffer.length());
                }
            }
        });
        //点击数字“0”的点击事件
        ptz_pointer_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each digit key appends first and then checks the whole number. With "25" in the
                // buffer, pressing 7 gives 257, which is over 256, so a toast is shown and the 7
                // is removed, leaving "25". A value of exactly 256 is kept. Leading zeros are
                // allowed, so "0" then "5" parses as 5.
                inputBuffer.append("0");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“1”的点击事件
        ptz_pointer_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keys 1 to 9 repeat the logic of the 0 key with their own digit. A change to the
                // limit or to the display update must therefore be made in all ten listeners.
                inputBuffer.append("1");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“2”的点击事件
        ptz_pointer_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("2");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“3”的点击事件
        ptz_pointer_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("3");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“4”的点击事件
        ptz_pointer_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("4");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“5”的点击事件
        ptz_pointer_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("5");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“6”的点击事件
        ptz_pointer_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("6");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“7”的点击事件
        ptz_pointer_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("7");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“8”的点击事件
        ptz_pointer_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputBuffer.append("8");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //点击数字“9”的点击事件
        ptz_pointer_9.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                inputBuffer.append("9");
                if (Integer.parseInt(inputBuffer.toString()) > 256) {
                    ToastUtil.showToast(activity,getString(R.string.device_liveview_input_preset_limit));
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                }
                ptz_pointer_et.setText(inputBuffer.toString());
                ptz_pointer_et.setSelection(inputBuffer.length());
            }
        });
        //占位按钮，点击不做处理
        ptz_pointer_X.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        //设置popupWindow的宽和高
        popupMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupMenu.setFocusable(true);
        // Landscape centres the pad over the video container and portrait pins it to the bottom.
        // isLandscape() is checked again for the margin below and again inside the focus and
        // dismiss listeners, each at the moment it runs.
        if (isLandscape()) {//横屏居中显示
            popupMenu.showAtLocation(frameMonitorContainer, Gravity.CENTER, 0, 0);
        } else {//竖屏显示在底部
            popupMenu.showAtLocation(frameMonitorContainer, Gravity.BOTTOM, 0, 0);
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // In portrait the top area first gets a bottom margin of R.dimen.x71. Once the edit text
        // gains focus, that margin is swapped for R.dimen.device_iv_margin_right and the digit
        // panel is made visible. Landscape keeps the layout's own margins both times.
        if (!isLandscape()) {
            layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.x71));
            topLayout.setLayoutParams(layoutParams);
        }
        disableSoftInput(ptz_pointer_et);
        //输入框获取焦点时
        ptz_pointer_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is handled. Losing focus leaves the panel visible and the
                // margin as it was.
                if (hasFocus) {
                    inputPanel.setVisibility(View.VISIBLE);
                    if (!isLandscape()) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.device_iv_margin_right));
                        topLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        });
        //弹出框取消
        ptz_pointer_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the outer layout closes the pad, and every close, by this click or
                // otherwise, runs the dismiss listener below.
                popupMenu.dismiss();
            }
        });
        //弹出框消失
        popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissal restores full window opacity, drops the popupMenu reference, unselects
                // checkBoxOne and checkBoxFour, and calls selectQualityTab(4) in landscape or
                // selectPresetTab(4) in portrait. Orientation is read at dismiss time, so rotating
                // while the pad is open selects the method for the new orientation.
                WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
                layoutParams.alpha = 1;
                getActivity().getWindow().setAttributes(layoutParams);
                popupMenu = null;
                checkBoxOne.setSelected(false);
                checkBoxFour.setSelected(false);
                if(isLandscape()){
                    selectQualityTab(4);
                }else{
                    selectPresetTab(4);
                }
            }
        });
    }

    /*
     * Shows live video from the user's collected (favourite) device channels in a grid of 1, 4, 9 or
     * 16 panes, records the selected channel, and follows the device's physical orientation. The
     * collected list is turned into channel entries in FList, and the refresh methods then work out
     * which slots on the current page are visible, stopping streams that left the page and starting
     * new ones. selectedMonitor, taken from monitorSlots at currentIndex, is shared by the recording,
     * title and navigation code, so it must be set before they run. While recording, frames from the
     * DevicesManage callback are fed into AVMediaPlayer under mPlayerId, and isBusy makes the player
     * setup run once per recording.
     */
    /**
     * restoreLiveViews uses this to rebuild the grid when FList holds no live views, and
     * showSingleFromSplitWithAdd uses it to pick the nine-pane or sixteen-pane single view.
     */
    private SplitMode lastSplitMode;

    /**
     * Scratch lists that each refresh clears before filling, so they hold no state between
     * refreshes.
     */
    private ArrayList<MonitorInfo> monitorsToStart = new ArrayList<>(16); //待播放列表

    private ArrayList<MonitorInfo> monitorsToStop = new ArrayList<>(16); //待停止列表

    /**
     * Built when recording starts; used for the thumbnail, passed to the player log in
     * onVideoInit, and the path the finished video is moved to.
     */
    private String recordFileName;

    private boolean isLandscapeMode = false;  // 当前是否横屏

    /**
     * -1 means no player; stopRecording skips AVMediaPlayer.Stop for -1, and the value is reset to
     * -1 each time recording starts. initMediaPlayerAndAudio creates the handle, and
     * releaseAudioPlayer resets it only for the matching handle.
     */
    private long mPlayerId = -1L;

    // 开始或停止当前通道录像
    private void toggleRecording() {
        // Does nothing when the selected monitor has no device info; selectedMonitor itself must
        // not be null.
        DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
        if (deviceInfo == null) {
            return;
        }
        // A channel that is not in use yet only shows the loading toast, so no recording starts.
        if (!deviceInfo.isChannelUsed(selectedMonitor.getChannel())) {
            ToastUtil.showToast(activity, getString(R.string.device_liveview_loading));
            return;
        }
        // Zoom, the non-default operation state and PTZ are switched off first so recording starts
        // from the plain view; for PTZ, the toolbar that matches the current orientation is
        // hidden.
        if (isZoomed) {
            selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            isZoomed = false;
            titleText.setText(R.string.device_liveview);
        }
        if (operationState != 20) {
            operationState = 20;
            updateLayoutForMode();
        }
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            isPtzActive = false;
        }
        // Acts as a toggle: while recording, the frame callback and player are stopped and the
        // recording is finalised, otherwise a new recording starts.
        if (isRecording) {
            stopRecording();
            stopRecording(false);
        } else {
            switchPlayState(true);
            isRecording = true;
            // Visibility 0 is View.VISIBLE; the view with id 18000 in the selected pane is shown
            // for the whole recording.
            monitorView.setViewVisibility(18000, 0, selectedMonitor.getPosition());
            selectedMonitor.setRecording(true);
            recordFileName = MediaManager.buildVideoPath(selectedMonitor.getDid(), selectedMonitor.getChannel(),
                    selectedMonitor.getNickName());
            // Clearing isBusy lets the first onVideoInit of this recording run the player setup.
            isBusy = false;
            mPlayerId = -1L;
            // The callbacks pass raw frames to AVMediaPlayer under mPlayerId; the second argument
            // of USInputData is 0 for audio data and 1 for video data.
            DevicesManage.getInstance().startRecordByCallback(selectedMonitor.getDid(), selectedMonitor.getChannel(), new OnRecordingListener() {
                @Override
                public void onAudioCallback(int codecId, int audioChannel, int sampleRate, int rawBits, String frameInfo,
                        byte[] data, int dataSize, long timestamp) {
                    LogUtil.logDebug("vcLog_ffmpeg_",
                            " \n======== onAudioCallback start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\naudiochanel:" + audioChannel + "\nsample_rate:" + sampleRate + "\nraw_bits:" + rawBits
                            + "\nframeInfo:" + frameInfo
                            + "\nbuffData.size:" + data.length + "\ndataSize:" + dataSize + "\nmicrosecond:" + timestamp
                            + "\n======== onAudioCallback end ========");
                    // A channel count of 0 is treated as mono, so 0 becomes 1 and 2 stays 2; the
                    // format is sent again before every audio frame.
                    int channelCount = audioChannel == 0 ? 1 : audioChannel;
                    MediaFormat format = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codecId), sampleRate, channelCount);
                    AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                    AVMediaPlayer.USInputData(FavLiveViewFragment.this.mPlayerId, 0, data, timestamp, 0);
                }

                @Override
                public void onAudioInit(int codecId, int audioChannel, int sampleRate, int rawBits) {
                    LogUtil.logDebug("vcLog_ffmpeg_",
                            " \n======== onAudioInit start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\naudiochanel:" + audioChannel + "\nsample_rate:" + sampleRate + "\nraw_bits:" + rawBits
                            + "\n======== onAudioInit end ========");
                    // Same mono fallback as for frames, so the player gets a valid audio format
                    // before any audio data arrives.
                    int channelCount = audioChannel == 0 ? 1 : audioChannel;
                    MediaFormat format = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codecId), sampleRate, channelCount);
                    AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                }

                @Override
                public void onVideoCallback(int codecId, int frameType, long timestamp, int width, int height, byte[] data,
                        int dataSize, int frameNo, String frameInfo) {
                    LogUtil.logDebug("vcLog_ffmpeg_",
                            " \n======== onVideoCallback start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\nwidth:" + width + "\nheight:" + height + "\nbuffData.size:" + data.length
                            + "\ndataSize:" + dataSize + "\nframeNo:" + frameNo + "\nframeinfo:" + frameInfo
                            + "\n======== onVideoCallback end ========");
                    // Only frameType 1 counts as a keyframe; the video format is re-sent only
                    // before keyframes, so a change of width or height takes effect at a keyframe.
                    int keyFrame;
                    if (frameType == 1) {
                        keyFrame = 1;
                    } else {
                        keyFrame = 0;
                    }
                    MediaFormat format = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codecId), width, height);
                    // 关键帧前重新设置视频格式
                    if (keyFrame == 1) {
                        AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                    }
                    AVMediaPlayer.USInputData(FavLiveViewFragment.this.mPlayerId, 1, data, timestamp, keyFrame);
                }

                @Override
                public void onVideoInit(int codecId, int width, int height) {
                    LogUtil.logDebug("vcLog_ffmpeg_",
                            " \n======== onVideoInit start ======== \ndid:" + FavLiveViewFragment.this.selectedMonitor.getDid()
                            + "\nchannel:" + FavLiveViewFragment.this.selectedMonitor.getChannel() + "\ncode_id:" + codecId
                            + "\nwidth:" + width + "\nheight:" + height + "\nrecordFileName:" + FavLiveViewFragment.this.recordFileName
                            + "\n======== onVideoInit end ========");
                    // onVideoInit can be called more than once; only the first call after start
                    // runs the setup below, because it sets isBusy to true.
                    if (FavLiveViewFragment.this.isBusy) {
                        return;
                    }
                    FavLiveViewFragment.this.isBusy = true;
                    // Setup order: notify the UI, log the file name, start the user stream, apply
                    // options 101 and 102, start writing the temporary video file, then give the
                    // initial video format.
                    FavLiveViewFragment.this.initMediaPlayerAndAudio();
                    AVMediaPlayer.Log(null, "fav onVideoInit", 1, FavLiveViewFragment.this.recordFileName);
                    AVMediaPlayer.PlayUserStream(FavLiveViewFragment.this.mPlayerId, 1, null);
                    AVMediaPlayer.OptCtrl(FavLiveViewFragment.this.mPlayerId, 101, 0, null);
                    AVMediaPlayer.OptCtrl(FavLiveViewFragment.this.mPlayerId, 102, 0, null);
                    AVMediaPlayer.StartRecord(FavLiveViewFragment.this.mPlayerId, StoragePaths.getInstance().getTempVideoPath(), null);
                    MediaFormat format = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codecId), width, height);
                    AVMediaPlayer.USInputMediaFormat(FavLiveViewFragment.this.mPlayerId, format);
                }
            });
            // 请求设备立即发送关键帧
            if (selectedMonitor.getDid().startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().remoteForceIFrame(selectedMonitor.getDid(), selectedMonitor.getChannel());
            } else {
                String cmd = String.format("PUT /System/%d/RemoteForceIFrame", Integer.valueOf(selectedMonitor.getChannel() + 1));
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd, "RemoteForceIFrame" + selectedMonitor.getChannel());
            }
            // The thumbnail comes from the monitor's current YUV buffer and size; no thumbnail is
            // saved when convertBitmap returns null.
            Monitor monitor = selectedMonitor.monitor;
            Bitmap bitmap = Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height);
            if (bitmap != null) {
                saveBitmapToFile(bitmap, recordFileName);
            }
        }
    }

    private final void initOrientationListener() {
        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Portrait band is 0–30 or 330 and above, landscape band is 230–310. Angles in
                // between, and -1 (OrientationEventListener.ORIENTATION_UNKNOWN), match neither
                // band and are ignored.
                if (orientation >= 0 && orientation <= 30 || orientation >= 330) {
                    // 竖屏
                    FavLiveViewFragment fragment = FavLiveViewFragment.this;
                    // With isActive set, tilting to portrait while in landscape is ignored if
                    // allowPortrait is false; otherwise only the flags change. Without isActive, a
                    // real change from landscape requests orientation 1
                    // (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).
                    if (fragment.isActive) {
                        if (fragment.isLandscapeMode && !FavLiveViewFragment.this.allowPortrait) {
                            return;
                        }
                        FavLiveViewFragment.this.allowLandscape = true;
                        FavLiveViewFragment fragment1 = FavLiveViewFragment.this;
                        fragment1.isActive = false;
                        fragment1.isLandscapeMode = false;
                    } else if (fragment.isLandscapeMode) {
                        ((MainActivity) FavLiveViewFragment.this.getActivity()).setRequestedOrientation(1);
                        FavLiveViewFragment.this.isLandscapeMode = false;
                        FavLiveViewFragment.this.isActive = false;
                    }
                } else if (orientation >= 230 && orientation <= 310) {
                    // 横屏
                    FavLiveViewFragment fragment = FavLiveViewFragment.this;
                    // Mirror of the portrait branch: the isActive path is gated by allowLandscape,
                    // and the normal path requests 0 (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    // only when the screen is not already landscape.
                    if (fragment.isActive) {
                        if (!fragment.isLandscapeMode && !FavLiveViewFragment.this.allowLandscape) {
                            return;
                        }
                        FavLiveViewFragment.this.allowPortrait = true;
                        FavLiveViewFragment fragment1 = FavLiveViewFragment.this;
                        fragment1.isActive = false;
                        fragment1.isLandscapeMode = true;
                    } else if (!fragment.isLandscapeMode) {
                        ((MainActivity) FavLiveViewFragment.this.getActivity()).setRequestedOrientation(0);
                        FavLiveViewFragment.this.isLandscapeMode = true;
                        FavLiveViewFragment.this.isActive = false;
                    }
                }
            }
        };
        // Without enable() the listener receives no orientation callbacks.
        orientationListener.enable();
    }

    /**
     * The callback stream is stopped first so no more frames reach the player; the player is then
     * stopped only if an id other than -1 is set.
     */
    private void stopRecording() {
        DevicesManage.getInstance().stopRecordByCallback();
        isBusy = false;
        long playerId = this.mPlayerId;
        if (playerId != -1L) {
            AVMediaPlayer.Stop(playerId);
        }
    }

    // 返回设备预览界面，并记住当前通道
    private void backToLiveView() {
        // A running recording is finalised before leaving; isRecording is true here, so
        // stopRecording receives false, the same value toggleRecording passes.
        if (isRecording) {
            stopRecording();
            stopRecording(!isRecording);
        }
        sReturnFromLive = true;
        // Saves the selected did and channel under these keys so the live view can reselect them;
        // commit() writes synchronously before the screen switch.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("live2backDid", selectedMonitor.getDid());
        editor.putInt("live2backChannel", selectedMonitor.getChannel());
        editor.commit();
        UserPreferences.getInstance().putBoolean("boo_data_req_isfrom_fav", true);
        // Switches screens through the fragment tagged "MENU"; if no such fragment is found, only
        // the saved state changes.
        MenuFragment fragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (fragment != null) {
            fragment.selectThirdItem();
        }
    }

    /**
     * Removes the entry at currentIndex, so currentIndex must be below the list size; the list is
     * then saved and reloaded.
     */
    private void removeCurrentCollect() {
        List<CollectDevListInfo> list = collectDevices;
        if (list != null && list.size() > 0) {
            collectDevices.remove(currentIndex);
            saveCollectDevList();
            reloadCollectList();
        }
    }

    /**
     * Rebuilds FList's live-view entries from the collected list, then shows them from page 0.
     * Each collected did must be known to FList, because its device info is used without a null
     * check.
     */
    private void loadCollectChannels() {
        resetMonitors(true, false);
        collectDevices = loadCollectDevices();
        FList instance = FList.getInstance();
        instance.clearLiveViews();
        String channelLabel = getString(R.string.device_mycollect_channel);
        for (CollectDevListInfo info : collectDevices) {
            DeviceInfo deviceInfoById = instance.getDeviceInfoById(info.getDid());
            // Channels are shown 1-based: a collected channel 2 becomes "<label> 3 <nickname>".
            String title = String.format("%s %d %s", channelLabel, Integer.valueOf(info.getChannel() + 1),
                    deviceInfoById.getNickName());
            instance.addLiveViewData(new ChannelInfo(info.getDid(), info.getChannel(), false, title,
                    deviceInfoById.getNickName(), deviceInfoById.getChannelSize(), true));
        }
        currentPage = 0;
        applyChannelList(instance.getLiveViewLists());
    }

    /**
     * Runs only when currentIndex is a valid index into collectDevices. Normal entries use a
     * prefix plus the 1-based channel and the NVR name; IPC entries replace that with "IPC：" and
     * the name. Both title views get the same text.
     */
    private void updateChannelTitle() {
        List<CollectDevListInfo> list = collectDevices;
        if (list != null) {
            int size = list.size();
            int index = this.currentIndex;
            if (size > index) {
                CollectDevListInfo info = collectDevices.get(index);
                String channel = String.valueOf(info.getChannel() + 1);
                String nvrName = info.getNvrName();
                String title = "\u901a\u9053\uff1a" + channel + " " + nvrName;
                if (info.isIPC()) {
                    title = "IPC\uff1a" + nvrName;
                }
                channelTitle.setText(title);
                channelSubtitle.setText(title);
            }
        }
    }

    /**
     * updateSplitIcons runs only on an actual change of mode. The rest runs only when currentIndex
     * is a valid slot (size ≥ index + 1), and the add button in the grid opens the channel
     * chooser.
     */
    private void showFourSplitWithAdd() {
        SplitMode mode = this.displaySplitMode;
        SplitMode target = SplitMode.FOUR;
        if (mode != target) {
            this.displaySplitMode = target;
            updateSplitIcons(target);
        }
        ArrayList<MonitorInfo> slots = this.monitorSlots;
        if (slots != null) {
            int size = slots.size();
            int index = this.currentIndex;
            if (size >= index + 1) {
                selectedMonitor = this.monitorSlots.get(index);
                selectChannel(this.currentIndex);
                monitorView.viewMoreWithAdd(this.currentIndex, pageSize, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FavLiveViewFragment.this.openChannelChooser();
                    }
                });
                updatePageIndicator(4, true);
                updateChannelTitle();
            }
        }
    }

    // 切换到四分屏，只播放当前页的通道
    private void refreshFourSplit() {
        // Clamps the selection first: with no monitors it switches to 0, and past the end it
        // switches to the last index.
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.FOUR;
        if (mode != target) {
            this.splitMode = target;
            updateSplitIcons(target);
        }
        if (this.monitorList.size() == 0) {
            onChannelSwitched(0);
        } else if (currentIndex >= this.monitorList.size()) {
            onChannelSwitched(this.monitorList.size() - 1);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        // Works out the page holding the selection. For example, currentIndex 6 gives page 1 and
        // slots 4–7, and with only 6 slots the end is capped so just 4 and 5 are visited.
        int page = currentIndex / 4;
        int size = monitorSlots.size();
        int end = (page + 1) * 4;
        if (size <= end) {
            end = monitorSlots.size();
        }
        int index = page * 4;
        visibleMonitors.clear();
        for (; index < end; index++) {
            if (!monitorSlots.get(index).getDid().equals("")) {
                visibleMonitors.add(monitorSlots.get(index));
            }
        }
        monitorsToStart.clear();
        monitorsToStop.clear();
        // Streams that left the page are stopped and removed before the layout is rebuilt; only
        // after that are new ones started.
        for (MonitorInfo info : playingMonitors) {
            if (!visibleMonitors.contains(info)) {
                monitorsToStop.add(info);
            }
        }
        if (!monitorsToStop.isEmpty()) {
            closeMonitorStreams(monitorsToStop);
            playingMonitors.removeAll(monitorsToStop);
        }
        for (MonitorInfo info : visibleMonitors) {
            if (!playingMonitors.contains(info)) {
                monitorsToStart.add(info);
            }
        }
        setupFourSplitView();
        // Panes still playing after the layout: 8 (View.GONE) hides view 15000 and 0 shows view
        // 16000. Registering the AV listener again lets frames reach the rebuilt monitor.
        for (MonitorInfo info : playingMonitors) {
            Monitor monitor = info.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                this.monitorView.setViewVisibility(15000, 8, info.getPosition());
                this.monitorView.setViewVisibility(16000, 0, info.getPosition());
                info.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            }
        }
        // Panes still marked offline are restarted through restoreMonitor.
        for (MonitorInfo info : playingMonitors) {
            if (info.isOffLine) {
                restoreMonitor(info);
            }
        }
        // Newly visible monitors are started and added to playingMonitors, so the next refresh
        // does not start them again.
        if (!monitorsToStart.isEmpty()) {
            playMonitors(monitorsToStart);
            playingMonitors.addAll(monitorsToStart);
        }
        updatePageIndicator(4, true);
        updateChannelTitle();
    }

    /**
     * Same flow as the four-pane "WithAdd" view, but it uses setCurrentIndex and the sixteen-pane
     * indicator, and has no slot-range guard.
     */
    private void showHexSplitWithAdd() {
        SplitMode mode = this.displaySplitMode;
        SplitMode target = SplitMode.HEX;
        if (mode != target) {
            this.displaySplitMode = target;
            updateSplitIcons(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        setCurrentIndex(currentIndex);
        monitorView.viewMoreByHexWithAdd(currentIndex, pageSize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavLiveViewFragment.this.openChannelChooser();
            }
        });
        updatePageIndicator(16, true);
        updateChannelTitle();
    }

    // 切换到十六分屏，只播放当前页的通道
    private void refreshHexSplit() {
        // Sixteen-pane version of refreshFourSplit. For example, currentIndex 20 gives page 1 and
        // slots 16–31, capped at the slot count; the stop, layout, re-register, restore and start
        // order is the same.
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.HEX;
        if (mode != target) {
            this.splitMode = target;
            updateSplitIcons(target);
        }
        if (this.monitorList.size() == 0) {
            onChannelSwitched(0);
        } else if (currentIndex >= this.monitorList.size()) {
            onChannelSwitched(this.monitorList.size() - 1);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        int page = currentIndex / 16;
        int size = monitorSlots.size();
        int end = (page + 1) * 16;
        if (size <= end) {
            end = monitorSlots.size();
        }
        int index = page * 16;
        visibleMonitors.clear();
        for (; index < end; index++) {
            if (!monitorSlots.get(index).getDid().equals("")) {
                visibleMonitors.add(monitorSlots.get(index));
            }
        }
        monitorsToStart.clear();
        monitorsToStop.clear();
        for (MonitorInfo info : playingMonitors) {
            if (!visibleMonitors.contains(info)) {
                monitorsToStop.add(info);
            }
        }
        if (!monitorsToStop.isEmpty()) {
            closeMonitorStreams(monitorsToStop);
            playingMonitors.removeAll(monitorsToStop);
        }
        for (MonitorInfo info : visibleMonitors) {
            if (!playingMonitors.contains(info)) {
                monitorsToStart.add(info);
            }
        }
        layoutHexMonitors();
        for (MonitorInfo info : playingMonitors) {
            Monitor monitor = info.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                this.monitorView.setViewVisibility(15000, 8, info.getPosition());
                this.monitorView.setViewVisibility(16000, 0, info.getPosition());
                info.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            }
        }
        for (MonitorInfo info : playingMonitors) {
            if (info.isOffLine) {
                restoreMonitor(info);
            }
        }
        if (!monitorsToStart.isEmpty()) {
            playMonitors(monitorsToStart);
            playingMonitors.addAll(monitorsToStart);
        }
        updatePageIndicator(16, true);
        updateChannelTitle();
    }

    /**
     * Nine-pane "WithAdd" view: the mode changes only if needed, the index is set through
     * setCurrentIndex, and the indicator shows 9.
     */
    private void showNineSplitWithAdd() {
        SplitMode mode = this.displaySplitMode;
        SplitMode target = SplitMode.NINE;
        if (mode != target) {
            this.displaySplitMode = target;
            updateSplitIcons(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        setCurrentIndex(currentIndex);
        monitorView.viewMoreByNineWithAdd(currentIndex, pageSize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavLiveViewFragment.this.openChannelChooser();
            }
        });
        updatePageIndicator(9, true);
        updateChannelTitle();
    }

    /**
     * Returns false only when device info exists and reports no video for the channel. Missing
     * device info, or any exception (which is logged), gives true.
     */
    private boolean hasVideo() {
        try {
            DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
            if (deviceInfo != null && !deviceInfo.getHasVideoByChannel(selectedMonitor.getChannel())) {
                return false;
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return true;
    }

    // 切换到九分屏，只播放当前页的通道
    private void refreshNineSplit() {
        // Nine-pane version of refreshFourSplit. For example, currentIndex 10 gives page 1 and
        // slots 9–17, capped at the slot count.
        SplitMode mode = this.splitMode;
        SplitMode target = SplitMode.NINE;
        if (mode != target) {
            this.splitMode = target;
            updateSplitIcons(target);
        }
        if (this.monitorList.size() == 0) {
            onChannelSwitched(0);
        } else if (currentIndex >= this.monitorList.size()) {
            onChannelSwitched(this.monitorList.size() - 1);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        int page = currentIndex / 9;
        int size = monitorSlots.size();
        int end = (page + 1) * 9;
        if (size <= end) {
            end = monitorSlots.size();
        }
        int index = page * 9;
        visibleMonitors.clear();
        for (; index < end; index++) {
            if (!monitorSlots.get(index).getDid().equals("")) {
                visibleMonitors.add(monitorSlots.get(index));
            }
        }
        monitorsToStart.clear();
        monitorsToStop.clear();
        for (MonitorInfo info : playingMonitors) {
            if (!visibleMonitors.contains(info)) {
                monitorsToStop.add(info);
            }
        }
        if (!monitorsToStop.isEmpty()) {
            closeMonitorStreams(monitorsToStop);
            playingMonitors.removeAll(monitorsToStop);
        }
        for (MonitorInfo info : visibleMonitors) {
            if (!playingMonitors.contains(info)) {
                monitorsToStart.add(info);
            }
        }
        layoutNineMonitors();
        for (MonitorInfo info : playingMonitors) {
            Monitor monitor = info.monitor;
            if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
                this.monitorView.setViewVisibility(15000, 8, info.getPosition());
                this.monitorView.setViewVisibility(16000, 0, info.getPosition());
                info.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            }
        }
        for (MonitorInfo info : playingMonitors) {
            if (info.isOffLine) {
                restoreMonitor(info);
            }
        }
        if (!monitorsToStart.isEmpty()) {
            playMonitors(monitorsToStart);
            playingMonitors.addAll(monitorsToStart);
        }
        updatePageIndicator(9, true);
        updateChannelTitle();
    }

    /**
     * When FList holds live views, isDeviceMenegment chooses loadChannelList over
     * applyChannelList, and the flag is then cleared so later calls apply the list. With no views,
     * an empty grid is rebuilt from lastSplitMode.
     */
    private void restoreLiveViews() {
        if (FList.getInstance().getLiveViewsSize() > 0) {
            if (FList.isDeviceMenegment()) {
                loadChannelList(FList.getInstance().getLiveViewLists());
            } else {
                applyChannelList(FList.getInstance().getLiveViewLists());
            }
            FList.setDeviceMenegment(false);
        } else {
            SplitMode mode = this.lastSplitMode;
            if (mode == SplitMode.FOUR) {
                layoutFourMonitors();
            } else {
                createSplitMonitors(mode);
            }
        }
    }

    /**
     * Single-pane view; unlike the split single view it calls selectChannel and shows the
     * indicator for one pane.
     */
    private void showSingleWithAdd() {
        SplitMode mode = this.displaySplitMode;
        SplitMode target = SplitMode.ONE;
        if (mode != target) {
            this.displaySplitMode = target;
            updateSplitIcons(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        selectChannel(currentIndex);
        monitorView.viewSingleWithAdd(currentIndex, pageSize, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavLiveViewFragment.this.openChannelChooser();
            }
        });
        updatePageIndicator(1, true);
        updateChannelTitle();
    }

    // 从收藏列表跳转过来时直接单画面播放指定通道
    private boolean handleCollectJump() {
        // -1 is the default for no pending jump. Writing -2 afterwards consumes the jump, so it
        // happens once; any negative value is ignored. Returns true only when a jump was handled.
        int jumpIndex = UserPreferences.getInstance().getInt("str_data_collect_dev_jump_info", -1);
        if (jumpIndex >= 0) {
            UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info", -2);
            onChannelSwitched(jumpIndex);
            showSingleWithAdd();
            // Restarts the chosen channel's stream in the single pane right after the view switch.
            restoreMonitor(selectedMonitor);
            return true;
        }
        return false;
    }

    /**
     * Picks the single view that matches lastSplitMode. For ONE, FOUR or no last mode, no
     * MonitorView call is made, but the indicator and title are still updated.
     */
    private void showSingleFromSplitWithAdd() {
        SplitMode mode = this.displaySplitMode;
        SplitMode target = SplitMode.ONE;
        if (mode != target) {
            this.displaySplitMode = target;
            updateSplitIcons(target);
        }
        selectedMonitor = monitorSlots.get(currentIndex);
        setCurrentIndex(currentIndex);
        SplitMode lastMode = this.lastSplitMode;
        if (lastMode == SplitMode.NINE) {
            monitorView.viewSingleByNineWithAdd(currentIndex, pageSize, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FavLiveViewFragment.this.openChannelChooser();
                }
            });
        } else if (lastMode == SplitMode.HEX) {
            monitorView.viewSingleByHexWithAdd(currentIndex, pageSize, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FavLiveViewFragment.this.openChannelChooser();
                }
            });
        }
        updatePageIndicator(1, true);
        updateChannelTitle();
    }

    /*
     * Shows live video for favorited camera channels as tiles in one, four, nine or sixteen-way
     * splits, pages through them, and lets a playing tile be dragged onto a delete area to close it.
     * Each channel-list entry point clears the shared lists, then buildMonitorList fills
     * cachedMonitors, monitorList copies it, and the split setup fills monitorSlots. currentIndex
     * picks the tile whose MonitorInfo becomes selectedMonitor and whose device becomes currentDev,
     * which the toolbar, collect icon and recording methods then read. playChannelList also registers
     * AV listeners, opens streams grouped by device, and starts one repeating refresh timer.
     */
	private RelativeLayout m_topBarRela;
	private RelativeLayout m_cameraName;
	private RelativeLayout m_bottomBarRela;
	private RelativeLayout l_ptzLayout;
	private RelativeLayout l_voiceLeftBtn;
	private RelativeLayout l_voiceRightBtn;
	private RelativeLayout l_focusOperateLayout;
	private RelativeLayout h_bottomBarLinea2;
	private RelativeLayout dragView;
	private RelativeLayout recordActive;
	private RelativeLayout recordActive2;
	private LinearLayout h_bottomBarLinea;
	private LinearLayout l_fullFuncLayout;
	private LinearLayout l_funcBarLayout;
	private LinearLayout l_leftOperateLayout;
	private LinearLayout h_bottomBarLinea1;
	private LinearLayout h_bottomBarLinea3;
	private LinearLayout l_channelBarLayout;
	private LinearLayout l_ptzOperateLayout;
	private LinearLayout l_cruiseLayout;
	private LinearLayout delete_area;
	private ImageView l_takePicImgv;
	private ImageView l_takePicImgv2;
	private CheckBox h_switchVoice;
	private ImageView switch_recording2;
	private ImageView switch_ircut2;
	private TextView l_hiTempTV;
	private TextView l_midTempTV;
	private TextView l_lowTempTV;
	private TextView h_hiTempTV;
	private TextView h_midTempTV;
	private TextView h_lowTempTV;
	private TextView top_name_tv;
	private TextView top_status_tv2;

	private CheckBox h_switchCruise;
	private CheckBox h_switchPreset;
	private CheckBox h_switchFocus;

	private ImageView l_collect_left_btn;
	private ImageView l_collect_right_btn;
	private LinearLayout l_bottomTitleLayout;
	private DeviceInfo currentDev;
	private ImageView switch_recording;
	private ImageView switch_ircut1;

	private TextView timeDay;

	private RelativeLayout l_bottomBackBtnLayout;

	private RelativeLayout l_cameraName;

	private ImageView delete_camera_img;

	private LinearLayout.LayoutParams originalLayoutParams;
	private ArrayList<MonitorInfo> backupMonitors;
	/**
	 * Raw screen coordinates where a drag began; each ACTION_MOVE measures its offset from these.
	 */
	private int dragStartX;
	private int dragStartY;

	public boolean isPageActive = false;
	private boolean firstShow = true;
	private boolean autoPlay = true;
	/**
	 * True while the dragged tile sits over the delete area, so the area's colour and icon change
	 * only when the tile crosses in or out.
	 */
	private boolean isOverDeleteArea = false;
	private List<CollectDevListInfo> collectListInfos;

	/**
	 * Both hide methods end with onToggleStub(false) and a null activePanel, so afterwards no
	 * panel is tracked as open.
	 */
	private void hideFirstToolbar() {
		h_bottomBarLinea1.setVisibility(View.GONE);
		h_switchVoice.setSelected(false);
		l_fullFuncLayout.setVisibility(View.GONE);
		h_switchCruise.setSelected(false);
		l_ptzLayout.setVisibility(View.GONE);
		onToggleStub(false);
		activePanel = null;
	}

	private void hideSecondToolbar() {
		l_ptzOperateLayout.setVisibility(View.GONE);
		h_switchFocus.setSelected(false);
		l_cruiseLayout.setVisibility(View.GONE);
		h_switchPreset.setSelected(false);
		l_focusOperateLayout.setVisibility(View.GONE);
		onToggleStub(false);
		activePanel = null;
	}

	/**
	 * direction 0 pages back and 1 pages forward. currentIndex is changed first and then clamped.
	 * For example, index 3 with pageSize 4 moving forward becomes 4, is reset to 3, and returns
	 * without redrawing.
	 */
	private void switchPage(int direction) {
		switch (direction) {
		case 0:
			currentIndex--;
			if (currentIndex < 0) {
				setCurrentIndex(0);
				isSwitchingChannel = false;
				return;
			}
			updateVisibleMonitors();
			showSingleWithAdd();
			break;
		case 1:
			currentIndex++;
			if (currentIndex >= pageSize) {
				setCurrentIndex(pageSize - 1);
				isSwitchingChannel = false;
				return;
			}
			updateVisibleMonitors();
			showSingleWithAdd();
			break;
		default:
			break;
		}
	}

	/**
	 * Same clamping as switchPage, but it redraws only in NINE or HEX mode; in ONE or FOUR mode
	 * only the index moves.
	 */
	private void switchPageByMode(int direction) {
		switch (direction) {
		case 0:
			currentIndex--;
			if (currentIndex < 0) {
				setCurrentIndex(0);
				isSwitchingChannel = false;
				return;
			}
			if (splitMode == SplitMode.NINE) {
				// Visible monitors are reloaded only when there are more slots than one grid holds
				// (9 here, 16 below); otherwise the single tile is shown from the grid already
				// built.
				if (monitorSlots.size() > 9) {
					updateVisibleMonitors();
				}
				showSingleFromSplitWithAdd();
			} else if (splitMode == SplitMode.HEX) {
				if (monitorSlots.size() > 16) {
					updateVisibleMonitors();
				}
				showSingleFromSplitWithAdd();
			}
			break;
		case 1:
			currentIndex++;
			if (currentIndex >= pageSize) {
				setCurrentIndex(pageSize - 1);
				isSwitchingChannel = false;
				return;
			}
			if (splitMode == SplitMode.NINE) {
				if (monitorSlots.size() > 9) {
					updateVisibleMonitors();
				}
				showSingleFromSplitWithAdd();
			} else if (splitMode == SplitMode.HEX) {
				if (monitorSlots.size() > 16) {
					updateVisibleMonitors();
				}
				showSingleFromSplitWithAdd();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * collectListInfos must already be loaded. If it is empty, the back key goes to the activity;
	 * otherwise the favorites are reloaded.
	 */
	private void handleBack() {
		if (collectListInfos.size() == 0) {
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else {
			loadCollectChannels();
		}
	}

	/**
	 * Acts only when flag is false. The false value goes to both the monitor and switchPlayState,
	 * and the view keyed 18000 at the monitor's position is hidden.
	 */
	private void stopRecording(boolean flag) {
		if (!flag) {
			selectedMonitor.setRecording(flag);
			switchPlayState(flag);
			isRecording = false;
			monitorView.setViewVisibility(18000, View.GONE,
					selectedMonitor.getPosition());
		}
	}

	/**
	 * Highlights one pair of labels in the primary colour and sets the rest to -1, which is opaque
	 * white as an ARGB int. Indexes 0, 4 and 5 highlight l_mid and l_hi; 1 to 3 highlight h_mid
	 * and h_hi; 6 highlights both low labels. Any other index changes nothing.
	 */
	private void updateTabColors(int index) {
		int color = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
		switch (index) {
		case 0:
		case 4:
		case 5:
			l_midTempTV.setTextColor(color);
			h_midTempTV.setTextColor(-1);
			h_lowTempTV.setTextColor(-1);
			l_hiTempTV.setTextColor(color);
			h_hiTempTV.setTextColor(-1);
			l_lowTempTV.setTextColor(-1);
			break;
		case 1:
		case 2:
		case 3:
			l_midTempTV.setTextColor(-1);
			h_midTempTV.setTextColor(color);
			h_lowTempTV.setTextColor(-1);
			l_hiTempTV.setTextColor(-1);
			h_hiTempTV.setTextColor(color);
			l_lowTempTV.setTextColor(-1);
			break;
		case 6:
			l_midTempTV.setTextColor(-1);
			h_midTempTV.setTextColor(-1);
			h_lowTempTV.setTextColor(color);
			l_hiTempTV.setTextColor(-1);
			h_hiTempTV.setTextColor(-1);
			l_lowTempTV.setTextColor(color);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false after sending a back key when no favorites remain, so callers can stop before
	 * using an empty list.
	 */
	private boolean reloadCollectList() {
		collectListInfos = loadCollectDevices();
		if (collectListInfos.size() == 0) {
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * If a view is missing, the exception is swallowed, so controls after the failing line keep
	 * their previous state.
	 */
	private void updateDeviceControls() {
		try {
			if (currentDev == null) {
				return;
			}
			// IR-cut switches are enabled only for devices that are both IPC and double IR-cut;
			// all other devices get the disabled drawable.
			if (currentDev.isDoubleIrcut && currentDev.isIPC()) {
				m_bottomBarRela.setEnabled(true);
				switch_ircut1.setBackgroundResource(R.drawable.liveview_ircut);
				audioPanelRight.setEnabled(true);
				switch_ircut2.setBackgroundResource(R.drawable.liveview_ircut);
			} else {
				m_bottomBarRela.setEnabled(false);
				switch_ircut1
						.setBackgroundResource(R.drawable.liveview_ircut_not);
				audioPanelRight.setEnabled(false);
				switch_ircut2
						.setBackgroundResource(R.drawable.liveview_ircut_not);
			}
			// The voice and snapshot buttons share one condition: only IPC devices with two-way
			// audio enable them.
			if (currentDev.isTwoWayAudio() && currentDev.isIPC()) {
				l_voiceLeftBtn.setEnabled(true);
				l_voiceRightBtn.setEnabled(true);
				l_takePicImgv2.setEnabled(true);
				l_takePicImgv.setEnabled(true);
			} else {
				l_voiceLeftBtn.setEnabled(false);
				l_voiceRightBtn.setEnabled(false);
				l_takePicImgv2.setEnabled(false);
				l_takePicImgv.setEnabled(false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Does something only in full screen. It restores the standard bottom bar, clears PTZ
	 * capability on the selected monitor, and reselects quality tab 4. selectedMonitor must be
	 * non-null here.
	 */
	public void closePtzControlInFullScreen() {
		if (isFullScreen) {
			operationState = 20;
			h_bottomBarLinea.setVisibility(View.VISIBLE);
			h_bottomBarLinea2.setVisibility(View.GONE);
			l_funcBarLayout.setVisibility(View.VISIBLE);
			selectedMonitor.monitor.isPTZCap = false;
			isPtzActive = false;
			selectQualityTab(4);
		}
	}

	public void showRecordingActive() {
		switch_recording.setBackgroundResource(R.drawable.liveview_recording_sel);
		switch_recording2.setBackgroundResource(R.drawable.liveview_recording_sel);
	}

	public void showRecordingIdle() {
		// A running loading animation is stopped first, so the idle drawable is not left
		// animating.
		if (loadingAnimation != null && loadingAnimation.isRunning()) {
			loadingAnimation.stop();
		}
		switch_recording.setBackgroundResource(R.drawable.liveview_recording);
		switch_recording2.setBackgroundResource(R.drawable.liveview_recording);
		recordActive.setSelected(false);
		recordActive2.setSelected(false);
	}

	/**
	 * A channel counts as collected when an entry has the current device id and a channel equal to
	 * currentIndex, the tile index. If currentDev is null and the list is non-empty, the exception
	 * is logged and the icons stay as they were.
	 */
	public void updateCollectIcon() {
		try {
			boolean isCollected = false;
			if (collectListInfos != null && collectListInfos.size() > 0) {
				for (CollectDevListInfo info : collectListInfos) {
					if (info.getDid().equals(currentDev.getDid())
							&& info.getChannel() == currentIndex) {
						isCollected = true;
						break;
					}
				}
			}
			if (isCollected) {
				l_collect_left_btn
						.setImageResource(R.drawable.ic_collect_select);
				l_collect_right_btn
						.setImageResource(R.drawable.ic_collect_select);
			} else {
				l_collect_left_btn
						.setImageResource(R.drawable.ic_collect_no_select);
				l_collect_right_btn
						.setImageResource(R.drawable.ic_collect_no_select);
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Empty or null input returns before anything is cleared. Otherwise the index and all four
	 * lists are reset and the list is rebuilt in a four-split layout, whatever splitMode is.
	 */
	private void applyChannelList(List<ChannelInfo> channels) {
		if (channels == null || channels.size() == 0) {
			return;
		}
		setCurrentIndex(0);
		cachedMonitors.clear();
		monitorSlots.clear();
		playingMonitors.clear();
		monitorList.clear();

		buildMonitorList(channels);
		monitorList.addAll(cachedMonitors);

		// Read before clearLiveViews, because clearing changes the size this test depends on.
		boolean isSinglePlay = FList.getInstance().getLiveViewsSize() == 1;
		FList.getInstance().clearLiveViews();
		setupFourSplitViewWithAdd();
		startPagePlayback(isSinglePlay);
	}

	/**
	 * Returns false for a null slot, but index must be inside monitorSlots or get throws.
	 */
	private boolean isMonitorMarkedPlaying(int index) {
		MonitorInfo monitor = monitorSlots.get(index);
		return monitor != null && monitor.isPlaying();
	}

	private void playChannelList(List<ChannelInfo> channels) {
		if (channels == null || channels.size() == 0) {
			return;
		}
		// The saved page is used once and then reset to 0, so a later reload starts from the first
		// index.
		setCurrentIndex(currentPage);
		currentPage = 0;
		cachedMonitors.clear();
		playingMonitors.clear();
		monitorList.clear();
		monitorSlots.clear();

		buildMonitorList(channels);
		monitorList.addAll(cachedMonitors);
		FList.getInstance().clearLiveViews();

		List<MonitorInfo> activeMonitorSlots;
		if (splitMode == SplitMode.FOUR) {
			setupFourSplitViewWithAdd();
			activeMonitorSlots = new ArrayList<>(4);
		} else if (splitMode == SplitMode.NINE) {
			layoutNineFromCache();
			activeMonitorSlots = new ArrayList<>(9);
		} else {
			setupHexSplitView();
			activeMonitorSlots = new ArrayList<>(16);
		}
		// Keeps the selection inside the rebuilt list. With 4 slots, 3 cached monitors and index
		// 5, the index becomes 2.
		if (currentIndex > monitorSlots.size() - 1) {
			setCurrentIndex(cachedMonitors.size() - 1);
		}
		selectedMonitor = monitorSlots.get(currentIndex);

		Monitor monitor = null;
		// Only slots already flagged as playing and having a non-empty device id get their
		// overlays switched and their AV listener registered.
		for (MonitorInfo monitorInfo : monitorSlots) {
			if (monitorInfo.isPlaying()) {
				monitor = monitorInfo.monitor;
				String uid = monitor.getDID();
				if (monitor == null || (TextUtils.isEmpty(uid))) {
					continue;
				}

				monitorView.setViewVisibility(15000, View.GONE,
						monitorInfo.getPosition());
				monitorView.setViewVisibility(16000, View.VISIBLE,
						monitorInfo.getPosition());
				DevicesManage.getInstance().regAVListener(uid,
						monitor.getMchannel(), monitor);
				activeMonitorSlots.add(monitorInfo);
			}
		}

		if (!activeMonitorSlots.isEmpty()) {
			// group the playing channels by device
			List<ChannelGroup> channelGroups = new ArrayList<>(1);
			for (MonitorInfo monitorInfo : activeMonitorSlots) {
				ChannelGroup channelGroup = new ChannelGroup();
				String uid = monitorInfo.getDid();
				DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
				int channelIndex = monitorInfo.monitor.getMchannel();
				channelGroup.did = uid;
				channelGroup.size = deviceInfo.getChannelSize();
				channelGroup.channels.add(channelIndex);
				channelGroup.isMask = deviceInfo.isOpenMask();

				// contains and indexOf compare with ChannelGroup.equals, so whether channels from
				// one device are merged into one group depends on that method.
				if (channelGroups.contains(channelGroup)) {
					ChannelGroup group = channelGroups.get(channelGroups
							.indexOf(channelGroup));
					group.channels.add(channelIndex);
				} else {
					channelGroups.add(channelGroup);
				}
			}

			for (ChannelGroup channelGroup : channelGroups) {
				// A masked device gets one open request covering all its playing channels. For
				// example, channels 0 and 2 on a four-channel device send
				// buildChannelMask([0,2],4) once, while without a mask the same channels send "0"
				// and "2" separately. A one-channel masked device keeps "0".
				if (channelGroup.isMask) {
					String channelList = "0";
					int channelSize = channelGroup.size;
					if (channelSize > 1) {
						channelList = buildChannelMask(channelGroup.channels,
								channelSize);
					}
					openVideoStreamAsync(channelGroup.did, channelList, 5);
					continue;
				}

				for (int channelIndex : channelGroup.channels) {
					openVideoStreamAsync(channelGroup.did,
							Integer.toString(channelIndex), 5);
				}
			}

			// Playing state is recorded only after the open requests have been issued.
			for (MonitorInfo monitorInfo : activeMonitorSlots) {
				playingMonitors.add(monitorInfo);
				monitorInfo.setPlaying(true);
			}
		}

		if (splitMode == SplitMode.FOUR) {
			updatePageIndicator(4, true);
			// When exactly one channel is playing, the single-tile view is shown in place of the
			// grid.
			if (activeMonitorSlots.size() == 1) {
				showSingleWithAdd();
			} else {
				showFourSplitWithAdd();
			}
		} else if (splitMode == SplitMode.NINE) {
			updatePageIndicator(9, true);
			if (activeMonitorSlots.size() == 1) {
				showSingleFromSplitWithAdd();
			} else {
				showNineSplitWithAdd();
			}
		} else if (splitMode == SplitMode.HEX) {
			updatePageIndicator(16, true);
			if (activeMonitorSlots.size() == 1) {
				showSingleFromSplitWithAdd();
			} else {
				showHexSplitWithAdd();
			}
		}

		// Created only once and then kept across reloads; it first runs after 1000 ms and then
		// every 1500 ms.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new QualityRefreshTask(), 1000, 1500);
		}
	}

	/**
	 * Clears before the empty check, so empty input leaves every list empty, unlike
	 * applyChannelList.
	 */
	private void loadChannelList(List<ChannelInfo> channels) {
		setCurrentIndex(0);
		cachedMonitors.clear();
		monitorSlots.clear();
		playingMonitors.clear();
		monitorList.clear();
		if (channels == null || channels.size() == 0) {
			return;
		}
		buildMonitorList(channels);
		monitorList.addAll(cachedMonitors);
		FList.getInstance().clearLiveViews();
		if (splitMode == SplitMode.HEX) {
			setupHexSplitView();
		} else if (splitMode == SplitMode.NINE) {
			layoutNineFromCache();
		} else {
			setupFourSplitViewWithAdd();
		}
		startPagePlayback(false);
		if (splitMode == SplitMode.HEX) {
			showHexSplitWithAdd();
		} else if (splitMode == SplitMode.NINE) {
			showNineSplitWithAdd();
		} else if (splitMode == SplitMode.FOUR) {
			showFourSplitWithAdd();
		} else {
			showSingleWithAdd();
		}
	}

	/**
	 * Each monitor gets zoom turned off and a touch handler that selects the tile from its view
	 * id, then either moves it while dragging or passes the event to the gesture detector.
	 */
	private void bindMonitorTouch(List<Monitor> monitors) {
		try {
			for (Monitor monitor : monitors) {
				monitor.support_zoom = false;
				monitor.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						// While recording, every touch is taken and only a toast is shown, so the
						// selection cannot change.
						if (isRecording) {
							ToastUtil.showToast(
									activity,
									getText(R.string.device_liveview_recording)
											.toString());
							return true;
						}
						if (currentIndex >= monitorSlots.size()) {
							return true;
						}
						lastClickIndex = currentIndex;
						// monitor view ids are offset by 14000
						setCurrentIndex(view.getId() - 14000);
						selectedMonitor = monitorSlots.get(currentIndex);
						// Tapping an empty tile puts back the previous selection and leaves
						// full-screen PTZ mode.
						if (TextUtils.isEmpty(selectedMonitor.getDid())) {
							setCurrentIndex(lastClickIndex);
							closePtzControlInFullScreen();
							return true;
						}
						if (lastClickIndex != currentIndex) {
							isSwitchingChannel = true;
						}
						if (monitorSlots == null
								|| monitorSlots.size() == 0
								|| monitorSlots.size() < currentIndex + 1) {
							return true;
						}
						currentDev = FList.getInstance()
								.getDeviceInfoById(selectedMonitor.getDid());
						if (isDragging) {
							// With no drag view, the event goes to the gesture detector instead of
							// moving anything.
							if (dragView == null) {
								isDragging = true;
								return gestureDetector.onTouchEvent(event);
							}
							int action = event.getAction();
							// On release the tile's original layout and the delete area's look are
							// restored before any close, and the drag state is cleared either way.
							if (action == MotionEvent.ACTION_UP) {
								dragView.setLayoutParams(originalLayoutParams);
								isDragging = false;
								dragView = null;
								originalLayoutParams = null;
								delete_area.setVisibility(View.GONE);
								delete_area
										.setBackgroundResource(R.color.colorPrimaryNormal);
								delete_camera_img
										.setImageResource(R.drawable.delete_camera_1);
								// released over the delete area: close this monitor
								if (isOverDeleteArea) {
									if (isMonitorMarkedPlaying(currentIndex)) {
										setFavoriteSelected(false);
										closeMonitor(selectedMonitor, true);
									}
								}
								isOverDeleteArea = false;
								return true;
							}
							switch (action) {
							case MotionEvent.ACTION_DOWN: {
								break;
							}
							case MotionEvent.ACTION_MOVE:
								int deltaX = (int) event.getRawX()
										- dragStartX;
								int deltaY = (int) event.getRawY()
										- dragStartY;
								// Left and top margins gain the offset while right and bottom lose
								// it, so the tile moves without changing size. A drag of +30 px in
								// X adds 30 to leftMargin and removes 30 from rightMargin.
								layoutParams.leftMargin = originalLayoutParams.leftMargin
										+ deltaX;
								layoutParams.rightMargin = originalLayoutParams.rightMargin
										- deltaX;
								layoutParams.topMargin = originalLayoutParams.topMargin
										+ deltaY;
								layoutParams.bottomMargin = originalLayoutParams.bottomMargin
										- deltaY;
								dragView.setLayoutParams(layoutParams);
								dragView.getLocationOnScreen(screenLocation);
								if (isMonitorMarkedPlaying(currentIndex)) {
									// Only a playing tile can be armed for delete, and the colour
									// changes only when isOverDeleteArea flips, not on every move
									// event.
									if (screenLocation[1] < displayIndex) {
										if (!isOverDeleteArea) {
											delete_area
													.setBackgroundColor(Color.RED);
											delete_camera_img
													.setImageResource(R.drawable.delete_camera_2);
											isOverDeleteArea = true;
										}
									} else if (isOverDeleteArea) {
										delete_area
												.setBackgroundResource(R.color.colorPrimaryNormal);
										delete_camera_img
												.setImageResource(R.drawable.delete_camera_1);
										isOverDeleteArea = false;
									}
								}
								break;
							default:
								break;
							}
							return true;
						}
						return gestureDetector.onTouchEvent(event);
					}
				});
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * hexIndex is the sixteen-tile page number. For example, currentIndex 20 gives page 1, and
	 * paging back moves the index to 4, keeping the same position within the page.
	 */
	private void switchHexPage(int direction) {
		int hexIndex = currentIndex / 16;
		switch (direction) {
		case 0:
			hexIndex--;
			if (hexIndex >= 0) {
				currentIndex -= 16;
				showHexSplitWithAdd();
				if (monitorSlots.size() > 16) {
					refreshPageMonitors(16);
				}
			} else {
				isSwitchingChannel = false;
			}
			break;
		case 1:
			// pageSize / 16 is integer division giving the number of sixteen-tile pages. With
			// pageSize 32, page 0 can advance (0 + 1 < 2) but page 1 cannot.
			if (hexIndex + 1 >= pageSize / 16) {
				isSwitchingChannel = false;
			} else {
				currentIndex += 16;
				showHexSplitWithAdd();
				if (monitorSlots.size() > 16) {
					refreshPageMonitors(16);
				}
			}
			break;
		default:
			break;
		}
	}

    /*
     * Runs the favourites live-view screen, a grid of video windows kept in monitorSlots and paged
     * four at a time, with one selected window that also carries audio, PTZ, quality, zoom and
     * recording state. initViews builds the views and lists, consumes a pending favourite name from
     * preferences, and leaves the screen when the favourites list is empty; otherwise it takes the
     * first favourite's device as current. startPagePlayback and playMonitors register each window's
     * Monitor as AV listener before opening streams, and merge channels of one device so masked
     * devices get one combined request. stopMonitor undoes this for a slot and resets the selection
     * flags, and onConnectStateChanged replays restoreMonitor for slots waiting in pendingPositions
     * once their device reports state 1.
     */
    private RelativeLayout landPtzButton;
    private RelativeLayout ptzButton;
    private CheckBox bottomBarZoom;
    private LinearLayout zoomOutLayout;
    private LinearLayout toolbarLayout;
    private TextView subtitleText;

    @Override
    protected void initViews() {
        // Orientation listener and status receiver are set up before any view work so later
        // callbacks see them registered.
        initOrientationListener();
        registerStatusReceiver();
        backButton.setImageResource(R.drawable.top_back_left_selector);
        // setMenuTouchEnabled below calls slidingMenu, so this assignment must come before it.
        slidingMenu = ((MainActivity) activity).getSlidingMenu();
        gestureDetector = new TapGestureDetector(getActivity(), gestureListener);
        // These lists are created here, while monitorSlots is created at its declaration; the
        // lists start empty on every initViews.
        monitorList = new ArrayList<>(16);// 创建用来装监视器的list
        playingMonitors = new CopyOnWriteArrayList<>();// 创建用来装监视器的list
        visibleMonitors = new ArrayList<>(16);// 创建用来装监视器的list
        monitorListFour = new ArrayList<>(16);// 创建用来装监视器的list
        monitorListFive = new ArrayList<>(16);// 创建用来装监视器的list
        collectDevices = loadCollectDevices();
        setupFourSplitViewWithAdd();
        bindClickListeners();
        // Edge swipes open the sliding menu only outside full screen.
        setMenuTouchEnabled(!isFullScreen);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        channelPopup = new NetworkStateHelper(activity);
        // Preferences may already be set; they are only created when still null.
        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        currentDid = AccountStore.getAccount();
        // Caches the three liveview resource strings (ld, sd, hd) in fields for later use.
        cachedUserName = getText(R.string.device_liveview_ld).toString();
        cachedPassword = getText(R.string.device_liveview_sd).toString();
        cachedDeviceUid = getText(R.string.device_liveview_hd).toString();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Uses the short side in either orientation: a 1080 x 1920 portrait screen gives 1080 * 3
        // / 4 = 810, and the same screen in landscape gives 810 from heightPixels.
        if (PlayBackFragment.isPortrait(activity))
            containerHeight = metrics.widthPixels * 3 / 4;
        else
            containerHeight = metrics.heightPixels * 3 / 4;

        // Queued rather than run inline, so the handler for 14000 runs after initViews returns.
        uiHandler.sendEmptyMessage(MSG_RESIZE_CONTAINER);
        // A stored name other than empty or "NONE" switches on favourite mode; the key is removed
        // with commit so the name is consumed once only.
        String name = prefs.getString("favo_name", "");
        if (name.length() > 0 && !name.equals("NONE")) {
            setFavoriteSelected(true);
            favoriteName = name;
            prefs.edit().remove("favo_name").commit();
        }
        // 如果收藏夹为空,不跳转到收藏播放界面
        if (FList.getInstance().getLiveViewLists() == null || FList.getInstance().getLiveViewLists().size() == 0) {
            getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
            return;
        }
        // The first favourite entry is cast to ChannelInfo and its did looks up the DeviceInfo
        // used as the current device.
        currentDevice = FList.getInstance()
                .getDeviceInfoById(FList.getInstance().getLiveViewLists().get(0).getDid());
        titleText.setText(getContext().getString(R.string.device_list_my_collect));
        updateDeviceControls();
        isFromFavorites = true;

        // Runs the same path as becoming visible, so the first display and later un-hiding share
        // one code path.
        onHiddenChanged(false);
    }

    @Override
    public void onConnectStateChanged(String did, int state) {
        if (hidden) return;
        LogUtil.logDebug("vcLog", "favLive updateDevConnectState did:" + did + " status:" + state);
        // 更新设备在线状态
        if (1 != state) {
            return;
        }
        if (pendingPositions.isEmpty()) {
            return;
        }
        // Matches are gathered in buf and removed after the loop, because removing from
        // pendingPositions inside the for-each would throw ConcurrentModificationException.
        List<Integer> buf = new ArrayList<>();
        for (Integer p : pendingPositions) {
            MonitorInfo monitorInfo = monitorSlots.get(p);
            if (monitorInfo.getDid().equals(did)) {
                restoreMonitor(monitorInfo);
                buf.add(p);
            }
        }
        pendingPositions.removeAll(buf);
        if (pendingPositions.isEmpty()) {
            uiHandler.removeMessages(MSG_TILE_LOADING_TIMEOUT);
        }
    }

    /**
     * Reopens a window that had been bound before: a monitor without a DID is skipped, since there
     * is nothing to reconnect. It reverses the visibility set by stopMonitor (15000 and 19000
     * hidden, 16000 shown) and clears isOffLine so isMonitorPlaying is true again.
     */
    private void restoreMonitor(MonitorInfo monitorInfo) {
        Monitor monitor = monitorInfo.monitor;
        if (monitor == null || TextUtils.isEmpty(monitor.getDID())) {
            return;
        }
        monitor.setDID(monitorInfo.getDid());
        monitor.setMchannel(monitorInfo.getChannel());
        monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
        monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
        monitorView.setViewVisibility(19000, View.GONE, monitorInfo.getPosition());
        monitorInfo.setPlaying(true);
        // The Monitor is registered as AV listener before the stream is opened, so frames arriving
        // right after the open reach it.
        DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
        openVideoStreamAsync(monitorInfo.getDid(), Integer.toString(monitorInfo.getChannel()), monitorInfo.getQuality());
        // The contains check keeps a restored slot from being listed twice in playingMonitors.
        if (!playingMonitors.contains(monitorInfo)) {
            playingMonitors.add(monitorInfo);
        }
        monitorInfo.isOffLine = false;
    }

    /**
     * Plays the page holding currentIndex: with currentIndex 6 the page is 1, slots 4 to 7 are
     * scanned, and slot 6 becomes selectedMonitor. Only windows with a bound Monitor and a
     * non-empty DID are shown and registered; after the streams are opened the refresh timer is
     * started once and audio is opened for the selected slot.
     */
    private void startPagePlayback(boolean refresh) {
        int position = currentIndex;
        int page = position / 4;
        selectedMonitor = monitorSlots.get(position);
        List<MonitorInfo> buffers = new ArrayList<>(4);
        int end = (page + 1) * 4;
        for (int i = page * 4; i < end; i++) {
            MonitorInfo monitorInfo = monitorSlots.get(i);
            Monitor monitor = monitorInfo.monitor;
            String did = monitor != null ? monitor.getDID() : null;
            if (monitor != null && !TextUtils.isEmpty(did)) {
                monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, monitorInfo.getPosition());
                DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
                buffers.add(monitorInfo);
            }
        }
        if (!buffers.isEmpty()) {
            // Windows of one device are merged into one ChannelGroup; the merge relies on
            // ChannelGroup equality through contains and indexOf.
            List<ChannelGroup> groups = new ArrayList<>(1);
            int ii = 0;
            for (MonitorInfo monitorInfo : buffers) {
                ChannelGroup group = new ChannelGroup();
                String did = monitorInfo.getDid();
                DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
                int mchannel = monitorInfo.monitor.getMchannel();
                group.did = did;
                group.size = deviceInfo.getChannelSize();
                group.channels.add(mchannel);
                group.isMask = deviceInfo.isOpenMask();
                // only channels of the current page are grouped
                if (ii++ / 4 != page) {
                    continue;
                }
                if (groups.contains(group)) {
                    ChannelGroup cg = groups.get(groups.indexOf(group));
                    cg.channels.add(mchannel);
                } else {
                    groups.add(group);
                }
            }
            for (ChannelGroup group : groups) {
                // A masked device gets one request carrying all its channels via buildChannelMask,
                // or "0" when it has a single channel; other devices get one request per channel,
                // all at quality 5.
                if (group.isMask) {
                    String channels = "0";
                    int deviceSize = group.size;
                    if (deviceSize > 1) {
                        channels = buildChannelMask(group.channels, deviceSize);
                    }
                    openVideoStreamAsync(group.did, channels, 5);
                } else {
                    for (Integer mchannel : group.channels) {
                        openVideoStreamAsync(group.did, Integer.toString(mchannel), 5);
                    }
                }
            }
            for (MonitorInfo monitorInfo : buffers) {
                monitorInfo.setPlaying(true);
                playingMonitors.add(monitorInfo);
            }
        }
        updatePageIndicator(4, false);
        if (refresh) {
            showSingleWithAdd();
        }
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // First quality refresh after 1 s, then every 1.5 s.
            refreshTimer.schedule(new QualityRefreshTask(), 1000L, 1500L);
        }
        audioActive = true;
        DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
        // Remembers which slot owns the open audio stream.
        audioChannelIndex = currentIndex;
    }

    /**
     * Builds the window views for the nine or sixteen split only once: it does nothing when
     * monitorSlots is empty or its first slot already has a Monitor. The first pageSize slots then
     * get the created monitors in order before bindMonitorTouch wires them.
     */
    private void createSplitMonitors(SplitMode mode) {
        if (!this.monitorSlots.isEmpty()) {
            ArrayList<MonitorInfo> slots = this.monitorSlots;
            int i = 0;
            if (slots.get(0).monitor == null) {
                List<Monitor> list = null;
                if (mode == SplitMode.NINE) {
                    list = monitorView.createNineMonitor(monitorContainer, this.monitorSlots, currentIndex, pageSize);
                } else if (mode == SplitMode.HEX) {
                    list = monitorView.createHexMonitor(monitorContainer, this.monitorSlots, currentIndex, pageSize);
                }
                for (; i < pageSize; i++) {
                    this.monitorSlots.get(i).monitor = list.get(i);
                }
                bindMonitorTouch(list);
            }
        }
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Does nothing but show a toast while recording. Otherwise it toggles operationState between
     * 20 and 10; entering 10 first cancels PTZ on the selected window, hides the toolbar for the
     * current orientation, then asks the device for its image quality. The layout is refreshed in
     * both directions.
     */
    private void toggleQualityMode(MonitorInfo monitor) {
        // 如果正在录像, 弹出提示
        if (isRecording) {
            ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        // 设置设备操作状态修改
        if (operationState != 10) {
            operationState = 10;
            if (isPtzActive) {
                selectedMonitor.monitor.isPTZCap = false;
                isPtzActive = false;
                if (isLandscape()) {
                    hideSecondToolbar();
                } else {
                    hideFirstToolbar();
                }
            }

            String did = monitor.getDid();
            int channel = monitor.getChannel();
            DevicesManage.getInstance().getDeviceImageQuality(did, Integer.toString(channel));
        } else {
            operationState = 20;
        }
        updateLayoutForMode();
    }

    /**
     * A slot counts as playing only when it is marked playing and not offline, so stopMonitor
     * makes it false even if the playing flag stays set.
     */
    private boolean isMonitorPlaying(int position) {
        MonitorInfo monitorInfo = monitorSlots.get(position);
        return monitorInfo != null && monitorInfo.isPlaying() && !monitorInfo.isOffLine;
    }

    /**
     * ORIENTATION_UNDEFINED and ORIENTATION_SQUARE return false, the same as portrait.
     */
    public boolean isLandscape() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the selected Monitor's isPTZCap, isPtzActive and both the portrait and landscape PTZ
     * buttons in step; selectedMonitor and its Monitor must be set before calling.
     */
    private void setPtzSelected(boolean selected) {
        if (selected) {
            selectedMonitor.monitor.isPTZCap = true;
            isPtzActive = true;
            ptzButton.setSelected(true);
            landPtzButton.setSelected(true);
        } else {
            selectedMonitor.monitor.isPTZCap = false;
            isPtzActive = false;
            ptzButton.setSelected(false);
            landPtzButton.setSelected(false);
        }
    }

    /**
     * Portrait and landscape controls are always switched together so both orientations show the
     * same state.
     */
    private void setAudioSelected(boolean selected) {
        if (selected) {
            audioPanelRight.setSelected(true);
            audioPanel2.setSelected(true);
        } else {
            audioPanelRight.setSelected(false);
            audioPanel2.setSelected(false);
        }
    }

    private void setSettingsSelected(boolean selected) {
        if (selected) {
            landZoomOutLayout.setSelected(true);
            zoomOutLayout.setSelected(true);
        } else {
            landZoomOutLayout.setSelected(false);
            zoomOutLayout.setSelected(false);
        }
    }

    /**
     * Landscape tab switch: tabs 1 to 3 select one of three buttons and show the matching
     * sub-panel (tab 1 also opens the preset dialog), tab 4 clears all buttons and calls
     * onToggleStub(true). Any other value only makes landPtzPanel visible.
     */
    private void selectQualityTab(int position) {
        if (landPtzPanel.getVisibility() != View.VISIBLE) {
            landPtzPanel.setVisibility(View.VISIBLE);
        }
        if (1 == position) {
            checkBoxFour.setSelected(true);
            checkBoxFive.setSelected(false);
            checkBoxSix.setSelected(false);
            showPtzPresetDialog();
            cruisePanel.setVisibility(View.GONE);
            landPtzFocusOperateLayout.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (2 == position) {
            checkBoxFour.setSelected(false);
            checkBoxFive.setSelected(true);
            checkBoxSix.setSelected(false);
            cruisePanel.setVisibility(View.VISIBLE);
            landPtzFocusOperateLayout.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (3 == position) {
            checkBoxFour.setSelected(false);
            checkBoxFive.setSelected(false);
            checkBoxSix.setSelected(true);
            cruisePanel.setVisibility(View.GONE);
            landPtzFocusOperateLayout.setVisibility(View.VISIBLE);
            onToggleStub(false);
        } else if (4 == position) {
            checkBoxFour.setSelected(false);
            checkBoxFive.setSelected(false);
            checkBoxSix.setSelected(false);
            cruisePanel.setVisibility(View.GONE);
            landPtzFocusOperateLayout.setVisibility(View.GONE);
            onToggleStub(true);
        }
    }

    /**
     * Portrait counterpart of selectQualityTab for firstPanel, with the same numbering: 1 opens
     * the preset dialog, 2 and 3 show one sub-panel each, 4 clears all three check boxes.
     */
    private void selectPresetTab(int position) {
        if (firstPanel.getVisibility() != View.VISIBLE) {
            firstPanel.setVisibility(View.VISIBLE);
        }
        if (position == 1) {
            checkBoxOne.setSelected(true);
            checkBoxTwo.setSelected(false);
            checkBoxThree.setSelected(false);
            showPtzPresetDialog();
            layoutRootFourteen.setVisibility(View.GONE);
            bottomBarRight.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (position == 2) {
            checkBoxOne.setSelected(false);
            checkBoxTwo.setSelected(true);
            checkBoxThree.setSelected(false);
            layoutRootFourteen.setVisibility(View.VISIBLE);
            bottomBarRight.setVisibility(View.GONE);
            onToggleStub(false);
        } else if (position == 3) {
            checkBoxOne.setSelected(false);
            checkBoxTwo.setSelected(false);
            checkBoxThree.setSelected(true);
            layoutRootFourteen.setVisibility(View.GONE);
            bottomBarRight.setVisibility(View.VISIBLE);
            onToggleStub(false);
        } else if (position == 4) {
            checkBoxOne.setSelected(false);
            checkBoxTwo.setSelected(false);
            checkBoxThree.setSelected(false);
            layoutRootFourteen.setVisibility(View.GONE);
            bottomBarRight.setVisibility(View.GONE);
            onToggleStub(true);
        }
    }

    /**
     * isEditMode always follows the two favourite icons; initViews turns it on when a favourite
     * name was pending.
     */
    private void setFavoriteSelected(boolean selected) {
        if (selected) {
            isEditMode = true;
            favoriteIconLeft.setSelected(true);
            favoriteIconRight.setSelected(true);
        } else {
            isEditMode = false;
            favoriteIconLeft.setSelected(false);
            favoriteIconRight.setSelected(false);
        }
    }

    private void setMuteSelected(boolean selected) {
        if (selected) {
            audioPanel.setSelected(true);
            landQualityLayout.setSelected(true);
        } else {
            audioPanel.setSelected(false);
            landQualityLayout.setSelected(false);
        }
    }

    /**
     * TOUCHMODE_MARGIN lets the menu open only by a swipe from the screen edge, TOUCHMODE_NONE
     * blocks touch opening completely.
     */
    private void setMenuTouchEnabled(boolean enabled) {
        if (enabled) {
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        } else {
            slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    /**
     * Same grouping and opening as startPagePlayback, but for any given list of windows: listeners
     * are registered first, then streams opened per device group at quality 5, then each window is
     * marked playing and view 16000 shown. It neither adds to playingMonitors nor opens audio.
     */
    private void playMonitors(final List<MonitorInfo> monitorList) {
        for (MonitorInfo monitorInfo : monitorList) {
            Monitor monitor = monitorInfo.monitor;
            final String did = monitor.getDID();
            if (monitor == null || TextUtils.isEmpty(did)) {
                continue;
            }
            DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
        }
        List<ChannelGroup> groups = new ArrayList<>(1);
        for (MonitorInfo monitorInfo : monitorList) {
            ChannelGroup group = new ChannelGroup();
            String did = monitorInfo.getDid();
            DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
            int mchannel = monitorInfo.monitor.getMchannel();
            group.did = did;
            group.size = deviceInfo.getChannelSize();
            group.channels.add(mchannel);
            group.isMask = deviceInfo.isOpenMask();
            if (groups.contains(group)) {
                ChannelGroup cg = groups.get(groups.indexOf(group));
                cg.channels.add(mchannel);
            } else {
                groups.add(group);
            }
        }
        for (ChannelGroup group : groups) {
            if (group.isMask) {
                String channels = "0";
                int deviceSize = group.size;
                if (deviceSize > 1) {
                    channels = buildChannelMask(group.channels, deviceSize);
                }
                openVideoStreamAsync(group.did, channels, 5);
            } else {
                for (Integer mchannel : group.channels) {
                    openVideoStreamAsync(group.did, Integer.toString(mchannel), 5);
                }
            }
        }
        for (MonitorInfo monitorInfo : monitorList) {
            int position = monitorInfo.getPosition();
            monitorInfo.setPlaying(true);
            monitorView.setViewVisibility(15000, View.GONE, position);
            monitorView.setViewVisibility(16000, View.VISIBLE, position);
        }
    }

    /**
     * movement 0 goes one page back and 1 one page forward; other values do nothing. Example:
     * pageSize 8 gives 2 pages, and from currentIndex 5 (page 1) a forward move finds page 2 >= 2,
     * clears isSwitchingChannel and returns.
     */
    private void changePage(int movement) {
        int position = currentIndex;
        int currentPage = position / 4;
        int totalPages = pageSize / 4;
        switch (movement) {
            case 0: {
                if (--currentPage < 0) {
                    isSwitchingChannel = false;
                    return;
                }
                // Moving by 4 keeps the same place within the page, so slot 5 becomes slot 1.
                currentIndex -= 4;
                showFourSplitWithAdd();
                refreshPageMonitors(4);
            }
            break;
            case 1: {
                if (++currentPage >= totalPages) {
                    isSwitchingChannel = false;
                    return;
                }
                currentIndex += 4;
                showFourSplitWithAdd();
                refreshPageMonitors(4);
            }
            break;
        }
    }

    /**
     * Stores the quality on the selected window and sends it at once, then again 1 s later unless
     * the fragment is hidden by then. The delayed run reads selectedMonitor when it fires, so a
     * selection change within that second sends the quality to the newly selected window.
     */
    private void setQuality(int quality) {
        final String qualityString = Integer.toString(quality);
        selectedMonitor.setQuality(quality);
        monitorView.setViewVisibility(16000, View.VISIBLE, selectedMonitor.getPosition());
        setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityString);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hidden) return;
                setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityString);
            }
        }, 1000);
    }

    private void switchPlayState(boolean recording) {
        if (recording) {
            showRecordingActive();
        } else {
            showRecordingIdle();
        }
    }

    /**
     * Positions 0 to 2 highlight one of the three text pairs in both orientations; -1 is the
     * colour int for opaque white. Other positions leave the colours unchanged.
     */
    private void updateIrcutTabColors(int position) {
        int normalColor = -1;
        int selectedColor = ContextCompat.getColor(this.getActivity(), R.color.colorPrimary);
        switch (position) {
            case 0:
                ircutNormalText.setTextColor(selectedColor);
                ircutColorText.setTextColor(normalColor);
                ircutIntelliText.setTextColor(normalColor);
                landIrcutNormalText.setTextColor(selectedColor);
                landIrcutColorText.setTextColor(normalColor);
                landIrcutIntelliText.setTextColor(normalColor);
                break;
            case 1:
                ircutNormalText.setTextColor(normalColor);
                ircutColorText.setTextColor(selectedColor);
                ircutIntelliText.setTextColor(normalColor);
                landIrcutNormalText.setTextColor(normalColor);
                landIrcutColorText.setTextColor(selectedColor);
                landIrcutIntelliText.setTextColor(normalColor);
                break;
            case 2:
                ircutNormalText.setTextColor(normalColor);
                ircutColorText.setTextColor(normalColor);
                ircutIntelliText.setTextColor(selectedColor);
                landIrcutNormalText.setTextColor(normalColor);
                landIrcutColorText.setTextColor(normalColor);
                landIrcutIntelliText.setTextColor(selectedColor);
                break;
        }
    }

    /**
     * Stops one window; a null slot or one without a device id is ignored. When it is the selected
     * slot, recording, quality mode, zoom and PTZ are reset first, and a snapshot is saved from
     * the last YUV frame before that frame is cleared further down.
     */
    private void stopMonitor(MonitorInfo monitorInfo) {

        if (monitorInfo == null) return;
        if (TextUtils.isEmpty(monitorInfo.getDid())) return;

        if (currentIndex == monitorInfo.getPosition()) {
            if (isRecording) {
                if (monitorInfo.isRecording()) {
                    stopRecording();
                }
                monitorInfo.setRecording(false);
                switchPlayState(false);
                isRecording = false;
                monitorView.setViewVisibility(18000, View.GONE, monitorInfo.getPosition());
            }
            if (operationState != 20) {
                operationState = 20;
                updateLayoutForMode();
            }
            if (isZoomed) {
                monitorInfo.monitor.support_zoom = false;
                setSettingsSelected(false);
                isZoomed = false;
                titleText.setText(R.string.device_liveview);
            }
            if (isPtzActive) {
                monitorInfo.monitor.isPTZCap = false;
                if (isLandscape()) {
                    hideSecondToolbar();
                } else {
                    hideFirstToolbar();
                }
                isPtzActive = false;
            }
            // Must run before m_yuvDatas is set to null below, or there would be no frame left to
            // convert.
            if (isMonitorPlaying(currentIndex) && selectedMonitor.monitor.m_yuvDatas != null) {
                FavLiveViewFragment.saveDeviceSnapshot(getActivity(), selectedMonitor.getDid(),
                        currentIndex, Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                        selectedMonitor.getNickName());
            }
        }
        String did = monitorInfo.getDid();
        int channel = monitorInfo.getChannel();
        String smallIndex = Integer.toString(channel);
        // Audio is closed only when the stopped window is the selected one, since only that slot's
        // audio is opened.
        if (audioActive && currentIndex == monitorInfo.getPosition()) {
            audioActive = false;
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioStream(did, smallIndex);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        // The listener is removed before the stream is closed, so no frame reaches a window being
        // blanked.
        DevicesManage.getInstance().unregAVListener(did, channel, monitorInfo.monitor);
        DevicesManage.getInstance().closeVideoStream(did, smallIndex);
        monitorInfo.isOffLine = true;
        Monitor monitor = monitorInfo.monitor;
        // Clears the stored frame data and draws the 1x1 blank bitmap over the last image, then
        // shows view 19000 in place of 15000 and 16000.
        monitor.NotDataTime = 0;
        monitor.m_yuvDatas = null;
        monitor.updateMoreVFrame(did, channel, blankBitmap);
        monitorView.setViewVisibility(15000, View.GONE, monitorInfo.getPosition());
        monitorView.setViewVisibility(16000, View.GONE, monitorInfo.getPosition());
        monitorView.setViewVisibility(19000, View.VISIBLE, monitorInfo.getPosition());
        // Marks the channel as no longer used in the shared FList registry.
        FList.getInstance().setChannelIsUsed(did, channel, false);
    }

    /**
     * Sends a PTZ command of the given type to the selected slot. A null slot shows a "select
     * channel" toast, a slot without a device id is ignored silently. Speed comes from the
     * "ptz_speed" preference (default 5) and is passed as text along with a fixed "500".
     */
    private void sendPtzCommand(String type) {

        MonitorInfo monitorInfo = monitorSlots.get(currentIndex);
        if (monitorInfo == null) {
            ToastUtil.showToast(activity, getString(R.string.ple_select_channel));
            return;
        }
        String did = monitorInfo.getDid();
        if (TextUtils.isEmpty(did)) {
            return;
        }
        DevicesManage.getInstance().ptzNormal(did, Integer.toString(monitorInfo.getChannel()), type, prefs.getInt("ptz_speed", 5) + "", "500", null);
    }

    /**
     * Turns PTZ off on the selected window, hides frameMonitorContainer, puts operationState back
     * to 20 and clears the portrait tab selection through selectPresetTab(4); selectedMonitor and
     * its Monitor must be set.
     */
    public void closePtzControl(){
        selectedMonitor.monitor.isPTZCap = false;
        isPtzActive = false;
        frameMonitorContainer.setVisibility(View.GONE);
        operationState = 20;
        selectPresetTab(4);
    }

    /*
     * Drives a live view of a saved favorite group of camera channels. ChannelInfo records become
     * MonitorInfo entries in cachedMonitors, the windows in the grid sit in monitorSlots, and
     * currentIndex with selectedMonitor mark the active slot. setSplitMode switches between one, four,
     * nine and sixteen windows; selectChannel and turnPage move the selection and carry an open audio
     * stream along. toggleAudio and closeMonitorStreams call the DevicesManage singleton, saveCapture
     * writes to external storage, and showFavoriteDialog appends the current slots to the favorites
     * record file under a new name.
     */
    private LinearLayout ptzControlBar;
    private LinearLayout landPtzControlBar;
    private LinearLayout landQualityChangeLayout;
    private RelativeLayout landIrcutLayout;
    private ImageView speakIcon;
    private TextView topText;
    private ImageView landSpeakIcon;
    private TextView landTopText;
    private ImageView landCollectIcon;
    private ImageView recordIcon;
    private ImageView landAllStopIcon;
    private ImageView landQualityIcon;
    private CheckBox ptzAutoCheck;
    private CheckBox ptzZoomCheck;
    private CheckBox ptzFocusCheck;
    private CheckBox landPtzAutoCheck;
    private CheckBox landPtzFocalLengthCheck;
    private ImageView landChannelTypeIcon;
    private CheckBox landPtzFocusCheck;
    private RelativeLayout orientationLayout;
    private ImageView ptzIcon;
    private ImageView ircutIcon;
    private RelativeLayout landModeChangeLayout;
    private ImageView landIrcutIcon;
    private FrameLayout modeChangeLayout;
    private LinearLayout landBottomScrollLayout;
    private LinearLayout landBackButton;
    private LinearLayout deleteCameraLayout;
    private TextView landSplitNineButton;
    private TextView landSplitHexButton;
    private PageIndicatorsView pageIndicator;
    private LinearLayout favoriteLayout;
    private LinearLayout backLayout;
    private RelativeLayout ptzLayout;
    private RelativeLayout ircutLayout;
    private RelativeLayout ptzPanel;
    private LinearLayout landFavoriteLayout;
    private RelativeLayout playbackLayout;
    private LinearLayout landModeChangeBar;
    private LinearLayout landBackLayout;
    private LinearLayout ircutChangeLayout;
    private LinearLayout ptzOperateLayout;
    private RelativeLayout landPlaybackLayout;
    private LinearLayout ptzFocusOperateLayout;
    private RelativeLayout qualityLayout;
    private LinearLayout kbLayout;
    private LinearLayout landPtzOperateLayout;
    private RelativeLayout recordLayout;
    RelativeLayout reduceButton;
    private TextView midQualityText;
    private ImageView landPlusButton;
    private RelativeLayout soundLayout;
    private TextView highQualityText;
    private ImageView landReduceButton;
    private RelativeLayout speakLayout;
    RelativeLayout reduceFocusButton;
    private TextView landSplitOneButton;
    private ImageView landPlusFocusButton;
    private RelativeLayout ircutButtonLayout;
    private TextView landSplitFourButton;
    private ImageView landReduceFocusButton;
    private LinearLayout qualityChangeLayout;
    private RelativeLayout landSpeakLayout;
    /**
     * Windows per page in the nine-window view; turnPage moves currentIndex by exactly this
     * amount.
     */
    private final int ONE_PAGE_SIZE = 9;

    private void setSplitMode(SplitMode mode) {
        // Kept so every branch compares against the mode in effect on entry.
        SplitMode prevMode = splitMode;

        if (mode == SplitMode.ONE) {
            // E.g. FOUR to ONE calls showSingleWithAdd, while NINE, HEX or a null first mode goes
            // through showSingleFromSplitWithAdd.
            if (prevMode == SplitMode.FOUR) {
                showSingleWithAdd();
            } else {
                showSingleFromSplitWithAdd();
            }
        } else if (mode == SplitMode.FOUR) {
            // Grid layouts cannot be chosen while zoomed; this early return also skips the
            // landscape step at the end.
            if (isZoomed) {
                ToastUtil.showToast(activity, getString(R.string.device_liveview_zooming));
                return;
            }
            // Coming from another mode, the four-window page is rebuilt before it is shown.
            if (prevMode != SplitMode.FOUR) {
                refreshFourSplit();
                showFourSplitWithAdd();
                // While recording, view 18000 is shown again at the selected slot's position on
                // the rebuilt page.
                if (isRecording) {
                    monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
                }
            } else {
                showFourSplitWithAdd();
            }
        } else if (mode == SplitMode.NINE) {
            if (isZoomed) {
                ToastUtil.showToast(activity, getString(R.string.device_liveview_zooming));
                return;
            }
            if (prevMode != SplitMode.NINE) {
                refreshNineSplit();
                showNineSplitWithAdd();
                if (isRecording) {
                    monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
                }
            } else {
                // Choosing NINE while already in NINE goes through updateSplitIcons before showing,
                // unlike FOUR and HEX, which only show again.
                updateSplitIcons(SplitMode.NINE);
                showNineSplitWithAdd();
            }
        } else if (mode == SplitMode.HEX) {
            if (isZoomed) {
                ToastUtil.showToast(activity, getString(R.string.device_liveview_zooming));
                return;
            }
            if (prevMode != SplitMode.HEX) {
                refreshHexSplit();
                showHexSplitWithAdd();
                if (isRecording) {
                    monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
                }
            } else {
                showHexSplitWithAdd();
            }
        }

        // In landscape, FOUR uses enterFullScreen and every other mode uses
        // enterFullScreenSwapped; this reads splitMode after the branches above, not the requested
        // mode.
        if (isLandscape()) {
            if (splitMode == SplitMode.FOUR) {
                enterFullScreen();
            } else {
                enterFullScreenSwapped();
            }
        }
    }

    /**
     * Marks the given slot as selected in the nine or sixteen grid (ONE and FOUR make no call
     * here), moves audio if asked, then refreshes the device controls.
     */
    private void selectChannel(int index) {
        if (splitMode == SplitMode.NINE) {
            monitorView.isSelectedChannelByNine(index);
        } else if (splitMode == SplitMode.HEX) {
            monitorView.isSelectedChannelByHex(index);
        }

        // Move the open audio stream from the previously heard channel to the selected one
        if (audioActive && isSwitchingChannel) {
            // Returns if audioChannelIndex is past the end of monitorSlots; this also skips
            // updateDeviceControls and leaves isSwitchingChannel set.
            if (monitorSlots == null || monitorSlots.size() < audioChannelIndex + 1) {
                return;
            }

            // Closes the old stream before opening the new one so only one channel streams audio;
            // audioChannelIndex then records currentIndex, not the index argument.
            DevicesManage.getInstance().closeAudioStream(monitorSlots.get(audioChannelIndex).getDid(), Integer.toString(monitorSlots.get(audioChannelIndex).getChannel()));
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            audioChannelIndex = currentIndex;
        }

        // Runs in every mode, including ONE and FOUR, where no selection call is made above.
        updateDeviceControls();

        isSwitchingChannel = false;
    }

    /**
     * Hides the host's bottom tab bar, calls AppHelper.keepScreenOn, inflates the layout and binds
     * every control field; no stream or listener is started here.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
        AppHelper.keepScreenOn(activity);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_fav_live_view, container, false);
        monitorContainer = (LinearLayout) v.findViewById(R.id.ll_monitor_content);
        channelTypeLayout = (RelativeLayout) v.findViewById(R.id.rl_channelType);
        landChannelTypeLayout = (RelativeLayout) v.findViewById(R.id.land_rl_channelType);
        ptzLayout = ptzButton = topBar = (RelativeLayout) v.findViewById(R.id.rl_ptz);
        playbackLayout = layoutQ2Top = (RelativeLayout) v.findViewById(R.id.rl_playback);
        landPlaybackLayout = bottomPanel2 = (RelativeLayout) v.findViewById(R.id.land_rl_playback);
        ircutLayout = audioPanel2 = bottomBar = m_bottomBarRela = (RelativeLayout) v.findViewById(R.id.rl_ircut);
        ptzIcon = (ImageView) v.findViewById(R.id.iv_ptz);
        landPtzIcon = (ImageView) v.findViewById(R.id.land_iv_ptz);
        ircutIcon = ircutIconLeft = switch_ircut1 = (ImageView) v.findViewById(R.id.iv_ircut);
        landIrcutIcon = ircutIconRight = switch_ircut2 = (ImageView) v.findViewById(R.id.land_iv_ircut);
        channelTypeIcon = (ImageView) v.findViewById(R.id.iv_channelType);
        landChannelTypeIcon = imageFavIconTwo = (ImageView) v.findViewById(R.id.land_iv_channelType);
        pageIndicator = (PageIndicatorsView) v.findViewById(R.id.liveview_pageindicator);
        qualityChangeLayout = layoutRootTwentyNine = qualityPanel = (LinearLayout) v.findViewById(R.id.ll_quality_change);
        ircutChangeLayout = bottomBarLeft = (LinearLayout) v.findViewById(R.id.ll_ircut_change);
        ptzControlBar = bottomToolbar = (LinearLayout) v.findViewById(R.id.ptz_control_bar);
        landPtzControlBar = bottomPanel = (LinearLayout) v.findViewById(R.id.land_ptz_control_bar);
        headerLayout = (RelativeLayout) v.findViewById(R.id.layout_header);
        modeChangeLayout = frameMonitorContainer = (FrameLayout) v.findViewById(R.id.fl_mode_change);
        bottomScrollLayout = (LinearLayout) v.findViewById(R.id.hscroll_bottom);
        backButton = (ImageView) v.findViewById(R.id.iv_left_back);
        titleText = (TextView) v.findViewById(R.id.tv_top_title);
        kbText = (TextView) v.findViewById(R.id.tv_kb);
        recordIcon = imageSignalFive = switch_recording = (ImageView) v.findViewById(R.id.iv_record);
        lowQualityText = l_midTempTV = (TextView) v.findViewById(R.id.tv_quality_low);
        midQualityText = hintText = h_midTempTV = (TextView) v.findViewById(R.id.tv_quality_mid);
        highQualityText = statusText = h_lowTempTV = (TextView) v.findViewById(R.id.tv_quality_high);
        topText = channelTitle = (TextView) v.findViewById(R.id.tv_top);
        landTopText = channelSubtitle = (TextView) v.findViewById(R.id.land_tv_top);
        collectIcon = l_collect_left_btn = (ImageView) v.findViewById(R.id.img_collect);
        landCollectIcon = collectIconBottom = l_collect_right_btn = (ImageView) v.findViewById(R.id.img_collect_land);
        ircutNormalText = (TextView) v.findViewById(R.id.tv_ircut_normal);
        ircutColorText = (TextView) v.findViewById(R.id.tv_ircut_color);
        ircutIntelliText = (TextView) v.findViewById(R.id.tv_ircut_intelli);
        landIrcutNormalText = (TextView) v.findViewById(R.id.land_tv_ircut_normal);
        landIrcutColorText = (TextView) v.findViewById(R.id.land_tv_ircut_color);
        landIrcutIntelliText = (TextView) v.findViewById(R.id.land_tv_ircut_intelli);
        landModeChangeLayout = channelTypePanel = h_bottomBarLinea2 = (RelativeLayout) v.findViewById(R.id.land_fl_mode_change);
        landBottomScrollLayout = bottomBar2 = l_funcBarLayout = (LinearLayout) v.findViewById(R.id.land_hscroll_bottom);
        landBackButton = landPortBackLayout = (LinearLayout) v.findViewById(R.id.land_iv_back);
        landSplitOneButton = hintText2 = (TextView) v.findViewById(R.id.land_btn_split_1);
        landSplitFourButton = nameText = (TextView) v.findViewById(R.id.land_btn_split_4);
        landQualityChangeLayout = bottomBarLayout = (LinearLayout) v.findViewById(R.id.land_ll_quality_change);
        landIrcutChangeLayout = (LinearLayout) v.findViewById(R.id.land_ll_ircut_change);
        kbLayout = bottomBar3 = (LinearLayout) v.findViewById(R.id.ll_kb);
        landModeChangeBar = controlBar = (LinearLayout) v.findViewById(R.id.land_ll_mode_change);
        qualityIcon = (ImageView) v.findViewById(R.id.iv_qualitys);
        landQualityIcon = imageSignalSeven = (ImageView) v.findViewById(R.id.land_iv_qualitys);
        landRecordIcon = switch_recording2 = (ImageView) v.findViewById(R.id.land_iv_record);
        landAllStopIcon = (ImageView) v.findViewById(R.id.land_iv_all_stop);
        landLowQualityText = l_hiTempTV = (TextView) v.findViewById(R.id.land_tv_quality_low);
        landMidQualityText = h_hiTempTV = (TextView) v.findViewById(R.id.land_tv_quality_mid);
        landHighQualityText = l_lowTempTV = (TextView) v.findViewById(R.id.land_tv_quality_high);
        ptzAutoCheck = checkBoxOne = (CheckBox) v.findViewById(R.id.ptz_auto);
        ptzZoomCheck = checkBoxTwo = h_switchCruise = (CheckBox) v.findViewById(R.id.ptz_zoom);
        ptzFocusCheck = checkBoxThree = h_switchVoice = (CheckBox) v.findViewById(R.id.ptz_focus);
        landPtzAutoCheck = checkBoxFour = (CheckBox) v.findViewById(R.id.land_ptz_auto);
        landPtzFocalLengthCheck = checkBoxFive = h_switchPreset = (CheckBox) v.findViewById(R.id.land_ptz_focal_length);
        landPtzFocusCheck = checkBoxSix = h_switchFocus = (CheckBox) v.findViewById(R.id.land_ptz_focus);
        landSplitNineButton = landSplitNineText = (TextView) v.findViewById(R.id.land_btn_split_9);
        landSplitHexButton = hexSplitLabel = (TextView) v.findViewById(R.id.land_btn_split_16);
        ptzPanel = firstPanel = l_ptzLayout = (RelativeLayout) v.findViewById(R.id.showPtz);
        ptzOperateLayout = l_fullFuncLayout = layoutRootFourteen = (LinearLayout) v.findViewById(R.id.id_layout_ptz_operate);
        ptzFocusOperateLayout = bottomBarRight = h_bottomBarLinea1 = (LinearLayout) v.findViewById(R.id.id_layout_ptz_operate_focus);
        plusButton = (RelativeLayout) v.findViewById(R.id.iv_plus);
        reduceButton = ptzTouchPadTwo = (RelativeLayout) v.findViewById(R.id.iv_reduce);
        plusFocusButton = (RelativeLayout) v.findViewById(R.id.iv_plus_foucus);
        reduceFocusButton = ptzTouchPadFour = (RelativeLayout) v.findViewById(R.id.iv_reduce_focus);
        landPtzPanel = l_focusOperateLayout = (RelativeLayout) v.findViewById(R.id.land_showPtz);
        landPtzOperateLayout = cruisePanel = l_cruiseLayout = (LinearLayout) v.findViewById(R.id.id_land_layout_ptz_operate);
        landPtzFocusOperateLayout = l_ptzOperateLayout = (LinearLayout) v.findViewById(R.id.id_land_layout_ptz_operate_focus);
        landPlusButton = imageMuteIcon = (ImageView) v.findViewById(R.id.land_iv_plus);
        landReduceButton = imageSoundIcon = (ImageView) v.findViewById(R.id.land_iv_reduce);
        landPlusFocusButton = imageTalkIcon = (ImageView) v.findViewById(R.id.land_iv_plus_foucus);
        landReduceFocusButton = imageSnapIcon = (ImageView) v.findViewById(R.id.land_iv_reduce_focus);
        deleteCameraLayout = delete_area = (LinearLayout) v.findViewById(R.id.ll_delete_camera);
        deleteCameraIcon = delete_camera_img = (ImageView) v.findViewById(R.id.iv_delete_camera);
        captureLayout = (RelativeLayout) v.findViewById(R.id.rl_capture);
        orientationLayout = layoutFavItemOne = (RelativeLayout) v.findViewById(R.id.rl_orientation);
        contentLayout = (RelativeLayout) v.findViewById(R.id.rl);
        recordLayout = layoutRootTwentyFour = recordActive = (RelativeLayout) v.findViewById(R.id.rl_record);
        qualityLayout = audioPanel = (RelativeLayout) v.findViewById(R.id.rl_quality);
        soundLayout = layoutRootTwentyFive = (RelativeLayout) v.findViewById(R.id.rl_sound);
        speakLayout = l_voiceLeftBtn = talkButtonLeft = (RelativeLayout) v.findViewById(R.id.rl_speak);
        zoomOutLayout = layoutL2 = (LinearLayout) v.findViewById(R.id.ll_zoom_out);
        favoriteLayout = favoriteIconLeft = (LinearLayout) v.findViewById(R.id.ll_port_favo);
        // Uses the same id as ircutLayout, so both fields refer to one view.
        ircutButtonLayout = (RelativeLayout) v.findViewById(R.id.rl_ircut);
        backLayout = layoutN2 = (LinearLayout) v.findViewById(R.id.ll_port_back);
        speakIcon = imageSnapshotLeft = l_takePicImgv = (ImageView) v.findViewById(R.id.iv_speak);
        landSpeakIcon = imageSnapshotRight = l_takePicImgv2 = (ImageView) v.findViewById(R.id.iv_speak_land);
        landCaptureLayout = (RelativeLayout) v.findViewById(R.id.land_rl_capture);
        landRecordLayout = recordActive2 = (RelativeLayout) v.findViewById(R.id.land_rl_record);
        landPtzLayout = landPtzButton = (RelativeLayout) v.findViewById(R.id.land_rl_ptz);
        landQualityLayout = (RelativeLayout) v.findViewById(R.id.land_rl_quality);
        landSoundLayout = (RelativeLayout) v.findViewById(R.id.land_rl_sound);
        landSpeakLayout = l_voiceRightBtn = talkButtonRight = (RelativeLayout) v.findViewById(R.id.land_rl_speak);
        landZoomOutLayout = (LinearLayout) v.findViewById(R.id.land_ll_zoom_out);
        landFavoriteLayout = favoriteIconRight = (LinearLayout) v.findViewById(R.id.land_ll_favo);
        landIrcutLayout = audioPanelRight = (RelativeLayout) v.findViewById(R.id.land_rl_ircut);
        landBackLayout = fullScreenRightBar = h_bottomBarLinea = (LinearLayout) v.findViewById(R.id.land_ll_back);
        return v;
    }

    /**
     * true stops decoding for the selected device but leaves the stream open and audioActive set;
     * false opens the stream and the decoder for the selected channel and records currentIndex as
     * the audio slot. An exception is only reported, so any flags set before the failing call stay
     * changed.
     */
    private void toggleAudio(boolean shouldMute) {
        try {
            if (shouldMute) {
                // Close audio decoding
                isAudioDecoding = false;
                // Decoding is closed per device id, while streams are opened per device and
                // channel.
                DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
                setPanelSelected(false);
            } else {
                // Open audio stream
                audioActive = true;
                DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
                audioChannelIndex = currentIndex;
                isAudioDecoding = true;
                DevicesManage.getInstance().openAudioDecode(selectedMonitor.getDid());
                audioChannelIndex = currentIndex;
                setPanelSelected(true);
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
    }

    /**
     * Direction 0 goes back one nine-window page and 1 goes forward; any other value does nothing.
     * A move out of range clears isSwitchingChannel and returns without changing currentIndex.
     */
    private void turnPage(int direction) {
        // Page of the selected slot, e.g. currentIndex 12 is on page 1.
        int currentPage = currentIndex / ONE_PAGE_SIZE;

        switch (direction) {
            case 0:
                currentPage--;
                if (currentPage < 0) {
                    isSwitchingChannel = false;
                    return;
                }
                // Keeps the position within the page: 12 becomes 3.
                currentIndex = currentIndex - ONE_PAGE_SIZE;
                showNineSplitWithAdd();

                // Monitors are reloaded only when there are more slots than one page holds; with
                // nine or fewer, the view is only shown again.
                if (monitorSlots.size() > ONE_PAGE_SIZE) {
                    refreshPageMonitors(ONE_PAGE_SIZE);
                }
                break;
            case 1:
                currentPage++;
                // The last allowed page is pageSize / 9 - 1.
                if (currentPage >= pageSize / ONE_PAGE_SIZE) {
                    isSwitchingChannel = false;
                    return;
                }
                currentIndex = currentIndex + ONE_PAGE_SIZE;
                showNineSplitWithAdd();

                if (monitorSlots.size() > ONE_PAGE_SIZE) {
                    refreshPageMonitors(ONE_PAGE_SIZE);
                }
                break;
        }
    }

    /**
     * Saves the bitmap only when external storage is mounted; otherwise it shows the no-sdcard
     * toast and drops the image. Being static, it needs only the passed context.
     */
    private static final void saveCapture(final Context context, String serialId, int channel, Bitmap bitmap, String successMsg) {
        boolean canEnable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (!canEnable) {
            ToastUtil.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
        } else {
            MediaManager.saveScreenshotWithLog(context, serialId, channel, bitmap, successMsg);
        }
    }

    /**
     * Appends one MonitorInfo per channel to cachedMonitors in list order, without clearing it
     * first.
     */
    private final void buildMonitorList(List<ChannelInfo> list) {

        for (ChannelInfo channelInfo : list) {

            String did = channelInfo.getDid();
            int channel = channelInfo.getChannel();
            String title = channelInfo.getName();
            String nickName = channelInfo.getNickName();
            int channelSize = channelInfo.getChannelSize();
            // indexOf returns the first element equal to this one; for a list of distinct entries
            // that is the loop index.
            int position = list.indexOf(channelInfo);
            boolean isPlay = channelInfo.isPlay();
            MonitorInfo monitorInfo = new MonitorInfo(did, channel, title, position, nickName, channelSize, isPlay);
            cachedMonitors.add(monitorInfo);

        }

    }

    /**
     * Stops every given monitor in three passes: it unregisters each Monitor's AV listener, closes
     * the video streams grouped by device, then resets each monitor's playback state and its
     * slot's overlays and marks the channel unused in FList. The later passes need a non-null
     * monitor and device info on every entry. It ends with a 100 ms sleep on the calling thread.
     */
    private final void closeMonitorStreams(List<MonitorInfo> list) {

        for (MonitorInfo monitorinfo : list) {

            Monitor monitorTemp = monitorinfo.monitor;
            if (monitorTemp != null) {
                String ndid = monitorTemp.getDID();
                // Monitors with an empty DID are skipped in this pass only.
                if (!TextUtils.isEmpty(ndid)) {
                    DevicesManage.getInstance().unregAVListener(monitorTemp.getDID(), monitorTemp.getMchannel(), monitorTemp);
                }
            }
        }

        // Group the channels per device so a masked device closes all of them with one call
        List<ChannelGroup> tmp = new ArrayList<>(1);
        for (MonitorInfo monitorinfo : list) {
            ChannelGroup duplicateChannel = new ChannelGroup();
            String id = monitorinfo.getDid();
            DeviceInfo deviceinfo = monitorinfo.getDeviceInfo();
            int channel = monitorinfo.monitor.getMchannel();
            duplicateChannel.did = id;
            // Channel count and mask flag come from the first entry seen for a device; later
            // entries for it only add channels.
            duplicateChannel.size = deviceinfo.getChannelSize();
            duplicateChannel.channels.add(channel);
            boolean isMask = deviceinfo.isOpenMask();
            duplicateChannel.isMask = isMask;
            // Merging depends on ChannelGroup equality; when a matching group exists, this channel
            // joins it and the new group is dropped, e.g. channels 0 and 2 of one device end up as
            // one group with [0, 2].
            boolean isHad = tmp.contains(duplicateChannel);
            if (isHad) {
                ChannelGroup tmpchan = tmp.get(tmp.indexOf(duplicateChannel));
                List<Integer> tmpList = tmpchan.channels;
                tmpList.add(channel);
            } else {
                tmp.add(duplicateChannel);
            }
        }

        for (ChannelGroup tmpchan : tmp) {
            if (tmpchan.isMask) {
                int size = tmpchan.size;//获取单路还是多路model
                String mask;
                if (size > 1) {//多路
                    // A multi-channel device gets one mask covering all its collected channels,
                    // built from the channel list and the device's channel count.
                    mask = buildChannelMask(tmpchan.channels, size);
                } else {//单路
                    // A single-channel device always closes with the mask "0".
                    mask = "0";
                }
                DevicesManage.getInstance().closeVideoStream(tmpchan.did, mask);
            } else {
                // Without masking, each channel is closed on its own, passing its number as text.
                List<Integer> channels = tmpchan.channels;
                for (int channel : channels) {
                    DevicesManage.getInstance().closeVideoStream(tmpchan.did, Integer.toString(channel));
                }
            }
        }

        // Clears per-slot state so a reused slot starts empty: the frame buffer, size and no-data
        // counter are reset, view 15000 is shown, 16000 and 19000 are hidden and the title is
        // blanked.
        for (MonitorInfo monitorinfo : list) {
            int pos = monitorinfo.getPosition();
            monitorinfo.setPlaying(false);
            monitorinfo.isOffLine = false;
            Monitor monitorTemp = monitorinfo.monitor;
            monitorTemp.NotDataTime = 0;
            monitorTemp.m_yuvDatas = null;
            monitorTemp.m_width = 0;
            monitorTemp.m_height = 0;
            monitorView.setViewVisibility(15000, View.VISIBLE, pos);
            monitorView.setViewVisibility(16000, View.GONE, pos);
            monitorView.setViewVisibility(19000, View.GONE, pos);
            monitorView.setTextTitle(pos, "");

            // Releases the channel in FList so it can be assigned again.
            FList.getInstance().setChannelIsUsed(monitorinfo.getDid(), monitorinfo.getChannel(), false);
        }

        try {
            // Fixed 100 ms pause after closing; it blocks whatever thread called this method, and
            // an interrupt is only logged.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtil.reportException(e);
        }

    }

    /**
     * Asks for a name and saves every qualifying slot in monitorSlots as one favorites record line
     * under it.
     */
    private void showFavoriteDialog(String did) {
        loadFavoriteIds();

        final FavoriteDialog dialog = new FavoriteDialog(getActivity(), R.style.CommonDialogStyle, R.layout.dialog_favorite);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView cancelBtn = (TextView) dialog.findViewById(R.id.dialog_favorite_cacel);
        TextView confirmBtn = (TextView) dialog.findViewById(R.id.dialog_favorite_ok);
        final EditText nameEdit = (EditText) dialog.findViewById(R.id.dialog_favorite_et);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A duplicate name shows a toast and keeps the dialog open, while an empty name or
                // one holding the & separator is ignored with no message.
                String name = nameEdit.getText().toString().trim();
                if (deviceNameList.contains(name)) {
                    ToastUtil.showToast(activity, getString(R.string.collection_tips_file_name_same));
                } else if (name.length() != 0 && !name.contains("&")) {
                    if (monitorSlots != null && monitorSlots.size() > 0) {
                        for (MonitorInfo monitor : monitorSlots) {
                            // Only monitors whose did is longer than ten characters are saved;
                            // each writes currentDid&name&did$n, where n is the channel plus one,
                            // e.g. channel 0 is stored as 1.
                            if (monitor.getDid() != null && monitor.getDid().length() > 10) {
                                // The favorite mark and favoriteName are set inside the loop, so
                                // neither changes if no monitor qualifies.
                                setFavoriteSelected(true);
                                favoriteName = name;
                                RecordFileWriter.appendLine(activity, RecordFileWriter.favoriteFile, currentDid + "&" + name + "&" + monitor.getDid() + "$" + (monitor.getChannel() + 1));
                            }
                        }
                    }
                    // Closes after any accepted name, even when no line was written.
                    dialog.dismiss();
                    loadFavoriteIds();
                }
            }
        });
    }

    /*
     * Runs a multi-pane live view of collected camera channels. It keeps one MonitorInfo per pane in
     * monitorSlots, opens video for the slots on the current page and closes the ones that leave it,
     * and treats the slot at currentIndex as the selected one that owns audio, recording, zoom, PTZ
     * and the settings state. Swipes either pan a PTZ camera or page through the panes, depending on
     * the split mode. Changing the split or leaving the page goes through the reset methods, which
     * undo every per-slot feature, save a snapshot of the selected frame, close all open streams and
     * rebuild blank slots. playingMonitors must always match the streams that are actually open.
     */
    private ArrayList<MonitorInfo> pendingMonitors = new ArrayList<>(16);

    private boolean isPrepared = false;
    public boolean isLoaded = false;

    /**
     * Resting value of operationState. The other methods compare against it and restore it when
     * they leave a mode.
     */
    private static final int STATE_NORMAL = 0x14;

    /**
     * Replaces the stored per-device image. It checks external storage, deletes the first file in
     * the screenshot folder whose name begins with did, then saves the new bitmap. Only if the
     * save returns true does it store did in preferences, post the bus event and send the
     * broadcast.
     */
    public final static void saveDeviceSnapshot(Context ctx, String did, int channel, Bitmap bmp, String name) {
        LogUtil.logDebug("vcLog", "RXBUS_COLLEC_IMG_UPDATE 111 did:" + did);

        //判断 sd 卡是否可用。
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.showToast(ctx,ctx.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }

        // File.list() returns null when the folder is missing or cannot be read, hence the null
        // check.
        String[] files = new File(MediaManager.screenshotByDeviceDir).list();
        if(files != null) {
            for(String file : files) {
                if(file.startsWith(did)) {
                    deleteFile(MediaManager.screenshotByDeviceDir + file);
                    // Stops at the first match, so at most one old file is deleted per call.
                    break;
                }
            }
        }

        if(MediaManager.saveScreenshotByDevice(ctx, did, channel, bmp, name)) {
            LogUtil.logDebug("vcLog", "RXBUS_COLLEC_IMG_UPDATE 222 did:" + did);
            UserPreferences.getInstance().putStringCommit("str_data_collect_dev_jump_did",did);
            RxBus.getInstance().post("rxbus_collect_img_update", "");
            Intent i = new Intent();
            i.setAction("SAVE_DEVICE_SNAPSHOT_SUCCESS");
            MyApplication.app.sendBroadcast(i);
        }
    }

    /**
     * Always releases the given handle, but forgets mPlayerId only when it is the one being
     * tracked.
     */
    private void releaseAudioPlayer(long player) {
        if(mPlayerId == player) {
            mPlayerId = -1;
        }
        AVMediaPlayer.release(player, 1);
    }

    /**
     * Always returns true, so the gesture is always consumed. Zoom blocks everything. A
     * PTZ-capable selected slot turns the swipe into a pan. Otherwise the swipe pages. Example:
     * start (100,100), end (150,120) gives diffX 50 and diffY 20; 50 > 20 and absX > absY, so
     * "left" is sent. The strict comparisons mean at most one axis fires, and a perfectly diagonal
     * swipe sends nothing.
     */
    private boolean handleSwipe(MotionEvent e1, MotionEvent e2) {
        float diffX = e2.getX() - e1.getX();
        if(isZoomed) {
            return true;
        }
        if(selectedMonitor.monitor.isPTZCap) {
            float diffY = e2.getY() - e1.getY();
            float absY = Math.abs(diffY);
            float absX = Math.abs(diffX);
            if(diffX > 20 && absX > absY) {
                sendPtzCommand("left");
                ToastUtil.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_left));
            } else if(diffX < -20 && absX > absY) {
                sendPtzCommand("right");
                ToastUtil.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_right));
            }

            if(diffY > 20 && absY > absX) {
                sendPtzCommand("up");
                ToastUtil.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_up));
            } else if(diffY < -20 && absY > absX) {
                sendPtzCommand("down");
                ToastUtil.showToast(activity,getString(R.string.device_liveview_cloud_ctrl_down));
            }
            return true;
        }
        // Leaves the settings mode before paging so the layout is restored first.
        if(operationState != STATE_NORMAL) {
            updateIrcutTabColors(0);
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        // A positive diffX passes 0 and a negative one passes 1 to the paging helper chosen by
        // displaySplitMode. In ONE mode the choice also depends on splitMode. Any other split falls
        // through to switchHexPage.
        if(diffX > 20) {
            // Tells onChannelSwitched that this switch came from a swipe, so open audio follows
            // the new slot.
            isSwitchingChannel = true;
            if(displaySplitMode == SplitMode.ONE) {
                if(splitMode == SplitMode.FOUR) {
                    switchPage(0);
                    return true;
                }
                switchPageByMode(0);
                return true;
            } else if(displaySplitMode == SplitMode.FOUR) {
                changePage(0);
                return true;
            } else if(displaySplitMode == SplitMode.NINE) {
                turnPage(0);
                return true;
            }

            switchHexPage(0);
        } else if(diffX < -20) {
            // A backward swipe at the last device does nothing. The forward direction has no bound
            // check here.
            if(currentIndex == collectDevices.size() - 1) {
                return true;
            }
            isSwitchingChannel = true;
            if(displaySplitMode == SplitMode.ONE) {
                if(splitMode == SplitMode.FOUR) {
                    switchPage(1);
                    return true;
                }
                switchPageByMode(1);
                return true;
            } else if(displaySplitMode == SplitMode.FOUR) {
                changePage(1);
                return true;
            } else if(displaySplitMode == SplitMode.NINE) {
                turnPage(1);
                return true;
            }

            switchHexPage(1);
        }
        return true;
    }

    /**
     * Diffs the visible page against playingMonitors. The parameter shadows the pageSize field.
     * The NINE, FOUR and HEX branches are identical, and ONE only restores quality. Page =
     * currentIndex / pageSize. Example: pageSize 4 and currentIndex 6 give page 1, so slots 4 to 7
     * are scanned, clamped to the list size. Streams leaving the page are closed before new ones
     * are opened, and playingMonitors is updated after each step.
     */
    private void refreshPageMonitors(int pageSize) {
        if(this.splitMode == SplitMode.NINE) {
            int startIndex = currentIndex / pageSize;
            // count = min(size, (page+1)*pageSize). For example, 9 slots, pageSize 4 and page 2
            // give 12 > 9, so count is 9 and only slot 8 is scanned.
            int count = monitorSlots.size() <= (startIndex + 1) * pageSize ? monitorSlots.size() : (startIndex + 1) * pageSize;
            visibleMonitors.clear();
            for(int i = startIndex * pageSize; i < count; i++) {
                // Placeholder slots are skipped, so they are never played.
                if(!monitorSlots.get(i).getDid().equals("")) {
                    visibleMonitors.add(monitorSlots.get(i));
                }
            }

            monitorListFour.clear();
            monitorListFive.clear();
            for (MonitorInfo info : visibleMonitors) {
                // Membership uses MonitorInfo's equals.
                if (!playingMonitors.contains(info)) {
                    monitorListFour.add(info);
                }
            }
            for (MonitorInfo info : playingMonitors) {
                if (!visibleMonitors.contains(info)) {
                    monitorListFive.add(info);
                }
            }
            if (!monitorListFive.isEmpty()) {
                closeMonitorStreams(monitorListFive);
                playingMonitors.removeAll(monitorListFive);
            }
            if (!monitorListFour.isEmpty()) {
                playMonitors(monitorListFour);
                playingMonitors.addAll(monitorListFour);
            }
        } else if(this.splitMode == SplitMode.FOUR) {
            int startIndex = currentIndex / pageSize;
            int count = monitorSlots.size() <= (startIndex + 1) * pageSize ? monitorSlots.size() : (startIndex + 1) * pageSize;
            visibleMonitors.clear();
            for(int i = startIndex * pageSize; i < count; i++) {
                if(!monitorSlots.get(i).getDid().equals("")) {
                    visibleMonitors.add(monitorSlots.get(i));
                }
            }

            monitorListFour.clear();
            monitorListFive.clear();
            for (MonitorInfo info : visibleMonitors) {
                if (!playingMonitors.contains(info)) {
                    monitorListFour.add(info);
                }
            }
            for (MonitorInfo info : playingMonitors) {
                if (!visibleMonitors.contains(info)) {
                    monitorListFive.add(info);
                }
            }
            if (!monitorListFive.isEmpty()) {
                closeMonitorStreams(monitorListFive);
                playingMonitors.removeAll(monitorListFive);
            }
            if (!monitorListFour.isEmpty()) {
                playMonitors(monitorListFour);
                playingMonitors.addAll(monitorListFour);
            }
        } else if(this.splitMode == SplitMode.HEX) {
            int startIndex = currentIndex / pageSize;
            int count = monitorSlots.size() <= (startIndex + 1) * pageSize ? monitorSlots.size() : (startIndex + 1) * pageSize;
            visibleMonitors.clear();
            for(int i = startIndex * pageSize; i < count; i++) {
                if(!monitorSlots.get(i).getDid().equals("")) {
                    visibleMonitors.add(monitorSlots.get(i));
                }
            }

            monitorListFour.clear();
            monitorListFive.clear();
            for (MonitorInfo info : visibleMonitors) {
                if (!playingMonitors.contains(info)) {
                    monitorListFour.add(info);
                }
            }
            for (MonitorInfo info : playingMonitors) {
                if (!visibleMonitors.contains(info)) {
                    monitorListFive.add(info);
                }
            }
            if (!monitorListFive.isEmpty()) {
                closeMonitorStreams(monitorListFive);
                playingMonitors.removeAll(monitorListFive);
            }
            if (!monitorListFour.isEmpty()) {
                playMonitors(monitorListFour);
                playingMonitors.addAll(monitorListFour);
            }
        }
        this.restoreCurrentQuality();
    }

    /**
     * Only the left view is null-checked; the right one is assumed to be bound along with it.
     */
    private void setPressedState(boolean pressed) {
        if(imageSnapshotLeft != null) {
            imageSnapshotLeft.setPressed(pressed);
            imageSnapshotRight.setPressed(pressed);
        }
    }

    /**
     * total = ceil(size / pageSize). For example, 10 devices with pageSize 4 give 10/4 = 2
     * remainder 2, so 3 pages. When showBottomBar is false, the raw currentIndex is passed as the
     * page. A pageSize of 0 would throw ArithmeticException.
     */
    private void updatePageIndicator(int pageSize, boolean showBottomBar) {
        int size = collectDevices.size();
        int mod2 = size % pageSize;
        int div = size / pageSize;
        int total = mod2 == 0 ? div : div + 1;
        if(showBottomBar) {
            pageIndicator.showPage(currentIndex / pageSize, total);
        } else {
            pageIndicator.showPage(currentIndex, total);
        }
    }

    /**
     * index becomes currentIndex; selectedMonitor must already point at the new slot. Audio moves
     * from audioChannelIndex to it only when audio is on and a swipe started the switch.
     */
    public void onChannelSwitched(int index) {
        setCurrentIndex(index);
        monitorView.isSelectedChannel(index);
        if(audioActive && isSwitchingChannel) {
            //关闭前一窗口音频
            DevicesManage.getInstance().closeAudioStream(monitorSlots.get(audioChannelIndex).getDid(), Integer.toString(monitorSlots.get(audioChannelIndex).getChannel()));
            //打开新窗口音频
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            audioChannelIndex = currentIndex;
        }
        updateDeviceControls();
        // Cleared at the end, so later switches not started by a swipe leave audio where it is.
        isSwitchingChannel = false;
    }

    // 生成通道掩码，如 mask0100，每个通道一位
    private static String buildChannelMask(List<Integer> list, int channelSize) {
        // Builds "mask" plus one digit per channel from 0 to channelSize-1. For example, [0,2]
        // with size 3 gives "mask101". Values outside that range are ignored. The builder capacity
        // equals the final length.
        StringBuilder builder = new StringBuilder(channelSize + 4);
        builder.append("mask");
        for(int i = 0; i < channelSize; i++) {
            if(list.contains(i)) {
                builder.append("1");
            } else {
                builder.append("0");
            }
        }
        return builder.toString();
    }

    /**
     * Only the first layout is null-checked; the second is assumed to be bound along with it.
     */
    private void setPanelSelected(boolean selected) {
        if(layoutRootTwentyFive != null) {
            layoutRootTwentyFive.setSelected(selected);
            landSoundLayout.setSelected(selected);
        }
    }

    /**
     * Both icons get the same drawable, and exactly one of the four labels is left selected. A
     * null mode changes nothing.
     */
    public void updateSplitIcons(SplitMode mode) {
        if(mode == SplitMode.ONE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_1);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_1);
            hintText2.setSelected(true);
            nameText.setSelected(false);
            landSplitNineText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if(mode == SplitMode.FOUR) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_4);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_4);
            hintText2.setSelected(false);
            nameText.setSelected(true);
            landSplitNineText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if(mode == SplitMode.NINE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_9);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_9);
            hintText2.setSelected(false);
            nameText.setSelected(false);
            landSplitNineText.setSelected(true);
            hexSplitLabel.setSelected(false);
        } else if(mode == SplitMode.HEX) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_16);
            imageFavIconTwo.setBackgroundResource(R.drawable.liveview_split_16);
            hintText2.setSelected(false);
            nameText.setSelected(false);
            landSplitNineText.setSelected(false);
            hexSplitLabel.setSelected(true);
        }
    }

    /**
     * Tears down every stream and feature. The unwind order is timer, split icon, recording, zoom,
     * operation state, PTZ, then audio, all on selectedMonitor. The parameter isLandscape shadows
     * the method: isLandscape() reads the current orientation, and the bare name reads the
     * argument. The rebuild creates a new MonitorView but attaches no Monitor objects to the
     * slots.
     */
    private void resetMonitors(boolean isFourMonitor, boolean isLandscape) {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(displaySplitMode != SplitMode.FOUR) {
            displaySplitMode = SplitMode.FOUR;
            updateSplitIcons(displaySplitMode);
        }

        // stopRecording runs only if the slot itself is recording, but the flags are cleared
        // either way.
        if(isRecording) {
            if(selectedMonitor.isRecording()) {
                stopRecording();
            }
            selectedMonitor.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE, selectedMonitor.getPosition());
        }
        if(isZoomed) {
            selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if(operationState != STATE_NORMAL) {
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        if(isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if(isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            this.isPtzActive = false;
        }
        if(audioActive) {
            audioActive = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            this.isAudioDecoding = false;
        }

        // The snapshot is taken before the loop below clears the slots, and only when frame data
        // is present.
        if(isMonitorPlaying(currentIndex) && selectedMonitor.monitor.m_yuvDatas != null) {
            saveDeviceSnapshot(getActivity(), selectedMonitor.getDid(), currentIndex, Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height), selectedMonitor.getNickName());
        }

        for(MonitorInfo temp : playingMonitors) {
            String did = temp.getDid();
            int channel = temp.getChannel();
            // The listener is removed before the stream is closed, then the pane gets the blank
            // frame and the channel is marked unused in FList.
            DevicesManage.getInstance().unregAVListener(did, channel, temp.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            temp.monitor.updateMoreVFrame(did, channel, blankBitmap);
            FList.getInstance().setChannelIsUsed(did, channel, false);
            temp.clear();
        }

        if(isLandscape()) {
            enterFullScreen();
        }

        // Rebuilds four placeholder slots and resets to index 0. selectedMonitor is then the first
        // placeholder.
        if(isFourMonitor) {
            setCurrentIndex(0);
            this.pageSize = 4;
            monitorSlots.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.add(new MonitorInfo("", -1, "", i));
            }
            if(isLandscape) {
                layoutFourMonitors();
            }
            selectedMonitor = monitorSlots.get(currentIndex);
            updatePageIndicator(4, false);
        }

        // Emptied after the loop, so the next refresh opens every visible slot again.
        playingMonitors.clear();
        pendingMonitors.clear();
        cachedMonitors.clear();
    }

    /**
     * Same unwind as resetMonitors, but the target split is a parameter. Icons and both mode
     * fields change only when the mode differs. NINE sets pageSize to 9 and HEX to 16; ONE or FOUR
     * keep the previous pageSize. Panes are created through createSplitMonitors only when
     * showBottomBar is true, and the indicator uses paged numbering.
     */
    private void resetMonitorsForSplit(boolean isClearedList, SplitMode mode, boolean showBottomBar) {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if(displaySplitMode != mode) {
            updateSplitIcons(mode);
            displaySplitMode = mode;
            splitMode = mode;
        }
        if(isRecording) {
            if(selectedMonitor.isRecording()) {
                stopRecording();
            }
            selectedMonitor.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE, selectedMonitor.getPosition());
        }
        if(isZoomed) {
            selectedMonitor.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if(operationState != STATE_NORMAL) {
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        if(isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if(isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            this.isPtzActive = false;
        }
        if(audioActive) {
            audioActive = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            this.isAudioDecoding = false;
        }

        if(isMonitorPlaying(currentIndex) && selectedMonitor.monitor.m_yuvDatas != null) {
            saveDeviceSnapshot(getActivity(), selectedMonitor.getDid(), currentIndex, Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height), selectedMonitor.getNickName());
        }

        for(MonitorInfo temp : playingMonitors) {
            String did = temp.getDid();
            int channel = temp.getChannel();
            DevicesManage.getInstance().unregAVListener(did, channel, temp.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            temp.monitor.updateMoreVFrame(did, channel, blankBitmap);
            FList.getInstance().setChannelIsUsed(did, channel, false);
            temp.clear();
        }

        if(isClearedList) {
            setCurrentIndex(0);
            if(mode == SplitMode.NINE) {
                pageSize = 9;
            } else if(mode == SplitMode.HEX) {
                pageSize = 16;
            }
            monitorSlots.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.add(new MonitorInfo("", -1, "", i));
            }
            if(showBottomBar) {
                createSplitMonitors(mode);
            }
            selectedMonitor = monitorSlots.get(currentIndex);
            updatePageIndicator(pageSize, true);
        }

        playingMonitors.clear();
        pendingMonitors.clear();
        cachedMonitors.clear();
    }

    /**
     * Closes one slot. Null or blank-did slots return at once. Recording, zoom and PTZ are unwound
     * on info, not on selectedMonitor. A snapshot is saved only when info is the selected, playing
     * slot. If no stream remains and isFourMonitor is false, it falls back to a fresh four-pane
     * layout, assigning monitors from createFourMonitor to the slots by index and binding their
     * touch handling.
     */
    private void closeMonitor(MonitorInfo info, boolean isFourMonitor) {
        if(info == null || TextUtils.isEmpty(info.getDid())) {
            return;
        }
        if(isRecording) {
            if(info.isRecording()) {
                stopRecording();
            }
            info.setRecording(false);
            switchPlayState(false);
            this.isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE, info.getPosition());
        }
        if(operationState != STATE_NORMAL) {
            operationState = STATE_NORMAL;
            updateLayoutForMode();
        }
        if(isZoomed) {
            info.monitor.support_zoom = false;
            setSettingsSelected(false);
            this.isZoomed = false;
            this.titleText.setText(R.string.device_liveview);
        }
        if(isPtzActive) {
            info.monitor.isPTZCap = false;
            if(isLandscape()) {
                hideSecondToolbar();
            } else {
                hideFirstToolbar();
            }
            this.isPtzActive = false;
        }
        // Read here because info.clear() runs at the end.
        String did = info.getDid();
        int channel = info.getChannel();
        DeviceInfo devInfo = info.getDeviceInfo();
        String strChannel = Integer.toString(channel);
        if (currentIndex == info.getPosition() && isMonitorPlaying(currentIndex) && FavLiveViewFragment.this.selectedMonitor.monitor.m_yuvDatas != null) {
            saveDeviceSnapshot(getActivity(),
                    selectedMonitor.getDid(),
                    currentIndex,
                    Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                            selectedMonitor.monitor.m_width,
                            selectedMonitor.monitor.m_height),
                    selectedMonitor.getNickName());
        }
        DevicesManage.getInstance().unregAVListener(did, channel, info.monitor);

        // 多通道且开启掩码的设备，走通道掩码
        if (devInfo.getChannelSize() > 1 && devInfo.isOpenMask()) {
            ArrayList<Integer> list = new ArrayList<Integer>(1);
            list.add(channel);
            strChannel = buildChannelMask(list, devInfo.getChannelSize());
        }
        if (audioActive) {
            audioActive = false;
            setPanelSelected(false);
            DevicesManage.getInstance().closeAudioStream(did, Integer.toString(channel));
        }
        DevicesManage.getInstance().closeVideoStream(did, strChannel);
        info.monitor.updateMoreVFrame(did, channel, blankBitmap);

        // 停止播放后，将playingMonitors中的数据移除
        if (playingMonitors.contains(info)) {
            playingMonitors.remove(info);
        }

        monitorView.setViewVisibility(15000, View.VISIBLE, info.getPosition());
        monitorView.setViewVisibility(16000, View.GONE, info.getPosition());
        monitorView.setViewVisibility(19000, View.GONE, info.getPosition());
        monitorView.setTextTitle(info.getPosition(), "");
        FList.getInstance().setChannelIsUsed(did, channel, false);
        info.clear();

        // The fall-back also cancels the timer, clears the other lists, and re-enters full screen
        // in landscape.
        if(playingMonitors.isEmpty() && monitorSlots.size() >= 4 && !isFourMonitor) {
            setCurrentIndex(0);
            this.pageSize = 4;
            monitorSlots.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.add(new MonitorInfo("", -1, "", i));
            }
            List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorSlots, currentIndex, pageSize);
            for(int i = 0; i < pageSize; i++) {
                monitorSlots.get(i).monitor = monitors.get(i);
            }
            bindMonitorTouch(monitors);
            updatePageIndicator(4, false);
            if(displaySplitMode != SplitMode.FOUR) {
                displaySplitMode = SplitMode.FOUR;
                splitMode = displaySplitMode;
                updateSplitIcons(displaySplitMode);
            }
            pendingMonitors.clear();
            cachedMonitors.clear();
            if(refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            if(isLandscape()) {
                enterFullScreen();
            }
        }
    }

    /**
     * Checks storage and then delegates; the save result is not checked.
     */
    private void saveBitmapToFile(final Bitmap bmp, final String did) {
        //判断 sd 卡是否可用。
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.showToast(activity, activity.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        MediaManager.saveSnapshotByVideo(activity, bmp, did);
    }

    /**
     * Unlike saveDeviceSnapshot, this deletes nothing first and reports success or failure with a
     * toast.
     */
    private static final void showSnapshotResult(Context ctx, String did, int channel, Bitmap bmp, String name) {
        //判断 sd 卡是否可用。
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.showToast(ctx, ctx.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        if (MediaManager.saveScreenshot(ctx, did, channel, bmp, name)) {
            ToastUtil.showToast(ctx, ctx.getText(R.string.device_liveview_snapshot_success).toString());
        } else {
            ToastUtil.showToast(ctx, ctx.getText(R.string.device_liveview_snapshot_fail).toString());
        }
    }

    /**
     * Records the level on the slot, then sends it as a decimal string, so 2 is sent as "2".
     */
    private void setMonitorQuality(MonitorInfo monitor, int quality) {
        String level = Integer.toString(quality);
        monitor.setQuality(quality);
        DevicesManage.getInstance().setDeviceImageQuality(monitor.getDid(), monitor.getChannel(), level);
    }

    private void setQualityAndCloseAudio(String did, int channel, String quality) {
        DevicesManage.getInstance().setDeviceImageQuality(did, channel, quality);
        DevicesManage.getInstance().closeAudioStream(did, String.valueOf(channel));
    }

    /**
     * Toggles operationState between 40 and STATE_NORMAL and refreshes the layout in both cases.
     * The toggle is refused while recording. Entering the mode turns PTZ off and posts to
     * uiHandler. The query uses selectedMonitor's did but the channel of info.
     */
    private void requestDeviceCapability(MonitorInfo info, DeviceInfo devInfo) {
        if(isRecording) {
            ToastUtil.showToast(activity,getString(R.string.device_liveview_recording));
            return;
        }
        if(operationState != 40) {
            operationState = 40;
            if(isPtzActive) {
                selectedMonitor.monitor.isPTZCap = false;
                isPtzActive = false;
                if(isLandscape()) {
                    hideSecondToolbar();
                } else {
                    hideFirstToolbar();
                }
            }
            uiHandler.removeMessages(MSG_LOADING_TIMEOUT);
            uiHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
            // 单通道查询补光模式，多通道查询对应通道的能力级
            if(devInfo.getChannelSize() == 1) {
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "GET /Pictures/1/LightFillingMode", "GET /Pictures/1/LightFillingModeFavLiveViewFragment");
            } else {
                // Device channels are 1-based in the path, so channel 0 becomes "GET
                // /System/DeviceCap/1".
                String path = "GET /System/DeviceCap/" + (info.getChannel() + 1);
                // The third argument is the request path with the class name appended.
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), path, "GET /System/DeviceCapFavLiveViewFragment");
            }
        } else {
            operationState = STATE_NORMAL;
        }
        updateLayoutForMode();
    }

    /**
     * Returns at once with no completion signal. Quality is sent as a decimal string with a null
     * final argument, and calls from separate tasks may open streams in any order.
     */
    private final void openVideoStreamAsync(final String did, final String channel, final int videoQuality) {
        //避免阻塞主线程
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().openVideoStream(did, channel, Integer.toString(videoQuality), null);
            }
        });
    }

    /*
     * Drives a multi-pane live view of P2P cameras. bindMonitor fills a MonitorInfo slot, registers
     * its Monitor for AV data, opens the video and audio streams and starts one shared Timer. On that
     * Timer, QualityRefreshTask posts rate text and frame or stall messages to uiHandler. The touch
     * listeners turn a press and its release into paired device commands: TalkTouchListener runs
     * two-way talk and pauses listening audio in between, while PtzTouchListener sends pan, tilt, zoom
     * and focus commands aimed at selectedMonitor and currentDevice. Boolean flags set on ACTION_DOWN
     * record which command is active, so the matching ACTION_UP or ACTION_CANCEL can end it.
     */
	private boolean isLandscape = false;
	private boolean isPortrait = false;

	private int pageIndex = 0;

    /**是否打开麦克风给设备发送语音*/
    private boolean isSettingsShown = false;

	/**
	 * Requests image quality for the mask, then marks channels used in FList, returning early if
	 * the device is unknown. Without mask mode the whole string is parsed as one channel, so "3"
	 * marks channel 3 and a non-numeric string throws NumberFormatException. In mask mode each
	 * character is checked and every "1" marks the channel at its index.
	 */
	private void markChannelsUsed(String did, String channelMask) {
		DevicesManage.getInstance().getDeviceImageQuality(did, channelMask);
		DeviceInfo currentDevice = FList.getInstance().getDeviceInfoById(did);
		if(currentDevice == null){
			return;
		}
		if(!currentDevice.isOpenMask()){
			FList.getInstance().setChannelIsUsed(did, Integer.valueOf(channelMask), true);
		}else{
			int len = channelMask.length();
			for(int i=0; i<len; i++){
				int x = i + 1;
				String usedCannel = channelMask.substring(i, x);
				if("1".equals(usedCannel)){
					FList.getInstance().setChannelIsUsed(did, i, true);
				}
			}
		}
	}

	/**
	 * Binds a device channel to the slot at position and starts playback there; an empty did
	 * returns before anything changes. Video starts only when the slot has a Monitor, but the
	 * audio stream is opened and audioActive set either way.
	 */
	private void bindMonitor(int position, String did, int mchannel, String name, String nickName, int channelSize) {
		if (TextUtils.isEmpty(did)) return;
		MonitorInfo monInfo = monitorSlots.get(position);
		monInfo.setName(name);
		monInfo.setPosition(position);
		monInfo.setDid(did);
		monInfo.setChannel(mchannel);
		monInfo.setNickName(nickName);
		monInfo.setChannelSize(channelSize);
		Monitor mon = monInfo.monitor;
		// The contains checks keep monitorList and playingMonitors free of duplicates when the
		// same slot is bound again.
		if (!monitorList.contains(monInfo)) {
			monitorList.add(monInfo);
		}
		if (!playingMonitors.contains(monInfo)) {
			playingMonitors.add(monInfo);
		}
		if (mon != null) {
			mon.setDID(did);
			mon.setMchannel(mchannel);

			monitorView.setViewVisibility(15000, View.GONE, position);
			monitorView.setViewVisibility(16000, View.VISIBLE, position);
			monInfo.setPlaying(true);

			// The Monitor, not this fragment, is registered as the AV listener, so this channel's
			// AV data goes to it.
			DevicesManage.getInstance().regAVListener(did, mchannel, mon);
			openVideoStreamAsync(did, Integer.toString(mchannel), monInfo.getQuality());
		}
		audioActive = true;
		DevicesManage.getInstance().openAudioStream(did, Integer.toString(mchannel));
		audioChannelIndex = currentIndex;
		// First run comes 1000 ms after scheduling and then every 1500 ms on the Timer thread.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new QualityRefreshTask(), 1000, 1500);
		}
	}

	/**
	 * Asks for the device's status on every call. Only the first call for a position switches that
	 * pane's views and posts message code 160 with the position in arg1 after 15000 ms; a repeat
	 * gets the status check but no second message.
	 */
	private void markPendingPosition(MonitorInfo monInfo) {
		DevicesManage.getInstance().checkStatus(monInfo.getDid());
		int position = monInfo.getPosition();
		if (!pendingPositions.contains(position)) {
			pendingPositions.add(position);
			monitorView.setViewVisibility(19000, View.GONE, position);
			monitorView.setViewVisibility(16000, View.VISIBLE, position);
			Message message = Message.obtain();
			message.what = MSG_TILE_LOADING_TIMEOUT;
			message.arg1 = position;
			uiHandler.sendMessageDelayed(message, 15000);
		}
	}
	/**
	 * 获得焦点时不弹出软键盘
	 */
	public void disableSoftInput(EditText mEditText) {
		// Both method names are looked up by reflection at run time. A missing one throws
		// NoSuchMethodException, which is reported and does not stop the second attempt.
		Class<EditText> cls = EditText.class;
		Method setSoftInputShownOnFocus;
		try {
			setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
			setSoftInputShownOnFocus.setAccessible(true);
			setSoftInputShownOnFocus.invoke(mEditText, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		try {
			setSoftInputShownOnFocus = cls.getMethod("setSoftInputShownOnFocus", boolean.class);
			setSoftInputShownOnFocus.setAccessible(true);
			setSoftInputShownOnFocus.invoke(mEditText, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Static helper that deletes the file at the path and tells the caller nothing about whether
	 * it existed or was removed.
	 */
	public static final void deleteFile(String mcfgFile) {
		File deleteFile = new File(mcfgFile);
		deleteFile.delete();
	}

	/**
	 * True only for a non-empty list whose every did resolves in FList. For example, two channels
	 * with one unknown device give false, and a null or empty list also gives false.
	 */
	private boolean allDevicesKnown(List<ChannelInfo> list) {
		if (list == null || list.size() == 0) return false;
		for (int i = 0; i < list.size(); i++) {
			if (FList.getInstance().getDeviceInfoById(list.get(i).getDid()) == null) return false;
		}
		return true;
	}

	private void emptyHook() {
	}

	/**
	 * True for any view id outside the page-split, landscape split and stop-all buttons; for
	 * example R.id.land_btn_split_4 gives false.
	 */
	private boolean isNotControlButton(int id) {
		return id != R.id.liveview_page_one_img
				&& id != R.id.liveview_page_four_img
				&& id != R.id.liveview_page_nine_img
				&& id != R.id.liveview_page_hex_img
				&& id != R.id.land_btn_split_1
				&& id != R.id.land_btn_split_4
				&& id != R.id.land_btn_split_9
				&& id != R.id.land_btn_split_16
				&& id != R.id.land_iv_all_stop;
	}

	private void onToggleStub(boolean flag) {
	}

	/**
	 * These AV callbacks do nothing here, because bindMonitor registers each Monitor as the
	 * listener for its channel.
	 */
	@Override
	public void updateAVInfo(String did, int channel, int resultCode, int cmd, String parameter) {}

	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] avData, int avDataLength, int frameLength, int frameType, int timeStamp, int frameRate, int videoType) {}

	@Override
	public void updateMoreDataAVInfoDate(String did, int channel, int timeStamp, byte timezone) {}

	@Override
	public void updateMoreVFrame(String did, int channel, Bitmap bitmap) {}

	@Override
	public void updateMoreYUVFrame(String did, int channel, byte[] yuvDatas, int width, int height, int codeRate, String isAudioAbandon) {}



	/**
	 * Hold-to-talk buttons: a press starts talk, and a release or cancel stops it.
	 */
	class TalkTouchListener implements View.OnClickListener, View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int id = v.getId();
			// Other view ids skip the start branch and fall through to the release check below.
			if (id != R.id.rl_speak && id != R.id.land_rl_speak) {
				// not a talk button
			} else {
				// While the current pane isn't playing, the event is consumed and nothing is sent.
				if (!isMonitorPlaying(currentIndex)) return true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Listening audio is closed while talking and reopened on release if
					// audioActive is still set.
					if (audioActive) {
						DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
					}
					ToastUtil.showToast(activity, getString(R.string.device_liveview_start_send_audio));
					// This holds the device type. getDeviceInfoById must return non-null for the
					// selected did, or this line throws NullPointerException.
					String did = FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType();
					if ("NVR".equals(did)) {
						// NVR devices in single-pane mode talk on channel + 1, so selected channel
						// 2 starts talk on 3; every other case uses channel 0.
						if (displaySplitMode == SplitMode.ONE) {
							DevicesManage.getInstance().startTalkByChannel(selectedMonitor.getDid(), selectedMonitor.getChannel() + 1);
							DevicesManage.getInstance().speak(selectedMonitor.getDid(), "start");
						} else {
							DevicesManage.getInstance().startTalkByChannel(selectedMonitor.getDid(), 0);
							DevicesManage.getInstance().speak(selectedMonitor.getDid(), "start");
						}
					} else {
						DevicesManage.getInstance().startTalkByChannel(selectedMonitor.getDid(), 0);
						DevicesManage.getInstance().speak(selectedMonitor.getDid(), "start");
					}
					// Marks talk as active, so a later ACTION_UP or ACTION_CANCEL runs the stop
					// branch. Returning false lets the view's own touch handling run as well.
					isSettingsShown = true;
					setPressedState(isSettingsShown);
					return false;
				}
			}
			// Runs for any event while talking. The stop branch repeats the start branch's channel
			// choice, so the same channel is stopped.
			if (isSettingsShown) {
				int a = event.getAction();
				if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
					ToastUtil.showToast(activity, getString(R.string.device_liveview_stop_send_audio));
					String deviceType = FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType();
					if ("NVR".equals(deviceType) && displaySplitMode == SplitMode.ONE) {
						DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), selectedMonitor.getChannel() + 1);
						DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
					} else {
						DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), 0);
						DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
					}
					isSettingsShown = false;
					setPressedState(isSettingsShown);
					if (audioActive) {
						DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
					}
				}
			}
			return false;
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * PTZ控制按钮
	 */
	class PtzTouchListener implements View.OnTouchListener {
		/**
		 * A press starts a command and sets a held flag, and a later release or cancel ends it.
		 * This method always returns true, so every event is consumed.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {


			// Only ACTION_DOWN returns inside the switch; every other action breaks out to the
			// release chain.
			switch (v.getId()) {
			case R.id.iv_ptz_right:
				// The speed is sent as a string, so a stored 3 becomes "3", with "500" as the next
				// argument.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage.getInstance().ptzNormal(
							selectedMonitor.getDid(),
							Integer.toString(selectedMonitor
									.getChannel()),
							"left",
							prefs.getInt(
									"ptz_speed", 5) + "", "500",
							"start");

					isRotating = true;
					return true;
				}
				break;
			case R.id.iv_ptz_left:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"right",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "start");

					isLandscape = true;
					return true;
				}
				break;
			case R.id.iv_ptz_up:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"down",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "start");

					isCollecting = true;
					return true;
				}
				break;
			case R.id.iv_ptz_down:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					DevicesManage.getInstance().ptzNormal(
							selectedMonitor.getDid(),
							Integer.toString(selectedMonitor
									.getChannel()),
							"up",
							prefs.getInt(
									"ptz_speed", 5) + "", "500",
							"start");

					isPortrait = true;
					return true;
				}
				break;
			case R.id.iv_plus:
			case R.id.land_iv_plus:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// IPC devices get a cmd902 request with Param1=1 to begin; others get a
					// ptzNormal zoomin start at speed 5.
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomIn\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomIn");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"zoomin", "5", "0", "start");
					}
					isSnapping = true;
					return true;
				}
				break;
			case R.id.iv_reduce:
			case R.id.land_iv_reduce:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomOut\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomOut");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"zoomout", "5", "0", "start");
					}
					isZooming = true;
					return true;
				}
				break;

			case R.id.iv_plus_foucus:
			case R.id.land_iv_plus_foucus:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusFar\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusFar");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"focus_far", "5", "0", "start");
					}
					focusFarHeld = true;
					return true;
				}
				break;

			case R.id.iv_reduce_focus:
			case R.id.land_iv_reduce_focus:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusNear\r\n\r\nParam1=1"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusNear");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"focus_near", "5", "0", "start");
					}
					focusNearHeld = true;
					return true;
				}
				break;

			default:
				break;

			}

			// Only the first set flag in this chain is handled, in the order up, left, right,
			// down, plus, reduce, focus far, focus near. Each ends its command on ACTION_UP or
			// ACTION_CANCEL, using the same direction string it started with.
			if (isCollecting) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"down",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isCollecting = false;
					return true;
				}

			} else if (isLandscape) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"right",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isLandscape = false;
					return true;
				}
			} else if (isRotating) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"left",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isRotating = false;
					return true;
				}
			} else if (isPortrait) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					DevicesManage
							.getInstance()
							.ptzNormal(
									selectedMonitor.getDid(),
									Integer.toString(selectedMonitor
											.getChannel()),
									"up",
									prefs.getInt(
											"ptz_speed", 5) + "",
									"500", "stop");

					isPortrait = false;
					return true;
				}
			} else if (isSnapping) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomIn\r\n\r\nParam1=0"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomIn");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"home", "5", "2000", "start");
					}
					isSnapping = false;
					return true;
				}
			} else if (isZooming) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/ZoomOut\r\n\r\nParam1=0"
												+ "&Param2=5",
										"PUT /PTZ/1/ZoomOut");
					} else {
						DevicesManage
								.getInstance()
								.ptzNormal(
										selectedMonitor.getDid(),
										Integer.toString(selectedMonitor
												.getChannel()),
										"home", "5", "2000", "start");
					}
					isZooming = false;
					return true;
				}

			} else if (focusFarHeld) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {

					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusFar\r\n\r\nParam1=0"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusFar");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"home", "5", "2000", "stop");
					}
					focusFarHeld = false;
					return true;
				}

			} else if (focusNearHeld) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage
								.getInstance()
								.cmd902(
										selectedMonitor.getDid(),
										"PUT /PTZ/1/FocusNear\r\n\r\nParam1=0"
												+ "&Param2=5",
										"PUT /PTZ/1/FocusNear");
					} else {
						DevicesManage.getInstance().ptzNormal(
								selectedMonitor.getDid(),
								Integer.toString(selectedMonitor
										.getChannel()),
								"home", "5", "2000", "stop");
					}

					focusNearHeld = false;
					return true;
				}

			}

			// Events that match no held flag are still consumed.
			return true;
		}
	}

	/**
	 * Runs on the Timer thread and touches the UI only through messages posted to uiHandler for
	 * immediate delivery.
	 */
	private class QualityRefreshTask extends TimerTask {

		/**
		 * Reused across monitors and runs: setLength(0) clears it for each monitor, and toString
		 * copies the text into the message, so later reuse can't change it.
		 */
		private StringBuilder textBuilder;
		private Message message;

		public QualityRefreshTask() {
			textBuilder = new StringBuilder();
		}

		@Override
		public void run() {
			synchronized (playingMonitors) {
				// 画质相关显示
				for (MonitorInfo monitorInfo : playingMonitors) {
					// Offline monitors are skipped entirely, so their no-data counter does not
					// advance.
					if(!monitorInfo.isOffLine){
						textBuilder.setLength(0);
						int quality = monitorInfo.getQuality();
						// Quality 0, 4 or 5 picks cachedPassword, 1 to 3 picks cachedUserName, and
						// anything else picks cachedDeviceUid. For example, quality 2 with
						// codeRate 120 yields cachedUserName followed by " 120KB/s".
						switch (quality) {
							case 5:
							case 4:
							case 0:
								textBuilder.append(cachedPassword);
								break;
							case 3:
							case 1:
							case 2:
								textBuilder.append(cachedUserName);
								break;
							default:
								textBuilder.append(cachedDeviceUid);
								break;
						}
						textBuilder.append(" ").append(monitorInfo.monitor.codeRate).append("KB/s");
								int position3 = monitorInfo.getPosition();
								// Message code 180 carries the text only for the monitor whose
								// name equals selectedMonitor's, so selectedMonitor must be
								// non-null here.
								if (selectedMonitor.getName().equals(monitorInfo.getName())) {
									message = Message.obtain();
									message.what = MSG_UPDATE_STATUS_TEXT;
									message.arg1 = position3;
									message.obj = textBuilder.toString();
									uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
								}
								// NotDataTime rises by one each tick. Once it passes 20, on the
								// 21st tick at about 31 s after scheduling if nothing lowers it,
								// message code 170 is posted on every tick.
								monitorInfo.monitor.NotDataTime++;
						if (monitorInfo.monitor.NotDataTime > 20) {
							message = Message.obtain();
							message.what = MSG_STOP_STALLED_TILE;
							message.arg1 = position3;
							uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
						}
								// Message code 190 is posted when frame data exists and the pane's
								// view 16000 is still visible.
								if (monitorInfo.monitor.m_yuvDatas != null
										&& monitorView.getViewVisibility(16000, position3) == View.VISIBLE) {
									message = Message.obtain();
									message.what = MSG_HIDE_TILE_PROGRESS;
									message.arg1 = position3;
									uiHandler.sendMessageAtTime(message, SystemClock.uptimeMillis());
								}
					}
				}
			}
		}
	}
}
