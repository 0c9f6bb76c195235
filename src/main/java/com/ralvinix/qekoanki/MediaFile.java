/*
 * Pairs a video file with its subtitle file; getName gives the video's file name.
 */
package com.ralvinix.qekoanki;

import java.io.File;

public class MediaFile {

    public File videoFile;
    public File srtFile;

    public MediaFile(File video, File srt) {
        this.videoFile = video;
        this.srtFile = srt;
    }

    public String getName() {
        return videoFile.getName();
    }
}
