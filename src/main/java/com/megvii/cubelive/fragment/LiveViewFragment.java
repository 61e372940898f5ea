/*
 * Holds the state of a live video preview screen: request path strings for camera control, message
 * codes, split-screen layout modes, and the views, lists and flags the screen works with. The
 * class is itself the click listener and the IAVListener callback, so both kinds of event reach
 * one instance and can share these fields. Most object references start null. The flags, counters
 * and small lists start with fixed values, so any read before setup sees those defaults.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.content.res.Resources;
import android.view.WindowManager;
import android.content.IntentFilter;
import android.media.MediaFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import androidx.core.content.ContextCompat;
import android.os.Environment;
import android.view.ViewGroup;
import android.os.SystemClock;

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.megvii.cubelive.view.TapGestureDetector;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.view.PageIndicatorsView;
import com.welteren.gcd10000.core.entity.ImageQualityVO;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.model.xmlconfig.CAP_ALARM;
import com.megvii.cubelive.model.xmlconfig.RESPONSESTATUS;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.HttpResponseParser;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.util.XmlConfigParser;
import com.welteren.gcd10000.core.device.custom.Monitor;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.RecordFileWriter;
import com.google.gson.reflect.TypeToken;
import com.megvii.cubelive.bean.LiveViewDataInfo;
import com.megvii.cubelive.util.DownloadStopper;
import com.megvii.cubelive.util.JsonUtil;
import com.megvii.cubelive.util.LiveViewCache;
import com.megvii.cubelive.util.MediaScanner;
import com.megvii.cubelive.util.PreferenceListStore;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.iot.AVMPCallback;
import com.megvii.iot.AVMediaPlayer;
import com.megvii.cubelive.MyApplication;
import com.megvii.cubelive.model.xmlconfig.PutXMLString;
import com.welteren.gcd10000.core.P2PInterface.OnRecordingListener;
import com.welteren.gcd10000.core.device.P2PNewDevProtocol;
import com.megvii.cubelive.util.MediaManager;
import com.megvii.iot.MyMediaFormat;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.view.ChannelGroup;
import com.megvii.cubelive.view.FavoriteDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.Iterator;
import java.io.File;
import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 实时预览界面
 *
 * Acts as both the click listener for its panels and an IAVListener. Almost every control first
 * checks isPlayingOnline(selectedPosition), so actions on an empty or stopped slot do nothing.
 *
 * Live-view screen that receives device frames through IAVListener and handles its own clicks. Its
 * state is spread across the fields below, which the lifecycle methods, layout builders and
 * recording callback all read and write.
 *
 * Fragment that hosts the monitor view and acts as its own click listener and IAVListener. The
 * fields below are shared by the keypad popup and the recording toggle.
 *
 * Handles clicks and device connect-state callbacks through IAVListener; the callback acts only
 * while isHidden is false.
 *
 * Takes click events and device audio/video callbacks through the two interfaces it implements.
 */
public class LiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    private static final String TAG = "LiveViewFragment";
    /**
     * Each path constant packs a request verb and a resource path into one string, separated by a
     * space. The PTZ paths all target index 1, and presets have separate Goto and Set paths.
     */
    private static final String PRESET_GOTO_PATH = "PUT /PTZ/1/Presets/Goto";
    private static final String PRESET_SET_PATH = "PUT /PTZ/1/Presets/Set";
    private static final String ZOOM_IN_PATH = "PUT /PTZ/1/ZoomIn";
    private static final String ZOOM_OUT_PATH = "PUT /PTZ/1/ZoomOut";
    private static final String FOCUS_FAR_PATH = "PUT /PTZ/1/FocusFar";
    private static final String FOCUS_NEAR_PATH = "PUT /PTZ/1/FocusNear";
    /**
     * The message codes of messageHandler are distinct values from 130 to 190, so a switch on them
     * cannot confuse two codes.
     */
    private static final int MSG_SHOW_LOADING_DIALOG = 130;
    private static final int MSG_LOADING_TIMEOUT = 140;
    private static final int MSG_TILE_LOADING_TIMEOUT = 160;
    private static final int MSG_STOP_STALLED_TILE = 170;
    private static final int MSG_UPDATE_STATUS_TEXT = 180;
    private static final int MSG_HIDE_TILE_PROGRESS = 190;
    /**
     * The constant is public and its value equals its own name, so other classes can use the same
     * string through this constant instead of repeating the literal.
     */
    public static final String SAVE_DEVICE_SNAPSHOT_SUCCESS = "SAVE_DEVICE_SNAPSHOT_SUCCESS";
    /**
     * This is display text: a single dash used in place of a value, and below it the unit appended
     * to a speed reading.
     */
    private static final String EMPTY_VALUE_TEXT = "-";
    private static final String SPEED_UNIT = "KB/s";
    private static final String DEVICE_CAP_PATH = "GET /System/DeviceCap";
    /**
     * The same light filling resource has a GET path to read the mode and a PUT path to write it.
     */
    private static final String LIGHT_FILLING_GET_PATH = "GET /Pictures/1/LightFillingMode";
    private static final String LIGHT_FILLING_PUT_PATH = "PUT /Pictures/1/LightFillingMode";
    private static final int COUNT_20 = 20;

    /**
     * These are two int values for a binary mode, with off as 0 and on as 1.
     */
    private static final int MODE_OFF = 0;
    private static final int MODE_ON = 1;

    private static final int REQUEST_SINGLE_CHANNEL = 11000;
    private static final int REQUEST_CHANNEL_LIST = 12000;
    private static final int MSG_RESIZE_CONTAINER = 14000;

    private static final int CONTROL_MODE_QUALITY = 10;
    private static final int CONTROL_MODE_NONE = 20;
    private static final int CONTROL_MODE_PTZ = 30;
    private static final int CONTROL_MODE_LIGHT_FILLING = 40;

    /**
     * 1x1 的空白帧
     *
     * One 1x1 RGB_565 bitmap, created once when the class loads and shared by every monitor.
     * stopAllPlayback pushes it as the last frame of each stream it closes.
     *
     * One shared 1x1 bitmap that stopPlay pushes into every stopped slot's monitor after its frame
     * data is dropped.
     *
     * A 1x1 frame pushed into a tile after its stream closes so the tile stops showing the last
     * decoded image; it is static, so every tile shares the one bitmap.
     */
    private static final Bitmap BLANK_FRAME = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    /**
     * The field is static, so every instance shares one value, and other classes can read it
     * without a reference. It is separate from the instance field isActive below, and both start
     * false.
     *
     * Static, so every instance shares it. returnToLive sets it to true, and nothing in this class
     * sets it back to false.
     */
    public static boolean IS_ACTIVE = false;

    /**
     * These fields have no initializers, so every view reference here is null until assigned. The
     * same holds for the other view groups declared below.
     *
     * layoutMainPanel: View fields are bound by resource id in createView; the id passed to
     * findViewById, not the field name, tells which view each field holds.
     */
    // layoutMainPanel: 布局容器
    private LinearLayout gridLayout, gridLayoutB, contentLayout2, bottomRow, landZoomOutBar, landBackBar, extraLayout, extraControlPanel, layoutSlotA, layoutSlotB, controlBar, landFavoriteBar, layoutMainPanel, bottomBarLayout, bottomControlLayout, bottomScrollBar, ircutNormalLayout, landIrcutNormalLayout, topBarLayout, ptzDirectionLayout;
    private RelativeLayout bottomPanelLayout;
    private RelativeLayout landPtzPanel;
    private RelativeLayout bottomControlPanel;

    private TextView titleText, timeText, dateText, alertText, statusText, errorText, channelText, hdText, bitrateText, frameRateText, channelCountText, qualityMidText, qualityHighText, landQualityMidText, landQualityHighText, landIrcutColorText, speedText;
    /**
     * ldLabel: Quality labels used as the last title suffix; ldLabel's length also sizes the title
     * builders.
     *
     * Display strings for the three quality levels, read from resources in initData.
     */
    private String hdLabel, ldLabel, distinctLabel;

    /**
     * Built on first use by message 130 and shared by every pending request. Any reply that
     * arrives dismisses it, so only one spinner is tracked at a time.
     */
    private Dialog loadingDialog;

    private RelativeLayout headerLayout, bottomPanel, centerOverlay, captureLayout, controlBarLayout, bottomControlOverlay, bottomStatusPanel, bottomBar2, contentLayout, bottomOverlay, focusPanel, landPlaybackLayout, landSoundLayout, landCaptureLayout, landQualityLayout, landModeChangeLayout, channelTypeLayout, ircutButtonLayout, infoOverlay, alarmOverlay, landTopLayout, landBottomLayout;
    private LinearLayout landPtzFocusOperateBar;
    private LinearLayout ircutPopupPanel;
    private LinearLayout focusLayout;
    private LinearLayout centerControlPanel;
    private LinearLayout bottomBar;

    /**
     * The field has no access modifier, so it is package-private and other classes in the same
     * package can reach it directly. The touch-area layouts further down are declared the same
     * way.
     */
    MonitorTouchListener touchHandler;

    private String deviceKey;
    /**
     * Despite its name, startRecord fills this with the path from MediaManager.buildVideoPath.
     * onVideoInit logs it, and the snapshot bitmap is saved under it.
     */
    //录制相关
    private String pendingDeviceId;
    private String pageName;
    private String deviceName;

    private NetworkStateHelper networkHelper;

    private SharedPreferences prefs;

    /**
     * landQualityIcon, landQualityIcon2: Both icons always receive the same drawable in every
     * quality branch.
     */
    private ImageView fullscreenIcon, imagePtzUp, imagePtzDown, imagePtzLeft, imagePtzRight, ptzUpButton, imageMore, alarmIcon, collectIcon, collectIcon2, collectIconLand, landSpeakIcon, ircutIcon, ircutSecondaryIcon, landQualityIcon, landQualityIcon2, landPtzIcon, landRecordIcon, landCaptureIcon, landSoundIcon, backIcon;

    private List<ChannelInfo> channelItems, visibleChannelList;

    private CheckBox checkPtzZoom, checkPtzFocus, checkPtzTilt, checkPtzPan, checkPtzPreset, checkPtzPanel;

    /**
     * Favourite entries, each matched against the current device by did and channel.
     * saveCollectDevList writes the whole list as one JSON string.
     */
    // ==================== 收藏设备 ====================
    private List<CollectDevListInfo> collectDevList;

    private PopupWindow menuPopup;

    /**
     * Last light-filling mode parsed from the device. A failed PUT uses it to restore the tab
     * colors, so its Mode is the state before the attempted change.
     *
     * Light-filling config whose Mode string the ircut buttons overwrite before calling
     * sendIrcutConfig().
     */
    private IRCUT ircutConfig;

    //播放区域
    private FrameLayout frameMonitorArea;

    //当前设备
    private DeviceInfo currentDevice;

    /**
     * All three page counters start at zero.
     */
    private int currentPage;
    private int lastPageIndex;
    private int pageIndex;

    private LinearLayout.LayoutParams portraitLayoutParams;
    private LinearLayout.LayoutParams landscapeLayoutParams;

    /**
     * 分屏模式
     *
     * The grid layout to go back to from single view; used by double tap, PTZ exit, rotation and
     * the 12000 result.
     *
     * Set by every layout builder. The hide path reads it to choose both the reset call and the
     * saved mode number.
     *
     * Split the user chose. The PTZ and zoom toggles read it to restore the four, nine or sixteen
     * view when a single-view mode ends.
     *
     * Grid the user picked. loadLiveViews, switchToSingleByMode and refreshMonitorsForMode branch
     * on it.
     *
     * Current split layout; updatePage and changeLayout branch on it, and updatePage does no start
     * or stop work for ONE.
     *
     * Chooses the selection call in selectChannelByGrid and, when lastViewMode is ONE, which page
     * turner handleSwipe uses.
     */
    // 当前使用的布局模式
    private SplitMode layoutMode;
    /**
     * 上一个分屏模式
     *
     * The split on screen now; SplitMode.ONE means a single slot is enlarged.
     *
     * Changed only by the restore*Layout methods, which also call updateSplitMode when it changes.
     * The show path uses it to return to the same split after a pushed channel is located.
     *
     * Layout in effect before a single view. The PTZ toggles use it to choose how to collapse to
     * one monitor, and saveLastPlayState stores it as a split count.
     *
     * Last mode passed to updateSplitMode. Every switch and refresh method compares against it, so
     * updateSplitMode runs only when the mode really changes.
     *
     * Chooses which paging routine handleSwipe calls; updated together with the split icons.
     */
    // 上一次的分屏模式
    private SplitMode lastViewMode;

    // 监听器
    private OrientationEventListener orientationListener;

    /**
     * These monitor lists start null. By contrast, loadingPositions and favoriteChannels are
     * created together with the instance, so code can add to them without a null check.
     *
     * playingMonitors: Has no initializer here, yet the quality reply, the connectivity branch and
     * reconnectRunnable all iterate it, so it must be non-null before those run.
     *
     * allMonitors: Real channels; applyFourLayout, applyNineLayout and applyHexLayout cut
     * monitorList back to this size before padding. The restore layouts also copy the created
     * Monitor views into these entries.
     *
     * playingMonitors: Channels with open streams. The offline checker reconnects from this list
     * and onDestroy closes their streams. It is set to null on destroy.
     *
     * playingMonitors: Monitors whose streams are open. stopAllPlayback closes every entry, and
     * restartPlayingMonitors reopens from the same list, so it has to keep its entries between the
     * two calls.
     *
     * cachedMonitors: Visible slice of monitorList for the current page, with entries that have an
     * empty did left out.
     *
     * pendingMonitors: Visible entries that are not yet playing. They are started and then moved
     * into playingMonitors.
     *
     * playingMonitors: Entries whose playback has been started. Each refresh compares this set with
     * cachedMonitors.
     *
     * offPageMonitors: Playing entries that fell outside the visible slice. They are stopped and
     * removed from playingMonitors.
     *
     * playingMonitors: Slots this fragment treats as streaming; updatePage compares pages against
     * it, and startPlay adds to it without duplicates.
     *
     * cachedMonitors: Scratch list that updatePage rebuilds with the slots of the page being shown
     * that have a non-empty did.
     *
     * pendingMonitors: Scratch list of page slots that are not yet playing; updatePage fills it and
     * hands it to startMonitors.
     *
     * offPageMonitors: Scratch list of playing slots that fall off the new page; updatePage stops them
     * and drops them from playingMonitors.
     *
     * playingMonitors: Tiles whose video streams are open; the reset routines close every entry and
     * then clear the list, and closeMonitor removes a single entry.
     */
    // offPageMonitors: 第二组列表
    // ==================== 播放器 ====================
    // allMonitors: 设备列表通道
    // playingMonitors: 正在播放的通道
    private ArrayList<MonitorInfo> allMonitors, offPageMonitors, cachedMonitors, pendingMonitors;
    // Copy-on-write, so StatusTimerTask's loop on the Timer thread reads a stable copy while the UI
    // thread adds and removes entries.
    private List<MonitorInfo> playingMonitors;

    private PageIndicatorsView pageIndicator;

    // ==================== View控件 ====================
    /**
     * Grid view that owns the per-slot overlays; setViewVisibility takes an overlay id, a value
     * and the slot position.
     */
    private MonitorView monitorView;

    /**
     * Target of quality and light-filling replies; HTTP replies from any other device are ignored
     * while it is set, and all are ignored while it is null.
     *
     * Cell the user has selected. The show path returns early while this is null, and
     * initMediaPlayer opens audio on it.
     *
     * Monitor that recording, audio, PTZ, zoom and IR-cut actions act on. Those paths read it and
     * its monitor field without null checks, so it must be set before any of them runs.
     *
     * Entry at selectedPosition, reassigned by every switch and refresh. returnToLive,
     * jumpToCollectedDevice and hasVideo read it.
     *
     * Slot that PTZ, recording, audio and the stop-time snapshot act on; those paths dereference
     * it and its monitor.
     *
     * The tile that audio, pan/tilt, digital zoom and snapshots act on; after a grid rebuild it is
     * set to monitorList.get(selectedPosition).
     */
    //选中的
    private MonitorInfo selectedMonitor;

    /**
     * Both load methods create this only when it is null, so repeated loads do not stack timers.
     *
     * Cancelled and set to null by both split resets and by closeMonitor when the last stream
     * closes, so a new timer is never started on top of an old one.
     */
    private Timer refreshTimer;

    private AnimationDrawable recordAnimation;

    //手势
    private TapGestureDetector gestureDetector;

    // 滑动菜单
    // ==================== 滑动菜单 ====================
    private SlidingMenu slidingMenu;

    /**
     * leftTouchArea: Package-private, unlike most view fields here, so other classes in this
     * package can reach these touch areas.
     */
    RelativeLayout bottomTouchArea, leftTouchArea, rightTouchArea, focusPlusLayout;

    /**
     * Toggled by the rl_orientation button; the first press sets it and also clears isAutoPlay.
     *
     * Set by the orientation listener when it requests landscape and cleared when it requests
     * portrait, so it tracks which way the listener last rotated the screen.
     *
     * Lifecycle flags; nothing in this class reads or writes them beyond these initial values, and
     * isActive is public for outside callers.
     */
    private boolean isPaused = false;
    /**
     * Public flag cleared by the back buttons and set by the rl_orientation button.
     *
     * Public flag read by the orientation listener. While it is set, a matching sensor angle only
     * updates flags and clears it, instead of rotating the screen.
     */
    public boolean isActive = false;
    private boolean allowPortrait = true;
    /**
     * Set when a landscape angle arrives while isActive is set. It then lets a later upright angle
     * clear isActive even when isPaused is true.
     */
    private boolean isAutoPlay = true;
    private boolean fullScreen = false;
    /**
     * While true, the receiver drops every broadcast, including connectivity changes.
     *
     * When true, onConfigurationChanged skips every layout change and does not send its handler
     * message.
     */
    // 当前的Fragment是否隐藏
    private boolean isHidden = false;
    /** 是否是横屏 */
    private boolean isLandscape = false;
    /**
     * Time of the last accepted record click, in milliseconds; the record button uses it to ignore
     * presses less than 3000 ms apart.
     */
    private long lastTouchTime = 0L;
    /**
     * Set while PTZ control is active; startRecord clears it and hides the tab panels before
     * recording begins.
     */
    //是否在点击云台
    private boolean isPtzActive = false;
    /** Set to selectedPosition when the fragment is hidden. */
    // 上一次播放位置
    //上一次播放的通道
    private int lastPlayPosition = 0;
    /**
     * Tile positions waiting on a 15-second load timeout (message 160); each position appears at
     * most once.
     *
     * Slot positions waiting for their device to connect; onConnectStateChanged starts them and
     * removes them when state 1 arrives for their did.
     *
     * Slot positions that already have a delayed message 160 pending; `addLoading` checks this
     * list so a repeated call for the same slot posts nothing more.
     */
    private List<Integer> loadingPositions = new ArrayList<>();
    private int previousPosition = 0;
    private boolean isPresetSaved = false;
    /**
     * The field starts at -1, a value no zero-based index can take, so it differs from every real
     * position until it is set.
     *
     * Cell whose audio stream initMediaPlayer closes before opening the selected cell's audio. It
     * is then moved to selectedPosition. It must be a valid monitorList index at that point.
     *
     * -1 means no position recorded yet; toggleAudio sets it to selectedPosition when audio is
     * opened.
     *
     * Index into monitorList of the tile whose audio stream is open; it is set to selectedPosition
     * each time audio follows the selection.
     *
     * Set to `selectedPosition` each time `bindMonitor` runs past its empty-did check.
     */
    // 上一个选中的通道索引
    private int lastPosition = -1;
    /**
     * The field is a boxed Boolean rather than a boolean. It starts false, but if null were ever
     * assigned, unboxing it in a condition would throw a NullPointerException.
     */
    private Boolean isLightFillingOn = false;
    /**
     * Held-button flags. Each is set on `ACTION_DOWN` of one control and cleared only when that
     * control's stop command is sent on release. `isSnapshotSaved` tracks the talk button in
     * `ControlClickListener`; the rest belong to `MonitorTouchListener`.
     */
    private boolean isSnapshotSaved = false;
    private boolean isFocusMode = false;
    private boolean isVolumeChanged = false;
    private boolean isAlarmOn = false;
    private boolean focusFarPressed = false;
    private boolean focusNearPressed = false;
    private boolean isStreamChanged = false;
    private boolean isQualityChanged = false;
    private boolean isChannelSelected = false;
    /**
     * Holds the mode string from the last successful light-filling GET.
     *
     * Not a URL in this code: the ircut buttons store the previous ircutConfig.Mode here before
     * writing the new mode.
     */
    private String currentUrl = "";
    /**
     * Set by the drag handler while a dragged cell is over the delete bar; it stops the bar from
     * being repainted on every move event and decides on release whether the channel is closed.
     */
    private boolean isOverDeleteArea = false;
    /**
     * The two-element array is sized for an x and y pair. It is allocated once with the instance,
     * so it can be refilled repeatedly without new allocations.
     *
     * Buffer reused for getLocationOnScreen during drags; index 1 holds the y coordinate.
     */
    //视图坐标
    private int[] locationOnScreen = new int[2];
    /**
     * The drag handler reads pageCount as the raw y and pageIndex as the raw x from which finger
     * offsets are measured.
     */
    private int pageCount = 0;
    /**
     * Tracks the result of the last open-stream reply: true on "ok", false otherwise.
     *
     * The record button only goes on to startRecord() while this is true.
     */
    private boolean isStreamOpened = false;
    /**
     * First part of the key used to delete a favorite line; the key is cachedToken + "&" +
     * favoriteName, so "abc" and "Home" give "abc&Home".
     *
     * Written as the first '&'-separated field of each favorite line saved in showFavoriteDialog.
     */
    private String cachedToken = "";
    // 收藏列表缓存
    /**
     * Existing favorite names; a name already in this list is rejected by the dialog's OK handler.
     */
    private List<String> favoriteChannels = new ArrayList<>();
    /**
     * True while the grid shows a saved favorite group; setSpeedPanel(true/false) turns it on and
     * off in the handlers below.
     */
    private boolean isFavorite = false;
    /** Name of the favorite group now shown, set from the first ChannelInfo of a 12000 result. */
    // 当前选中的收藏名
    private String favoriteName = "";
    /** One-shot flag. When onResume finds it true it clears it and skips restartPlayingMonitors once. */
    //是否加载
    private boolean isLoaded = false;
    private boolean isSwitching = false;

    /**
     * 分屏模式（分屏数目）
     *
     * Split layouts of the live grid: one, four, nine or sixteen slots, matching the split
     * buttons.
     *
     * Grid layouts with 1, 4, 9 and 16 cells. When the mode is saved on hide, FOUR is written as
     * 4, NINE as 9, and every other value, including ONE, as 16.
     *
     * <pre>
     *     0. 单屏(放大模式);
     * 	   1. 四分屏;
     *     2. 九分屏;
     *     3. 十六分屏;
     * </pre>
     *
     * Grid layouts of one, four, nine or sixteen cells; turnGridPage acts only in NINE and HEX.
     *
     * Only `ONE` changes behaviour in the shown code, where it selects the per-channel talk target
     * for NVR devices.
     */
    // Split layout of the live view: one, four, nine or sixteen monitors.
    // ==================== 布局模式 ====================
    private enum SplitMode {
        /** 一分屏 */
        ONE,
        /** 四分屏 */
        FOUR,
        /** 九分屏 */
        NINE,
        /** 六分屏 */
        HEX
    }

    /*
     * Drives a grid of live camera tiles by reacting to broadcast intents from the device library and
     * to messages posted on a main-thread Handler. Stream-quality replies rewrite a tile's title and
     * the quality icons. Tunneled HTTP replies run a light-filling capability check and then a mode
     * query. Connectivity changes stop or restart playback. The receiver and handler share
     * selectedMonitor, selectedPosition, monitorList, playingMonitors and one loadingDialog. Message
     * 130 shows that dialog and arms a 10-second timeout (140), record success arms a 15-second tile
     * timeout (160), and a self-reposting runnable retries offline channels.
     */
    /**
     * Height given to monitorContainer by message 14000 when not in full screen; full screen uses
     * MATCH_PARENT instead.
     */
    private int fullHeight;
    private LinearLayout monitorContainer;
    // ==================== 布局参数 ====================
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * Source entries that the restore*Layout methods append to monitorList before padding.
     *
     * Filled by buildMonitorInfos and then copied into allMonitors on each load.
     */
    private ArrayList<MonitorInfo> newMonitorInfos = new ArrayList<>(16);
    /**
     * Indexed by tile position: positions from the record broadcast and from handler messages
     * index it directly, so each must be below its size or get() throws.
     *
     * One entry per grid slot, indexed by selectedPosition, preallocated for 16 entries; entries
     * are cleared and reused rather than removed.
     *
     * One entry per grid cell, in cell order. Cells without a channel are placeholders built as
     * MonitorInfo("", -1, "", index). The initial capacity of 16 matches the largest grid.
     *
     * Capacity 16 matches the largest (HEX) split. initSplitMonitors gives each of the first
     * splitCount entries its Monitor.
     *
     * Slots of the grid in use; a cell's position here is what the touch handler derives from its
     * view id.
     *
     * One entry per slot, indexed by position; updatePage treats a slot with an empty did as
     * holding no device.
     *
     * Initial capacity of 16 matches the largest grid, HEX; the lists still grow past it if
     * needed.
     *
     * One entry per grid tile, in tile order; a rebuild fills it with splitCount placeholder
     * entries with an empty did and channel -1.
     *
     * 16 is only the initial capacity and adds no elements. `bindMonitor` calls `get(channel)`, so
     * a `MonitorInfo` must already sit at that index or an `IndexOutOfBoundsException` is thrown.
     */
    // ==================== 播放状态 ====================
    private ArrayList<MonitorInfo> monitorList = new ArrayList<>(16);
    private boolean isFullScreen = false;
    /**
     * Set to true only when a record-success broadcast moves the selection to a different tile.
     *
     * Cleared by the page scroll methods when a move would go past the first or last page.
     *
     * Set while a page turn is in progress; the turn methods clear it only on their early returns,
     * when the index was clamped and nothing was refreshed.
     *
     * Set just before handleSwipe turns a page and cleared by the selectChannel methods; while it
     * is set, a selection change also moves the audio stream.
     */
    private boolean isPageBusy = false;

    /**
     * Dispatches on the intent action. Replies from the device library carry a "result" extra that
     * is compared with "ok".
     */
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            // A hidden fragment ignores all traffic, so replies that arrive while hidden are lost,
            // not queued.
            if(isHidden) return;
            
            String action = intent.getAction();
            switch (action) {
                case "com.welteren.gcd10000.GET_DEVICES_STATE":

                    break;
                case "com.welteren.gcd10000.RET_AUTH":
                case "com.welteren.gcd10000.RET_AUTHV2":
                    // A failed auth reply returns early, and a successful one only breaks, so
                    // neither changes state.
                    if (!"ok".equals(intent.getStringExtra("result"))) {
                        return;
                    }
                    break;
                case "com.welteren.gcd10000.RET_OPENSTREAM":
                    // On success the channel given by "DID" and "channel" is marked used and
                    // isStreamOpened becomes true.
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        String channelStr = intent.getStringExtra("channel");
                        String deviceId = intent.getStringExtra("DID");

                        markChannelsUsed(deviceId, channelStr);
                        isStreamOpened = true;

                    } else {
                        isStreamOpened = false;

                    }
                    break;
                case "com.welteren.gcd10000.RET_GET_DEVICEQUALITY":
                    if ("ok".equals(intent.getStringExtra("result"))) {
                        MonitorInfo monitorInfo = null;
                        String did = intent.getStringExtra("DID");

                        String channelString = intent.getStringExtra("channel");
                        Bundle bundle = intent.getExtras();
                        ImageQualityVO imageQualityVO = (ImageQualityVO) bundle.get("imageQuality");

                        int quality;

                        if (imageQualityVO != null && imageQualityVO.getVideo() != null) {
                            // The quality string is parsed as an int, and a non-numeric value
                            // throws NumberFormatException, which nothing here catches.
                            quality = Integer.valueOf(imageQualityVO.getVideo().getQuality());
                            int channelIndex = Integer.parseInt(channelString);
                            // The first playing monitor with the same channel index and DID gets
                            // the reply; if none matches, the reply is dropped without touching
                            // the UI.
                            for (MonitorInfo m : playingMonitors) {
                                if (m.getChannel() == channelIndex && m.getDid().equals(did)) {
                                    monitorInfo = m;
                                    break;
                                }
                            }

                            if (monitorInfo == null) {
                                return;
                            }

                            // Capacity is the nickname plus the longest-looking label plus 4 for
                            // the dashes and a channel digit; the builder grows if this is too
                            // small.
                            StringBuilder sb = new StringBuilder(monitorInfo.getNickName().length() + ldLabel.length() + 4);
                            sb.append(monitorInfo.getNickName());

                            monitorInfo.setQuality(quality);
                            // 如果是当前选中的通道，则需要变换tab的颜色
                            if (monitorInfo.getPosition() == selectedPosition) {
                                highlightTab(quality);
                            }
                            // The channel suffix is 1-based and is added only for multi-channel
                            // devices: channel 0 of a 4-channel device named Door gives Door-1.
                            if (monitorInfo.getChannelSize() > 1) {
                                sb.append("-").append(channelIndex + 1);
                            }

                            // Qualities 0, 4 and 5 get ldLabel, 1 to 3 get distinctLabel, and 6
                            // gets hdLabel. Example: quality 2 on Door channel 0 of 4 gives
                            // Door-1-distinctLabel. A value outside 0 to 6 leaves the title
                            // without a quality suffix and the icons unchanged.
                            switch (quality) {
                                case 5:
                                case 4:
                                case 0:
                                    sb.append("-").append(ldLabel);

                                    landQualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                                    landQualityIcon2.setBackgroundResource(R.drawable.quality_smooth);
                                    break;

                                case 3:
                                case 2:
                                case 1:
                                    sb.append("-").append(distinctLabel);
                                    landQualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                                    landQualityIcon2.setBackgroundResource(R.drawable.quality_distinct);
                                    break;
                                case 6:
                                    sb.append("-").append(hdLabel);
                                    landQualityIcon.setBackgroundResource(R.drawable.quality_hd);
                                    landQualityIcon2.setBackgroundResource(R.drawable.quality_hd);
                                    break;
                            }

                            monitorView.setTextTitle(monitorInfo.getPosition(), sb.toString());
                        }

                    }
                    break;
                case "com.welteren.gcd10000.RET_SET_DEVICEQUALITY":
                    // Removing message 140 with the dialog keeps the timeout toast from firing
                    // after the reply has already arrived.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                        messageHandler.removeMessages(MSG_LOADING_TIMEOUT);
                    }
                    if ("ok".equals(intent.getStringExtra("result"))) {

                        // Uses the quality already stored on selectedMonitor, because this reply
                        // is not read for a quality value; the title is rebuilt by the same
                        // mapping as the get-quality reply.
                        highlightTab(selectedMonitor.getQuality());

                        StringBuilder sb = new StringBuilder(selectedMonitor.getNickName().length() + ldLabel.length() + 4);
                        sb.append(selectedMonitor.getNickName());

                        if (selectedMonitor.getChannelSize() > 1) {
                            sb.append("-").append(selectedMonitor.getChannel() + 1);

                        }
                        switch (selectedMonitor.getQuality()) {
                            case 5:
                            case 4:
                            case 0:
                                sb.append("-").append(ldLabel);
                                landQualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                                landQualityIcon2.setBackgroundResource(R.drawable.quality_smooth);
                                break;

                            case 3:
                            case 1:
                            case 2:
                                sb.append("-").append(distinctLabel);
                                landQualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                                landQualityIcon2.setBackgroundResource(R.drawable.quality_distinct);
                                break;
                            case 6:
                                sb.append("-").append(hdLabel);
                                landQualityIcon.setBackgroundResource(R.drawable.quality_hd);
                                landQualityIcon2.setBackgroundResource(R.drawable.quality_hd);
                                break;
                        }
                        monitorView.setTextTitle(selectedMonitor.getPosition(), sb.toString());
                        // When audio is on, its stream is opened again for the selected DID and
                        // channel after a successful change.
                        if (isAudioOn)
                            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));

                    } else {
                        ToastUtil.showToast(activity, getText(R.string.set_quality_failed).toString());
                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_NORMAL":
                    break;
                case "com.welteren.gcd10000.GET_SET_CONFIG_BY_HTTP":

                    String deviceId = intent.getStringExtra("deviceId");
                    // The device id is compared against selectedMonitor, so replies meant for a
                    // tile that is no longer selected are discarded.
                    if (selectedMonitor == null || !deviceId.equals(selectedMonitor.getDid())) {
                        return;
                    }

                    String httpResult = intent.getStringExtra("http");
                    String tag = intent.getStringExtra("tag");
                    // Any tag that contains "&" is dropped; only the exact tag strings below are
                    // handled.
                    if (tag.contains("&")) {
                        return;
                    }

                    // First step of the light-filling flow. Only HTTP 200 with a parsed capability
                    // that has both IntelligentNight and LightFilling sends the mode GET, whose
                    // tag is matched by the next branch. Every other outcome shows the unsupported
                    // toast, dismisses the dialog and resets controlMode to 20 before re-laying
                    // out.
                    if ("GET /System/DeviceCapLiveViewFragment".equals(tag)) {
                        selectedPosition = selectedMonitor.getPosition();
                        int code = HttpResponseParser.parseStatusCode(httpResult);

                        boolean b = (200 == code);
                        if (b) {
                            String capString = HttpResponseParser.extractBody(httpResult);
                            CAP_ALARM capAlarm = XmlConfigParser.parseCapAlarm(capString);
                            if (capAlarm != null) {

                                if (capAlarm.IntelligentNight && capAlarm.LightFilling) {
                                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "GET /Pictures/1/LightFillingMode",
                                            "GET /Pictures/1/LightFillingModeLiveViewFragment");

                                } else {
                                    ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                    AppHelper.dismissDialog(loadingDialog);
                                    controlMode = 20;
                                    updateLayoutForMode();
                                }

                            } else {
                                ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                                AppHelper.dismissDialog(loadingDialog);
                                controlMode = 20;
                                updateLayoutForMode();
                            }

                        } else {
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                            AppHelper.dismissDialog(loadingDialog);
                            controlMode = 20;
                            updateLayoutForMode();
                        }
                    } else if ("GET /Pictures/1/LightFillingModeLiveViewFragment".equals(tag)) {
                        selectedPosition = selectedMonitor.getPosition();

                        AppHelper.dismissDialog(loadingDialog);

                        try {
                            String capString = HttpResponseParser.extractBody(httpResult);
                            ircutConfig = XmlConfigParser.parseIrCut(capString);

                            if (ircutConfig == null) return;
                            currentUrl = ircutConfig.Mode;

                            if ("Warning".equals(ircutConfig.Mode)) {
                                setQualityTextColor(1);
                            } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                setQualityTextColor(2);
                            } else {
                                setQualityTextColor(0);
                            }

                        } catch (Exception xmle) {
                            LogUtil.reportException(xmle);
                            ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));

                            controlMode = 20;
                            updateLayoutForMode();
                            return;
                        }
                    } else if ("PUT /Pictures/1/LightFillingMode".equals(tag)) {

                        AppHelper.dismissDialog(loadingDialog);
                        String body = HttpResponseParser.extractBody(httpResult);
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(body);
                        if (status != null && "0".equals(status.statusCode)) {
                            ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                        } else {

                            if ("Warning".equals(ircutConfig.Mode)) {
                                setQualityTextColor(1);
                            } else if ("AlwayLight".equals(ircutConfig.Mode)) {
                                setQualityTextColor(2);
                            } else {
                                setQualityTextColor(0);
                            }

                            ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                        }
                    } else if ("PUT /PTZ/1/Presets/Goto".equals(tag) || "PUT /PTZ/1/Presets/Set".equals(tag)) {
                        AppHelper.dismissDialog(loadingDialog);
                        String body = HttpResponseParser.extractBody(httpResult);
                        RESPONSESTATUS status = XmlConfigParser.parseResponseStatus(body);
                        int code = HttpResponseParser.parseStatusCode(httpResult);
                        boolean b = (200 == code);

                        // Preset success needs both HTTP 200 and a parsed status code of "0"; a
                        // missing body or any other code shows the failure toast.
                        if (b && status != null && "0".equals(status.statusCode)) {
                            ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                        } else {
                            ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                        }

                    }
                    break;
                case "com.welteren.gcd10000.RET_PTZ_PRESET":

                    if (loadingDialog.isShowing()) {
                        AppHelper.dismissDialog(loadingDialog);
                    }

                    if ("ok".equals(intent.getStringExtra("result"))) {
                        ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_success));
                    } else {
                        ToastUtil.showToast(activity, getString(R.string.device_liveview_modify_fail));
                    }

                    intent.getStringExtra("json");
                    break;
                // The position extra defaults to -1, so a broadcast without it is ignored.
                case "MonitorView_RECORD_DEVICE_SUCCESS":
                    int position = intent.getIntExtra("position", -1);
                    if (position == -1) return;

                    MonitorInfo recordedMonitor = monitorList.get(position);

                    DevicesManage.getInstance().checkStatus(recordedMonitor.getDid());
                    // Swaps the tile's two views (19000 hidden, 16000 shown) until the device
                    // loads or message 160 times out 15 seconds later.
                    monitorView.setViewVisibility(19000, View.GONE, position);
                    monitorView.setViewVisibility(16000, View.VISIBLE, position);

                    // Guarding against duplicates means the single removal in message 160 always
                    // clears the position.
                    if (!loadingPositions.contains(position)) loadingPositions.add(position);

                    Message msg = Message.obtain();
                    msg.what = MSG_TILE_LOADING_TIMEOUT;
                    msg.arg1 = position;

                    messageHandler.sendMessageDelayed(msg, 15 * 1000);// 15秒
                    // 超时

                    previousPosition = selectedPosition;
                    selectedPosition = position;
                    if (previousPosition != selectedPosition) {
                        isPageBusy = true;
                    }

                    // selectedMonitor follows the new position, so later quality and HTTP replies
                    // apply to this tile.
                    selectedMonitor = monitorList.get(selectedPosition);

                    selectChannel(selectedPosition);

                    break;
                // When both network infos exist and neither is connected, every online monitor is
                // stopped; otherwise offline monitors are restarted. When only Wi-Fi info exists,
                // the same rule applies without a prompt. When Wi-Fi info is absent, nothing
                // happens.
                case ConnectivityManager.CONNECTIVITY_ACTION:

                    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if (mobNetInfo != null && wifiNetInfo != null) {
                        if (!mobNetInfo.isConnected() && !wifiNetInfo.isConnected()) {
                            ToastUtil.showToast(activity, getString(R.string.network_change));
                            for (MonitorInfo info : playingMonitors) {
                                if (info.isOffLine) continue;
                                stopPlay(info);
                            }
                        } else {
                            if (playingMonitors.size() > 0) {
                                // With network type 2 and MainActivity.isLoaded false, restarting
                                // waits for the user. OK restarts the offline monitors and sets
                                // isLoaded, so the prompt does not return; Cancel leaves them for
                                // reconnectRunnable.
                                if (2 == networkHelper.getNetworkType() && !((MainActivity) activity).isLoaded) {
                                    new AlertDialog.Builder(activity).setTitle(getString(R.string.common_connect_network_title))
                                     .setMessage(getString(R.string.common_connect_network_msg))
                                     .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {

                                             for (MonitorInfo m : playingMonitors) {
                                                 if (!m.isOffLine) continue;
                                                 addLoading(m);
                                             }
                                             ((MainActivity) activity).isLoaded = true;

                                         }
                                     }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {

                                         }
                                     }).setCancelable(false).show();
                                } else {
                                    for (MonitorInfo m : playingMonitors) {
                                        if (!m.isOffLine) continue;
                                        addLoading(m);
                                    }
                                }
                            }
                        }
                    } else if (mobNetInfo == null && wifiNetInfo != null) {
                        if (!wifiNetInfo.isConnected()) {
                            ToastUtil.showToast(activity, getString(R.string.network_change));
                            for (MonitorInfo info : playingMonitors) {
                                if (info.isOffLine) continue;
                                stopPlay(info);
                            }
                        } else {
                            if (playingMonitors.size() > 0) {
                                for (MonitorInfo m : playingMonitors) {
                                    if (!m.isOffLine) continue;
                                    addLoading(m);
                                }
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
     * Runs on the thread that created it; codes 130 to 190 drive the dialog, tile timeouts and
     * status text, and 14000 resizes the container.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final int position;
            final MonitorInfo monitorInfo;
            switch (msg.what) {
                // The dialog is created once and is not cancelable, so only a reply or the
                // 10-second message 140 closes it.
                case MSG_SHOW_LOADING_DIALOG:
                    if (loadingDialog == null) {
                        loadingDialog = new Dialog(activity, R.style.CommonDialogStyle);
                        loadingDialog.setContentView(R.layout.dialog_layout);
                        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
                        loadingDialog.setCancelable(false);

                    }

                    loadingDialog.show();
                    messageHandler.sendEmptyMessageDelayed(MSG_LOADING_TIMEOUT, 10 * 1000);

                    break;
                case MSG_LOADING_TIMEOUT:
                    // The toast appears only if the dialog is still open, so a dismissed dialog
                    // gives no false timeout.
                    if (loadingDialog.isShowing()) {
                        ToastUtil.showToast(activity, getString(R.string.channel_request_timeout));
                        AppHelper.dismissDialog(loadingDialog);
                    }
                    break;
                // Stops playback of the tile whose position arrives in arg1.
                case MSG_STOP_STALLED_TILE:

                    position = msg.arg1;
                    monitorInfo = monitorList.get(position);

                    stopPlay(monitorInfo);

                    break;

                case MSG_TILE_LOADING_TIMEOUT:

                    // An empty pending list means every timeout has already been cleared, so the
                    // message is ignored.
                    if (loadingPositions.isEmpty()) break;

                    position = msg.arg1;
                    monitorInfo = monitorList.get(position);

                    // A tile still offline after 15 seconds gets its views swapped back: 19000 is
                    // shown again and 16000 is hidden.
                    if (monitorInfo.isOffLine) {
                        monitorView.setViewVisibility(19000, View.VISIBLE, position);
                        monitorView.setViewVisibility(16000, View.GONE, position);
                    }

                    // Removal goes through indexOf because remove on a List of Integer given an
                    // int removes by index; removing position 3 directly would drop the fourth
                    // entry, not the value 3.
                    if (loadingPositions.contains(position)) loadingPositions.remove(loadingPositions.indexOf(position));

                    break;
                case MSG_UPDATE_STATUS_TEXT:
                    // The caller must put a String in obj, or the cast throws ClassCastException.
                    String text = (String) msg.obj;
                    statusText.setText(text);
                    break;
                case MSG_HIDE_TILE_PROGRESS:
                    monitorView.setViewVisibility(16000, View.GONE, msg.arg1);
                    break;
                // Width always fills the parent, and height switches between MATCH_PARENT and
                // fullHeight depending on isFullScreen.
                case MSG_RESIZE_CONTAINER: {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) monitorContainer.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    if (isFullScreen) {
                        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                    } else {
                        layoutParams.height = fullHeight;
                    }
                    monitorContainer.setLayoutParams(layoutParams);
                }
                    break;
            }
        }
    };

    private long lastClickTime = -1L;
    private boolean clickConsumed = false;
    final Handler reconnectHandler = new Handler();
    // Retries every offline channel every 20 seconds
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            for (MonitorInfo info : playingMonitors) {
                if (info.isOffLine) {
                    addLoading(info);
                }
            }
            // Reposting at the end keeps the loop alive; it stops only when this runnable is
            // removed from reconnectHandler.
            reconnectHandler.postDelayed(this, 20000L);
        }
    };
    /**
     * Starts at 20, and the light-filling flow sets it back to 20 whenever the device cannot
     * support that feature.
     *
     * Control state compared with the values 20, 30 and 40 in this code; 20 is the value it is
     * reset to when PTZ or special modes are left.
     *
     * startRecord forces this back to 20 and refreshes the layout when it holds any other value.
     *
     * Both PTZ close methods put this back to 20, its starting value.
     *
     * Starts at 20; every reset path returns it to 20 and calls updateLayoutForMode, and
     * toggleLightFilling switches between 40 and 20.
     */
    // Selected control panel: 10, 20 (none), 30 (PTZ) or 40.
    //控制模式
    // 20 and 10 are the two control modes toggled by toggleZoom
    private int controlMode = 20;
    private boolean isTalkOn = false;
    private boolean isVideoRecording = false;
    /**
     * Audio stream open for the selected slot; stopPlay closes it together with the decoder.
     *
     * Set true by `bindMonitor` after it opens the audio stream. The talk handler closes audio on
     * press and reopens it on release only while this is true.
     */
    // 控制是否开启音频标识
    private boolean isAudioOn = false;
    private boolean isPtzOn = false;
    private boolean isMirrorOn = false;
    /**
     * Position of the selected tile. The quality reply compares against it, and record success
     * replaces it with the recorded tile's position.
     *
     * Index of the focused slot in monitorList; the channel labels show it plus one, so slot 0
     * reads as channel 1.
     *
     * Index into monitorList. The channel labels show it plus one, so 0 displays as channel 1.
     *
     * Index into monitorList of the selected channel. Each grid divides it by its pane count to
     * get the page, so index 6 is on page 1 of the four-pane grid.
     *
     * Index into monitorList of the selected slot; integer division by the split size gives its
     * page.
     *
     * Current page index, clamped by the turn methods to 0..splitCount-1.
     *
     * Index of the selected tile in monitorList; both rebuild paths reset it to 0.
     */
    // 当前选中的通道索引
    private int selectedPosition = 0;
    /**
     * Always a whole multiple of the active grid size. For example, 5 channels in FOUR mode give
     * (5/4 + 1) * 4 = 8 cells.
     *
     * Number of monitor slots passed to every MonitorView layout call and used by
     * initSplitMonitors. It starts at 4.
     *
     * Passed to every monitorView view call and divided by the pane count for page totals in the
     * switch methods. The starting value 4 gives 4 / 4 = 1 page in the four-pane grid.
     *
     * Page totals are derived from this: splitCount / 4, / 9 or / 16 for the matching layout, so
     * 16 / 4 gives 4 pages.
     *
     * Number of slots; it bounds paging (splitCount / 4 or / 16 pages) and how many monitors
     * prepareMonitors binds.
     *
     * Upper bound for selectedPosition: with 4, valid indexes are 0 to 3.
     *
     * Tile count of the current grid; it is 4 at start and after a four-split rebuild, and 9 or 16
     * after resetSplitMode.
     */
    // 当前分屏数量
    private int splitCount = 4;

    /*
     * Runs a live-video screen that shows device channels in a single view or a 4, 9 or 16 split grid,
     * and routes taps, gestures, button clicks, picker results and rotation to that grid. Each grid
     * slot is a MonitorInfo in monitorList; selectedPosition is the index of the focused slot and
     * selectedMonitor is the monitor that most actions work on. lastViewMode holds the split now on
     * screen, and layoutMode holds the grid that a double tap returns to. controlMode, isRecording
     * and the favorite fields are state shared across handlers: they gate which controls respond and
     * which panels are shown. Channels picked in another screen come back through onActivityResult and
     * are bound into the slots, with a confirmation dialog first on one network type.
     */
    private TextView channelLabelBottom;
    private ImageView channelTypeIcon;
    private ImageView fullscreenButton;
    private TextView channelLabelTop;

    /**
     * While true, zoom, quality, ircut and split-type changes show a recording toast and stop.
     *
     * True while a recording session is active; it decides whether startRecord stops or starts.
     *
     * When true, returnToLive stops the player and the recording before it leaves the screen.
     *
     * True while the selected slot records; it blocks toggleZoom and makes stopPlay end the
     * recording first.
     */
    //记录录像状态
    private boolean isRecording = false;
    //记录数字放大状态
    /** While true, changeLayout refuses every multi-slot layout with a toast. */
    private boolean isDigitalZoom = false;
    private boolean isAudioDecoding = false;

    /**
     * Gestures on the video area: single tap focuses a slot, double tap switches between single
     * and grid view, fling is handed to handleSwipe.
     */
    private TapGestureDetector.SimpleGestureListener gestureListener = new TapGestureDetector.SimpleGestureListener() {

        @Override
        public void onLongPress(MotionEvent event) {
            super.onLongPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Runs on every tap, before the empty-slot check, so the bus is unregistered even when
            // the tap is then ignored.
            closeLandPtz();
            // An empty slot has no device id; the tap is consumed and nothing else changes.
            if (TextUtils.isEmpty(selectedMonitor.getDid())) {
                return true;
            }
            // In control mode 40, tapping another slot than selectedPosition resets the tabs and
            // returns to mode 20 before the focus moves.
            if (controlMode == 40) {
                if (selectedMonitor.getPosition() != selectedPosition) {
                    setQualityTextColor(0);
                    controlMode = 20;
                    updateLayoutForMode();
                }
            }
            // Four-split uses selectChannel; every other split, single included, uses
            // selectChannelByGrid.
            if (lastViewMode == SplitMode.FOUR) {
                selectChannel(selectedPosition);
            } else {
                selectChannelByGrid(selectedPosition);
            }

            channelLabelTop.setText("通道：" + (selectedPosition + 1));
            channelLabelBottom.setText("通道：" + (selectedPosition + 1));
            resumePlaybackIfPlaying();
            if (monitorList != null) {
                selectedMonitor.isPlaying();
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            closeLandPtz();
            if (TextUtils.isEmpty(selectedMonitor.getDid())) {
                return true;
            }

            // With digital zoom on, the double tap goes to the monitor's own gesture listener, so
            // the split does not change.
            if (isDigitalZoom) {
                selectedMonitor.monitor.gestureListener.onDoubleTap(event);
                return true;
            }

            // A monitor in PTZ mode takes the double tap without switching views.
            if (selectedMonitor.monitor.isPTZCap) {
                return true;
            }

            // From single view this opens the grid held in layoutMode, otherwise it returns to
            // single view. For example, with layoutMode NINE and lastViewMode ONE the nine grid
            // opens; with lastViewMode NINE the focused slot fills the screen. A layoutMode of ONE
            // matches no branch.
            if (layoutMode == SplitMode.FOUR) {
                if (lastViewMode == SplitMode.ONE) {
                    switchToFourView();
                } else {
                    switchToSingleView();
                }
            } else if (layoutMode == SplitMode.NINE) {
                if (lastViewMode == SplitMode.ONE) {
                    switchToNineView();
                } else {
                    switchToSingleByMode();
                }
            } else if (layoutMode == SplitMode.HEX) {
                if (lastViewMode == SplitMode.ONE) {
                    switchToHexView();
                } else {
                    switchToSingleByMode();
                }
            }
            resumePlaybackIfPlaying();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling handling is left to handleSwipe, which returns whether the event was consumed.
            return handleSwipe(e1, e2);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Intent, as when the picker is left without choosing, leaves the grid unchanged.
        if (data != null) {
            switch (requestCode) {
                // Result for one picked channel, which is bound into the focused slot.
                case REQUEST_SINGLE_CHANNEL:
                    final ChannelInfo channelInfo = (ChannelInfo) data.getExtras().get("singleInfo");
                    final String did = channelInfo.getDid();
                    final int channel = channelInfo.getChannel();
                    if (monitorList.size() > 0) {
                        // A slot that already plays the same device id and channel is closed and
                        // cleared first, so the channel never plays in two slots; only the first
                        // match is cleared.
                        for (int n = 0, size = monitorList.size(); n < size; n++) {
                            MonitorInfo info = monitorList.get(n);
                            String oldDid = info.getDid();
                            int oldChannel = info.getChannel();
                            if (oldDid != null && oldDid.equals(did) && oldChannel == channel) {
                                closeMonitor(info, true);
                                info.clear();
                                monitorList.set(n, info);
                                break;
                            }
                        }
                    }

                    // Binding any real channel by hand takes the grid out of favorite mode.
                    if (did != null && did.length() > 0 && isFavorite) {
                        setSpeedPanel(false);
                    }

                    // ask for confirmation before connecting on this network type
                    if (2 == networkHelper.getNetworkType() && !((MainActivity) activity).isLoaded) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.common_connect_network_title))
                                .setMessage(getString(R.string.common_connect_network_msg))
                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The slot index is read when the button is pressed, so it
                                        // uses selectedPosition as it is then.
                                        bindMonitor(selectedPosition, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                                        ((MainActivity) activity).isLoaded = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        bindMonitor(selectedPosition, did, channel, channelInfo.getName(), channelInfo.getNickName(), channelInfo.getChannelSize());
                    }
                    break;
                // Result for a list of channels, which replaces the whole grid.
                case REQUEST_CHANNEL_LIST:

                    // Slots already playing are reset first, by resetToFourSplit for a four layout
                    // and by resetSplitMode with layoutMode for the others.
                    if (!playingMonitors.isEmpty()) {
                        if (layoutMode == SplitMode.FOUR) {
                            resetToFourSplit(false, false);
                        } else {
                            resetSplitMode(false, layoutMode, false);
                        }
                    }
                    final List<ChannelInfo> channelInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
                    // A non-empty favoName on the first entry turns favorite mode on and records
                    // the group name; an empty one turns it off. An empty list changes neither.
                    if (channelInfos.size() > 0) {
                        String favoName = channelInfos.get(0).favoName;
                        if (favoName.length() > 0) {
                            favoriteName = favoName;
                            setSpeedPanel(true);
                        } else {
                            setSpeedPanel(false);
                        }
                    }

                    // Same one-time network confirmation as the single-channel result; cancel
                    // leaves the grid as reset above.
                    if (2 == networkHelper.getNetworkType() && !((MainActivity) activity).isLoaded) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.common_connect_network_title))
                                .setMessage(getString(R.string.common_connect_network_msg))
                                .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadChannels(channelInfos);
                                        ((MainActivity) activity).isLoaded = true;
                                    }
                                })
                                .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        loadChannels(channelInfos);
                    }
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The first switch handles the favorite and PTZ tab buttons before the rapid-click
        // throttle; the PTZ tab cases return and so never reach it.
        int id = v.getId();
        // Any click on an id for which isNotModeButton is false leaves favorite mode before the
        // click is handled.
        if (isFavorite && !isNotModeButton(id)) {
            setSpeedPanel(false);
        }
        switch (id) {
            case R.id.land_ll_favo:
            case R.id.ll_port_favo:
                // In favorite mode the button offers to delete this favorite's lines from the
                // favorites file, refresh the list and leave favorite mode; otherwise it opens the
                // dialog to save a new one.
                if (isFavorite) {
                    new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.device_mycollect_cancel_collect))
                            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String data = cachedToken + "&" + favoriteName + "&";
                                    RecordFileWriter.removeLinesWithPrefix(activity, RecordFileWriter.favoriteFile, data);
                                    loadFavoriteChannels();
                                    setSpeedPanel(false);
                                }
                            })
                            .setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    showFavoriteDialog("");
                }
                break;
            // Each PTZ tab button checks one checkbox: if that checkbox is selected, tab 4 is
            // chosen instead of the button's own tab index.
            case R.id.ptz_focus:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (checkPtzPan.isSelected()) {
                    selectTab(4);
                } else {
                    selectTab(3);
                }
                return;
            case R.id.ptz_zoom:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (checkPtzTilt.isSelected()) {
                    selectTab(4);
                } else {
                    selectTab(2);
                }
                return;
            case R.id.ptz_auto:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (checkPtzPanel.isSelected()) {
                    selectTab(4);
                } else {
                    selectTab(1);
                }
                return;
            // Landscape PTZ buttons follow the same rule through selectLandPtzTab.
            case R.id.land_ptz_focal_length:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (checkPtzPreset.isSelected()) {
                    selectLandPtzTab(4);
                } else {
                    selectLandPtzTab(2);
                }
                return;
            case R.id.land_ptz_focus:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (checkPtzFocus.isSelected()) {
                    selectLandPtzTab(4);
                } else {
                    selectLandPtzTab(3);
                }
                return;
            case R.id.land_ptz_auto:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (checkPtzZoom.isSelected()) {
                    selectLandPtzTab(4);
                } else {
                    selectLandPtzTab(1);
                }
                return;
        }
        // Every control in the second switch is subject to ClickThrottle, so rapid repeat clicks
        // are dropped.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (id) {
            case R.id.iv_left_back:
            case R.id.land_iv_back:
                isActive = false;
                // Back is passed on as a back key press with a null event, so the activity's own
                // onKeyDown handles leaving.
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;

            // Each split button switches only when that split is not already on screen.
            case R.id.land_btn_split_1:
                if (lastViewMode != SplitMode.ONE) {
                    changeLayout(SplitMode.ONE);
                }
                break;

            case R.id.land_btn_split_16:
                if (lastViewMode != SplitMode.HEX) {
                    changeLayout(SplitMode.HEX);
                }
                break;

            case R.id.land_btn_split_4:
                if (lastViewMode != SplitMode.FOUR) {
                    changeLayout(SplitMode.FOUR);
                }
                break;

            case R.id.land_btn_split_9:
                if (lastViewMode != SplitMode.NINE) {
                    changeLayout(SplitMode.NINE);
                }
                break;

            // Digital zoom needs a playing slot and is refused during recording.
            case R.id.land_ll_zoom_out:
            case R.id.ll_zoom_out:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (isRecording) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                toggleDigitalZoom();
                break;
            case R.id.rl:
                // A tap on the video area is ignored while the center panel or bottom row is
                // visible (0 is View.VISIBLE).
                if (centerControlPanel.getVisibility() == 0 || bottomRow.getVisibility() == 0) {
                    return;
                }
                closePtz();
                // In control mode 30 a tap leaves PTZ: panels are hidden, flags cleared and mode
                // set back to 20. A multi-channel device also goes back to its layoutMode grid; a
                // single-channel one keeps single view.
                if (controlMode == 30) {

                    hideTabPanels();
                    this.isPtzActive = false;
                    this.controlMode = 20;
                    selectedMonitor.monitor.isPTZCap = false;
                    if (selectedMonitor.getChannelSize() > 1) {
                        if (layoutMode == SplitMode.FOUR) {
                            switchToFourView();
                        } else if (layoutMode == SplitMode.NINE) {
                            switchToNineView();
                        } else if (layoutMode == SplitMode.HEX) {
                            switchToHexView();
                        }
                    }

                    updateLayoutForMode();
                }

                break;

            case R.id.rl_ptz:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                // PTZ needs the device to grant permission "4"; without it the click does nothing.
                if (!currentDevice.isSupporPermission("4")) {
                    return;
                }
                toggleControlMode();
                break;

            case R.id.land_rl_quality:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (isRecording) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                // The landscape quality button first shows the mode-change layout, hides the ircut
                // popup and grid, then falls into the portrait case.
                landModeChangeLayout.setVisibility(View.VISIBLE);
                ircutPopupPanel.setVisibility(View.GONE);
                gridLayout.setVisibility(View.GONE);
                // fall through
            case R.id.rl_quality:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                toggleZoom(monitorList.get(selectedPosition));
                break;

            case R.id.land_rl_ircut:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (isRecording) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                landModeChangeLayout.setVisibility(View.VISIBLE);
                ircutPopupPanel.setVisibility(View.GONE);
                gridLayout.setVisibility(View.GONE);
                // fall through
            case R.id.rl_ircut:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                String did = monitorList.get(selectedPosition).getDid();
                // Devices whose id starts with the prefix "p6s---" do not support this and only
                // get a toast.
                if (did.startsWith("p6s---")) {
                    ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                    return;
                }

                DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(did);
                // A single-channel device without double ircut is refused; a device missing from
                // FList gives null here and is still passed to toggleLightFilling.
                if (null != deviceInfo && deviceInfo.getChannelSize() == 1 && !deviceInfo.isDoubleIrcut) {
                    ToastUtil.showToast(activity, getString(R.string.mirror_toast_unsupport));
                    return;
                }
                toggleLightFilling(monitorList.get(selectedPosition), deviceInfo);
                break;

            case R.id.img_collect:
            case R.id.img_collect_land://收藏
                // A device already collected gets the cancel dialog; otherwise collect is toggled
                // and both collect icons are refreshed.
                if (isCurrentDeviceCollected()) {
                    showCancelCollectDialog();
                    return;
                }

                toggleCollect();
                refreshCollectIcon();

                break;

            case R.id.rl_capture:
            case R.id.land_rl_capture:
                // A snapshot needs video support, a playing slot and a decoded frame; with no YUV
                // frame yet, nothing is saved and no toast is shown.
                closePtz();

                if (!hasVideo()) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_no_support));
                    return;
                }
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (selectedMonitor.monitor.m_yuvDatas != null) {
                    // The last YUV frame is turned into a bitmap with the monitor's width and
                    // height, then saved under its device id, slot index and nickname.
                    saveSnapshotWithToast(activity, selectedMonitor.getDid(), selectedPosition,
                            Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                            selectedMonitor.getNickName());
                }
                break;

            case R.id.rl_record:
            case R.id.land_rl_record:
                closePtz();
                if (!hasVideo()) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_no_support));
                    return;
                }
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (!isStreamOpened) {
                    return;
                }
                // Clicks within 3000 ms of the last accepted one are dropped. With lastTouchTime
                // 10000, a click at 11500 gives 1500 and is ignored; one at 13200 gives 3200,
                // records, and stores 13200. The first click compares with 0, so it always passes.
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - lastTouchTime;
                if (timeDiff > 0 && timeDiff < 3000) {
                    return;
                }
                lastTouchTime = currentTime;
                startRecord();
                break;

            case R.id.rl_sound://点击声音
            case R.id.land_rl_sound:
                // Audio needs video support, an audio-capable device and a playing slot; the
                // current decoding state is passed so toggleAudio can flip it.
                closePtz();
                if (!hasVideo()) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_no_support));
                    return;
                }
                if(!currentDevice.isAudio()) {
                    ToastUtil.showToast(getActivity(), getResources().getString(R.string.str63));
                    return;
                }
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                toggleAudio(isAudioDecoding);
                break;

            // The back-panel buttons have no body of their own and fall through into the playback
            // case.
            case R.id.ll_port_back:
            case R.id.land_ll_back:

            case R.id.rl_playback:
            case R.id.land_rl_playback:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                // IPC devices are refused with a toast; other devices return to live through
                // returnToLive().
                if (currentDevice.isIPC()) {
                    ToastUtil.showToast(getContext(), getString(R.string.mirror_toast_unsupport));
                    return;
                }
                returnToLive();
                break;

            case R.id.rl_channelType:
                if (isRecording) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                closePtz();
                // Each press moves to the next split, ONE to FOUR to NINE to HEX and back to ONE,
                // and sets both split icons to match.
                if (lastViewMode == SplitMode.ONE) {
                    changeLayout(SplitMode.FOUR);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_4));
                } else if (lastViewMode == SplitMode.FOUR) {
                    changeLayout(SplitMode.NINE);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_9));
                } else if (lastViewMode == SplitMode.NINE) {
                    changeLayout(SplitMode.HEX);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_16));
                } else if (lastViewMode == SplitMode.HEX) {
                    changeLayout(SplitMode.ONE);
                    channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                    fullscreenButton.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                }
                break;

            case R.id.rl_orientation:
                ((MainActivity) getActivity()).toggleOrientation();
                isActive = true;
                if (!isPaused) {
                    isPaused = true;
                    isAutoPlay = false;
                } else {
                    isPaused = false;
                    allowPortrait = false;
                }
                break;

            // Landscape PTZ uses the same playing and permission "4" checks, then toggles the
            // second PTZ panel.
            case R.id.land_rl_ptz:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (!currentDevice.isSupporPermission("4")) {
                    return;
                }
                toggleSecondaryPtz();
                break;

            case R.id.land_rl_channelType:
                if (isRecording) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
                    return;
                }
                // Forces control mode 20 before showing the split-type chooser, so any other
                // mode's layout is dropped first.
                controlMode = 20;
                updateLayoutForMode();
                landModeChangeLayout.setVisibility(View.VISIBLE);
                ircutPopupPanel.setVisibility(View.GONE);
                gridLayout.setVisibility(View.GONE);
                channelTypeLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.tv_quality_mid:
            case R.id.land_tv_quality_mid:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                // Quality buttons do nothing when the monitor already has that value (1, 6 or 5).
                // Otherwise they change quality, set both quality icons, hide extraLayout and post
                // handler message 130.
                if (selectedMonitor.getQuality() == 1) {
                    return;
                }
                changeQuality(1);
                landQualityIcon.setBackgroundResource(R.drawable.quality_distinct);
                landQualityIcon2.setBackgroundResource(R.drawable.quality_distinct);
                extraLayout.setVisibility(View.GONE);
                closePtz();
                messageHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
                break;

            case R.id.tv_quality_high:
            case R.id.land_tv_quality_high:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (selectedMonitor.getQuality() == 6) {
                    return;
                }
                // Only the highest setting also highlights tab 6 and calls lowerHighestQuality()
                // before changeQuality(6).
                highlightTab(6);
                lowerHighestQuality();
                changeQuality(6);
                landQualityIcon.setBackgroundResource(R.drawable.quality_hd);
                landQualityIcon2.setBackgroundResource(R.drawable.quality_hd);
                extraLayout.setVisibility(View.GONE);
                closePtz();
                messageHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
                break;

            case R.id.tv_quality_low:
            case R.id.land_tv_quality_low:
                if (!isPlayingOnline(selectedPosition)) {
                    return;
                }
                if (selectedMonitor.getQuality() == 5) {
                    return;
                }
                changeQuality(5);
                landQualityIcon.setBackgroundResource(R.drawable.quality_smooth);
                landQualityIcon2.setBackgroundResource(R.drawable.quality_smooth);
                extraLayout.setVisibility(View.GONE);
                closePtz();
                messageHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
                break;

            case R.id.tv_ircut_normal:
            case R.id.land_tv_ircut_normal:
                // Keeps the previous mode in currentUrl, then writes the new mode string,
                // highlights its tab (0, 1 or 2) and sends the config.
                ircutConfig.Mode = (currentUrl = ircutConfig.Mode);
                ircutConfig.Mode = "PowerSaving";
                setQualityTextColor(0);
                sendIrcutConfig();

                break;

            case R.id.tv_ircut_color:
            case R.id.land_tv_ircut_color:
                ircutConfig.Mode = (currentUrl = ircutConfig.Mode);
                ircutConfig.Mode = "Warning";
                setQualityTextColor(1);
                sendIrcutConfig();
                break;

            case R.id.tv_ircut_intelli:
            case R.id.land_tv_ircut_intelli:

                ircutConfig.Mode = (currentUrl = ircutConfig.Mode);
                ircutConfig.Mode = "AlwayLight";
                setQualityTextColor(2);
                sendIrcutConfig();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A hidden fragment ignores rotation and does not send message 14000.
        if (isHidden) return;
        // Orientation 2 is Configuration.ORIENTATION_LANDSCAPE and 1 is ORIENTATION_PORTRAIT. A
        // four layout uses the plain full-screen methods, and every other layoutMode uses the
        // NineFirst ones.
        if (newConfig.orientation == 2) {
            if (layoutMode == SplitMode.FOUR) {
                enterFullScreen();
            } else {
                enterFullScreenNineFirst();
            }
        } else if (newConfig.orientation == 1) {
            if (layoutMode == SplitMode.FOUR) {
                exitFullScreen();
            } else {
                exitFullScreenNineFirst();
            }
        }
        // Sent after any orientation value, including one that matched neither branch above.
        messageHandler.sendEmptyMessage(MSG_RESIZE_CONTAINER);
    }

    /*
     * Shows live video from several device channels in a grid of 1, 4, 9 or 16 cells, keeping one
     * MonitorInfo per cell in monitorList and attaching a Monitor view from MonitorView to each cell.
     * The apply*Layout methods rebuild the grid from the current monitorList, trimmed to the size of
     * allMonitors. The restore*Layout methods instead append newMonitorInfos. Both kinds pad the list
     * with empty placeholder cells up to a whole number of pages and set splitCount and layoutMode.
     * Hiding the fragment snapshots the cells into FList and SharedPreferences and stops the offline
     * poller; showing it rebuilds from FList's live-view list, restarts the 20-second reconnect loop
     * and reapplies orientation and channel labels. Recording results arrive through a native
     * AVMediaPlayer callback and are handled on the UI thread.
     */
    private LinearLayout splitButtonRow;
    /**
     * Captured on hide from lastViewMode == ONE, so that showing again can restore single view for
     * a pushed channel.
     */
    private boolean wasSingleView = false;    // 隐藏前是否为单画面模式

    /**
     * Drives offlineChecker. The loop is posted when the fragment is shown and removed on hide and
     * on destroy.
     */
    final Handler pollHandler = new Handler();
    // 每20秒检查一次离线通道
    // Periodically retries the playing channels that went offline
    Runnable offlineChecker = new Runnable() {
        @Override
        public void run() {
            // Reads playingMonitors directly, so the loop must be stopped before onDestroy sets
            // that list to null.
            // Relies on playingMonitors having been created in initData; every entry still flagged
            // offline is handed to addLoading.
            for (MonitorInfo info : LiveViewFragment.this.playingMonitors) {
                if (info.isOffLine) {
                    LiveViewFragment.this.addLoading(info);
                }
            }
            // Re-posts itself after each pass. The loop therefore repeats until removeCallbacks is
            // called with this runnable.
            // Reposting here makes the check repeat every 20000 ms; initData makes the first post
            // with the same delay.
            LiveViewFragment.this.pollHandler.postDelayed(this, 20000L);
        }
    };
    private boolean optionEnabled = false;
    /**
     * Holds -1 until initMediaPlayer creates a native player. Recording callbacks pass their own
     * handle to releasePlayer.
     *
     * AVMediaPlayer handle used by every recording callback. startRecord resets it to -1 before
     * registering the callbacks, so callbacks use whatever value it holds when they fire.
     *
     * -1 means no player is held; releasePlayer restores -1 when it releases the held handle.
     */
    //录制相关
    // ==================== 录像状态 ====================
    private long playerHandle = -1L;
    
    /**
     * 重写销毁生命周期函数
     */
    @Override
    public void onDestroy() {
        // Stops the reconnect loop first, because the lists it walks are set to null further down.
        pollHandler.removeCallbacks(offlineChecker);
        orientationListener.disable();
        // 取消广播注册（停止接收其他事件广播）
        if (deviceReceiver != null) {
            getActivity().unregisterReceiver(deviceReceiver);
        }
        // An active recording is stopped before the streams it depends on are closed.
        if (isRecording) {
            stopPlayback();
        }

        // 注销监听并关闭所有视频流
        if (playingMonitors != null && playingMonitors.size() > 0) {
            // For each open channel, the listener is unregistered before the stream is closed, so
            // no frames are delivered to a listener whose stream is being torn down.
            for (MonitorInfo media : playingMonitors) {
                DevicesManage.getInstance().unregAVListener(media.getDid(), media.getChannel(), media.monitor);
                DevicesManage.getInstance().closeVideoStream(media.getDid(), Integer.toString(media.getChannel()));
            }
        }
        // 取消定时器
        if (refreshTimer != null) {
            // Cancelling a Timer ends its thread; clearing the reference keeps a second destroy
            // pass from cancelling it again.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // 帮助进行垃圾回收
        monitorList = null;
        allMonitors = null;
        playingMonitors = null;
        cachedMonitors = null;
        pendingMonitors = null;
        offPageMonitors = null;
        // 清除handler的所有callback和messages
        messageHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Override
    public void updateMoreYUVFrame(String devId, int channelId, byte[] yuvDatas, int width, int height, int codeRate, String isAudioAbandon) {
        LogUtil.logDebug("vcLog_ffmpeg_",
                "==== updateMoreYUVFrame ====" + "\ndid:" + devId + "\nchannel:" + channelId + "\nyuvDatas:" + yuvDatas.length + "\nwidth:" + width + "\nheight:" + height + "\ncodeRate:" + codeRate + "\nkey:" + isAudioAbandon);
    }
    
    /**
     * Fragment 显示或者隐藏都会被调用
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.logDebug("vcLog", "live onHiddenChanged isHidden:" + hidden);
        // onPause and the receivers read this to decide whether to act; it is set before the
        // shown branch's early returns.
        this.isHidden = hidden;
        // Hidden branch: stop polling and orientation tracking, snapshot every cell into FList,
        // persist the snapshot, then reset the layout and drop pending work.
        if (hidden) {
            pollHandler.removeCallbacks(offlineChecker);
            orientationListener.disable();
            // Clears FList first so the snapshot replaces the previous one instead of adding to
            // it.
            FList.getInstance().clearLiveViews();
            // Skipped when nothing is playing. In that case nothing is saved and the earlier
            // preference values stay as they were.
            if (playingMonitors.size() > 0) {
                // 遍历监控列表，记录各通道的播放信息
                for (MonitorInfo info : monitorList) {
                    if (info.isPlaying()) {
                        FList.getInstance().addLiveViewData(new ChannelInfo(info.getDid(), info.getChannel(), false, info.getName(), info.getNickName(), info.getChannelSize(), true));
                    } else {
                        if (!TextUtils.isEmpty(info.getDid())) {
                            FList.getInstance().addLiveViewData(new ChannelInfo(info.getDid(), info.getChannel(), false, info.getName(), info.getNickName(), info.getChannelSize(), false));
                        }
                    }
                }   
                // 记录当前选中的通道
                lastPlayPosition = selectedPosition;
                // 如果播放信息大于0的话，则将信息保存。
                if (FList.getInstance().getLiveViewsSize() > 0) {
                    // Serializes the snapshot under "lastPlayInformation" together with the grid
                    // size. commit writes synchronously, so the data is on disk before the
                    // fragment goes away.
                    String playInfos = PreferenceListStore.serializeChannels(FList.getInstance().getLiveViewLists());
                    if (playInfos != null) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("lastPlayInformation", playInfos);
                        editor.putInt("lastPlayInitMode", layoutMode == SplitMode.FOUR ? 4 : layoutMode == SplitMode.NINE ? 9 : 16);
                        editor.commit();
                    }
                }
            }
            // Read here, while lastViewMode still holds the mode that was on screen.
            wasSingleView = lastViewMode == SplitMode.ONE;
            // 调整全屏时的布局
            if (SplitMode.FOUR == layoutMode) {
                resetToFourSplit(true, false);
            } else {
                resetSplitMode(true, layoutMode, false);
            }
            // A flags value of 0 under the FLAG_KEEP_SCREEN_ON mask clears that flag, so the
            // screen may turn off while this view is hidden.
            activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Records whether the screen is currently landscape. The show branch sets it back to
            // false.
            isLightFillingOn = isLandscape();
            if (!loadingPositions.isEmpty()) {
                loadingPositions.clear();
            }
            // Drops any pending messages so that queued UI work does not run against a hidden
            // view.
            this.messageHandler.removeCallbacksAndMessages(null);
        } else {
            // 定时检查离线通道
            pollHandler.postDelayed(offlineChecker, 20000L);

            // With no saved live views there is nothing to display. A back key press is simulated
            // and the rest of the show setup is skipped.
            if (FList.getInstance().getLiveViewLists() == null || FList.getInstance().getLiveViewLists().size() == 0) {
                getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
                return;
            }

            AppHelper.keepScreenOn(activity);

            // 获取 liveViewLists 列表中获取第一个 ChannelInfo 对象的设备 ID，然后调用 getDeviceInfoById 方法获取设备信息，并将其赋值给 currentDevice 变量。
            currentDevice = FList.getInstance().getDeviceInfoById(FList.getInstance().getLiveViewLists().get(0).getDid());
            // 监听手机当前屏幕方向
            orientationListener.enable();

            ((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);
            // "favo_name" is a one-shot preference. "NONE" hides the speed panel, and any other
            // non-empty value shows it and becomes favoriteName. The key is removed in both cases.
            // An empty value matches neither branch and is left in place.
            String cameraName = prefs.getString("favo_name", null);
            if (cameraName != null && cameraName.equals("NONE")) {
                setSpeedPanel(false);
                prefs.edit().remove("favo_name").commit();
            } else if (cameraName != null && cameraName.length() > 0) {
                setSpeedPanel(true);
                favoriteName = cameraName;
                prefs.edit().remove("favo_name").commit();
            }
            // 检查是否处于直播页面
            if (((MainActivity) activity).currentPage == 2) {
                loadLiveViews();
            }

            isLightFillingOn = false;
            // The collected device list is re-read from user preferences on every show, so edits
            // made elsewhere take effect.
            collectDevList = loadCollectDevList();
            refreshCollectIcon();

            // When jumpToCollectedDevice does not take over, the layout leaves full screen in a
            // way that matches the current mode, and message 14000 is queued.
            if (!jumpToCollectedDevice()) {
                if (layoutMode == SplitMode.FOUR) {
                    exitFullScreen();
                } else {
                    exitFullScreenNineFirst();
                }
                messageHandler.sendEmptyMessage(MSG_RESIZE_CONTAINER);
            }
            // 定位到回放页指定的通道
            if (PlayBackFragment.gotoLive) {
                PlayBackFragment.gotoLive = false;
                if (!TextUtils.isEmpty(PlayBackFragment.liveDid)) {
                    for (MonitorInfo media2 : playingMonitors) {
                        if (PlayBackFragment.liveDid.equals(media2.getDid()) && PlayBackFragment.liveChannel == media2.getChannel()) {
                            selectedPosition = media2.getPosition();
                            selectedMonitor = monitorList.get(selectedPosition);
                            if (wasSingleView) {
                                changeLayout(SplitMode.ONE);
                                channelTypeIcon.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                                collectIcon2.setBackground(getResources().getDrawable(R.drawable.liveview_split_1));
                            } else if (lastViewMode == SplitMode.FOUR) {
                                switchToFourView();
                            } else if (lastViewMode == SplitMode.NINE) {
                                switchToNineView();
                            } else {
                                switchToHexView();
                            }
                            break;
                        }
                    }
                    // liveDid is cleared only when it was non-empty.
                    PlayBackFragment.liveDid = null;
                }
            }
            // Without a selected cell or a device, the title, status request and orientation setup
            // are all skipped.
            if (selectedMonitor == null) {
                return;
            }
            if (currentDevice == null) {
                return;
            }

            titleText.setText(currentDevice.getNickName());
            // Runs only after the null checks above, because requestDeviceStatus reads
            // currentDevice without a check.
            requestDeviceStatus();
            updateDeviceControls();
            
            // Landscape enters full screen and locks orientation value 0 (landscape); otherwise
            // full screen is left and orientation 1 (portrait) is locked.
            if (isLandscape()) {
                enterFullScreen();
                ((MainActivity) getActivity()).setRequestedOrientation(0);
            } else {
                exitFullScreen();
                ((MainActivity) getActivity()).setRequestedOrientation(1);
            }
            // Shows the 1-based channel number in both labels. For example, selectedPosition = 2 is
            // shown as channel 3.
            channelLabelTop.setText("通道：" + (selectedPosition + 1));
            channelLabelBottom.setText("通道：" + (selectedPosition + 1));
            handleEventChannel();
        }
    }
    
    // Fragment 被暂停且可见时停止所有视频播放
    @Override
    public void onPause() {  
        LogUtil.logDebug("vcLog", "live onPause() isHidden:" + isHidden);
        // Playback is stopped only while the fragment is visible.
        if (!isHidden) {
            stopAllPlayback();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {  
        super.onResume();
        // Only acts when MainActivity's current page is 2. A set isLoaded suppresses exactly one
        // refresh.
        if (((MainActivity) activity).currentPage == 2) {
            if (isLoaded) {
                isLoaded = false;
                return;
            }
            restartPlayingMonitors();
        }
    }

    private void restoreViewFromCache() {
        try {
            LiveViewDataInfo cachedLiveViewData = LiveViewCache.getLiveViewData();
            if (cachedLiveViewData != null) {
                LogUtil.logDebug("vcLog", "onresum lastPlayInitMode:" + cachedLiveViewData.getViewMode());
                // Maps the cached grid size to a layout. Values other than 4, 9, 16 and 1 leave
                // the layout unchanged.
                switch (cachedLiveViewData.getViewMode()) {
                    case 4:
                        switchToFourView();
                        break;
                    case 9:
                        switchToNineView();
                        break;
                    case 16:
                        switchToHexView();
                        break;
                    case 1:
                        switchToSingleView();
                        break;
                }
            }
        } catch (Exception e2) {
        }
    }
    
    /**
     * 从文件中读取收藏的通道列表
     */
    private void loadFavoriteChannels() {
        // Each line of the favorites file is split on '&'. A line is used only if it has more than
        // two fields and its first field equals cachedToken. The second field is added once. For
        // example, with cachedToken "abc", the line "abc&3&x" adds "3", while "abc&3" is skipped.
        favoriteChannels.clear();
        String content = RecordFileWriter.readAll(getActivity(), RecordFileWriter.favoriteFile);
        String[] lines = content.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.split("&").length > 2) {
                if (cachedToken.equals(line.split("&")[0])) {
                    String channel = line.split("&")[1];
                    if (!favoriteChannels.contains(channel)) {
                        favoriteChannels.add(channel);
                    }
                }
            }
        }
    }
    
    /**
     * Never returns null. An empty stored string or a null parse result both produce an empty
     * list.
     */
    private List<CollectDevListInfo> loadCollectDevList() {
        List<CollectDevListInfo> dataList = new ArrayList<>();// 初始化数据列表
        String jsonArray = UserPreferences.getInstance().getScopedString("str_data_collect_dev_info");
        if (!TextUtils.isEmpty(jsonArray)) {
            List<CollectDevListInfo> userList = JsonUtil.fromJson(jsonArray, new TypeToken<List<CollectDevListInfo>>() {
            }.getType());
            if (userList == null) {
                userList = new ArrayList<>();
            }
            dataList = userList;
        }
        return dataList;
    }

    /**
     * Reads the system dimen "navigation_bar_height" from the android package. If the identifier
     * cannot be found, getDimensionPixelSize throws Resources.NotFoundException.
     */
    private int getNavigationBarHeight() {
        Resources resources = activity.getResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
    }
    
    // 请求设备状态
    private void requestDeviceStatus() {
        // 获取图像质量信息
        DevicesManage.getInstance().getDeviceImageQuality(currentDevice.getDid(), "0");
        // 发送 CMD902 命令获取设备状态
        DevicesManage.getInstance().cmd902(currentDevice.getDid(),
                "GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n",
                "GET /ISAPI/ContentMgmt/InputProxy/channels/status\r\n\r\n");
    }

    /**
     * Rebuilds the 4-cell grid from the current monitorList. Trailing entries beyond
     * allMonitors.size() are removed first, so earlier placeholders are dropped before the list is
     * padded again.
     */
    private void applyFourLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int allMonitorSize = allMonitors.size();
        while (allMonitorSize < monitorList.size() && monitorList.size() != allMonitorSize) {
            monitorList.remove(allMonitorSize);
        }
        int monitorSize = monitorList.size();
        int currentPosition = 0;
        int i = 0;
        if (monitorSize == 0) {
            splitCount = 4;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // Rounds up to whole pages of four. For example, 6 cells give (1 + 1) * 4 = 8, and
            // placeholders fill positions 6 and 7. An empty list becomes one page of four
            // placeholders.
            splitCount = (monitorSize / 4 + (monitorSize % 4 == 0 ? 0 : 1)) * 4;
            int position = monitorSize;
            while (position < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", position));
                position++;
            }
        }
        List<Monitor> newMonitors = monitorView.createFourMonitor(monitorContainer, monitorList, selectedPosition, splitCount);
        // Monitor views are attached only when MonitorView returns one per cell. Otherwise the
        // cells keep their previous monitor references.
        if (newMonitors.size() == monitorList.size()) {
            while (currentPosition < splitCount) {
                monitorList.get(currentPosition).monitor = newMonitors.get(currentPosition);
                currentPosition++;
            }
        }
        setMonitorTouchListeners(newMonitors);
        // Unlike restoreFourLayout, this leaves lastViewMode and updateSplitMode untouched.
        layoutMode = SplitMode.FOUR;
    }
    /**
     * Creates the native player and registers its callback. Only on_record_status acts; every
     * other callback is ignored.
     */
    private void initMediaPlayer() {
        playerHandle = AVMediaPlayer.create();
        AVMediaPlayer.SetMsgCB(playerHandle, new AVMPCallback() {
            @Override
            public void on_video_data(long obj, byte[] buf, long pts, int length) {
            }

            @Override
            public void on_stream_end(long obj) {
            }

            @Override
            public void on_audio_data(long obj, byte[] buf, long pts, int length) {
            }

            @Override
            public void on_audio_media(long obj, int audio_info, int chan_cnt, int samp_rate, int aud_info, byte[] unused) {
            }

            @Override
            public void on_audio_reset(long obj, int audio_info, int chan_cnt, int samp_rate, int aud_info) {
            }

            @Override
            public void on_audio_decode(long obj, byte[][] bufs, int count, long pts, int format) {
            }

            @Override
            public void on_video_media(long obj, int video_info, int width, int height, int pix_info, byte[] audio_info) {
            }

            @Override
            public void on_video_reset(long obj, int video_info, int width, int height, int pix_info) {
            }

            @Override
            public void on_video_decode(long obj, byte[][] bufs, int length, long pts, int format) {
            }

            @Override
            public void on_decode_end(long obj, int status) {
            }

            @Override
            public void on_status_changed(long obj, String msg, int is_alive) {
            }

            @Override
            public void on_snapshot(long obj, byte[] jpeg_addr, int length) {
            }

            @Override
            public void on_record_status(final long obj, final String status, final int result) {
                // Toasts and recording state changes are run on the UI thread.
                LiveViewFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (status) {
                            // An "opened" result below zero means the recording did not start. -4
                            // shows the rec_time_not_enough message and any other negative value
                            // shows rec_fail. The recording is then stopped and the player
                            // released. A non-negative "opened" result does nothing.
                            case "opened":
                                // 录像开启失败
                                if (result < 0) {
                                    if (result == -4) {
                                        ToastUtil.showToast(LiveViewFragment.this.getContext(),
                                                LiveViewFragment.this.getString(R.string.device_liveview_rec_time_not_enough));
                                    } else {
                                        ToastUtil.showToast(LiveViewFragment.this.getContext(),
                                                LiveViewFragment.this.getString(R.string.device_liveview_rec_fail));
                                    }
                                    LiveViewFragment.this.stopRecording(false);
                                    LiveViewFragment.this.releasePlayer(obj);
                                }
                                break;
                            // A non-negative "closed" result shows the done message: 1000 and 1001
                            // select the video-change and audio-change variants. The temp video is
                            // then moved under pendingDeviceId and a media scan is started.
                            // Negative results toast an error. In every case the record is stopped
                            // through the device manager and locally, and the player is released.
                            case "closed":
                                if (result >= 0) {
                                    String message = LiveViewFragment.this.getString(R.string.device_liveview_rec_done);
                                    if (result == 1000) {
                                        message = LiveViewFragment.this.getString(R.string.device_liveview_rec_done_by_video_change);
                                    } else if (result == 1001) {
                                        message = LiveViewFragment.this.getString(R.string.device_liveview_rec_done_by_audio_change);
                                    }
                                    ToastUtil.showToast(LiveViewFragment.this.activity, message);
                                    DownloadStopper.moveRecordFile(StoragePaths.getInstance().getTempVideoPath(),
                                            LiveViewFragment.this.pendingDeviceId);
                                    new MediaScanner(LiveViewFragment.this.getContext(),
                                            LiveViewFragment.this.pendingDeviceId);
                                } else if (result == -4) {
                                    ToastUtil.showToast(LiveViewFragment.this.getContext(),
                                            LiveViewFragment.this.getString(R.string.device_liveview_rec_time_not_enough));
                                } else {
                                    ToastUtil.showToast(LiveViewFragment.this.getContext(),
                                            LiveViewFragment.this.getString(R.string.device_liveview_rec_fail));
                                }
                                DevicesManage.getInstance().stopRecordByCallback();
                                LiveViewFragment.this.stopRecording(false);
                                LiveViewFragment.this.releasePlayer(obj);
                                break;
                            default:
                                break;
                        }
                        LogUtil.logDebug("vcLog_ffmpeg_",
                                " \n======== on_record_status ======== \nstatus_name:" + status + "\nresult:" + result);
                    }
                });
            }

        });

        // Moves audio from the cell at lastPosition to the selected cell; selectedMonitor must be
        // set at this point. lastPosition stays -1 until audio is first opened, as when
        // reloadChannels built the grid.
        if (this.lastPosition >= 0 && this.lastPosition < monitorList.size()) {
            DevicesManage.getInstance().closeAudioStream(monitorList.get(this.lastPosition).getDid(),
                    Integer.toString(monitorList.get(this.lastPosition).getChannel()));
        }
        isAudioOn = true;
        DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
        this.lastPosition = selectedPosition;
    }
    
    /**
     * Builds the 4-cell grid from newMonitorInfos. Nothing here clears monitorList, so the new
     * entries are appended after whatever it already holds.
     */
    private void restoreFourLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int newMonitorInfosSize = newMonitorInfos.size();
        int i = 0;
        if (newMonitorInfosSize == 0) {
            splitCount = 4;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // For example, 6 entries give splitCount 8, and positions 6 and 7 get placeholders.
            splitCount = (newMonitorInfosSize / 4 + (newMonitorInfosSize % 4 == 0 ? 0 : 1)) * 4;
            monitorList.addAll(newMonitorInfos);
            for (int position = newMonitorInfosSize; position < splitCount; position++) {
                monitorList.add(new MonitorInfo("", -1, "", position));
            }
        }
        List<Monitor> newMonitors = monitorView.createFourMonitor(monitorContainer, monitorList, selectedPosition, splitCount);
        // The same Monitor object is given to both monitorList and allMonitors for each index that
        // allMonitors has, so both lists refer to the same view.
        if (newMonitors.size() == monitorList.size()) {
            int allMonitorsSize = allMonitors.size();
            for (int index = 0; index < splitCount; index++) {
                monitorList.get(index).monitor = newMonitors.get(index);
                if (index < allMonitorsSize) {
                    allMonitors.get(index).monitor = newMonitors.get(index);
                }
            }
        }
        setMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.FOUR;
        // updateSplitMode runs only when the mode actually changes.
        if (lastViewMode != layoutMode) {
            lastViewMode = layoutMode;
            updateSplitMode(layoutMode);
        }
    }
    
    /**
     * Same as restoreFourLayout, but with pages of 16 cells built by createHexMonitor.
     */
    private void restoreHexLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int newMonitorInfosSize = newMonitorInfos.size();
        int i = 0;
        if (newMonitorInfosSize == 0) {
            splitCount = 16;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // For example, 17 entries give (1 + 1) * 16 = 32 cells. Positions 17 through 31 become
            // placeholders in the loop below.
            splitCount = (newMonitorInfosSize / 16 + (newMonitorInfosSize % 16 == 0 ? 0 : 1)) * 16;
            monitorList.addAll(newMonitorInfos);
            for (int position = 0; position < splitCount; position++) {
                if (newMonitorInfosSize <= position) {
                    monitorList.add(new MonitorInfo("", -1, "", position));
                }
            }
        }
        List<Monitor> newMonitors = monitorView.createHexMonitor(monitorContainer, monitorList, selectedPosition, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            for (int index = 0; index < splitCount; index++) {
                monitorList.get(index).monitor = newMonitors.get(index);
            }
            int allMonitorsSize = allMonitors.size();
            // newMonitors is indexed by allMonitors positions, so allMonitors must not hold more
            // entries than cells were created.
            for (int index = 0; index < allMonitorsSize; index++) {
                allMonitors.get(index).monitor = newMonitors.get(index);
            }
        }
        setMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.HEX;
        if (lastViewMode != layoutMode) {
            lastViewMode = layoutMode;
            updateSplitMode(layoutMode);
        }
    }
    
    /**
     * Same as applyFourLayout, but with pages of 16. For example, 10 cells are padded to 16.
     */
    private void applyHexLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int allMonitorSize = allMonitors.size();
        while (allMonitorSize < monitorList.size() && monitorList.size() != allMonitorSize) {
            monitorList.remove(allMonitorSize);
        }
        int monitorSize = monitorList.size();
        int currentPosition = 0;
        int i = 0;
        if (monitorSize == 0) {
            splitCount = 16;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            splitCount = (monitorSize / 16 + (monitorSize % 16 == 0 ? 0 : 1)) * 16;
            int position = monitorSize;
            while (position < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", position));
                position++;
            }
        }
        List<Monitor> newMonitors = monitorView.createHexMonitor(monitorContainer, monitorList, selectedPosition, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            while (currentPosition < splitCount) {
                monitorList.get(currentPosition).monitor = newMonitors.get(currentPosition);
                currentPosition++;
            }
        }
        setMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.HEX;
    }

    /**
     * Same as restoreFourLayout, but with pages of 9 built by createNineMonitor.
     */
    private void restoreNineLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int newMonitorInfosSize = newMonitorInfos.size();
        int i = 0;
        if (newMonitorInfosSize == 0) {
            splitCount = 9;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            // For example, 10 entries give (1 + 1) * 9 = 18 cells, and positions 10 through 17
            // become placeholders.
            splitCount = (newMonitorInfosSize / 9 + (newMonitorInfosSize % 9 == 0 ? 0 : 1)) * 9;
            monitorList.addAll(newMonitorInfos);
            for (int position = 0; position < splitCount; position++) {
                if (newMonitorInfosSize <= position) {
                    monitorList.add(new MonitorInfo("", -1, "", position));
                }
            }
        }
        List<Monitor> newMonitors = monitorView.createNineMonitor(monitorContainer, monitorList, selectedPosition, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            for (int index = 0; index < splitCount; index++) {
                monitorList.get(index).monitor = newMonitors.get(index);
            }
            int allMonitorsSize = allMonitors.size();
            // Also requires allMonitors to be no longer than the list of created cells.
            for (int index = 0; index < allMonitorsSize; index++) {
                allMonitors.get(index).monitor = newMonitors.get(index);
            }
        }
        setMonitorTouchListeners(newMonitors);
        layoutMode = SplitMode.NINE;
        if (lastViewMode != layoutMode) {
            lastViewMode = layoutMode;
            updateSplitMode(layoutMode);
        }
    }
    
    /**
     * Same as applyFourLayout, but with pages of 9. Exactly 9 cells need no padding, and 10 are
     * padded to 18.
     */
    private void applyNineLayout() {
        monitorContainer.removeAllViews();
        monitorView = new MonitorView(activity);
        int allMonitorSize = allMonitors.size();
        while (allMonitorSize < monitorList.size() && monitorList.size() != allMonitorSize) {
            monitorList.remove(allMonitorSize);
        }
        int monitorSize = monitorList.size();
        int currentPosition = 0;
        int i = 0;
        if (monitorSize == 0) {
            splitCount = 9;
            while (i < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", i));
                i++;
            }
        } else {
            splitCount = (monitorSize / 9 + (monitorSize % 9 == 0 ? 0 : 1)) * 9;
            int position = monitorSize;
            while (position < splitCount) {
                monitorList.add(new MonitorInfo("", -1, "", position));
                position++;
            }
        }
        List<Monitor> newMonitors = monitorView.createNineMonitor(monitorContainer, monitorList, selectedPosition, splitCount);
        if (newMonitors.size() == monitorList.size()) {
            while (currentPosition < splitCount) {
                monitorList.get(currentPosition).monitor = newMonitors.get(currentPosition);
                currentPosition++;
            }
        }
        setMonitorTouchListeners(newMonitors);
        // lastViewMode is not updated here, unlike in restoreNineLayout.
        layoutMode = SplitMode.NINE;
    } 

    /*
     * Drives a live video screen for one or more device channels. It lays out one, four, nine or
     * sixteen monitors, switches between normal and full-screen panels, and toggles PTZ control,
     * digital zoom, recording, audio and IR-cut settings. controlMode picks which control panel
     * updateLayoutForMode shows. layoutMode and lastViewMode remember which split to restore or
     * collapse from when a single-view mode such as PTZ or digital zoom starts or ends.
     * selectedMonitor and selectedPosition pick the monitor that actions apply to, and playingMonitors
     * is the set that stopAllPlayback closes and restartPlayingMonitors reopens through the
     * DevicesManage singleton.
     */
    private TextView ircutNormalText;
    private TextView landIrcutNormalText;
    private RelativeLayout layoutOverlayU;
    private TextView hexSplitLabel;
    private RelativeLayout layoutOverlayT;
    private RelativeLayout layoutOverlayU2;
    private RelativeLayout layoutOverlayV;

    /**
     * Reports whether the favourites hold an entry for the current device's did on
     * selectedPosition. Example: with one entry (did "A", channel 1), device "A" on channel 0 gives
     * false, and on channel 1 gives true. An empty or null list gives false.
     */
    private boolean isCurrentDeviceCollected() {
        try {
            if (collectDevList != null && collectDevList.size() > 0) {
                for (CollectDevListInfo collectDevListInfo : collectDevList) {
                    if (collectDevListInfo.getDid().equals(currentDevice.getDid()) && collectDevListInfo.getChannel() == selectedPosition) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Lowers only the first playing monitor found at quality 6 to quality 5, then stops. Example:
     * qualities [5, 6, 6] become [5, 5, 6]. An empty list changes nothing.
     */
    private void lowerHighestQuality() {
        for (MonitorInfo playingMonitor : playingMonitors) {
            if (playingMonitor.getQuality() == 6) {
                setStreamQuality(playingMonitor, 5);
                break;
            }
        }
    }

    /**
     * Switches to full screen. fullScreen is set before the MonitorView call because its value is
     * passed to it. HEX and NINE have their own resize methods, and ONE and FOUR share
     * fullScreenView.
     */
    private void enterFullScreen() {
        bottomControlLayout.setVisibility(View.GONE);
        channelLabelTop.setVisibility(View.GONE);
        fullScreen = true;
        MyApplication.setFullscreen(getActivity(), true);
        headerLayout.setVisibility(View.GONE);
        bottomScrollBar.setVisibility(View.GONE);
        closePtz();
        landModeChangeLayout.setVisibility(View.VISIBLE);
        ircutPopupPanel.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.VISIBLE);
        if (layoutMode == SplitMode.HEX) {
            monitorView.fullScreenViewByHex(splitCount, fullScreen);
        } else if (layoutMode == SplitMode.NINE) {
            monitorView.fullScreenViewByNine(splitCount, fullScreen);
        } else {
            monitorView.fullScreenView(splitCount, fullScreen);
        }
        setSlidingEnabled(!fullScreen);
        // With PTZ active, the open PTZ sub-panel moves to its full-screen counterpart. The center
        // panel maps to extraControlPanel with checkPtzPreset, the bottom row to the focus bar
        // with checkPtzFocus, and an open popup to checkPtzZoom. The first match returns early.
        if (isPtzActive) {
            landPtzPanel.setVisibility(View.VISIBLE);
            if (centerControlPanel.getVisibility() == View.VISIBLE) {
                centerControlPanel.setVisibility(View.GONE);
                extraControlPanel.setVisibility(View.VISIBLE);
                checkPtzPreset.setSelected(true);
                hideTabPanels();
                return;
            }
            if (bottomRow.getVisibility() == View.VISIBLE) {
                bottomRow.setVisibility(View.GONE);
                landPtzFocusOperateBar.setVisibility(View.VISIBLE);
                checkPtzFocus.setSelected(true);
                hideTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzZoom.setSelected(true);
                hideTabPanels();
                return;
            }
        }
        // Reached only when PTZ is off or no PTZ sub-panel matched, so the earlier closePtz
        // stays in effect on the early-return paths.
        closeLandPtz();
    }

    /**
     * Same steps as enterFullScreen, except that NINE is tested before HEX. For ONE and FOUR
     * layouts no MonitorView resize is made.
     */
    private void enterFullScreenNineFirst() {
        bottomControlLayout.setVisibility(View.GONE);
        channelLabelTop.setVisibility(View.GONE);
        fullScreen = true;
        MyApplication.setFullscreen(getActivity(), true);
        headerLayout.setVisibility(View.GONE);
        bottomScrollBar.setVisibility(View.GONE);
        closePtz();
        landModeChangeLayout.setVisibility(View.VISIBLE);
        ircutPopupPanel.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.VISIBLE);
        if (layoutMode == SplitMode.NINE) {
            monitorView.fullScreenViewByNine(splitCount, fullScreen);
        } else if (layoutMode == SplitMode.HEX) {
            monitorView.fullScreenViewByHex(splitCount, fullScreen);
        }
        setSlidingEnabled(!fullScreen);
        if (isPtzActive) {
            landPtzPanel.setVisibility(View.VISIBLE);
            if (centerControlPanel.getVisibility() == View.VISIBLE) {
                centerControlPanel.setVisibility(View.GONE);
                extraControlPanel.setVisibility(View.VISIBLE);
                checkPtzPreset.setSelected(true);
                hideTabPanels();
                return;
            }
            if (bottomRow.getVisibility() == View.VISIBLE) {
                bottomRow.setVisibility(View.GONE);
                landPtzFocusOperateBar.setVisibility(View.VISIBLE);
                checkPtzFocus.setSelected(true);
                hideTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzZoom.setSelected(true);
                hideTabPanels();
                return;
            }
        }
        closeLandPtz();
    }

    /**
     * Tears down all live activity, in this order: recording on the selected monitor, then its
     * audio stream and decoder, then a snapshot of its last frame, then every playing video
     * stream. The snapshot comes before the streams close, while the monitor still holds frame
     * data.
     */
    private void stopAllPlayback() {
        if (isRecording) {
            if (selectedMonitor.isRecording()) {
                stopPlayback();
            }
            selectedMonitor.setRecording(false);
            setRecordingIcon(false);
            isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE, selectedMonitor.getPosition());
        }
        if (isAudioOn) {
            isAudioOn = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        // isPlayingOnline is checked first, so the YUV buffer of the selected monitor is read
        // only for a playing channel. convertBitmap turns that buffer into the bitmap that is
        // saved.
        if (isPlayingOnline(selectedPosition) && selectedMonitor.monitor.m_yuvDatas != null) {
            saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(), selectedPosition,
                    Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas, selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                    selectedMonitor.getNickName());
        }
        // For each stream, the listener is unregistered before the stream closes. BLANK_FRAME is
        // then drawn so the view no longer shows the last image.
        for (MonitorInfo playingMonitor : playingMonitors) {
            final String did = playingMonitor.getDid();
            final int channel = playingMonitor.getChannel();
            DevicesManage.getInstance().unregAVListener(did, channel, playingMonitor.monitor);
            DevicesManage.getInstance().closeVideoStream(did, Integer.toString(channel));
            playingMonitor.monitor.updateMoreVFrame(did, channel, BLANK_FRAME);
        }
    }

    /**
     * Reopens every monitor in playingMonitors. Entries with no Monitor or an empty DID are
     * skipped. Offline entries go through startPlay. Online ones get their overlay views switched,
     * are marked playing, and have their listener registered before the stream is requested at
     * their saved quality.
     */
    private void restartPlayingMonitors() {
        for (MonitorInfo playingMonitor : playingMonitors) {
            Monitor monitor = playingMonitor.monitor;
            if (monitor == null || TextUtils.isEmpty(monitor.getDID())) continue;
            if (playingMonitor.isOffLine) {
                startPlay(playingMonitor);
            } else {
                monitorView.setViewVisibility(15000, View.GONE, playingMonitor.getPosition());
                monitorView.setViewVisibility(16000, View.VISIBLE, playingMonitor.getPosition());
                playingMonitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
                openVideoStreamAsync(playingMonitor.getDid(), Integer.toString(playingMonitor.getChannel()), playingMonitor.getQuality());
            }
        }
    }

    /**
     * Creates the Monitor objects only once, when the first entry has none yet. monitorList must
     * hold at least splitCount entries, and createFourMonitor must return at least that many, or
     * the loop goes out of range.
     */
    private void initSplitMonitors() {
        if (!monitorList.isEmpty() && monitorList.get(0).monitor == null) {
            List<Monitor> monitors = monitorView.createFourMonitor(monitorContainer, monitorList, selectedPosition, splitCount);
            for (int i = 0; i < splitCount; i++) {
                monitorList.get(i).monitor = monitors.get(i);
            }
            setMonitorTouchListeners(monitors);
        }
    }

    /**
     * Leaves full screen and restores the normal chrome. updateLayoutForMode then re-applies the
     * panels of the current controlMode. MonitorView is always reset through fullScreenView,
     * whatever the split.
     */
    private void exitFullScreen() {
        bottomControlLayout.setVisibility(View.VISIBLE);
        channelLabelTop.setVisibility(View.VISIBLE);
        fullScreen = false;
        MyApplication.setFullscreen(getActivity(), false);
        headerLayout.setVisibility(View.VISIBLE);
        bottomScrollBar.setVisibility(View.VISIBLE);
        frameMonitorArea.setVisibility(View.VISIBLE);
        updateLayoutForMode();
        landModeChangeLayout.setVisibility(View.GONE);
        ircutPopupPanel.setVisibility(View.GONE);
        gridLayout.setVisibility(View.GONE);
        monitorView.fullScreenView(splitCount, fullScreen);
        setSlidingEnabled(!fullScreen);
        // Reverse of the mapping in enterFullScreen. extraControlPanel goes back to the center
        // panel with checkPtzTilt, the focus bar back to bottomRow with checkPtzPan, and an open
        // popup selects checkPtzPanel.
        if (isPtzActive) {
            bottomControlPanel.setVisibility(View.VISIBLE);
            if (extraControlPanel.getVisibility() == View.VISIBLE) {
                extraControlPanel.setVisibility(View.GONE);
                centerControlPanel.setVisibility(View.VISIBLE);
                checkPtzTilt.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (landPtzFocusOperateBar.getVisibility() == View.VISIBLE) {
                landPtzFocusOperateBar.setVisibility(View.GONE);
                bottomRow.setVisibility(View.VISIBLE);
                checkPtzPan.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzPanel.setSelected(true);
                hideSubTabPanels();
            }
        }
    }

    /**
     * Like exitFullScreen, but it calls closePtz and does not re-show frameMonitorArea or
     * call updateLayoutForMode. For NINE and HEX it calls the matching MonitorView method before
     * the general fullScreenView.
     */
    private void exitFullScreenNineFirst() {
        bottomControlLayout.setVisibility(View.VISIBLE);
        channelLabelTop.setVisibility(View.VISIBLE);
        fullScreen = false;
        MyApplication.setFullscreen(getActivity(), false);
        headerLayout.setVisibility(View.VISIBLE);
        bottomScrollBar.setVisibility(View.VISIBLE);
        closePtz();
        landModeChangeLayout.setVisibility(View.GONE);
        ircutPopupPanel.setVisibility(View.GONE);
        gridLayout.setVisibility(View.GONE);
        if (layoutMode == SplitMode.NINE) {
            monitorView.fullScreenViewByNine(splitCount, fullScreen);
        } else if (layoutMode == SplitMode.HEX) {
            monitorView.fullScreenViewByHex(splitCount, fullScreen);
        }
        monitorView.fullScreenView(splitCount, fullScreen);
        setSlidingEnabled(!fullScreen);
        if (isPtzActive) {
            bottomControlPanel.setVisibility(View.VISIBLE);
            if (extraControlPanel.getVisibility() == View.VISIBLE) {
                extraControlPanel.setVisibility(View.GONE);
                centerControlPanel.setVisibility(View.VISIBLE);
                checkPtzTilt.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (landPtzFocusOperateBar.getVisibility() == View.VISIBLE) {
                landPtzFocusOperateBar.setVisibility(View.GONE);
                bottomRow.setVisibility(View.VISIBLE);
                checkPtzPan.setSelected(true);
                hideSubTabPanels();
                return;
            }
            if (menuPopup != null && menuPopup.isShowing()) {
                checkPtzPanel.setSelected(true);
                hideSubTabPanels();
            }
        }
    }

    /**
     * When the mode-10 panel is open, highlightTab shows the selected monitor's quality. If that
     * monitor is not playing, the panel is closed by falling back to mode 20 and re-applying the
     * layout.
     */
    private void resumePlaybackIfPlaying() {
        if (controlMode == 10) {
            if (selectedMonitor.isPlaying()) {
                highlightTab(selectedMonitor.getQuality());
            } else {
                controlMode = 20;
                updateLayoutForMode();
            }
        }
    }

    /**
     * Same check as resumePlaybackIfPlaying, but it reads the monitor at selectedPosition in
     * monitorList and never changes controlMode. selectedPosition must be a valid index into
     * monitorList.
     */
    private void resumeSelectedPlayback() {
        if (controlMode != 10) return;
        if (monitorList.get(selectedPosition).isPlaying()) {
            highlightTab(monitorList.get(selectedPosition).getQuality());
        }
    }

    /**
     * Registers deviceReceiver on the host activity for stream, auth, quality, recording,
     * device-state, config and PTZ replies, and for network connectivity changes. getActivity()
     * must be non-null, so this only works while the fragment is attached.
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
        getActivity().registerReceiver(deviceReceiver, filter);
    }

    /**
     * Every case sets the visibility of each panel itself, so the result does not depend on the
     * previous mode. Modes 10, 30 and 40 force the monitor area visible only when not in
     * landscape. Mode 30 alone enables PTZ. A value outside the four cases leaves all panels as
     * they are.
     */
    private void updateLayoutForMode() {
        switch (controlMode) {
            case CONTROL_MODE_QUALITY:
                extraLayout.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    closePtz();
                } else {
                    frameMonitorArea.setVisibility(View.VISIBLE);
                }
                layoutMainPanel.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                contentLayout2.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                setPtzEnabled(false);
                setPanelThreeSelected(true);
                setPanelTwoSelected(false);
                break;
            case CONTROL_MODE_NONE:
                extraLayout.setVisibility(View.GONE);
                layoutMainPanel.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.GONE);
                closePtz();
                bottomBar.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                setPtzEnabled(false);
                setPanelThreeSelected(false);
                setPanelTwoSelected(false);
                break;
            case CONTROL_MODE_PTZ:
                layoutMainPanel.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    closePtz();
                } else {
                    frameMonitorArea.setVisibility(View.VISIBLE);
                }
                extraLayout.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.GONE);
                bottomBarLayout.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);
                setPtzEnabled(true);
                setPanelThreeSelected(false);
                setPanelTwoSelected(false);
                break;
            case CONTROL_MODE_LIGHT_FILLING:
                layoutMainPanel.setVisibility(View.GONE);
                extraLayout.setVisibility(View.GONE);
                gridLayoutB.setVisibility(View.VISIBLE);
                if (isLandscape()) {
                    closePtz();
                } else {
                    frameMonitorArea.setVisibility(View.VISIBLE);
                }
                bottomBarLayout.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                contentLayout2.setVisibility(View.GONE);
                controlBar.setVisibility(View.VISIBLE);
                setPtzEnabled(false);
                setPanelThreeSelected(false);
                setPanelTwoSelected(true);
                break;
        }
    }

    /**
     * Toggles PTZ mode. It does nothing but show a toast while recording. An active digital zoom
     * is turned off first. updateLayoutForMode at the end applies the panels of whichever mode
     * results.
     */
    private void toggleControlMode() {
        if (isRecording) {
            ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        // Entering PTZ collapses to one monitor. switchToSingleView is used when the previous
        // layout was FOUR, and switchToSingleByMode for any other layout. isPTZCap is then set on
        // the selected Monitor and tab 4 is selected.
        if (controlMode != 30) {
            controlMode = 30;
            if (lastViewMode == SplitMode.FOUR) {
                switchToSingleView();
            } else {
                switchToSingleByMode();
            }
            selectedMonitor.monitor.isPTZCap = true;
            isPtzActive = true;
            selectTab(4);
        } else {
            hideTabPanels();
            isPtzActive = false;
            controlMode = 20;
            selectedMonitor.monitor.isPTZCap = false;
            // Leaving PTZ restores the user's split only for a device with more than one channel.
            // A single-channel device stays in single view.
            if (selectedMonitor.getChannelSize() > 1) {
                if (layoutMode == SplitMode.FOUR) {
                    switchToFourView();
                } else if (layoutMode == SplitMode.NINE) {
                    switchToNineView();
                } else if (layoutMode == SplitMode.HEX) {
                    switchToHexView();
                }
            }
        }
        updateLayoutForMode();
    }

    /**
     * Variant of toggleControlMode that shows landModeChangeLayout and hides the IR-cut and grid
     * panels. It uses selectLandPtzTab and hideSubTabPanels. On entry it collapses the view only from
     * FOUR or NINE. On exit it restores the split whatever the channel count.
     */
    private void toggleSecondaryPtz() {
        if (isRecording) {
            ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        landModeChangeLayout.setVisibility(View.VISIBLE);
        ircutPopupPanel.setVisibility(View.GONE);
        gridLayout.setVisibility(View.GONE);
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 30) {
            controlMode = 30;
            if (lastViewMode == SplitMode.FOUR) {
                switchToSingleView();
            } else if (lastViewMode == SplitMode.NINE) {
                switchToSingleByMode();
            }
            selectedMonitor.monitor.isPTZCap = true;
            isPtzActive = true;
            selectLandPtzTab(4);
        } else {
            controlMode = 20;
            hideSubTabPanels();
            isPtzActive = false;
            selectedMonitor.monitor.isPTZCap = false;
            if (layoutMode == SplitMode.FOUR) {
                switchToFourView();
            } else if (layoutMode == SplitMode.NINE) {
                switchToNineView();
            } else if (layoutMode == SplitMode.HEX) {
                switchToHexView();
            }
        }
        updateLayoutForMode();
    }

    /**
     * Toggles digital zoom on the selected monitor. Turning it on collapses to one monitor and
     * sets support_zoom. Turning it off calls setZoomOut and restores the split only when PTZ is
     * not active, because PTZ keeps the single view. The title text follows the state.
     */
    private void toggleDigitalZoom() {
        if (isDigitalZoom) {
            selectedMonitor.monitor.setZoomOut();
            setPanelOneSelected(false);
            isDigitalZoom = false;
            if (!isPtzActive) {
                if (layoutMode == SplitMode.FOUR) {
                    switchToFourView();
                } else if (layoutMode == SplitMode.NINE) {
                    switchToNineView();
                } else if (layoutMode == SplitMode.HEX) {
                    switchToHexView();
                }
            }
            titleText.setText(R.string.device_liveview);
        } else {
            if (layoutMode == SplitMode.FOUR) {
                switchToSingleView();
            } else {
                switchToSingleByMode();
            }
            selectedMonitor.monitor.support_zoom = true;
            setPanelOneSelected(true);
            isDigitalZoom = true;
            titleText.setText(R.string.device_liveview_digital_zoom);
        }
    }

    /**
     * Stores the pre-single-view layout as a split count, together with the current live-view
     * list. Example: a NINE layout saves 9. lastViewMode must be non-null, since a switch on a
     * null enum throws.
     */
    private void saveLastPlayState() {
        int splitValue = 1;
        switch (lastViewMode) {
            case ONE:
                splitValue = 1;
                break;
            case NINE:
                splitValue = 9;
                break;
            case HEX:
                splitValue = 16;
                break;
            case FOUR:
            default:
                splitValue = 4;
                break;
        }
        LogUtil.logDebug("vcLog", "onpause lastPlayInitMode:" + splitValue);
        LiveViewCache.saveLiveViewData(splitValue, FList.getInstance().getLiveViewLists());
    }

    /**
     * Writes the whole favourites list as one JSON string under a fixed preference key.
     * putStringCommit is called on every save, so each save replaces the previous list.
     */
    private void saveCollectDevList() {
        String strs = JsonUtil.toJson(collectDevList, 1);
        UserPreferences.getInstance().putStringCommit("str_data_collect_dev_info", strs);
    }

    /**
     * Sends the current IR-cut settings to the selected device. It returns at once if no config
     * has been loaded. It removes message 140 and posts message 130 before building the request.
     */
    private void sendIrcutConfig() {
        if (ircutConfig == null) {
            return;
        }
        messageHandler.removeMessages(MSG_LOADING_TIMEOUT);
        messageHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
        // An empty or "0" sensitivity is replaced with "25", and an empty or "0" switch time with
        // "3". These values are written into ircutConfig itself, so they persist for later sends.
        // A null field is left as it is.
        if (ircutConfig.Sensitivity != null && (ircutConfig.Sensitivity.length() == 0 || ircutConfig.Sensitivity.equals("0"))) {
            ircutConfig.Sensitivity = "25";
        }
        if (ircutConfig.SwitchTime != null && (ircutConfig.SwitchTime.length() == 0 || ircutConfig.SwitchTime.equals("0"))) {
            ircutConfig.SwitchTime = "3";
        }
        String qry;
        // A single-channel device is addressed at the fixed LightFillingMode path. For a
        // multi-channel device the path uses the zero-based channel plus one. Example: channel 2
        // gives "PUT /Images/3/IrCutFilter". Both branches pass the same third argument to cmd902.
        if (monitorList.get(selectedPosition).getChannelSize() == 1) {
            qry = "PUT /Pictures/1/LightFillingMode\r\n\r\n" + PutXMLString.getIrcutXML(ircutConfig);
            DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), qry, "PUT /Pictures/1/LightFillingMode");
        } else {
            qry = "PUT /Images/" + (monitorList.get(selectedPosition).getChannel() + 1) + "/IrCutFilter\r\n\r\n" + PutXMLString.getIrcutXML(ircutConfig);
            DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), qry, "PUT /Pictures/1/LightFillingMode");
        }
    }

    /**
     * Wires every control to a handler. Most views send clicks to this fragment's onClick. The
     * four touch areas and four PTZ arrow images share one MonitorTouchListener. alarmOverlay and
     * infoOverlay take both clicks and touches from one ControlClickListener. All view fields must
     * be bound before this runs.
     */
    private void bindClickListeners() {
        collectIcon.setOnClickListener(this);
        collectIconLand.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        gridLayout.setOnClickListener(this);
        focusPanel.setOnClickListener(this);
        landPlaybackLayout.setOnClickListener(this);
        alarmIcon.setOnClickListener(this);
        alertText.setOnClickListener(this);
        qualityMidText.setOnClickListener(this);
        qualityHighText.setOnClickListener(this);
        ircutNormalText.setOnClickListener(this);
        dateText.setOnClickListener(this);
        hdText.setOnClickListener(this);
        landIrcutNormalText.setOnClickListener(this);
        landIrcutColorText.setOnClickListener(this);
        channelText.setOnClickListener(this);
        imageMore.setOnClickListener(this);
        channelTypeLayout.setOnClickListener(this);
        bottomBar2.setOnClickListener(this);
        frameRateText.setOnClickListener(this);
        statusText.setOnClickListener(this);
        bitrateText.setOnClickListener(this);
        landQualityMidText.setOnClickListener(this);
        landQualityHighText.setOnClickListener(this);
        checkPtzPanel.setOnClickListener(this);
        checkPtzTilt.setOnClickListener(this);
        checkPtzPan.setOnClickListener(this);
        checkPtzZoom.setOnClickListener(this);
        checkPtzPreset.setOnClickListener(this);
        checkPtzFocus.setOnClickListener(this);
        channelCountText.setOnClickListener(this);
        hexSplitLabel.setOnClickListener(this);
        // One listener object serves all eight touch targets, so any state it keeps is shared
        // among them.
        touchHandler = new MonitorTouchListener();
        leftTouchArea.setOnTouchListener(touchHandler);
        rightTouchArea.setOnTouchListener(touchHandler);
        focusPlusLayout.setOnTouchListener(touchHandler);
        bottomTouchArea.setOnTouchListener(touchHandler);
        imagePtzUp.setOnTouchListener(touchHandler);
        imagePtzDown.setOnTouchListener(touchHandler);
        imagePtzLeft.setOnTouchListener(touchHandler);
        imagePtzRight.setOnTouchListener(touchHandler);
        // The pan/tilt arrows; initData runs before the view is attached, so the root is this layout.
        for (int id : new int[]{R.id.iv_ptz_up, R.id.iv_ptz_down, R.id.iv_ptz_left, R.id.iv_ptz_right}) {
            monitorContainer.getRootView().findViewById(id).setOnTouchListener(touchHandler);
        }
        ControlClickListener controlListener = new ControlClickListener();
        captureLayout.setOnClickListener(this);
        layoutOverlayU.setOnClickListener(this);
        layoutOverlayT.setOnClickListener(this);
        layoutOverlayU2.setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        controlBarLayout.setOnClickListener(this);
        layoutOverlayV.setOnClickListener(this);
        alarmOverlay.setOnClickListener(controlListener);
        alarmOverlay.setOnTouchListener(controlListener);
        layoutSlotA.setOnClickListener(this);
        layoutSlotB.setOnClickListener(this);
        ircutButtonLayout.setOnClickListener(this);
        focusLayout.setOnClickListener(this);
        landCaptureLayout.setOnClickListener(this);
        centerOverlay.setOnClickListener(this);
        bottomOverlay.setOnClickListener(this);
        landQualityLayout.setOnClickListener(this);
        landSoundLayout.setOnClickListener(this);
        infoOverlay.setOnClickListener(controlListener);
        infoOverlay.setOnTouchListener(controlListener);
        landZoomOutBar.setOnClickListener(this);
        landFavoriteBar.setOnClickListener(this);
        bottomStatusPanel.setOnClickListener(this);
        landBackBar.setOnClickListener(this);
    }

    /**
     * Asks for confirmation before removing the current channel from the favourites. Cancel only
     * dismisses the dialog.
     */
    private void showCancelCollectDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getText(R.string.device_liveview_cancel_coleect_confirm))
                .setPositiveButton(getText(R.string.common_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The collection state is toggled before the icons are refreshed,
                                // so refreshCollectIcon sees the new state.
                                toggleCollect();
                                refreshCollectIcon();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getText(R.string.common_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /*
     * Drives a live-video screen with two flows. One is a popup with a digit keypad for entering a
     * pan-tilt preset number (1 to 256); the entered number is sent to the selected monitor as a set
     * or goto command, using a text request for IPC devices and DevicesManage.ptzPreset for others.
     * The other flow toggles recording of the selected monitor. Before it registers device callbacks
     * it clears digital zoom, PTZ mode and the control mode, then sends each audio and video frame to
     * an AVMediaPlayer handle that writes to a temporary video path. Both flows share selectedMonitor,
     * currentDevice, menuPopup, the two PTZ check boxes and the handler.
     */
    /**
     * Message code posted to the handler after a preset set or goto command has been issued.
     */
    private static final int UPDATE_SNAPTEXT = 130;

    /**
     * Builds the preset keypad popup each time it is called. All of its listeners share one local
     * StringBuffer, so the typed number lasts only as long as this popup. The layout variant and
     * the popup gravity both depend on isLandscape().
     */
    private void showPtzPositionDialog() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mLayout;
        if (isLandscape()) {
            mLayout = mInflater.inflate(R.layout.land_dialog_live_ptz_position, null);
        } else {
            mLayout = mInflater.inflate(R.layout.dialog_live_ptz_position, null);
        }

        final LinearLayout ll_set = (LinearLayout) mLayout.findViewById(R.id.ptz_pointer_set);
        final TextView tv_goto = (TextView) mLayout.findViewById(R.id.ptz_pointer_goto);
        RelativeLayout ll_delete = (RelativeLayout) mLayout.findViewById(R.id.live_ptz_dialog_delete);

        final LinearLayout ll_btn = (LinearLayout) mLayout.findViewById(R.id.ptz_pointer_layout);
        final TextView tv0 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_0);
        final TextView tv1 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_1);
        final TextView tv2 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_2);
        final TextView tv3 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_3);
        final TextView tv4 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_4);
        final TextView tv5 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_5);
        final TextView tv6 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_6);
        final TextView tv7 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_7);
        final TextView tv8 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_8);
        final TextView tv9 = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_9);
        final TextView tv_faker = (TextView) mLayout.findViewById(R.id.live_ptz_dialog_faker);
        final EditText et = (EditText) mLayout.findViewById(R.id.ptz_pointer_et);
        // Holds the digits typed so far. Every digit handler keeps its parsed value at or below
        // 256, and it is mirrored into the EditText after every change.
        final StringBuffer mSb = new StringBuffer();
        //虚拟键盘
        final LinearLayout ll = (LinearLayout) mLayout.findViewById(R.id.ll);
        final LinearLayout ll_top = (LinearLayout) mLayout.findViewById(R.id.ll_top);

        // Stores the current camera position under the typed preset number. An empty buffer and
        // the value 0 are both rejected with the same toast, so valid input is 1 to 256.
        ll_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSb.toString().length() == 0) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                if (Integer.parseInt(mSb.toString()) == 0) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                // Presets are one-based in the UI and zero-based on the wire, and channels are
                // zero-based locally but one-based in the path. Example: channel 0 with typed "5"
                // gives "PUT /PTZ/1/Presets/Set" with Param1=4. Non-IPC devices receive the same
                // numbers as strings through ptzPreset with the "set" action.
                if (currentDevice.isIPC()) {
                    String cmd = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Set\r\n\r\nParam1=" + (Integer.parseInt(mSb.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd, "PUT /PTZ/1/Presets/Set");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), "" + (selectedMonitor.getChannel() + 1), "set", "" + (Integer.parseInt(mSb.toString()) - 1));
                }
                messageHandler.sendEmptyMessage(UPDATE_SNAPTEXT);
            }
        });
        // Same validation and numbering as the set handler. The only difference is the "Goto" path
        // or the "goto" action, which moves the camera to the stored preset.
        tv_goto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSb.toString().length() == 0) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                if (Integer.parseInt(mSb.toString()) == 0) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset));
                    return;
                }
                if (currentDevice.isIPC()) {
                    String cmd = "PUT /PTZ/" + (selectedMonitor.getChannel() + 1) + "/Presets/Goto\r\n\r\nParam1=" + (Integer.parseInt(mSb.toString()) - 1);
                    DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd, "PUT /PTZ/1/Presets/Goto");
                } else {
                    DevicesManage.getInstance().ptzPreset(selectedMonitor.getDid(), "" + (selectedMonitor.getChannel() + 1), "goto", "" + (Integer.parseInt(mSb.toString()) - 1));
                }

                messageHandler.sendEmptyMessage(UPDATE_SNAPTEXT);
            }
        });
        // Backspace removes only the last digit and does nothing on an empty buffer. The cursor is
        // kept at the end of the text.
        ll_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSb.toString().length() > 0) {
                    mSb.deleteCharAt(mSb.length() - 1);
                    et.setText(mSb.toString());
                    et.setSelection(mSb.length());
                }
            }
        });
        // Each digit key appends its digit, then parses the whole buffer and removes the digit
        // again if the value exceeds 256. Example: "25" plus 7 gives 257, so a toast is shown and
        // the buffer returns to "25", while "25" plus 6 gives 256 and is kept.
        tv0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("0");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        // Same append, limit and undo rule as the 0 key, with digit 1.
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("1");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("2");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        // Same rule with digit 3; the checks before and after the append never differ between
        // keys.
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("3");

                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("4");

                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("5");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("6");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });

        tv7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("7");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("8");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });
        tv9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSb.append("9");
                if (Integer.parseInt(mSb.toString()) > 256) {
                    ToastUtil.showToast(activity, getString(R.string.device_liveview_input_preset_limit));
                    mSb.deleteCharAt(mSb.length() - 1);
                }
                et.setText(mSb.toString());
                et.setSelection(mSb.length());
            }
        });

        // A click handler, even an empty one, makes the view clickable, so taps on it are consumed
        // by this view instead of reaching the views beneath it.
        tv_faker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The popup is focusable so it takes input while shown. It is centred over the monitor
        // area in landscape and anchored to the bottom in portrait.
        menuPopup = new PopupWindow(mLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuPopup.setFocusable(true);
        if (isLandscape()) {
            menuPopup.showAtLocation(frameMonitorArea, Gravity.CENTER, 0, 0);
        } else {
            menuPopup.showAtLocation(frameMonitorArea, Gravity.BOTTOM, 0, 0);
        }
        // In portrait only, ll_top gets an initial bottom margin from dimen x71. The focus
        // listener below replaces this margin later.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (!isLandscape()) {
            lp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.x71));
            ll_top.setLayoutParams(lp);
        }

        disableSoftInput(et);
        // When the EditText gains focus, the keypad layout ll becomes visible. In portrait,
        // ll_top's bottom margin switches to dimen device_iv_margin_right so the top row sits
        // correctly above the keypad.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ll.setVisibility(View.VISIBLE);
                    if (!isLandscape()) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.device_iv_margin_right));
                        ll_top.setLayoutParams(lp);
                    }
                }
            }
        });
        // Tapping the button row only dismisses the popup; the dismiss listener does the cleanup.
        ll_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuPopup.dismiss();
            }
        });

        // Runs on every dismissal, however it happens. It restores full window opacity, clears
        // menuPopup so a new popup can be built, unchecks both PTZ boxes and reselects tab 4 with
        // the tab selector for the current orientation.
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp6 = getActivity().getWindow().getAttributes();
                lp6.alpha = 1.0f;
                getActivity().getWindow().setAttributes(lp6);
                menuPopup = null;
                checkPtzPanel.setSelected(false);
                checkPtzZoom.setSelected(false);
                if (isLandscape()) {
                    selectLandPtzTab(4);
                } else {
                    selectTab(4);
                }
            }
        });
    }
    /**
     * Guards onVideoInit so the player is set up only once per recording session.
     */
    private boolean recordPlayerStarted = false;

    // Toggles recording of the selected monitor
    private void startRecord() {
        // Does nothing when the monitor has no DeviceInfo. When the channel is not yet in use, it
        // only shows a loading toast, so recording can start only on a live channel.
        DeviceInfo deviceInfo = selectedMonitor.getDeviceInfo();
        if (deviceInfo == null) {
            return;
        }
        if (!deviceInfo.isChannelUsed(selectedMonitor.getChannel())) {
            ToastUtil.showToast(activity, getString(R.string.device_liveview_loading));
            return;
        }
        // Digital zoom is switched off first: the monitor's zoom support flag, the panel selection
        // and the title are all reset.
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }

        // Leaving PTZ mode clears the monitor's PTZ capability flag. The panel set that gets
        // hidden depends on orientation.
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }
        // Toggle branch. Since isRecording is true here, stopRecording always receives false, and
        // stopPlayback runs before it.
        if (isRecording) {
            stopPlayback();
            stopRecording(!isRecording);
        } else {
            // State is marked as recording before any device callback arrives. The overlay at the
            // monitor's position is shown using view id 18000.
            setRecordingIcon(true);
            isRecording = true;
            monitorView.setViewVisibility(18000, View.VISIBLE, selectedMonitor.getPosition());
            selectedMonitor.setRecording(true);


            pendingDeviceId = MediaManager.buildVideoPath(selectedMonitor.getDid(), selectedMonitor.getChannel(), selectedMonitor.getNickName());
            // Both are reset before registering, so a new session always sets up a fresh player in
            // its first onVideoInit.
            recordPlayerStarted = false;
            playerHandle = -1L;
            // The device pushes encoded frames through this listener. Audio and video are
            // forwarded to the player as stream 0 and stream 1, and the player writes them to the
            // temporary video path.
            DevicesManage.getInstance().startRecordByCallback(selectedMonitor.getDid(), selectedMonitor.getChannel(), new OnRecordingListener() {
                @Override
                public void onAudioCallback(int codec_id, int audiochanel, int simple_rate, int raw_bits, String frameinfo, byte buffData[],
                                            int dataSize, long microsecond) {
                    // A reported channel count of 0 is treated as mono, so the audio format always
                    // has at least one channel.
                    int numChannels = audiochanel;
                    if (audiochanel == 0) {
                        numChannels = 1;
                    }
                    String log = " \n======== onAudioCallback start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "audiochanel:" + audiochanel + "\n";
                    log += "sample_rate:" + simple_rate + "\n";
                    log += "raw_bits:" + raw_bits + "\n";
                    log += "frameInfo:" + frameinfo + "\n";
                    log += "buffData.size:" + buffData.length + "\n";
                    log += "dataSize:" + dataSize + "\n";
                    log += "microsecond:" + microsecond + "\n======== onAudioCallback end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    // The audio format is rebuilt and re-sent on every audio frame, before the
                    // frame data itself. The codec id is mapped to a MIME type by MyMediaFormat.
                    MediaFormat inputFormat = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codec_id), simple_rate, numChannels);
                    AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                    AVMediaPlayer.USInputData(playerHandle, 0, buffData, microsecond, 0);
                }

                @Override
                public void onAudioInit(int codec_id, int audiochanel, int simple_rate, int raw_bits) {
                    // Same zero-to-mono rule as the audio frame callback. Only the format is sent
                    // here, without any data.
                    int numChannels = audiochanel;
                    if (audiochanel == 0) {
                        numChannels = 1;
                    }
                    String log = " \n======== onAudioInit start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "audiochanel:" + audiochanel + "\n";
                    log += "sample_rate:" + simple_rate + "\n";
                    log += "raw_bits:" + raw_bits + "\n======== onAudioInit end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    MediaFormat inputFormat = MediaFormat.createAudioFormat(MyMediaFormat.getMimeById(codec_id), simple_rate, numChannels);
                    AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                }

                @Override
                public void onVideoCallback(int codec_id, int frame_type, long microsecond, int width, int height, byte buffData[],
                                            int dataSize, int frameNo, String frameinfo) {
                    String log = " \n======== onVideoCallback start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "frameType:" + frame_type + "\n";
                    log += "microsecond:" + microsecond + "\n";
                    log += "width:" + width + "\n";
                    log += "height:" + height + "\n";
                    log += "buffData.size:" + buffData.length + "\n";
                    log += "dataSize:" + dataSize + "\n";
                    log += "frameNo:" + frameNo + "\n";
                    log += "frameinfo:" + frameinfo + "\n======== onVideoCallback end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    // Only frame_type 1 counts as a key frame. The video format goes to the player
                    // only with key frames, and the key frame flag passed with the data is 1 or 0
                    // to match.
                    boolean isKeyframe = frame_type == 1;
                    MediaFormat inputFormat = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codec_id), width, height);
                    if (isKeyframe) {
                        AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                    }
                    AVMediaPlayer.USInputData(playerHandle, 1, buffData, microsecond, isKeyframe ? 1 : 0);
                }

                @Override
                public void onVideoInit(int codec_id, int width, int height) {
                    String log = " \n======== onVideoInit start ======== \n";
                    log += "did:" + selectedMonitor.getDid() + "\n";
                    log += "channel:" + selectedMonitor.getChannel() + "\n";
                    log += "code_id:" + codec_id + "\n";
                    log += "width:" + width + "\n";
                    log += "height:" + height + "\n";
                    log += "recordFileName:" + pendingDeviceId + "\n";
                    log += "tmpFilePath:" + StoragePaths.getInstance().getTempVideoPath() + "\n======== onVideoInit end ========";
                    LogUtil.logDebug("vcLog_ffmpeg_", log);
                    // Later init callbacks in the same session return after logging, so the player
                    // is configured and recording starts only once.
                    if (recordPlayerStarted) {
                        return;
                    }
                    recordPlayerStarted = true;
                    // Order matters: the player is initialised, user-stream playback is started
                    // and OptCtrl 101 and 102 are applied before StartRecord. The video format
                    // follows only after StartRecord.
                    initMediaPlayer();
                    AVMediaPlayer.Log(null, "onVideoInit", 1, pendingDeviceId);
                    AVMediaPlayer.PlayUserStream(playerHandle, 1, null);
                    AVMediaPlayer.OptCtrl(playerHandle, 101, 0, null);
                    AVMediaPlayer.OptCtrl(playerHandle, 102, 0, null);
                    AVMediaPlayer.StartRecord(playerHandle, StoragePaths.getInstance().getTempVideoPath(), null);
                    MediaFormat inputFormat = MediaFormat.createVideoFormat(MyMediaFormat.getMimeById(codec_id), width, height);
                    AVMediaPlayer.USInputMediaFormat(playerHandle, inputFormat);
                }
            });
            // The force-key-frame request asks the device for a fresh key frame so the recording
            // can begin promptly. Devices whose id starts with this prefix use P2PNewDevProtocol;
            // all others get a text command.
            if (selectedMonitor.getDid().startsWith("p6s---")) {
                P2PNewDevProtocol.getInstance().remoteForceIFrame(selectedMonitor.getDid(), selectedMonitor.getChannel());
            } else {
                // The channel in the path is one-based, while the tag uses the raw channel.
                // Example: channel 0 gives "PUT /System/1/RemoteForceIFrame" with the tag
                // "RemoteForceIFrame0".
                String mCmd = String.format("PUT /System/%d/RemoteForceIFrame", Integer.valueOf(selectedMonitor.getChannel() + 1));
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), mCmd, "RemoteForceIFrame" + selectedMonitor.getChannel());
            }

            // The last decoded YUV frame held by the monitor is converted to a bitmap and saved
            // under the recording path. When no bitmap can be produced, nothing is saved.
            Monitor monitor = selectedMonitor.monitor;
            Bitmap bitmap = Monitor.convertBitmap(monitor.m_yuvDatas, monitor.m_width, monitor.m_height);
            if (bitmap != null) {
                saveBitmapToFile(bitmap, pendingDeviceId);
            }

        }
    }

    /*
     * Drives a multi-channel live video screen. It keeps an ordered list of channel entries, picks the
     * slice of them shown in a one, four, nine or sixteen pane grid, and starts or stops playback so
     * that only the visible slice keeps running. The refresh methods compare the visible slice with
     * the playing set, stop the entries that left it, start the ones that entered it, and redraw the
     * page indicator. Sensor angles flip the activity between portrait and landscape through four
     * shared flags. Other helpers save the selected channel before leaving, toggle favourites up to
     * sixteen, send entry from favourites or pushed messages straight to single view, and enable
     * controls by device capability.
     */
    private RelativeLayout activePanel;

    /**
     * 初始化屏幕方向监听
     */
    private final void initOrientationListener() {
        // Angles arrive in degrees 0 to 359, or -1 when the device lies flat. Only two bands act:
        // 230 to 310 counts as landscape, and 0 to 30 or 330 and above counts as upright.
        orientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int angle) {
                try {
                    // True for every angle outside the upright band, including -1. The inner range
                    // check then lets only 230 to 310 act, so an angle of 100 or -1 changes
                    // nothing.
                    if ((angle < 0 || angle > 30) && angle < 330) {
                        // Example: at 270 with isActive and isPaused both false, landscape (0) is
                        // requested and isPaused becomes true. Further landscape angles are then
                        // ignored because isPaused is already set.
                        if (angle >= 230 && angle <= 310) {
                            // A pending isActive is cleared here without rotating the screen, but
                            // only if the screen is already landscape or allowPortrait is set.
                            if (isActive) {
                                if (isPaused || allowPortrait) {
                                    isAutoPlay = true;
                                    isActive = false;
                                    isPaused = true;
                                }
                            } else if (!isPaused) {
                                ((MainActivity) getActivity()).setRequestedOrientation(0);
                                isPaused = true;
                                isActive = false;
                            }
                        }
                    } else if (isActive) {
                        // At an upright angle, a pending isActive is cleared when the screen is
                        // not landscape or isAutoPlay was set. isPaused is then reset without a
                        // rotation.
                        if (!isPaused || isAutoPlay) {
                            allowPortrait = true;
                            isActive = false;
                            isPaused = false;
                        }
                    } else if (isPaused) {
                        ((MainActivity) getActivity()).setRequestedOrientation(1);
                        isPaused = false;
                        isActive = false;
                    }
                } catch (Exception unused) {
                }
            }
        };
        // No angles arrive until enable() is called.
        orientationListener.enable();
    }

    /**
     * 停止录像
     */
    private void stopPlayback() {
        // Stops the recording through DevicesManage first. It then stops the local player only
        // when playerHandle is not -1, the value that marks that no player was opened.
        DevicesManage.getInstance().stopRecordByCallback();
        recordPlayerStarted = false;
        if (playerHandle != -1) {
            AVMediaPlayer.Stop(playerHandle);
        }
    }

    /**
     * 保存当前播放的设备和通道，重置状态，并通过菜单切换页面
     */
    private void returnToLive() {
        // Inside this branch isRecording is true, so stopRecording always receives false here.
        if (isRecording) {
            stopPlayback();
            stopRecording(!isRecording);
        }
        IS_ACTIVE = true;
        // Saves the did and channel of selectedMonitor under fixed keys so this position can be
        // read back later. selectedMonitor must be non-null here. commit() writes before the menu
        // switches pages.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("live2backDid", selectedMonitor.getDid());
        editor.putInt("live2backChannel", selectedMonitor.getChannel());
        editor.commit();
        // Clears the flags for arriving from favourites or from a message playback, so a later
        // return starts without either mode.
        UserPreferences.getInstance().putBoolean("boo_data_req_isfrom_fav", false);
        ((MainActivity) activity).isFromMsgPlayback = false;
        // The menu fragment is looked up by the tag "MENU". If it is missing, the preferences are
        // still saved but the page is not changed.
        MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (menuFragment != null) {
            menuFragment.selectThirdItem();
        }
    }

    /**
     * 切换收藏状态
     */
    private void toggleCollect() {
        // The favourite key is the did of the selected entry together with selectedPosition. The
        // list index, not MonitorInfo.getChannel(), is stored as the channel.
        String did = monitorList.get(selectedPosition).getDid();
        if (collectDevList != null && collectDevList.size() > 0) {
            // Once 16 favourites exist, only an entry that is already collected may be toggled,
            // which means removed. A new one is refused with a toast.
            if (collectDevList.size() >= 16 && !isCurrentDeviceCollected()) {
                ToastUtil.showToast(getContext(), getString(R.string.device_liveview_collect_max_chanel));
                return;
            }
            // Returning right after remove() means iteration never continues over the changed
            // list, which would throw ConcurrentModificationException.
            for (CollectDevListInfo dev : collectDevList) {
                if (dev.getDid().equals(did) && dev.getChannel() == selectedPosition) {
                    collectDevList.remove(dev);
                    saveCollectDevList();
                    return;
                }
            }
        }
        // Reached when the list is empty or holds no entry for this did and index, so the toggle
        // becomes an add.
        collectDevList.add(new CollectDevListInfo(did, selectedPosition));
        saveCollectDevList();
    }

    /**
     * 切换到四分屏
     */
    private void switchToFourView() {
        if (lastViewMode != SplitMode.FOUR) {
            lastViewMode = SplitMode.FOUR;
            updateSplitMode(SplitMode.FOUR);
        }
        // Returns quietly when selectedPosition is past the end of monitorList. Any mode change
        // above has already been applied.
        if (monitorList == null || monitorList.size() < selectedPosition + 1) {
            return;
        }
        selectedMonitor = monitorList.get(selectedPosition);
        selectChannel(selectedPosition);
        monitorView.viewMore(selectedPosition, splitCount);
        // Page is the index divided by 4, and the total is splitCount / 4, forced to 1 for a
        // single-channel device. Example: splitCount 16 and index 6 give page 1 of 4.
        pageIndicator.showPage(selectedPosition / 4,
                (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : splitCount / 4);
        // Labels are 1-based, so index 0 shows as channel 1.
        channelLabelTop.setText("通道：" + (selectedPosition + 1));
        channelLabelBottom.setText("通道：" + (selectedPosition + 1));
    }

    /**
     * 刷新四分屏
     */
    private void refreshFourView() {
        if (lastViewMode != SplitMode.FOUR) {
            lastViewMode = SplitMode.FOUR;
            updateSplitMode(SplitMode.FOUR);
        }
        // Keeps selectedPosition within allMonitors. The following get(selectedPosition) still needs
        // monitorList to have at least that many entries.
        if (allMonitors.size() == 0) {
            selectedPosition = 0;
        } else if (selectedPosition >= allMonitors.size()) {
            selectedPosition = allMonitors.size() - 1;
        }
        selectedMonitor = monitorList.get(selectedPosition);
        // Example: index 6 in a list of 10 gives group 1, start 4 and end min(8, 10) = 8. With a
        // list of 6 the end becomes 6, so the last page is shorter.
        int groupIndex = selectedPosition / 4;
        int endIndex = monitorList.size() > (groupIndex + 1) * 4 ? (groupIndex + 1) * 4 : monitorList.size();
        int startIndex = groupIndex * 4;
        cachedMonitors.clear();
        for (int i = startIndex; i < endIndex; i++) {
            // Entries with an empty did are left out of the slice, so they are never started or
            // kept playing.
            if (!monitorList.get(i).getDid().equals("")) {
                cachedMonitors.add(monitorList.get(i));
            }
        }
        pendingMonitors.clear();
        offPageMonitors.clear();
        // Finds playing entries that are no longer visible and stops them before anything new
        // starts.
        for (MonitorInfo monitor : playingMonitors) {
            if (!cachedMonitors.contains(monitor)) {
                offPageMonitors.add(monitor);
            }
        }
        if (!offPageMonitors.isEmpty()) {
            stopMonitors(offPageMonitors);
            playingMonitors.removeAll(offPageMonitors);
        }
        // Runs after those removals, so pending holds exactly the visible entries that are not
        // already playing.
        for (MonitorInfo monitor : cachedMonitors) {
            if (!playingMonitors.contains(monitor)) {
                pendingMonitors.add(monitor);
            }
        }
        applyFourLayout();
        // Each retained monitor with a non-empty DID gets two pane views toggled (8 is GONE, 0 is
        // VISIBLE) at its position. It is then marked playing and its AV listener is registered
        // again for its DID and channel.
        for (MonitorInfo monitor : playingMonitors) {
            Monitor m = monitor.monitor;
            if (m != null && !TextUtils.isEmpty(m.getDID())) {
                monitorView.setViewVisibility(15000, 8, monitor.getPosition());
                monitorView.setViewVisibility(16000, 0, monitor.getPosition());
                monitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(m.getDID(), m.getMchannel(), m);
            }
        }
        // Retained entries flagged offline get a fresh startPlay instead of staying as they are.
        for (MonitorInfo monitor : playingMonitors) {
            if (monitor.isOffLine) {
                startPlay(monitor);
            }
        }
        // Newly visible entries start only after the stops above, and are then added to
        // playingMonitors for the next comparison.
        if (!pendingMonitors.isEmpty()) {
            startMonitors(pendingMonitors);
            playingMonitors.addAll(pendingMonitors);
        }
        // Rounds the page count up: 10 entries give 2 full pages plus a remainder of 2, so 3
        // pages.
        int total = monitorList.size();
        int remainder = total % 4;
        int pages = total / 4;
        if (remainder != 0) {
            pages++;
        }
        pageIndicator.showPage(selectedPosition / 4, (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : pages);
    }

    /**
     * 切换到十六分屏
     */
    private void switchToHexView() {
        if (lastViewMode != SplitMode.HEX) {
            lastViewMode = SplitMode.HEX;
            updateSplitMode(SplitMode.HEX);
        }
        // Has no bounds guard, so selectedPosition must already be a valid index into monitorList.
        selectedMonitor = monitorList.get(selectedPosition);
        selectChannelByGrid(selectedPosition);
        monitorView.viewMoreByHex(selectedPosition, splitCount);
        // Same rule as the four-pane view with 16 per page: the total is splitCount / 16, or 1 for
        // a single-channel device. Example: index 20 is on page 1.
        pageIndicator.showPage(selectedPosition / 16,
                (currentDevice == null || currentDevice.getChannelSize() != 1) ? splitCount / 16 : 1);
    }

    /**
     * 刷新十六分屏
     */
    private void refreshHexView() {
        if (lastViewMode != SplitMode.HEX) {
            lastViewMode = SplitMode.HEX;
            updateSplitMode(SplitMode.HEX);
        }
        // Same clamping as refreshFourView, against allMonitors.
        if (allMonitors.size() == 0) {
            selectedPosition = 0;
        } else if (selectedPosition >= allMonitors.size()) {
            selectedPosition = allMonitors.size() - 1;
        }
        selectedMonitor = monitorList.get(selectedPosition);
        // Sixteen-pane slice. Example: index 20 in a list of 40 gives group 1, start 16 and end
        // min(32, 40) = 32.
        int groupIndex = selectedPosition / 16;
        int endIndex = monitorList.size() > (groupIndex + 1) * 16 ? (groupIndex + 1) * 16 : monitorList.size();
        int startIndex = groupIndex * 16;
        cachedMonitors.clear();
        for (int i = startIndex; i < endIndex; i++) {
            if (!monitorList.get(i).getDid().equals("")) {
                cachedMonitors.add(monitorList.get(i));
            }
        }
        pendingMonitors.clear();
        offPageMonitors.clear();
        // Stops and drops playing entries outside the sixteen-pane slice before pending ones are
        // worked out.
        for (MonitorInfo monitor : playingMonitors) {
            if (!cachedMonitors.contains(monitor)) {
                offPageMonitors.add(monitor);
            }
        }
        if (!offPageMonitors.isEmpty()) {
            stopMonitors(offPageMonitors);
            playingMonitors.removeAll(offPageMonitors);
        }
        for (MonitorInfo monitor : cachedMonitors) {
            if (!playingMonitors.contains(monitor)) {
                pendingMonitors.add(monitor);
            }
        }
        applyHexLayout();
        // Same listener re-registration and pane toggling as the four-pane refresh, applied after
        // applyHexLayout.
        for (MonitorInfo monitor : playingMonitors) {
            Monitor m = monitor.monitor;
            if (m != null && !TextUtils.isEmpty(m.getDID())) {
                monitorView.setViewVisibility(15000, 8, monitor.getPosition());
                monitorView.setViewVisibility(16000, 0, monitor.getPosition());
                monitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(m.getDID(), m.getMchannel(), m);
            }
        }
        for (MonitorInfo monitor : playingMonitors) {
            if (monitor.isOffLine) {
                startPlay(monitor);
            }
        }
        if (!pendingMonitors.isEmpty()) {
            startMonitors(pendingMonitors);
            playingMonitors.addAll(pendingMonitors);
        }
        // Rounds up by 16: 40 entries give 2 full pages plus a remainder of 8, so 3 pages.
        int total = monitorList.size();
        int remainder = total % 16;
        int pages = total / 16;
        if (remainder != 0) {
            pages++;
        }
        pageIndicator.showPage(selectedPosition / 16, (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : pages);
    }

    /**
     * 切换到九分屏
     */
    private void switchToNineView() {
        if (lastViewMode != SplitMode.NINE) {
            lastViewMode = SplitMode.NINE;
            updateSplitMode(SplitMode.NINE);
        }
        selectedMonitor = monitorList.get(selectedPosition);
        selectChannelByGrid(selectedPosition);
        monitorView.viewMoreByNine(selectedPosition, splitCount);
        // Page is the index divided by 9, and the total is splitCount / 9 unless the device has a
        // single channel.
        pageIndicator.showPage(selectedPosition / 9,
                (currentDevice == null || currentDevice.getChannelSize() != 1) ? splitCount / 9 : 1);
    }

    /**
     * 刷新九分屏
     */
    private void refreshNineView() {
        if (lastViewMode != SplitMode.NINE) {
            lastViewMode = SplitMode.NINE;
            updateSplitMode(SplitMode.NINE);
        }
        if (allMonitors.size() == 0) {
            selectedPosition = 0;
        } else if (selectedPosition >= allMonitors.size()) {
            selectedPosition = allMonitors.size() - 1;
        }
        selectedMonitor = monitorList.get(selectedPosition);
        // Example: index 10 in a list of 20 gives group 1, start 9 and end min(18, 20) = 18.
        int groupIndex = selectedPosition / 9;
        int endIndex = monitorList.size() > (groupIndex + 1) * 9 ? (groupIndex + 1) * 9 : monitorList.size();
        int startIndex = groupIndex * 9;
        cachedMonitors.clear();
        for (int i = startIndex; i < endIndex; i++) {
            if (!monitorList.get(i).getDid().equals("")) {
                cachedMonitors.add(monitorList.get(i));
            }
        }
        pendingMonitors.clear();
        offPageMonitors.clear();
        // Stops playing entries outside the nine-pane slice before pending ones are worked out.
        for (MonitorInfo monitor : playingMonitors) {
            if (!cachedMonitors.contains(monitor)) {
                offPageMonitors.add(monitor);
            }
        }
        if (!offPageMonitors.isEmpty()) {
            stopMonitors(offPageMonitors);
            playingMonitors.removeAll(offPageMonitors);
        }
        for (MonitorInfo monitor : cachedMonitors) {
            if (!playingMonitors.contains(monitor)) {
                pendingMonitors.add(monitor);
            }
        }
        applyNineLayout();
        for (MonitorInfo monitor : playingMonitors) {
            Monitor m = monitor.monitor;
            if (m != null && !TextUtils.isEmpty(m.getDID())) {
                monitorView.setViewVisibility(15000, 8, monitor.getPosition());
                monitorView.setViewVisibility(16000, 0, monitor.getPosition());
                monitor.setPlaying(true);
                DevicesManage.getInstance().regAVListener(m.getDID(), m.getMchannel(), m);
            }
        }
        for (MonitorInfo monitor : playingMonitors) {
            if (monitor.isOffLine) {
                startPlay(monitor);
            }
        }
        if (!pendingMonitors.isEmpty()) {
            startMonitors(pendingMonitors);
            playingMonitors.addAll(pendingMonitors);
        }
        // Rounds up by 9: 20 entries give 2 full pages plus a remainder of 2, so 3 pages.
        int total = monitorList.size();
        int remainder = total % 9;
        int pages = total / 9;
        if (remainder != 0) {
            pages++;
        }
        pageIndicator.showPage(selectedPosition / 9, (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : pages);
    }

    /**
     * 切换到单分屏
     */
    private void switchToSingleView() {
        if (lastViewMode != SplitMode.ONE) {
            lastViewMode = SplitMode.ONE;
            updateSplitMode(SplitMode.ONE);
        }
        selectedMonitor = monitorList.get(selectedPosition);
        selectChannel(selectedPosition);
        monitorView.viewSingle(selectedPosition, splitCount);
        // In single view every channel is its own page, so the index is the page and splitCount is
        // the total.
        pageIndicator.showPage(selectedPosition,
                (currentDevice != null && currentDevice.getChannelSize() == 1) ? 1 : splitCount);
        channelLabelTop.setText("通道：" + (selectedPosition + 1));
        channelLabelBottom.setText("通道：" + (selectedPosition + 1));
    }

    /**
     * 加载实时视图
     */
    private void loadLiveViews() {
        // Saved live views take priority. With the device-management flag set they are reset,
        // otherwise their channels are reloaded. The flag is then cleared, so the next load
        // reloads.
        if (FList.getInstance().getLiveViewsSize() > 0) {
            if (FList.isDeviceMenegment()) {
                loadChannels(FList.getInstance().getLiveViewLists());
            } else {
                reloadChannels(FList.getInstance().getLiveViewLists());
            }
            FList.setDeviceMenegment(false);
        } else if (layoutMode == SplitMode.FOUR) {
            initSplitMonitors();
        } else {
            prepareMonitors(layoutMode);
        }
    }

    /**
     * 选中要播放的通道
     */
    private void switchToSingleByMode() {
        if (lastViewMode != SplitMode.ONE) {
            lastViewMode = SplitMode.ONE;
            updateSplitMode(SplitMode.ONE);
        }
        selectedMonitor = monitorList.get(selectedPosition);
        selectChannelByGrid(selectedPosition);
        // Uses the single-view variant that matches the grid. For ONE or FOUR no monitorView call
        // is made here.
        if (layoutMode == SplitMode.NINE) {
            monitorView.viewSingleByNine(selectedPosition, splitCount);
        } else if (layoutMode == SplitMode.HEX) {
            monitorView.viewSingleByHex(selectedPosition, splitCount);
        }
        // The page total is the device's channel count when a device is known, otherwise
        // splitCount.
        pageIndicator.showPage(selectedPosition,
                (currentDevice != null) ? currentDevice.getChannelSize() : splitCount);
        channelLabelTop.setText("通道：" + (selectedPosition + 1));
        channelLabelBottom.setText("通道：" + (selectedPosition + 1));
    }

    /**
     * 跳转到收藏设备
     */
    private boolean jumpToCollectedDevice() {
        // A value of 0 or more is a pending jump index. The default -1 means there is none.
        int channel = UserPreferences.getInstance().getInt("str_data_collect_dev_jump_info", -1);
        if (channel >= 0) {
            // Writes -2, so the jump runs once and is not repeated on the next load.
            UserPreferences.getInstance().putInt("str_data_collect_dev_jump_info", -2);
            selectedPosition = channel;
            // switchToSingleView sets selectedMonitor, which startPlay then uses.
            switchToSingleView();
            startPlay(selectedMonitor);
            return true;
        }
        return false;
    }

    /**
     * 处理消息播放
     */
    private boolean handleEventChannel() {
        // Returns true whenever the screen was opened from a message, so the caller skips its
        // default handling. The channel only changes when the event channel is 0 or more.
        if (((MainActivity) activity).isFromMsg) {
            if (((MainActivity) activity).chooseDevPushInfo.getEventChannel() >= 0) {
                selectedPosition = ((MainActivity) activity).chooseDevPushInfo.getEventChannel();
                switchToSingleView();
                startPlay(selectedMonitor);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 隐藏所有底部面板
     */
    private void hideTabPanels() {
        // 8 is View.GONE. Both first-level panels are hidden and their tab checkboxes are
        // deselected, so no tab looks active.
        bottomRow.setVisibility(8);
        checkPtzPan.setSelected(false);
        centerControlPanel.setVisibility(8);
        checkPtzTilt.setSelected(false);
        bottomControlPanel.setVisibility(8);
        setPlaybackState(false);
        // Clearing activePanel records that no panel is open.
        activePanel = null;
    }

    /**
     * 隐藏二级面板
     */
    private void hideSubTabPanels() {
        // Hides the second-level PTZ panels and resets their checkboxes in the same way
        // hideTabPanels does for the top level.
        landPtzFocusOperateBar.setVisibility(8);
        checkPtzFocus.setSelected(false);
        extraControlPanel.setVisibility(8);
        checkPtzPreset.setSelected(false);
        landPtzPanel.setVisibility(8);
        setPlaybackState(false);
        activePanel = null;
    }

    /**
     * 按布局模式刷新播放窗口
     */
    private void refreshMonitorsForMode() {
        // Same slice comparison as the refresh methods, but without rebuilding the layout,
        // registering listeners again or redrawing the page indicator. Pending is computed before
        // the stops, which gives the same set because stopped entries are never in the slice.
        if (layoutMode == SplitMode.NINE) {
            int groupIndex = selectedPosition / 9;
            int endIndex = monitorList.size() > (groupIndex + 1) * 9 ? (groupIndex + 1) * 9 : monitorList.size();
            int startIndex = groupIndex * 9;
            cachedMonitors.clear();
            for (int i = startIndex; i < endIndex; i++) {
                if (!monitorList.get(i).getDid().equals("")) {
                    cachedMonitors.add(monitorList.get(i));
                }
            }
            pendingMonitors.clear();
            offPageMonitors.clear();
            for (MonitorInfo monitor : cachedMonitors) {
                if (!playingMonitors.contains(monitor)) {
                    pendingMonitors.add(monitor);
                }
            }
            for (MonitorInfo monitor : playingMonitors) {
                if (!cachedMonitors.contains(monitor)) {
                    offPageMonitors.add(monitor);
                }
            }
            if (!offPageMonitors.isEmpty()) {
                stopMonitors(offPageMonitors);
                playingMonitors.removeAll(offPageMonitors);
            }
            if (!pendingMonitors.isEmpty()) {
                startMonitors(pendingMonitors);
                playingMonitors.addAll(pendingMonitors);
            }
        } else if (layoutMode == SplitMode.FOUR) {
            // Four-pane slice: groups of 4, clipped to the end of the list.
            int groupIndex = selectedPosition / 4;
            int endIndex = monitorList.size() > (groupIndex + 1) * 4 ? (groupIndex + 1) * 4 : monitorList.size();
            int startIndex = groupIndex * 4;
            cachedMonitors.clear();
            for (int i = startIndex; i < endIndex; i++) {
                if (!monitorList.get(i).getDid().equals("")) {
                    cachedMonitors.add(monitorList.get(i));
                }
            }
            pendingMonitors.clear();
            offPageMonitors.clear();
            for (MonitorInfo monitor : cachedMonitors) {
                if (!playingMonitors.contains(monitor)) {
                    pendingMonitors.add(monitor);
                }
            }
            for (MonitorInfo monitor : playingMonitors) {
                if (!cachedMonitors.contains(monitor)) {
                    offPageMonitors.add(monitor);
                }
            }
            if (!offPageMonitors.isEmpty()) {
                stopMonitors(offPageMonitors);
                playingMonitors.removeAll(offPageMonitors);
            }
            if (!pendingMonitors.isEmpty()) {
                startMonitors(pendingMonitors);
                playingMonitors.addAll(pendingMonitors);
            }
        } else if (layoutMode == SplitMode.HEX) {
            // Sixteen-pane slice: groups of 16, clipped to the end of the list.
            int groupIndex = selectedPosition / 16;
            int endIndex = monitorList.size() > (groupIndex + 1) * 16 ? (groupIndex + 1) * 16 : monitorList.size();
            int startIndex = groupIndex * 16;
            cachedMonitors.clear();
            for (int i = startIndex; i < endIndex; i++) {
                if (!monitorList.get(i).getDid().equals("")) {
                    cachedMonitors.add(monitorList.get(i));
                }
            }
            pendingMonitors.clear();
            offPageMonitors.clear();
            for (MonitorInfo monitor : cachedMonitors) {
                if (!playingMonitors.contains(monitor)) {
                    pendingMonitors.add(monitor);
                }
            }
            for (MonitorInfo monitor : playingMonitors) {
                if (!cachedMonitors.contains(monitor)) {
                    offPageMonitors.add(monitor);
                }
            }
            if (!offPageMonitors.isEmpty()) {
                stopMonitors(offPageMonitors);
                playingMonitors.removeAll(offPageMonitors);
            }
            if (!pendingMonitors.isEmpty()) {
                startMonitors(pendingMonitors);
                playingMonitors.addAll(pendingMonitors);
            }
        }
        // Runs for every mode, including ONE, where no slice comparison happens.
        resumeSelectedPlayback();
    }

    /**
     * 选择当前Tab
     */
    private void selectTab(int tabIndex) {
        // 0 is View.VISIBLE. The container is shown first so that any tab can appear inside it.
        if (bottomControlPanel.getVisibility() != 0) {
            bottomControlPanel.setVisibility(0);
        }
        // Tabs 1 to 4 each select one checkbox or panel and hide the others. Any other value only
        // shows the container.
        if (tabIndex == 1) {
            checkPtzPanel.setSelected(true);
            checkPtzTilt.setSelected(false);
            checkPtzPan.setSelected(false);
            // Tab 1 also opens the PTZ position dialog while hiding both inline panels.
            showPtzPositionDialog();
            centerControlPanel.setVisibility(8);
            bottomRow.setVisibility(8);
            setPlaybackState(false);
        } else if (tabIndex == 2) {
            checkPtzPanel.setSelected(false);
            checkPtzTilt.setSelected(true);
            checkPtzPan.setSelected(false);
            centerControlPanel.setVisibility(0);
            bottomRow.setVisibility(8);
            setPlaybackState(false);
        } else if (tabIndex == 3) {
            checkPtzPanel.setSelected(false);
            checkPtzTilt.setSelected(false);
            checkPtzPan.setSelected(true);
            centerControlPanel.setVisibility(8);
            bottomRow.setVisibility(0);
            setPlaybackState(false);
        } else if (tabIndex == 4) {
            checkPtzPanel.setSelected(false);
            checkPtzTilt.setSelected(false);
            checkPtzPan.setSelected(false);
            centerControlPanel.setVisibility(8);
            bottomRow.setVisibility(8);
            // Tab 4 is the only tab that turns the playback state on.
            setPlaybackState(true);
        }
    }

    /**
     * 更新设备控制状态
     */
    private void updateDeviceControls() {
        try {
            if (currentDevice != null) {
                // The IR-cut controls are enabled only for an IPC device that reports double
                // IR-cut. Otherwise they are disabled and show the "not" drawable.
                if (currentDevice.isDoubleIrcut && currentDevice.isIPC()) {
                    bottomPanel.setEnabled(true);
                    ircutIcon.setBackgroundResource(R.drawable.liveview_ircut);
                    bottomStatusPanel.setEnabled(true);
                    ircutSecondaryIcon.setBackgroundResource(R.drawable.liveview_ircut);
                } else {
                    bottomPanel.setEnabled(false);
                    ircutIcon.setBackgroundResource(R.drawable.liveview_ircut_not);
                    bottomStatusPanel.setEnabled(false);
                    ircutSecondaryIcon.setBackgroundResource(R.drawable.liveview_ircut_not);
                }
            }
            // The talk and fullscreen controls follow two-way audio support together with the IPC
            // type.
            if (currentDevice.isTwoWayAudio() && currentDevice.isIPC()) {
                alarmOverlay.setEnabled(true);
                infoOverlay.setEnabled(true);
                landSpeakIcon.setEnabled(true);
                fullscreenIcon.setEnabled(true);
            } else {
                alarmOverlay.setEnabled(false);
                infoOverlay.setEnabled(false);
                landSpeakIcon.setEnabled(false);
                fullscreenIcon.setEnabled(false);
            }
        } catch (Exception e) {
            // Any exception ends the update silently, leaving the controls that were already set.
            return;
        }
    }

    /**
     * 判断设备是否有图像
     */
    private boolean hasVideo() {
        // Reports false only when the device is known and says the selected channel has no video.
        // A missing device, or an exception (which is logged), counts as having video.
        try {
            DeviceInfo device = this.selectedMonitor.getDeviceInfo();
            if (device != null && !device.getHasVideoByChannel(this.selectedMonitor.getChannel())) {
                return false;
            }
        } catch (Exception e) {
            LogUtil.reportException(e);
        }
        return true;
    }

    /*
     * Drives a live camera view that lays channel slots out in grids of one, four, nine or sixteen
     * cells, opens video and audio streams for the cells on the current page, and reacts to touches on
     * each cell. monitorList holds the slots of the active grid and playingMonitors the ones whose
     * streams were opened. selectedPosition and selectedMonitor mark the focused slot, and paging,
     * dragging and quality changes read and move these together. initData must run first, because it
     * creates the lists that the loading methods clear and fill. It also starts a 20-second offline
     * retry loop, and the first load starts a repeating status timer.
     */
	/**
	 * Screen y above which a dragged cell counts as over the delete bar.
	 */
	private int deleteBarBottom = 0;
	private LinearLayout topRow, toolRow, landToolRow;
	private ImageView recordIcon;
	private LinearLayout ptzPanel;
	private RelativeLayout recordLayout;
	private LinearLayout deleteCameraBar;
	private ImageView deleteCameraIcon;
	private LinearLayout.LayoutParams originalLayoutParams;

	public void closePtz() {
		// Assumes selectedMonitor is set; clearing both PTZ flags and hiding the PTZ frame returns
		// the portrait view to control mode 20.
		selectedMonitor.monitor.isPTZCap = false;
		isPtzActive = false;
		frameMonitorArea.setVisibility(View.GONE);
		controlMode = 20;
		selectTab(4);
	}

	public void closeLandPtz() {
		// Does nothing unless fullScreen is set; otherwise it restores the grid, hides the
		// landscape mode panel and shows ptzPanel before clearing the PTZ flags.
		if (fullScreen) {
			controlMode = 20;
			gridLayout.setVisibility(View.VISIBLE);
			landModeChangeLayout.setVisibility(View.GONE);
			ptzPanel.setVisibility(View.VISIBLE);
			selectedMonitor.monitor.isPTZCap = false;
			isPtzActive = false;
			selectLandPtzTab(4);
		}
	}

	public boolean isLandscape() {
		// Only an explicit landscape orientation returns true; portrait and any other value, such
		// as undefined, give false.
		int configuration = getResources().getConfiguration().orientation;
		if (configuration == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		} else if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}

	public void showRecordingIcon() {
		// Both the portrait and the landscape icon are set, so both orientations show the same
		// recording state.
		recordIcon.setBackgroundResource(R.drawable.liveview_recording_sel);
		landRecordIcon.setBackgroundResource(R.drawable.liveview_recording_sel);
	}

	public void resetRecordingIcon() {
		// The animation is stopped only if it exists and is running, so calling this when no
		// animation was started just resets the icons and selection.
		if (recordAnimation != null && recordAnimation.isRunning()) {
			recordAnimation.stop();
		}
		recordIcon.setBackgroundResource(R.drawable.liveview_recording);
		landRecordIcon.setBackgroundResource(R.drawable.liveview_recording);

		recordLayout.setSelected(false);
		centerOverlay.setSelected(false);
	}

	public void refreshCollectIcon() {
		// Any exception from the collected-state lookup or the views is reported through LogUtil
		// and leaves the icons as they were.
		try {
			if (isCurrentDeviceCollected()) {
				collectIcon.setImageResource(R.drawable.ic_collect_select);
				collectIconLand.setImageResource(R.drawable.ic_collect_select);
			} else {
				collectIcon.setImageResource(R.drawable.ic_collect_no_select);
				collectIconLand.setImageResource(R.drawable.ic_collect_no_select);
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	private void loadChannels(List<ChannelInfo> channels) {
		// Null or empty input leaves every list and the grid untouched.
		if (channels != null && channels.size() != 0) {
			selectedPosition = 0;
			newMonitorInfos.clear();
			monitorList.clear();
			playingMonitors.clear();
			allMonitors.clear();
			buildMonitorInfos(channels);
			allMonitors.addAll(newMonitorInfos);
			// Read before clearLiveViews empties the list; when exactly one live view was
			// registered, loadFourGrid switches to the single-cell view.
			final boolean isOneActivity = FList.getInstance().getLiveViewsSize() == 1;
			FList.getInstance().clearLiveViews();
			restoreFourLayout();
			loadFourGrid(isOneActivity);
		}
	}

	private void setRecordingIcon(boolean val) {
		if (val) {
			showRecordingIcon();
		} else {
			resetRecordingIcon();
		}
	}

	private void reloadChannels(List<ChannelInfo> channels) {
		if (channels == null || channels.size() == 0) {
			return;
		}
		// Restores the previously focused slot, then resets lastPlayPosition so that a later
		// reload starts from slot 0 unless it is set again.
		selectedPosition = lastPlayPosition;
		lastPlayPosition = 0;
		newMonitorInfos.clear();
		playingMonitors.clear();
		allMonitors.clear();
		monitorList.clear();
		buildMonitorInfos(channels);
		allMonitors.addAll(newMonitorInfos);
		FList.getInstance().clearLiveViews();
		List<MonitorInfo> newPlayedInfos;
		// Rebuilds the grid in the layout already chosen; any mode other than FOUR or NINE,
		// including ONE, gets the sixteen-cell grid.
		if (layoutMode == SplitMode.FOUR) {
			restoreFourLayout();
			newPlayedInfos = new ArrayList<MonitorInfo>(4);
		} else if (layoutMode == SplitMode.NINE) {
			restoreNineLayout();
			newPlayedInfos = new ArrayList<MonitorInfo>(9);
		} else {
			restoreHexLayout();
			newPlayedInfos = new ArrayList<MonitorInfo>(16);
		}
		// Clamps a remembered slot that no longer exists: slot 10 with 8 slots in monitorList
		// becomes the last index of newMonitorInfos.
		if (selectedPosition > monitorList.size() - 1) {
			selectedPosition = newMonitorInfos.size() - 1;
		}

		selectedMonitor = monitorList.get(selectedPosition);
		// Only slots already flagged as playing are reopened. For each, the view keyed 15000 is
		// hidden and the one keyed 16000 is shown (8 and 0 are View.GONE and View.VISIBLE), and
		// the listener is registered before any stream is requested.
		for (MonitorInfo item : monitorList) {
			if (item.isPlaying()) {
				Monitor monitor = item.monitor;
				String did = monitor.getDID();
				if (monitor != null && !TextUtils.isEmpty(did)) {
					monitorView.setViewVisibility(15000, 8, item.getPosition());
					monitorView.setViewVisibility(16000, 0, item.getPosition());
					DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
					newPlayedInfos.add(item);
				}
			}
		}
		if (!newPlayedInfos.isEmpty()) {
			// Gathers channels by device so that a masked device gets one request; grouping
			// depends on ChannelGroup's equality, and a matching group only has the new channel
			// appended.
			List<ChannelGroup> groupList = new ArrayList<ChannelGroup>(1);
			for (MonitorInfo info : newPlayedInfos) {
				ChannelGroup group = new ChannelGroup();
				String did = info.getDid();
				DeviceInfo device = info.getDeviceInfo();
				int channel = info.monitor.getMchannel();
				group.did = did;
				group.size = device.getChannelSize();
				group.channels.add(channel);
				group.isMask = device.isOpenMask();
				if (groupList.contains(group)) {
					ChannelGroup tmp = groupList.get(groupList.indexOf(group));
					tmp.channels.add(channel);
				} else {
					groupList.add(group);
				}
			}
			for (ChannelGroup group : groupList) {
				if (group.isMask) {
					int size = group.size;
					// A masked single-channel device always sends "0", and a masked multi-channel
					// device sends the string buildMaskString makes from its channels; unmasked
					// devices get one request per channel number.
					String value = size > 1 ? buildMaskString(group.channels, size) : "0";
					openVideoStreamAsync(group.did, value, 5);
				} else {
					for (int channel : group.channels) {
						openVideoStreamAsync(group.did, Integer.toString(channel), 5);
					}
				}
			}
			// Entries join playingMonitors only after their open requests are issued.
			for (MonitorInfo item : newPlayedInfos) {
				playingMonitors.add(item);
				item.setPlaying(true);
			}
		}

		if (layoutMode == SplitMode.FOUR) {
			// The page is the slot divided by 4, and the total is 1 for a single-channel device,
			// else splitCount / 4; slot 6 with splitCount 16 shows page 1 of 4.
			pageIndicator.showPage(selectedPosition / 4,
					currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 4);

			// A page with exactly one playing channel is shown in the single-cell view instead of
			// the grid.
			if (newPlayedInfos.size() == 1) {
				switchToSingleView();
			} else {
				switchToFourView();
			}
		} else if (layoutMode == SplitMode.NINE) {
			pageIndicator.showPage(selectedPosition / 9,
					currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 9);
			if (newPlayedInfos.size() == 1) {
				switchToSingleByMode();
			} else {
				switchToNineView();
			}
		} else if (layoutMode == SplitMode.HEX) {
			pageIndicator.showPage(selectedPosition / 16,
					currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 16);
			if (newPlayedInfos.size() == 1) {
				switchToSingleByMode();
			} else {
				switchToHexView();
			}
		}

		// The first run comes after 1000 ms and then every 1500 ms, on the Timer's own background
		// thread.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new StatusTimerTask(), 1000, 1500);
		}
	}

	private void setMonitorTouchListeners(List<Monitor> listViews) {
		for (Monitor monitor : listViews) {
			monitor.support_zoom = false;
			monitor.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// While recording, every touch is consumed with a toast, so the selection
					// cannot change mid-recording.
					if (isRecording) {
						// 录像过程中，禁止其他操作
						ToastUtil.showToast(activity, getText(R.string.device_liveview_recording).toString());
						return true;
					}
					if (selectedPosition >= monitorList.size()) {
						return true;
					}
					previousPosition = selectedPosition;
					// Cell view ids are offset by 14000, so id 14005 selects slot 5;
					// previousPosition keeps the old slot for rollback.
					selectedPosition = v.getId() - 14000;
					selectedMonitor = monitorList.get(selectedPosition);
					// Touching a slot without a device id restores the old selection, closes
					// landscape PTZ and consumes the event.
					if (TextUtils.isEmpty(selectedMonitor.getDid())) {
						selectedPosition = previousPosition;
						closeLandPtz();
						return true;
					}
					if (previousPosition != selectedPosition) {
						isPageBusy = true;
					}
					if (monitorList == null || monitorList.size() == 0) {
						return true;
					}
					if (monitorList.size() < selectedPosition + 1) {
						return true;
					}
					currentDevice = FList.getInstance().getDeviceInfoById(selectedMonitor.getDid());
					int action = 0;
					// With no drag flagged, or a drag flagged but no panel attached, the event
					// goes to the gesture detector instead of the drag logic.
					if (!isChannelSelected) {
						return gestureDetector.onTouchEvent(event);
					}
					if (bottomPanelLayout == null) {
						isChannelSelected = true;
						return gestureDetector.onTouchEvent(event);
					}
					action = event.getAction();
					int offsetX, offsetY;
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_CANCEL:
							break;
						case MotionEvent.ACTION_MOVE:
							// Opposite margins move in opposite directions, so the panel shifts by
							// the finger offset without resizing; a 30 px drag to the right adds
							// 30 to the left margin and removes 30 from the right.
							offsetX = (int) event.getRawX() - pageIndex;
							offsetY = (int) event.getRawY() - pageCount;
							itemLayoutParams.leftMargin = originalLayoutParams.leftMargin + offsetX;
							itemLayoutParams.rightMargin = originalLayoutParams.rightMargin - offsetX;
							itemLayoutParams.topMargin = originalLayoutParams.topMargin + offsetY;
							itemLayoutParams.bottomMargin = originalLayoutParams.bottomMargin - offsetY;
							bottomPanelLayout.setLayoutParams(itemLayoutParams);
							bottomPanelLayout.getLocationOnScreen(locationOnScreen);
							// A dragged slot that is not playing is moved but never highlights the
							// delete bar.
							if (!isPlayingAt(selectedPosition)) {
								return true;
							}
							// The flag check makes the bar change colour once per crossing rather
							// than on every move event.
							if (locationOnScreen[1] < deleteBarBottom) {
								if (!isOverDeleteArea) {
									deleteCameraBar.setBackgroundColor(Color.RED);
									deleteCameraIcon.setImageResource(R.drawable.delete_camera_2);
									isOverDeleteArea = true;
								}
							} else {
								if (isOverDeleteArea) {
									deleteCameraBar.setBackgroundResource(R.color.colorPrimaryNormal);
									deleteCameraIcon.setImageResource(R.drawable.delete_camera_1);
									isOverDeleteArea = false;
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							// Release always restores the original layout and clears the drag
							// state first; a playing slot dropped over the bar then has its speed
							// panel hidden and its monitor closed.
							bottomPanelLayout.setLayoutParams(originalLayoutParams);
							isChannelSelected = false;
							bottomPanelLayout = null;
							originalLayoutParams = null;
							deleteCameraBar.setVisibility(View.GONE);
							deleteCameraBar.setBackgroundResource(R.color.colorPrimaryNormal);
							deleteCameraIcon.setImageResource(R.drawable.delete_camera_1);
							if (isOverDeleteArea) {
								if (isPlayingAt(selectedPosition)) {
									setSpeedPanel(false);
									closeMonitor(selectedMonitor, true);
								}
							}
							isOverDeleteArea = false;
							break;
						default:
							break;
					}
					return true;
				}
			});
		}
	}

	private void setSlidingEnabled(boolean val) {
		// TOUCHMODE_MARGIN lets the sliding menu open by a swipe from the screen edge;
		// TOUCHMODE_NONE stops swipes from opening it.
		if (val) {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		} else {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}
	}

	private void turnNinePage(int direction) {
		// Direction 0 goes one page back and 1 one page forward. Slot 12 with splitCount 18 is on
		// page 1: back moves to slot 3, and forward stops because page 2 is not below 18 / 9 = 2.
		// Any other direction changes nothing.
		int pageNumBefore = selectedPosition / 9;
		switch (direction) {
			case 0:
				pageNumBefore = pageNumBefore - 1;
				if (pageNumBefore < 0) {
					isPageBusy = false;
					return;
				}
				selectedPosition = selectedPosition - 9;
				switchToNineView();
				// updatePage runs only when more than one page's worth of slots exists.
				if (monitorList.size() > 9) {
					updatePage(9);
				}
				break;
			case 1:
				pageNumBefore = pageNumBefore + 1;
				if (pageNumBefore >= splitCount / 9) {
					isPageBusy = false;
					return;
				}
				selectedPosition = selectedPosition + 9;
				switchToNineView();
				if (monitorList.size() > 9) {
					updatePage(9);
				}
				break;
		}
	}

	private void loadFourGrid(boolean needHide) {
		// Needs selectedPosition inside monitorList and the list to hold the whole page; slot 6
		// reads indices 4 to 7.
		int pageNum = selectedPosition / 4;
		MonitorInfo selected = monitorList.get(selectedPosition);
		selectedMonitor = selected;
		List<MonitorInfo> tmpPlayInfos = new ArrayList<MonitorInfo>(4);
		int index = 0;
		for (int i = pageNum * 4; i < (pageNum + 1) * 4; i++) {
			MonitorInfo item = monitorList.get(i);
			Monitor monitor = item.monitor;
			String did = monitor.getDID();
			// Slots with a device id get their listener registered and are queued for opening;
			// empty slots are skipped.
			if (monitor != null && !TextUtils.isEmpty(did)) {
				monitorView.setViewVisibility(15000, 8, item.getPosition());
				monitorView.setViewVisibility(16000, 0, item.getPosition());
				DevicesManage.getInstance().regAVListener(did, monitor.getMchannel(), monitor);
				tmpPlayInfos.add(item);
			}
		}

		if (!tmpPlayInfos.isEmpty()) {
			List<ChannelGroup> groupList = new ArrayList<ChannelGroup>(1);
			for (MonitorInfo info : tmpPlayInfos) {
				ChannelGroup group = new ChannelGroup();
				String did = info.getDid();
				DeviceInfo device = info.getDeviceInfo();
				int channel = info.monitor.getMchannel();
				group.did = did;
				group.size = device.getChannelSize();
				group.channels.add(channel);
				group.isMask = device.isOpenMask();
				if (index++ / 4 == pageNum) {
					if (groupList.contains(group)) {
						ChannelGroup tmp = groupList.get(groupList.indexOf(group));
						tmp.channels.add(channel);
					} else {
						groupList.add(group);
					}
				}
			}
			for (ChannelGroup group : groupList) {
				if (group.isMask) {
					int size = group.size;
					String value = size > 1 ? buildMaskString(group.channels, size) : "0";
					openVideoStreamAsync(group.did, value, 5);
				} else {
					for (int channel : group.channels) {
						openVideoStreamAsync(group.did, Integer.toString(channel), 5);
					}
				}
			}
			for (MonitorInfo item : tmpPlayInfos) {
				item.setPlaying(true);
				playingMonitors.add(item);
			}
		}
		pageIndicator.showPage(selectedPosition,
				currentDevice != null && currentDevice.getChannelSize() == 1 ? 1 : splitCount / 4);

		// needHide is true when exactly one live view was registered before loadChannels cleared
		// them.
		if (needHide) {
			switchToSingleView();
		}

		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new StatusTimerTask(), 1000, 1500);
		}

		// Audio is opened only for the focused slot, and lastPosition records that slot.
		isAudioDecoding = true;
		DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(),
				Integer.toString(selectedMonitor.getChannel()));
		lastPosition = selectedPosition;
	}

	@Override
	protected void initData() {
		// Views and listeners must exist before the icon, the gesture detector and the grids below
		// use them.
		initOrientationListener();
		registerStatusReceiver();
		alarmIcon.setImageResource(R.drawable.top_back_left_selector);
		MainActivity mainActivity = (MainActivity) activity;
		slidingMenu = mainActivity.getSlidingMenu();
		gestureDetector = new TapGestureDetector(getActivity(), gestureListener);
		// The lists are created here, so loadChannels, reloadChannels and offlineChecker must not
		// run before initData.
		allMonitors = new ArrayList<MonitorInfo>(16);
		playingMonitors = new CopyOnWriteArrayList<MonitorInfo>();
		offPageMonitors = new ArrayList<MonitorInfo>(16);
		cachedMonitors = new ArrayList<MonitorInfo>(16);
		pendingMonitors = new ArrayList<MonitorInfo>(16);
		collectDevList = loadCollectDevList();
		restoreFourLayout();
		bindClickListeners();
		setSlidingEnabled(!fullScreen);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		networkHelper = new NetworkStateHelper(activity);
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		}
		cachedToken = AccountStore.getAccount();
		ldLabel = getText(R.string.device_liveview_ld).toString();
		distinctLabel = getText(R.string.device_liveview_sd).toString();
		hdLabel = getText(R.string.device_liveview_hd).toString();
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// Three quarters of the width in portrait and of the height otherwise; a 1080-pixel
		// portrait width gives 810.
		if (PlayBackFragment.isPortrait(activity)) {
			//屏幕的宽高赋值
			fullHeight = dm.widthPixels * 3 / 4;
		} else {
			fullHeight = dm.heightPixels * 3 / 4;
		}
		messageHandler.sendEmptyMessage(MSG_RESIZE_CONTAINER);

		// A stored name other than "NONE" opens the speed panel and is removed at once, so it
		// applies to one start only.
		String favorite_name = prefs.getString("favo_name", "");
		if (favorite_name.length() > 0 && !favorite_name.equals("NONE")) {
			setSpeedPanel(true);
			favoriteName = favorite_name;
			prefs.edit().remove("favo_name").commit();
		}
		// With no live views to show, a back key press is simulated instead of loading; otherwise
		// the first entry's device sets the title and controls.
		if (FList.getInstance().getLiveViewLists() == null || FList.getInstance().getLiveViewLists().size() == 0) {
			getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		} else {
			currentDevice = FList.getInstance()
					.getDeviceInfoById(FList.getInstance().getLiveViewLists().get(0).getDid());
			titleText.setText(currentDevice.getNickName());
			updateDeviceControls();
			isLoaded = true;
			// Runs after isLoaded is set; the offline check first fires 20 seconds later.
			onHiddenChanged(false);
			pollHandler.postDelayed(offlineChecker, 20 * 1000);
		}

	}

	private boolean isPlayingOnline(int position) {
		// A position outside monitorList throws; a null, stopped or offline slot gives false.
		MonitorInfo info = monitorList.get(position);
		return info != null && info.isPlaying() && !info.isOffLine;
	}

	// Highlights the option at the given index in both the portrait and the landscape bar
	private void setQualityTextColor(int selectedIndex) {
		// -1 is the ARGB value of white. Index 0, 1 or 2 gives the primary colour to
		// ircutNormalText, dateText or hdText in portrait and to landIrcutNormalText,
		// landIrcutColorText or channelText in landscape, and whitens the others; any other index
		// changes nothing.
		int color = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
		switch (selectedIndex) {
			case 0:
				ircutNormalText.setTextColor(color);
				dateText.setTextColor(-1);
				hdText.setTextColor(-1);

				landIrcutNormalText.setTextColor(color);
				landIrcutColorText.setTextColor(-1);
				channelText.setTextColor(-1);
				break;
			case 1:
				ircutNormalText.setTextColor(-1);
				dateText.setTextColor(color);
				hdText.setTextColor(-1);

				landIrcutNormalText.setTextColor(-1);
				landIrcutColorText.setTextColor(color);
				channelText.setTextColor(-1);
				break;
			case 2:
				ircutNormalText.setTextColor(-1);
				dateText.setTextColor(-1);
				hdText.setTextColor(color);

				landIrcutNormalText.setTextColor(-1);
				landIrcutColorText.setTextColor(-1);
				channelText.setTextColor(color);
				break;
			default:
				break;
		}
	}

	private void changeQuality(final int quality) {
		// The quality is stored on the slot and sent at once, then sent again 1000 ms later unless
		// the fragment was hidden in the meantime. The delayed run reads selectedMonitor again, so
		// a selection change within that second sends it to the new slot.
		final String qualityStr = Integer.toString(quality);
		selectedMonitor.setQuality(quality);
		monitorView.setViewVisibility(16000, View.VISIBLE, selectedMonitor.getPosition());

		setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityStr);
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isHidden) {
					return;
				}
				setQualityAndCloseAudio(selectedMonitor.getDid(), selectedMonitor.getChannel(), qualityStr);
			}
		}, 1000);
	}

    /*
     * Drives a multi-channel live-view screen. A list of channel slots (monitorList) is laid out as
     * one, four, nine or sixteen split pages, and the slot index selectedPosition decides which page is
     * shown and which slot commands act on. The paging methods move selectedPosition by one page,
     * switch the view and then call updatePage. updatePage compares the page's slots with
     * playingMonitors, so only channels that changed are started or stopped. startPlay and stopPlay
     * open and close streams through DevicesManage and keep playingMonitors, the slot overlays and the
     * recording, zoom, PTZ and audio flags in step.
     */
    private RelativeLayout topOverlay;
    private LinearLayout landControlBar;
    private LinearLayout controlBar2;
    private TextView bottomText;

    /**
     * Sends a PTZ command for the selected slot. A null slot only shows a toast, and an empty did
     * sends nothing.
     */
    private void sendPtzCommand(String command) {
        MonitorInfo info = this.monitorList.get(this.selectedPosition);
        if (info == null) {
            ToastUtil.showToast(this.activity, getString(R.string.ple_select_channel));
            return;
        }
        String did = info.getDid();
        if (TextUtils.isEmpty(did)) {
            return;
        }
        // Speed is read from preferences on every call, defaulting to 5, so a changed setting
        // applies to the next command.
        DevicesManage.getInstance().ptzNormal(did, Integer.toString(info.getChannel()), command, "" + this.prefs.getInt("ptz_speed", 5), "500", null);
    }

    // Starts the monitors of the page holding the current channel and stops the ones no longer on it
    private void updatePage(int splits) {
        // The NINE, FOUR and HEX branches run identical steps and differ only in the mode check,
        // so a change to one must be copied to the others. In SplitMode.ONE the method goes
        // straight to resumeSelectedPlayback.
        if (this.layoutMode == SplitMode.NINE) {
            // End of the page holding selectedPosition, clipped to the list size. With splits 4 and
            // selectedPosition 6, startIndex is 4 and maxSize is 8, or 6 if the list has only 6
            // slots.
            int maxSize = (this.selectedPosition / splits + 1) * splits;
            if (this.monitorList.size() <= maxSize) {
                maxSize = this.monitorList.size();
            }
            int startIndex = (this.selectedPosition / splits) * splits;
            this.cachedMonitors.clear();
            for (int i = startIndex; i < maxSize; i++) {
                // Slots with an empty did hold no device and are left out, so they are neither
                // started nor counted as on the page.
                if (!this.monitorList.get(i).getDid().equals("")) {
                    this.cachedMonitors.add(this.monitorList.get(i));
                }
            }
            this.pendingMonitors.clear();
            this.offPageMonitors.clear();
            // Slots on the new page that are not yet playing are queued to start.
            for (MonitorInfo info : this.cachedMonitors) {
                if (!this.playingMonitors.contains(info)) {
                    this.pendingMonitors.add(info);
                }
            }
            // Playing slots outside the new page are queued to stop, so switching pages does not
            // leave off-screen streams open.
            for (MonitorInfo info2 : this.playingMonitors) {
                if (!this.cachedMonitors.contains(info2)) {
                    this.offPageMonitors.add(info2);
                }
            }
            // Stopping runs before starting, and playingMonitors is updated after each call so it
            // matches what was sent.
            if (!this.offPageMonitors.isEmpty()) {
                stopMonitors(this.offPageMonitors);
                this.playingMonitors.removeAll(this.offPageMonitors);
            }
            if (!this.pendingMonitors.isEmpty()) {
                startMonitors(this.pendingMonitors);
                this.playingMonitors.addAll(this.pendingMonitors);
            }
        }else if (this.layoutMode == SplitMode.FOUR) {
            int maxSize = (this.selectedPosition / splits + 1) * splits;
            if (this.monitorList.size() <= maxSize) {
                maxSize = this.monitorList.size();
            }
            int startIndex = (this.selectedPosition / splits) * splits;
            this.cachedMonitors.clear();
            for (int i = startIndex; i < maxSize; i++) {
                if (!this.monitorList.get(i).getDid().equals("")) {
                    this.cachedMonitors.add(this.monitorList.get(i));
                }
            }
            this.pendingMonitors.clear();
            this.offPageMonitors.clear();
            for (MonitorInfo info : this.cachedMonitors) {
                if (!this.playingMonitors.contains(info)) {
                    this.pendingMonitors.add(info);
                }
            }
            for (MonitorInfo info2 : this.playingMonitors) {
                if (!this.cachedMonitors.contains(info2)) {
                    this.offPageMonitors.add(info2);
                }
            }
            if (!this.offPageMonitors.isEmpty()) {
                stopMonitors(this.offPageMonitors);
                this.playingMonitors.removeAll(this.offPageMonitors);
            }
            if (!this.pendingMonitors.isEmpty()) {
                startMonitors(this.pendingMonitors);
                this.playingMonitors.addAll(this.pendingMonitors);
            }
        }else if(this.layoutMode == SplitMode.HEX){
            int maxSize = (this.selectedPosition / splits + 1) * splits;
            if (this.monitorList.size() <= maxSize) {
                maxSize = this.monitorList.size();
            }
            int startIndex = (this.selectedPosition / splits) * splits;
            this.cachedMonitors.clear();
            for (int i = startIndex; i < maxSize; i++) {
                if (!this.monitorList.get(i).getDid().equals("")) {
                    this.cachedMonitors.add(this.monitorList.get(i));
                }
            }
            this.pendingMonitors.clear();
            this.offPageMonitors.clear();
            for (MonitorInfo info : this.cachedMonitors) {
                if (!this.playingMonitors.contains(info)) {
                    this.pendingMonitors.add(info);
                }
            }
            for (MonitorInfo info2 : this.playingMonitors) {
                if (!this.cachedMonitors.contains(info2)) {
                    this.offPageMonitors.add(info2);
                }
            }
            if (!this.offPageMonitors.isEmpty()) {
                stopMonitors(this.offPageMonitors);
                this.playingMonitors.removeAll(this.offPageMonitors);
            }
            if (!this.pendingMonitors.isEmpty()) {
                startMonitors(this.pendingMonitors);
                this.playingMonitors.addAll(this.pendingMonitors);
            }
        }

        // Runs in every mode, including ONE, after the page update.
        resumeSelectedPlayback();
    }

    /**
     * Moves selectedPosition by one sixteen-slot page: 0 goes back, 1 goes forward, and other
     * values do nothing. At either end it only clears isPageBusy. The page update runs only when
     * there are more than sixteen slots.
     */
    private void scrollPageSixteen(int direction) {
        switch (direction) {
            case 0:
                int page = (this.selectedPosition / 16) - 1;
                if (page < 0) {
                    this.isPageBusy = false;
                } else {
                    this.selectedPosition -= 16;
                    switchToHexView();
                    if (this.monitorList.size() > 16) {
                        updatePage(16);
                    }
                }
                return;
            case 1:
                // Forward is allowed while the next page index stays below splitCount / 16. With
                // splitCount 32 and selectedPosition 3, the check is 0 + 1 < 2, so the channel
                // moves to 19; from 19 the check is 1 + 1 >= 2, which stops it.
                if ((this.selectedPosition / 16) + 1 >= this.splitCount / 16) {
                    this.isPageBusy = false;
                } else {
                    this.selectedPosition += 16;
                    switchToHexView();
                    if (this.monitorList.size() > 16) {
                        updatePage(16);
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets the PTZ capability flag on the selected slot's monitor and mirrors it in isPtzActive
     * and the two selected states; selectedMonitor and its monitor must be non-null.
     */
    private void setPtzEnabled(boolean enable) {
        if (!enable) {
            this.selectedMonitor.monitor.isPTZCap = false;
            this.isPtzActive = false;
            contentLayout.setSelected(false);
            bottomOverlay.setSelected(false);
        } else {
            this.selectedMonitor.monitor.isPTZCap = true;
            this.isPtzActive = true;
            contentLayout.setSelected(true);
            bottomOverlay.setSelected(true);

        }
    }

    /**
     * Four-slot version of scrollPageSixteen that always calls updatePage(4). Example: with
     * selectedPosition 5, splitCount 16 and dir 1, 5 / 4 + 1 = 2 < 4, so the channel becomes 9.
     * With dir 0 from channel 2, the page is -1, so it only clears isPageBusy.
     */
    private void scrollPageFour(int dir) {
        switch (dir) {
            case 0:
                int page = (this.selectedPosition / 4) - 1;
                if (page < 0) {
                    this.isPageBusy = false;
                } else {
                    this.selectedPosition -= 4;
                    switchToFourView();
                    updatePage(4);
                }
                return;
            case 1:
                if ((this.selectedPosition / 4) + 1 >= this.splitCount / 4) {
                    this.isPageBusy = false;
                } else {
                    this.selectedPosition += 4;
                    switchToFourView();
                    updatePage(4);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Acts only when called with false: it clears recording on the selected slot, the fragment
     * flag and that slot's recording overlay. A call with true does nothing.
     */
    private void stopRecording(boolean record) {
        if (!record) {
            this.selectedMonitor.setRecording(false);
            setRecordingIcon(false);
            this.isRecording = false;
            this.monitorView.setViewVisibility(18000, 8, this.selectedMonitor.getPosition());
        }
    }

    /**
     * Keeps the IR-cut button layout and the bottom status panel in the same selected state.
     */
    private void setPanelTwoSelected(boolean selected) {
        if (selected) {
            this.ircutButtonLayout.setSelected(true);
            this.bottomStatusPanel.setSelected(true);
        } else {
            this.ircutButtonLayout.setSelected(false);
            this.bottomStatusPanel.setSelected(false);
        }
    }

    /**
     * Colors the quality labels in both the portrait and landscape sets. Values 0, 4 and 5
     * highlight alertText and bitrateText, 1 to 3 highlight the mid labels, and 6 highlights the
     * high labels. Highlighted text uses colorPrimary and the rest is white; other values leave
     * all colors unchanged.
     */
    private void highlightTab(int tabIndex) {
        int activeColor = ContextCompat.getColor(this.getActivity(), R.color.colorPrimary);
        switch (tabIndex) {
            case 0:
            case 4:
            case 5:
                this.alertText.setTextColor(activeColor);
                this.qualityMidText.setTextColor(Color.WHITE);
                this.qualityHighText.setTextColor(Color.WHITE);
                this.bitrateText.setTextColor(activeColor);
                this.landQualityMidText.setTextColor(Color.WHITE);
                this.landQualityHighText.setTextColor(Color.WHITE);
                return;
            case 1:
            case 2:
            case 3:
                this.alertText.setTextColor(Color.WHITE);
                this.qualityMidText.setTextColor(activeColor);
                this.qualityHighText.setTextColor(Color.WHITE);
                this.bitrateText.setTextColor(Color.WHITE);
                this.landQualityMidText.setTextColor(activeColor);
                this.landQualityHighText.setTextColor(Color.WHITE);
                return;
            case 6:
                this.alertText.setTextColor(Color.WHITE);
                this.qualityMidText.setTextColor(Color.WHITE);
                this.qualityHighText.setTextColor(activeColor);
                this.bitrateText.setTextColor(Color.WHITE);
                this.landQualityMidText.setTextColor(Color.WHITE);
                this.landQualityHighText.setTextColor(activeColor);
                return;
            default:
                return;
        }
    }

    /**
     * Shows the landscape PTZ panel and selects one of its tabs. 1 marks zoom and opens the
     * position dialog, 2 marks preset and shows the extra panel, 3 marks focus and shows the focus
     * bar, and 4 clears all three. 4 is the only value that calls setPlaybackState(true); any
     * other value still makes the panel visible.
     */
    private void selectLandPtzTab(int tabIndex) {
        if (this.landPtzPanel.getVisibility() != View.VISIBLE) {
            this.landPtzPanel.setVisibility(View.VISIBLE);
        }
        if (1 == tabIndex) {
            this.checkPtzZoom.setSelected(true);
            this.checkPtzPreset.setSelected(false);
            this.checkPtzFocus.setSelected(false);
            showPtzPositionDialog();
            this.extraControlPanel.setVisibility(View.GONE);
            this.landPtzFocusOperateBar.setVisibility(View.GONE);
            setPlaybackState(false);
        } else if (2 == tabIndex) {
            this.checkPtzZoom.setSelected(false);
            this.checkPtzPreset.setSelected(true);
            this.checkPtzFocus.setSelected(false);
            this.extraControlPanel.setVisibility(View.VISIBLE);
            this.landPtzFocusOperateBar.setVisibility(View.GONE);
            setPlaybackState(false);
        } else if (3 == tabIndex) {
            this.checkPtzZoom.setSelected(false);
            this.checkPtzPreset.setSelected(false);
            this.checkPtzFocus.setSelected(true);
            this.extraControlPanel.setVisibility(View.GONE);
            this.landPtzFocusOperateBar.setVisibility(View.VISIBLE);
            setPlaybackState(false);
        } else if (4 == tabIndex) {
            this.checkPtzZoom.setSelected(false);
            this.checkPtzPreset.setSelected(false);
            this.checkPtzFocus.setSelected(false);
            this.extraControlPanel.setVisibility(View.GONE);
            this.landPtzFocusOperateBar.setVisibility(View.GONE);
            setPlaybackState(true);
        }
    }

    /**
     * Creates the monitors once, only when the list is non-empty and slot 0 has no monitor yet.
     * The nine- or sixteen-grid builder returns one monitor per slot. The first splitCount
     * monitors are attached to the list entries in order, and then touch listeners are bound.
     */
    private void prepareMonitors(SplitMode mode) {
        if (!this.monitorList.isEmpty() && this.monitorList.get(0).monitor == null) {
            List<Monitor> monitors = null;
            int i;
            if(mode == SplitMode.NINE){
                monitors = this.monitorView.createNineMonitor(this.monitorContainer, this.monitorList, this.selectedPosition, this.splitCount);
            }else if(mode == SplitMode.HEX){
                monitors = this.monitorView.createHexMonitor(this.monitorContainer, this.monitorList, this.selectedPosition, this.splitCount);
            }

            // Expects both monitorList and the returned list to hold at least splitCount entries.
            for (i = 0; i < this.splitCount; ++i) {
                this.monitorList.get(i).monitor = monitors.get(i);
            }

            this.setMonitorTouchListeners(monitors);
        }
    }

    /**
     * Shows a toast and changes nothing while recording. Otherwise it switches controlMode between
     * 20 and 10. Entering 10 first turns PTZ off, hiding the landscape or portrait tab panels, and
     * then requests the image quality for the given slot. Both directions end in
     * updateLayoutForMode.
     */
    private void toggleZoom(MonitorInfo monitorInfo) {
        if (this.isRecording) {
            ToastUtil.showToast(this.activity, this.getString(R.string.device_liveview_recording));
        } else {
            if (this.controlMode != 10) {
                this.controlMode = 10;
                if (this.isPtzActive) {
                    this.selectedMonitor.monitor.isPTZCap = false;
                    this.isPtzActive = false;
                    if(isLandscape()){
                        this.hideSubTabPanels();
                    }else {
                        this.hideTabPanels();
                    }
                }

                String did = monitorInfo.getDid();
                int channel = monitorInfo.getChannel();
                DevicesManage.getInstance().getDeviceImageQuality(did, Integer.toString(channel));
            } else {
                this.controlMode = 20;
            }

            this.updateLayoutForMode();
        }
    }

    /**
     * A null entry counts as not playing; the position must be inside monitorList.
     */
    private boolean isPlayingAt(int position) {
        MonitorInfo info = this.monitorList.get(position);
        return info != null && info.isPlaying();
    }

    /**
     * Sets isFavorite and the selected state of the portrait and landscape favorite bars together.
     */
    private void setSpeedPanel(boolean selected) {
        if (!selected) {
            this.isFavorite = false;
            this.layoutSlotB.setSelected(false);
            landFavoriteBar.setSelected(false);
        } else {
            this.isFavorite = true;
            this.layoutSlotB.setSelected(true);
            landFavoriteBar.setSelected(true);
        }

    }

    /**
     * Mirrors one selected state onto the portrait slot and the landscape zoom-out bar; stopPlay
     * clears it when digital zoom ends.
     */
    private void setPanelOneSelected(boolean selected) {
        if (selected) {
            this.layoutSlotA.setSelected(true);
            landZoomOutBar.setSelected(true);
        } else {
            this.layoutSlotA.setSelected(false);
            landZoomOutBar.setSelected(false);
        }
    }

    /**
     * Keeps the portrait control bar and the landscape quality layout selected together.
     */
    private void setPanelThreeSelected(boolean selected) {
        if (selected) {
            this.controlBarLayout.setSelected(true);
            landQualityLayout.setSelected(true);
        } else {
            this.controlBarLayout.setSelected(false);
            landQualityLayout.setSelected(false);
        }
    }

    /**
     * Ignored while hidden, and only state 1 is handled. Every waiting position whose slot has the
     * reported did is started. Once no positions are waiting, the pending handler message 160 is
     * removed.
     */
    @Override
    public void onConnectStateChanged(String did, int state) {
        if (!this.isHidden) {
            LogUtil.logDebug("vcLog", "Live updateDevConnectState did:" + did + " status:" + state);
            switch (state) {
                case 1:
                    if (this.loadingPositions.isEmpty()) {
                        return;
                    }

                    MonitorInfo info;
                    // Handled positions are collected and removed after the loop, because removing
                    // from loadingPositions inside the loop, other than through the iterator,
                    // would throw ConcurrentModificationException.
                    ArrayList<Integer> handledPositions = new ArrayList<>();
                    Iterator<Integer> iterator = this.loadingPositions.iterator();

                    while (iterator.hasNext()) {
                        int position = iterator.next();
                        info = this.monitorList.get(position);
                        // One did can fill several positions, so every matching slot starts on a
                        // single connect event.
                        if (info.getDid().equals(did)) {
                            this.startPlay(info);
                            handledPositions.add(position);
                        }
                    }

                    this.loadingPositions.removeAll(handledPositions);
                    if (this.loadingPositions.isEmpty()) {
                        this.messageHandler.removeMessages(MSG_TILE_LOADING_TIMEOUT);
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing unless the slot has a monitor that already carries a did. It then points the
     * monitor at the slot's did and channel, sets the slot's three overlays, and marks the slot
     * playing and online. Finally it registers the monitor as the data listener and opens the
     * stream at the slot's quality.
     */
    private void startPlay(MonitorInfo info) {
        Monitor monitor = info.monitor;
        if (monitor != null && !TextUtils.isEmpty(monitor.getDID())) {
            monitor.setDID(info.getDid());
            monitor.setMchannel(info.getChannel());
            this.monitorView.setViewVisibility(15000, 8, info.getPosition());
            this.monitorView.setViewVisibility(16000, 0, info.getPosition());
            this.monitorView.setViewVisibility(19000, 8, info.getPosition());
            info.setPlaying(true);
            // stopPlay unregisters with the same did, channel and monitor, so these three must
            // stay consistent.
            DevicesManage.getInstance().regAVListener(monitor.getDID(), monitor.getMchannel(), monitor);
            openVideoStreamAsync(info.getDid(), Integer.toString(info.getChannel()), info.getQuality());
            // The contains check keeps playingMonitors free of duplicates.
            if (!this.playingMonitors.contains(info)) {
                this.playingMonitors.add(info);
            }

            info.isOffLine = false;
        }
    }

    /**
     * Closes one slot's streams and resets its view. If it is the selected slot, it first ends
     * recording, sets controlMode back to 20, leaves digital zoom and PTZ, and saves a snapshot.
     * Audio is closed only for the selected slot. info.monitor must be non-null whenever the did
     * is non-empty.
     */
    private void stopPlay(MonitorInfo info) {
        if (info != null && !TextUtils.isEmpty(info.getDid())) {
            int position;
            if (this.selectedPosition == info.getPosition()) {
                if (this.isRecording) {
                    if (info.isRecording()) {
                        stopPlayback();
                    }

                    info.setRecording(false);
                    setRecordingIcon(false);
                    this.isRecording = false;
                    this.monitorView.setViewVisibility(18000, 8, info.getPosition());
                }

                if (this.controlMode != 20) {
                    this.controlMode = 20;
                    updateLayoutForMode();
                }

                if (this.isDigitalZoom) {
                    info.monitor.support_zoom = false;
                    this.setPanelOneSelected(false);
                    this.isDigitalZoom = false;
                    this.titleText.setText(R.string.device_liveview);
                }

                if (this.isPtzActive) {
                    info.monitor.isPTZCap = false;
                    if(isLandscape()){
                        this.hideSubTabPanels();
                    }else {
                        this.hideTabPanels();
                    }
                    this.isPtzActive = false;
                }

                // The snapshot is built from m_yuvDatas before the teardown below sets it to null;
                // moving this after the teardown would leave no frame to convert.
                if (this.isPlayingOnline(this.selectedPosition) && this.selectedMonitor.monitor.m_yuvDatas != null) {
                    position = this.selectedPosition;
                    saveSnapshotAndNotify(this.getActivity(),
                            this.selectedMonitor.getDid(),
                            position,
                            Monitor.convertBitmap(
                                    this.selectedMonitor.monitor.m_yuvDatas,
                                    this.selectedMonitor.monitor.m_width,
                                    this.selectedMonitor.monitor.m_height
                            ),
                            this.selectedMonitor.getNickName());
                }
            }

            String did = info.getDid();
            int channel = info.getChannel();
            String value = Integer.toString(channel);
            if (this.isAudioOn && this.selectedPosition == info.getPosition()) {
                this.isAudioOn = false;
                setPtzLayoutSelected(false);
                DevicesManage.getInstance().closeAudioStream(did, value);
                DevicesManage.getInstance().closeAudioDecode(this.selectedMonitor.getDid());
                this.isAudioDecoding = false;
            }

            // Teardown order: unregister the listener, close the stream, drop the frame data and
            // push the blank bitmap. Then the three overlays flip to the opposite of startPlay and
            // the channel is marked unused in FList.
            DevicesManage.getInstance().unregAVListener(did, channel, info.monitor);
            DevicesManage.getInstance().closeVideoStream(did, value);
            info.isOffLine = true;
            info.monitor.NotDataTime = 0;
            info.monitor.m_yuvDatas = null;
            info.monitor.updateMoreVFrame(did, channel, BLANK_FRAME);
            this.monitorView.setViewVisibility(15000, 8, info.getPosition());
            this.monitorView.setViewVisibility(16000, 8, info.getPosition());
            this.monitorView.setViewVisibility(19000, 0, info.getPosition());
            FList.getInstance().setChannelIsUsed(did, channel, false);
        }
    }

    /**
     * Switches to the requested split. The multi-slot targets refuse while digital zoom is on.
     * When coming from another layout, they refresh the grid first and show the recording overlay
     * again on the selected slot. NINE re-applies its split mode even when already in NINE. ONE
     * uses switchToSingleView only when coming from FOUR.
     */
    private void changeLayout(SplitMode targetMode) {
        if (targetMode == SplitMode.ONE) {
            if (this.layoutMode == SplitMode.FOUR) {
                this.switchToSingleView();
            } else {
                this.switchToSingleByMode();
            }
        } else if (targetMode == SplitMode.FOUR) {
            if (this.isDigitalZoom) {
                ToastUtil.showToast(this.activity, this.getString(R.string.device_liveview_zooming));
                return;
            }

            if (this.layoutMode != SplitMode.FOUR) {
                this.refreshFourView();
                this.switchToFourView();
                if (this.isRecording) {
                    this.monitorView.setViewVisibility(18000, 0, this.selectedMonitor.getPosition());
                }
            } else {
                this.switchToFourView();
            }
        } else if (targetMode == SplitMode.NINE) {
            if (this.isDigitalZoom) {
                ToastUtil.showToast(this.activity, this.getString(R.string.device_liveview_zooming));
                return;
            }

            if (this.layoutMode != SplitMode.NINE) {
                this.refreshNineView();
                this.switchToNineView();
                if (this.isRecording) {
                    this.monitorView.setViewVisibility(18000, 0, this.selectedMonitor.getPosition());
                }
            } else {
                this.updateSplitMode(SplitMode.NINE);
                this.switchToNineView();
            }
        } else if (targetMode == SplitMode.HEX) {


            if (this.isDigitalZoom) {
                ToastUtil.showToast(this.activity, this.getString(R.string.device_liveview_zooming));
                return;
            }

            if (this.layoutMode != SplitMode.HEX) {
                this.refreshHexView();
                this.switchToHexView();
                if (this.isRecording) {
                    this.monitorView.setViewVisibility(18000, 0, this.selectedMonitor.getPosition());
                }
            } else {
                this.switchToHexView();
            }
        }

        // In landscape the switch ends in full screen. The check uses layoutMode as it stands
        // after the switch: FOUR has its own entry, and every other mode uses the nine-first one.
        if (this.isLandscape()) {
            if (this.layoutMode == SplitMode.FOUR) {
                this.enterFullScreen();
            } else {
                this.enterFullScreenNineFirst();
            }
        }

    }

    /*
     * Hosts the live-view screen. createView inflates the layout and binds its portrait and landscape
     * controls, and the other methods drive device streams through the DevicesManage singleton.
     * Playing channels are kept as MonitorInfo entries in monitorList. startMonitors and stopMonitors
     * register or unregister each Monitor as an AV listener, merge a device's channels into
     * ChannelGroup batches, open or close the video streams, and update the MonitorView cell at each
     * entry's position. Paging keeps selectedPosition within 0..splitCount-1, and audio and favorites
     * act on selectedMonitor and monitorList, so those must be set before the related calls.
     */
	private ImageView speakIcon;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container,

							  Bundle savedInstanceState) {
		((MainActivity) getActivity()).bottomTabLayout.setVisibility(View.GONE);

		// Uses the activity field inherited from BaseFragment to keep the screen awake while live
		// video shows.
		AppHelper.keepScreenOn(activity);

		// attachToRoot is false; the caller attaches the returned view.
		View layout = inflater.inflate(R.layout.fragment_live_view, container,
				false);
		monitorContainer = (LinearLayout) layout
				.findViewById(R.id.ll_monitor_content);

		channelTypeLayout = (RelativeLayout) layout
				.findViewById(R.id.rl_channelType);

		bottomBar2 = (RelativeLayout) layout.findViewById(R.id.land_rl_channelType);
		contentLayout = (RelativeLayout) layout.findViewById(R.id.rl_ptz);
		focusPanel = (RelativeLayout) layout.findViewById(R.id.rl_playback);
		landPlaybackLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_playback);
		// bottomPanel and ircutButtonLayout are both bound to R.id.rl_ircut, so they refer to the
		// same view.
		bottomPanel = (RelativeLayout) layout.findViewById(R.id.rl_ircut);
		collectIcon2 = (ImageView) layout.findViewById(R.id.iv_ptz);
		landPtzIcon = (ImageView) layout.findViewById(R.id.land_iv_ptz);
		ircutIcon = (ImageView) layout.findViewById(R.id.iv_ircut);
		ircutSecondaryIcon = (ImageView) layout
				.findViewById(R.id.land_iv_ircut);
		channelTypeIcon = (ImageView) layout.findViewById(R.id.iv_channelType);
		fullscreenButton = (ImageView) layout
				.findViewById(R.id.land_iv_channelType);
		pageIndicator = (PageIndicatorsView) layout
				.findViewById(R.id.liveview_pageindicator);

		// 竖屏top
		extraLayout = (LinearLayout) layout.findViewById(R.id.ll_quality_change);
		gridLayoutB = (LinearLayout) layout.findViewById(R.id.ll_ircut_change);

		layoutMainPanel = (LinearLayout) layout.findViewById(R.id.ptz_control_bar);
		bottomBarLayout = (LinearLayout) layout.findViewById(R.id.land_ptz_control_bar);
		headerLayout = (RelativeLayout) layout.findViewById(R.id.layout_header);
		frameMonitorArea = (FrameLayout) layout
				.findViewById(R.id.fl_mode_change);
		bottomScrollBar = (LinearLayout) layout
				.findViewById(R.id.hscroll_bottom);
		alarmIcon = (ImageView) layout.findViewById(R.id.iv_left_back);
		titleText = (TextView) layout.findViewById(R.id.tv_top_title);
		errorText = (TextView) layout.findViewById(R.id.tv_kb);
		recordIcon = imageMore = (ImageView) layout.findViewById(R.id.iv_record);
		alertText = (TextView) layout.findViewById(R.id.tv_quality_low);
		qualityMidText = (TextView) layout.findViewById(R.id.tv_quality_mid);
		qualityHighText = (TextView) layout.findViewById(R.id.tv_quality_high);
		channelLabelTop = (TextView) layout.findViewById(R.id.tv_top);
		channelLabelBottom = (TextView) layout.findViewById(R.id.land_tv_top);
		collectIcon = (ImageView) layout.findViewById(R.id.img_collect);
		collectIconLand = (ImageView) layout.findViewById(R.id.img_collect_land);
		ircutNormalText = (TextView) layout.findViewById(R.id.tv_ircut_normal);
		dateText = (TextView) layout.findViewById(R.id.tv_ircut_color);
		hdText = (TextView) layout.findViewById(R.id.tv_ircut_intelli);

		// 横屏top
		landIrcutNormalText = (TextView) layout.findViewById(R.id.land_tv_ircut_normal);
		landIrcutColorText = (TextView) layout.findViewById(R.id.land_tv_ircut_color);
		channelText = (TextView) layout.findViewById(R.id.land_tv_ircut_intelli);
		landModeChangeLayout = (RelativeLayout) layout.findViewById(R.id.land_fl_mode_change);
		ptzPanel = contentLayout2 = (LinearLayout) layout.findViewById(R.id.land_hscroll_bottom);
		landBackBar = (LinearLayout) layout.findViewById(R.id.land_iv_back);
		frameRateText = (TextView) layout.findViewById(R.id.land_btn_split_1);
		statusText = (TextView) layout.findViewById(R.id.land_btn_split_4);
		bottomBar = (LinearLayout) layout.findViewById(R.id.land_ll_quality_change);
		controlBar = (LinearLayout) layout.findViewById(R.id.land_ll_ircut_change);
		bottomControlLayout = (LinearLayout) layout.findViewById(R.id.ll_kb);
		ircutPopupPanel = (LinearLayout) layout.findViewById(R.id.land_ll_mode_change);
		landQualityIcon = (ImageView) layout.findViewById(R.id.iv_qualitys);
		landQualityIcon2 = (ImageView) layout.findViewById(R.id.land_iv_qualitys);
		landRecordIcon = (ImageView) layout.findViewById(R.id.land_iv_record);

		fullscreenIcon = (ImageView) layout.findViewById(R.id.land_iv_all_stop);
		bitrateText = (TextView) layout.findViewById(R.id.land_tv_quality_low);
		landQualityMidText = (TextView) layout.findViewById(R.id.land_tv_quality_mid);
		landQualityHighText = (TextView) layout.findViewById(R.id.land_tv_quality_high);
		checkPtzPanel = (CheckBox) layout.findViewById(R.id.ptz_auto);
		checkPtzTilt = (CheckBox) layout.findViewById(R.id.ptz_zoom);
		checkPtzPan = (CheckBox) layout.findViewById(R.id.ptz_focus);
		checkPtzZoom = (CheckBox) layout.findViewById(R.id.land_ptz_auto);
		checkPtzPreset = (CheckBox) layout.findViewById(R.id.land_ptz_focal_length);
		checkPtzFocus = (CheckBox) layout.findViewById(R.id.land_ptz_focus);

		channelCountText = (TextView) layout.findViewById(R.id.land_btn_split_9);
		hexSplitLabel = (TextView) layout.findViewById(R.id.land_btn_split_16);

		// 竖屏底
		bottomControlPanel = (RelativeLayout) layout.findViewById(R.id.showPtz);
		centerControlPanel = (LinearLayout) layout.findViewById(R.id.id_layout_ptz_operate);
		bottomRow = (LinearLayout) layout.findViewById(R.id.id_layout_ptz_operate_focus);
		leftTouchArea = (RelativeLayout) layout.findViewById(R.id.iv_plus);
		rightTouchArea = (RelativeLayout) layout.findViewById(R.id.iv_reduce);
		bottomTouchArea = (RelativeLayout) layout.findViewById(R.id.iv_plus_foucus);
		focusPlusLayout = (RelativeLayout) layout.findViewById(R.id.iv_reduce_focus);
		landPtzPanel = (RelativeLayout) layout.findViewById(R.id.land_showPtz);

		// 横屏
		extraControlPanel = (LinearLayout) layout.findViewById(R.id.id_land_layout_ptz_operate);
		landPtzFocusOperateBar = (LinearLayout) layout.findViewById(R.id.id_land_layout_ptz_operate_focus);
		imagePtzUp = (ImageView) layout.findViewById(R.id.land_iv_plus);
		imagePtzDown = (ImageView) layout.findViewById(R.id.land_iv_reduce);
		imagePtzLeft = (ImageView) layout.findViewById(R.id.land_iv_plus_foucus);
		imagePtzRight = (ImageView) layout.findViewById(R.id.land_iv_reduce_focus);
		deleteCameraBar = (LinearLayout) layout.findViewById(R.id.ll_delete_camera);
		deleteCameraIcon = (ImageView) layout.findViewById(R.id.iv_delete_camera);

		captureLayout = (RelativeLayout) layout.findViewById(R.id.rl_capture);
		layoutOverlayU = (RelativeLayout) layout.findViewById(R.id.rl_orientation);
		layoutOverlayT = (RelativeLayout) layout.findViewById(R.id.rl);
		layoutOverlayU2 = recordLayout = (RelativeLayout) layout.findViewById(R.id.rl_record);
		controlBarLayout = (RelativeLayout) layout.findViewById(R.id.rl_quality);
		layoutOverlayV = (RelativeLayout) layout.findViewById(R.id.rl_sound);
		alarmOverlay = (RelativeLayout) layout.findViewById(R.id.rl_speak);
		layoutSlotA = (LinearLayout) layout.findViewById(R.id.ll_zoom_out);
		layoutSlotB = (LinearLayout) layout.findViewById(R.id.ll_port_favo);
		ircutButtonLayout = (RelativeLayout) layout.findViewById(R.id.rl_ircut);
		focusLayout = (LinearLayout) layout.findViewById(R.id.ll_port_back);
		speakIcon = (ImageView) layout.findViewById(R.id.iv_speak);
		landSpeakIcon = (ImageView) layout.findViewById(R.id.iv_speak_land);
		// 横屏
		landCaptureLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_capture);
		centerOverlay = (RelativeLayout) layout.findViewById(R.id.land_rl_record);
		bottomOverlay = (RelativeLayout) layout.findViewById(R.id.land_rl_ptz);
		landQualityLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_quality);
		landSoundLayout = (RelativeLayout) layout.findViewById(R.id.land_rl_sound);
		infoOverlay = (RelativeLayout) layout.findViewById(R.id.land_rl_speak);
		landZoomOutBar = (LinearLayout) layout.findViewById(R.id.land_ll_zoom_out);
		landFavoriteBar = (LinearLayout) layout.findViewById(R.id.land_ll_favo);

		bottomStatusPanel = (RelativeLayout) layout.findViewById(R.id.land_rl_ircut);
		gridLayout = (LinearLayout) layout.findViewById(R.id.land_ll_back);
		// Only views are bound here; no listeners are set and no stream is started.
		return layout;
	}


	/**
	 * Steps one page: direction 0 goes back and 1 goes forward, and any other value does nothing.
	 * Example with splitCount 4 and selectedPosition at 3: forward makes it 4, which is at least 4,
	 * so it is clamped back to 3, isPageBusy is cleared and nothing refreshes. Otherwise
	 * refreshMonitorsForMode runs before switchToSingleView.
	 */
	private void turnFourLayoutPage(int direction) {
		switch (direction) {
			case 0:
				selectedPosition--;
				if (selectedPosition < 0) {
					selectedPosition = 0;
					isPageBusy = false;
					return;
				} else {
					refreshMonitorsForMode();
					switchToSingleView();
				}
				break;

			case 1:
				selectedPosition++;
				if (selectedPosition >= splitCount) {
					selectedPosition = splitCount - 1;
					isPageBusy = false;
					return;
				} else {
					refreshMonitorsForMode();
					switchToSingleView();
				}
				break;
		}
	}

	/**
	 * Same clamping as turnFourLayoutPage, but refreshMonitorsForMode runs only when monitorList has more
	 * channels than the grid holds. Example in NINE mode: 9 monitors skip the refresh, while 10
	 * trigger it. Either way switchToSingleByMode follows. In ONE or FOUR mode only the index
	 * moves.
	 */
	private void turnGridPage(int direction) {
		switch (direction) {
			case 0:
				selectedPosition--;
				if (selectedPosition < 0) {
					selectedPosition = 0;
					isPageBusy = false;
					return;
				} else {
					if (layoutMode == SplitMode.NINE) {
						if (monitorList.size() > 9) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					} else if (layoutMode == SplitMode.HEX) {
						if (monitorList.size() > 16) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					}
				}
				break;

			case 1:
				selectedPosition++;
				if (selectedPosition >= splitCount) {
					selectedPosition = splitCount - 1;
					isPageBusy = false;
					return;
				} else {
					if (layoutMode == SplitMode.NINE) {
						if (monitorList.size() > 9) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					} else if (layoutMode == SplitMode.HEX) {
						if (monitorList.size() > 16) {
							refreshMonitorsForMode();
						}
						switchToSingleByMode();
					}
				}
				break;
		}
	}

	/**
	 * on == true closes audio decoding and deselects the layout; on == false opens the audio
	 * stream and then the decoder for selectedMonitor.
	 */
	private void toggleAudio(boolean on) {
		// Any exception is reported and swallowed, so a partial failure leaves the flags as set
		// before the throw. A null selectedMonitor makes getDid throw a NullPointerException,
		// which is caught here too.
		try {
			if (on) {
				isAudioDecoding = false;
				DevicesManage.getInstance().closeAudioDecode(
						selectedMonitor.getDid());
				setPtzLayoutSelected(false);
			} else {

				isAudioOn = true;
				DevicesManage.getInstance().openAudioStream(
						selectedMonitor.getDid(),
						Integer.toString(selectedMonitor.getChannel()));
				// The page index is saved before and again after the decoder opens, so it is
				// recorded even if openAudioDecode throws.
				this.lastPosition = this.selectedPosition;

				isAudioDecoding = true;
				DevicesManage.getInstance().openAudioDecode(
						selectedMonitor.getDid());
				this.lastPosition = this.selectedPosition;
				setPtzLayoutSelected(true);
			}
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Static helper: it needs only the passed context, so it does not touch fragment state.
	 */
	private final static void saveCapture(Context context, String mDid,
										  int isLand, Bitmap bmp, String sdCardIsFull) {
		// Compares against MEDIA_MOUNTED, so a read-only or absent card takes the toast path and
		// nothing is written.
		if (!Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			String temp = context.getText(R.string.device_liveview_no_sdcard)
					.toString();
			ToastUtil.showToast(context, temp);
			return;
		}

		// sdCardIsFull is passed through unchanged to MediaManager.
		MediaManager.saveScreenshotWithLog(context, mDid, isLand, bmp,
				sdCardIsFull);
	}

	/**
	 * Tears down the given monitors in three passes. It unregisters each listener, then closes the
	 * streams grouped by device, then resets each entry and its grid cell. Listeners are removed
	 * first so frames from channels being closed no longer reach their Monitor objects.
	 */
	private final void stopMonitors(List<MonitorInfo> stopInfos) {
		for (MonitorInfo info : stopInfos) {
			Monitor monitor = info.monitor;
			// Entries without a monitor or with an empty device id skip unregistering only; the
			// grouping pass below still reads info.monitor and calls getMchannel on it.
			if (monitor == null || TextUtils.isEmpty(monitor.getDID())) {
				continue;
			}
			DevicesManage.getInstance().unregAVListener(monitor.getDID(),
					monitor.getMchannel(), monitor);
		}

		// 组合 did, size, channels, isMask 让多个通道合在一起。
		List<ChannelGroup> groups = new ArrayList<ChannelGroup>(1);
		// A fresh group is built for every entry. When the list already holds an equal group, per
		// ChannelGroup.equals, this entry's channel is added to that group and the fresh one is
		// dropped.
		for (MonitorInfo info : stopInfos) {
			ChannelGroup group = new ChannelGroup();
			String did = info.getDid();

			DeviceInfo deviceInfo = info.getDeviceInfo();
			int channel = info.monitor.getMchannel();
			group.did = did;
			group.size = deviceInfo.getChannelSize();
			group.channels.add(channel);
			group.isMask = deviceInfo.isOpenMask();
			if (groups.contains(group)) {
				group = groups.get(groups.indexOf(group));
				group.channels.add(channel);
			} else {
				groups.add(group);
			}
		}

		// 批量关闭视频通道
		String cs = null;
		for (ChannelGroup g : groups) {
			if (g.isMask) {
				// Masked devices get one close call per group: buildMaskString over all channels
				// when the device has more than one channel, and "0" otherwise. Unmasked devices
				// get one call per channel. Example: unmasked channels [1, 3] send "1" and then
				// "3".
				cs = g.size > 1 ? buildMaskString(g.channels, g.size) : "0";
				DevicesManage.getInstance().closeVideoStream(g.did, cs);
			} else {
				for (int i : g.channels) {
					cs = Integer.toString(i);
					DevicesManage.getInstance().closeVideoStream(g.did, cs);
				}
			}
		}

		for (MonitorInfo info : stopInfos) {
			int monitorIndex = info.getPosition();
			Monitor monitor = info.monitor;
			// Clears the playing and offline state and the cached frame size and data, so a later
			// start does not draw the old frame.
			info.setPlaying(false);
			info.isOffLine = false;
			monitor.NotDataTime = 0;
			monitor.m_yuvDatas = null;
			monitor.m_width = 0;
			monitor.m_height = 0;
			// In the cell at the entry's position, view 15000 is shown and views 16000 and 19000
			// are hidden; startMonitors flips the first two back.
			monitorView.setViewVisibility(15000, View.VISIBLE,
					monitorIndex);
			monitorView.setViewVisibility(16000, View.GONE,
					monitorIndex);
			monitorView.setViewVisibility(19000, View.GONE,
					monitorIndex);
			monitorView.setTextTitle(monitorIndex, "");
			// Marks the channel free in the shared FList registry so it can be assigned again.
			FList.getInstance().setChannelIsUsed(info.getDid(),
					info.getChannel(), false);
		}
		try {
			// Blocks the calling thread for 100 ms before returning. An interrupt is only logged,
			// and since sleep clears the interrupt status on throwing, the interrupt is not passed
			// on.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * Appends one MonitorInfo per channel to newMonitorInfos without clearing it first, so
	 * repeated calls accumulate entries.
	 */
	private final void buildMonitorInfos(List<ChannelInfo> channelInfos) {
		for (ChannelInfo info : channelInfos) {
			String did = info.getDid();
			int channel = info.getChannel();
			String name = info.getName();
			String nickName = info.getNickName();
			int channelSize = info.getChannelSize();
			// indexOf returns the first equal element, so channels that compare equal all get the
			// first one's position; this also makes the loop quadratic in list size.
			int position = channelInfos.indexOf(info);
			boolean isPlay = info.isPlay();
			MonitorInfo ni = new MonitorInfo(did, channel, name, position,
					nickName, channelSize, isPlay);
			newMonitorInfos.add(ni);
		}
	}

	/**
	 * Mirror of stopMonitors. It registers the listeners, groups the channels by device, and opens
	 * the streams asynchronously with the value 5 passed along. Then it marks each entry playing.
	 */
	private final void startMonitors(List<MonitorInfo> startInfos) {
		for (MonitorInfo info : startInfos) {
			Monitor monitor = info.monitor;
			// getDID is called before the null check, so a null monitor throws here instead of
			// being skipped.
			String did = monitor.getDID();
			if (monitor == null || TextUtils.isEmpty(did)) {
				continue;
			}
			DevicesManage.getInstance().regAVListener(did,
					monitor.getMchannel(), monitor);
		}

		// 组合 did, size, channels, isMask 让多个通道合在一起。
		List<ChannelGroup> groups = new ArrayList<ChannelGroup>(1);
		for (MonitorInfo info : startInfos) {
			ChannelGroup group = new ChannelGroup();
			String did = info.getDid();
			DeviceInfo deviceInfo = info.getDeviceInfo();
			int channel = info.monitor.getMchannel();
			group.did = did;
			group.size = deviceInfo.getChannelSize();
			group.channels.add(channel);
			group.isMask = deviceInfo.isOpenMask();
			if (groups.contains(group)) {
				group = groups.get(groups.indexOf(group));
				group.channels.add(channel);
			} else {
				groups.add(group);
			}
		}
		// 批量打开视频通道
		String cs = null;
		for (ChannelGroup g : groups) {
			if (g.isMask) {
				// Uses the same masked-versus-per-channel rule as stopMonitors, so one open call
				// is made per masked device or one per unmasked channel.
				cs = g.size > 1 ? buildMaskString(g.channels, g.size) : "0";
				openVideoStreamAsync(g.did, cs, 5);
			} else {
				for (int i : g.channels) {
					cs = Integer.toString(i);
					openVideoStreamAsync(g.did, cs, 5);
				}
			}
		}
		for (MonitorInfo info : startInfos) {
			int index = info.getPosition();
			// Entries are marked playing and their cells swapped right away, without waiting for
			// the asynchronous opens to finish.
			info.setPlaying(true);
			monitorView.setViewVisibility(15000, View.GONE,
					index);
			monitorView.setViewVisibility(16000, View.VISIBLE,
					index);
		}
	}

	/**
	 * Shows a name prompt and saves every monitor in monitorList under that name in the favorites
	 * file.
	 */
	private void showFavoriteDialog(String token) {
		loadFavoriteChannels();
		final FavoriteDialog dialog = new FavoriteDialog(getActivity(),
				R.style.CommonDialogStyle, R.layout.dialog_favorite);
		// Touching outside the dialog dismisses it, just as the cancel button does.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		TextView cancel = (TextView) dialog.findViewById(R.id.dialog_favorite_cacel);
		TextView ok = (TextView) dialog.findViewById(R.id.dialog_favorite_ok);
		final EditText et = (EditText) dialog.findViewById(R.id.dialog_favorite_et);

		//退出
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		//确定
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is trimmed before any check, so " A " and "A" count as the same name.
				String name = et.getText().toString().trim();
				if (favoriteChannels.contains(name)) {
					ToastUtil.showToast(activity, getString(R.string.collection_tips_file_name_same));
					return;
				} else if (name.length() == 0 || name.contains("&")) {
					return;
				} else {
					List<MonitorInfo> list = monitorList;
					if (list != null && list.size() > 0) {
						for (MonitorInfo mi : list) {
							String did = mi.getDid();
							// Only monitors whose device id is longer than 10 characters are
							// saved; each one adds its own line, and setSpeedPanel and
							// favoriteName are set on every match.
							if (did != null && did.length() > 10) {
								setSpeedPanel(true);
								favoriteName = name;
								// Line format: token&name&did$channel, with the channel stored
								// one-based. Example: name "Home", did D and channel 0 give
								// cachedToken + "&Home&D$1".
								RecordFileWriter.appendLine(activity,
										RecordFileWriter.favoriteFile, cachedToken + "&" + name + "&" + mi.getDid() + "$" + (mi.getChannel() + 1));
							}
						}
					}
					// Runs whether or not any line was written, so an empty monitorList still
					// closes the dialog and resets the selection.
					dialog.dismiss();
					loadFavoriteChannels();
				}
			}
		});
	}

    /*
     * Drives a live-view screen that shows device video channels in a grid of 1, 4, 9 or 16 tiles and
     * keeps the grid, its streams and its control modes in step. Swipes either send pan/tilt commands
     * to the selected camera or turn grid pages, and selection changes move any open audio stream to
     * the newly selected tile. Before the grid is rebuilt or a tile is closed, the reset routines tear
     * down per-tile state in a fixed order: timer, recording, digital zoom, control mode, pan/tilt,
     * audio, a snapshot of the selected tile, and finally the video streams. All methods share
     * monitorList, playingMonitors, selectedMonitor, selectedPosition and the mode flags, so each
     * teardown path clears the same flags it checks. Snapshot helpers write the current frame to
     * external storage and report the outcome by broadcast or toast.
     */
    private AnimationDrawable loadingAnimation;
    public boolean isShowing = false;

    /**
     * Selection for nine- and sixteen-tile grids; other layouts skip the selection call but still
     * refresh icons and controls. If audio is on and the change came from a page turn, audio is
     * closed on the lastPosition tile and opened on selectedMonitor.
     */
    private void selectChannelByGrid(int position) {
        if (layoutMode == SplitMode.NINE) {
            monitorView.isSelectedChannelByNine(position);
        } else if (layoutMode == SplitMode.HEX) {
            monitorView.isSelectedChannelByHex(position);
        }
        refreshCollectIcon();
        if (isAudioOn && isPageBusy) {
            // 如果正在开启音频，关闭当前音频
            if (monitorList == null || monitorList.size() < lastPosition + 1) {
                return;
            }
            DevicesManage.getInstance().closeAudioStream(monitorList.get(lastPosition).getDid(),
                    Integer.toString(monitorList.get(lastPosition).getChannel()));
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(),
                    Integer.toString(selectedMonitor.getChannel()));
            lastPosition = selectedPosition;
        }
        updateDeviceControls();
        // Cleared last, so later taps that are not page turns do not move the audio stream.
        isPageBusy = false;
    }

    private void setArrowsPressed(boolean pressed) {
        // Only fullscreenIcon is null-checked, so landSpeakIcon must be set whenever
        // fullscreenIcon is.
        if (fullscreenIcon != null) {
            fullscreenIcon.setPressed(pressed);
            landSpeakIcon.setPressed(pressed);
        }
    }

    /**
     * Keeps one cover snapshot per device: it deletes the first file in the per-device screenshot
     * directory whose name starts with the did, then saves the new bitmap. If external storage is
     * not mounted, it only shows a toast and saves nothing.
     */
    public static final void saveSnapshotAndNotify(Context context, String did, int currentChanel, Bitmap bmp, String nickName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        File file = new File(MediaManager.screenshotByDeviceDir);
        // list() gives null when the directory does not exist, and in that case nothing is
        // deleted.
        String[] pitures = file.list();
        if (pitures != null) {
            for (String p : pitures) {
                if (p.startsWith(did)) {
                    deleteFile(MediaManager.screenshotByDeviceDir
                            + p);
                    // Only the first matching file is removed, even if several names start with
                    // the did.
                    break;
                }
            }
        }
        boolean ret = MediaManager.saveScreenshotByDevice(context,
                did, currentChanel, bmp, nickName);
        if (ret) {
            // A broadcast with this action is sent only when the save reports success; a failed
            // save is silent.
            Intent intent = new Intent();
            intent.setAction("SAVE_DEVICE_SNAPSHOT_SUCCESS");
            MyApplication.app.sendBroadcast(intent);
        }
    }

    private void releasePlayer(long player) {
        // The stored handle is cleared only if it is the one being released; the release call
        // itself always runs.
        if (playerHandle == player) {
            playerHandle = -1;
        }
        AVMediaPlayer.release(player, 1);
    }

    /**
     * Always returns true, so the gesture is consumed. With digital zoom on, swipes do nothing. On
     * a pan/tilt-capable tile, a move of more than 20 px along the dominant axis sends a pan/tilt
     * command. Otherwise a horizontal move of more than 20 px turns a grid page.
     */
    private boolean handleSwipe(MotionEvent downEvent, MotionEvent moveEvent) {
        float diffX = moveEvent.getX() - downEvent.getX();
        if (isDigitalZoom) {
            return true;
        }
        if (selectedMonitor.monitor.isPTZCap) {
            float diffY = moveEvent.getY() - downEvent.getY();
            float absY = Math.abs(diffY);
            float absX = Math.abs(diffX);
            // For example diffX 30 and diffY 10 sends "left". Each branch needs its own axis to be
            // strictly larger, so at most one command is sent, and an exactly diagonal move sends
            // none.
            if ((diffX > 20.0F) && (absX > absY)) { // left
                sendPtzCommand("left");
                ToastUtil.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_left));
            } else if ((diffX < -20.0F) && (absX > absY)) {
                sendPtzCommand("right");
                ToastUtil.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_right));
            }
            if ((diffY > 20.0F) && (absY > absX)) {
                sendPtzCommand("up");
                ToastUtil.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_up));
            } else if ((diffY < -20.0F) && (absY > absX)) {
                sendPtzCommand("down");
                ToastUtil.showToast(activity, getString(R.string.device_liveview_cloud_ctrl_down));
            }
            return true;
        }
        // Any other control mode is dropped back to 20, and its tab colours are reset, before
        // paging.
        if (controlMode != 20) {
            setQualityTextColor(0);
            controlMode = 20;
            updateLayoutForMode();
        }
        // A single-channel device has only one page, so horizontal swipes are ignored.
        if (currentDevice != null && currentDevice.getChannelSize() == 1) {
            return true;
        }
        // A positive diffX passes 0 to the page routine, and a negative one passes 1; the routine
        // is picked by lastViewMode, with layoutMode deciding within ONE.
        if (diffX > 20.0F) { // left
            isPageBusy = true;
            if (lastViewMode == SplitMode.ONE) {
                if (layoutMode == SplitMode.FOUR) {
                    turnFourLayoutPage(0);
                } else {
                    turnGridPage(0);
                }
            } else if (lastViewMode == SplitMode.FOUR) {
                scrollPageFour(0);
            } else if (lastViewMode == SplitMode.NINE) {
                turnNinePage(0);
            } else {
                scrollPageSixteen(0);
            }
        } else if (diffX < -20.0F) {
            // right
            if (selectedPosition == selectedMonitor.getChannelSize() - 1) {
                return true;
            }
            isPageBusy = true;
            if (lastViewMode == SplitMode.ONE) {
                if (layoutMode == SplitMode.FOUR) {
                    turnFourLayoutPage(1);
                } else {
                    turnGridPage(1);
                }
            } else if (lastViewMode == SplitMode.FOUR) {
                scrollPageFour(1);
            } else if (lastViewMode == SplitMode.NINE) {
                turnNinePage(1);
            } else {
                scrollPageSixteen(1);
            }
        }
        return true;
    }

    /**
     * Same flow as selectChannelByGrid but for the generic selection call, and no size check comes
     * before the monitorList lookups, so lastPosition must already index a tile whenever audio is
     * on and a page turn is in progress.
     */
    public void selectChannel(int position) {
        monitorView.isSelectedChannel(position);
        refreshCollectIcon();
        if (isAudioOn && isPageBusy) {
            // 如果正在开启音频，关闭当前音频
            DevicesManage.getInstance().closeAudioStream(monitorList.get(lastPosition).getDid(),
                    Integer.toString(monitorList.get(lastPosition).getChannel()));
            DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
            lastPosition = selectedPosition;
        }
        updateDeviceControls();
        isPageBusy = false;
    }

    /**
     * Builds "mask" followed by one digit per channel, 1 where the channel index is in indexList.
     * For example indexList [1] with size 4 gives "mask0100". The capacity size + 4 covers the
     * four-letter prefix.
     */
    private static String buildMaskString(List<Integer> indexList, int size) {
        StringBuilder sb = new StringBuilder(size + 4);
        sb.append("mask");
        for (int i = 0; i < size; i++) {
            if (indexList.contains(i)) {
                sb.append("1");
            } else {
                sb.append("0");
            }
        }
        return sb.toString();
    }

    /**
     * Called with false on every path that turns audio off; only layoutOverlayV is null-checked.
     */
    private void setPtzLayoutSelected(boolean selected) {
        if (layoutOverlayV != null) {
            layoutOverlayV.setSelected(selected);
            landSoundLayout.setSelected(selected);
        }
    }

    /**
     * Changes only the visuals: both split icons get the same drawable and exactly one of the four
     * labels is selected. Callers update lastViewMode and layoutMode themselves.
     */
    public void updateSplitMode(SplitMode target) {
        if (target == SplitMode.ONE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_1);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_1);
            frameRateText.setSelected(true);
            statusText.setSelected(false);
            channelCountText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if (target == SplitMode.FOUR) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_4);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_4);
            frameRateText.setSelected(false);
            statusText.setSelected(true);
            channelCountText.setSelected(false);
            hexSplitLabel.setSelected(false);
        } else if (target == SplitMode.NINE) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_9);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_9);
            frameRateText.setSelected(false);
            statusText.setSelected(false);
            channelCountText.setSelected(true);
            hexSplitLabel.setSelected(false);
        } else if (target == SplitMode.HEX) {
            channelTypeIcon.setBackgroundResource(R.drawable.liveview_split_16);
            fullscreenButton.setBackgroundResource(R.drawable.liveview_split_16);
            frameRateText.setSelected(false);
            statusText.setSelected(false);
            channelCountText.setSelected(false);
            hexSplitLabel.setSelected(true);
        }
    }

    /**
     * Tears down everything on the grid and returns to four tiles. The snapshot of the selected
     * tile is taken before the stream loop, because that loop pushes BLANK_FRAME into each tile
     * and clears its info. With destinationFullscreen false, the streams are closed but
     * monitorList and the views are kept.
     */
    private void resetToFourSplit(boolean destinationFullscreen, boolean shouldInitSplit) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Unlike resetSplitMode, this leaves layoutMode untouched.
        if (lastViewMode != SplitMode.FOUR) {
            lastViewMode = SplitMode.FOUR;
            updateSplitMode(SplitMode.FOUR);
        }
        // Recording is stopped before its tile is cleared; the 18000 view on that tile is hidden
        // afterwards.
        if (isRecording) {
            if (selectedMonitor.isRecording()) {
                stopPlayback();
            }
            selectedMonitor.setRecording(false);
            setRecordingIcon(false);
            isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE,
                    selectedMonitor.getPosition());
        }
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }

        // The audio stream is closed before the decoder, and both flags are cleared, so later
        // paths do not try to close audio again.
        if (isAudioOn) {
            isAudioOn = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(),
                    Integer.toString(selectedMonitor.getChannel()));
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        // Saved through saveSnapshotAndNotify, so the device's previous cover image is replaced.
        if (isPlayingOnline(selectedPosition)) {
            if (selectedMonitor.monitor.m_yuvDatas != null) {
                saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(),
                        selectedPosition,
                        Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                selectedMonitor.monitor.m_width, selectedMonitor.monitor.m_height),
                        selectedMonitor.getNickName());
            }
        }
        // For each open tile: the listener is unregistered first so callbacks stop, then the
        // stream is closed, the tile is blanked and the channel is marked free in FList.
        for (MonitorInfo mon : playingMonitors) {
            final String did = mon.getDid();
            final int chl = mon.getChannel();
            DevicesManage.getInstance().unregAVListener(did, chl,
                    mon.monitor);
            DevicesManage.getInstance().closeVideoStream(did,
                    Integer.toString(chl));
            mon.monitor.updateMoreVFrame(did, chl, BLANK_FRAME);
            FList.getInstance().setChannelIsUsed(did, chl,
                    false);
            mon.clear();
        }
        if (isLandscape()) {
            enterFullScreen();
        }
        // Rebuilds the data with placeholder entries whose last argument is the tile position;
        // views are only created when shouldInitSplit is true.
        if (destinationFullscreen) {
            selectedPosition = 0;
            splitCount = 4;
            monitorList.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for (int i = 0; i < splitCount; i++) {
                MonitorInfo info = new MonitorInfo("", -1, "", i);
                monitorList.add(info);
            }

            if (shouldInitSplit) {
                initSplitMonitors();
            }
            selectedMonitor = monitorList.get(selectedPosition);
            // With four tiles, splitCount / 4 is 1, and a single-channel device also gives 1, so
            // one page is shown in either case.
            pageIndicator.showPage(selectedPosition, currentDevice == null
                    || currentDevice.getChannelSize() != 1 ? splitCount / 4
                    : 1);
        }
        // The lists are cleared after the loop because the loop iterates over playingMonitors.
        playingMonitors.clear();
        allMonitors.clear();
        newMonitorInfos.clear();
    }

    /**
     * Same teardown order as resetToFourSplit, but it also sets layoutMode, and it builds the grid
     * through prepareMonitors for the target mode.
     */
    private void resetSplitMode(boolean fullscreenTransition, SplitMode targetMode, boolean shouldInitSplit) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (lastViewMode != targetMode) {
            updateSplitMode(targetMode);
            lastViewMode = targetMode;
            layoutMode = targetMode;
        }
        if (isRecording) {
            if (selectedMonitor.isRecording()) {
                stopPlayback();
            }
            selectedMonitor.setRecording(false);
            setRecordingIcon(false);
            isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE,
                    selectedMonitor.getPosition());
        }
        if (isDigitalZoom) {
            selectedMonitor.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }
        if (isPtzActive) {
            selectedMonitor.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }
        if (isAudioOn) {
            isAudioOn = false;
            DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(),
                    Integer.toString(selectedMonitor.getChannel()));
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioDecode(selectedMonitor.getDid());
            isAudioDecoding = false;
        }
        if (isPlayingOnline(selectedPosition)) {
            if (selectedMonitor.monitor.m_yuvDatas != null) {
                saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(),
                        selectedPosition,
                        Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                selectedMonitor.monitor.m_width,
                                selectedMonitor.monitor.m_height),
                        selectedMonitor.getNickName());
            }
        }
        for (MonitorInfo mon : playingMonitors) {
            final String did = mon.getDid();
            final int chl = mon.getChannel();
            DevicesManage.getInstance().unregAVListener(did, chl,
                    mon.monitor);
            DevicesManage.getInstance().closeVideoStream(did,
                    Integer.toString(chl));
            mon.monitor.updateMoreVFrame(did, chl, BLANK_FRAME);
            FList.getInstance().setChannelIsUsed(did, chl,
                    false);
            mon.clear();
        }

        if (fullscreenTransition) {
            selectedPosition = 0;
            // splitCount changes only for NINE or HEX, so a ONE or FOUR target keeps the previous
            // count.
            if (targetMode == SplitMode.NINE) {
                splitCount = 9;
            } else if (targetMode == SplitMode.HEX) {
                splitCount = 16;
            }
            monitorList.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for (int i = 0; i < splitCount; i++) {
                MonitorInfo info = new MonitorInfo("", -1, "", i);
                monitorList.add(info);
            }

            if (shouldInitSplit) {
                prepareMonitors(targetMode);
            }
            selectedMonitor = monitorList.get(selectedPosition);
            // With selectedPosition at 0 the page index is 0, and splitCount / splitCount is 1, so
            // both branches ask for one page.
            pageIndicator.showPage(selectedPosition / splitCount, currentDevice == null
                    || currentDevice.getChannelSize() != 1 ? splitCount / splitCount
                    : 1);
        }
        playingMonitors.clear();
        allMonitors.clear();
        newMonitorInfos.clear();
    }

    /**
     * Closes one tile's stream and resets that tile's views. Null input or a placeholder with an
     * empty did is a no-op. Recording, control mode, zoom and pan/tilt are switched off for the
     * whole screen, not just this tile.
     */
    private void closeMonitor(MonitorInfo monitorInfo,
                              boolean fullscreenTransition) {
        if (monitorInfo == null || TextUtils.isEmpty(monitorInfo.getDid())) {
            return;
        }
        if (isRecording) {
            if (monitorInfo.isRecording()) {
                stopPlayback();
            }
            monitorInfo.setRecording(false);
            setRecordingIcon(false);
            isRecording = false;
            monitorView.setViewVisibility(18000, View.GONE,
                    monitorInfo.getPosition());
        }
        if (controlMode != 20) {
            controlMode = 20;
            updateLayoutForMode();
        }
        if (isDigitalZoom) {
            monitorInfo.monitor.support_zoom = false;
            setPanelOneSelected(false);
            isDigitalZoom = false;
            titleText.setText(R.string.device_liveview);
        }
        if (isPtzActive) {
            monitorInfo.monitor.isPTZCap = false;
            if (isLandscape()) {
                hideSubTabPanels();
            } else {
                hideTabPanels();
            }
            isPtzActive = false;
        }
        final String did = monitorInfo.getDid();
        final int chl = monitorInfo.getChannel();
        // deviceInfo must be non-null for any tile that has a did, because its channel size is
        // read below.
        DeviceInfo deviceInfo = monitorInfo.getDeviceInfo();
        String api = Integer.toString(chl);
        // A snapshot is taken only when the tile being closed is the selected one.
        if (monitorInfo.getPosition() == selectedPosition) {
            if (isPlayingOnline(selectedPosition)) {
                if (selectedMonitor.monitor.m_yuvDatas != null) {
                    saveSnapshotAndNotify(getActivity(), selectedMonitor.getDid(),
                            selectedPosition,
                            Monitor.convertBitmap(selectedMonitor.monitor.m_yuvDatas,
                                    selectedMonitor.monitor.m_width,
                                    selectedMonitor.monitor.m_height),
                            selectedMonitor.getNickName());
                }
            }
        }
        DevicesManage.getInstance().unregAVListener(did, chl, monitorInfo.monitor);
        // For a multi-channel device with masking on, the close request names the channel by mask,
        // e.g. channel 2 of 4 gives "mask0010"; otherwise it is the plain channel number.
        if (deviceInfo.getChannelSize() > 1 && deviceInfo.isOpenMask()) {
            List<Integer> indexList = new ArrayList<>(1);
            indexList.add(chl);
            api = buildMaskString(indexList, deviceInfo.getChannelSize());
        }
        // The audio stream is closed with the plain channel number even when the video close uses
        // a mask.
        if (isAudioOn) {
            isAudioOn = false;
            setPtzLayoutSelected(false);
            DevicesManage.getInstance().closeAudioStream(did,
                    Integer.toString(chl));
        }
        DevicesManage.getInstance().closeVideoStream(did, api);
        monitorInfo.monitor.updateMoreVFrame(did, chl, BLANK_FRAME);
        if (playingMonitors.contains(monitorInfo)) {
            playingMonitors.remove(monitorInfo);
        }
        // Returns the tile to its idle look: view 15000 is shown, views 16000 and 19000 are
        // hidden, and the title is cleared.
        monitorView.setViewVisibility(15000, View.VISIBLE,
                monitorInfo.getPosition());
        monitorView.setViewVisibility(16000, View.GONE,
                monitorInfo.getPosition());
        monitorView.setViewVisibility(19000, View.GONE,
                monitorInfo.getPosition());
        monitorView.setTextTitle(monitorInfo.getPosition(), "");
        FList.getInstance().setChannelIsUsed(did, chl, false);
        monitorInfo.clear();

        // When the last stream has closed on a grid of at least four tiles, the screen falls back
        // to a fresh four-split grid unless a fullscreen transition is under way.
        if (playingMonitors.isEmpty() && monitorList.size() >= 4) {
            if (fullscreenTransition) {
                return;
            }
            selectedPosition = 0;
            splitCount = 4;
            monitorList.clear();
            monitorContainer.removeAllViews();
            monitorView = new MonitorView(activity);
            for (int i = 0; i < splitCount; i++) {
                MonitorInfo info = new MonitorInfo("", -1, "", i);
                monitorList.add(info);
            }
            // createFourMonitor returns the new Monitor objects in tile order; each is attached to
            // its placeholder entry before touch listeners are bound.
            List<Monitor> monitorList1 = monitorView.createFourMonitor(monitorContainer,
                    monitorList, selectedPosition, splitCount);
            for (int i = 0; i < splitCount; i++) {
                monitorList.get(i).monitor = monitorList1.get(i);
            }
            setMonitorTouchListeners(monitorList1);
            pageIndicator.showPage(selectedPosition, currentDevice == null
                    || currentDevice.getChannelSize() != 1 ? splitCount / 4
                    : 1);

            if (lastViewMode != SplitMode.FOUR) {
                lastViewMode = SplitMode.FOUR;
                layoutMode = SplitMode.FOUR;
                updateSplitMode(SplitMode.FOUR);
            }
            allMonitors.clear();
            newMonitorInfos.clear();
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            // 全屏
            if (isLandscape()) {
                enterFullScreen();
            }
        }
    }

    /**
     * Saves a video snapshot under the given name; with no mounted external storage it only shows
     * a toast.
     */
    private void saveBitmapToFile(Bitmap bmp, String fileName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.showToast(activity, activity.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        MediaManager.saveSnapshotByVideo(activity, bmp, fileName);
    }

    /**
     * Unlike saveSnapshotAndNotify, this deletes no older file and reports both success and
     * failure by toast instead of a broadcast.
     */
    private static final void saveSnapshotWithToast(Context context, String did, int currentChannel, Bitmap bmp, String nickName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ToastUtil.showToast(context, context.getText(R.string.device_liveview_no_sdcard).toString());
            return;
        }
        if (MediaManager.saveScreenshot(context, did, currentChannel,
                bmp, nickName)) {
            ToastUtil.showToast(context, context.getText(R.string.device_liveview_snapshot_success).toString());
        } else {
            ToastUtil.showToast(context, context.getText(R.string.device_liveview_snapshot_fail).toString());
        }
    }

    /**
     * The quality is stored on the MonitorInfo before the request is sent, and the device receives
     * it as a decimal string.
     */
    private void setStreamQuality(MonitorInfo monitorInfo, int imageQuality) {
        String api = Integer.toString(imageQuality);
        monitorInfo.setQuality(imageQuality);
        DevicesManage.getInstance().setDeviceImageQuality(monitorInfo.getDid(),
                monitorInfo.getChannel(), api);
    }

    /**
     * The image quality is set first, and then that channel's audio stream is closed.
     */
    private void setQualityAndCloseAudio(String did, int chl, String params) {
        DevicesManage.getInstance().setDeviceImageQuality(did, chl, params);
        DevicesManage.getInstance().closeAudioStream(did, String.valueOf(chl));
    }

    /**
     * Refused with a toast while recording. Otherwise it toggles controlMode between 40 and 20 and
     * refreshes the layout either way. Entering 40 turns pan/tilt off and queries the device.
     */
    private void toggleLightFilling(MonitorInfo monitorInfo, DeviceInfo deviceInfo) {
        if (isRecording) {
            ToastUtil.showToast(activity, getString(R.string.device_liveview_recording));
            return;
        }
        if (controlMode != 40) {
            controlMode = 40;
            if (isPtzActive) {
                selectedMonitor.monitor.isPTZCap = false;
                isPtzActive = false;
                if (isLandscape()) {
                    hideSubTabPanels();
                } else {
                    hideTabPanels();
                }
            }
            // Any pending 140 message is dropped before 130 is posted, so only the new one remains
            // queued.
            messageHandler.removeMessages(MSG_LOADING_TIMEOUT);
            messageHandler.sendEmptyMessage(MSG_SHOW_LOADING_DIALOG);
            // A single-channel device is asked for its light-filling mode directly; other devices
            // are asked for per-channel capabilities.
            if (deviceInfo.getChannelSize() == 1) {
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(),
                        "GET /Pictures/1/LightFillingMode",
                        "GET /Pictures/1/LightFillingModeLiveViewFragment");
            } else {
                // The path uses a 1-based channel, e.g. channel 0 gives "GET /System/DeviceCap/1".
                // The third cmd902 argument is the request path with the fragment's class name
                // appended.
                String cmd = "GET /System/DeviceCap/" + (monitorInfo.getChannel() + 1);
                DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), cmd,
                        "GET /System/DeviceCapLiveViewFragment");
            }
        } else {
            controlMode = 20;
        }
        updateLayoutForMode();
    }

    /**
     * Runs the open on the shared cached thread pool so the caller's thread does not wait for it;
     * the parameters are final so the Runnable can capture them.
     */
    private final void openVideoStreamAsync(final String did, final String api, final int chl) {
        DevicesManage.getInstance().cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DevicesManage.getInstance().openVideoStream(did, api, Integer.toString(chl), null);
            }
        });
    }

    /**
     * Requests image quality for the maskcode and then marks channels as used in FList. The device
     * must already be registered in FList, because its info is read without a null check.
     */
    private void markChannelsUsed(String did, final String maskcode) {
        DevicesManage.getInstance().getDeviceImageQuality(did, maskcode);
        DeviceInfo di = FList.getInstance().getDeviceInfoById(did);
        if (!di.isOpenMask()) {
            // With masking off, maskcode must be a plain channel number; Integer.valueOf throws
            // NumberFormatException for anything else.
            FList.getInstance().setChannelIsUsed(did, Integer.valueOf(maskcode),
                    true);
        } else {
            // With masking on, the mask is read one character at a time, and each "1" marks the
            // channel at its index.
            for (int i = 0, len = maskcode.length(); i < len; i++) {
                String str = maskcode.substring(i, i + 1);
                if ("1".equals(str)) {
                    FList.getInstance().setChannelIsUsed(did, i, true);
                }
            }
        }
    }

    /*
     * Drives a live video view that plays device channels through `DevicesManage` and lets the user
     * steer them by press-and-hold. `bindMonitor` fills a `MonitorInfo` slot, registers its `Monitor`
     * for AV data, and opens video and audio. It also starts one `Timer` that scans `playingMonitors`
     * and posts status, stall and first-frame messages to `messageHandler`. The two touch listeners share the
     * fragment's boolean flags: `ACTION_DOWN` sends a start command and sets a flag, and a later
     * `ACTION_UP` or `ACTION_CANCEL` sends the matching stop and clears it. Both listeners act on
     * `selectedMonitor`, so it must be set before any control is touched.
     */
	private SplitMode splitMode;

	private void setPlaybackState(boolean flag) {
	}

	/**
	 * Press-and-hold handler for the pan arrows, zoom and focus buttons of `selectedMonitor`. Each
	 * control sends its command on press and its release command on lift.
	 */
	class MonitorTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only `ACTION_DOWN` on a known control is handled in the switch, and it returns at
			// once. `ACTION_MOVE`, `ACTION_UP` and unknown ids fall through to the release checks
			// below.
			switch (v.getId()) {
				case R.id.iv_ptz_left:
					// Speed comes from the `ptz_speed` preference, defaulting to 5, and is sent as
					// text with "500". With no stored value the call gets "5". Each arrow sends
					// the direction string written in its call, and the matching release branch
					// repeats that same string with "stop".
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "right", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isPresetSaved = true;
						return true;
					}
					break;
				case R.id.iv_ptz_right:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "left", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isFocusMode = true;
						return true;
					}
					break;
				case R.id.iv_ptz_up:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "down", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isQualityChanged = true;
						return true;
					}
					break;
				case R.id.iv_ptz_down:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "up", "" + prefs.getInt("ptz_speed", 5), "500", "start");
						isStreamChanged = true;
						return true;
					}
					break;
				case R.id.land_iv_plus:
				case R.id.iv_plus:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// IPC devices take a text command through `cmd902`, whose second argument
						// repeats the request line. Other devices get `ptzNormal` with a fixed
						// speed "5" and "0".
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomIn\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/ZoomIn");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "zoomin", "" + 5, "" + 0, "start");
						}
						isVolumeChanged = true;
						return true;
					}
					break;
				case R.id.land_iv_reduce:
				case R.id.iv_reduce:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomOut\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/ZoomOut");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "zoomout", "" + 5, "" + 0, "start");
						}
						isAlarmOn = true;
						return true;
					}
					break;
				case R.id.land_iv_plus_foucus:
				case R.id.iv_plus_foucus:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusFar\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/FocusFar");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "focus_far", "" + 5, "" + 0, "start");
						}
						focusFarPressed = true;
						return true;
					}
					break;
				case R.id.land_iv_reduce_focus:
				case R.id.iv_reduce_focus:
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (currentDevice.isIPC()) {
							DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusNear\r\n\r\nParam1=1&Param2=5", "PUT /PTZ/1/FocusNear");
						} else {
							DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
									Integer.toString(selectedMonitor.getChannel()), "focus_near", "" + 5, "" + 0, "start");
						}
						focusNearPressed = true;
						return true;
					}
					break;
				default:
					break;
			}
			// Flags are tested in this fixed order, and only the first one set gets its release
			// command on this event. Because the view id is not checked here, an `ACTION_UP`
			// delivered from any view using this listener ends the held control.
			if (isQualityChanged) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "down", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isQualityChanged = false;
					return true;
				}
			} else if (isPresetSaved) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "right", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isPresetSaved = false;
					return true;
				}
			} else if (isFocusMode) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "left", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isFocusMode = false;
					return true;
				}
			} else if (isStreamChanged) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
							Integer.toString(selectedMonitor.getChannel()), "up", "" + prefs.getInt("ptz_speed", 5), "500", "stop");
					isStreamChanged = false;
					return true;
				}
			} else if (isVolumeChanged) {
				// On release, IPC zoom and focus send the same command path again with the
				// parameter text shown. Other devices send a "home" command with "5" and "2000"
				// instead of repeating the zoom or focus action.
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomIn\r\n\r\nParam1=0&Param2=5", "PUT /PTZ/1/ZoomIn");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "start");
					}

					isVolumeChanged = false;
					return true;
				}
			} else if (isAlarmOn) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/ZoomOut\r\n\r\nParam1=0&Param2=5", "PUT /PTZ/1/ZoomOut");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "start");
					}
					isAlarmOn = false;
					return true;
				}
			} else if (focusFarPressed) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusFar\r\n\r\nParam1=0&Param2=5", "PUT /PTZ/1/FocusFar");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "stop");
					}

					focusFarPressed = false;
					return true;
				}
			} else if (focusNearPressed) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (currentDevice.isIPC()) {
						DevicesManage.getInstance().cmd902(selectedMonitor.getDid(), "PUT /PTZ/1/FocusNear\r\n\r\nParam1=0&Param2=5", "PUT /PTZ/1/FocusNear");
					} else {
						DevicesManage.getInstance().ptzNormal(selectedMonitor.getDid(),
								Integer.toString(selectedMonitor.getChannel()), "home", "5", "2000", "stop");
					}

					focusNearPressed = false;
				}
			}
			// Every path returns true, so this listener consumes every event it receives,
			// `ACTION_MOVE` included.
			return true;
		}

	}

	/**
	 * Push-to-talk for `selectedMonitor`: pressing the talk button starts sending audio, and
	 * lifting it stops sending and restores listening.
	 */
	class ControlClickListener implements View.OnClickListener, View.OnTouchListener {
		@Override
		public void onClick(View v) {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (v.getId()) {

				case R.id.rl_speak:
				case R.id.land_rl_speak:
					// When `isPlayingOnline(selectedPosition)` is false, the event is consumed and
					// nothing is sent to the device.
					if (!isPlayingOnline(selectedPosition)) return true;
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Listening audio is closed first, then reopened in the release path below
						// if `isAudioOn` is still true.
						if (isAudioOn) {
							DevicesManage.getInstance().closeAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
						}
						ToastUtil.showToast(activity, getString(R.string.device_liveview_start_send_audio));
						// An NVR in `SplitMode.ONE` talks on the monitor channel plus one; every
						// other case uses channel 0. For example, channel 2 in single view talks
						// on 3.
						if ("NVR".equals(FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType())) {
							if (lastViewMode == SplitMode.ONE) {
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
						isSnapshotSaved = true;
						setArrowsPressed(isSnapshotSaved);
						// Returning false lets the view's own touch handling run as well, unlike
						// `MonitorTouchListener`.
						return false;
					}
					break;
				default:
					break;
			}
			if (isSnapshotSaved) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					ToastUtil.showToast(activity, getString(R.string.device_liveview_stop_send_audio));
					if ("NVR".equals(FList.getInstance().getDeviceInfoById(selectedMonitor.getDid()).getDevType())) {
						if(lastViewMode == SplitMode.ONE){
							DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), selectedMonitor.getChannel() + 1);
							DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
						}else{
							DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), 0);
							DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
						}

					} else {
						DevicesManage.getInstance().stopTalkByChannel(selectedMonitor.getDid(), 0);
						DevicesManage.getInstance().speak(selectedMonitor.getDid(), "stop");
					}
					isSnapshotSaved = false;
					setArrowsPressed(isSnapshotSaved);
					if (isAudioOn) {
						DevicesManage.getInstance().openAudioStream(selectedMonitor.getDid(), Integer.toString(selectedMonitor.getChannel()));
					}
					return false;
				}
			}
			return false;
		}
	}

	/**
	 * Argument roles as stored: `windId` becomes the channel, `init` the name, `pwd` the nickName
	 * and `type` the channelSize. An empty or null `did` returns before anything changes.
	 */
	private void bindMonitor(int channel, String did, int windId, String init,
							 String pwd, int type) {
		if (TextUtils.isEmpty(did)) return;
		MonitorInfo monitor = monitorList.get(channel);
		monitor.setName(init);
		monitor.setPosition(channel);
		monitor.setDid(did);//did
		monitor.setChannel(windId);//channel
		monitor.setNickName(pwd);//nickName
		monitor.setChannelSize(type);
		Monitor ap = monitor.monitor;

		// The `contains` checks keep a repeated bind of the same slot from adding duplicate
		// entries to either list.
		if (!allMonitors.contains(monitor)) allMonitors.add(monitor);
		if (!playingMonitors.contains(monitor)) playingMonitors.add(monitor);
		// With no attached `Monitor`, no video is opened. Audio below is still opened and
		// `isAudioOn` set, because those lines run regardless.
		if (ap != null) {
			ap.setDID(did);
			ap.setMchannel(windId);
			monitorView.setViewVisibility(15000, View.GONE, channel);
			monitorView.setViewVisibility(16000, View.VISIBLE, channel);

			monitor.setPlaying(true);
			// The `Monitor` is registered as the AV listener for this did and channel before the
			// video stream is requested.
			DevicesManage.getInstance().regAVListener(did, windId, ap);

			openVideoStreamAsync(did, Integer.toString(windId), monitor.getQuality());
		}
		isAudioOn = true;
		DevicesManage.getInstance().openAudioStream(did, Integer.toString(windId));
		lastPosition = selectedPosition;
		// The null check means only one `StatusTimerTask` ever runs. Its first tick comes after
		// 1000 ms, then every 1500 ms.
		if (refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new StatusTimerTask(),1000,1500);
		}
	}

	/**
	 * Asks the device for its status, then shows the loading state for the slot. Message 160 with
	 * the slot position is posted 15000 ms later; repeat calls for a listed position skip all of
	 * this except the status check.
	 */
	private void addLoading(MonitorInfo monitor) {
		DevicesManage.getInstance().checkStatus(monitor.getDid());
		int position = monitor.getPosition();
		if (!loadingPositions.contains(position)) {
			loadingPositions.add(position);
			monitorView.setViewVisibility(19000, View.GONE, position);
			monitorView.setViewVisibility(16000, View.VISIBLE, position);
			Message message = Message.obtain();
			message.what = MSG_TILE_LOADING_TIMEOUT;
			message.arg1 = position;
			messageHandler.sendMessageDelayed(message, 15000);
		}
	}

	/**
	 * Tries two public method names by reflection to stop the soft keyboard opening on focus. Each
	 * try catches and reports its own exception, so a failure of the first does not prevent the
	 * second.
	 */
	public void disableSoftInput(EditText et) {
		try {
			Method setSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
			setSoftInputOnFocus.setAccessible(true);
			setSoftInputOnFocus.invoke(et, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
		try {
			Method setSoftInputOnFocus = EditText.class.getMethod("setSoftInputShownOnFocus", boolean.class);
			setSoftInputOnFocus.setAccessible(true);
			setSoftInputOnFocus.invoke(et, false);
		} catch (Exception e) {
			LogUtil.reportException(e);
		}
	}

	/**
	 * The `File.delete` result is ignored, so a missing path or a failed delete gives no error to
	 * the caller.
	 */
	public static final void deleteFile(String filePath){
		File file = new File(filePath);
		file.delete();
	}

	/**
	 * Runs on the `Timer` thread, so it only posts messages and leaves view changes to `messageHandler`.
	 * It locks `playingMonitors` while iterating; the list is copy-on-write, so changes made
	 * meanwhile on the UI thread never break the loop.
	 */
	private class StatusTimerTask extends TimerTask {
		private Message message; // 状态信息
		/**
		 * Reused for every monitor and cleared at the start of each loop pass, so text never
		 * carries over between monitors.
		 */
		private StringBuilder statusText = new StringBuilder();

		@Override
		public void run() {
			synchronized (playingMonitors) {
				for (MonitorInfo monitor : playingMonitors) {
					if (monitor.isOffLine) continue;
					statusText.setLength(0);
					// 清晰度
					switch (monitor.getQuality()) {
						case 5:
						case 4:
						case 0: {
							statusText.append(distinctLabel);
							break;
						}
						case 3:
						case 1:
						case 2: {
							statusText.append(hdLabel);
							break;
						}
						default:
							statusText.append(ldLabel);
							break;
					}
					statusText.append(" ").append(
							monitor.monitor.codeRate).append(
							"KB/s");
					int position = monitor.getPosition();
					// Only the monitor whose name matches `selectedMonitor` gets its status text
					// posted. `selectedMonitor` must be non-null whenever the list has an online
					// monitor.
					if (selectedMonitor.getName().equals(
							monitor.getName())) {
						message = Message.obtain();
						message.what = MSG_UPDATE_STATUS_TEXT;
						message.arg1 = position;
						message.obj = statusText.toString();
						messageHandler.sendMessageAtTime(message,
								SystemClock.uptimeMillis());
					}

					// The count only rises here, one step per tick. If nothing lowers it, it
					// passes 20 on the 21st tick, about 31 s after start, and message 170 is then
					// posted on every later tick.
					monitor.monitor.NotDataTime++;
					if (monitor.monitor.NotDataTime > 20) {
						message = Message.obtain();
						message.what = MSG_STOP_STALLED_TILE;
						message.arg1 = position;
						messageHandler.sendMessageAtTime(message, SystemClock
								.uptimeMillis());
					}
					// Message 190 is posted on each tick while frame data exists and view 16000 of
					// the slot is still visible.
					if (monitor.monitor.m_yuvDatas != null && monitorView.getViewVisibility(16000, position) == View.VISIBLE) {
						message = Message.obtain();
						message.what = MSG_HIDE_TILE_PROGRESS;
						message.arg1 = position;
						messageHandler.sendMessageAtTime(message, SystemClock
								.uptimeMillis());
					}
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty list, and false as soon as any channel's did is unknown to
	 * `FList`. True means every channel resolved.
	 */
	private boolean allChannelsExist(List<ChannelInfo> channelList) {
		if (channelList == null || channelList.size() == 0) {
			return false;
		}

		for (int index = 0; index < channelList.size(); index++) {
			if (FList.getInstance().getDeviceInfoById(channelList.get(index).getDid()) == null)
				return false;
		}
		return true;
	}

	/**
	 * True for any id other than the portrait and landscape split buttons and the landscape
	 * stop-all button.
	 */
	private boolean isNotModeButton(int id) {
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

	/**
	 * The fragment's `IAVListener` callbacks do nothing. `bindMonitor` registers each slot's
	 * `Monitor` object as the listener instead.
	 */
	@Override
	public void updateAVInfo(String did, int channel, int resultCode, int cmd, String parameter) {

	}

	@Override
	public void updateMoreDataAVInfo(String did, int channel, byte[] avData, int avDataLength, int frameLength, int frameType, int timeStamp, int frameRate, int videoType) {

	}

	@Override
	public void updateMoreDataAVInfoDate(String did, int channel, int timeStamp, byte timezone) {

	}

	@Override
	public void updateMoreVFrame(String did, int channel, Bitmap bitmap) {

	}
}
