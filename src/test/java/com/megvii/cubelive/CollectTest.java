package com.megvii.cubelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.util.CollectDevCache;
import com.p2p.pppp_api.StandInDeviceHost;
import com.welteren.gcd10000.global.FList;
import com.welteren.gcd10000.core.device.custom.Monitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** The collection page. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    static final String DID = "ZWYZ-000123-ABCDE";

    @Before
    public void setUp() {
        TestSupport.startCloud();
    }

    @After
    public void tearDown() {
        TestSupport.clearStandIns();
    }

    @Test
    public void collectedChannelsShowAndPlayFromTheCollectionPage() {
        StandInDeviceHost.get().add(DID, "admin", "123456");
        CloudServer.addUser("13800138001", "abc12345");
        CloudServer.bindDevice("13800138001", DID, "admin", "123456", "Gate");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.loginAs("13800138001", "abc12345")).setup().get();
        TestSupport.waitFor("device online", () -> FList.getInstance().size() == 1 && FList.getInstance().get(0).isOnline());
        // what the live view's star keeps: this channel, and one of a device no longer in the list
        CollectDevCache.clearCollectDevices();
        CollectDevCache.addCollectDevice(DID, 0);
        CollectDevCache.addCollectDevice("ZWYZ-000999-ABCDE", 0);

        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        assertEquals(9, main.currentPage);
        RecyclerView list = main.findViewById(R.id.rv_collect_list);
        TestSupport.waitFor("collected rows", () -> list.getChildCount() == 1);
        assertEquals("1", ((TextView) main.findViewById(R.id.tv_collect_dev_count)).getText().toString());
        assertEquals("Gate", ((TextView) list.getChildAt(0).findViewById(R.id.tv_collect_nvr_name)).getText().toString());

        assertTrue(CollectDevCache.hasCollectDevice(DID, 0) && !CollectDevCache.hasCollectDevice("ZWYZ-000999-ABCDE", 0));

        TestSupport.tap(main.findViewById(R.id.img_snapshot)); // an online camera opens the favourite live page
        assertEquals(10, main.currentPage);
        TestSupport.waitFor("live frames", () -> { Monitor m = PlayBackTest.firstMonitor(PlayBackTest.page(main, 10)); return m != null && m.m_width > 0; });
        TestSupport.tap(main.findViewById(R.id.tv_top_title_collect));
        assertEquals(9, main.currentPage);

        StandInDeviceHost.get().camera(DID).setOnline(false); // tapping an offline camera only says so
        TestSupport.waitFor("device offline", () -> !FList.getInstance().get(0).isOnline());
        TestSupport.tap(main.findViewById(R.id.img_snapshot));
        assertEquals(main.getString(R.string.device_playback_device_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(9, main.currentPage);
        TestSupport.tap(main.findViewById(R.id.tv_collect_title_devlist));
        assertEquals(1, main.currentPage);
    }
}
