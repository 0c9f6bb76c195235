/*
 * Exercises the video list screen against temporary shared storage filled with empty files, since
 * only names and folders matter to the scan. Each test sets storage and the grant before building
 * the activity, then waits through titles for the worker thread's scan to reach the list. The
 * tests cover which files are listed, how refused and granted access drive the scan, and the
 * intent that a tapped row sends to the player.
 */
package com.ralvinix.qekoanki;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Creates missing parent folders first, so nested paths like a/b/deep.webm work. The files
     * stay empty.
     */
    private File touch(String path) throws IOException {
        File f = new File(storage.getRoot(), path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    /** The listed names, once the worker's scan has shown at least count rows (or after 1 s). */
    private static List<String> titles(MainActivity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Always idles at least once, even for count 0, then keeps going while fewer than count
        // rows are shown, for up to 50 rounds of 20 ms real time. It returns whatever is shown by
        // then, so a wrong count shows up as a differing list rather than a hang.
        for (int i = 0; i < 50 && (i == 0 || list.getChildCount() < count); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.videoTitle)).getText().toString());
        }
        // Natural string order puts upper case first, so Up.AVI sorts before clip.mp4.
        names.sort(null);
        return names;
    }

    @Test
    public void listsVideosWithSubtitlesAtAnyDepthSkippingSystemFolders() throws Exception {
        // Each video pairs with an .srt of the same base name, except nosub.mkv and LOUD.MKV.
        // notes.srt pairs with a non-video, and the .hidden, Android, obb and DATA folders hold
        // paired videos that must be skipped.
        for (String path : new String[]{"clip.mp4", "clip.srt", "a/b/deep.webm", "a/b/deep.srt",
                "Movies/Up.AVI", "Movies/Up.srt", "nosub.mkv", "LOUD.MKV", "notes.txt", "notes.srt",
                ".hidden/h.mp4", ".hidden/h.srt", "Android/x.mp4", "Android/x.srt",
                "obb/o.mp4", "obb/o.srt", "DATA/d.mp4", "DATA/d.srt"}) {
            touch(path);
        }
        AppLauncher.useStorage(storage.getRoot());
        AppLauncher.allFilesAccess(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Only the three paired videos outside the skipped folders remain, found at the root, in
        // Movies and two levels down. Up.AVI shows that extension case is ignored.
        assertEquals(List.of("Up.AVI", "clip.mp4", "deep.webm"), titles(activity, 3));
    }

    @Test
    public void withoutAccessAsksForItAndLoadsOnceGranted() throws Exception {
        touch("clip.mp4");
        touch("clip.srt");
        AppLauncher.useStorage(storage.getRoot());
        AppLauncher.allFilesAccess(false);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Without the grant, creating the activity starts the general all-files settings screen
        // instead of scanning.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(List.of(), titles(activity, 0));

        AppLauncher.allFilesAccess(true);
        // The grant changes while the activity is paused, and resuming the same instance is what
        // must trigger the scan.
        controller.pause();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // The scan runs on a worker thread, so the resume returns before any row is shown.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(List.of("clip.mp4"), titles(activity, 1));
        touch("more.webm");
        touch("more.srt");
        // A second resume after new files appear does not rescan: titles waits for two rows and
        // still finds only clip.mp4.
        controller.pause().resume();
        assertEquals(List.of("clip.mp4"), titles(activity, 2));

        // A permission result with request code 1001 and a granted entry does rescan, and it picks
        // up more.webm.
        activity.onRequestPermissionsResult(1001, new String[]{"x"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("clip.mp4", "more.webm"), titles(activity, 2));
    }

    @Test
    public void tappingARowOpensThePlayerWithItsPath() throws Exception {
        File video = touch("clip.mp4");
        touch("clip.srt");
        AppLauncher.useStorage(storage.getRoot());
        AppLauncher.allFilesAccess(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the row to appear before tapping it.
        titles(activity, 1);

        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0).performClick();

        // The tap only records the intent. That intent names PlayerActivity and carries the
        // video's absolute path as videoPath.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), started.getStringExtra("videoPath"));
    }
}
