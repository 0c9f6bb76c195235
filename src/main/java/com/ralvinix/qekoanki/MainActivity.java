/*
 * Lists the video files on shared storage that have a subtitle of the same name beside them, and
 * opens the player for the one tapped. onCreate installs an empty adapter and, without all-files
 * access, sends the user to the system settings. onResume then starts the scan once that access is
 * held. The scan walks the storage root recursively on a worker thread. The UI thread receives the
 * finished list as a new adapter with the click handler attached again. Each click passes the
 * video's absolute path to PlayerActivity as the "videoPath" extra.
 */
package com.ralvinix.qekoanki;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvinix.qekoanki.adapter.VideoListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    VideoListAdapter adapter;

    private static final int REQ_STORAGE = 1001;
    /**
     * Set in onResume so that onResume starts the scan only on the first resume that finds access
     * granted, not again after returning from the player.
     */
    private boolean hasLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 全屏
        WindowInsetsController controller = getWindow().getInsetsController();
        // The controller can be null, in which case the status bar simply stays visible.
        if (controller != null) {
            controller.hide(WindowInsets.Type.statusBars());
            // A swipe reveals the status bar only temporarily, and it hides again by itself.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // 初始化空 Adapter，避免 null 空指针
        adapter = new VideoListAdapter(this, new ArrayList<>()); // 传入一个空列表
        // The RecyclerView gets an adapter at once, before any scan result exists.
        recyclerView.setAdapter(adapter);

        // Adapters replaced later start with no listener, so this same handler is set again
        // wherever the adapter is swapped.
        adapter.setOnClick(file -> {
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("videoPath", file.getAbsolutePath());
            startActivity(i);
        });

        // 权限判断
        if (!hasStoragePermission()) {
            // Opens the settings screen; startActivity returns no result here, so loading waits
            // until onResume sees the access granted.
            requestStoragePermission();
        }
    }


    //权限部分代码
    private boolean hasStoragePermission() {
        // True only when the app holds all-files access, which is the one check used both to
        // request access and to start the scan.
        return Environment.isExternalStorageManager();
    }

    private void requestStoragePermission() {
        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked; an empty result array, as from a cancelled
        // request, skips loading.
        if (requestCode == REQ_STORAGE &&
                grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadAndShowVideosAsync();
        }
    }

    private void loadAndShowVideosAsync() {
        // The list is local to this thread and reaches the UI thread only when the scan has
        // finished, so no adapter ever sees a list still being filled.
        new Thread(() -> {
            List<File> list = new ArrayList<>();
            loadVideosWithSrt(list);
            runOnUiThread(() -> {
                adapter = new VideoListAdapter(this, list);
                recyclerView.setAdapter(adapter);
                adapter.setOnClick(file -> {
                    Intent i = new Intent(this, PlayerActivity.class);
                    i.putExtra("videoPath", file.getAbsolutePath());
                    startActivity(i);
                });
            });
        }).start();
    }

    private void loadVideosWithSrt(List<File> result) {
        // 扫描整个内部存储空间（手机空间）
        File rootDir = Environment.getExternalStorageDirectory();
        // Starts at the shared storage root, so every allowed folder on the device is searched.
        scanDirRecursive(rootDir, result);
    }

    // 递归目录扫描方法（跳过隐藏目录和Android相关目录）
    private void scanDirRecursive(File dir, List<File> result) {
        // A null, missing or non-directory argument returns with result unchanged, which also ends
        // each recursion branch.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;

        File[] files;
        try {
            files = dir.listFiles();
            // listFiles gives null for unreadable directories or on I/O errors; those are skipped
            // silently.
            if (files == null) return;
        } catch (Exception e) {
            return; // 某些目录权限问题跳过
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // 跳过隐藏目录和Android相关目录
                String name = file.getName().toLowerCase(Locale.US);

                // Names are lower-cased first, so ".thumbnails", "Android" and "DATA" are all
                // skipped, at any depth and not only at the root.
                if (name.startsWith(".") || name.equals("android") ||
                        name.equals("obb") || name.equals("data")) {
                    continue;
                }
                scanDirRecursive(file, result);
            } else {
                String name = file.getName().toLowerCase(Locale.US);
                // The extension test ignores case: "Clip.MKV" matches.
                if ((name.endsWith(".mp4") || name.endsWith(".mkv") ||
                        name.endsWith(".avi") || name.endsWith(".webm"))) {
                    // 判断同目录同名srt是否存在
                    File subtitle = new File(file.getAbsolutePath().replaceAll("(?i)\\.(mp4|mkv|avi|webm)$", ".srt"));
                    // The regex replaces only the trailing extension, ignoring case, so
                    // /x/Clip.MP4 is checked as /x/Clip.srt. A video with no such file is left
                    // out.
                    if (subtitle.exists()) {
                        // Entries keep the order in which listFiles and the recursion met them;
                        // nothing sorts them.
                        result.add(file);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the settings screen, which is how the
        // first load starts after access is granted.
        if (!hasLoaded && hasStoragePermission()) {
            hasLoaded = true;
            // The scan runs on a worker thread, so a large storage does not block the UI.
            loadAndShowVideosAsync();
        }
    }
    /**
     * Does the same load synchronously: the storage walk runs on the calling thread before the
     * adapter is replaced.
     */
    private void loadAndShowVideos() {
        ArrayList<File> list = new ArrayList<>();
        loadVideosWithSrt(list);

        // 记得先初始化 adapter，避免空指针
        adapter = new VideoListAdapter(this, list);
        recyclerView.setAdapter(adapter);

        adapter.setOnClick(file -> {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("videoPath", file.getAbsolutePath());
            startActivity(intent);
        });
    }
}
