/*
 * Drives NativePlayerActivity under Robolectric against a local StreamServer. Each test launches
 * the screen through start(), runs it in real time with MainLooper.runUntil, and judges the
 * outcome from three sources: the result intent, the player held by the PlayerView, and the
 * PlaybackDiagnostics lines captured by ShadowLog. start() closes any earlier screen first, so one
 * test can launch several screens in turn, and tearDown closes the last one. Timing checks use
 * at(), which returns the Android clock at the moment a log condition first holds, so the gap
 * between two logged events can be compared with an expected delay.
 */
package tv.melnolor.app;

import static android.view.KeyEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.melnolor.app.MainLooper.runUntil;
import static tv.melnolor.app.NativePlayerActivity.*;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** The jobs of the player screen, each started as the app starts it, against StreamServer. */
@RunWith(RobolectricTestRunner.class)
public class NativePlayerActivityTest {
    /**
     * Shared by every launch in a test, so its request list grows across launches; tests take a
     * size before a launch or a subList to look at one launch alone.
     */
    private final StreamServer server = new StreamServer();
    /**
     * The screen currently running, or null before the first start() and after close().
     */
    private ActivityController<NativePlayerActivity> controller;

    @After public void tearDown() { close(); server.close(); }

    /**
     * A null path leaves EXTRA_URL out entirely, while "  " is passed as given because it does not
     * start with '/'. Both must finish during setup with ended false, this error, and zero
     * position and duration.
     */
    @Test public void missingOrBlankUrlFinishesAtOnce() {
        for (String url : new String[] {null, "  "}) {
            assertTrue(start(url).isFinishing());
            assertResult(false, "Missing stream URL", "");
            assertEquals(asList(0L, 0L), asList(extra(RESULT_POSITION_MS), extra(RESULT_DURATION_MS)));
        }
    }

    /**
     * The stub clip is 3000 ms long, so finishing with ended true and a position of at least 3000
     * shows that playback ran from 1000 ms to the end. The label reads "Now Playing" whatever the
     * title.
     */
    @Test public void titlePlaysFromStartMsToTheEnd() {
        start("/title.mp4", " MelnoLor ", false, 1000);
        assertEquals("Now Playing", text(1));
        assertTrue(runUntil(this::ready, 10000));
        assertTrue(player().getCurrentPosition() >= 1000);
        assertTrue(runUntil(controller.get()::isFinishing, 15000));
        assertResult(true, "", "");
        assertTrue(extra(RESULT_POSITION_MS) >= 3000);
        assertEquals(3000L, extra(RESULT_DURATION_MS));
    }

    /**
     * Back is pressed once the position passes 500 ms, so the reported position must lie strictly
     * between 500 and the full 3000.
     */
    @Test public void backReturnsThePositionSoFar() {
        start("/title.mp4");
        assertTrue(runUntil(() -> player().getCurrentPosition() > 500, 10000));
        key(KEYCODE_BACK);
        assertResult(false, "", "");
        assertTrue(extra(RESULT_POSITION_MS) > 500 && extra(RESULT_POSITION_MS) < 3000);
        assertEquals(3000L, extra(RESULT_DURATION_MS));
    }

    /**
     * Play/pause is pressed before anything is ready, so the wait below checks that the pause
     * survives the switch from the missing candidate to title.mp4.
     */
    @Test public void remoteKeysToggleSeekAndShowTheController() {
        start("/title.mkv");
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        // title.mkv is missing, so title.mp4 plays, and the pause holds across that switch.
        assertTrue(runUntil(() -> server.requests.contains("/title.mp4") && ready(), 20000));
        assertFalse(player().getPlayWhenReady());
        // View 1 is the title label, which must hide by itself within 10 s of the Android clock;
        // ENTER must show it again at once.
        assertTrue(runUntil(() -> view(1).getVisibility() == View.GONE, 10000));
        key(KEYCODE_ENTER);
        assertEquals(View.VISIBLE, view(1).getVisibility());
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(runUntil(() -> player().getCurrentPosition() > 300, 5000));
        key(KEYCODE_MEDIA_REWIND);
        // Rewind from just over 300 ms lands on 0. Fast forward from there must reach the 3000 ms
        // end within 1000 ms and finish with ended true.
        assertEquals(0L, player().getCurrentPosition());
        key(KEYCODE_MEDIA_FAST_FORWARD);
        assertTrue(runUntil(controller.get()::isFinishing, 1000));
        assertTrue(result().getBooleanExtra(RESULT_ENDED, false));
    }

    /**
     * The live_loadcontrol line must come first, before any error or retry line, which shows the
     * live buffer is chosen at startup.
     */
    @Test public void liveTvShowsTheHintAndPlaysHlsWithTheLiveBuffer() {
        start("/live/chan.m3u8", "", true, 0);
        assertEquals("Live TV", text(1));
        assertTrue(text(2).contains("Channels"));
        assertTrue(diagnostics().get(0).startsWith("live_loadcontrol "));
        assertTrue(runUntil(this::ready, 10000));
    }

    /**
     * keys[i] pairs with actions[i]. Each key gets a fresh live screen, because every one of them
     * finishes it.
     */
    @Test public void channelKeysAndTheHintLeaveLiveWithAnAction() {
        int[] keys = {KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_CHANNEL_UP, KEYCODE_CHANNEL_DOWN, KEYCODE_MENU, KEYCODE_SEARCH, KEYCODE_GUIDE};
        String[] actions = {"channel_up", "channel_down", "channel_list", "channel_up", "channel_down", "channel_list", "search", "guide"};
        for (int i = 0; i < keys.length; i++) {
            start("/live/chan.m3u8", "News", true, 0);
            key(keys[i]);
            assertResult(false, "", actions[i]);
        }
        // The last constructor argument is a repeat count of 1. A repeated key-down must not
        // leave, so only the first press of a held key counts.
        start("/live/chan.m3u8", "News", true, 0).dispatchKeyEvent(new KeyEvent(0, 0, ACTION_DOWN, KEYCODE_DPAD_UP, 1));
        assertFalse(controller.get().isFinishing());
        // Tapping the hint (view 2) gives the same channel_list action as LEFT or MENU.
        view(2).performClick();
        assertEquals("channel_list", result().getStringExtra(RESULT_ACTION));
        // On a title that is not live, the same key must not finish the screen.
        start("/title.mp4");
        key(KEYCODE_DPAD_UP);
        assertFalse(controller.get().isFinishing());
    }

    /**
     * chan.m3u8 ends on its own. The reconnect must be logged 250 ms after the end, plus or minus
     * 30.
     */
    @Test public void endedLiveReconnectsAfter250MsAndReadyResetsTheCount() {
        start("/live/chan.m3u8", "News", true, 0);
        long ended = at(() -> count("stream_eof_reconnect") == 1, 15000);
        assertEquals(250, at(() -> count("reason=live_reconnect") == 1, 1000) - ended, 30);
        assertTrue(runUntil(() -> count("stream_eof_reconnect") == 2, 20000));
        // Only the first reconnect carries attempt=1. The second end is logged at attempt=0
        // because reaching READY in between reset the count.
        assertEquals(1, count("candidate=0 attempt=1 reason=live_reconnect"));
        assertEquals("READY resets the count", 2, count("candidate=0 attempt=0 state=ENDED"));
    }

    /**
     * Every path under /broken/ answers "not media", so all three candidates fail before each
     * recovery. The backoff then grows from 750 ms to 1500 ms.
     */
    @Test public void failingLiveBacksOffFromTheFirstCandidateUntilLeft() {
        start("/broken/chan.m3u8", "News", true, 0);
        long failed = at(() -> count("attempt=1 reason=live_recovery") == 1, 10000);
        // The first round tries, in order, .m3u8, then .ts, then .m3u.
        assertEquals(asList("/broken/chan.m3u8", "/broken/chan.ts", "/broken/chan.m3u"), server.requests);
        assertEquals(750, at(() -> count("reason=live_reconnect") == 1, 2000) - failed, 30);
        failed = at(() -> count("attempt=2 reason=live_recovery") == 1, 10000);
        assertEquals(1500, at(() -> count("reason=live_reconnect") == 2, 3000) - failed, 30);
        assertTrue(runUntil(() -> count("attempt=3 reason=live_recovery") == 1, 10000));
        key(KEYCODE_BACK);
        assertFalse(result().getStringExtra(RESULT_ERROR).isEmpty());
        // Once Back is taken, no further reconnect may be logged and no further request may arrive
        // for 3 s.
        int requests = server.requests.size();
        assertFalse(runUntil(() -> count("reason=live_reconnect") > 2, 3000));
        assertEquals(requests, server.requests.size());
    }

    /**
     * 600 ms is well past the 250 ms reconnect delay, so while paused the reconnect must be held
     * rather than late. The 20 ms windows allow two MainLooper steps, which means "at once".
     */
    @Test public void pauseHoldsTheReconnectWhilePlayAndComingBackReconnectAtOnce() {
        start("/live/chan.m3u8", "News", true, 0);
        assertTrue(runUntil(() -> count("stream_eof_reconnect") == 1, 15000));
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(runUntil(() -> count("reason=live_reconnect") == 1, 600));
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(runUntil(() -> count("reason=live_reconnect") == 1, 20));
        assertTrue(runUntil(() -> count("stream_eof_reconnect") == 2, 20000));
        // Leaving and coming back while live must also reconnect at once, the same as pressing
        // play.
        controller.pause().stop().restart().start().resume();
        assertTrue(runUntil(() -> count("reason=live_reconnect") == 2, 20));
    }

    /**
     * title.mkv is missing (404), so title.mp4 plays, and it keeps the 1000 ms start position.
     */
    @Test public void failedCandidatesFallBackInOrderThenToast() {
        start("/title.mkv", "Movie", false, 1000);
        assertTrue(runUntil(() -> server.requests.contains("/title.mp4") && ready(), 20000));
        assertTrue(player().getCurrentPosition() >= 1000);
        // Each row gives the first URL, followed by the exact requests expected before the toast.
        // .ts falls back to .m3u8, .avi and .webm to .mp4, a last segment with no extension gets
        // no fallback, and a query is kept on every candidate.
        String[][] cases = {{"/broken/a.ts", "/broken/a.m3u8"}, {"/broken/c.avi", "/broken/c.mp4"}, {"/broken/d.webm", "/broken/d.mp4"},
            {"/broken/e.mkv/f"}, {"/broken/x.mkv?t=1", "/broken/x.mp4?t=1", "/broken/x.m3u8?t=1"}};
        for (String[] expected : cases) {
            int before = server.requests.size();
            start(expected[0]);
            ((PlayerView) view(0)).hideController();
            // The controller is hidden first, so this wait proves that the failure shows it again
            // along with the toast.
            assertTrue(runUntil(() -> ShadowToast.getLatestToast() != null && ((PlayerView) view(0)).isControllerFullyVisible(), 10000));
            assertEquals("This stream could not start. Press Back and try another title.", ShadowToast.getTextOfLatestToast());
            assertEquals(asList(expected), server.requests.subList(before, server.requests.size()));
            ShadowToast.reset();
        }
        // Back after the final failed launch must report ended false and a non-empty error.
        controller.get().onBackPressed();
        assertFalse(result().getBooleanExtra(RESULT_ENDED, true));
        assertFalse(result().getStringExtra(RESULT_ERROR).isEmpty());
    }

    @Test public void mediaProxyLinksPlayTheirInnerUrl() {
        String inner = server.url("/title.mp4?token=a&b=c");
        // proxy.invalid never resolves, so playback can only succeed if the inner u URL is
        // requested, with its query intact.
        start("http://proxy.invalid/api/media?u=" + Uri.encode(inner));
        assertTrue(runUntil(this::ready, 10000));
        assertEquals("/title.mp4?token=a&b=c", server.requests.get(0));
        assertEquals(inner, unwrapMediaProxy("https://x.example/app/api/media?u=" + Uri.encode(inner)));
        // None of these is an api/media link with a non-empty u, so each one, null and "::"
        // included, comes back unchanged.
        for (String url : new String[] {null, "", "http://h/media?u=x", "http://h/api/media", "http://h/api/media?u=", "::"})
            assertEquals(url, unwrapMediaProxy(url));
    }

    @Test public void everyRequestCarriesTheTvHeaders() {
        start("/title.mkv");
        assertTrue(runUntil(() -> server.requests.contains("/title.mp4"), 20000));
        // This covers every recorded request, the 404 for title.mkv included. Referer is the
        // server root with its slash; Origin is the same without it.
        for (com.sun.net.httpserver.Headers headers : server.headers) {
            assertTrue(headers.getFirst("User-Agent").startsWith("Mozilla/5.0 (Linux; Android 12; Onn 4K)"));
            assertEquals("*/*", headers.getFirst("Accept"));
            assertEquals(server.url("/"), headers.getFirst("Referer"));
            assertEquals(server.url(""), headers.getFirst("Origin"));
        }
    }

    @Test public void eachFormatReachesItsMediaSource() {
        String hls = "application/x-mpegURL", ts = "video/mp2t", mkv = "video/x-matroska";
        // Each row holds the path, the expected media item type (null when none is set) and the
        // simple name of the expected manifest class, where "" means no manifest. A .ts file under
        // /hls/ or /timeshift/ counts as HLS, ".TS?x=1" matches without regard to case or query,
        // and .webm counts as Matroska.
        String[][] cases = {{"/live/chan.m3u8", hls, "HlsManifest"}, {"/dash/title.mpd", "application/dash+xml", "DashManifest"},
            {"/live/chan0.ts", ts, ""}, {"/title.mp4", "video/mp4", ""}, {"/clip.mkv", mkv, ""}, {"/hls/a.ts", hls, null},
            {"/timeshift/1/a.ts", hls, null}, {"/play?f=a.m3u8", hls, null}, {"/a.TS?x=1", ts, null}, {"/a.webm", mkv, null}, {"/a.mp4.part", null, null}};
        for (String[] c : cases) {
            start(c[0]);
            assertEquals(c[0], c[1], player().getCurrentMediaItem().localConfiguration.mimeType);
            // A null third entry marks a path the server has no file for, so only the chosen type
            // can be checked.
            if (c[2] == null) continue; // a missing file: its type alone
            assertTrue(c[0], runUntil(this::ready, 10000));
            Object manifest = player().getCurrentManifest();
            assertEquals(c[2], manifest == null ? "" : manifest.getClass().getSimpleName());
        }
    }

    /**
     * Leaving pauses playback, and coming back resumes only if the user had not paused. Once the
     * user pauses, returning keeps it paused.
     */
    @Test public void leavingPausesComingBackPlaysAndClosingReleases() {
        start("/title.mp4");
        assertTrue(runUntil(this::ready, 10000));
        controller.pause().stop();
        assertFalse(player().getPlayWhenReady());
        controller.restart().start().resume();
        assertTrue(player().getPlayWhenReady());
        key(KEYCODE_MEDIA_PLAY_PAUSE);
        controller.pause().stop().restart().start().resume();
        assertFalse(player().getPlayWhenReady());
        ExoPlayer player = (ExoPlayer) player();
        close();
        assertTrue(player.isReleased());
        // While away, recovery still runs and logs attempt 1, but for 1500 ms, longer than the 750
        // ms first backoff, no reconnect may happen and nothing may play.
        start("/broken/chan.m3u8", "News", true, 0);
        controller.pause().stop();
        assertTrue(runUntil(() -> count("attempt=1 reason=live_recovery") == 1, 10000));
        assertFalse("nothing plays while away", runUntil(() -> player().getPlayWhenReady() || count("reason=live_reconnect") > 0, 1500));
        controller.restart().start().resume();
        assertTrue(runUntil(() -> count("reason=live_reconnect") == 1, 20));
        assertTrue(player().getPlayWhenReady());
    }

    @Test public void diagnosticsLogEachEventClassifiedWithoutCredentials() {
        // "not media" fails parsing, so the first line is a startup media error with a 3xxx code.
        // The path segments and query must not appear in any line.
        start("/broken/live/user/secret/123.mkv?password=hidden");
        assertTrue(runUntil(() -> diagnostics().size() >= 5, 10000));
        String where = " host=" + Uri.parse(server.url("")).getAuthority() + " stream=123 live=false ";
        assertTrue(diagnostics().get(0).matches("player_error_startup_media" + where + "candidate=0 attempt=0 code=3\\d{3}"));
        assertEquals("player_retry" + where + "candidate=1 attempt=0 reason=candidate_fallback", diagnostics().get(1));
        for (String line : diagnostics()) assertFalse(line, line.matches(".*(secret|user|hidden).*"));
        // The me:pw user info is dropped, the :8080 port is kept, and 12345.m3u8 loses its
        // extension.
        PlaybackDiagnostics.StreamRef ref = PlaybackDiagnostics.inspect("http://me:pw@tv.example:8080/live/me/pw/12345.m3u8?token=t");
        assertEquals("tv.example:8080 12345", ref.host + " " + ref.streamId);
        // A trailing slash leaves an empty stream id, so the text ends in a space.
        ref = PlaybackDiagnostics.inspect("https://tv.example/live/me/pw/");
        assertEquals("tv.example ", ref.host + " " + ref.streamId);
        assertEquals("unknown-host", PlaybackDiagnostics.inspect("not a url").host);
        // The flag i % 2 == 1 makes 2004 and 4003 startup errors and 3001 and 1000 playback
        // errors. 1000 falls outside 2000 to 4999, so it is "other".
        int[] codes = {2004, 3001, 4003, 1000};
        String[] names = {"startup_network", "playback_media", "startup_media", "playback_other"};
        for (int i = 0; i < codes.length; i++)
            assertEquals("player_error_" + names[i], PlaybackDiagnostics.classifyError(new PlaybackException("x", null, codes[i]), i % 2 == 1));
        assertEquals("player_error_startup_other", PlaybackDiagnostics.classifyError(null, false));
        assertEquals("2004 none", PlaybackDiagnostics.errorCode(new PlaybackException("x", null, 2004)) + " " + PlaybackDiagnostics.errorCode(null));
    }

    private NativePlayerActivity start(String path) { return start(path, "Movie", false, 0); }

    /**
     * Paths starting with "/" are turned into server URLs; any other value, such as a full URL or
     * a blank, is passed as given. setup() runs the screen through create, start and resume.
     */
    private NativePlayerActivity start(String path, String title, boolean live, long startMs) {
        close();
        Intent intent = new Intent().setClassName("tv.melnolor.app", NativePlayerActivity.class.getName())
            .putExtra(EXTRA_TITLE, title).putExtra(EXTRA_LIVE, live).putExtra(EXTRA_START_MS, startMs);
        if (path != null) intent.putExtra(EXTRA_URL, path.startsWith("/") ? server.url(path) : path);
        controller = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * This may be called with no screen. It steps through pause, stop and destroy in lifecycle
     * order, so the screen is taken down as the system would.
     */
    private void close() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /**
     * The content view's first child is the screen root. As the tests use it, child 0 is the
     * PlayerView, 1 the title label and 2 the live hint.
     */
    private View view(int index) { return ((ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index); }

    private String text(int index) { return ((TextView) view(index)).getText().toString(); }

    private Player player() { return ((PlayerView) view(0)).getPlayer(); }

    private boolean ready() { return player().getPlaybackState() == Player.STATE_READY; }

    /**
     * Each key is sent as a down event followed by an up event, as a remote sends it.
     */
    private void key(int keyCode) {
        controller.get().dispatchKeyEvent(new KeyEvent(ACTION_DOWN, keyCode));
        controller.get().dispatchKeyEvent(new KeyEvent(ACTION_UP, keyCode));
    }

    private Intent result() { return shadowOf(controller.get()).getResultIntent(); }

    private void assertResult(boolean ended, String error, String action) {
        assertTrue(controller.get().isFinishing());
        // The ended default is the opposite of the expected value, so a missing extra fails. A
        // missing error or action reads null, which never equals "".
        assertEquals(asList(ended, error, action), asList(result().getBooleanExtra(RESULT_ENDED, !ended), result().getStringExtra(RESULT_ERROR), result().getStringExtra(RESULT_ACTION)));
    }

    /**
     * Returns -1 when the extra is missing, so equality checks against 0 or 3000 fail.
     */
    private long extra(String name) { return result().getLongExtra(name, -1); }

    private static List<String> diagnostics() {
        return ShadowLog.getLogsForTag(PlaybackDiagnostics.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static long count(String part) { return diagnostics().stream().filter(line -> line.contains(part)).count(); }

    /** The Android clock when done first holds, to within one step of MainLooper. */
    private static long at(BooleanSupplier done, long timeoutMs) {
        assertTrue(runUntil(done, timeoutMs));
        // The clock is read after the loop returns, so the value can be up to one step late; the
        // callers allow 30 ms of slack for this.
        return SystemClock.uptimeMillis();
    }
}
