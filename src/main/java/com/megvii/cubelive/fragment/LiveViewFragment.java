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

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.view.PageIndicatorsView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * 实时预览界面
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
     * The message codes are distinct values from 130 to 190, so a switch on them cannot confuse
     * two codes. Only MSG_HIDE_TOOLBAR and MSG_SHOW_PTZ have names beyond their number.
     */
    private static final int MSG_HIDE_TOOLBAR = 130;
    private static final int MESSAGE_140 = 140;
    private static final int MESSAGE_160 = 160;
    private static final int MESSAGE_170 = 170;
    private static final int MESSAGE_180 = 180;
    private static final int MSG_SHOW_PTZ = 190;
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

    private static final int PORT_SIGNAL_11000 = 11000;
    private static final int PORT_SIGNAL_12000 = 12000;
    private static final int PORT_SIGNAL_14000 = 14000;

    private static final int STEP_10 = 10;
    private static final int STEP_20 = 20;
    private static final int STEP_30 = 30;
    private static final int STEP_40 = 40;

    /** 1x1 的空白帧 */
    private static final Bitmap BLANK_FRAME = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);

    /**
     * The field is static, so every instance shares one value, and other classes can read it
     * without a reference. It is separate from the instance field isActive below, and both start
     * false.
     */
    public static boolean IS_ACTIVE = false;

    /**
     * These fields have no initializers, so every view reference here is null until assigned. The
     * same holds for the other view groups declared below.
     */
    private LinearLayout gridLayout, gridLayoutB, contentLayout2, bottomRow, landZoomOutBar, landBackBar, extraLayout, extraControlPanel, layoutSlotA, layoutSlotB, controlBar, bottomControlPanel, landPtzPanel, landFavoriteBar, layoutMainPanel, bottomPanelLayout, bottomBarLayout, bottomControlLayout, bottomScrollBar, ircutNormalLayout, landIrcutNormalLayout, topBarLayout, ptzDirectionLayout;

    private TextView titleText, timeText, dateText, alertText, statusText, errorText, channelText, hdLabel, hdText, bitrateText, frameRateText, channelCountText, ldLabel, distinctLabel, qualityMidText, qualityHighText, landQualityMidText, landQualityHighText, landIrcutColorText, speedText;

    private Dialog loadingDialog;

    private RelativeLayout headerLayout, bottomPanel, centerOverlay, centerControlPanel, bottomBar, captureLayout, controlBarLayout, bottomControlOverlay, bottomStatusPanel, bottomBar2, focusLayout, contentLayout, bottomOverlay, focusPanel, landPlaybackLayout, landSoundLayout, landCaptureLayout, landQualityLayout, landPtzFocusOperateBar, landModeChangeLayout, channelTypeLayout, ircutButtonLayout, ircutPopupPanel, infoOverlay, alarmOverlay, landTopLayout, landBottomLayout;

    /**
     * The field has no access modifier, so it is package-private and other classes in the same
     * package can reach it directly. The touch-area layouts further down are declared the same
     * way.
     */
    TouchListener touchHandler;

    private String deviceKey;
    private String pendingDeviceId;
    private String pageName;
    private String deviceName;

    private NetworkStateHelper networkHelper;

    private SharedPreferences prefs;

    private ImageView fullscreenIcon, imagePtzUp, imagePtzDown, imagePtzLeft, imagePtzRight, ptzUpButton, imageMore, alarmIcon, collectIcon, collectIcon2, collectIconLand, landSpeakIcon, ircutIcon, ircutSecondaryIcon, landQualityIcon, landQualityIcon2, landPtzIcon, landRecordIcon, landCaptureIcon, landSoundIcon, backIcon;

    private List<ChannelInfo> channelItems, visibleChannelList;

    private CheckBox checkPtzZoom, checkPtzFocus, checkPtzTilt, checkPtzPan, checkPtzPreset, checkPtzPanel;

    private List<CollectDevListInfo> collectDevList;

    private PopupWindow menuPopup;

    private IRCUT ircutConfig;

    private FrameLayout frameMonitorArea;

    private DeviceInfo currentDevice;

    /**
     * All three page counters start at zero.
     */
    private int currentPage;
    private int lastPageIndex;
    private int pageIndex;

    private LinearLayout.LayoutParams portraitLayoutParams;
    private LinearLayout.LayoutParams landscapeLayoutParams;

    /** 分屏模式 */
    private SplitMode layoutMode;
    /** 上一个分屏模式 */
    private SplitMode lastViewMode;

    private OrientationEventListener orientationListener;

    /**
     * These monitor lists start null. By contrast, loadingPositions and favoriteChannels are
     * created together with the instance, so code can add to them without a null check.
     */
    private ArrayList<MonitorInfo> allMonitors, playingMonitors, allMonitors2, cachedMonitors, pendingMonitors;

    private PageIndicatorsView pageIndicator;

    private MonitorView monitorView;

    private MonitorInfo selectedMonitor;

    private Timer refreshTimer;

    private AnimationDrawable recordAnimation;

    private GestureDetector gestureDetector;

    private SlidingMenu slidingMenu;

    RelativeLayout bottomTouchArea, leftTouchArea, rightTouchArea, focusPlusLayout;

    private boolean isPaused = false;
    public boolean isActive = false;
    private boolean allowPortrait = true;
    private boolean isAutoPlay = true;
    private boolean fullScreen = false;
    private boolean isHidden = false;
    /** 是否是横屏 */
    private boolean isLandscape = false;
    private long lastTouchTime = 0L;
    private boolean isPtzActive = false;
    private int lastPlayPosition = 0;
    private List<Integer> loadingPositions = new ArrayList<>();
    private int previousPosition = 0;
    private boolean isPresetSaved = false;
    /**
     * The field starts at -1, a value no zero-based index can take, so it differs from every real
     * position until it is set. currentChannel uses the same starting value.
     */
    private int lastPosition = -1;
    /**
     * The field is a boxed Boolean rather than a boolean. It starts false, but if null were ever
     * assigned, unboxing it in a condition would throw a NullPointerException.
     */
    private Boolean isLightFillingOn = false;
    private boolean isSnapshotSaved = false;
    private boolean isFocusMode = false;
    private boolean isVolumeChanged = false;
    private boolean isAlarmOn = false;
    private boolean focusFarPressed = false;
    private boolean focusNearPressed = false;
    private boolean isStreamChanged = false;
    private boolean isQualityChanged = false;
    private boolean isChannelSelected = false;
    private String currentUrl = "";
    private int currentChannel = -1;
    private boolean isFullscreen = false;
    /**
     * The two-element array is sized for an x and y pair. It is allocated once with the instance,
     * so it can be refilled repeatedly without new allocations.
     */
    private int[] locationOnScreen = new int[2];
    private int pageCount = 0;
    private boolean isRecording = false;
    private String cachedToken = "";
    private List<String> favoriteChannels = new ArrayList<>();
    private boolean isFavorite = false;
    private String favoriteName = "";
    private boolean isLoaded = false;
    private boolean isSwitching = false;

    /** 分屏模式（分屏数目） */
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
}
