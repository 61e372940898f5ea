/*
 * Drives the recording, motion alarm, alarm sound, email and maintenance pages of a device against
 * the test camera `cam`, using helpers from DevicePageTestBase. Most tests follow one pattern:
 * open a page with reopen(tag), change widgets, tap save and check the toast, then reopen the page
 * to prove the value came back from the camera's stored config. Some tests also read or seed `cam`
 * directly, through its command log and putConfig/getConfig, to check what reached the device or
 * to change what the page loads.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.megvii.cubelive.activity.AlarmAudioSetActivity;
import com.megvii.cubelive.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Recording, alarms, alerts and maintenance pages against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAlarmSettingsTest extends DevicePageTestBase {

    @Test
    public void d8_timedSnapshots() throws Exception {
        // 90000 is refused with the parameter error toast before anything is saved, so the later
        // reopen can only show the accepted value 300.
        reopen("tag_capture");
        ((EditText) view(R.id.frag_snap_sd_et)).setText("90000");
        click(R.id.frag_snap_save);
        // The page stays open after the refusal, so the same fields are edited again and saved a
        // second time.
        assertEquals(str(R.string.common_param_error), toast());
        ((EditText) view(R.id.frag_snap_sd_et)).setText("300");
        ((Spinner) view(R.id.dev_snap_sd_sp)).setSelection(0);
        click(R.id.frag_snap_save);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        // Reopening reloads the page from the camera, so these assertions prove the save was
        // stored rather than left in the widgets.
        reopen("tag_capture");
        assertEquals("300", ((EditText) view(R.id.frag_snap_sd_et)).getText().toString());
        assertEquals(0, ((Spinner) view(R.id.dev_snap_sd_sp)).getSelectedItemPosition());
    }

    @Test
    public void d9_motionAlarm() throws Exception {
        reopen("tag_move");
        Spinner enable = view(R.id.alarm_move_sp);
        // Position 1 is what the page shows for the camera's initial motion config before any
        // save.
        assertEquals(1, enable.getSelectedItemPosition());
        enable.setSelection(0);
        ((Spinner) view(R.id.alarm_move_sharp_sp)).setSelection(2);
        // The enable switch and the sensitivity are sent in one save.
        click(R.id.dev_alarm_save);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_move");
        assertEquals(0, ((Spinner) view(R.id.alarm_move_sp)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) view(R.id.alarm_move_sharp_sp)).getSelectedItemPosition());

        // the detection grid over live video: Sure keeps the cells and stops the video
        click(R.id.dev_alarm_move_area);
        // Opening the area editor must start live video first; the check scans every command the
        // camera received, not just the last one.
        assertTrue(cam.commands().stream().anyMatch(c -> "openVideo".equals(c.optString("cmd"))));
        // The Sure button sits inside the area dialog, so it is reached through the latest dialog
        // rather than the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_move_sure).performClick();
        pump();
        assertTrue(cam.commands().stream().anyMatch(c -> "closeVideo".equals(c.optString("cmd"))));

        // channel 2 records nothing on motion: its page no longer shows channel 1's record mark
        assertEquals(View.VISIBLE, this.<View>view(R.id.dev_alarm_move_record_iv).getVisibility());
        // The channel 2 config is replaced before the page switches to it, so the page loads this
        // XML with its Record trigger disabled.
        cam.putConfig("/Pictures/2/Motion", "<Motion><Enable>false</Enable><Senstive>middle</Senstive><Trigger><Record><Enable>false"
                + "</Enable></Record></Trigger><Schedule><AllDay>true</AllDay></Schedule></Motion>");
        // Hands the first fragment a result carrying channel 2 directly, as a channel chooser
        // would return it, so the page reloads for that channel.
        page.get().getSupportFragmentManager().getFragments().get(0).onActivityResult(1, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("channel", 2));
        pump();
        assertEquals(View.GONE, this.<View>view(R.id.dev_alarm_move_record_iv).getVisibility());
    }

    @Test
    public void d10_alarmSound() throws Exception {
        reopen("tag_alarm_audio");
        Switch enable = view(R.id.alarm_enable);
        // The camera starts with the alarm sound off, so turning it on is a real change.
        assertTrue(!enable.isChecked());
        enable.setChecked(true);
        click(R.id.alarm_audio_save);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_alarm_audio");
        assertTrue(((Switch) view(R.id.alarm_enable)).isChecked());
    }

    /** A held take of more than three seconds, sent as the custom sound, reaches the camera as recorded and is selected there. */
    @Test
    public void d10_customAlarmSound() throws Exception {
        // The custom recording is written under external storage, which must report itself as
        // mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Every recorder read fills the buffer with a fixed pattern and sleeps len/16 ms, for
        // example 100 ms for 1600 bytes, so recording takes real time and the saved file grows
        // with how long the button is held.
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                for (int i = off; i < off + len; i++) buf[i] = (byte) (i * 7);
                try {
                    Thread.sleep(len / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes, so stopping the recorder does not throw
                    // from here.
                    return 0;
                }
                return len;
            }
        });
        reopen("tag_alarm_audio");
        click(R.id.alarm_audio_type);
        // The page starts the sound screen for a result; building it from that intent gives it the
        // same extras the app would pass.
        AlarmAudioSetActivity sound = Robolectric.buildActivity(AlarmAudioSetActivity.class,
                shadowOf(page.get()).getNextStartedActivityForResult().intent).setup().get();
        sound.findViewById(R.id.alarm_type_custom).performClick();
        View hold = sound.findViewById(R.id.alarm_audio_iv);
        // Recording starts on ACTION_DOWN and ends on ACTION_UP, so the button must be held
        // between the two events.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int i = 0; i < 55; i++) { // held for five and a half seconds
            Thread.sleep(100);
            // Each pass runs main-thread work queued while the test thread slept, such as timers
            // the screen posts during recording.
            shadowOf(Looper.getMainLooper()).idle();
        }
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        pump();
        // The first .g711u file in the audio directory is taken as the recording; the test expects
        // exactly the file this run made.
        File[] takes = new File(StoragePaths.getInstance().getAudioG711uDir()).listFiles((dir, name) -> name.endsWith(".g711u"));
        byte[] take = java.nio.file.Files.readAllBytes(takes[0].toPath());
        assertTrue(take.length > 0);
        sound.findViewById(R.id.alarm_custom_send).performClick();
        pump();
        String stored = cam.getConfig("/System/DeviceCustomFunction");
        // The camera's stored custom-function value must end with the recording's bytes, read as
        // UTF-8 text on both sides.
        assertTrue("the take did not reach the camera", stored != null && stored.endsWith(new String(take, StandardCharsets.UTF_8)));
        String config = cam.getConfig("/System/AudioAlarmConfig");
        // Besides receiving the data, the alarm config must name the custom type, or the camera
        // would keep playing another sound.
        assertTrue("the camera was not told to play the custom sound: " + config, config.contains("<Type>custom</Type>"));
    }

    @Test
    public void d11_emailAlerts() throws Exception {
        // Nothing has been filled in yet, so the test mail fails at once on the missing sender.
        reopen("tag_email");
        click(R.id.frag_dev_email_test);
        assertEquals(str(R.string.dev_email_sendererror), toast());

        ((EditText) view(R.id.frag_dev_mail_sender_tv)).setText("cam@example");
        // A sender without a full domain is refused on save with this toast.
        click(R.id.iv_right_back);
        assertEquals(str(R.string.account_sendCode_1_err_data_2), toast());
        ((EditText) view(R.id.frag_dev_mail_server_tv)).setText("127.0.0.1");
        ((EditText) view(R.id.frag_dev_mail_sender_tv)).setText("cam@example.com");
        ((EditText) view(R.id.frag_dev_mail_address1)).setText("me@example.com");
        click(R.id.iv_right_back);
        // The server, sender and first recipient together are enough for the save to pass.
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_email");
        assertEquals("127.0.0.1", ((EditText) view(R.id.frag_dev_mail_server_tv)).getText().toString());
        assertEquals("me@example.com", ((EditText) view(R.id.frag_dev_mail_address1)).getText().toString());
        // After the stored settings reload, the test mail succeeds against the server 127.0.0.1.
        click(R.id.frag_dev_email_test);
        assertEquals(str(R.string.dev_email_sendersuc), toast());
    }

    @Test
    public void d12_factoryResetAndReboot() throws Exception {
        // An OSD entry is seeded so the reset has something visible to clear.
        cam.putConfig("/Pictures/1/OSD", "<OSD><DisplayName><Enable>true</Enable><Name>Old</Name></DisplayName></OSD>");
        reopen("tag_system");
        click(R.id.frag_dev_info_resume_factory);
        // Both actions wait for the positive button of a confirmation dialog before any command is
        // sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(str(R.string.dev_resume_success), toast());
        // A factory reset on the camera drops the seeded OSD entry, so it reads back as null.
        assertEquals(null, cam.getConfig("/Pictures/1/OSD"));

        click(R.id.frag_dev_info_remote_reboot);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(str(R.string.dev_reboot_success), toast());
    }
}
