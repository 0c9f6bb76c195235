/*
 * Plays a local video with its SRT subtitles, either straight through or sentence by sentence with
 * a set number of repeats per sentence. Subtitles are split into two groups by a set of subtitle
 * indexes (rightSet). The selected group forms playList, and playPos/current point into it. In the
 * sentence modes, startSentenceAt seeks to a sentence's head and plays, and a 30 ms poll
 * (sentenceBoundaryRunnable) watches for the tail to repeat, advance or wait out a silence, while
 * a 200 ms poll moves the seek bar. Modes, repeat count, group set, last sentence and loop count
 * are kept in SharedPreferences, several of them keyed by the video's absolute path, and onCreate
 * must load the group set and subtitles before it builds the play list.
 */
package com.ralvinix.qekoanki;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvinix.qekoanki.model.SubtitleItem;
import com.ralvinix.qekoanki.srt.SrtParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every player state field below is read and written only on the main thread, by click listeners,
 * player listeners and the handler's polls, so no locking is used.
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * Stores the subtitle display mode as an ordinal, shared across all videos.
     */
    private static final String KEY_SUBTITLE_MODE = "subtitle_mode";
    /**
     * Stores the play mode as an ordinal, shared across all videos.
     */
    private static final String KEY_PLAY_MODE = "play_mode";
    /**
     * Prefix only: the video's absolute path is appended, so each video remembers its own group.
     */
    private static final String KEY_PLAY_SCOPE = "play_scope_";

    /**
     * applySubtitleDisplay checks the mode against repeatCount, so FIRST_ONLY shows the text on
     * the first round of a sentence and LAST_ONLY on the round numbered repeatTimes − 1. Ordinals
     * are persisted, so reordering these constants changes what saved values mean.
     */
    enum SubtitleDisplayMode {
        FIRST_ONLY,
        LAST_ONLY,
        ALWAYS,
        NEVER
    }

    /**
     * Persisted by ordinal and cycled by the mode button in declaration order, NORMAL →
     * MANUAL_LIST → AUTO_LIST → NORMAL.
     */
    enum PlayMode {
        NORMAL,        // 正常播放
        MANUAL_LIST,   // 手动下一句
        AUTO_LIST      // 自动下一句
    }

    /**
     * GROUP_1 plays the subtitles whose index is not in rightSet, and GROUP_2 plays those whose
     * index is.
     */
    enum PlayScope {
        GROUP_1,
        GROUP_2
    }

    // =========================
    // Timing tuning knobs
    // =========================
    private static final long GAP_WAIT_MS = 1000L;
    /**
     * A gap up to GAP_WAIT_MS between two sentences counts as continuous speech and is played
     * through. A longer gap is skipped by seeking, and GAP_HALF_MS is then the padding on each
     * side.
     */
    private static final long GAP_HALF_MS = 500L;

    // =========================
    // Preferences
    // =========================
    private static final String PREF = "anki_video";

    private static final String KEY_REPEAT_TIMES = "repeat_times";
    /**
     * Stores playPos, an index into playList rather than a subtitle index, so the same saved value
     * can point to a different sentence after regrouping.
     */
    private static final String KEY_LAST_POS = "last_pos_";
    private static final String KEY_LEFT = "left_";
    private static final String KEY_RIGHT = "right_";
    /**
     * Keyed per video, this counts how many times the whole play list has been looped.
     */
    private static final String KEY_PLAY_COUNT = "play_count_";

    //pregap
    private static final int MAX_PRESEEK_MS = 400;
    private static final int MIN_PRESEEK_MS = 50;


    private LinearLayout controlLayout;
    private SeekBar seekBar;

    private SharedPreferences prefs;
    private ExoPlayer player;
    private PlayerView playerView;
    Button btnTimesPlus;
    Button btnTimesMinus;
    /**
     * Set right after prepare(), not on the ready state, so the boundary poll may read positions
     * before the media is loaded.
     */
    private boolean playerReady = false;


    private TextView subtitleText;
    private Button btnNext;
    private TextView tvTimes, tvPlayPos;
    /**
     * The full parsed subtitle list in file order. It stays empty when no .srt file sits next to
     * the video.
     */
    private List<SubtitleItem> subtitles = new ArrayList<>();
    /**
     * The subset of subtitles in the current scope, in file order. It is rebuilt in place, so any
     * other reference to it sees the change.
     */
    private List<SubtitleItem> playList = new ArrayList<>();
    /**
     * Usually an element of playList. After a seek-bar drag it comes from findSubtitleAt over all
     * subtitles, so it may fall outside playList.
     */
    private SubtitleItem current;
    private int playPos = 0;
    /**
     * AUTO_LIST refreshes this from the tvTimes label at each tail, and MANUAL_LIST sets it to
     * 99999. The label, not this field, holds the user's setting.
     */
    private int repeatTimes = 3;
    /**
     * Counts the tails the current sentence has reached. It is reset when a new sentence starts
     * with resetRepeat true or is entered naturally.
     */
    private int repeatCount = 0;
    private int playCount = 0;
    private boolean sentenceMode = true;
    private PlayMode playMode = PlayMode.AUTO_LIST;
    private PlayScope playScope = PlayScope.GROUP_1;
    private Button btnPlayMode;
    private Button btnPlayScope;

    /**
     * Holds SubtitleItem.index values, not playList positions, so membership survives list
     * rebuilds.
     */
    private final Set<Integer> rightSet = new HashSet<>();
    /**
     * Bound to the main looper, so posted polls run on the UI thread alongside the listeners that
     * share this state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String cachedPlayPosText = "";
    private float speed = 1.0f;
    private boolean isUserSeeking = false;

    Button btnSetting;
    Button btnSpeed06;
    Button btnSpeed1;
    Button btnSpeed14;
    Button btnSpeed18;
    Button btnSubtitleMode;
    SubtitleDisplayMode subtitleMode = SubtitleDisplayMode.LAST_ONLY;

    private boolean pendingResumeSubtitleAfterSeek = false;

    List<SubtitleItem> leftView = new ArrayList<>();

    List<SubtitleItem> subtitleView = new ArrayList<>();

    List<SubtitleItem> rightView = new ArrayList<>();

    private File videoFile;


    /**
     * Reposts itself every 200 ms whether or not the player is playing, so it runs until the
     * handler is cleared. In NORMAL mode it also shows the subtitle found around the current
     * position.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                long pos = player.getCurrentPosition();

                // The seek bar max is the duration in ms as an int, so the position maps straight
                // to progress.
                seekBar.setProgress((int) pos);
                if (playMode == PlayMode.NORMAL) {
                    SubtitleItem sub = findSubtitleAt(pos);
                    subtitleText.setText(sub != null ? sub.text : "");
                    subtitleText.setVisibility(
                            sub != null ? View.VISIBLE : View.GONE
                    );
                }

                handler.postDelayed(this, 200);
                return;
            }

            handler.postDelayed(this, 200);
        }
    };

    /**
     * Runs in three phases. Before the sentence's real start it only waits. Once boundaryConsumed
     * is set, it waits for or jumps to the next sentence, which only AUTO_LIST does. Otherwise it
     * checks for the tail and, on reaching it, counts a repeat and acts by play mode.
     */
    private final Runnable sentenceBoundaryRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops polling when nothing is selected. startSentenceAt posts it again.
            if (current == null || !playerReady) return;

            long pos = player.getCurrentPosition();

            // pregap 遮罩
            if (pos < sentenceActiveFromMs) {
                // Playback is still in the head buffer before the sentence's start, so a tail
                // check here could fire on the previous sentence's timing.
                handler.postDelayed(this, 30);
                return;
            }

            // 跨句缓冲期：当前句尾已过，等待进入下一句
            if (boundaryConsumed) {
                // In MANUAL_LIST and NORMAL a consumed boundary only keeps the poll alive, and the
                // Next button or a new start moves on.
                if (playMode == PlayMode.AUTO_LIST && current != null) {
                    int nextPos = playPos + 1;
                    // Past the last entry of playList, subtitleDriveNextSentence wraps to the
                    // first sentence or pauses.
                    if (nextPos >= playList.size()) {
                        // 最后一句收尾
                        subtitleDriveNextSentence();
                        return;
                    }
                    SubtitleItem next = playList.get(nextPos);
                    // Example: current ends at 10000 ms and next starts at 10600 → gap 600 ≤ 1000,
                    // so playback runs on and the sentence switches at 10600 without a seek. If
                    // next starts at 15000 → gap 5000, and the next branch seeks ahead.
                    long gap = next.startTimeMs - current.endTimeMs;
                    if (gap <= GAP_WAIT_MS) {
                        // 连续句：一过 B.start 就进
                        if (pos >= next.startTimeMs) {
                            enterSentenceNaturally(nextPos);
                        }
                    } else {
                        // 跳句/长静音：先跳到 B 的 head，再在 B.start 进入
                        long targetHead = sentenceHeadMs(nextPos);
                        // With a 5000 ms gap, the head is 15000 − 500 = 14500 and the tail of the
                        // current sentence was about 10500, so pos is still below the head and the
                        // player jumps over the silence. resetRepeat is true, so the new sentence
                        // starts at round 0.
                        if (pos < targetHead) {
                            startSentenceAt(nextPos, true, targetHead);
                            return;
                        } else if (pos >= next.startTimeMs) {
                            // 静音区走完，进 B
                            enterSentenceNaturally(nextPos);
                        }
                    }
                }
                handler.postDelayed(this, 30);
                return;
            }

            // 未消费：到句尾边界就按播放模式处理
            if (pos >= sentenceTailMs(playPos)) {
                boundaryConsumed = true;
                // Counted before the mode switch, so AUTO_LIST compares the number of finished
                // rounds against the repeat setting.
                repeatCount++;
                switch (playMode) {
                    case NORMAL:
                        // NORMAL lets playback continue and ends this poll.
                        handler.removeCallbacks(this);
                        return;

                    case MANUAL_LIST:
                        // Replays the same sentence from its head until the Next button is
                        // pressed. resetRepeat true puts repeatCount back to 0 on every loop.
                        repeatTimes = 99999;
                        startSentenceAt(playPos, true);
                        return;

                    case AUTO_LIST:
                        // Reads the label on each tail, so a change made with the +/− buttons
                        // takes effect at the next tail of the current sentence.
                        repeatTimes = Integer.parseInt(tvTimes.getText().toString());
                        // Example with 3: the tails lift repeatCount to 1 and 2 and replay, and at
                        // 3 the loop breaks with boundaryConsumed still true, so the next tick
                        // moves on.
                        if (repeatCount < repeatTimes) {
                            startSentenceAt(playPos, false);
                            return;
                        }
                        // Falls through to the 30 ms repost, where the consumed-boundary branch
                        // advances.
                        break;
                }
            }

            handler.postDelayed(this, 30);
        }
    };
    private Runnable sentenceCheckRunnable;
    private Runnable sentenceEndRunnable;

    /**
     * The real start time of the current sentence. Boundary checks hold off until playback passes
     * it, even though the seek lands earlier at the head.
     */
    private long sentenceActiveFromMs = 0;

    private boolean driveArmed = false;

    /**
     * True once the current sentence's tail has been handled, until the next sentence is started
     * or entered.
     */
    private boolean boundaryConsumed = false;

    /**
     * When true, reaching the end of playList counts a completed loop and restarts at the first
     * sentence.
     */
    private boolean fullListLoop = true;
    /**
     * Set only for the duration of a startSentenceAt call.
     */
    private boolean sentencePlaying = false;
    /**
     * Wall-clock time of the last accepted startSentenceAt, or −1 for none.
     */
    private long lastSentenceStartTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // =========================
        // UI 绑定（确保先于任何使用）
        // =========================
        prefs = getSharedPreferences(PREF, MODE_PRIVATE);
        playerView = findViewById(R.id.playerView);
        subtitleText = findViewById(R.id.subtitleText);
        tvTimes = findViewById(R.id.tvTimes);
        tvPlayPos = findViewById(R.id.tvPlayPos);
        btnNext = findViewById(R.id.btnNext);
        btnPlayMode = findViewById(R.id.btnPlayMode);
        btnPlayScope = findViewById(R.id.btnPlayScope);
        controlLayout = findViewById(R.id.controlLayout);
        seekBar = findViewById(R.id.seekBar);
        btnSubtitleMode = findViewById(R.id.btnSubtitleMode);

        btnSetting = findViewById(R.id.btnSetting);

        btnTimesMinus=findViewById(R.id.btnTimesMinus);
        btnTimesPlus=findViewById(R.id.btnTimesPlus);
        btnSpeed06 = findViewById(R.id.btnSpeed06);
        btnSpeed1 = findViewById(R.id.btnSpeed1);
        btnSpeed14 = findViewById(R.id.btnSpeed14);
        btnSpeed18 = findViewById(R.id.btnSpeed18);
        // 按钮
        Button btnExit = findViewById(R.id.btnExit);

        // Runs before the player exists and only hides the system bars.
        enterFullscreen();

        btnExit.setOnClickListener(v -> {
            saveRightSet(videoFile);
            // As the task root, the whole task is closed. The grouping is saved first, as
            // onDestroy does for any other way out.
            if (isTaskRoot()) {
                finishAffinity();
            } else {
                finish();
            }
        });

        // The button only acts in MANUAL_LIST. At the last sentence it wraps to the first through
        // subtitleDriveNextSentence.
        btnNext.setOnClickListener(v -> {
            if (playMode != PlayMode.MANUAL_LIST) return;
            subtitleDriveNextSentence();
        });

        btnSetting.setOnClickListener(v -> {
            togglePauseAndControls();
        });

        btnTimesMinus.setOnClickListener(v -> {
            // Starts from the label rather than the field, which MANUAL_LIST may have set to
            // 99999. The count never drops below 1.
            repeatTimes = Math.max(1, Integer.parseInt(tvTimes.getText().toString()) - 1);
            tvTimes.setText(String.valueOf(repeatTimes));
            prefs.edit().putInt(KEY_REPEAT_TIMES, repeatTimes).apply();
        });

        btnTimesPlus.setOnClickListener(v -> {
            // No upper bound is applied.
            repeatTimes = Integer.parseInt(tvTimes.getText().toString()) + 1;
            tvTimes.setText(String.valueOf(repeatTimes));
            prefs.edit().putInt(KEY_REPEAT_TIMES, repeatTimes).apply();
        });

        btnPlayMode.setOnClickListener(v -> {
            // Example: AUTO_LIST (ordinal 2) + 1 = 3, and 3 % 3 = 0 → NORMAL.
            playMode = PlayMode.values()[(playMode.ordinal() + 1) % PlayMode.values().length];
            prefs.edit().putInt(KEY_PLAY_MODE, playMode.ordinal()).apply();
            handler.removeCallbacks(sentenceEndRunnable);
            // Playback resumes where it is. A running boundary poll stops at its next tail through
            // its NORMAL case.
            if (playMode == PlayMode.NORMAL) {
                player.play();   // 普通播放
            } else if (playMode == PlayMode.MANUAL_LIST) {
                // The rebuild restarts the current sentence from its head with a fresh repeat
                // count.
                rebuildPlayListKeepCurrent();
                startSentenceAt(playPos, true);
            } else {
                rebuildPlayListKeepCurrent();
                startSentenceAt(playPos, true);
            }
            updatePlayModeButton();
        });

        btnPlayScope.setOnClickListener(v -> {
            // Switching to group 2 needs at least one group-2 item, otherwise group 2 would be an
            // empty list.
            if (playScope == PlayScope.GROUP_1 && (rightSet == null || rightSet.isEmpty())) {
                Toast.makeText(this, "请先浏览字幕，进行分组", Toast.LENGTH_SHORT).show();
                return;
            }
            if (playScope == PlayScope.GROUP_1) {
                playScope = PlayScope.GROUP_2;
                Toast.makeText(this, "当前播放：第 2 组", Toast.LENGTH_SHORT).show();
            } else {
                playScope = PlayScope.GROUP_1;
                Toast.makeText(this, "当前播放：第 1 组", Toast.LENGTH_SHORT).show();
            }
            // Saved under this video's path, so the scope is restored only for this file.
            prefs.edit().putInt(KEY_PLAY_SCOPE + videoFile.getAbsolutePath(), playScope.ordinal()).apply();
            updatePlayScopeButton();
            rebuildPlayListKeepCurrent();
            if (playMode != PlayMode.NORMAL && current != null) {
                startSentenceAt(playPos, true);
            }
        });

        btnSubtitleMode.setOnClickListener(v -> {
            subtitleMode = SubtitleDisplayMode.values()[
                    (subtitleMode.ordinal() + 1) % SubtitleDisplayMode.values().length
                    ];
            prefs.edit().putInt(KEY_SUBTITLE_MODE, subtitleMode.ordinal()).apply();
            updateSubtitleModeButton();
            applySubtitleDisplay(); // 立刻刷新一次
        });

        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    // Records whether the video was playing when the drag began, so playback
                    // resumes on release only in that case.
                    boolean wasPlaying = false;

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                        wasPlaying = player.isPlaying();
                        player.pause();
                        isUserSeeking = true;

                        // 防止拖动时 sentenceBoundaryRunnable 仍然在工作
                        handler.removeCallbacks(sentenceBoundaryRunnable);
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                        // Progress is in milliseconds because the seek bar max was set to the
                        // duration.
                        long target = sb.getProgress();

                        long duration = player.getDuration();
                        target = Math.min(target, duration);

                        // 先完成 seek
                        player.seekTo(target);

                        // 再刷新状态
                        current = findSubtitleAt(target);
                        playPos = playList.indexOf(current);
                        boundaryConsumed = false;
                        repeatCount = 0;
                        // In a gap the boundary mask starts at the drop point itself.
                        sentenceActiveFromMs = current != null ? current.startTimeMs : target;
                        if (playMode != PlayMode.NORMAL && current != null) {
                            // Outside NORMAL, the sentence is relocated by time within playList
                            // and started from its head.
                            restartSubtitleDriven(target);
                        }

                        if (wasPlaying && current != null) {
                            // A start right after restartSubtitleDriven's start falls inside the
                            // 50 ms debounce and is ignored. With playPos −1 it returns early.
                            startSentenceAt(playPos, false);
                        }

                        isUserSeeking = false;

                    }
                }
        );

        // The clicked view is matched by reference against the four speed buttons.
        View.OnClickListener speedClick = v -> {
            if (v == btnSpeed06) {
                speed = 0.6f;
            } else if (v == btnSpeed1) {
                speed = 1.0f;
            } else if (v == btnSpeed14) {
                speed = 1.4f;
            } else if (v == btnSpeed18) {
                speed = 1.8f;
            }

            player.setPlaybackParameters(new PlaybackParameters(speed));
            // Changing speed also resumes playback if it was paused.
            player.play();

            // 变速后重新调整句尾检查
            if (playMode != PlayMode.NORMAL && current != null) {
                // Hands over to checkSentenceBoundary, which reschedules sentenceBoundaryRunnable.
                handler.removeCallbacks(sentenceCheckRunnable);
                sentenceCheckRunnable = () -> checkSentenceBoundary();
                handler.post(sentenceCheckRunnable);
            }
        };

        btnSpeed06.setOnClickListener(speedClick);
        btnSpeed1.setOnClickListener(speedClick);
        btnSpeed14.setOnClickListener(speedClick);
        btnSpeed18.setOnClickListener(speedClick);

        // A swipe regroups the sentence now playing: left takes it out of rightSet and right puts
        // it in. A tap pauses and shows the controls, or resumes and hides them.
        playerView.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                if (current == null) return;
                moveToLeft(current); // current = 正在播放的字幕
            }

            @Override
            public void onSwipeRight() {
                if (current == null) return;
                moveToRight(current);
            }

            @Override
            public void onSingleTap() {
                // 切换播放 / 控制栏显隐
                togglePauseAndControls();
            }
        });

        // =========================
        // 视频加载
        // =========================
        String path = getIntent().getStringExtra("videoPath");
        // The starting intent must carry "videoPath", since new File(null) throws a
        // NullPointerException.
        videoFile = new File(path);


        repeatTimes = prefs.getInt(KEY_REPEAT_TIMES, 3);
        tvTimes.setText(String.valueOf(repeatTimes));
        // The stored value is used as an array index, so it must be a valid ordinal.
        playMode = PlayMode.values()[
                prefs.getInt(KEY_PLAY_MODE, PlayMode.AUTO_LIST.ordinal())
                ];
        playScope = PlayScope.values()[
                prefs.getInt(KEY_PLAY_SCOPE + videoFile.getAbsolutePath(), PlayScope.GROUP_1.ordinal())
                ];
        // Depends on videoFile and tvPlayPos, both set above, and shows playPos 0 until a sentence
        // is restored.
        rebuildPlayPosText();

        // =========================
        // 播放器初始化
        // =========================
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(videoFile));
        player.setMediaItem(mediaItem);
        player.prepare();
        // prepare() returns before the media is loaded, so duration and size arrive later through
        // the listener.
        playerReady = true;

        player.addListener(new Player.Listener() {

            // 保证只设置一次
            boolean orientationSet = false;

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {

                // Only the first reported size decides orientation. Example: 1920×1080 →
                // landscape. A square video is not wider than tall, so it goes portrait.
                if (orientationSet) return;

                orientationSet = true;

                int w = videoSize.width;
                int h = videoSize.height;

                if (w > h) {
                    // 横屏视频 → 横屏
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // 竖屏视频 → 竖屏
                    setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    long duration = player.getDuration();
                    if (duration > 0) {
                        // Duration is unknown until STATE_READY, and the seek bar range is fixed
                        // once it is known.
                        seekBar.setMax((int) duration);
                    }
                }
            }
        });

        // =========================
        // 数据初始化
        // =========================
        loadRightSet(videoFile);
        // Both must be loaded before the play list is built, because the rebuild filters by
        // rightSet and the position label shows playCount.
        loadPlayCount(videoFile);
        // The subtitle file sits next to the video with its .mp4/.mkv/.avi/.webm extension
        // replaced by ".srt", as MainActivity finds it. Without it, subtitles stays empty and the
        // sentence modes have nothing to play.
        File srtFile = new File(videoFile.getAbsolutePath().replaceAll("(?i)\\.(mp4|mkv|avi|webm)$", ".srt"));
        if (srtFile.exists()) {
            // The parse result replaces the empty list, so subtitles stays empty when the file is
            // absent.
            subtitles = SrtParser.parse(srtFile);
        }

        rebuildPlayListKeepCurrent();
        if (playMode != PlayMode.NORMAL && !playList.isEmpty()) {
            // Example: a saved 40 with 25 sentences in the current group → playPos 24.
            int lastPos = prefs.getInt(KEY_LAST_POS + videoFile.getAbsolutePath(), 0);
            playPos = Math.min(lastPos, playList.size() - 1);
            // The rebuild above has just started sentence 1: clear the debounce so this start holds.
            lastSentenceStartTime = -1;
            startSentenceAt(playPos, true);
        }

        // Resumes the sentence drive once the player reaches READY, but only when
        // pendingResumeSubtitleAfterSeek was set.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    if (pendingResumeSubtitleAfterSeek) {
                        pendingResumeSubtitleAfterSeek = false;

                        // 重新接管字幕驱动
                        if (playMode != PlayMode.NORMAL && current != null) {
                            handler.removeCallbacks(sentenceCheckRunnable);
                            sentenceCheckRunnable = () -> checkSentenceBoundary();
                            handler.post(sentenceCheckRunnable);
                            applySubtitleDisplay();
                        }
                    }
                }
            }
        });

        // 字幕更多
        Button btnMore = findViewById(R.id.btnSubtitleFavList);
        btnMore.setOnClickListener(v -> showSubtitleDialog());

        //显示字幕次数
        btnSubtitleMode = findViewById(R.id.btnSubtitleMode);

        // Cycles FIRST_ONLY → LAST_ONLY → ALWAYS → NEVER → FIRST_ONLY, saves the choice and
        // refreshes the visibility at once.
        btnSubtitleMode.setOnClickListener(v -> {
            switch (subtitleMode) {
                case FIRST_ONLY:
                    subtitleMode = SubtitleDisplayMode.LAST_ONLY;
                    break;
                case LAST_ONLY:
                    subtitleMode = SubtitleDisplayMode.ALWAYS;
                    break;
                case ALWAYS:
                    subtitleMode = SubtitleDisplayMode.NEVER;
                    break;
                case NEVER:
                default:
                    subtitleMode = SubtitleDisplayMode.FIRST_ONLY;
                    break;
            }

            prefs.edit().putInt(KEY_SUBTITLE_MODE, subtitleMode.ordinal()).apply();
            updateSubtitleModeButton();
            applySubtitleDisplay(); // 立刻刷新一次
        });

        // Rebuilds playList from scope and rightSet, keeps the current sentence, and calls
        // startSentenceAt with resetRepeat false, which the debounce ignores if it comes within 50
        // ms of the restore above.
        applyPlayModeOnly();
        rebuildPlayPosText();
        // The field's initial LAST_ONLY is replaced here. With nothing saved, the default is
        // FIRST_ONLY.
        int modeId = prefs.getInt(KEY_SUBTITLE_MODE, SubtitleDisplayMode.FIRST_ONLY.ordinal());
        subtitleMode = SubtitleDisplayMode.values()[modeId];
        int modeIdx = prefs.getInt(
                KEY_PLAY_MODE,
                PlayMode.AUTO_LIST.ordinal()
        );
        int scopeIdx = prefs.getInt(
                KEY_PLAY_SCOPE + videoFile.getAbsolutePath(),
                PlayScope.GROUP_1.ordinal()
        );

        // The same keys read earlier are read again, so both passes give the same mode and scope.
        playMode = PlayMode.values()[modeIdx];
        playScope = PlayScope.values()[scopeIdx];
        updatePlayModeButton();
        updatePlayScopeButton();
        updateSubtitleModeButton();
        applySubtitleDisplay();
        // Removing first keeps exactly one 200 ms loop when this runs again.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    // ===================== 无极seek =====================
    private void restartSubtitleDriven(long targetMs) {
        // This clears every pending callback on the handler, then reposts progressRunnable so the
        // seek bar and normal mode's subtitle keep following playback. startSentenceAt reposts the
        // boundary poll.
        handler.removeCallbacksAndMessages(null);
        // Must come right after the clear, or the seek bar would stop following playback.
        handler.post(progressRunnable);
        // Looks up by time within playList. A time in a gap picks the following sentence of the
        // group.
        int idx = findSubtitleIndexByTime(targetMs);
        if (idx < 0 || idx >= playList.size()) return;

        playPos = idx;
        current = playList.get(playPos);

        // 从目标句开始播
        startSentenceAt(playPos, true);
    }

    /**
     * Example: playList [1000–2000, 3000–4000]: 500 → 0, 2500 → 1, 5000 → 1 (past the end, last
     * item).
     */
    private int findSubtitleIndexByTime(long timeMs) {
        for (int i = 0; i < playList.size(); i++) {
            SubtitleItem item = playList.get(i);
            // The first item not yet ended at timeMs: the one playing, or the next one when the
            // time is in a gap or before its start. Past the end it falls back to the last item.
            // An empty list returns −1.
            if (timeMs < item.endTimeMs) {
                return i;
            }
        }
        // 如果在结尾之后
        return playList.size() - 1;
    }

    // 句头缓冲：距上一句有间隙时提前缓冲（间隙小于 GAP_WAIT_MS 时取七成，否则 GAP_HALF_MS）
    private long headBufferMs(int pos) {
        // The first sentence has no predecessor, so it gets the fixed 500 ms.
        if (playList == null || pos <= 0) return GAP_HALF_MS;
        long gap = playList.get(pos).startTimeMs - playList.get(pos - 1).endTimeMs;
        // Touching or overlapping sentences get no buffer, so the head does not reach into the
        // previous line.
        if (gap <= 0) return 0;
        // Example: gap 600 → 420, gap 800 → 560, gap 1000 → 500 (not below GAP_WAIT_MS).
        return gap < GAP_WAIT_MS ? gap * 7 / 10 : GAP_HALF_MS;
    }

    // 句尾缓冲：距下一句有间隙时延长播放（间隙小于 GAP_WAIT_MS 时取七成，否则 GAP_HALF_MS）
    private long tailBufferMs(int pos) {
        // The last sentence, or an out-of-range pos, gets the fixed 500 ms.
        if (playList == null || pos < 0 || pos >= playList.size() - 1) return GAP_HALF_MS;
        long gap = playList.get(pos + 1).startTimeMs - playList.get(pos).endTimeMs;
        if (gap <= 0) return 0;
        // Uses the same 70 % rule as the head, so two neighbours split a short gap: 600 ms → 420
        // tail after A and 420 head before B, overlapping in the middle.
        return gap < GAP_WAIT_MS ? gap * 7 / 10 : GAP_HALF_MS;
    }

    // 句头左边界 = startTimeMs - 自身头部缓冲；但不能早于上一句的结束
    private long sentenceHeadMs(int pos) {
        if (playList == null || pos < 0 || pos >= playList.size()) return 0;
        // Example: previous end 10000, start 10600 → head buffer 420 → 10180.
        long head = playList.get(pos).startTimeMs - headBufferMs(pos);
        // Clamped so the head never starts inside the previous sentence's text. With the values
        // above it stays 10180.
        if (pos > 0) head = Math.max(head, playList.get(pos - 1).endTimeMs);
        // Example: a first sentence at 200 ms → 200 − 500 = −300, clamped to 0.
        return Math.max(0, head);
    }

    // 句尾播放边界 = endTimeMs + 自身尾部缓冲
    private long sentenceTailMs(int pos) {
        if (playList == null || pos < 0 || pos >= playList.size()) return 0;
        // Example: end 10000, next start 10600 → 10000 + 420 = 10420.
        return playList.get(pos).endTimeMs + tailBufferMs(pos);
    }



    /**
     * −1 asks the three-argument form to seek to the computed sentence head.
     */
    private void startSentenceAt(int pos, boolean resetRepeat) {
        startSentenceAt(pos, resetRepeat, -1L);
    }

    /**
     * Sets the sentence state and labels, seeks to destMs or the sentence head, plays, and
     * restarts the 30 ms boundary poll. AUTO_LIST's silence skip passes a head it has already
     * computed.
     */
    private void startSentenceAt(int pos, boolean resetRepeat, long destMs) {
        // Wall-clock time, used only for the 50 ms debounce below.
        long now = System.currentTimeMillis();
        // sentencePlaying blocks re-entry while a start is in progress. The 50 ms wall-clock
        // debounce drops any second start that follows a first one. Several call chains below
        // (rebuild followed by start, seek followed by start) rely on this, so the later call has
        // no effect. onCreate's restore of the saved sentence clears the debounce first.
        if (sentencePlaying) return;
        if (lastSentenceStartTime > 0 && now - lastSentenceStartTime < 50) return;
        sentencePlaying = true;
        lastSentenceStartTime = now;
        // An empty list or out-of-range pos releases the guard and returns without touching state,
        // while the debounce time stays recorded.
        if (playList == null || playList.isEmpty()) {
            sentencePlaying = false;
            return;
        }
        if (pos < 0 || pos >= playList.size()) {
            sentencePlaying = false;
            return;
        }

        playPos = pos;
        current = playList.get(playPos);
        boundaryConsumed = false;
        // Repeats pass false so repeatCount keeps counting rounds for AUTO_LIST and the display
        // mode.
        if (resetRepeat) repeatCount = 0;

        // The text is set before the display mode decides whether it is visible this round.
        subtitleText.setText(current.text);
        applySubtitleDisplay();
        rebuildPlayPosText();

        // destMs < 0 表示「正常切句」
        long effectiveDest = destMs >= 0
                ? destMs      // 外部指定（跳句）
                : sentenceHeadMs(playPos);    // head 已含 buffer + 跨句保护

        // 遮罩到句子真正的 start，不用预 seek 点
        sentenceActiveFromMs = current.startTimeMs;

        // Seeks before play so playback starts at the head rather than at the old position.
        player.seekTo(effectiveDest);
        player.play();

        // 句尾边界检测
        handler.removeCallbacks(sentenceBoundaryRunnable);
        handler.post(sentenceBoundaryRunnable);
        sentencePlaying = false;

    }

    // 自然进入下一句：不 seek，只切换当前句状态
    private void enterSentenceNaturally(int pos) {
        // Used when playback has already reached the next sentence's start, so no seek is needed
        // and there is no audible jump.
        if (playList == null || pos < 0 || pos >= playList.size()) return;
        playPos = pos;
        current = playList.get(playPos);
        boundaryConsumed = false;
        // A naturally entered sentence always begins at round 0.
        repeatCount = 0;
        sentenceActiveFromMs = current.startTimeMs;
        subtitleText.setText(current.text);
        applySubtitleDisplay();
        rebuildPlayPosText();
    }

    /**
     * Checks end-of-sentence by the subtitle at playPos in the full list. While driveArmed is
     * false it only reschedules sentenceBoundaryRunnable after 50 ms. Otherwise, once the end
     * passes, it pauses and posts goNextSentence.
     */
    private void checkSentenceBoundary() {
        if (!playerReady) return;

        if (playPos >= subtitles.size() - 1) return;
        long pos = player.getCurrentPosition();

        if (!driveArmed) {
            handler.postDelayed(sentenceBoundaryRunnable, 50);
            return;
        }

        // ===== pregap 遮掩期：尚未到句子 start，不许判尾 =====
        if (pos < sentenceActiveFromMs) {
            handler.postDelayed(sentenceBoundaryRunnable, 100);
            return;
        }

        SubtitleItem sub = subtitles.get(playPos);

        // 已经消费过，不再触发任何动作
        if (boundaryConsumed) return;

        if (pos >= sub.endTimeMs) {
            boundaryConsumed = true;
            player.pause();

            handler.post(this::goNextSentence);
        } else {
            handler.postDelayed(sentenceBoundaryRunnable, 20);
        }
    }

    /**
     * Does nothing at the last subtitle, and otherwise starts the next sentence with a fresh
     * repeat count.
     */
    private void goNextSentence() {
        if (playPos >= subtitles.size() - 1) return;

        startSentenceAt(playPos + 1, true);
    }

    /**
     * Called by the boundary poll when AUTO_LIST passes the last sentence, and by the Next button
     * in MANUAL_LIST.
     */
    private void subtitleDriveNextSentence() {
        if (playList == null || playList.isEmpty()) return;

        int next = playPos + 1;

        // Example: 10 sentences, playPos 9 → next 10 ≥ 10, so the list wraps or pauses.
        if (next >= playList.size()) {
            boundaryConsumed = true;
            // Stops the poll so it does not act on the old last sentence while the wrap is set up.
            handler.removeCallbacks(sentenceBoundaryRunnable);

            if (fullListLoop) {
                playPos = 0; // 回到第一句
                onPlayListCompleted();
                // onPlayListCompleted has already saved the incremented loop count before playback
                // restarts.
                startSentenceAt(playPos, true);
            } else {
                player.pause();
            }
            return;
        }
        playPos = next;
        startSentenceAt(playPos, true);

    }

    // ===== 分组 / 播放范围变化后更新 playList =====
    private void rebuildPlayListKeepCurrent() {

        // 记录当前句的【全局 index】
        int currentGlobalIndex = (current != null) ? current.index : -1;

        // Cleared in place, so the same list object is reused.
        playList.clear();

        for (SubtitleItem s : subtitles) {
            // Group membership is looked up by global subtitle index.
            boolean isGroup2 = rightSet.contains(s.index);

            if (playScope == PlayScope.GROUP_1 && !isGroup2) {
                playList.add(s);
            } else if (playScope == PlayScope.GROUP_2 && isGroup2) {
                playList.add(s);
            }
        }

        // ===== 重建后重新定位 current =====
        if (playList.isEmpty()) {
            current = null;
            return;
        }
        int i = 0;
        for (; i < playList.size(); i++) {
            // Matches by global index, so the same sentence is kept when it survives the
            // regrouping.
            if (playList.get(i).index == currentGlobalIndex) {
                playPos = i;
                current = playList.get(i);
                break;
            }
        }
        // The current sentence is not in the new group, so playback falls back to its first
        // sentence.
        if (i >= playList.size()) {
            playPos = 0;
            current = playList.get(0);
        }

        boundaryConsumed = false;
        repeatCount = 0;
        // Outside normal mode, every rebuild ends by seeking to the relocated sentence. Callers
        // that then call startSentenceAt again within 50 ms are absorbed by the debounce, except
        // onCreate's restore, which clears it. Normal mode keeps playing where it is.
        if (playMode != PlayMode.NORMAL) startSentenceAt(playPos, true);
    }



    private void applySubtitleDisplay() {
        // Without a current sentence the visibility is left as it is.
        if (current == null) return;

        boolean show = false;

        switch (subtitleMode) {
            case ALWAYS:
                show = true;
                break;

            case FIRST_ONLY:
                show = (repeatCount == 0);
                break;

            case LAST_ONLY:
                // Example: repeatTimes 3 → shown only when repeatCount is 2, the third round.
                show = (repeatCount == repeatTimes - 1);
                break;

            case NEVER:
                show = false;
                break;
        }

        subtitleText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the first subtitle in file order whose window [start − 1000, end] holds timeMs.
     * Example: A 5000–6000, B 6500–7000: 5800 → A, 6200 → B (its window opens at 5500).
     */
    private SubtitleItem findSubtitleAt(long timeMs) {
        for (SubtitleItem s : subtitles) {
            if (timeMs >= s.startTimeMs - 1000 && timeMs <= s.endTimeMs) {
                return s;
            }
        }
        return null;
    }


    private void updatePlayModeButton() {
        btnPlayMode.setText(
                playMode == PlayMode.NORMAL ? "正常播放" :
                        playMode == PlayMode.MANUAL_LIST ? "手动下一句" :
                                "自动下一句"
        );
        // Next is enabled only in MANUAL_LIST, matching its listener's own check.
        btnNext.setEnabled(playMode == PlayMode.MANUAL_LIST);
    }

    private void updatePlayScopeButton() {
        btnPlayScope.setText(
                playScope == PlayScope.GROUP_1 ? "1组" : "2组"
        );
    }

    private void updateSubtitleModeButton() {
        String text;
        switch (subtitleMode) {
            case FIRST_ONLY:
                text = "首轮显示";
                break;
            case LAST_ONLY:
                text = "末轮显示";
                break;
            case ALWAYS:
                text = "一直显示";
                break;
            case NEVER:
            default:
                text = "不显示";
                break;
        }
        btnSubtitleMode.setText(text);
    }

    @Override
    protected void onDestroy() {
        // prefs, videoFile and the player are still usable after super.onDestroy, so saving can
        // follow it.
        super.onDestroy();

        // 保存断点（在 release 之前）
        prefs.edit()
                .putInt(KEY_LAST_POS + videoFile.getAbsolutePath(), playPos)
                .apply();
        saveRightSet(videoFile);

        // 再释放播放器
        if (player != null) {
            // The release and the later clearing of callbacks run on the main thread, so no poll
            // runs between them.
            player.release();
        }

        // 停止所有回调
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called on each wrap to the first sentence, and saves the count right away under this video's
     * key.
     */
    private void onPlayListCompleted() {
        playCount++;
        prefs.edit()
                .putInt(KEY_PLAY_COUNT + videoFile.getAbsolutePath(), playCount)
                .apply();
    }

    private void togglePauseAndControls() {
        if (player == null) return;

        // Hidden controls mean the video was playing: pause and show them. Otherwise resume and
        // hide them.
        if (controlLayout.getVisibility() == View.GONE) {
            player.pause();
            controlLayout.setVisibility(View.VISIBLE);
            handler.removeCallbacks(sentenceEndRunnable);
        } else {
            player.play();
            controlLayout.setVisibility(View.GONE);
            if (isSubtitleDriven() && current != null) {
                // Example: sentence end 12000 with the position at 11200 → the end callback fires
                // in 800 ms.
                long remain = current.endTimeMs - player.getCurrentPosition();
                if (remain > 0) {
                    handler.postDelayed(sentenceEndRunnable, remain);
                }
            }
        }
        applySubtitleDisplay();
    }

    /**
     * True whenever playList has entries, whatever the play mode.
     */
    private boolean isSubtitleDriven() {
        return !playList.isEmpty();
    }

    /**
     * Example: playPos 4, 120 subtitles, 20 in rightSet, playCount 1, file a.mp4 → "5 100|20 1
     * a.mp4".
     */
    private void rebuildPlayPosText() {
        // Group 1's count is the total minus the group 2 set size, so it relies on rightSet
        // holding only indexes from this subtitle file.
        int left = subtitles.size() - rightSet.size();
        int right = rightSet.size();

        cachedPlayPosText =
                (playPos + 1) + " " +
                        left + "|" + right + " " +
                        playCount + " " +
                        videoFile.getName();

        tvPlayPos.setText(cachedPlayPosText);
    }

    private void loadPlayCount(File videoFile) {
        playCount = prefs.getInt(KEY_PLAY_COUNT + videoFile.getAbsolutePath(), 0);
    }

    /**
     * Shows both groups side by side. Swiping moves an item across, the group button bulk-moves
     * short lines, and closing saves the set and rebuilds the play list.
     */
    private void showSubtitleDialog() {


        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_subtitle_fav);
        dialog.setCancelable(true);
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
        }

        RecyclerView rvLeft = dialog.findViewById(R.id.rvLeft);
        RecyclerView rvRight = dialog.findViewById(R.id.rvRight);
        Button btnGroupShort = dialog.findViewById(R.id.btnShort);
        Button btnClose = dialog.findViewById(R.id.btnClose);

        rvLeft.setLayoutManager(new LinearLayoutManager(this));
        rvRight.setLayoutManager(new LinearLayoutManager(this));

        // Local lists owned by this dialog, refilled from rightSet on each refresh.
        List<SubtitleItem> leftData = new ArrayList<>();
        List<SubtitleItem> rightData = new ArrayList<>();

        SubtitleAdapter leftAdapter = new SubtitleAdapter(leftData);
        SubtitleAdapter rightAdapter = new SubtitleAdapter(rightData);

        rvLeft.setAdapter(leftAdapter);
        rvRight.setAdapter(rightAdapter);

        // ===== 刷新 =====
        final Runnable refreshViews = () -> {
            // Both columns are rebuilt from subtitles and rightSet rather than moved item by item,
            // so they stay in file order.
            leftData.clear();
            rightData.clear();
            for (SubtitleItem s : subtitles) {
                if (rightSet.contains(s.index)) rightData.add(s);
                else leftData.add(s);
            }
            // A full redraw, so the swiped item disappears from one column and shows up in file
            // order in the other.
            leftAdapter.notifyDataSetChanged();
            rightAdapter.notifyDataSetChanged();
        };

        refreshViews.run();

        // ===== 左列右滑 → 移到 rightData =====
        ItemTouchHelper leftHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(
                        0, ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder viewHolder,
                                          @NonNull RecyclerView.ViewHolder target) {
                        // Drag to reorder is disabled, and only swipes are handled.
                        return false;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder,
                                         int direction) {
                        // Gives −1 (NO_POSITION) when the holder is no longer bound, which the
                        // range check rejects.
                        int pos = viewHolder.getAdapterPosition();
                        if (pos < 0 || pos >= leftData.size()) return;

                        SubtitleItem s = leftData.get(pos);
                        // The set ignores duplicates, so a repeated swipe leaves it unchanged.
                        rightSet.add(s.index);   // 归类

                        refreshViews.run();
                    }
                });
        leftHelper.attachToRecyclerView(rvLeft);

        // ===== 右列左滑 → 移到 leftData =====
        ItemTouchHelper rightHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(
                        0, ItemTouchHelper.LEFT) {
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                          @NonNull RecyclerView.ViewHolder viewHolder,
                                          @NonNull RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder,
                                         int direction) {
                        int pos = viewHolder.getAdapterPosition();
                        if (pos < 0 || pos >= rightData.size()) return;

                        SubtitleItem s = rightData.get(pos);
                        // Removes the index from group 2. The refresh puts the item back into the
                        // left column.
                        rightSet.remove(s.index);  // 撤销归类
                        refreshViews.run();
                    }
                });
        rightHelper.attachToRecyclerView(rvRight);

        // The label reflects whether any group 2 items exist when the dialog opens.
        if (!rightSet.isEmpty()) {
            btnGroupShort.setText("重置");
        } else {
            btnGroupShort.setText("分组");
        }
        // ===== 智能归类 =====
        btnGroupShort.setOnClickListener(v -> {
            if (btnGroupShort.getText() == "分组") {

                // Example: a 12-character line goes to group 2 and a 45-character one stays. The
                // reset branch removes only lines under 30 characters, so longer ones moved by
                // swiping stay in group 2.
                for (SubtitleItem s : subtitles) {
                    if (s.text != null && s.text.length() < 30) {
                        rightSet.add(s.index);
                    }
                }
                btnGroupShort.setText("重置");
            } else {
                btnGroupShort.setText("分组");

                for (SubtitleItem s : subtitles) {
                    if (s.text != null && s.text.length() < 30) {
                        rightSet.remove(s.index);
                    }
                }
            }
            refreshViews.run();
        });

        // ===== 关闭 =====
        btnClose.setOnClickListener(v -> dialog.dismiss());




        // Dialog 关闭时，重建 playList
        dialog.setOnDismissListener(d -> {
            // 持久化修改
            saveRightSet(videoFile);

            // 重建播放序列，并保证 current 仍然在其中
            rebuildPlayListKeepCurrent();

            // Recomputes the group counts in the label after regrouping.
            rebuildPlayPosText();
        });
        dialog.show(); // 显示 Dialog
    }

    /**
     * Only the set and the counter label change here. The play list is rebuilt when the dialog
     * closes, and the set is persisted on exit, dialog dismiss or destroy.
     */
    private void moveToLeft(SubtitleItem s) {
        // Only the set and the counter label change here.
        if (s == null) return;

        // 从 right 中移除
        rightSet.remove(s.index);

        rebuildPlayPosText();
    }

    /**
     * Mirror of moveToLeft: the set ignores an index that is already present.
     */
    private void moveToRight(SubtitleItem s) {
        if (s == null) return;

        // 加入 right
        rightSet.add(s.index);

        rebuildPlayPosText();
    }

    private void rebuildDialogLists() {
        leftView.clear();
        subtitleView.clear();
        rightView.clear();

        for (SubtitleItem s : subtitles) {
            if (rightSet.contains(s.index)) {
                leftView.add(s);
            } else if (rightSet.contains(s.index)) {
                rightView.add(s);
            } else {
                subtitleView.add(s);
            }
        }
    }


    /**
     * SharedPreferences stores only string sets, so the indexes are written as decimal strings
     * under this video's key, in a new set each time.
     */
    private void saveRightSet(File videoFile) {
        Set<String> set = new HashSet<>();
        for (int i : rightSet) set.add(String.valueOf(i));
        prefs.edit().putStringSet(KEY_RIGHT + videoFile.getAbsolutePath(), set).apply();
    }

    private void loadRightSet(File videoFile) {
        // A missing key gives null, which leaves the group set empty.
        Set<String> set = prefs.getStringSet(KEY_RIGHT + videoFile.getAbsolutePath(), null);
        rightSet.clear();
        if (set != null) {
            // Each stored string is parsed back to an int and must be a valid decimal integer.
            for (String s : set) rightSet.add(Integer.parseInt(s));
        }
    }

    private void enterFullscreen() {
        // WindowInsetsController exists from API level 30, so this call needs at least that
        // platform version.
        WindowInsetsController controller =
                getWindow().getInsetsController();

        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars()
                    | WindowInsets.Type.navigationBars());

            // The bars come back briefly on an edge swipe and then hide again.
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );
        }
    }

    /**
     * Rebuilds playList by scope while keeping the current sentence, and restarts it without
     * resetting the repeat count.
     */
    private void applyPlayModeOnly() {
        // With no subtitles, playList and playPos are left untouched.
        if (subtitles.isEmpty()) return;

        int curIndex = current != null ? current.index : -1;
        playList.clear();

        switch (playScope) {
            case GROUP_1:
                for (SubtitleItem s : subtitles) {
                    if (!rightSet.contains(s.index)) playList.add(s);
                }
                break;

            case GROUP_2:
                for (SubtitleItem s : subtitles) {
                    if (rightSet.contains(s.index)) playList.add(s);
                }
                break;
        }
        // Falls back to the first sentence when nothing was current or the current one is not in
        // this group.
        playPos = 0;
        if (curIndex >= 0) {
            for (int i = 0; i < playList.size(); i++) {
                if (playList.get(i).index == curIndex) {
                    playPos = i;
                    break;
                }
            }
        }
        // sentenceMode starts true and is not changed by any of the methods here, so a non-empty
        // list restarts playback.
        if (sentenceMode && !playList.isEmpty()) {
            startSentenceAt(playPos, false);
        }
    }

}
