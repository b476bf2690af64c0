/*
 * Runs a full-screen media player for one stream URL and returns the outcome to the caller as an
 * activity result. onCreate reads the extras, expands the URL into an ordered list of candidate
 * URLs (the proxy-unwrapped original first, then extension-swapped variants), builds the views and
 * an ExoPlayer, and starts candidate 0. A player error moves on to the next candidate. Once
 * candidates run out, live streams retry from candidate 0 through a single pending Handler
 * callback, while on-demand streams show a toast. Key presses, the player listener and lifecycle
 * callbacks share the pause, stop and recovery flags. Each call to finish() goes through
 * finishWithResult, which writes the position, duration, ended, error and action extras once.
 */
package tv.melnolor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class NativePlayerActivity extends Activity {
    /**
     * Intent extras read in onCreate. A missing or blank URL ends the screen at once with an error
     * result, and a negative start offset is clamped to 0.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_START_MS = "start_ms";

    /**
     * Result extras set on every finishWithResult call. Duration is 0 when unknown, and error and
     * action are empty strings rather than null.
     */
    public static final String RESULT_POSITION_MS = "position_ms";
    public static final String RESULT_DURATION_MS = "duration_ms";
    public static final String RESULT_ENDED = "ended";
    public static final String RESULT_ERROR = "error";
    /** "" | "channel_up" | "channel_down" | "search" | "guide" | "channel_list" */
    public static final String RESULT_ACTION = "action";

    /**
     * Fixed browser-style user agent, sent by every HTTP data source this factory creates.
     */
    private static final String TV_UA = "Mozilla/5.0 (Linux; Android 12; Onn 4K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    private ExoPlayer player;
    private PlayerView playerView;
    private TextView titleView;
    private TextView liveHintView;
    private DefaultHttpDataSource.Factory httpDataSourceFactory;

    /**
     * Ordered, duplicate-free stream URLs to try. candidateIndex is the one currently loaded, and
     * recoveryCandidateIndex is the one the pending live retry will load.
     */
    private final List<String> candidates = new ArrayList<>();
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    private int candidateIndex = 0;
    private int recoveryCandidateIndex = 0;
    /**
     * Counts consecutive live failures and end-of-stream events. It is reset to 0 on STATE_READY
     * and sets the retry backoff in onPlayerError.
     */
    private int liveRecoveryAttempts = 0;
    private boolean live = false;
    private boolean controllerVisible = true;
    /**
     * True while a live retry is pending, including one held by onStop that has not yet been
     * posted to the Handler.
     */
    private boolean liveRecoveryScheduled = false;
    /**
     * Changed only by togglePlayback. It blocks auto-play and live retries, so a user pause
     * survives candidate switches and onResume.
     */
    private boolean userPaused = false;
    /**
     * True between onStop and onResume. playCandidate and scheduleLiveRecovery check it, so
     * nothing starts playing while the screen is stopped.
     */
    private boolean stopped = false;
    private long requestedStartMs = 0L;
    /**
     * Makes finishWithResult one-shot, and blocks further live retries once a result has been set.
     */
    private boolean returningResult = false;
    /**
     * False after each candidate load until that candidate first reaches READY. It separates
     * initial loading from later rebuffers, both for diagnostics and for error classification.
     */
    private boolean hadFirstReady = false;
    /**
     * Message of the most recent player error, cleared on READY. It is passed back as the error
     * extra on every exit.
     */
    private String lastError = "";
    private String diagHost = "unknown-host";
    private String diagStreamId = "";

    /**
     * Runs the pending live retry on the main looper. It re-checks every condition, because state
     * can change between scheduling and firing, and clamps the stored index: with 3 candidates a
     * stored 5 becomes 2. playCandidate then cancels any retry queued meanwhile.
     */
    private final Runnable liveRecoveryRunnable = new Runnable() {
        @Override public void run() {
            liveRecoveryScheduled = false;
            if (!live || returningResult || userPaused || player == null || candidates.isEmpty() || isFinishing()) return;
            int index = Math.max(0, Math.min(recoveryCandidateIndex, candidates.size() - 1));
            PlaybackDiagnostics.event("player_retry", diagHost, diagStreamId, true, index, liveRecoveryAttempts, "reason=live_reconnect");
            playCandidate(index, 0L);
        }
    };

    /**
     * Order matters here. The window flags are set first, the candidates are built before the
     * views, and the view is built before the player, because buildPlayer attaches the player to
     * playerView.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();

        Intent intent = getIntent();
        String url = intent == null ? null : intent.getStringExtra(EXTRA_URL);
        String title = intent == null ? null : intent.getStringExtra(EXTRA_TITLE);
        live = intent != null && intent.getBooleanExtra(EXTRA_LIVE, false);
        requestedStartMs = intent == null ? 0L : Math.max(0L, intent.getLongExtra(EXTRA_START_MS, 0L));
        // Returns before the player is built, so later lifecycle methods see player == null and
        // skip their playback work.
        if (url == null || url.trim().isEmpty()) { finishWithResult(false, "Missing stream URL"); return; }
        candidates.addAll(buildCandidates(url.trim()));
        buildView(title);
        buildPlayer();
        playCandidate(0, requestedStartMs);
    }

    /**
     * Builds the layout in code: a full-screen PlayerView, a translucent title label at top-left
     * and, for live streams only, a clickable hint at top-right. Both labels follow the
     * controller's visibility.
     */
    private void buildView(String title) {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this); playerView.setBackgroundColor(Color.BLACK);
        playerView.setUseController(true); playerView.setControllerAutoShow(false); playerView.setControllerHideOnTouch(true);
        playerView.setControllerShowTimeoutMs(2500); playerView.setKeepScreenOn(true); playerView.setFocusable(true); playerView.setFocusableInTouchMode(true);
        root.addView(playerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        String label = title == null ? "" : title.trim();
        // An empty title, or one equal (ignoring case) to the literal checked here, is replaced by
        // a generic label chosen by mode.
        if (label.isEmpty() || "MelnoLor".equalsIgnoreCase(label)) label = live ? "Live TV" : "Now Playing";
        titleView = new TextView(this); titleView.setText(label); titleView.setTextColor(Color.WHITE); titleView.setTextSize(16f);
        titleView.setSingleLine(true); titleView.setGravity(Gravity.CENTER_VERTICAL); titleView.setPadding(dp(14), dp(8), dp(14), dp(8));
        titleView.setBackgroundColor(Color.argb(130, 0, 0, 0)); titleView.setFocusable(false);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        titleParams.leftMargin = dp(28); titleParams.topMargin = dp(22); root.addView(titleView, titleParams);
        if (live) {
            liveHintView = new TextView(this); liveHintView.setText("← Channels    ↑ / ↓ Change channel");
            liveHintView.setContentDescription("Channels. Press left for channel list. Press up or down to change channel.");
            liveHintView.setTextColor(Color.WHITE); liveHintView.setTextSize(14f); liveHintView.setSingleLine(true);
            liveHintView.setGravity(Gravity.CENTER_VERTICAL); liveHintView.setPadding(dp(14), dp(8), dp(14), dp(8));
            liveHintView.setBackgroundColor(Color.argb(130, 0, 0, 0)); liveHintView.setFocusable(false);
            liveHintView.setClickable(true);
            liveHintView.setOnClickListener(new View.OnClickListener() {
                // Clicking the hint exits with the channel_list action, the same result as Menu or
                // D-pad left.
                @Override public void onClick(View v) { finishWithResult(false, lastError, "channel_list"); }
            });
            FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            hintParams.rightMargin = dp(28); hintParams.topMargin = dp(22); root.addView(liveHintView, hintParams);
        }
        // Keeps controllerVisible in step with the controller, so the center and Enter keys in
        // dispatchKeyEvent know whether to reveal it.
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override public void onVisibilityChanged(int visibility) {
                controllerVisible = visibility == View.VISIBLE;
                if (titleView != null) titleView.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
                if (liveHintView != null) liveHintView.setVisibility(controllerVisible ? View.VISIBLE : View.GONE);
            }
        });
        // Showing the controller at start also shows the labels, which matches controllerVisible's
        // initial value of true.
        setContentView(root); playerView.showController(); playerView.requestFocus();
    }

    /**
     * Creates the HTTP data source factory that applyDirectHeaders later changes, then builds the
     * player, and installs a listener that drives rebuffer diagnostics, end handling and error
     * fallback.
     */
    private void buildPlayer() {
        // Cross-protocol redirects are allowed, so a redirect between http and https still loads.
        // Connect and read time out after 15 s and 25 s.
        httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(TV_UA).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(25000);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(httpDataSourceFactory)).setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(30000);
        if (live) {
            // Live buffer: start after 3s, resume after 5s of rebuffering, keep up to 50s.
            DefaultLoadControl liveLoadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50000, 50000, 3000, 5000)
                .build();
            builder.setLoadControl(liveLoadControl);
            // Passes the same four buffer values as text; keep them in step with the builder
            // above.
            PlaybackDiagnostics.event("live_loadcontrol", diagHost, diagStreamId, true, 0, 0,
                "start_ms=3000", "rebuffer_ms=5000", "min_ms=50000", "max_ms=50000");
        }
        player = builder.build(); player.setWakeMode(C.WAKE_MODE_NETWORK); playerView.setPlayer(player);
        player.setPlayWhenReady(true);
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Reports a rebuffer only after the current candidate's first READY, and only
                // while playback is wanted and not user-paused. Initial loading is not reported.
                if (state == Player.STATE_BUFFERING && hadFirstReady && !userPaused
                        && player != null && player.getPlayWhenReady()) {
                    PlaybackDiagnostics.event("player_rebuffer", diagHost, diagStreamId, live, candidateIndex,
                            liveRecoveryAttempts, "state=BUFFERING");
                }
                // READY clears the error and the attempt counter, so the backoff for the next
                // failure starts again from 750 ms.
                if (state == Player.STATE_READY) { lastError = ""; liveRecoveryAttempts = 0; hadFirstReady = true; }
                else if (state == Player.STATE_ENDED) {
                    // A live stream that ends is treated as a dropped connection, and the same
                    // candidate is reloaded after 250 ms. An on-demand stream that ends returns
                    // ended=true to the caller.
                    if (live) {
                        PlaybackDiagnostics.event("stream_eof_reconnect", diagHost, diagStreamId, true, candidateIndex,
                            liveRecoveryAttempts, "state=ENDED");
                        liveRecoveryAttempts += 1; scheduleLiveRecovery(250L, candidateIndex);
                    } else finishWithResult(true, "");
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                lastError = error != null && error.getMessage() != null ? error.getMessage() : "Playback failed";
                PlaybackDiagnostics.event(PlaybackDiagnostics.classifyError(error, hadFirstReady),
                    diagHost, diagStreamId, live, candidateIndex, liveRecoveryAttempts, "code=" + PlaybackDiagnostics.errorCode(error));
                // The position is read before switching, so an on-demand fallback resumes where it
                // failed. Live playback always restarts with 0.
                long resumeMs = player == null ? requestedStartMs : Math.max(0L, player.getCurrentPosition());
                // Candidates are tried in order, once each. With 3 candidates, an error on index 1
                // loads index 2, and an error on index 2 falls through to the code below.
                if (candidateIndex + 1 < candidates.size()) {
                    PlaybackDiagnostics.event("player_retry", diagHost, diagStreamId, live, candidateIndex + 1,
                        liveRecoveryAttempts, "reason=candidate_fallback");
                    playCandidate(candidateIndex + 1, live ? 0L : resumeMs); return;
                }
                if (live) {
                    liveRecoveryAttempts += 1;
                    PlaybackDiagnostics.event("player_retry", diagHost, diagStreamId, true, 0, liveRecoveryAttempts,
                        "reason=live_recovery");
                    // The backoff grows by 750 ms per attempt and is capped at 10 s. Attempt 1
                    // waits 750 ms, attempt 4 waits 3000 ms, and attempts 14 and later wait 10000
                    // ms.
                    long delay = Math.min(10000L, 750L * Math.max(1, liveRecoveryAttempts));
                    // Live recovery restarts from candidate 0, not from the last candidate tried.
                    scheduleLiveRecovery(delay, 0);
                } else {
                    // An on-demand failure leaves the screen open with the controller shown. The
                    // user leaves with Back, which returns lastError.
                    Toast.makeText(NativePlayerActivity.this, "This stream could not start. Press Back and try another title.", Toast.LENGTH_LONG).show();
                    if (playerView != null) playerView.showController();
                }
            }
        });
    }

    /**
     * The parameter shadows the candidateIndex field. Its clamped value is stored for the runnable
     * to read when it fires.
     */
    private void scheduleLiveRecovery(long delayMs, int candidateIndex) {
        if (!live || returningResult || userPaused || player == null || candidates.isEmpty()) return;
        recoveryCandidateIndex = Math.max(0, Math.min(candidateIndex, candidates.size() - 1));
        // Only one recovery is ever pending. A later schedule replaces an earlier one, including
        // its candidate index. While the screen is stopped it stays pending until onResume.
        recoveryHandler.removeCallbacks(liveRecoveryRunnable); liveRecoveryScheduled = true;
        if (!stopped) recoveryHandler.postDelayed(liveRecoveryRunnable, Math.max(0L, delayMs));
    }

    private void cancelLiveRecovery() { liveRecoveryScheduled = false; recoveryHandler.removeCallbacks(liveRecoveryRunnable); }

    /**
     * Loads one candidate. It cancels any pending retry, resets hadFirstReady, refreshes the
     * diagnostics host and id, and sets per-host headers on the shared factory before building the
     * media item with an optional MIME hint. An out-of-range index is ignored.
     */
    private void playCandidate(int index, long startMs) {
        if (player == null || index < 0 || index >= candidates.size()) return;
        cancelLiveRecovery();
        candidateIndex = index;
        hadFirstReady = false;
        // Unwrapping again leaves an already-unwrapped candidate unchanged, unless the inner URL
        // is itself a proxy URL.
        String url = unwrapMediaProxy(candidates.get(index));
        PlaybackDiagnostics.StreamRef ref = PlaybackDiagnostics.inspect(url);
        diagHost = ref.host; diagStreamId = ref.streamId;
        // The headers come from this candidate's host and replace those set for the previous
        // candidate.
        applyDirectHeaders(url);
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        String mime = detectMime(url);
        if (mime != null) item.setMimeType(mime);
        // Stopping and clearing first drops the old item and its error state before the new item
        // is prepared.
        player.stop(); player.clearMediaItems(); player.setMediaItem(item.build());
        // Live playback ignores the start offset. On-demand playback seeks before prepare, so
        // loading begins at that position.
        if (!live && startMs > 0L) player.seekTo(startMs);
        // A user pause survives the switch to another candidate, and a stopped screen stays paused.
        player.prepare(); if (!userPaused && !stopped) player.play();
        // The accessibility description changes only for alternates; a later load of index 0 keeps
        // the last alternate's text.
        if (titleView != null && candidates.size() > 1 && index > 0)
            titleView.setContentDescription("Alternate stream " + (index + 1));
    }

    /**
     * The unwrapped original always comes first. alternateInnerUrls adds it again, and addUnique
     * drops the repeat.
     */
    private static List<String> buildCandidates(String url) {
        ArrayList<String> out = new ArrayList<>();
        String unwrapped = unwrapMediaProxy(url);
        addUnique(out, unwrapped);
        for (String c : alternateInnerUrls(unwrapped)) addUnique(out, c);
        return out;
    }

    /** Resolve media-proxy wrappers (/api/media?u=...) to the inner stream URL. */
    static String unwrapMediaProxy(String url) {
        if (url == null || url.isEmpty()) return url;
        try {
            Uri u = Uri.parse(url);
            String path = u.getPath();
            // Any path containing /api/media counts, wherever it sits. The decoded value of the u
            // parameter is returned, and a missing or empty u leaves the URL as given.
            if (path == null || !path.contains("/api/media")) return url;
            String inner = u.getQueryParameter("u");
            if (inner != null && !inner.isEmpty()) return inner;
        } catch (Exception ignored) { }
        return url;
    }

    /** Send Accept plus Referer / Origin headers derived from the stream URL. */
    private void applyDirectHeaders(String url) {
        if (httpDataSourceFactory == null) return;
        Map<String, String> props = new HashMap<>();
        props.put("Accept", "*/*");
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme != null && host != null && !host.isEmpty()) {
                String origin = scheme + "://" + host;
                int port = u.getPort();
                if (port != -1) origin += ":" + port;
                props.put("Referer", origin + "/");
                props.put("Origin", origin);
            }
        } catch (Exception ignored) { }
        // Replaces the factory's defaults for the coming load. If the URL has no scheme or host,
        // only Accept is sent.
        httpDataSourceFactory.setDefaultRequestProperties(props);
    }

    /**
     * Every swap runs on the same input, not on the previous result, so each rule adds at most one
     * URL. A .mkv URL yields .mp4 and .m3u8 variants, and a .m3u8 URL yields .ts and .m3u
     * variants.
     */
    private static List<String> alternateInnerUrls(String url) {
        ArrayList<String> out = new ArrayList<>();
        addUnique(out, url);
        swapExtension(out, url, "m3u8", "ts");
        swapExtension(out, url, "ts", "m3u8");
        swapExtension(out, url, "m3u8", "m3u");
        swapExtension(out, url, "mkv", "mp4");
        swapExtension(out, url, "mkv", "m3u8");
        swapExtension(out, url, "mp4", "m3u8");
        swapExtension(out, url, "avi", "mp4");
        swapExtension(out, url, "webm", "mp4");
        return out;
    }

    private static void swapExtension(List<String> out, String url, String from, String to) {
        // Matches the extension case-insensitively, only right before a '?' or at the end, and
        // replaces the first match. So a path ending .TS?x=1 becomes .m3u8?x=1, and the query is
        // kept.
        String replaced = Pattern.compile("(?i)\\." + Pattern.quote(from) + "(?=\\?|$)")
                .matcher(url).replaceFirst("." + to);
        if (!replaced.equals(url)) addUnique(out, replaced);
    }

    private static void addUnique(List<String> out, String value) {
        // Skips null, empty and repeated values, keeping the order of first appearance.
        if (value != null && !value.isEmpty() && !out.contains(value)) out.add(value);
    }

    /**
     * Guess the MIME type from the URL; returns null when it cannot be told.
     */
    private static String detectMime(String url) {
        // HLS and DASH are matched by substring anywhere in the URL, and HLS is checked first, so
        // a URL containing /hls/ and ending in .ts is treated as HLS. The other types must end the
        // path, optionally followed by a query.
        String u = unwrapMediaProxy(url).toLowerCase(Locale.US);
        if (u.contains(".m3u8") || u.contains("/hls/") || u.contains("/timeshift/"))
            return "application/x-mpegURL";
        if (u.contains(".mpd")) return "application/dash+xml";
        if (u.matches(".*\\.ts(?:\\?.*)?$")) return "video/mp2t";
        if (u.matches(".*\\.mp4(?:\\?.*)?$")) return "video/mp4";
        if (u.matches(".*\\.(mkv|webm)(?:\\?.*)?$")) return "video/x-matroska";
        return null;
    }

    /**
     * Only first presses act; repeats go to default handling. In live mode, the menu, search,
     * guide and channel keys and D-pad up, down and left end the screen with an action for the
     * caller, so those D-pad keys never reach the controller.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event == null || player == null) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() <= 0) {
            if (live) {
                int kc = event.getKeyCode();
                if (kc == KeyEvent.KEYCODE_MENU) { finishWithResult(false, lastError, "channel_list"); return true; }
                if (kc == KeyEvent.KEYCODE_SEARCH) { finishWithResult(false, lastError, "search"); return true; }
                if (kc == KeyEvent.KEYCODE_GUIDE) { finishWithResult(false, lastError, "guide"); return true; }
                if (kc == KeyEvent.KEYCODE_CHANNEL_UP) { finishWithResult(false, lastError, "channel_up"); return true; }
                if (kc == KeyEvent.KEYCODE_CHANNEL_DOWN) { finishWithResult(false, lastError, "channel_down"); return true; }
                switch (kc) {
                    case KeyEvent.KEYCODE_DPAD_UP: finishWithResult(false, lastError, "channel_up"); return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN: finishWithResult(false, lastError, "channel_down"); return true;
                    case KeyEvent.KEYCODE_DPAD_LEFT: finishWithResult(false, lastError, "channel_list"); return true;
                    default: break;
                }
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: finishWithResult(false, lastError); return true;
                case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: case KeyEvent.KEYCODE_BUTTON_A: case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Center or Enter first reveals a hidden controller and is consumed. When the
                    // controller is already showing, the key passes through to the focused
                    // control.
                    if (!controllerVisible && playerView != null) { playerView.showController(); playerView.requestFocus(); return true; } break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: togglePlayback(); return true;
                // The dedicated keys toggle only when the player is in the other state.
                case KeyEvent.KEYCODE_MEDIA_PLAY: if (!player.getPlayWhenReady()) togglePlayback(); return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE: if (player.getPlayWhenReady()) togglePlayback(); return true;
                // Rewind and fast-forward use the same 10 s and 30 s steps as the player's
                // built-in increments.
                case KeyEvent.KEYCODE_MEDIA_REWIND: seekBy(-10000L); return true;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seekBy(30000L); return true;
                default: break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Pausing cancels any pending live retry, so the retry cannot restart playback. Resuming an
     * ended live stream schedules an immediate reconnect to the same candidate instead of calling
     * play().
     */
    private void togglePlayback() {
        if (player == null) return;
        if (player.getPlayWhenReady()) { userPaused = true; cancelLiveRecovery(); player.pause(); }
        else {
            userPaused = false;
            if (live && player.getPlaybackState() == Player.STATE_ENDED) {
                liveRecoveryAttempts += 1; scheduleLiveRecovery(0L, candidateIndex);
            } else player.play();
        }
        if (playerView != null) playerView.showController();
    }

    private void seekBy(long deltaMs) {
        // A live stream seeks only when the current item reports that it is seekable.
        if (player == null || (live && !player.isCurrentMediaItemSeekable())) return;
        long duration = player.getDuration(); long target = Math.max(0L, player.getCurrentPosition() + deltaMs);
        // The target is clamped to [0, duration] when the duration is known. At 5 s, rewinding
        // seeks to 0, and with a 60 s item at 50 s, forwarding seeks to 60 s. An unknown
        // (negative) duration applies only the lower bound.
        if (duration > 0L) target = Math.min(duration, target); player.seekTo(target);
        if (playerView != null) playerView.showController();
    }

    private void finishWithResult(boolean ended, String error) { finishWithResult(ended, error, ""); }

    private void finishWithResult(boolean ended, String error, String action) {
        // The first call wins. Later calls from keys, errors or the end event are ignored while
        // finish() completes.
        if (returningResult) return; returningResult = true; cancelLiveRecovery();
        Intent data = new Intent();
        long position = player == null ? 0L : Math.max(0L, player.getCurrentPosition());
        long duration = player == null ? 0L : player.getDuration();
        // An unknown (negative) duration is reported as 0.
        if (duration < 0L) duration = 0L; data.putExtra(RESULT_POSITION_MS, position); data.putExtra(RESULT_DURATION_MS, duration);
        data.putExtra(RESULT_ENDED, ended); data.putExtra(RESULT_ERROR, error == null ? "" : error);
        data.putExtra(RESULT_ACTION, action == null ? "" : action);
        // RESULT_OK is used for every outcome; the caller tells outcomes apart by the ended, error
        // and action extras.
        setResult(RESULT_OK, data); finish();
    }

    /**
     * Converts dp to pixels with rounding: dp(14) at density 2.0 gives 28 px.
     */
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    private void hideSystemUi() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }

    /**
     * Back delivered through this path returns the same result as the Back key in
     * dispatchKeyEvent.
     */
    @Override public void onBackPressed() { finishWithResult(false, lastError); }
    /**
     * Reapplies immersive mode each time the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) hideSystemUi(); }
    /**
     * Resume mirrors togglePlayback: a live recovery held while stopped runs at once, an ended live
     * stream reconnects, anything else plays unless the user paused.
     */
    @Override protected void onResume() { super.onResume(); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); hideSystemUi(); if (playerView != null) playerView.setKeepScreenOn(true); boolean held = stopped && liveRecoveryScheduled; stopped = false; if (player != null && !userPaused) { if (held) scheduleLiveRecovery(0L, recoveryCandidateIndex); else if (live && player.getPlaybackState() == Player.STATE_ENDED) scheduleLiveRecovery(0L, candidateIndex); else player.play(); } }
    @Override protected void onPause() { super.onPause(); }
    /**
     * userPaused is left unchanged here so onResume restarts playback. A pending live recovery is
     * held for onResume, so nothing plays in the background.
     */
    @Override protected void onStop() { stopped = true; recoveryHandler.removeCallbacks(liveRecoveryRunnable); if (player != null) player.pause(); super.onStop(); }
    /**
     * Detaches the view before releasing the player, then nulls the player so that later callbacks
     * which check it do nothing.
     */
    @Override protected void onDestroy() { cancelLiveRecovery(); if (playerView != null) playerView.setPlayer(null); if (player != null) { player.release(); player = null; } super.onDestroy(); }
}
