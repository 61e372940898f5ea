/*
 * Drives the local face library and putting faces into a recorder's face library. Faces are added
 * through the album picker, the crop screen, the info screen and, when a sex is given, the sex
 * screen. Results go back to the parent with returnResult, which delivers the parent's pending
 * for-result request, so each child must close before its parent continues. The second test
 * selects faces, chooses a library on Hall, imports one face and checks both the recorder's stored
 * library and the logs shown per face and for all faces.
 */
package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.megvii.cubelive.activity.FaceLibraryActivity;
import com.megvii.cubelive.activity.FaceLibraryCropActivity;
import com.megvii.cubelive.activity.FaceLibraryDetailActivity;
import com.megvii.cubelive.activity.FaceLibraryInfoActivity;
import com.megvii.cubelive.activity.FaceLibraryPutActivity;
import com.megvii.cubelive.activity.FaceReChooseActivity;
import com.megvii.cubelive.activity.FacelibraryBaselibActivity;
import com.megvii.cubelive.activity.PutLibAllLogActivity;
import com.megvii.cubelive.activity.PutLibLogActivity;
import com.megvii.cubelive.activity.PutLibLogEndActivity;
import com.megvii.cubelive.activity.FaceLibrarySexActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.bean.FaceLibraryInfo;
import com.megvii.cubelive.util.FaceLibraryStore;
import com.p2p.pppp_api.StandInCamera;
import com.p2p.pppp_api.StandInDeviceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;


/** The local face library, putting faces into a device library, the put-in logs. */
@RunWith(RobolectricTestRunner.class)
public class FaceLibraryTest {

    @Before
    public void setUp() throws Exception {
        // Clears what an earlier run left behind, so the local face library starts empty.
        AlarmVoiceTest.forgetLastRun();
    }

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    /**
     * Builds the activity from the intent `from` last started for class c, so the new screen gets
     * the same extras the app sent.
     */
    static <T extends Activity> T open(Class<T> c, Activity from) {
        return Robolectric.buildActivity(c, AlarmVoiceTest.started(from, c)).setup().get();
    }

    /** Hands the result of the child screen to the activity that started it for a result last. */
    static void returnResult(Activity child, Activity parent) {
        // Takes the oldest pending for-result request, so results must be returned in the order
        // the screens were started.
        ShadowActivity.IntentForResult asked = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(asked.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static FaceLibraryActivity openFaceLibrary(MainActivity main) {
        AlarmVoiceTest.click(main.getWindow().getDecorView(), main.getString(R.string.intellect_face_into_storage_item));
        return open(FaceLibraryActivity.class, main);
    }

    /** Adds a face from a w x h picture of the gallery: crop, then name (and sex) on the info screen. */
    static void addFace(FaceLibraryActivity faces, int w, int h, String name, String sex) throws Exception {
        // A blank JPEG of the given size in the app cache stands as the gallery picture; its file
        // name comes from the face name.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        AlarmVoiceTest.click(faces.getWindow().getDecorView(), faces.getString(R.string.intellect_face_add));
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), "Choose from album");
        // Peek, not take, leaves the request queued for the crop screen that open builds next.
        ShadowActivity.IntentForResult pick = shadowOf(faces).peekNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivering the picked picture makes the library screen start the crop screen.
        shadowOf(faces).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        FaceLibraryCropActivity crop = open(FaceLibraryCropActivity.class, faces);
        AlarmVoiceTest.click(crop.getWindow().getDecorView(), crop.getString(android.R.string.ok));
        returnResult(crop, faces);

        FaceLibraryInfoActivity info = open(FaceLibraryInfoActivity.class, faces);
        ((EditText) info.findViewById(R.id.edt_face_name)).setText(name);
        // A null sex leaves the default and skips the sex screen, as for the second face below.
        if (sex != null) {
            AlarmVoiceTest.click(info.getWindow().getDecorView(), info.getString(R.string.intellect_face_sex));
            FaceLibrarySexActivity sexes = open(FaceLibrarySexActivity.class, info);
            AlarmVoiceTest.click(sexes.getWindow().getDecorView(), sex);
            returnResult(sexes, info);
        }
        AlarmVoiceTest.click(info.getWindow().getDecorView(), info.getString(R.string.common_save));
        returnResult(info, faces);
    }

    @Test
    public void addEditAndDeleteFaces() throws Exception {
        FaceLibraryActivity faces = openFaceLibrary(AlarmVoiceTest.openSmartPage());
        View screen = faces.getWindow().getDecorView();
        assertNotNull(StartTest.findByText(screen, faces.getString(R.string.intellect_face_no_picture)));
        // The first face is female, square, 900 x 900; the second is 300 x 400 with no sex chosen.
        addFace(faces, 900, 900, "Ann", faces.getString(R.string.intellect_face_female));
        addFace(faces, 300, 400, "Bob", null);
        List<FaceLibraryInfo> stored = FaceLibraryStore.loadFaceLibraryInfo();
        // The store lists the newer face first: Bob at 0, Ann at 1, and Ann's chosen sex is stored
        // as "female".
        assertEquals("Bob", stored.get(0).getName());
        assertEquals("female", stored.get(1).getSex());
        // The saved face image is a real, non-empty file.
        assertTrue(new File(Uri.parse(stored.get(1).getImagePath()).getPath()).length() > 0);

        // the detail of Ann: edit her name
        AlarmVoiceTest.click(screen, "Ann");
        FaceLibraryDetailActivity detail = open(FaceLibraryDetailActivity.class, faces);
        assertNotNull(StartTest.findByText(detail.getWindow().getDecorView(), faces.getString(R.string.intellect_face_female)));
        detail.findViewById(R.id.iv_right_back).performClick();
        AlarmVoiceTest.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), faces.getString(R.string.devices_edit));
        FaceLibraryInfoActivity info = open(FaceLibraryInfoActivity.class, detail);
        ((EditText) info.findViewById(R.id.edt_face_name)).setText("");
        AlarmVoiceTest.click(info.getWindow().getDecorView(), info.getString(R.string.common_save));
        assertEquals(info.getString(R.string.intellect_face_name_empty_tip), ShadowToast.getTextOfLatestToast());
        ((EditText) info.findViewById(R.id.edt_face_name)).setText("Anna");
        AlarmVoiceTest.click(info.getWindow().getDecorView(), info.getString(R.string.common_save));
        // The new name flows back from info to detail, then from detail to the library list.
        returnResult(info, detail);
        assertNotNull(StartTest.findByText(detail.getWindow().getDecorView(), "Anna"));
        returnResult(detail, faces);
        assertNotNull(StartTest.findByText(screen, "Anna"));

        // select Bob and delete him
        AlarmVoiceTest.click(screen, faces.getString(R.string.my_file_management_select));
        AlarmVoiceTest.click(screen, "Bob");
        AlarmVoiceTest.click(screen, faces.getString(R.string.common_delete));
        StartTest.clickInDialog(ShadowDialog.getLatestDialog(), faces.getString(R.string.common_ok));
        assertEquals(1, faces.<RecyclerView>findViewById(R.id.rv_face_library).getAdapter().getItemCount());
        // Only Anna remains, both in the list shown and in the store.
        assertEquals("Anna", FaceLibraryStore.loadFaceLibraryInfo().get(0).getName());
    }

    @Test
    public void putFacesIntoALibraryOfTheRecorderAndReadTheLog() throws Exception {
        MainActivity main = AlarmVoiceTest.openSmartPageWithRecorder();
        StandInCamera nvr = StandInDeviceHost.get().camera(AlarmVoiceTest.NVR);
        // Two libraries on the recorder: Staff with no pictures and Visitors with three.
        nvr.putConfig("/ISAPI/VCA/library", "{\"FDLibraryList\":{\"FDLibraryInfo\":["
                + "{\"id\":\"1\",\"name\":\"Staff\",\"pictureNumber\":\"0\"},{\"id\":\"2\",\"name\":\"Visitors\",\"pictureNumber\":\"3\"}]}}");
        FaceLibraryActivity faces = openFaceLibrary(main);
        View screen = faces.getWindow().getDecorView();
        addFace(faces, 300, 400, "Ann", null);
        addFace(faces, 300, 400, "Bob", null);

        AlarmVoiceTest.click(screen, faces.getString(R.string.my_file_management_select));
        AlarmVoiceTest.click(screen, faces.getString(R.string.intellect_face_put_lib));
        // Importing with nothing selected only shows a tip.
        assertEquals(faces.getString(R.string.intellect_face_select_image_tip), ShadowToast.getTextOfLatestToast());
        AlarmVoiceTest.click(screen, faces.getString(R.string.my_file_management_all_select));
        AlarmVoiceTest.click(screen, faces.getString(R.string.intellect_face_put_lib));
        FaceLibraryPutActivity put = open(FaceLibraryPutActivity.class, faces);
        View putScreen = put.getWindow().getDecorView();
        put.findViewById(R.id.fl_start_put_lib).performClick(); // "Import to library"
        // Starting the import before a library is chosen shows the library tip.
        assertEquals(put.getString(R.string.intellect_face_select_baselib_tip), ShadowToast.getTextOfLatestToast());

        // change the choice: Bob stays out
        put.<RecyclerView>findViewById(R.id.rv_face_library).getLayoutManager().findViewByPosition(2).performClick();
        FaceReChooseActivity rechoose = open(FaceReChooseActivity.class, put);
        AlarmVoiceTest.click(rechoose.getWindow().getDecorView(), "Bob");
        AlarmVoiceTest.click(rechoose.getWindow().getDecorView(), put.getString(R.string.common_ok));
        returnResult(rechoose, put);
        assertEquals(2, put.<RecyclerView>findViewById(R.id.rv_face_library).getAdapter().getItemCount());

        AlarmVoiceTest.click(putScreen, put.getString(R.string.intellect_face_select_baselib));
        FacelibraryBaselibActivity libraries = open(FacelibraryBaselibActivity.class, put);
        View libScreen = libraries.getWindow().getDecorView();
        // Libraries are loaded from the recorder, so wait until Hall appears before expanding it.
        TestSupport.waitFor("the libraries of Hall", () -> StartTest.findByText(libScreen, "Hall") != null);
        AlarmVoiceTest.click(libScreen, "Hall");
        AlarmVoiceTest.click(libScreen, "Staff");
        returnResult(libraries, put);
        put.findViewById(R.id.fl_start_put_lib).performClick(); // "Import to library"
        // The import runs in the background and ends by starting the log screen; waiting for a
        // started intent with a component finds that point.
        TestSupport.waitFor("the put-in log", () -> shadowOf(put).peekNextStartedActivity() != null
                && shadowOf(put).peekNextStartedActivity().getComponent() != null);
        PutLibLogEndActivity end = open(PutLibLogEndActivity.class, put);
        assertNotNull(StartTest.findByText(end.getWindow().getDecorView(), put.getString(R.string.intellect_face_into_storage_num_tip, 0, 1)));
        // Staff now holds one picture, where it held none.
        assertEquals("1", new org.json.JSONObject(nvr.getConfig("/ISAPI/VCA/library")).getJSONObject("FDLibraryList")
                .getJSONArray("FDLibraryInfo").getJSONObject(0).getString("pictureNumber"));
        // The picture stored under library 1 has as many bytes as Ann's local image, store entry
        // 1.
        assertEquals(new File(Uri.parse(FaceLibraryStore.loadFaceLibraryInfo().get(1).getImagePath()).getPath()).length(),
                nvr.getConfig("/ISAPI/VCA/library/1/picture/1").length());

        AlarmVoiceTest.click(end.getWindow().getDecorView(), put.getString(R.string.Done));
        // Done closes the end screen; the put screen then finishes, and its result reaches the
        // library screen.
        returnResult(end, put);
        assertTrue(put.isFinishing());
        returnResult(put, faces);

        // The log of all faces, and the log of Ann
        AlarmVoiceTest.click(screen, faces.getString(R.string.intellect_face_into_storage_log));
        // The all-faces log lists Ann with the device she went to.
        View all = open(PutLibAllLogActivity.class, faces).getWindow().getDecorView();
        assertNotNull(StartTest.findByText(all, "Ann"));
        assertNotNull(StartTest.findByText(all, "Hall"));
        AlarmVoiceTest.click(screen, "Ann");
        FaceLibraryDetailActivity detail = open(FaceLibraryDetailActivity.class, faces);
        detail.findViewById(R.id.iv_right_back).performClick();
        AlarmVoiceTest.click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                faces.getString(R.string.intellect_face_into_storage_log));
        // Ann's own log, opened from her detail menu, names the library Staff.
        View one = open(PutLibLogActivity.class, detail).getWindow().getDecorView();
        assertNotNull(StartTest.findByText(one, "Staff"));
    }
}
