/*
 * Exercises the offline map screen through MKOfflineMap: choosing cities, starting downloads,
 * pausing and resuming one, then deleting one. Views are found by their shown text with a
 * recursive search, and rows of the local list are the parents of their name labels. Download
 * progress runs on the main looper, so the test moves time forward with idleFor instead of
 * sleeping. Downloaded maps persist beyond the test, so both city ids are removed in the finally
 * block whatever the outcome.
 */
package com.cynora.beidouview.activity;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline maps through the MKOfflineMap stand-in: its local maps outlive the test, so they are removed. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {
    /** The first view under root showing text (exactly, or the start of it when prefix). */
    private static TextView find(View root, String text, boolean prefix) {
        // The search is depth-first and checks a view before its children, so the first match in
        // layout order wins; with prefix set, "上海市" also matches a label such as "上海市(35.0M)".
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            if (prefix ? shown.startsWith(text) : shown.equals(text)) return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A local-list row has no id of its own, so it is reached through its city label's parent;
     * null means the city has no local row.
     */
    private static ViewGroup localRow(OfflineMapsActivity a, String city) {
        TextView name = find(a.findViewById(R.id.offline_localList_layout), city, true);
        return name == null ? null : (ViewGroup) name.getParent();
    }

    private static void wait(int millis) {
        // Advancing the main looper's clock runs every task scheduled within that many
        // milliseconds, which is what moves download progress forward here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void downloadPauseStartAndRemove() throws Exception {
        MainActivity main = FenceTest.login();
        main.findViewById(R.id.button_home_map).performClick();
        OfflineMapsActivity offline = Runs.next(main, OfflineMapsActivity.class);
        try {
            // The city lists stay hidden until this tab label is tapped, so the layout visibility
            // is checked before the lists are read.
            find(offline.getWindow().getDecorView(), "城市列表", false).performClick();
            assertEquals(View.VISIBLE, offline.findViewById(R.id.offline_cities_layout).getVisibility());
            LinearLayout hot = offline.findViewById(R.id.offline_hot_layout);
            LinearLayout all = offline.findViewById(R.id.offline_all_layout);
            // Each hot and full city list has one child view per city that MKOfflineMap reports,
            // with nothing added or skipped.
            assertEquals(new MKOfflineMap().getHotCityList().size(), hot.getChildCount());
            assertEquals(new MKOfflineMap().getOfflineCityList().size(), all.getChildCount());

            // Starting with no city selected must only show a toast and add no local row.
            offline.findViewById(R.id.offline_down_button).performClick();
            assertEquals("数据无效", ShadowToast.getTextOfLatestToast());
            assertNull(localRow(offline, "上海市"));

            // The number in parentheses is the city id that MKOfflineMap uses; the same ids, 289
            // and 233, are removed in the finally block.
            find(hot, "上海市(289)", true).performClick();
            find(all, "西安市(233)", true).performClick();
            offline.findViewById(R.id.offline_down_button).performClick();
            assertEquals("已开始下载 2 个城市的离线地图", ShadowToast.getTextOfLatestToast());
            // A city that is already downloading is disabled in the city list, so it cannot be
            // queued twice.
            assertFalse(find(offline.findViewById(R.id.offline_hot_layout), "上海市(289)", true).isEnabled());
            wait(250);
            String status = ((TextView) offline.findViewById(R.id.offline_status)).getText().toString();
            // The status text is passed as the failure message so a mismatch shows the actual
            // progress; after 250 ms both downloads are expected to report 10%.
            assertTrue(status, status.endsWith(" : 10%"));
            assertTrue(find(localRow(offline, "上海市"), "上海市(", true).getText().toString().endsWith("10%"));

            // pause the download the screen shows as current; the other one goes on
            String paused = find(localRow(offline, "上海市"), "暂停", false) != null ? "上海市" : "西安市";
            String other = paused.equals("上海市") ? "西安市" : "上海市";
            find(localRow(offline, paused), "暂停", false).performClick();
            wait(1000);
            // While paused the row keeps 10% for a whole second, while the other city's progress
            // keeps moving.
            assertTrue(find(localRow(offline, paused), paused, true).getText().toString().endsWith(" 10%"));
            assertFalse(find(localRow(offline, other), other, true).getText().toString().endsWith(" 10%"));
            find(localRow(offline, paused), "开始", false).performClick();
            // After 2.5 s both downloads have finished, and each label shows the map size instead
            // of a percentage.
            wait(2500);
            assertEquals("上海市(35.0M)", find(localRow(offline, "上海市"), "上海市", true).getText().toString());
            assertEquals("西安市(12.0M)", find(localRow(offline, "西安市"), "西安市", true).getText().toString());

            find(localRow(offline, "西安市"), "删除", false).performClick();
            assertNull(localRow(offline, "西安市"));
            // Deleting removes MKOfflineMap's record as well as the row, and makes Xi'an
            // selectable again in the full list.
            assertNull(new MKOfflineMap().getUpdateInfo(233));
            assertTrue(find(all, "西安市(233)", true).isEnabled());
            assertNotNull(localRow(offline, "上海市"));
        } finally {
            // Removing both ids in finally keeps a failed run from leaving local maps that would
            // change the next run's lists.
            MKOfflineMap maps = new MKOfflineMap();
            maps.remove(289);
            maps.remove(233);
        }
    }
}
