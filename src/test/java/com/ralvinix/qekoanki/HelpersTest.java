/*
 * Tests PlayerConfig, MediaScanner, StoragePermission and MediaAdapter each on its own, outside
 * the screens, using the AppLauncher helpers for storage and the all-files grant. Each test builds
 * its inputs, calls the helper and checks the visible result: stored settings, scanned files, the
 * started settings intent, or the bound row and its click.
 */
package com.ralvinix.qekoanki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.ralvinix.qekoanki.config.PlayerConfig;
import com.ralvinix.qekoanki.util.StoragePermission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The public helpers that the two screens don't use. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void playerConfigClampsTimesAndKeepsThePlayFlagsExclusive() {
        Context context = RuntimeEnvironment.getApplication();
        PlayerConfig config = new PlayerConfig(context);
        // Three is the count before anything is stored, and setting zero is raised to one.
        assertEquals(3, config.getTimes());
        config.setTimes(0);
        assertEquals(1, config.getTimes());
        // Writing -4 straight into the stored preferences still reads back as 1. So the lower
        // bound holds on read as well as on set, and getTimes reads storage each time.
        context.getSharedPreferences("player_config", Context.MODE_PRIVATE).edit().putInt("times", -4).apply();
        assertEquals(1, config.getTimes());

        // By default only the unfavourite flag is on. Setting either flag clears the other, and
        // setPlayAll clears both, so in this sequence at most one flag is ever true.
        assertFalse(config.isPlayFav());
        assertTrue(config.isPlayUnfav());
        config.setPlayFav(true);
        assertTrue(config.isPlayFav());
        assertFalse(config.isPlayUnfav());
        config.setPlayUnfav(true);
        assertFalse(config.isPlayFav());
        assertTrue(config.isPlayUnfav());
        config.setPlayAll();
        assertFalse(config.isPlayFav());
        assertFalse(config.isPlayUnfav());
    }

    @Test
    public void mediaScannerListsVideosDirectlyInMovies() throws IOException {
        // Uses the real host path /sdcard/Movies. The two flags record what already existed, so
        // the finally block removes only what this test made.
        File movies = new File("/sdcard/Movies");
        boolean hadSdcard = movies.getParentFile().exists();
        boolean hadMovies = movies.exists();
        // Expected result: a.MOV and b.mkv are found despite mixed case, c.txt is not a video, and
        // sub/d.mp4 is skipped because only files directly in Movies count.
        File[] files = {new File(movies, "a.MOV"), new File(movies, "b.mkv"), new File(movies, "c.txt"),
                new File(movies, "sub/d.mp4")};
        try {
            new File(movies, "sub").mkdirs();
            // createNewFile must return true, so files left over from an earlier run fail the test
            // instead of passing silently.
            for (File f : files) assertTrue(f.createNewFile());
            List<File> found = new ArrayList<>(MediaScanner.scanMovies());
            // The scan order is not relied on; sorting makes the comparison stable.
            found.sort(null);
            assertEquals(List.of(files[0], files[1]), found);
        } finally {
            for (File f : files) f.delete();
            new File(movies, "sub").delete();
            if (!hadMovies) movies.delete();
            if (!hadSdcard) movies.getParentFile().delete();
        }
    }

    @Test
    public void storagePermissionChecksAndAsksForAllFilesAccess() {
        AppLauncher.useStorage(storage.getRoot());
        AppLauncher.allFilesAccess(false);
        // has follows the app-op set by allFilesAccess: refused gives false, allowed gives true.
        assertFalse(StoragePermission.has(RuntimeEnvironment.getApplication()));
        AppLauncher.allFilesAccess(true);
        assertTrue(StoragePermission.has(RuntimeEnvironment.getApplication()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // request starts the per-app settings screen, addressed to this package by a package: URI.
        StoragePermission.request(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.getAction());
        assertEquals("package:com.ralvinix.qekoanki", intent.getDataString());
    }

    @Test
    public void mediaAdapterShowsTheNameAndPassesTheClickedFile() {
        File file = new File("/videos/clip.mp4");
        MediaAdapter adapter = new MediaAdapter(List.of(file));
        // A bare FrameLayout is enough as the parent, and position 0 binds the only file.
        MediaAdapter.VH holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        List<File> clicked = new ArrayList<>();
        // The listener is set after binding and still receives the click, so the row looks up the
        // adapter's current listener when it is tapped.
        adapter.setOnClick(clicked::add);

        holder.tv.performClick();
        // The row shows only the file name, while the click hands back the whole File.
        assertEquals("clip.mp4", holder.tv.getText().toString());
        assertEquals(List.of(file), clicked);
    }
}
