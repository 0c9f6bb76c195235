/*
 * Plain mutable holder that the subtitle parsers fill and the tests read field by field. Its times
 * are absolute milliseconds, so 01:02:03,456 is stored as 3723456.
 */
package com.ralvinix.qekoanki.model;

/**
 * One subtitle cue: its number, its start and end in milliseconds and its text.
 */
public class SubtitleItem {

    public int index;
    public long startTimeMs;
    public long endTimeMs;
    public String text;

    public SubtitleItem(int index, long startTimeMs, long endTimeMs, String text) {
        this.index = index;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.text = text;
    }
}
