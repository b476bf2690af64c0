package tv.melnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.melnolor.app.MainLooper.runUntil;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.Headers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The jobs of the player screen, each started as the app starts it, against StreamServer. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {
    private StreamServer server;
    private ActivityController<NativePlayerActivity> controller;

    @Before public void setUp() throws Exception { server = new StreamServer(); }

    @After public void tearDown() { close(); server.close(); }

    @Test public void missingOrBlankUrlFinishesAtOnce() {
        for (String url : new String[] {null, "  "}) {
            assertTrue(start(url, "Movie", false, 0).isFinishing());
            assertResult(false, "Missing stream URL", "");
            assertEquals(0L, result().getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, -1));
            assertEquals(0L, result().getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, -1));
        }
    }

    @Test public void titlePlaysFromStartMsToTheEnd() {
        NativePlayerActivity activity = start("/title.mp4", " MelnoLor ", false, 1000);
        assertEquals("Now Playing", titleView().getText().toString());
        assertTrue(runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        assertTrue(player().getCurrentPosition() >= 1000);
        assertTrue(runUntil(activity::isFinishing, 15000));
        assertResult(true, "", "");
        assertEquals(3000L, result().getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, -1));
        assertTrue(result().getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, -1) >= 2900);
    }

    @Test public void backReturnsThePositionSoFar() {
        NativePlayerActivity activity = start("/title.mp4", "Movie", false, 0);
        assertTrue(runUntil(() -> player().getCurrentPosition() > 0, 10000));
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertResult(false, "", "");
        long position = result().getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, -1);
        assertTrue(position > 0 && position < 3000);
        assertEquals(3000L, result().getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, -1));
    }

    @Test public void remoteKeysToggleSeekAndShowTheController() {
        NativePlayerActivity activity = start("/title.mkv", "Movie", false, 0);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // title.mkv is missing, so title.mp4 plays, and the pause holds across that switch.
        assertTrue(runUntil(() -> server.requests.contains("/title.mp4") && player().getPlaybackState() == Player.STATE_READY, 20000));
        assertFalse(player().getPlayWhenReady());
        assertTrue(runUntil(() -> titleView().getVisibility() == View.GONE, 10000));
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, titleView().getVisibility());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().getPlayWhenReady());
        assertTrue(runUntil(() -> player().getCurrentPosition() > 300, 5000));
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0L, player().getCurrentPosition());
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(runUntil(activity::isFinishing, 200));
        assertResult(true, "", "");
    }

    @Test public void liveTvShowsTheHintAndPlaysHlsWithTheLiveBuffer() {
        start("/live/chan.m3u8", "", true, 0);
        assertEquals("Live TV", titleView().getText().toString());
        assertEquals(View.VISIBLE, hintView().getVisibility());
        assertTrue(diagnostics().get(0).startsWith("live_loadcontrol "));
        assertTrue(runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        assertTrue(player().getCurrentManifest() instanceof HlsManifest);
    }

    @Test public void channelKeysAndTheHintLeaveLiveWithAnAction() {
        int[] keys = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_CHANNEL_UP,
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_GUIDE};
        String[] actions = {"channel_up", "channel_down", "channel_list", "channel_up", "channel_down", "channel_list", "search", "guide"};
        for (int i = 0; i < keys.length; i++) {
            start("/live/chan.m3u8", "News", true, 0);
            key(keys[i]);
            assertResult(false, "", actions[i]);
        }
        start("/live/chan.m3u8", "News", true, 0).dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1));
        assertFalse("a held key fires once", controller.get().isFinishing());
        hintView().performClick();
        assertResult(false, "", "channel_list");
        start("/title.mp4", "Movie", false, 0);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertFalse("D-pad on a title stays with the controller", controller.get().isFinishing());
    }

    @Test public void endedLiveReconnectsAfter250MsAndReadyResetsTheCount() {
        start("/live/chan.m3u8", "News", true, 0);
        long ended = at(() -> count("stream_eof_reconnect") == 1, 15000);
        long reconnected = at(() -> count("reason=live_reconnect") == 1, 1000);
        assertEquals(250, reconnected - ended, 30);
        assertTrue(runUntil(() -> count("stream_eof_reconnect") == 2, 20000));
        List<String> lines = diagnostics();
        assertTrue(lines.get(2), lines.get(2).matches("player_retry .* candidate=0 attempt=1 reason=live_reconnect"));
        assertTrue(lines.get(3), lines.get(3).matches("stream_eof_reconnect .* candidate=0 attempt=0 state=ENDED"));
    }

    @Test public void failingLiveBacksOffFromTheFirstCandidateUntilLeft() {
        NativePlayerActivity activity = start("/broken/chan.m3u8", "News", true, 0);
        long failed = at(() -> logged("attempt=1 reason=live_recovery"), 10000);
        assertEquals(Arrays.asList("/broken/chan.m3u8", "/broken/chan.ts", "/broken/chan.m3u"), server.requests);
        assertEquals(750, at(() -> count("reason=live_reconnect") == 1, 2000) - failed, 30);
        failed = at(() -> logged("attempt=2 reason=live_recovery"), 10000);
        assertEquals(1500, at(() -> count("reason=live_reconnect") == 2, 3000) - failed, 30);
        assertTrue(runUntil(() -> logged("attempt=3 reason=live_recovery"), 10000));
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertFalse(result().getStringExtra(NativePlayerActivity.RESULT_ERROR).isEmpty());
        int requests = server.requests.size();
        assertFalse(runUntil(() -> count("reason=live_reconnect") > 2, 3000));
        assertEquals(requests, server.requests.size());
    }

    @Test public void pauseHoldsTheReconnectWhilePlayAndComingBackReconnectAtOnce() {
        start("/live/chan.m3u8", "News", true, 0);
        assertTrue(runUntil(() -> logged("stream_eof_reconnect"), 15000));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(runUntil(() -> logged("reason=live_reconnect"), 600));
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(runUntil(() -> logged("reason=live_reconnect"), 20));
        assertTrue(runUntil(() -> count("stream_eof_reconnect") == 2, 20000));
        controller.pause().stop().restart().start().resume();
        assertTrue(runUntil(() -> count("reason=live_reconnect") == 2, 20));
    }

    @Test public void failedCandidatesFallBackInOrderThenToast() {
        start("/title.mkv", "Movie", false, 1000);
        assertTrue(runUntil(() -> server.requests.contains("/title.mp4") && player().getPlaybackState() == Player.STATE_READY, 20000));
        assertTrue("resumes where the failed candidate stopped", player().getCurrentPosition() >= 1000);
        NativePlayerActivity activity = start("/broken/x.mkv?t=1", "Movie", false, 0);
        PlayerView playerView = (PlayerView) root().getChildAt(0);
        playerView.hideController();
        assertTrue(runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("This stream could not start. Press Back and try another title.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("/broken/x.mkv?t=1", "/broken/x.mp4?t=1", "/broken/x.m3u8?t=1"), server.requests.subList(server.requests.size() - 3, server.requests.size()));
        assertTrue(runUntil(playerView::isControllerFullyVisible, 1000));
        activity.onBackPressed();
        assertFalse(result().getBooleanExtra(NativePlayerActivity.RESULT_ENDED, true));
        assertFalse("the last error comes back", result().getStringExtra(NativePlayerActivity.RESULT_ERROR).isEmpty());
    }

    @Test public void candidateSwapsFollowTheExtensionOnly() {
        String[][] cases = {{"/broken/a.ts", "/broken/a.m3u8"}, {"/broken/b.MP4?x=1", "/broken/b.m3u8?x=1"}, {"/broken/c.avi", "/broken/c.mp4"},
            {"/broken/d.webm", "/broken/d.mp4"}, {"/broken/e.mkv/f"}};
        for (String[] expected : cases) {
            int before = server.requests.size(), toasts = ShadowToast.shownToastCount();
            start(expected[0], "Movie", false, 0);
            assertTrue(runUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
            assertEquals(Arrays.asList(expected), server.requests.subList(before, server.requests.size()));
        }
    }

    @Test public void mediaProxyLinksPlayTheirInnerUrl() {
        String inner = server.url("/title.mp4?token=a&b=c");
        start("http://proxy.invalid/api/media?u=" + Uri.encode(inner), "Movie", false, 0);
        assertTrue(runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        assertEquals("/title.mp4?token=a&b=c", server.requests.get(0));
        assertEquals(inner, NativePlayerActivity.unwrapMediaProxy("https://x.example/app/api/media?u=" + Uri.encode(inner)));
        for (String url : new String[] {null, "", "http://h/media?u=x", "http://h/api/media", "http://h/api/media?u=", "::"})
            assertEquals(url, NativePlayerActivity.unwrapMediaProxy(url));
    }

    @Test public void everyRequestCarriesTheTvHeaders() {
        start("/title.mkv", "Movie", false, 0);
        assertTrue(runUntil(() -> server.requests.contains("/title.mp4"), 20000));
        String origin = server.url("");
        for (Headers headers : server.headers) {
            assertTrue(headers.getFirst("User-Agent").startsWith("Mozilla/5.0 (Linux; Android 12; Onn 4K)"));
            assertEquals("*/*", headers.getFirst("Accept"));
            assertEquals(origin + "/", headers.getFirst("Referer"));
            assertEquals(origin, headers.getFirst("Origin"));
        }
    }

    @Test public void eachFormatReachesItsMediaSourceAndPlays() {
        String[][] cases = {{"/live/chan.m3u8", "application/x-mpegURL"}, {"/dash/title.mpd", "application/dash+xml"},
            {"/live/chan0.ts", "video/mp2t"}, {"/title.mp4", "video/mp4"}, {"/clip.mkv", "video/x-matroska"}};
        for (String[] c : cases) {
            start(c[0], "Movie", false, 0);
            assertEquals(c[1], player().getCurrentMediaItem().localConfiguration.mimeType);
            assertTrue(c[0], runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        }
        start("/dash/title.mpd", "Movie", false, 0);
        assertTrue(runUntil(() -> player().getCurrentManifest() instanceof DashManifest, 10000));
    }

    @Test public void formatDetectionRules() {
        String[][] cases = {{"/hls/a.ts", "application/x-mpegURL"}, {"/timeshift/1/2/a.ts", "application/x-mpegURL"},
            {"/play?f=a.m3u8", "application/x-mpegURL"}, {"/a.TS?x=1", "video/mp2t"}, {"/a.webm", "video/x-matroska"},
            {"/a.mp4.part", null}, {"/a.avi", null}};
        for (String[] c : cases) {
            start(c[0], "Movie", false, 0);
            assertEquals(c[0], c[1], player().getCurrentMediaItem().localConfiguration.mimeType);
        }
    }

    @Test public void leavingPausesComingBackPlaysAndClosingReleases() {
        start("/title.mp4", "Movie", false, 0);
        assertTrue(runUntil(() -> player().getPlaybackState() == Player.STATE_READY, 10000));
        controller.pause().stop();
        assertFalse(player().getPlayWhenReady());
        controller.restart().start().resume();
        assertTrue(player().getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        controller.pause().stop().restart().start().resume();
        assertFalse("a user pause holds", player().getPlayWhenReady());
        ExoPlayer player = (ExoPlayer) player();
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(player.isReleased());
    }

    private NativePlayerActivity start(String path, String title, boolean live, long startMs) {
        close();
        Intent intent = new Intent().setClassName("tv.melnolor.app", NativePlayerActivity.class.getName())
            .putExtra(NativePlayerActivity.EXTRA_TITLE, title).putExtra(NativePlayerActivity.EXTRA_LIVE, live)
            .putExtra(NativePlayerActivity.EXTRA_START_MS, startMs);
        if (path != null) intent.putExtra(NativePlayerActivity.EXTRA_URL, path.startsWith("/") ? server.url(path) : path);
        controller = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        return controller.get();
    }

    private void close() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    private ViewGroup root() { return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0); }

    private Player player() { return ((PlayerView) root().getChildAt(0)).getPlayer(); }

    private TextView titleView() { return (TextView) root().getChildAt(1); }

    private TextView hintView() { return (TextView) root().getChildAt(2); }

    private void key(int keyCode) {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private Intent result() { return shadowOf(controller.get()).getResultIntent(); }

    private void assertResult(boolean ended, String error, String action) {
        assertEquals(ended, result().getBooleanExtra(NativePlayerActivity.RESULT_ENDED, !ended));
        assertEquals(error, result().getStringExtra(NativePlayerActivity.RESULT_ERROR));
        assertEquals(action, result().getStringExtra(NativePlayerActivity.RESULT_ACTION));
    }

    private static List<String> diagnostics() {
        return ShadowLog.getLogsForTag(PlaybackDiagnostics.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static long count(String part) { return diagnostics().stream().filter(line -> line.contains(part)).count(); }

    private static boolean logged(String part) { return count(part) > 0; }

    /** The Android clock when done first holds, to within the 10 ms step of MainLooper. */
    private static long at(java.util.function.BooleanSupplier done, long timeoutMs) {
        assertTrue(runUntil(done, timeoutMs));
        return SystemClock.uptimeMillis();
    }
}
