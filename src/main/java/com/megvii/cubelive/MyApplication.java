/*
 * Process-wide start-up and shutdown for the Android app. onCreate stores the static instance
 * first, because later steps read it, then sets up WeChat, crash reporting and a crash handler.
 * Only in the main process (pid and package name both matching) does it set up the device SDK, the
 * image loader, metadata keys, the video network client and the MP4 engine, while the device event
 * receiver, storage paths and push cache are set up in every process. onTerminate repeats the
 * main-process check before tearing the device SDK down. Static fields hand the instance, the
 * WeChat API and the debug flag to the rest of the app.
 */
package com.megvii.cubelive;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.view.View;

import androidx.multidex.MultiDexApplication;

import com.welteren.core.Mp4V2Converter;
import com.welteren.erp.constants.ErpConstants;
import com.welteren.gcd10000.core.ReceiveSettingListener;
import com.welteren.gcd10000.core.SettingListenerByProcotol;
import com.welteren.gcd10000.core.global.ConstantsCore;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.welteren.gcd10000.core.global.DevicesOperate;
import com.megvii.cubelive.activity.LanguageActivity;
import com.megvii.cubelive.constants.AppConstants;
import com.megvii.cubelive.push.cache.PushInfoCache;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.StoragePaths;
import com.megvii.cubelive.crash.CrashHandlerInstaller;
import com.megvii.cubelive.devicestate.DeviceEventReceiver;
import com.megvii.iot.AVMediaPlayer;
import com.p2p.protocol.Protocol_APIs;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.tutk.IOTC.Camera;
import com.velleno.pushcore.PushManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class MyApplication extends MultiDexApplication {

    private static final String TAG = "MyApplication";

    /**
     * Set in onCreate to the same object as appInstance; both stay null until onCreate has run.
     */
    public static MyApplication app;
    private static MyApplication appInstance;

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    public static IWXAPI wxApi;    //需要在application中初始化

    public static int timeout = 180;
    public static long tokenTime;
    public static int tokenLifetime;
    public static String token;
    public static int timeOffset;
    private static Boolean debug = false;  // 是否调试模式

    public static void setDebug(Boolean data) {
        debug = data;
    }

    public static MyApplication getInstance() {
        return appInstance;
    }

    public static Boolean getDebug() {
        return debug;
    }


    private CrashHandlerInstaller listener;

    /**
     * Pid of the process running onCreate, compared with the running process list to tell the main
     * process apart from others.
     */
    private int mainPid = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before setDebugMode and initBugly, which read appInstance.
        appInstance = this;
        // The language chosen on LanguageActivity, so the app starts in it.
        LanguageActivity.applyStoredLanguage(this);
        // The R.integer.app_develop value goes to AppConstants as the debug mode; it is separate
        // from the debug field that getDebug returns.
        AppConstants.setDebugMode(appInstance.getResources().getInteger(R.integer.app_develop));
        initWeChat();
        // 保存主进程的pid
        mainPid = android.os.Process.myPid();
        app = MyApplication.this;

        // 初始化bugly
        initBugly();
         // 安装监听crash
        listener = new CrashHandlerInstaller(this);
        listener.install();


        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (null != procInfos && !procInfos.isEmpty()) {
            Iterator<ActivityManager.RunningAppProcessInfo> it = procInfos.iterator();
            while(it.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = it.next();
                // The name must equal the package name, ignoring case, so secondary processes
                // named with a ":suffix" skip the media, image loader and network setup.
                if (info.pid == mainPid && info.processName.equalsIgnoreCase(getPackageName())) {
                    // 需要在主进程里初始化的东西：
                    initMediaSdk();
                    initImageLoader(MyApplication.this);
                    loadMetaData();
                    startVideoNet();
                    // The result of Mp4V2Converter.initialize is only logged as text, not checked.
                    LogUtil.logError("mp4:","" + Mp4V2Converter.initialize()); //初始化mp4引擎
                }
            }
        }

        // These steps run in every process, after the main-process block.
        DeviceEventReceiver.getInstance().register();
        com.coder.zzq.smartshow.core.SmartShow.init(appInstance);
        StoragePaths.getInstance();
        PushInfoCache.getInstance();
    }


    // 初始化bugly
    private void initBugly() {
        Beta.autoCheckUpgrade = false; // 关闭bugly自动检测更新功能
        Beta.upgradeCheckPeriod = 0L; // 关闭bugly自动检测更新功能
        Beta.largeIconId = R.mipmap.ic_launcher;
        Beta.smallIconId = R.mipmap.ic_launcher;
        Beta.defaultBannerId = R.mipmap.ic_launcher;
        // Upgrade downloads are stored in the public Downloads directory.
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // debug starts false and onCreate never changes it, so the release ID is used unless
        // setDebug ran earlier.
        if (getDebug()){
            Bugly.init(appInstance, "YOUR_BUGLY_DEBUG_APP_ID", false);
        } else {
            Bugly.init(appInstance, "YOUR_BUGLY_RELEASE_APP_ID", false);
        }
        // 添加扩展数据
        Bugly.putUserData(appInstance.getApplicationContext(), "AppVer", "v02.00.02.02_20210112");
    }

    private void loadMetaData() {
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                ErpConstants.WELTEREN_APPKEY = appInfo.metaData.getString("WELTEREN_APPKEY");
                ErpConstants.WELTEREN_USERNAME = appInfo.metaData.getString("WELTEREN_USERNAME");
                // String.valueOf keeps a non-string value such as a number usable, and a missing
                // key becomes the text "null"; the getString calls above instead yield null for
                // missing or non-string values.
                ErpConstants.WELTEREN_PASSWORD = String.valueOf(appInfo.metaData.get("WELTEREN_PASSWORD"));
            }

        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.reportException(e);
        }
    }

    private void initMediaSdk() {
        // getMemoryClass gives the per-app heap limit in megabytes; lMaxMemory holds that figure
        // only until the branch below replaces it with a fixed size.
        ConstantsCore.lMaxMemory = ((ActivityManager) MyApplication.this.getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
        // E.g. a 256 MB class gives lMaxVideoBuff 6,553,600 and lMaxMemory 1,048,576; a 192 MB
        // class gives 655,360 and 102,400.
        if (ConstantsCore.lMaxMemory >= 256) {
            ConstantsCore.lMaxVideoBuff = 1024 * 6400;
            ConstantsCore.lMaxMemory = 1024 * 1024;
        } else {
            ConstantsCore.lMaxVideoBuff = 1024 * 640;
            ConstantsCore.lMaxMemory = 1024 * 100l;
        }
        DevicesManage.getInstance().initAll();
        // The listener is built from app, which onCreate assigns before this method runs.
        DevicesOperate.getInstance().setCallBack(ReceiveSettingListener.getInstance(MyApplication.app));
        AVMediaPlayer.SetLogOpt(0,StoragePaths.getInstance().getLogDir());
        // 统计媒体sdk版本号和zw sdk版本号
        StringBuilder buff = new StringBuilder("build date: ");
        // buff is passed so the call can add the SDK build text after the "build date: " prefix;
        // the whole string is then stored in crash-report user data and logged.
        AVMediaPlayer.OptCtrl(0, 4, 0, buff);
        CrashReport.putUserData(appInstance.getApplicationContext(), "MediaSDKVer", buff.toString());
        CrashReport.putUserData(appInstance.getApplicationContext(), "ZWSDKVer", DevicesManage.getInstance().getVersion());
        CrashReport.putUserData(appInstance.getApplicationContext(), "isdebug", String.valueOf(getDebug()));
        LogUtil.logDebug("vcLog", "ZWSDKVer:" + DevicesManage.getInstance().getVersion() + "\t" + "MediaSDKVer:" + buff.toString());
    }

    private void startVideoNet() {
        Protocol_APIs.videoNetClientStart();
        // The video network client is started first, then the protocol callback is registered on
        // DevicesManage.
        DevicesManage.getInstance().setCallBackByProtocol(SettingListenerByProcotol.getInstance(MyApplication.app));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (null != infos && !infos.isEmpty()) {
            Iterator<ActivityManager.RunningAppProcessInfo> it = infos.iterator();
            while (it.hasNext()) {
                ActivityManager.RunningAppProcessInfo aInfo = it.next();
                // Teardown runs only when the pid matches and the name equals the package name
                // exactly, case-sensitive here; the second branch does nothing.
                if (aInfo.pid == mainPid) {
                    if (aInfo.processName.equals(getPackageName())) {
                        DevicesManage.getInstance().deinitAll();
                        Camera.uninit();
                        LogUtil.logError("p6spro","onTerminate");
                    } else if (aInfo.processName.equals("com.velleno.megvii:Deamon_Service")) {
                    }
                }
            }
        }
    }


    // 初始化微信
    private void initWeChat() {
        // WX_APP_ID 是应用在微信开放平台上的AppID，记得替换。
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        // 将该app注册到微信
        wxApi.registerApp(WX_APP_ID);
    }


    // 初始化推送
    private void initPush() {
        // push
        PushManager.getInstance().init(this, new Handler());
        // Push logging level 0 is set only in debug mode.
        if (getDebug()) {
            PushManager.getInstance().setPushLogLevel(0);
        }
        PushManager.getInstance().setNotiImgRes(R.mipmap.ic_launcher);
        PushManager.getInstance().setNotiTitleRes(R.string.app_name);
        PushManager.getInstance().setNotiContentRes(R.string.app_name);
        // The service class and start action are passed as plain strings, so renaming that class
        // does not update them.
        PushManager.getInstance().setReceiveService("com.megvii.cubelive.util.push.CustomService",
                "com.megvii.cubelive.util.push.CustomService_START_SERVICE");

    }


    /**
     * 全屏切换
     *
     * @param activity
     * @param value    , true:全屏；false:退出全屏
     */
    public static final void setFullscreen(Activity activity, boolean value) {
        // true adds FLAG_FULLSCREEN and low-profile system UI; false clears only that flag with &=
        // ~ and restores visible system UI, leaving other window flags as they were.
        if (value) {
            android.view.WindowManager.LayoutParams params = activity.getWindow()
                    .getAttributes();
            params.flags |= android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            activity.getWindow().setAttributes(params);
        } else {
            android.view.WindowManager.LayoutParams params = activity.getWindow()
                    .getAttributes();
            params.flags &= ~android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE;
            activity.getWindow().setAttributes(params);
        }
    }

    private void initImageLoader(Context context) {
        // Defaults for every image request: one placeholder for loading and errors, no per-request
        // memory caching, EXIF read, power-of-two downsampling and RGB_565 bitmaps, which take two
        // bytes per pixel against four for ARGB_8888.
        DisplayImageOptions options = new
                DisplayImageOptions.Builder
                ()
                .showImageOnLoading(R.drawable.pictures_no)   // 设置图片task状态是正在下载时显示的图片
                .showImageOnFail(R.drawable.pictures_no)  // 设置图片uri为空或是错误的时候显示的图片
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(0)
                .cacheInMemory(false) // 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false) // 设置仅仅从缓存中进行加载数据
                .considerExifParams(true)
                //  设置图片的缩放类型
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                //在某些特殊的解码方法当中可以时用来解决内存的问题
                .bitmapConfig(Bitmap.Config.RGB_565)
                //设置显示方式
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();

        // The external cache directory can be null, e.g. when external storage is unavailable; the
        // internal cache directory is then created if needed and used. Both branches build the same
        // config apart from the disk cache directory.
        if (getApplicationContext().getExternalCacheDir() != null) {
            // Limits: 2 * 1024 * 1024 = 2,097,152 bytes and 13 images in memory, 50 * 1024 * 1024
            // = 52,428,800 bytes and 100 files on disk, and 3 loader threads served in FIFO order.
            ImageLoaderConfiguration displayImageConfig = new
                    ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(480, 800) // 设置图片缓存的大小
                    .diskCacheExtraOptions(480, 800, null)  // 设置图片的解码最大的尺寸
                    .threadPoolSize(3)  //线程池内加载的数量
                    .threadPriority(4)
                    //设置图片下载和显示的工作队列排序
                    .tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                    // 设置内存缓存的最大的尺寸
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
                    //设置内存缓存的最大的存放的图片个数
                    .memoryCacheSizePercentage(13)
                    // 设置磁盘缓存目录
                    .diskCache(new UnlimitedDiskCache(getApplicationContext().getExternalCacheDir()))
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .imageDownloader(new BaseImageDownloader(context))
                    .imageDecoder(new BaseImageDecoder(true)).defaultDisplayImageOptions(options) // 设置默认显示配置
                    .writeDebugLogs().build();
            ImageLoader.getInstance().init(displayImageConfig);
        } else {
            File file = getApplicationContext().getCacheDir();

            if (!file.exists()) {
                file.mkdirs();
            }

            ImageLoaderConfiguration displayImageConfig = new
                    ImageLoaderConfiguration.Builder(context).memoryCacheExtraOptions(480, 800) // 设置图片缓存的大小
                    .diskCacheExtraOptions(480, 800, null)  // 设置图片的解码最大的尺寸
                    .threadPoolSize(3)  //线程池内加载的数量
                    .threadPriority(4)
                    //设置图片下载和显示的工作队列排序
                    .tasksProcessingOrder(QueueProcessingType.FIFO).denyCacheImageMultipleSizesInMemory()
                    // 设置内存缓存的最大的尺寸
                    .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024)).memoryCacheSize(2 * 1024 * 1024)
                    //设置内存缓存的最大的存放的图片个数
                    .memoryCacheSizePercentage(13)
                    // 设置磁盘缓存目录
                    .diskCache(new UnlimitedDiskCache(file))
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(100)
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .imageDownloader(new BaseImageDownloader(context))
                    .imageDecoder(new BaseImageDecoder(true)).defaultDisplayImageOptions(options) // 设置默认显示配置
                    .writeDebugLogs().build();
            ImageLoader.getInstance().init(displayImageConfig);
        }
    }

    public Context getContext() {
        // Returns the application object itself as the Context.
        return MyApplication.this;
    }
    public static String[] newStringArray(Context context){
        // The context argument is ignored; each call returns a new two-element array holding
        // nulls.
        return new String[2];
    }

}
