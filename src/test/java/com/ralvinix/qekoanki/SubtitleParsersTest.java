/*
 * Checks the two subtitle parsers, SrtParser and SRTUtils, on small SRT texts written to temporary
 * files. The two behave differently. SrtParser keeps each block's own number and stops at the
 * first malformed block. SRTUtils numbers items from 0 by position, and when a block has no time
 * line it keeps the text with the previous item's times.
 */
package com.ralvinix.qekoanki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvinix.qekoanki.model.SubtitleItem;
import com.ralvinix.qekoanki.srt.SrtParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class SubtitleParsersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File srt(String text) throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static void assertItem(SubtitleItem item, int index, long start, long end, String text) {
        assertEquals(index, item.index);
        assertEquals(start, item.startTimeMs);
        assertEquals(end, item.endTimeMs);
        assertEquals(text, item.text);
    }

    @Test
    public void srtParserReadsBlocksWithTheirNumbersTimesAndJoinedLines() throws IOException {
        // 01:02:03,456 is 3600000 + 120000 + 3000 + 456 = 3723456 ms. Blank lines before, between
        // and after blocks are skipped, and text lines are joined with a space.
        List<SubtitleItem> items = SrtParser.parse(srt("\n7\n01:02:03,456 --> 01:02:04,000\nfirst\nline\n\n\n"
                + "9\n00:00:05,000 --> 00:00:06,500\nsecond\n"));
        assertEquals(2, items.size());
        assertItem(items.get(0), 7, 3723456, 3724000, "first line");
        assertItem(items.get(1), 9, 5000, 6500, "second");
        // A byte-order mark before the first index is not part of it.
        assertItem(SrtParser.parse(srt("\uFEFF1\n00:00:01,000 --> 00:00:02,000\nhi\n")).get(0), 1, 1000, 2000, "hi");
    }

    @Test
    public void srtParserStopsAtAMalformedBlockAndKeepsWhatItRead() throws IOException {
        List<SubtitleItem> items = SrtParser.parse(srt("1\n00:00:01,000 --> 00:00:02,000\nkept\n\n"
                + "two\n00:00:03,000 --> 00:00:04,000\nlost\n\n3\n00:00:05,000 --> 00:00:06,000\nlost\n"));
        assertEquals(1, items.size());
        assertEquals("kept", items.get(0).text);
        assertTrue(SrtParser.parse(new File(folder.getRoot(), "missing.srt")).isEmpty());
    }

    @Test
    public void srtUtilsNumbersItemsByPositionAndCarriesTimesOver() throws IOException {
        // 00:01:02,345 is 62345 ms. Each text line is trimmed before joining, so " a " and "b"
        // give "a b".
        List<SubtitleItem> items = SRTUtils.parseSRT(srt("5\n00:01:02,345 --> 00:01:03,000\n a \nb\n\n"
                + "6\nno time line\n\n8\n00:00:09,000 --> 00:00:10,000\nlast"));
        assertEquals(3, items.size());
        assertItem(items.get(0), 0, 62345, 63000, "a b");
        // The block without a time line becomes item 1, with the text that follows its index and
        // the times of the item before it.
        assertItem(items.get(1), 1, 62345, 63000, "no time line");
        // The last block has no trailing newline and is still read.
        assertItem(items.get(2), 2, 9000, 10000, "last");
        // A byte-order mark before the first index is not part of the text.
        assertItem(SRTUtils.parseSRT(srt("\uFEFF1\n00:00:01,000 --> 00:00:02,000\nhi\n")).get(0), 0, 1000, 2000, "hi");
    }

    @Test
    public void srtUtilsStopsAtAMalformedTimeAndKeepsWhatItRead() throws IOException {
        // An unparseable seconds field ends the parse, and the items read before it are kept.
        List<SubtitleItem> items = SRTUtils.parseSRT(srt("1\n00:00:01,000 --> 00:00:02,000\nkept\n\n"
                + "2\n00:00:xx,000 --> 00:00:04,000\nlost\n"));
        assertEquals(1, items.size());
        assertEquals("kept", items.get(0).text);
    }
}
