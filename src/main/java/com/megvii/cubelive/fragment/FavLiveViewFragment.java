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

import com.welteren.gcd10000.core.P2PInterface.IAVListener;
import com.welteren.gcd10000.core.widget.device.GestureDetector;
import com.welteren.gcd10000.widget.MonitorView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.bean.CollectDevListInfo;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.MonitorInfo;
import com.megvii.cubelive.model.xmlconfig.IRCUT;
import com.megvii.cubelive.util.NetworkStateHelper;
import com.megvii.cubelive.view.PageIndicatorsView;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Every field except the constants is per instance, so a recreated fragment starts from the
 * defaults below. The exceptions are sReturnFromLive and resumeRefresh, which keep their values
 * for as long as the class stays loaded.
 */
public class FavLiveViewFragment extends BaseFragment implements View.OnClickListener, IAVListener {

    // Number of video windows shown at once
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
     */
    public static boolean sReturnFromLive;
    /**
     * The codes only need to differ from one another and from any other message codes handled in
     * the same place, because a handler picks its branch by the exact value.
     */
    private static final int MSG_CODE_130 = 130;
    private static final int MSG_CODE_140 = 140;
    private static final int MSG_CODE_160 = 160;
    private static final int MSG_CODE_170 = 170;
    private static final int MSG_CODE_180 = 180;
    private static final int MSG_CODE_190 = 190;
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
     * Values are given in milliseconds, so 11000 is 11 seconds, 12000 is 12 seconds and 14000 is
     * 14 seconds.
     */
    private static final int TIMEOUT_MS_11000 = 11000;
    private static final int TIMEOUT_MS_12000 = 12000;
    private static final int TIMEOUT_MS_14000 = 14000;
    private static final int DELAY_10 = 10;
    private static final int DELAY_20 = 20;
    private static final int DELAY_30 = 30;
    private static final int DELAY_40 = 40;
    private static final String TAG = "FavLiveViewFragment";
    /**
     * Created once when the class loads and shared by every instance. It is a 1×1 RGB_565 bitmap
     * with no alpha channel, two bytes per pixel. Recycling it would break it for every instance
     * that still uses it.
     */
    private static final Bitmap blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    public static boolean resumeRefresh = false;
    private LinearLayout controlBar;
    private TextView lowQualityText;
    private Dialog dialog;
    private RelativeLayout channelTypePanel;
    private LinearLayout cruisePanel;
    private TextView landLowQualityText;
    private RelativeLayout bottomPanelLayout;
    private LinearLayout bottomBar;
    private TextView landMidQualityText;
    private RelativeLayout qualityPanel;
    private TextView landHighQualityText;
    private NetworkStateHelper networkStateHelper;
    private RelativeLayout ircutPanel;
    private TextView hexSplitLabel;
    private SharedPreferences prefs;
    private RelativeLayout landIrcutPanel;
    private TextView landSplitNineText;
    private String cachedDeviceUid;
    private ImageView signalIconLeft;
    private TextView channelTitle;
    private String cachedUserName;
    private ImageView signalIconRight;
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
    private ImageView ircutIconLeft;
    private ImageView ircutIconRight;
    private ImageView deleteCameraIcon;
    private CheckBox checkBoxOne;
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
    private IRCUT ircutConfig;
    private ImageView landSoundIcon;
    private ImageView landCaptureIcon;
    private RelativeLayout audioPanel;
    private ImageView landRecordIcon;
    private RelativeLayout audioPanelRight;
    private RelativeLayout channelTypeLayout;
    private ImageView landPtzIcon;
    private FrameLayout monitorFrame;
    private DeviceInfo currentDevice;
    private LinearLayout monitorContainer;
    private int viewWidth;
    private LinearLayout deleteArea;
    private int viewHeight;
    private LinearLayout bottomPanel;
    private RelativeLayout captureLayout;
    private LinearLayout.LayoutParams monitorLayoutParams;
    private LinearLayout.LayoutParams panelLayoutParams;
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
     */
    private ArrayList<MonitorInfo> monitorList;
    private MonitorView monitorView;
    private ArrayList<MonitorInfo> allMonitorList;
    private LinearLayout fullScreenRightBar;
    private ArrayList<MonitorInfo> pageMonitorList;
    private int containerHeight;
    private MonitorInfo selectedMonitor;
    private ArrayList<MonitorInfo> playingMonitors;
    private LinearLayout landPtzFocusOperateLayout;
    private ArrayList<MonitorInfo> visibleMonitors;
    private LinearLayout landIrcutChangeLayout;
    private RelativeLayout headerLayout;
    private LinearLayout landPortBackLayout;
    private RelativeLayout contentLayout;
    /**
     * A java.util.Timer runs its tasks on its own background thread. Any view change from a task
     * must be posted to the main thread, and the timer must be cancelled to stop that thread.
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
    private GestureDetector gestureDetector;
    private RelativeLayout bottomBarLayout;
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
    MonitorTouchListener monitorTouchListener;
    private TextView kbText;
    private TextView landIrcutColorText;
    private ImageView collectIconBottom;
    private RelativeLayout talkButtonLeft;
    private String cachedSnapshotPath;
    private LinearLayout topBarLayout;
    private TextView landIrcutIntelliText;
    private RelativeLayout talkButtonRight;
    /**
     * Every boolean flag starts false except allowPortrait and allowLandscape, so at first both
     * orientations are allowed and no mode is active.
     */
    private boolean isFullScreen = false;
    public boolean isActive = false;
    private boolean allowPortrait = true;
    private boolean allowLandscape = true;
    private boolean isPopupShowing = false;
    private boolean isEditMode = false;
    private boolean isOneSplit = false;
    /**
     * Zero means no click has been recorded yet, so the first comparison against it sees a large
     * gap.
     */
    private long lastClickTime = 0L;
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
    private int displayIndex = 0;
    private boolean isTalking = false;
    /**
     * Starts at -1, which is below every valid list index, so a check for a negative value tells
     * "none chosen" apart from channel 0.
     */
    private int audioChannelIndex = -1;
    /**
     * Declared as a boxed Boolean. If it is ever set to null, using it in a condition unboxes it
     * and throws a NullPointerException.
     */
    private Boolean isMuted = false;
    private boolean isPtzActive = false;
    private boolean isZooming = false;
    private boolean focusFarHeld = false;
    private boolean focusNearHeld = false;
    private boolean isSnapping = false;
    private boolean isRotating = false;
    private boolean isCollecting = false;
    private boolean isDragging = false;
    private boolean dataReady = false;
    /**
     * currentDid, currentUrl and favoriteName start non-null, so calling methods on them before
     * the first assignment does not throw.
     */
    private String currentDid = "";
    /**
     * Starts at -1, like audioChannelIndex, so no real position can equal it before something has
     * played.
     */
    private int lastPlayedIndex = -1;
    private boolean isSwitchingChannel = false;
    /**
     * A two-element array holding x then y, the shape that View.getLocationOnScreen fills. It is
     * reused so no new array is needed for each lookup.
     */
    private int[] screenLocation = new int[2];
    private int lastClickIndex = 0;
    private boolean hidden = false;
    private String currentUrl = "";
    /**
     * Starts empty rather than null, so it can be added to or iterated at once.
     */
    private List<String> deviceNameList = new ArrayList<>();
    private boolean canRecord = false;
    private String favoriteName = "";
    private boolean isFromFavorites = false;
    private boolean isMonitorVisible = false;
}
