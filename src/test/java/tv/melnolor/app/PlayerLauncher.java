package tv.melnolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's and the calling app's part. It starts the real activity with -Durl,
 * -Dtitle, -Dlive and -Dstart_ms, runs it in real time, presses the keys of -Dkeys (KeyEvent names
 * without KEYCODE_; HOME leaves the screen and comes back, TAP taps the live hint) -Dgap_ms apart,
 * and stops when the activity finishes or after -Dseconds. It prints the diagnostics, any toast and
 * the result. A plain "mvn test" does not run it: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    private ActivityController<NativePlayerActivity> controller;
    private int printedLogs = 0;

    @Test public void launch() {
        Intent intent = new Intent().setClassName("tv.melnolor.app", NativePlayerActivity.class.getName())
            .putExtra(NativePlayerActivity.EXTRA_URL, System.getProperty("url")).putExtra(NativePlayerActivity.EXTRA_TITLE, System.getProperty("title"))
            .putExtra(NativePlayerActivity.EXTRA_LIVE, Boolean.getBoolean("live")).putExtra(NativePlayerActivity.EXTRA_START_MS, Long.getLong("start_ms", 0L));
        long gapMs = Long.getLong("gap_ms", 2000L), end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30L);
        controller = Robolectric.buildActivity(NativePlayerActivity.class, intent).setup();
        for (int i = 0; !controller.get().isFinishing() && i < root().getChildCount(); i++)
            if (root().getChildAt(i) instanceof TextView) System.out.println("shown: " + ((TextView) root().getChildAt(i)).getText());
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isBlank()) continue;
            run(Math.min(end, System.currentTimeMillis() + gapMs));
            if (controller.get().isFinishing() || System.currentTimeMillis() >= end) break;
            System.out.println("key: " + key);
            PlayerView view = (PlayerView) root().getChildAt(0);
            Player player = view.getPlayer();
            if (key.equalsIgnoreCase("HOME")) {
                controller.pause().stop();
                run(System.currentTimeMillis() + gapMs);
                System.out.println("  away: playing=" + player.getPlayWhenReady());
                controller.restart().start().resume();
            } else if (key.equalsIgnoreCase("TAP")) {
                // The live hint is the one text view of the screen that takes a tap.
                for (int i = 0; i < root().getChildCount(); i++) if (root().getChildAt(i) instanceof TextView && root().getChildAt(i).hasOnClickListeners()) root().getChildAt(i).performClick();
            } else {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + key.trim().toUpperCase());
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            if (!controller.get().isFinishing()) System.out.println("  playing=" + player.getPlayWhenReady() + " position_ms=" + player.getCurrentPosition()
                + " controller=" + (view.isControllerFullyVisible() ? "shown" : "hidden"));
        }
        run(end);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(controller.get()).getResultIntent();
        System.out.println(result == null ? "result: none, the screen is still open" : "result: position_ms=" + result.getLongExtra(NativePlayerActivity.RESULT_POSITION_MS, -1)
            + " duration_ms=" + result.getLongExtra(NativePlayerActivity.RESULT_DURATION_MS, -1) + " ended=" + result.getBooleanExtra(NativePlayerActivity.RESULT_ENDED, false)
            + " error=\"" + result.getStringExtra(NativePlayerActivity.RESULT_ERROR) + "\" action=\"" + result.getStringExtra(NativePlayerActivity.RESULT_ACTION) + "\"");
        controller.pause().stop().destroy();
    }

    private ViewGroup root() { return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0); }

    /** Runs the screen in real time until the deadline or the finish, printing each new diagnostics line. */
    private void run(long until) {
        MainLooper.runUntil(() -> {
            for (; printedLogs < ShadowLog.getLogsForTag(PlaybackDiagnostics.TAG).size(); printedLogs++)
                System.out.println("log: " + ShadowLog.getLogsForTag(PlaybackDiagnostics.TAG).get(printedLogs).msg);
            return controller.get().isFinishing();
        }, Math.max(0L, until - System.currentTimeMillis()));
    }
}
