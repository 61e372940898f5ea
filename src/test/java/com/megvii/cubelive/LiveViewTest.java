package com.megvii.cubelive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.fragment.LiveViewFragment;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.core.device.custom.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Live video of a camera opened from the device list, and its controls. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    static final String DID = "ZWYZ-000123-ABCDE";

    /**
     * Filled in by the static openLive through the test instance it is given.
     */
    MainActivity main;
    org.robolectric.android.controller.ActivityController<MainActivity> controller;
    StandInCamera cam;

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    /** Lets the app's sender thread and the camera answer (wall clock), then runs the main looper. */
    static void idle(long ms) {
        try {
            // The short sleep lets the sender thread pick up a queued command before
            // awaitDelivered waits; interrupts become AssertionError so the static helpers need no
            // throws clause.
            Thread.sleep(40);
            StandInDeviceHost.get().awaitDelivered(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void settle() {
        // Six rounds of 300 ms: 1.8 s of looper time, plus the real waits of each round.
        for (int i = 0; i < 6; i++) idle(300);
    }

    /** A camera in the local device list, tapped in the list: the app asks about mobile data, then shows it live. */
    static LiveViewFragment openLive(LiveViewTest t) {
        return openLive(t, 1);
    }

    /** As above, for a device with this many channels (more than one: a recorder). */
    static LiveViewFragment openLive(LiveViewTest t, int channels) {
        // Permissions are granted up front so no permission prompt comes between the test's taps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        t.cam = StandInDeviceHost.get().add(DID, "admin", "pwd1");
        if (channels > 1) t.cam.setInfo(channels, "NVR", "NVR", "V2.0.0.20210101");
        // The capability answer lists both light functions for channel 1, and the light mode
        // starts at PowerSaving, so switching to colour visibly changes it.
        t.cam.putConfig("/System/DeviceCap", "<Device><FunctionListAboutChannel><ChannelList><Channel ID=\"1\">"
                + "<IntelligentNight>TRUE</IntelligentNight><LightFilling>TRUE</LightFilling></Channel></ChannelList>"
                + "</FunctionListAboutChannel></Device>");
        t.cam.putConfig("/Pictures/1/LightFillingMode", "<Pictures><LightFillingMode>PowerSaving</LightFillingMode></Pictures>");
        // The device is stored before MainActivity starts so the list already holds it at
        // creation.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).addDevice("Gate", DID, "", "", "admin", "pwd1", 3, 1);
        t.controller = Robolectric.buildActivity(MainActivity.class).setup();
        t.main = t.controller.get();
        settle();
        ListView list = t.main.findViewById(R.id.lv_dev_manager);
        // Waits out the half-second tap debounce before clicking the list row.
        pause();
        list.performItemClick(null, 1, 1);
        // Confirms the mobile-data question with the dialog's OK button.
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), t.main.getString(R.string.common_ok));
        settle();
        return (LiveViewFragment) t.main.findFragmentByIndex(2);
    }

    /**
     * Depth-first walk that collects Monitor views in layout order; the list passed in is returned
     * so calls can be nested.
     */
    static List<Monitor> monitors(View v, List<Monitor> out) {
        if (v instanceof Monitor) out.add((Monitor) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) monitors(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    List<String> commands() {
        List<String> list = new ArrayList<>();
        // Keeps only the cmd name of each command, in the order the camera received them.
        for (JSONObject o : cam.commands()) list.add(o.optString("cmd"));
        return list;
    }

    /** Taps a control; the app ignores taps less than half a second (wall clock) apart. */
    static void pause() {
        try {
            // 550 ms is just over the app's 500 ms debounce, so the next tap is taken.
            Thread.sleep(550);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits out the debounce, clicks the view in the fragment, then lets the camera answer.
     */
    static void click(LiveViewFragment f, int id) {
        pause();
        f.getView().findViewById(id).performClick();
        settle();
    }

    @Test
    public void watchLiveVideoSwitchQualitySplitAndLight() {
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // An accelerometer has to exist for the page to register the listener checked at the end.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        LiveViewFragment f = openLive(this);
        assertTrue(f.isVisible());
        List<Monitor> tiles = monitors(f.getView(), new ArrayList<>());
        // Four Monitor views exist after opening; the first must show this camera and already hold
        // a frame 320 pixels wide.
        assertEquals(4, tiles.size());
        Monitor first = tiles.get(0);
        assertEquals(DID, first.getDID());
        assertNotNull("no frame reached the tile", first.m_yuvDatas);
        assertEquals(320, first.m_width);

        click(f, R.id.rl_quality);
        click(f, R.id.tv_quality_high);
        // The high-quality choice is stored on the camera as "6"; "0" is only the default when
        // nothing was set.
        assertEquals("6", cam.get("quality", "0"));

        click(f, R.id.rl_channelType); // single view -> 4
        click(f, R.id.rl_channelType); // 4 -> 9
        assertEquals(9, monitors(f.getView(), new ArrayList<>()).size());

        click(f, R.id.rl_ircut);
        click(f, R.id.tv_ircut_color);
        assertTrue(cam.getConfig("/Pictures/1/LightFillingMode"), cam.getConfig("/Pictures/1/LightFillingMode").contains("Warning"));

        // The listener is registered while the page is visible and must be gone once the activity
        // is destroyed.
        assertFalse(shadowOf(sensors).getListeners().isEmpty()); // the visible page follows the phone's turning
        controller.pause().stop().destroy();
        assertTrue("the orientation sensor is still listened to", shadowOf(sensors).getListeners().isEmpty());
    }

    static void touch(View v, int action) {
        // A single event at (5,5) with zero times, then time for the app and camera to react.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 5, 5, 0));
        settle();
    }

    /**
     * Down and up 40 ms apart at the given uptime, with no settle, so two calls can form a double
     * tap.
     */
    static void tapAt(View v, long down) {
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 40, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** While the stream plays and nothing records, a tap selects a tile and a double tap shows that channel alone. */
    @Test
    public void tapSelectsTileAndDoubleTapShowsOneChannel() {
        LiveViewFragment f = openLive(this);
        click(f, R.id.rl_channelType); // single view -> 4
        List<Monitor> tiles = monitors(f.getView(), new ArrayList<>());
        View second = (View) tiles.get(1).getParent(); // a tile's cell
        assertTrue(second.isShown());
        // Current uptime keeps the events in step with the looper clock.
        long now = android.os.SystemClock.uptimeMillis();
        tapAt(tiles.get(0), now);
        settle();
        // A single tap must not give the toast the page shows while recording.
        assertNotEquals(f.getString(R.string.device_liveview_recording), ShadowToast.getTextOfLatestToast());
        now = android.os.SystemClock.uptimeMillis();
        tapAt(tiles.get(0), now);
        // Two taps 120 ms apart count as a double tap.
        tapAt(tiles.get(0), now + 120);
        settle();
        assertTrue(tiles.get(0).isShown());
        assertFalse("the other tiles are still shown", second.isShown());
    }

    /** On a two-channel recorder, the light control acts on the tile tapped last. */
    @Test
    public void controlActsOnTheTappedTile() {
        LiveViewFragment f = openLive(this, 2);
        // Copies the capability answer to the per-channel paths so both channels report the light
        // functions.
        for (String ch : new String[]{"1", "2"}) cam.putConfig("/System/DeviceCap/" + ch, cam.getConfig("/System/DeviceCap"));
        List<Monitor> tiles = monitors(f.getView(), new ArrayList<>());
        // Tapping the second tile selects channel 2.
        tapAt(tiles.get(1), android.os.SystemClock.uptimeMillis());
        settle();
        click(f, R.id.rl_ircut);
        click(f, R.id.tv_ircut_color);
        // On the recorder the setting lands under the channel's /Images path rather than
        // /Pictures.
        String second = cam.getConfig("/Images/2/IrCutFilter");
        assertTrue("channel 2 got no light setting: " + second, second != null && second.contains("Warning"));
    }

    @Test
    public void steerZoomAndFocus() {
        LiveViewFragment f = openLive(this);
        View zoomIn = f.getView().findViewById(R.id.iv_plus);
        touch(zoomIn, android.view.MotionEvent.ACTION_DOWN);
        // Pressing zoom sends Param1=1, and releasing sends Param1=0 with the same Param2.
        assertEquals("Param1=1&Param2=5", cam.getConfig("/PTZ/1/ZoomIn"));
        touch(zoomIn, android.view.MotionEvent.ACTION_UP);
        assertEquals("Param1=0&Param2=5", cam.getConfig("/PTZ/1/ZoomIn"));
        touch(f.getView().findViewById(R.id.iv_plus_foucus), android.view.MotionEvent.ACTION_DOWN);
        assertEquals("Param1=1&Param2=5", cam.getConfig("/PTZ/1/FocusFar"));

        View left = f.getView().findViewById(R.id.iv_ptz_left);
        touch(left, android.view.MotionEvent.ACTION_DOWN);
        // cmd, command and action of the newest command are joined so one assertion checks all
        // three.
        JSONObject pan = cam.commands().get(cam.commands().size() - 1);
        assertEquals("ptz right start", pan.optString("cmd") + " " + pan.optString("command") + " " + pan.optString("action"));
        touch(left, android.view.MotionEvent.ACTION_UP);
        assertEquals("stop", cam.commands().get(cam.commands().size() - 1).optString("action"));

        // presets: the keypad keeps numbers at 1..256, sends them zero-based
        click(f, R.id.ptz_auto);
        View pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Typing 2, 5, 7 would make 257, past 256, so the last key is refused with the limit toast
        // and the pad keeps 25.
        for (int key : new int[]{R.id.live_ptz_dialog_2, R.id.live_ptz_dialog_5, R.id.live_ptz_dialog_7}) pad.findViewById(key).performClick();
        assertEquals(f.getString(R.string.device_liveview_input_preset_limit), ShadowToast.getTextOfLatestToast());
        pad.findViewById(R.id.ptz_pointer_set).performClick();
        settle();
        // 25 typed is sent as 24, one less.
        assertEquals("Param1=24", cam.getConfig("/PTZ/1/Presets/Set"));
        pad.findViewById(R.id.ptz_pointer_goto).performClick();
        settle();
        assertEquals("Param1=24", cam.getConfig("/PTZ/1/Presets/Goto"));
    }

    /** Listening plays the camera's audio; holding talk sends the microphone (all samples 1000) to it as mu-law. */
    @Test
    public void listenAndTalk() {
        java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();
        // Collects every PCM buffer the app plays through AudioTrack.
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.write(pcm, 0, pcm.length));
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
                // Fills the request with 1000 and sleeps len / 8 ms, so 320 samples take 40 ms: 8
                // samples per millisecond, like a live microphone.
                java.util.Arrays.fill(buf, off, off + len, (short) 1000);
                try {
                    Thread.sleep(len / 8);
                } catch (InterruptedException e) {
                    // An interrupted read returns no samples.
                    return 0;
                }
                return len;
            }
        });
        LiveViewFragment f = openLive(this);
        click(f, R.id.rl_sound); // the live view opens with sound on: this tap mutes it
        int before = played.size();
        settle();
        // While muted, nothing more is played across a whole settle.
        assertEquals(before, played.size());
        click(f, R.id.rl_sound);
        // After unmuting, more than 1000 further bytes must have been played.
        assertTrue("the camera's audio is not played", played.size() > before + 1000);
        short loudest = 0;
        // The played bytes are read as little-endian 16-bit samples; a peak above 4000 rules out
        // silence.
        java.nio.ShortBuffer pcm = java.nio.ByteBuffer.wrap(played.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        while (pcm.hasRemaining()) loudest = (short) Math.max(loudest, pcm.get());
        assertTrue("silence: " + loudest, loudest > 4000);

        View talk = f.getView().findViewById(R.id.rl_speak);
        touch(talk, android.view.MotionEvent.ACTION_DOWN);
        assertEquals(f.getString(R.string.device_liveview_start_send_audio), ShadowToast.getTextOfLatestToast());
        touch(talk, android.view.MotionEvent.ACTION_UP);
        assertEquals(f.getString(R.string.device_liveview_stop_send_audio), ShadowToast.getTextOfLatestToast());
        // The last six commands must be closing the camera's audio, four talk packets, then
        // reopening audio, in that order.
        assertEquals("[closeAudio, talk, talk, talk, talk, openAudio]", commands().subList(commands().size() - 6, commands().size()).toString());
        byte[] heard = cam.heard();
        assertTrue("no talk audio reached the camera", heard.length >= 320);
        // The input is one constant sample, so every encoded byte must equal the one value 0xCE.
        for (byte b : heard) assertEquals((byte) 0xCE, b);
    }

    /** The phone's media store as an app targeting API 29 sees it: it takes file paths. */
    public static class MediaStoreStandIn extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(android.net.Uri u) { return null; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return android.net.Uri.withAppendedPath(u, "1"); }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void snapshotAndRecordToLocalStorage() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Capture and record need mounted storage; the next test covers the removed case.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        LiveViewFragment f = openLive(this);
        click(f, R.id.rl_capture);
        assertEquals(f.getString(R.string.device_liveview_snapshot_success), ShadowToast.getTextOfLatestToast());
        String[] shots = new java.io.File(com.megvii.cubelive.util.MediaManager.screenshotDir).list();
        // Exactly one snapshot must be in the screenshot directory.
        assertTrue(shots != null && shots.length == 1);

        click(f, R.id.rl_record);
        // Lets the recording run about 5 s of looper time, then over 3 s of wall clock, before
        // stopping it.
        for (int i = 0; i < 10; i++) idle(500);
        Thread.sleep(3100);
        click(f, R.id.rl_record);
        // Waits for the clip to be finished before checking the done toast and the file.
        for (int i = 0; i < 4; i++) idle(500);
        assertEquals(f.getString(R.string.device_liveview_rec_done), ShadowToast.getTextOfLatestToast());
        String[] clips = new java.io.File(com.megvii.cubelive.util.MediaManager.videoDir).list();
        assertTrue(clips != null && clips.length == 1 && clips[0].endsWith(".mp4"));
    }

    @Test
    public void withoutStorageNothingIsSaved() {
        LiveViewFragment f = openLive(this);
        // Storage is removed after the page opened, so both capture and record must answer with
        // the no-storage toast.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        click(f, R.id.rl_capture);
        assertEquals(f.getString(R.string.device_liveview_no_sdcard), ShadowToast.getTextOfLatestToast());
        click(f, R.id.rl_record);
        assertEquals(f.getString(R.string.device_liveview_no_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveFavouriteGroup() {
        LiveViewFragment f = openLive(this);
        click(f, R.id.ll_port_favo);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        android.widget.EditText name = d.findViewById(R.id.dialog_favorite_et);
        d.findViewById(R.id.dialog_favorite_ok).performClick();
        // Pressing OK with an empty name keeps the dialog open.
        assertTrue("an empty name is ignored", d.isShowing());
        name.setText("Front door");
        d.findViewById(R.id.dialog_favorite_ok).performClick();
        assertFalse(d.isShowing());
        String saved = com.megvii.cubelive.util.RecordFileWriter.readAll(f.getActivity(), com.megvii.cubelive.util.RecordFileWriter.favoriteFile);
        // A saved line holds the group name between ampersands, then the device id, a dollar sign
        // and the channel.
        assertTrue(saved, saved.contains("&Front door&" + DID + "$1"));

        click(f, R.id.land_btn_split_4); // a split button leaves the favourite
        click(f, R.id.ll_port_favo);
        d = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) d.findViewById(R.id.dialog_favorite_et)).setText("Front door");
        d.findViewById(R.id.dialog_favorite_ok).performClick();
        // A second group with the same name is refused and the dialog stays.
        assertEquals(f.getString(R.string.collection_tips_file_name_same), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        d.dismiss();

        // open it again: side menu "Favorites", the group's row, "Live view"
        ListView menu = main.findViewById(R.id.listview_left_menu);
        pause();
        // Position 7 of the side menu opens the favourites page, which is fragment index 7.
        menu.performItemClick(menu.getAdapter().getView(7, null, menu), 7, 7);
        settle();
        ListView groups = main.findFragmentByIndex(7).getView().findViewById(R.id.frag_favorite_lv);
        View row = groups.getAdapter().getView(0, null, groups);
        assertEquals("Front door", ((android.widget.TextView) row.findViewById(R.id.item_favorite_name)).getText().toString());
        row.findViewById(R.id.item_favorite_layout).performClick();
        // Choosing live view from the group's dialog must return to the same fragment in favourite
        // mode.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_favo_edit_live).performClick();
        settle();
        assertSame(f, main.findFragmentByIndex(main.currentPage));
        assertTrue("favourite mode", f.getView().findViewById(R.id.ll_port_favo).isSelected());
        assertEquals(DID, monitors(f.getView(), new ArrayList<>()).get(0).getDID());
    }

    /**
     * Deleting the favourite "Home" from the live view leaves the favourite "Home2"; deleting channel 1
     * from "Home2" on its edit screen leaves its channel 10.
     */
    @Test
    public void deletingFavouriteKeepsOneWithLongerName() {
        LiveViewFragment f = openLive(this);
        // "Home2" is saved before "Home", so "Home" is the current favourite when the delete is
        // tapped.
        for (String name : new String[]{"Home2", "Home"}) {
            click(f, R.id.land_btn_split_4); // a split button leaves the favourite
            click(f, R.id.ll_port_favo);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            ((android.widget.EditText) d.findViewById(R.id.dialog_favorite_et)).setText(name);
            d.findViewById(R.id.dialog_favorite_ok).performClick();
        }
        assertTrue("favourite mode", f.getView().findViewById(R.id.ll_port_favo).isSelected());
        click(f, R.id.ll_port_favo); // in favourite mode: delete "Home"
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), f.getString(R.string.common_ok));
        settle();
        String saved = com.megvii.cubelive.util.RecordFileWriter.readAll(f.getActivity(), com.megvii.cubelive.util.RecordFileWriter.favoriteFile);
        // The ampersands keep the check from matching "Home2", whose name begins with "Home".
        assertFalse(saved, saved.contains("&Home&"));
        assertTrue("Home2 was deleted too: " + saved, saved.contains("&Home2&" + DID + "$1"));

        String file = com.megvii.cubelive.util.RecordFileWriter.favoriteFile;
        // Adds channel 10 to "Home2", prefixed with the current account as saved lines are.
        com.megvii.cubelive.util.RecordFileWriter.appendLine(main, file,
                com.megvii.cubelive.util.AccountStore.getAccount() + "&Home2&" + DID + "$10");
        ListView menu = main.findViewById(R.id.listview_left_menu); // side menu "Favorites", "Home2", "Edit"
        pause();
        menu.performItemClick(menu.getAdapter().getView(7, null, menu), 7, 7);
        settle();
        ListView groups = main.findFragmentByIndex(7).getView().findViewById(R.id.frag_favorite_lv);
        groups.getAdapter().getView(0, null, groups).findViewById(R.id.item_favorite_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_favo_edit_edit).performClick();
        android.app.Activity edit = Robolectric.buildActivity(com.megvii.cubelive.activity.FavoriteDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView entries = edit.findViewById(R.id.frag_favorite_lv);
        // The edit screen lists two entries, channels 1 and 10.
        assertEquals(2, entries.getAdapter().getCount());
        entries.getOnItemLongClickListener().onItemLongClick(entries, null, 0, 0); // channel 1 sorts first
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), edit.getString(R.string.common_ok));
        saved = com.megvii.cubelive.util.RecordFileWriter.readAll(edit, file);
        // The newline keeps "$1" from matching the start of "$10".
        assertFalse(saved, saved.contains("&Home2&" + DID + "$1\n"));
        assertTrue("channel 10 was deleted with channel 1: " + saved, saved.contains("&Home2&" + DID + "$10"));
    }
}
