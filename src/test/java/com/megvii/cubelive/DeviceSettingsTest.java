/*
 * Walks each device settings page tag through a change, a save and a reopen, and checks that the
 * value persisted on the camera. Validation cases come first: each bad input must show its error
 * toast and leave the camera unchanged, and only then is a valid value saved. The base class
 * supplies the setup, page opening and message pumping, and tests also write camera config
 * directly to shape what a page reads.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.megvii.cubelive.util.HttpResponseParser;
import com.welteren.gcd10000.global.FList;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Device settings pages, opened as DevicevEditActivity opens them, against a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends DevicePageTestBase {

    @Test
    public void d1_infoAndWiredAddress() throws Exception {
        // The info page shows the firmware version the camera reports.
        reopen("tag_info");
        assertTrue(StartTest.findByText(page.get().getWindow().getDecorView(), "V2.0.0.20210101") != null);

        reopen("tag_net");
        assertEquals("127.0.0.1", ((EditText) view(R.id.frag_dev_net_ip_et)).getText().toString());
        ((Spinner) view(R.id.frag_dev_net_type_sp)).setSelection(1);
        ((EditText) view(R.id.frag_dev_net_ip_et)).setText("192.168.1.300");
        // An address with an octet of 300 is refused with the modify-fail toast.
        click(R.id.iv_right_back);
        assertEquals(str(R.string.device_liveview_modify_fail), toast());
        ((EditText) view(R.id.frag_dev_net_ip_et)).setText("192.168.1.20");
        click(R.id.iv_right_back);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        // Reopening reads back from the camera, so the new address and the selected network type
        // must come from the saved config.
        reopen("tag_net");
        assertEquals("192.168.1.20", ((EditText) view(R.id.frag_dev_net_ip_et)).getText().toString());
        assertEquals(1, ((Spinner) view(R.id.frag_dev_net_type_sp)).getSelectedItemPosition());

        // a reply whose body has no final newline keeps its last line
        assertEquals("<IPAddress>\n</IPAddress>", HttpResponseParser.extractBody("HTTP/1.1 200 OK\r\n\r\n<IPAddress>\n</IPAddress>"));
    }

    @Test
    public void d2_ntpServer() throws Exception {
        reopen("tag_time");
        Spinner mode = view(R.id.dev_time_sp);
        assertEquals(3, mode.getCount()); // phone, manual, and NTP once the device answered
        // Position 2 is the NTP mode; pumping lets the page react to the selection before the
        // server spinner is used.
        mode.setSelection(2);
        pump();
        ((Spinner) view(R.id.dev_time_server)).setSelection(1);
        click(R.id.frag_dev_timing_apply);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_time");
        // Position 1 of the server list is time.windows.com, which the camera now returns.
        assertEquals("time.windows.com", ((Spinner) view(R.id.dev_time_server)).getSelectedItem());
    }

    @Test
    public void d3_devicePassword() throws Exception {
        reopen("tag_security");
        ((EditText) view(R.id.frag_dev_security_passwd_old)).setText("123456");
        ((EditText) view(R.id.frag_dev_security_passwd_new)).setText("abc123");
        ((EditText) view(R.id.frag_dev_security_passwd_new2)).setText("abc124");
        // New and confirmation passwords differ, so the page refuses and the camera keeps 123456.
        click(R.id.frag_dev_security_apply);
        assertEquals(str(R.string.pwd_inconsistence), toast());
        assertEquals("123456", cam.getPassword());

        ((EditText) view(R.id.frag_dev_security_passwd_new2)).setText("abc123");
        click(R.id.frag_dev_security_apply);
        assertEquals(str(R.string.device_liveview_modify_success), toast());
        assertEquals("abc123", cam.getPassword());
        // A successful change updates both the camera and the stored device entry, so later logins
        // use the new password.
        assertEquals("abc123", FList.getInstance().get(0).getPassWord());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void d4_nightVisionAndImage() throws Exception {
        reopen("tag_ircut");
        Spinner normal = view(R.id.ircut_normal_mode);
        assertEquals(0, normal.getSelectedItemPosition());
        // Spinners report selection after layout (see setUp), so pump before saving.
        normal.setSelection(1);
        pump();
        click(R.id.iv_right_back);
        assertEquals(str(R.string.device_liveview_modify_success), toast());
        reopen("tag_ircut");
        assertEquals(1, ((Spinner) view(R.id.ircut_normal_mode)).getSelectedItemPosition());

        reopen("tag_image");
        SeekBar brightness = view(R.id.live_sb_bright);
        // setProgress alone does not end a drag; the test calls onStopTrackingTouch itself, then
        // advances the looper 3 s so work the listener delays can run.
        brightness.setProgress(70);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        pump();
        reopen("tag_image");
        assertEquals(70, ((SeekBar) view(R.id.live_sb_bright)).getProgress());

        // a recorder's second channel: the preview shows that channel, not the first
        cam.putConfig("/Images/2", cam.getConfig("/Images/1"));
        device.setChannelSize(2);
        device.setChannelIndex(1);
        reopen("tag_image");
        assertTrue(cam.requests().contains("GET /Images/2"));
        assertTrue(cam.commands().stream().anyMatch(c -> "openVideo".equals(c.optString("cmd")) && "1".equals(c.optString("channel"))));
    }

    @Test
    public void d4_reversedIrCutStaysReversed() throws Exception {
        // The stored IrCut config says reverse, so the page must keep reverse when saving without
        // changes.
        cam.putConfig("/Images/1/IrCutFilter", "<IrCutFillter><Mode>passivity</Mode><DayStartTime>07:00</DayStartTime>"
                + "<DayEndTime>19:00</DayEndTime><Sensitivity>50</Sensitivity><SwitchTime>10</SwitchTime>"
                + "<IrCutReverse>reverse</IrCutReverse><ColorLastTime>10</ColorLastTime></IrCutFillter>");
        reopen("tag_ircut");
        assertEquals(0, ((Spinner) view(R.id.ircut_reverse)).getSelectedItemPosition()); // position 0 is reverse
        click(R.id.iv_right_back);
        assertEquals(str(R.string.device_liveview_modify_success), toast());
        // The saved config still holds reverse, so a save without changes leaves this setting as
        // it was.
        assertTrue(cam.getConfig("/Images/1/IrCutFilter").contains("<IrCutReverse>reverse</IrCutReverse>"));
    }

    @Test
    public void d5_osdName() throws Exception {
        reopen("tag_osd");
        EditText name = view(R.id.frag_dev_osd_name);
        assertEquals("Camera", name.getText().toString());
        // An 11-character name gets the too-long toast; the 9-character name below is accepted.
        name.setText("FrontDoor11");
        click(R.id.frag_dev_osd_apply);
        assertEquals(str(R.string.osd_name_too_long), toast());
        name.setText("FrontDoor");
        ((EditText) view(R.id.frag_dev_osd_namex)).setText("800");
        click(R.id.frag_dev_osd_apply);
        assertEquals(str(R.string.common_param_error), toast());
        ((EditText) view(R.id.frag_dev_osd_namex)).setText("20");
        click(R.id.frag_dev_osd_apply);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_osd");
        assertEquals("FrontDoor", ((EditText) view(R.id.frag_dev_osd_name)).getText().toString());
        assertEquals("20", ((EditText) view(R.id.frag_dev_osd_namex)).getText().toString());
    }

    @Test
    public void d6_audioStream() throws Exception {
        reopen("tag_audio");
        SeekBar input = view(R.id.dev_audio_sb_input);
        assertEquals(50, input.getProgress());
        input.setProgress(80);
        // Save sends the new input level; reopening shows it on the seek bar and in its label.
        click(R.id.frag_audio_save);
        assertEquals(str(R.string.device_liveview_modify_success), toast());

        reopen("tag_audio");
        assertEquals(80, ((SeekBar) view(R.id.dev_audio_sb_input)).getProgress());
        assertEquals("80", ((TextView) view(R.id.dev_audio_tv_input)).getText().toString());
    }

    @Test
    public void d7_formatSdCard() throws Exception {
        // 5242880 shows as "5.0 G": 5242880 / 1024 / 1024 = 5.0.
        cam.set("sdcard", "available", "5242880");
        reopen("tag_sdcard");
        assertEquals("5.0 G", ((TextView) view(R.id.frag_sdcard_use)).getText().toString());
        click(R.id.frag_sdcard_format);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Pumps up to five times until the camera reports the card fully free after formatting.
        for (int k = 0; k < 5 && !cam.get("sdcard", "available").equals(cam.get("sdcard", "total")); k++) {
            pump();
        }
        Thread.sleep(700); // the page polls the disk list after half a second
        pump();
        assertEquals("30.0 G", ((TextView) view(R.id.frag_sdcard_use)).getText().toString());

        reopen("tag_sdcard");
        assertEquals("30.0 G", ((TextView) view(R.id.frag_sdcard_use)).getText().toString());
    }
}
