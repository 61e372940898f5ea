/*
 * Opens one device-settings page chosen by the caller and hosts it as the only fragment of this
 * screen. The caller passes a string extra "tag" naming the page and an int extra "position"
 * naming the device; some pages also read "ipc" or "did". initContent stores the tag, then
 * initViews maps it to a page number, builds that page's fragment, titles the screen and commits
 * it into the frame. For some pages the top-right button is wired to the page through the
 * ConfigSaver interface, so a tap asks that page to save its settings.
 */
package com.megvii.cubelive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.fragment.DeviceAlarmAudioFragment;
import com.megvii.cubelive.fragment.DeviceAlarmMoveFragment;
import com.megvii.cubelive.fragment.DeviceAudioFragment;
import com.megvii.cubelive.fragment.DeviceCGIRecordFragment;
import com.megvii.cubelive.fragment.DeviceCGISDCardFragment;
import com.megvii.cubelive.fragment.DeviceDiskFragment;
import com.megvii.cubelive.fragment.DeviceEmailFragment;
import com.megvii.cubelive.fragment.DeviceExceptionFragment;
import com.megvii.cubelive.fragment.DeviceFTPFragment;
import com.megvii.cubelive.fragment.DeviceIRCut2Fragment;
import com.megvii.cubelive.fragment.DeviceImageFragment;
import com.megvii.cubelive.fragment.DeviceInfoFragment;
import com.megvii.cubelive.fragment.DeviceMirrorFragment;
import com.megvii.cubelive.fragment.DeviceMosaicFragment;
import com.megvii.cubelive.fragment.DeviceNetworkFragment;
import com.megvii.cubelive.fragment.DeviceOSDFragment;
import com.megvii.cubelive.fragment.DevicePTZSpeedFragment;
import com.megvii.cubelive.fragment.DeviceSecurityFragment;
import com.megvii.cubelive.fragment.DeviceSnapFragment;
import com.megvii.cubelive.fragment.DeviceStreamFragment;
import com.megvii.cubelive.fragment.DeviceSystemFragment;
import com.megvii.cubelive.fragment.DeviceTimeCGIFragment;

public class DeviceConfigActivity extends BaseActivity {
    /**
     * Keys accepted in the "tag" extra; each must equal a case label in initViews, or the screen
     * opens with no page.
     */
    private static final String TAG_INFO = "tag_info";
    private static final String TAG_PTZ = "tag_ptz";
    private static final String TAG_OSD = "tag_osd";
    private static final String TAG_STREAM = "tag_stream";
    private static final String TAG_SDCARD = "tag_sdcard";
    private static final String TAG_RECORD = "tag_record";
    private static final String TAG_SYSTEM = "tag_system";
    private static final String TAG_EMAIL = "tag_email";
    private static final String TAG_FTP = "tag_ftp";
    private static final String TAG_MOVE = "tag_move";
    private static final String TAG_NET = "tag_net";
    private static final String TAG_AUDIO = "tag_audio";
    private static final String TAG_IMAGE = "tag_image";
    private static final String TAG_EXCEPTION = "tag_exception";
    private static final String TAG_DISK = "tag_disk";
    private static final String TAG_CAPTURE = "tag_capture";
    private static final String TAG_ALARM_AUDIO = "tag_alarm_audio";
    private static final String TAG_MOSAIC = "tag_mosaic";
    private static final String TAG_TIME = "tag_time";
    private static final String TAG_SECURITY = "tag_security";
    private static final String TAG_MIRROR = "tag_mirror";
    private static final String TAG_IRCUT = "tag_ircut";


    /**
     * Looked up in initViews but not read again in this class; fragments are placed by the frame's
     * resource id instead.
     */
    private FrameLayout fragmentContainer;
    private ImageView backButton;
    private TextView titleView;

    /**
     * The page that the top-right button saves. It is set only for pages that show a save button,
     * and the click listeners read it at tap time, not when they are created.
     */
    public ConfigSaver configSaver;
    /**
     * Each page field is assigned only in its own branch of initViews, so at most one is non-null
     * per screen.
     */
    private DeviceTimeCGIFragment timeFragment;
    private DeviceSecurityFragment securityFragment;
    private DeviceMirrorFragment mirrorFragment;
    private DeviceIRCut2Fragment ircutFragment;
    private DeviceInfoFragment infoFragment;
    private DeviceSystemFragment systemFragment;
    private DevicePTZSpeedFragment ptzSpeedFragment;
    private DeviceOSDFragment osdFragment;
    private DeviceStreamFragment streamFragment;
    private DeviceCGISDCardFragment sdCardFragment;
    private DeviceCGIRecordFragment recordFragment;
    private DeviceEmailFragment emailFragment;
    private DeviceFTPFragment ftpFragment;
    private DeviceAlarmMoveFragment alarmMoveFragment;
    private DeviceNetworkFragment networkFragment;
    private DeviceAudioFragment audioFragment;
    private DeviceImageFragment imageFragment;
    private DeviceExceptionFragment exceptionFragment;
    private DeviceDiskFragment diskFragment;
    private DeviceSnapFragment snapFragment;
    private DeviceAlarmAudioFragment alarmAudioFragment;
    private DeviceMosaicFragment mosaicFragment;

    /**
     * Starts empty and is replaced in initContent; initViews switches on it, so it needs
     * initContent to have run first.
     */
    String tag = "";

    @Override
    public void initContent(Bundle savedInstanceState) {
        // The layout must hold the views looked up in initViews, including the frame that receives
        // the page.
        setContentView(R.layout.activity_dev_config);
        // May be null if the caller sent no "tag".
        tag = getIntent().getStringExtra("tag");
    }

    @Override
    public void initViews() {
        Intent intent = getIntent();

        // Index of the device that every page works on; -1 if the caller passed none.
        int position = intent.getIntExtra("position", -1);
        backButton = findViewById(R.id.iv_left_back);
        titleView = findViewById(R.id.tv_top_title);
        // Top-right button; it gets an icon and a listener only on pages that can save.
        ImageView right = findViewById(R.id.iv_right_back);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        fragmentContainer = findViewById(R.id.acti_dev_config_frame);

        // One transaction per screen; every page branch adds one fragment and commits it, and the
        // -1 branch commits nothing.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Map the requested settings tag to the page to show
        int tabIndex = -1;
        // The tag is first turned into a page number and the page is then built from that number.
        // For example "tag_osd" gives 7 and "tag_time" gives 0. A tag that matches no case leaves
        // tabIndex at -1.
        switch (tag) {
            case TAG_INFO:
                tabIndex = 4;
                break;
            case TAG_PTZ:
                tabIndex = 6;
                break;
            case TAG_OSD:
                tabIndex = 7;
                break;
            case TAG_STREAM:
                tabIndex = 8;
                break;
            case TAG_SDCARD:
                tabIndex = 9;
                break;
            case TAG_RECORD:
                tabIndex = 10;
                break;
            case TAG_SYSTEM:
                tabIndex = 5;
                break;
            case TAG_EMAIL:
                tabIndex = 11;
                break;
            case TAG_FTP:
                tabIndex = 12;
                break;
            case TAG_MOVE:
                tabIndex = 13;
                break;
            case TAG_NET:
                tabIndex = 14;
                break;
            case TAG_AUDIO:
                tabIndex = 15;
                break;
            case TAG_IMAGE:
                tabIndex = 16;
                break;
            case TAG_EXCEPTION:
                tabIndex = 17;
                break;
            case TAG_DISK:
                tabIndex = 18;
                break;
            case TAG_CAPTURE:
                tabIndex = 19;
                break;
            case TAG_ALARM_AUDIO:
                tabIndex = 20;
                break;
            case TAG_MOSAIC:
                tabIndex = 21;
                break;
            case TAG_TIME:
                tabIndex = 0;
                break;
            case TAG_SECURITY:
                tabIndex = 1;
                break;
            case TAG_MIRROR:
                tabIndex = 2;
                break;
            case TAG_IRCUT:
                tabIndex = 3;
                break;
        }
        // Every branch sets the title, creates its page, passes the device position and adds the
        // page to the frame. Branches differ only in extra setup and in whether the save button is
        // wired.
        switch (tabIndex) {
            case 0: {
                titleView.setText(getString(R.string.dev_set_time));
                timeFragment = new DeviceTimeCGIFragment();
                timeFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, timeFragment);
                // Committed before the button wiring, but the button works only through
                // configSaver, so this order does not matter for the click.
                fragmentTransaction.commit();
                break;
            }
            case 1: {
                titleView.setText(getString(R.string.dev_set_security));
                securityFragment = new DeviceSecurityFragment();
                securityFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, securityFragment);
                fragmentTransaction.commit();
                break;
            }
            case 2: {
                titleView.setText(getString(R.string.dev_set_mirror));
                mirrorFragment = new DeviceMirrorFragment();
                mirrorFragment.setIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, mirrorFragment);
                fragmentTransaction.commit();
                break;
            }
            case 3: {
                titleView.setText(getString(R.string.dev_set_ircut));
                ircutFragment = new DeviceIRCut2Fragment();
                ircutFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, ircutFragment);
                fragmentTransaction.commit();

                // The IR-cut page always gets a save button with the storage icon, whatever the
                // channel count.
                configSaver = ircutFragment;
                right.setBackgroundResource(R.drawable.device_storage_selector);
                // The listener calls through the field, so it saves whatever page configSaver
                // holds when tapped.
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configSaver.save();
                    }
                });
                break;
            }
            case 4: {
                titleView.setText(getString(R.string.dev_info));
                infoFragment = new DeviceInfoFragment();
                // setLoaded(false) runs when "ipc" is false or missing; when it is true setLoaded is
                // not called and the page keeps its own setting.
                if (!getIntent().getBooleanExtra("ipc", false)) {
                    infoFragment.setLoaded(false);
                }
                infoFragment.setIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, infoFragment);
                fragmentTransaction.commit();
                break;
            }
            case 5: {
                titleView.setText(getString(R.string.dev_set_info));
                systemFragment = new DeviceSystemFragment();
                systemFragment.setPosition(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, systemFragment);
                fragmentTransaction.commit();
                break;
            }
            case 6: {
                titleView.setText(getString(R.string.dev_ptz_speed));
                ptzSpeedFragment = new DevicePTZSpeedFragment();
                // This branch calls no setPosition, so this page gets no device position from
                // here.
                fragmentTransaction.add(R.id.acti_dev_config_frame, ptzSpeedFragment);
                fragmentTransaction.commit();
                break;
            }
            case 7: {
                titleView.setText(getString(R.string.dev_set_osd));
                osdFragment = new DeviceOSDFragment();
                osdFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, osdFragment);
                fragmentTransaction.commit();
                // A save button appears only for a device with more than one channel. For example
                // a device at position 2 with getChannelSize() of 4 gets the select icon and a
                // listener that calls osdFragment.save(); with 1 channel the button has no icon
                // and no listener, so a tap does nothing.
                if (FList.getInstance().get(position).getChannelSize() > 1) {
                    // Assigned only inside the channel check, so on a single-channel device
                    // configSaver stays null on this page.
                    configSaver = osdFragment;
                    right.setBackgroundResource(R.drawable.top_select_right_selector);
                    right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            configSaver.save();
                        }
                    });
                }
                break;
            }
            case 8: {
                titleView.setText(getString(R.string.dev_stream));
                streamFragment = new DeviceStreamFragment();
                streamFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, streamFragment);
                fragmentTransaction.commit();
                // Same multi-channel rule as the OSD page: the save button is wired only when the
                // device has more than one channel.
                if (FList.getInstance().get(position).getChannelSize() > 1) {
                    configSaver = streamFragment;
                    right.setBackgroundResource(R.drawable.top_select_right_selector);
                    right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            configSaver.save();
                        }
                    });
                }
                break;
            }
            case 9: {
                titleView.setText(getString(R.string.sdcard_set));
                sdCardFragment = new DeviceCGISDCardFragment();
                sdCardFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, sdCardFragment);
                fragmentTransaction.commit();
                break;
            }
            case 10: {
                titleView.setText(getString(R.string.record_set));
                recordFragment = new DeviceCGIRecordFragment();
                recordFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, recordFragment);
                fragmentTransaction.commit();
                // The record page follows the same rule and gets the select icon when the device
                // has more than one channel.
                if (FList.getInstance().get(position).getChannelSize() > 1) {
                    configSaver = recordFragment;
                    right.setBackgroundResource(R.drawable.top_select_right_selector);
                    right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            configSaver.save();
                        }
                    });
                }
                break;
            }
            // The email, FTP and network pages always get the storage icon and save through
            // configSaver, with no channel check.
            case 11: {
                titleView.setText(getString(R.string.dev_mail_set));
                emailFragment = new DeviceEmailFragment();
                emailFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, emailFragment);
                fragmentTransaction.commit();
                configSaver = emailFragment;
                right.setBackgroundResource(R.drawable.device_storage_selector);
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configSaver.save();
                    }
                });
                break;
            }
            case 12: {
                titleView.setText(getString(R.string.dev_ftp_set));
                ftpFragment = new DeviceFTPFragment();
                ftpFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, ftpFragment);
                fragmentTransaction.commit();
                configSaver = ftpFragment;
                right.setBackgroundResource(R.drawable.device_storage_selector);
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configSaver.save();
                    }
                });
                break;
            }
            case 13: {
                titleView.setText(getString(R.string.dev_alarm_void));
                alarmMoveFragment = new DeviceAlarmMoveFragment();
                alarmMoveFragment.setChannelIndex(position);
                // Device info is looked up by the "did" string extra, separately from "position",
                // so the caller must send both for this page.
                alarmMoveFragment.setDeviceInfo(FList.getInstance().getDeviceInfoById(getIntent().getStringExtra("did")));
                fragmentTransaction.add(R.id.acti_dev_config_frame, alarmMoveFragment);
                fragmentTransaction.commit();
                // The motion-alarm page, like OSD, stream and record, gets the save button only on
                // multi-channel devices.
                if (FList.getInstance().get(position).getChannelSize() > 1) {
                    configSaver = alarmMoveFragment;
                    right.setBackgroundResource(R.drawable.top_select_right_selector);
                    right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            configSaver.save();
                        }
                    });
                }
                break;
            }
            case 14: {
                titleView.setText(getString(R.string.device_info_network_info));
                networkFragment = new DeviceNetworkFragment();
                networkFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, networkFragment);
                fragmentTransaction.commit();
                // Without this assignment the listener below would call save on whatever
                // configSaver held before, which on this screen is null.
                configSaver = networkFragment;
                right.setBackgroundResource(R.drawable.device_storage_selector);
                right.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configSaver.save();
                    }
                });
                break;
            }
            // Pages 15 to 21 (audio, image, exception, disk, capture, audio alarm, mosaic) have no
            // save button here.
            case 15: {
                titleView.setText(getString(R.string.dev_set_audio));
                audioFragment = new DeviceAudioFragment();
                audioFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, audioFragment);
                fragmentTransaction.commit();
                break;
            }
            case 16: {
                titleView.setText(getString(R.string.dev_config_picture));
                imageFragment = new DeviceImageFragment();
                imageFragment.setChannelIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, imageFragment);
                fragmentTransaction.commit();
                break;
            }
            case 17: {
                titleView.setText(getString(R.string.dev_config_exception));
                exceptionFragment = new DeviceExceptionFragment();
                exceptionFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, exceptionFragment);
                fragmentTransaction.commit();
                break;
            }
            case 18: {
                titleView.setText(getString(R.string.dev_config_disk));
                diskFragment = new DeviceDiskFragment();
                diskFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, diskFragment);
                fragmentTransaction.commit();
                break;
            }
            case 19: {
                titleView.setText(getString(R.string.dev_confg_capture));
                snapFragment = new DeviceSnapFragment();
                snapFragment.setPosition(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, snapFragment);
                fragmentTransaction.commit();
                break;
            }
            case 20: {
                titleView.setText(getString(R.string.dev_audio_alarm));
                alarmAudioFragment = new DeviceAlarmAudioFragment();
                alarmAudioFragment.setDeviceIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, alarmAudioFragment);
                fragmentTransaction.commit();
                break;
            }
            case 21: {
                titleView.setText(getString(R.string.dev_Mosaic));
                mosaicFragment = new DeviceMosaicFragment();
                mosaicFragment.setIndex(position);
                fragmentTransaction.add(R.id.acti_dev_config_frame, mosaicFragment);
                fragmentTransaction.commit();
                break;
            }
            // For an unknown tag nothing is added: the frame stays empty, the title is not set,
            // and the transaction is never committed.
            case -1: {
                break;
            }
        }
        // Wired after the switch so it is set for every tag, including an unknown one; it only
        // closes this screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Nothing to load here; all setup happens in initViews.
     */
    @Override
    public void initData() {

    }

    /**
     * Link between this screen's save button and the shown page. Every fragment assigned to
     * configSaver in initViews implements it, and save() runs on the main thread when the button
     * is tapped.
     */
    public interface ConfigSaver {
        void save();
    }

}
