/*
 * Drives the alarm voice screens through Robolectric. Clips are recorded from a scripted
 * microphone, then played, renamed, deleted or uploaded to a recorder's scene, and the test checks
 * files, list rows and toasts. The static helpers are shared with other Smart page tests:
 * openSmartPage or openSmartPageWithRecorder logs in and reaches the Smart page, openAlarmVoices
 * installs the microphone source and opens the clip list, and record holds the button for real
 * time. Recording audio arrives in real time, so idleFor and waitFor pair real sleeps with
 * draining the main looper. forgetLastRun runs before each test here so the preference and storage
 * singletons are rebuilt for the new application.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.megvii.cubelive.activity.AlarmVoiceActivity;
import com.megvii.cubelive.activity.AlarmVoiceUploadActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.prefs.UserPreferences;
import com.megvii.cubelive.util.StoragePaths;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import standin.cloud.CloudServer;

/** Alarm voice clips; helpers of the Smart page tests (FaceLibraryTest, DoorAccessTest). */
@RunWith(RobolectricTestRunner.class)
public class AlarmVoiceTest {

    /**
     * Sleeps in 50 ms steps and runs the main looper's due work after each step, so results posted
     * by threads working in real time get handled. The do-while idles at least once even for ms of
     * zero, and the total can overrun ms by up to one step.
     */
    static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() < end);
    }

    /** The latest intent a started for class c, passing later starts (the Splash restarts of BaseActivity, pickers). */
    static Intent started(android.app.Activity a, Class<?> c) {
        // Each getNextStartedActivity call consumes one recorded start, so intents for other
        // classes, and implicit ones with no component, are discarded on the way. If the queue
        // runs out first, the assertion fails and names the wanted class.
        Intent next;
        do {
            next = shadowOf(a).getNextStartedActivity();
            assertNotNull("no " + c.getSimpleName() + " started", next);
        } while (next.getComponent() == null || !c.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Clicks the view showing text, or the nearest parent that takes clicks, as a finger would. */
    static void click(View root, String text) {
        View v = StartTest.findByText(root, text);
        assertNotNull("no '" + text + "' on screen", v);
        // Climbs from the matched view, often a TextView inside a row, to the first ancestor with
        // a click listener. If none has one, the loop stops at the topmost View and clicks that.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Idling runs what the click posted to the main thread, so callers can assert on its
        // effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View v, int action, float y) {
        // Down time and event time are both now, so each call is a fresh gesture at that instant;
        // x is fixed at 10 and only y comes from the caller.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    static final String ACCOUNT = "ann@example.com";
    static final String NVR = "ZWYZ-000456-NVRAA";

    /**
     * Binds a recorder (firmware of 2021) named Hall to the account and logs in; returns the main
     * screen on the Smart page once the recorder is online.
     */
    static MainActivity openSmartPageWithRecorder() {
        // The device and the cloud account with its binding under the name Hall exist before
        // openSmartPage logs in.
        StandInDeviceHost.get().add(NVR, "admin", "pwd1").setInfo(4, "NVR", "NVR", "V3.0.0.20210101");
        TestSupport.startCloud();
        CloudServer.addUser(ACCOUNT, "secret12");
        CloudServer.bindDevice(ACCOUNT, NVR, "admin", "pwd1", "Hall");
        MainActivity main = openSmartPage();
        // Waits until the known-type device list holds exactly this one device and it reports
        // online; the upload tests rely on it being online.
        TestSupport.waitFor("the recorder online", () -> FList.getInstance().getKnowTypeDevLists().size() == 1
                && FList.getInstance().getKnowTypeDevLists().get(0).isOnline());
        return main;
    }

    /** The main screen of the last openSmartPage, to pause and resume it as returning to it does. */
    static ActivityController<MainActivity> mainScreen;

    static MainActivity openSmartPage() {
        // Permissions and mounted external storage are set before the activity is built, because
        // setup runs create, start and resume right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartTest.PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mainScreen = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs(ACCOUNT, "secret12")).setup();
        MainActivity main = mainScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Reaches the Smart page by clicking the text of the intellect string, so every caller
        // depends on that label and its clickable parent.
        click(main.getWindow().getDecorView(), main.getString(R.string.intellect));
        return main;
    }

    static AlarmVoiceActivity openAlarmVoices(MainActivity main) {
        // The microphone source is installed before the screen opens and records, and it stays in
        // place for the rest of the test.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // a microphone: 8000 16-bit samples a second of a 500 Hz tone
                try {
                    // Samples of 16 bits at 8000 a second make 16000 bytes a second, so size bytes
                    // take size/16 ms. For example, a 3200-byte read sleeps 200 ms, which makes a
                    // take as long as the button is held.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupt returns zero bytes read instead of throwing.
                    return 0;
                }
                // Writes only the high byte of each little-endian sample, and the i + 1 bound
                // skips a trailing odd byte. The value flips every 16 bytes, which is 8 samples,
                // so one period is 16 samples: 8000 / 16 = 500 Hz. The phase follows the absolute
                // index, offset included.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i + 1] = (byte) ((i / 16) % 2 == 0 ? 0x20 : 0xE0);
                }
                return size;
            }
        });
        click(main.getWindow().getDecorView(), main.getString(R.string.intellect_audio));
        // The AlarmVoiceActivity is built from the very intent the click started, so it gets the
        // extras the app sent.
        return Robolectric.buildActivity(AlarmVoiceActivity.class, started(main, AlarmVoiceActivity.class)).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        // Clears the singletons so this test's application gets fresh preferences and storage
        // paths.
        forgetLastRun();
    }

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    /** The app keeps its preferences and storage folders in singletons; a test starts with those of its own app. */
    static void forgetLastRun() throws Exception {
        for (Class<?> c : new Class<?>[]{UserPreferences.class, StoragePaths.class}) {
            // Reflection sets each class's static field named instance to null. If that field is
            // renamed, getDeclaredField throws NoSuchFieldException and setUp fails.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void recordPlayRenameAndDeleteAClip() throws Exception {
        AlarmVoiceActivity voice = openAlarmVoices(openSmartPage());
        record(voice, 2000);
        SwipeRecyclerView list = voice.findViewById(R.id.rv_rec_voice_list);
        assertEquals(1, list.getAdapter().getItemCount());
        File dir = new File(StoragePaths.getInstance().getAudioG711uDir());
        // The take leaves files ending in .g711u and .pcm; stripping both extensions gives the
        // base name that the row shows.
        String name = dir.list()[0].replace(".g711u", "").replace(".pcm", "");
        // At 16000 bytes a second, two seconds give about 32000 bytes of PCM, so the 8000-byte
        // floor only proves that more than half a second was stored.
        assertTrue(new File(dir, name + ".pcm").length() > 8000);

        View row = list.getLayoutManager().findViewByPosition(0);
        // Clicking the name starts playback. The row is fetched again so the assertion reads the
        // view now bound at position 0, whose play icon should have become the pause drawable.
        click(row, name);
        row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(R.drawable.img_pause, shadowOf(((ImageView) row.findViewById(R.id.img_alarm_play)).getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.img_alram_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row = list.getLayoutManager().findViewByPosition(0);
        ((EditText) row.findViewById(R.id.edit_alarm_name)).setText("A name of more than twenty letters");
        // A touch at y = 1 on the window's decor view ends the edit and submits the name; a name
        // over the limit is refused with a toast.
        touch(voice.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 1);
        assertEquals(voice.getString(R.string.intellect_audio_name_limit), ShadowToast.getTextOfLatestToast());
        ((EditText) row.findViewById(R.id.edit_alarm_name)).setText("Front/door"); // no such folder: the clip keeps its name
        touch(voice.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 1);
        assertEquals(voice.getString(R.string.device_liveview_modify_fail), ShadowToast.getTextOfLatestToast());
        ((EditText) row.findViewById(R.id.edit_alarm_name)).setText("Front door");
        touch(voice.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 1);
        // The accepted name renames the .g711u file on disk and shows in the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "Front door.g711u").exists());
        assertNotNull(StartTest.findByText(list, "Front door"));

        // The delete button sits in the row's right swipe menu, which must be opened first;
        // confirming the dialog then removes both the row and the files.
        list.smoothOpenRightMenu(0);
        shadowOf(Looper.getMainLooper()).idle();
        click(list, voice.getString(R.string.common_delete));
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), voice.getString(R.string.common_ok));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, dir.list().length);
        // the list is kept: a new screen shows what was stored
        assertEquals(0, Robolectric.buildActivity(AlarmVoiceActivity.class).setup().get()
                .<RecyclerView>findViewById(R.id.rv_rec_voice_list).getAdapter().getItemCount());
    }

    /**
     * Holds the record button for ms of real time (the microphone gives audio in real time); a take of
     * a second or more is waited for until the recorder's thread has put it in the list.
     */
    static void record(AlarmVoiceActivity voice, long ms) throws InterruptedException {
        View hold = voice.findViewById(R.id.fl_btn_rec);
        RecyclerView.Adapter<?> clips = voice.<RecyclerView>findViewById(R.id.rv_rec_voice_list).getAdapter();
        int before = clips.getItemCount();
        Thread.sleep(1010); // ClickThrottle takes one press a second
        touch(hold, MotionEvent.ACTION_DOWN, 10);
        // Between DOWN and UP, the looper keeps running for ms of real time while the microphone
        // source feeds audio.
        idleFor(ms);
        touch(hold, MotionEvent.ACTION_UP, 10);
        idleFor(300);
        // Takes under a second are dropped, as aClipUnderOneSecondIsDropped shows, so waiting for
        // a new row would time out. For ms = 400 the method returns right after the 300 ms idle.
        if (ms >= 1000) {
            TestSupport.waitFor("the new clip", () -> clips.getItemCount() > before);
        }
    }

    @Test
    public void aClipUnderOneSecondIsDropped() throws Exception {
        AlarmVoiceActivity voice = openAlarmVoices(openSmartPage());
        record(voice, 400);
        // The tip toast is the only visible result: there is no row and no file in the audio
        // directory.
        assertEquals(voice.getString(R.string.alarm_audio_tips2), ShadowToast.getTextOfLatestToast());
        assertEquals(0, voice.<RecyclerView>findViewById(R.id.rv_rec_voice_list).getAdapter().getItemCount());
        assertEquals(0, new File(StoragePaths.getInstance().getAudioG711uDir()).list().length);
    }

    @Test
    public void uploadAClipToADoorAccessScene() throws Exception {
        MainActivity main = openSmartPageWithRecorder();
        StandInCamera nvr = StandInDeviceHost.get().camera(NVR);
        // Each scene is enabled and supported but has an empty fileName; %s takes the scene type.
        String scene = "<SceneInfo><type>%s</type><enable>true</enable><support>true</support><fileName></fileName></SceneInfo>";
        // The recorder offers scene types 0 and 2, and the door access choice later fills type 2.
        nvr.putConfig("/Audio/Scenes", "<ScenesList><Version>1.0</Version>" + String.format(scene, 0) + String.format(scene, 2) + "</ScenesList>");
        AlarmVoiceActivity voice = openAlarmVoices(main);
        record(voice, 2000);
        // Captured once, because both rounds upload this same clip.
        File clip = new File(StoragePaths.getInstance().getAudioG711uDir()).listFiles((d, n) -> n.endsWith(".g711u"))[0];

        // The second round runs with a voice already in the scene and must still succeed once the
        // replacement is confirmed.
        for (int round = 0; round < 2; round++) {
            click(voice.findViewById(R.id.rv_rec_voice_list), voice.getString(R.string.intellect_audio_upload_to_dev));
            AlarmVoiceUploadActivity upload = Robolectric.buildActivity(AlarmVoiceUploadActivity.class,
                    started(voice, AlarmVoiceUploadActivity.class)).setup().get();
            View screen = upload.getWindow().getDecorView();
            // The upload screen's device list fills later, so the test waits until Hall appears.
            TestSupport.waitFor("the scenes", () -> StartTest.findByText(screen, "Hall") != null);
            click(screen, "Hall");
            click(screen, upload.getString(R.string.intellect_audio_upload_type_doorlimit));
            click(screen, upload.getString(R.string.intellect_audio_upload_to_dev));
            if (round == 1) { // the scene has a voice now: the app asks before replacing it
                StartTest.clickInDialog(ShadowDialog.getLatestDialog(), upload.getString(R.string.common_ok));
            }
            // The upload screen closes itself when done, and success is then reported by toast.
            TestSupport.waitFor("the upload", upload::isFinishing);
            assertEquals(upload.getString(R.string.intellect_audio_upload_success), ShadowToast.getTextOfLatestToast());
        }
        // After both rounds, the recorder holds as many bytes under the path for type 2 as the
        // .g711u file has, and the type 2 scene names a file starting with alarm_2.
        assertEquals(clip.length(), nvr.getConfig("/Audio/File/2").length());
        assertTrue(nvr.getConfig("/Audio/Scenes").contains("<type>2</type><enable>true</enable><support>true</support><fileName>alarm_2"));
    }

    @Test
    public void uploadNeedsASceneOfAnOnlineDeviceThatHasScenes() throws Exception {
        MainActivity main = openSmartPageWithRecorder();
        AlarmVoiceActivity voice = openAlarmVoices(main);
        record(voice, 2000);
        click(voice.findViewById(R.id.rv_rec_voice_list), voice.getString(R.string.intellect_audio_upload_to_dev));
        AlarmVoiceUploadActivity upload = Robolectric.buildActivity(AlarmVoiceUploadActivity.class,
                started(voice, AlarmVoiceUploadActivity.class)).setup().get();
        View screen = upload.getWindow().getDecorView();
        // Pressing upload before any device is chosen only warns the user to select one.
        click(screen, upload.getString(R.string.intellect_audio_upload_to_dev));
        assertEquals(upload.getString(R.string.intellect_audio_please_select_dev), ShadowToast.getTextOfLatestToast());
        click(screen, "Hall"); // the recorder keeps no scenes
        // The answer depends on the recorder, so the test waits for the toast instead of reading
        // it at once.
        TestSupport.waitFor("the answer of Hall", () -> upload.getString(R.string.intellect_audio_upload_no_support)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The app's device list must show the recorder offline before Hall is tapped again, so the
        // tap reaches the offline check.
        StandInDeviceHost.get().camera(NVR).setOnline(false);
        TestSupport.waitFor("the recorder offline", () -> !FList.getInstance().getDeviceInfoById(NVR).isOnline());
        click(screen, "Hall");
        assertEquals(upload.getString(R.string.device_playback_device_offline), ShadowToast.getTextOfLatestToast());
    }
}
