/*
 * Exercises the video player module through ModuleHost on Robolectric's main looper, with
 * ShadowMediaPlayer given 60 000 ms of media for A. setUp registers a listener for each module
 * event and records the data object of every callback under its event name in heard. It also
 * records each created player's shadow in players. Tests call module methods, advance the looper
 * clock so playback and timers run, then inspect the SuperPlayerView in the host's web view, its
 * controls and the events heard.
 */
package com.quatator.apiclouds.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatator.apiclouds.videoplayer.superplayer.SuperPlayerView;
import com.quatator.apiclouds.videoplayer.superplayer.ui.view.PointSeekBar;

import example.ModuleHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoplayerModuleTest {

    private static final String A = "http://127.0.0.1/a.mp4";
    /**
     * PLAY is left unclosed, so each test appends more fields and the closing brace; only the
     * first urlDatas entry, A, has media info.
     */
    private static final String PLAY = "{rect:{x:10,y:20,w:300,h:200},url:'u',title:'T',urlDatas:[{url:'" + A
            + "',name:'a'},{url:'http://127.0.0.1/b.mp4',name:'b'}]";

    private final ModuleHost host = new ModuleHost();
    private final Map<String, List<JSONObject>> heard = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * 60 000 ms duration with 0 ms preparation delay, so prepare completes at once; the last test
     * schedules an underrun and an error on this same object.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), media);
        // Records the shadow of every MediaPlayer created, so players.get(0) is the first one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String name : new String[]{"onPrepared", "play", "playProgress", "playEnd", "loading",
                "loadEnding", "networkSlow", "pause", "playError", "full", "unfull", "onSeekBarPointClick",
                "click", "xuanjiClick", "toupingClick", "preClick", "nextClick", "notes", "notes2", "notes3"}) {
            heard.put(name, new ArrayList<>());
            // The data object of each reply is stored, or null if the reply has none.
            host.call("VideoplayerModule", "addEventListener", "{name:'" + name + "'}",
                    ret -> heard.get(name).add(ret.optJSONObject("data")));
        }
    }

    private JSONObject call(String method, String json) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        host.call("VideoplayerModule", method, json, ret -> reply[0] = ret);
        return reply[0];
    }

    private void advance(long millis) {
        // Runs the main looper's tasks due within millis and moves its clock forward; this drives
        // the progress events and the scheduled media events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the first SuperPlayerView directly under the web view, or null if there is none,
     * such as after cleanPlayers.
     */
    private SuperPlayerView view() {
        ViewGroup window = host.webView();
        for (int i = 0; i < window.getChildCount(); i++) {
            if (window.getChildAt(i) instanceof SuperPlayerView) {
                return (SuperPlayerView) window.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Depth-first search that adds root and every descendant of the given type to found, in child
     * order.
     */
    private <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Clicks the first Button whose text equals text, and fails the test if no button matches.
     */
    private void tap(String text) {
        for (Button button : find(view(), Button.class, new ArrayList<>())) {
            if (text.equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no control " + text);
    }

    private JSONObject last(String name) {
        List<JSONObject> events = heard.get(name);
        return events.get(events.size() - 1);
    }

    @Test
    public void playPutsTheViewAtItsRectPlaysTheFirstUrlFromProcessAndEndsWithin2s() throws Exception {
        // process:15000 starts playback 15 s in.
        call("play", PLAY + ",process:15000}");
        RelativeLayout.LayoutParams rect = (RelativeLayout.LayoutParams) view().getLayoutParams();
        assertEquals("10 20 300 200", rect.leftMargin + " " + rect.topMargin + " " + rect.width + " " + rect.height);
        assertEquals(DataSource.toDataSource(A), players.get(0).getDataSource());
        assertEquals(1, heard.get("onPrepared").size());
        assertEquals(1, heard.get("play").size());
        assertEquals(1, heard.get("loading").size());
        assertEquals(1, heard.get("loadEnding").size());
        advance(1000);
        // One second of play: 15 000 + 1000 = 16 000.
        assertEquals(16000, last("playProgress").getLong("current"));
        assertEquals(60000, last("playProgress").getLong("duration"));
        // 16 000 + 41 000 = 57 000 ms, still 3 s before the 60 000 end, so no playEnd yet.
        advance(41000);
        assertEquals(57000, last("playProgress").getLong("current"));
        assertTrue(heard.get("playEnd").isEmpty());
        // At 58 000 ms, 2 s before the end, playEnd has fired once.
        advance(1000);
        assertEquals(1, heard.get("playEnd").size());
        // After the end, progress stays at 60 000 and playEnd has fired three times in all.
        advance(5000);
        assertEquals(60000, last("playProgress").getLong("current"));
        assertEquals(3, heard.get("playEnd").size());
    }

    @Test
    public void playWithoutUrlTellsPlayErrorAndPlaysNothing() throws Exception {
        // Three cases: an empty url, a url without urlDatas, and urlDatas without a url. Each one
        // gives a playError with an empty data object and creates no MediaPlayer.
        call("play", PLAY + ",url:''}");
        call("play", "{rect:{x:0,y:0,w:10,h:10},url:'http://127.0.0.1/v.mp4'}");
        call("play", "{rect:{x:0,y:0,w:10,h:10},urlDatas:[{url:'" + A + "'}]}");
        for (int i = 0; i < 3; i++) {
            assertEquals(0, heard.get("playError").get(i).length());
        }
        assertTrue(players.isEmpty());
    }

    @Test
    public void playWithoutRectPlaysFullScreen() throws Exception {
        // With isDirectFullScreen set and no rect, the view is MATCH_PARENT wide.
        call("play", "{url:'u',isDirectFullScreen:true,urlDatas:[{url:'" + A + "'}]}");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view().getLayoutParams().width);
        assertEquals(1, heard.get("onPrepared").size());
    }

    @Test
    public void pauseStartStopAndTheGetters() throws Exception {
        call("play", PLAY + "}");
        advance(3000);
        assertEquals("{\"status\":true}", call("pause", "{}").toString());
        assertEquals(true, heard.get("pause").get(0).get("playPause"));
        advance(2000);
        // Two seconds after the pause, the position is still 3000, so pausing froze playback.
        assertEquals(3000.0, call("getCurrentPosition", "{}").getDouble("currentPosition"), 0);
        assertEquals(60000, call("getDuration", "{}").getLong("duration"));
        assertEquals(1.0, call("getCurrentSpeed", "{}").getDouble("currentSpeed"), 0);
        assertEquals("{\"status\":true}", call("start", "{}").toString());
        advance(1000);
        // start resumes from 3000, so 1000 ms later progress reads 4000.
        assertEquals(4000, last("playProgress").getLong("current"));
        assertEquals("{\"status\":true}", call("stop", "{}").toString());
        // After stop, the shadow player is in END, the state that follows release.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void seekToAndDraggingTheSeekBarPlayOnFromThere() throws Exception {
        call("play", PLAY + "}");
        advance(2000);
        // The seek happens at 2000 ms and jumps to 30 000; one second later, progress reads 31
        // 000.
        call("seekTo", "{process:30000}");
        advance(1000);
        assertEquals(31000, last("playProgress").getLong("current"));
        SeekBar bar = find(view(), SeekBar.class, new ArrayList<>()).get(0);
        // The x position one quarter along the track: the left padding plus a quarter of the width
        // inside both paddings.
        float quarter = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one time and point, so the bar sees a tap at the quarter position.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, quarter, bar.getHeight() / 2f, 0));
        }
        advance(1000);
        // A quarter of 60 000 is 15 000, plus 1000 ms of play gives 16 000; a delta of 1000
        // absorbs rounding of the touch position.
        assertEquals(16000, last("playProgress").getLong("current"), 1000);
    }

    @Test
    public void cleanPlayersRemovesTheViewAndSilencesTheListeners() throws Exception {
        call("play", PLAY + "}");
        SuperPlayerView first = view();
        advance(2000);
        int progress = heard.get("playProgress").size();
        assertEquals("{\"cleanSuccess\":true}", call("cleanPlayers", "{}").toString());
        // A null parent shows the old view was taken out of the window.
        assertNull(first.getParent());
        for (String method : new String[]{"pause", "start", "stop", "sendDanmu", "showAllMarkNote"}) {
            // With no player left, these methods still answer status true.
            assertEquals(method, "{\"status\":true}", call(method, "{}").toString());
        }
        assertEquals(false, call("isFullScreen", "{}").get("isFullScreen"));
        call("play", PLAY + "}");
        advance(5000);
        // The listeners registered in setUp hear no progress after cleanPlayers, even during a new
        // play.
        assertEquals(progress, heard.get("playProgress").size());
        assertNotSame(first, view());
    }

    @Test
    public void directFullScreenAndBackByUnfullAndByTheControl() throws Exception {
        call("play", PLAY + ",isDirectFullScreen:true}");
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view().getLayoutParams().width);
        assertEquals(true, call("isFullScreen", "{}").get("isFullScreen"));
        assertEquals(true, heard.get("full").get(0).get("isFullScreen"));
        call("unfull", "{}");
        // unfull restores the rect width of 300.
        assertEquals(300, view().getLayoutParams().width);
        assertEquals(false, call("isFullScreen", "{}").get("isFullScreen"));
        assertEquals(false, heard.get("unfull").get(0).get("isFullScreen"));
        // The on-screen full-screen and exit buttons send the same full and unfull events as the
        // calls.
        tap("全屏");
        assertEquals(2, heard.get("full").size());
        tap("退出全屏");
        assertEquals(2, heard.get("unfull").size());
        assertEquals(200, view().getLayoutParams().height);
    }

    @Test
    public void danmuCrossesTheVideoInItsColourAndGoes() throws Exception {
        call("play", PLAY + "}");
        // textSize is scaled by scaledDensity, the way an sp size is, as the assertion below
        // checks.
        call("sendDanmu", "{text:'hi',color:'#FF0000',textSize:20}");
        TextView danmu = null;
        for (TextView text : find(view(), TextView.class, new ArrayList<>())) {
            if ("hi".equals(text.getText().toString())) {
                danmu = text;
            }
        }
        assertEquals(0xFFFF0000, danmu.getCurrentTextColor());
        assertEquals(20f * danmu.getResources().getDisplayMetrics().scaledDensity, danmu.getTextSize(), 0.01);
        advance(4000);
        // After 4 s the danmu has moved left of the view's right edge, so it is crossing the
        // video.
        assertTrue(danmu.getTranslationX() < view().getWidth());
        advance(5000);
        // By 9 s it has been removed from its parent.
        assertNull(danmu.getParent());
    }

    @Test
    public void marksAreDrawnAtTheirPercentAndATapSendsPercentAndRgb() throws Exception {
        call("play", PLAY + "}");
        // Four marks are sent: a valid colour, no colour, the unparseable 'reddish', and 8-digit
        // ARGB. Only the 30 and 70 marks are drawn.
        call("showAllMarkNote", "{marks:[{percent:30,color:'#0AFF00'},{percent:50},{percent:60,color:'reddish'},"
                + "{percent:70,color:'#80123456'}]}");
        // Lets posted work run before mark positions are read.
        advance(100);
        PointSeekBar bar = find(view(), PointSeekBar.class, new ArrayList<>()).get(0);
        List<View> marks = new ArrayList<>();
        // Child 0 of the PointSeekBar is the track, so the marks start at index 1.
        for (int i = 1; i < bar.getChildCount(); i++) {
            marks.add(bar.getChildAt(i));
        }
        assertEquals(2, marks.size());
        // #0AFF00 is drawn opaque, as 0xFF0AFF00.
        assertEquals(0xFF0AFF00, ((ColorDrawable) marks.get(0).getBackground()).getColor());
        View track = bar.getChildAt(0);
        int trackWidth = track.getWidth() - track.getPaddingLeft() - track.getPaddingRight();
        // The centre is measured inside the track padding; 100 * centre / trackWidth, rounded,
        // must be 70.
        int centre = (marks.get(1).getLeft() + marks.get(1).getRight()) / 2 - track.getPaddingLeft();
        assertEquals(70, Math.round(100f * centre / trackWidth));
        marks.get(0).performClick();
        marks.get(1).performClick();
        assertEquals("{\"percent\":30,\"color\":\"#0AFF00\"}", heard.get("onSeekBarPointClick").get(0).toString());
        // The #80123456 mark reports #123456, so the alpha byte is dropped from the reported
        // colour.
        assertEquals("#123456", last("onSeekBarPointClick").getString("color"));
    }

    @Test
    public void controlsAndTheVideoTapReachTheirListeners() throws Exception {
        call("play", PLAY + "}");
        // A tap on the video surface is heard as click.
        find(view(), SurfaceView.class, new ArrayList<>()).get(0).performClick();
        String[][] controls = {{"选集", "xuanjiClick"}, {"投屏", "toupingClick"}, {"上一个", "preClick"},
                {"下一个", "nextClick"}, {"笔记", "notes"}, {"笔记2", "notes2"}, {"笔记3", "notes3"}};
        for (String[] control : controls) {
            tap(control[0]);
        }
        for (String name : new String[]{"click", "xuanjiClick", "toupingClick", "preClick", "nextClick",
                "notes", "notes2", "notes3"}) {
            assertEquals(name, 1, heard.get(name).size());
        }
        // The pause button adds one pause event, and the play button a second play after the first
        // from the play call.
        tap("暂停");
        assertEquals(1, heard.get("pause").size());
        tap("播放");
        assertEquals(2, heard.get("play").size());
    }

    @Test
    public void aStallInPlaybackIsNetworkSlowAndAnErrorReachesPlayError() throws Exception {
        // Schedules a 2000 ms buffer underrun at 5000 ms and an IO error at 10 000 ms on the
        // shared media before playing.
        media.scheduleBufferUnderrunAtOffset(5000, 2000);
        media.scheduleErrorAtOffset(10000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        call("play", PLAY + "}");
        advance(6000);
        // At 6 s the stall is under way: a second loading event, after the one at start, and one
        // networkSlow.
        assertEquals(2, heard.get("loading").size());
        assertEquals(1, heard.get("networkSlow").size());
        advance(2000);
        // At 8 s the 2000 ms underrun is over, so loading ends a second time.
        assertEquals(2, heard.get("loadEnding").size());
        advance(5000);
        JSONObject error = heard.get("playError").get(0);
        assertEquals(1, error.getInt("code"));
        // -1004 is MediaPlayer.MEDIA_ERROR_IO, the extra code scheduled above, carried in the
        // message.
        assertTrue(error.getString("message").contains("-1004"));
        assertSame(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
