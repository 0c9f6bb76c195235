/*
 * Drives the app under Robolectric in a fixed order. Storage and the all-files grant are set
 * first, then the activity is built, then emulated time moves forward through advance so that work
 * finished on worker threads can post back to the main looper. The test follows the user's path
 * from the scanned list, through the intent sent by the tapped row, into the player. The other
 * test classes reuse useStorage, allFilesAccess and advance for their own setups.
 */
package com.ralvinix.qekoanki;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way its user does, with Robolectric as the host: shared storage is the
 * folder in -Dstorage (default: sample), all-files access is granted as in system settings,
 * MainActivity lists the videos, the first one (or -Dvideo=name) is tapped, and PlayerActivity
 * plays -Dseconds of emulated time, printing each sentence it shows.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 * Its static helpers are the host's part that the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** Points shared storage at dir. */
    static void useStorage(File dir) {
        // Both calls use the same folder, so the storage root and the registered external
        // directory agree. Tests call this before building any activity.
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.addExternalDir(dir.getAbsolutePath());
    }

    /** The user's choice for all-files access in system settings. */
    static void allFilesAccess(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        // The grant is an app-op for this process's uid and package, which is what the app's own
        // check reads. A refusal is set explicitly as MODE_IGNORED rather than left unset.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Lets ms of emulated time pass in steps, giving the playback thread time to keep up. */
    static void advance(long ms) {
        // Time moves only in whole 100 ms steps, so a request that is not a multiple rounds up:
        // advance(250) runs three steps and idles 300 ms.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                // The short real sleep gives threads outside the looper, such as the playback
                // thread, wall-clock time to run between emulated steps.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void start() {
        // A relative folder name resolves against the working directory, so the default sample
        // means the sample folder of wherever the test is run.
        useStorage(new File(System.getProperty("storage", "sample")).getAbsoluteFile());
        allFilesAccess(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Polls for rows in 100 ms steps, for at most 100 rounds or 10 s of emulated time. An
        // empty folder simply falls through to the no-video message.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            advance(100); // the scan runs on a worker thread
        }
        String wanted = System.getProperty("video", "");
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.videoTitle);
            System.out.println("video: " + title.getText());
            // Every title is printed, but only the first match is kept. With no -Dvideo the empty
            // default matches the first row, and contentEquals compares against the shown
            // CharSequence directly.
            if (row == null && (wanted.isEmpty() || wanted.contentEquals(title.getText()))) {
                row = list.getChildAt(i);
            }
        }
        if (row == null) {
            System.out.println("no video to open");
            return;
        }
        row.performClick();
        // Under Robolectric the tap does not start the player; it only records an intent. That
        // intent is read back here and used to build PlayerActivity, so the player gets exactly
        // the extras the list passed.
        Intent intent = shadowOf(main).getNextStartedActivity();
        System.out.println("opening " + intent.getStringExtra("videoPath"));
        ActivityController<PlayerActivity> player =
                Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        TextView subtitle = player.get().findViewById(R.id.subtitleText);
        TextView playPos = player.get().findViewById(R.id.tvPlayPos);
        String shown = null;
        long seconds = Long.parseLong(System.getProperty("seconds", "20"));
        // Samples the subtitle every 100 ms, which is 200 samples with the default 20 s.
        for (long t = 0; t < seconds * 1000; t += 100) {
            advance(100);
            // A hidden subtitle counts as empty even if the view still holds text.
            String now = subtitle.getVisibility() == View.VISIBLE ? subtitle.getText().toString() : "";
            // Prints only when a non-empty sentence differs from the previous sample. Because
            // shown becomes empty while the subtitle is hidden, the same sentence shown again
            // after a gap is printed again. A sample at t = 3500 prints as 3.5 s.
            if (!now.isEmpty() && !now.equals(shown)) {
                System.out.printf("%6.1f s  [%s]  %s%n", t / 1000.0, playPos.getText(), now);
            }
            shown = now;
        }
        // Takes the player screen through pause, stop and destroy, as leaving it would.
        player.pause().stop().destroy();
    }
}
