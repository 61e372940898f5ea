package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** D8-D12: recording, alarms, alerts and maintenance pages against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAlarmSettingsTest extends DevicePageTestBase {

    @Test
    public void d8_timedSnapshots() throws Exception {
        reopen("tag_capture");
        ((EditText) view(R.id.frag_snap_sd_et)).setText("90000");
        click(R.id.frag_snap_save);
        assertEquals(str(R.string.common_param_error), toast());
        ((EditText) view(R.id.frag_snap_sd_et)).setText("300");
        ((Spinner) view(R.id.dev_snap_sd_sp)).setSelection(0);
        click(R.id.frag_snap_save);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_capture");
        assertEquals("300", ((EditText) view(R.id.frag_snap_sd_et)).getText().toString());
        assertEquals(0, ((Spinner) view(R.id.dev_snap_sd_sp)).getSelectedItemPosition());
    }

    @Test
    public void d9_motionAlarm() throws Exception {
        reopen("tag_move");
        Spinner enable = view(R.id.alarm_move_sp);
        assertEquals(1, enable.getSelectedItemPosition());
        enable.setSelection(0);
        ((Spinner) view(R.id.alarm_move_sharp_sp)).setSelection(2);
        click(R.id.dev_alarm_save);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_move");
        assertEquals(0, ((Spinner) view(R.id.alarm_move_sp)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) view(R.id.alarm_move_sharp_sp)).getSelectedItemPosition());
    }

    @Test
    public void d10_alarmSound() throws Exception {
        reopen("tag_alarm_audio");
        Switch enable = view(R.id.alarm_enable);
        assertTrue(!enable.isChecked());
        enable.setChecked(true);
        click(R.id.alarm_audio_save);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_alarm_audio");
        assertTrue(((Switch) view(R.id.alarm_enable)).isChecked());
    }

    @Test
    public void d11_emailAlerts() throws Exception {
        reopen("tag_email");
        click(R.id.frag_dev_email_test);
        assertEquals(str(R.string.dev_email_sendererror), toast());

        ((EditText) view(R.id.frag_dev_mail_sender_tv)).setText("cam@example");
        click(R.id.iv_right_back);
        assertEquals(str(R.string.account_sendCode_1_err_data_2), toast());
        ((EditText) view(R.id.frag_dev_mail_server_tv)).setText("127.0.0.1");
        ((EditText) view(R.id.frag_dev_mail_sender_tv)).setText("cam@example.com");
        ((EditText) view(R.id.frag_dev_mail_address1)).setText("me@example.com");
        click(R.id.iv_right_back);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_email");
        assertEquals("127.0.0.1", ((EditText) view(R.id.frag_dev_mail_server_tv)).getText().toString());
        assertEquals("me@example.com", ((EditText) view(R.id.frag_dev_mail_address1)).getText().toString());
        click(R.id.frag_dev_email_test);
        assertEquals(str(R.string.dev_email_sendersuc), toast());
    }

    @Test
    public void d12_factoryResetAndReboot() throws Exception {
        cam.putConfig("/Pictures/1/OSD", "<OSD><DisplayName><Enable>true</Enable><Name>Old</Name></DisplayName></OSD>");
        reopen("tag_system");
        click(R.id.frag_dev_info_resume_factory);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(str(R.string.dev_resume_success), toast());
        assertEquals(null, cam.getConfig("/Pictures/1/OSD"));

        click(R.id.frag_dev_info_remote_reboot);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertEquals(str(R.string.dev_reboot_success), toast());
    }
}
