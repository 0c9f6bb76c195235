/*
 * Drives PlayerActivity on copies of sample/clip.mp4 and its subtitles in a temporary folder, with
 * settings seeded into the anki_video preferences before open. Each test builds the activity from
 * the same intent MainActivity sends, moves emulated time with AppLauncher.advance, and reads the
 * screen through tvPlayPos, the subtitle text and the player's position. tvPlayPos holds a
 * sentence number, the sizes of the two groups, the play count and the file name. Per-video keys
 * append the absolute path to a prefix, while repeat_times, play_mode and subtitle_mode are shared
 * by all videos.
 */
package com.ralvinix.qekoanki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The player screen, opened as MainActivity opens it, on the sample clip and its three sentences. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The three sentences of the sample subtitles, in order. S2 is the one left in group 1 when
     * the dialog's group button sorts them.
     */
    private static final String S1 = "Good morning.";
    private static final String S2 = "This second sentence is longer than thirty characters.";
    private static final String S3 = "See you later.";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File video;
    private SharedPreferences prefs;
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    @Before
    public void setUp() throws IOException {
        video = copySample("clip.mp4");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("anki_video", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Tests that already ended the activity themselves are not taken through the lifecycle
        // again.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private File copySample(String name) throws IOException {
        File target = new File(storage.getRoot(), name);
        // Always copies from the same clip, whatever name is asked for. The subtitle gets the same
        // base name because the pattern replaces only the last extension, so lesson.mkv gets
        // lesson.srt.
        Files.copy(new File("sample/clip.mp4").toPath(), target.toPath());
        Files.copy(new File("sample/clip.srt").toPath(),
                new File(storage.getRoot(), name.replaceAll("\\.\\w+$", ".srt")).toPath());
        return target;
    }

    private void open(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("videoPath", file.getAbsolutePath());
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Player player() {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    /** The sentence number that tvPlayPos shows first. */
    private int sentence() {
        // For a tvPlayPos of 1 3|0 0 clip.mp4, this returns the part before the first space, here
        // 1.
        return Integer.parseInt(text(R.id.tvPlayPos).split(" ")[0]);
    }

    private void advanceUntilPosition(long ms) {
        // Stops once the player reaches ms or after 200 steps (20 s of emulated time), so a
        // stalled player does not loop forever.
        for (int i = 0; i < 200 && player().getCurrentPosition() < ms; i++) AppLauncher.advance(100);
    }

    private void touch(float fromX, float toX) {
        View view = activity.findViewById(R.id.playerView);
        long t = SystemClock.uptimeMillis();
        // Sends a down, one move halfway and an up, all at y = 100, within 100 ms. Equal from and
        // to make a tap; differing values make a horizontal swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        // The 400 ms afterward let any delayed handling of the gesture run before the checks.
        AppLauncher.advance(400);
    }

    private String key(String prefix) {
        // Because the key ends in the absolute path, copies under other names keep separate
        // settings.
        return prefix + video.getAbsolutePath();
    }

    @Test
    public void opensAListedMkvWithItsSubtitlesAndPlaysIt() throws IOException {
        // An mkv with its .srt opens the same way: after half a second sentence 1 shows and
        // playback is running.
        open(copySample("lesson.mkv"));
        AppLauncher.advance(500);

        assertEquals("1 3|0 0 lesson.mkv", text(R.id.tvPlayPos));
        assertEquals(S1, text(R.id.subtitleText));
        assertTrue(player().isPlaying());
    }

    @Test
    public void restoresTheSavedSettingsOfTheVideo() {
        // These values set the repeat count, play mode and display mode buttons. right_ holding 1
        // puts the first sentence in group 2, so the groups read 2|1 and playback starts on S2,
        // with play count 5.
        prefs.edit().putInt("repeat_times", 2).putInt("play_mode", 1).putInt("subtitle_mode", 2)
                .putStringSet(key("right_"), Set.of("1")).putInt(key("play_count_"), 5).apply();

        open(video);

        assertEquals("2", text(R.id.tvTimes));
        assertEquals("手动下一句", text(R.id.btnPlayMode));
        assertEquals("一直显示", text(R.id.btnSubtitleMode));
        assertEquals("1 2|1 5 clip.mp4", text(R.id.tvPlayPos));
        assertEquals(S2, text(R.id.subtitleText));
        assertEquals(View.VISIBLE, visibility(R.id.subtitleText));
    }

    @Test
    public void autoModeRepeatsEachSentenceThenMovesOnAndCountsEachRound() {
        prefs.edit().putInt("repeat_times", 2).apply();
        open(video);
        assertEquals("2", text(R.id.tvTimes));

        List<Integer> visited = new ArrayList<>();
        int[] replays = new int[4];
        long last = 0;
        // Loops up to 300 steps (30 s) until the screen is back at sentence 1 with play count 1,
        // which marks one full round.
        for (int i = 0; i < 300 && !text(R.id.tvPlayPos).equals("1 3|0 1 clip.mp4"); i++) {
            AppLauncher.advance(100);
            long position = player().getCurrentPosition();
            // A change of sentence number is a visit. Otherwise, a jump back of more than 500 ms
            // within the same sentence is a replay. With repeat_times 2 each sentence plays twice,
            // so each gets one replay, and slot 0 of replays stays unused.
            if (visited.isEmpty() || visited.get(visited.size() - 1) != sentence()) {
                visited.add(sentence());
            } else if (position < last - 500) {
                replays[sentence()]++;
            }
            last = position;
        }

        assertEquals(List.of(1, 2, 3, 1), visited);
        assertArrayEquals(new int[]{0, 1, 1, 1}, replays);
        // The finished round is stored once, under the per-video key.
        assertEquals(1, prefs.getInt(key("play_count_"), 0));
    }

    @Test
    public void manualModeRepeatsTheSentenceUntilNext() {
        prefs.edit().putInt("play_mode", 1).apply();
        open(video);
        assertTrue(activity.findViewById(R.id.btnNext).isEnabled());

        int replays = 0;
        long last = 0;
        // 80 steps are 8 s. In manual mode the sentence stays 1 and loops, so at least two jumps
        // back are seen.
        for (int i = 0; i < 80; i++) {
            AppLauncher.advance(100);
            if (player().getCurrentPosition() < last - 500) replays++;
            last = player().getCurrentPosition();
            assertEquals(1, sentence());
        }
        assertTrue(replays >= 2);

        // Only btnNext moves on, straight to S2.
        click(R.id.btnNext);
        assertEquals(2, sentence());
        assertEquals(S2, text(R.id.subtitleText));
    }

    @Test
    public void normalModeShowsTheSubtitleOfThePosition() {
        prefs.edit().putInt("play_mode", 0).apply();
        open(video);

        // In normal mode the subtitle follows the position, so shortly after 3300 ms S2 is
        // showing.
        advanceUntilPosition(3300);
        AppLauncher.advance(300);
        assertEquals(S2, text(R.id.subtitleText));
        assertEquals(View.VISIBLE, visibility(R.id.subtitleText));

        // Opening and closing the grouping dialog leaves the position where it was.
        click(R.id.btnSubtitleFavList);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the dialog must not rewind, so the position stays at or past 3300.
        assertTrue(player().getCurrentPosition() >= 3300);

        advanceUntilPosition(7800);
        AppLauncher.advance(300);
        // At 7800 ms and 300 ms beyond, the subtitle view is gone.
        assertEquals(View.GONE, visibility(R.id.subtitleText));
    }

    @Test
    public void playModeButtonCyclesTheModesAndSavesThem() {
        open(video);
        // The labels of stored modes 0, 1 and 2, in order. The default is mode 2, so the first
        // click gives mode 0, and btnNext is enabled only in mode 1.
        String[] names = {"正常播放", "手动下一句", "自动下一句"};
        for (int mode = 0; mode < 3; mode++) {
            click(R.id.btnPlayMode);
            assertEquals(names[mode], text(R.id.btnPlayMode));
            assertEquals(mode, prefs.getInt("play_mode", -1));
            assertEquals(mode == 1, activity.findViewById(R.id.btnNext).isEnabled());
        }
    }

    @Test
    public void repeatCountStepsTheShownCountEvenAfterAManualPass() {
        prefs.edit().putInt("play_mode", 1).apply();
        open(video);
        // 3.5 s lets sentence 1 complete a manual pass before the count is changed.
        AppLauncher.advance(3500);

        // The default of three steps up to 4. Five presses down stop at 1, and each value is
        // stored.
        click(R.id.btnTimesPlus);
        assertEquals("4", text(R.id.tvTimes));
        assertEquals(4, prefs.getInt("repeat_times", 0));
        for (int i = 0; i < 5; i++) click(R.id.btnTimesMinus);
        assertEquals("1", text(R.id.tvTimes));
        assertEquals(1, prefs.getInt("repeat_times", 0));
    }

    @Test
    public void displayModeShowsTheSubtitleByPass() {
        prefs.edit().putInt("repeat_times", 2).apply();
        open(video);
        // The default display mode 0 shows the subtitle on the first pass.
        assertEquals("首轮显示", text(R.id.btnSubtitleMode));
        assertEquals(View.VISIBLE, visibility(R.id.subtitleText));

        // With two repeats, 3.5 s reaches the second pass, which hides it. Each click then moves
        // to the next mode and applies visibility at once: shown for modes 1 and 2, hidden for 3
        // and 0, and stored as (i + 1) % 4.
        AppLauncher.advance(3500);
        assertEquals(View.GONE, visibility(R.id.subtitleText));
        String[] names = {"末轮显示", "一直显示", "不显示", "首轮显示"};
        int[] shown = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < 4; i++) {
            click(R.id.btnSubtitleMode);
            assertEquals(names[i], text(R.id.btnSubtitleMode));
            assertEquals(shown[i], visibility(R.id.subtitleText));
            assertEquals((i + 1) % 4, prefs.getInt("subtitle_mode", -1));
        }
    }

    @Test
    public void speedButtonSetsThePlaybackSpeed() {
        open(video);
        click(R.id.btnSpeed14);
        // The button sets speed 1.4 directly in the player's parameters.
        assertEquals(1.4f, player().getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void seekBarJumpsToTheSentenceAndKeepsFollowing() {
        open(video);
        AppLauncher.advance(1000);
        SeekBar bar = activity.findViewById(R.id.seekBar);
        // The drag is replayed on the listener read from the shadow, as start tracking,
        // setProgress, then stop tracking.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();

        // Just before a sentence's start, the drag lands on that sentence.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(2700);
        listener.onStopTrackingTouch(bar);
        assertEquals(2, sentence());
        assertEquals(S2, text(R.id.subtitleText));

        AppLauncher.advance(1000);
        listener.onStartTrackingTouch(bar);
        // 5200 likewise lands on sentence 3.
        bar.setProgress(5200);
        listener.onStopTrackingTouch(bar);
        assertEquals(3, sentence());
        assertEquals(S3, text(R.id.subtitleText));

        AppLauncher.advance(2000);
        // After release the bar keeps following playback. Two seconds later it has moved past 5200
        // and stays within 500 ms of the player's position, so progress is measured in
        // milliseconds.
        assertTrue(bar.getProgress() > 5200);
        assertTrue(Math.abs(bar.getProgress() - player().getCurrentPosition()) < 500);
    }

    @Test
    public void tapOrSettingPausesAndShowsTheControlsThenResumes() {
        open(video);
        AppLauncher.advance(500);

        // Equal start and end make a tap, which shows the controls and pauses.
        touch(150, 150);
        assertEquals(View.VISIBLE, visibility(R.id.controlLayout));
        assertFalse(player().getPlayWhenReady());

        // btnSetting hides the controls again and resumes playback.
        click(R.id.btnSetting);
        assertEquals(View.GONE, visibility(R.id.controlLayout));
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void swipesMoveTheCurrentSentenceBetweenGroups() {
        open(video);
        // A right swipe, from x 20 to 300, moves the current sentence into group 2, and a left
        // swipe moves it back.
        touch(20, 300);
        assertEquals("1 2|1 0 clip.mp4", text(R.id.tvPlayPos));
        touch(300, 20);
        assertEquals("1 3|0 0 clip.mp4", text(R.id.tvPlayPos));

        // Leaving with the system back action keeps the groups.
        touch(20, 300);
        // The system back action, then the full lifecycle; reopening shows the group kept.
        activity.getOnBackPressedDispatcher().onBackPressed();
        controller.pause().stop().destroy();
        open(video);
        assertEquals("1 2|1 0 clip.mp4", text(R.id.tvPlayPos));
    }

    @Test
    public void groupScopeNeedsGroupTwoThenPlaysOnlyIt() {
        open(video);
        // With group 2 empty, choosing its scope is refused with a toast and the scope stays on
        // group 1.
        click(R.id.btnPlayScope);
        assertEquals("请先浏览字幕，进行分组", ShadowToast.getTextOfLatestToast());
        assertEquals("1组", text(R.id.btnPlayScope));

        touch(20, 300);
        click(R.id.btnPlayScope);
        assertEquals("2组", text(R.id.btnPlayScope));
        // Scope 2 is stored per video as 1. For the next 10 s only S1, the sole sentence in group
        // 2, plays.
        assertEquals(1, prefs.getInt(key("play_scope_"), 0));
        for (int i = 0; i < 100; i++) {
            AppLauncher.advance(100);
            assertEquals(S1, text(R.id.subtitleText));
        }
    }

    private static void swipeRow(RecyclerView list, int direction) throws Exception {
        ShadowLooper.idleMainLooper();
        // Reads the private callback of ItemTouchHelper by reflection, finding the helper as the
        // list's first item decoration. onSwiped is then called on the first row's holder,
        // skipping the touch gesture. Idling first lets the list lay out so that the holder
        // exists.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(0), direction);
    }

    @Test
    public void groupingDialogMovesRowsAndRebuildsThePlayListOnClose() throws Exception {
        open(video);
        click(R.id.btnSubtitleFavList);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView left = dialog.findViewById(R.id.rvLeft);
        RecyclerView right = dialog.findViewById(R.id.rvRight);
        TextView group = dialog.findViewById(R.id.btnShort);
        assertEquals(3, left.getAdapter().getItemCount());

        // A right swipe moves a row from the left list to the right, and a left swipe moves it
        // back.
        swipeRow(left, ItemTouchHelper.RIGHT);
        assertEquals(2, left.getAdapter().getItemCount());
        assertEquals(1, right.getAdapter().getItemCount());
        swipeRow(right, ItemTouchHelper.LEFT);
        assertEquals(0, right.getAdapter().getItemCount());

        // The group button toggles. The first press moves two rows right, leaving one on the left,
        // and shows the reset label. The second press empties the right list again, and the third
        // groups once more before the dialog closes.
        group.performClick();
        assertEquals("重置", group.getText().toString());
        assertEquals(1, left.getAdapter().getItemCount());
        group.performClick();
        assertEquals("分组", group.getText().toString());
        assertEquals(0, right.getAdapter().getItemCount());
        group.performClick();

        dialog.findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // On close the groups are saved and the play list is rebuilt. Sentences 1 and 3 are in
        // group 2, so group 1 plays only S2 and the groups read 1|2.
        assertEquals(Set.of("1", "3"), prefs.getStringSet(key("right_"), null));
        assertEquals("1 1|2 0 clip.mp4", text(R.id.tvPlayPos));
        assertEquals(S2, text(R.id.subtitleText));
    }

    @Test
    public void exitSavesTheGroupsAndFinishes() {
        open(video);
        touch(20, 300);
        click(R.id.btnExit);
        // Exit stores the group before finishing.
        assertEquals(Set.of("1"), prefs.getStringSet(key("right_"), null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reopeningStartsAtTheSentenceLeft() {
        prefs.edit().putInt("play_mode", 1).apply();
        open(video);
        // A short advance before each click lets the player settle; the two clicks reach sentence
        // 3.
        AppLauncher.advance(100);
        click(R.id.btnNext);
        AppLauncher.advance(100);
        click(R.id.btnNext);
        controller.pause().stop().destroy();

        open(video);
        AppLauncher.advance(1000);
        // Reopening resumes at sentence 3, with the position at least 5500 ms.
        assertEquals(3, sentence());
        assertEquals(S3, text(R.id.subtitleText));
        assertTrue(player().getCurrentPosition() >= 5500);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void orientationFollowsTheFirstVideoSize() throws Exception {
        open(video);
        // Reads the player's private listeners field by reflection to send size events. A wide
        // size followed by a tall size leaves the screen in landscape, so only the first size sets
        // the orientation.
        Field field = player().getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        ListenerSet<Player.Listener> listeners = (ListenerSet<Player.Listener>) field.get(player());

        listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, l -> l.onVideoSizeChanged(new VideoSize(64, 36)));
        listeners.sendEvent(Player.EVENT_VIDEO_SIZE_CHANGED, l -> l.onVideoSizeChanged(new VideoSize(36, 64)));

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
