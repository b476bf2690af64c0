package tv.melnolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.melnolor.app.MainLooper.runUntil;

import android.content.Intent;

import androidx.media3.common.PlaybackException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PlaybackDiagnosticsTest {
    @Test public void failedPlaybackLogsOneLinePerEventWithoutCredentials() throws Exception {
        try (StreamServer server = new StreamServer()) {
            Intent intent = new Intent().setClassName("tv.melnolor.app", NativePlayerActivity.class.getName())
                .putExtra(NativePlayerActivity.EXTRA_URL, server.url("/broken/live/user/secret/123.mkv?password=hidden"));
            ActivityController<NativePlayerActivity> controller = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
            assertTrue(runUntil(() -> lines().size() >= 5, 10000));
            String where = "host=127.0.0.1:" + server.url("").replaceAll(".*:", "") + " stream=123 live=false ";
            List<String> lines = lines();
            assertTrue(lines.get(0), lines.get(0).matches("player_error_startup_media " + where + "candidate=0 attempt=0 code=3\\d{3}"));
            assertEquals("player_retry " + where + "candidate=1 attempt=0 reason=candidate_fallback", lines.get(1));
            for (String line : lines) assertFalse(line, line.contains("secret") || line.contains("user") || line.contains("hidden"));
            controller.pause().stop().destroy();
        }
    }

    @Test public void inspectKeepsHostPortAndStreamIdOnly() {
        PlaybackDiagnostics.StreamRef ref = PlaybackDiagnostics.inspect("http://me:pw@tv.example:8080/live/me/pw/12345.m3u8?token=t");
        assertEquals("tv.example:8080", ref.host);
        assertEquals("12345", ref.streamId);
        ref = PlaybackDiagnostics.inspect("https://tv.example/live/me/pw/");
        assertEquals("tv.example", ref.host);
        assertEquals("", ref.streamId);
        ref = PlaybackDiagnostics.inspect("not a url");
        assertEquals("unknown-host", ref.host);
    }

    @Test public void classifyErrorTellsStartupFromPlaybackAndNetworkFromMedia() {
        assertEquals("player_error_startup_network", PlaybackDiagnostics.classifyError(error(2004), false));
        assertEquals("player_error_playback_network", PlaybackDiagnostics.classifyError(error(2001), true));
        assertEquals("player_error_startup_media", PlaybackDiagnostics.classifyError(error(3001), false));
        assertEquals("player_error_playback_media", PlaybackDiagnostics.classifyError(error(4003), true));
        assertEquals("player_error_playback_other", PlaybackDiagnostics.classifyError(error(1000), true));
        assertEquals("player_error_startup_other", PlaybackDiagnostics.classifyError(null, false));
        assertEquals("2004", PlaybackDiagnostics.errorCode(error(2004)));
        assertEquals("none", PlaybackDiagnostics.errorCode(null));
    }

    private static PlaybackException error(int code) { return new PlaybackException("failed", null, code); }

    private static List<String> lines() {
        return ShadowLog.getLogsForTag(PlaybackDiagnostics.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }
}
