/*
 * Loads tracks on the Track tab, then replays them on TrackPlayActivity and checks the map line
 * segments step by step. Terminal tracks come from MapRuns.report and the user's own track comes
 * from rows inserted into LocalLocationTable. The Track tab's saved choices are written to
 * AppAttributeTable beforehand, exactly as its setting screens would store them. Replay timing
 * runs on the main looper, so idleMainLooper with a duration stands in for elapsed time, and the
 * map's line segments and centre are then compared with the expected points.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.cynora.beidouview.R;
import com.cynora.beidouview.Runs;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.LocalLocationTable;
import com.cynora.beidouview.fragment.MapRuns;
import com.cynora.beidouview.util.CoordinateUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.cynora.beidouview.fragment.MapRuns.infoText;
import static com.cynora.beidouview.fragment.MapRuns.label;
import static com.cynora.beidouview.fragment.MapRuns.lines;
import static com.cynora.beidouview.fragment.MapRuns.same;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackPlayTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Own locating on, with no fix yet. */
    private static void noFix() {
        // 9999 in both coordinates and a time of -1 mean no local fix, so only the inserted table
        // rows can supply an own track.
        Settings.monitorLocalLocation = true;
        Settings.lastLocalLocationX = 9999;
        Settings.lastLocalLocationY = 9999;
        Settings.lastLocalLocationTime = -1;
    }

    /** The segments drawn in that colour run along the path, one per step. */
    private static void assertPath(List<LatLng> path, List<List<LatLng>> segments) {
        // A path of n points needs n - 1 segments, and segment i joins points i and i + 1; for
        // example 3 points give 2 segments.
        assertEquals(path.size() - 1, segments.size());
        for (int i = 0; i < segments.size(); i++) {
            MapRuns.assertSame(path.subList(i, i + 2), segments.get(i));
        }
    }

    @Test
    public void replayStepsThroughWhatTheTrackTabLoaded() throws Exception {
        // Auto-move and auto-pop are on, so each next, previous or me tap below centres the map
        // and opens that marker's information.
        Settings.mapAutoMove = true;
        Settings.mapAutoPop = true;
        noFix();
        List<LatLng> one = MapRuns.report("BD100001", new double[]{118.7811, 32.0511}, new double[]{118.7822, 32.0522},
                new double[]{118.7833, 32.0533});
        List<LatLng> two = MapRuns.report("BD100002", new double[]{118.7911, 32.0411}, new double[]{118.7922, 32.0422},
                new double[]{118.7933, 32.0433});
        // the own track; the middle fix came from the Baidu source, already in the map's coordinates
        long now = System.currentTimeMillis();
        List<LatLng> own = new ArrayList<>();
        double[][] fixes = {{118.7711, 32.0311}, {118.7722, 32.0322}, {118.7733, 32.0333}};
        for (int i = 0; i < 3; i++) {
            double x = fixes[i][0];
            double y = fixes[i][1];
            BaseTable.insert(context, new LocalLocationTable(), new JSONObject().put("x", x).put("y", y)
                    .put("record_time", now - (3 - i) * 30000L).put("coordinate", i == 1 ? "bd09ll" : "gps"));
            // LatLng takes latitude first, so the coordinates are swapped; only the GPS fixes need
            // conversion to the map's coordinates.
            own.add(i == 1 ? new LatLng(y, x) : CoordinateUtils.gpsToBaidu(x, y));
        }
        // what TerminalActivity and TrackSettingActivity save
        AppAttributeTable.saveString(context, "SelectedTerminalNames", "BD100001,BD100002");
        AppAttributeTable.saveString(context, "TrackTimeType", "Last");
        // the last 30 days: more minutes than an int counts in milliseconds
        AppAttributeTable.saveInt(context, "TrackLast", 43200);
        AppAttributeTable.saveInt(context, "TrackMax", 3);
        ActivityController<MainActivity> main = MapRuns.main("admin", "admin123");
        View tab = MapRuns.tab(main, R.id.tab_track);
        // The tab has finished loading once the second terminal's label is on the map; the first
        // own-track line must then match the expected path.
        Runs.until(() -> label(MapRuns.map(tab, R.id.track_map_view), "BD100002") != null);
        MapRuns.assertSame(own, lines(MapRuns.map(tab, R.id.track_map_view), MapResources.localColor).get(0));
        tab.findViewById(R.id.track_play).performClick();
        // The play button only records an Intent, so the replay screen is built from it by hand.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // the new screen resumes before the tab's screen stops
        main.pause();
        // setup creates, starts and resumes the replay screen between the main screen's pause and
        // stop, matching the order in which Android switches screens.
        ActivityController<TrackPlayActivity> controller = Robolectric.buildActivity(TrackPlayActivity.class, intent).setup();
        main.stop();
        try {
            TrackPlayActivity play = controller.get();
            BaiduMap map = MapRuns.map(play.getWindow().getDecorView(), R.id.track_play_map_view);
            // The first track colour is BD100001's and the second is BD100002's, in the order
            // saved in SelectedTerminalNames.
            int color1 = MapResources.trackColors.get(0);
            TextView pause = play.findViewById(R.id.track_play_pause_button);

            play.findViewById(R.id.track_play_speed_0_1).performClick();
            play.findViewById(R.id.track_play_play_button).performClick();
            // At the 0.1 speed the first step draws one segment for each path.
            ShadowLooper.idleMainLooper();
            assertPath(one.subList(0, 2), lines(map, color1));
            assertPath(own.subList(0, 2), lines(map, MapResources.localColor));

            // paused, nothing moves; resumed, it goes on from where it stopped
            pause.performClick();
            assertEquals("继续", pause.getText().toString());
            // Two seconds of idle time while paused must still leave a single segment.
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
            assertEquals(1, lines(map, color1).size());
            pause.performClick();
            ShadowLooper.idleMainLooper();
            // Once resumed, every path is complete: two segments for each of the three points.
            assertPath(one, lines(map, color1));
            assertPath(two, lines(map, MapResources.trackColors.get(1)));
            assertPath(own, lines(map, MapResources.localColor));
            // three more steps of 0.1 s end the replay
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            assertEquals(View.GONE, pause.getVisibility());
            assertEquals(View.VISIBLE, play.findViewById(R.id.track_play_play_button).getVisibility());

            // next, next, me, previous; each pops its marker's information
            int[] taps = {R.id.track_play_next, R.id.track_play_next, R.id.track_play_me, R.id.track_play_previous};
            LatLng[] centers = {one.get(2), two.get(2), own.get(2), one.get(2)};
            // Each tap's centre and information are checked in this order; the own-track
            // information shows the stored GPS coordinates, not the converted ones.
            String[] infos = {"BD100001", "118.7933, 32.0433", "118.7733, 32.0333", "BD100001"};
            for (int i = 0; i < taps.length; i++) {
                play.findViewById(taps[i]).performClick();
                assertTrue("tap " + i, same(centers[i], map.getMapCenter()));
                assertTrue(infoText(map), infoText(map).contains(infos[i]));
            }
        } finally {
            // Pausing and stopping the replay screen in finally stops its scheduled steps, even
            // when an assertion fails.
            controller.pause().stop();
        }
    }

    @Test
    public void nothingToReplayShowsItsToast() throws Exception {
        Settings.selectedTerminalNames = new ArrayList<>(Arrays.asList("BD100001"));
        noFix();
        // the Track tab has saved no terminals or tracks here, and there is no own track
        TrackPlayActivity play = Robolectric.buildActivity(TrackPlayActivity.class,
                new Intent(context, TrackPlayActivity.class)).setup().get();
        // The toast appears while the screen is being created, because there is nothing to replay.
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        // The reset clears the first toast, so the next check proves that the play tap showed its
        // own toast.
        ShadowToast.reset();
        play.findViewById(R.id.track_play_play_button).performClick();
        assertEquals("没有数据", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, play.findViewById(R.id.track_play_pause_button).getVisibility());
    }
}
