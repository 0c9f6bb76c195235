/*
 * Reads a SubRip subtitle file into a list of SubtitleItem objects, one per block made of an index
 * line, a time line and text lines. The first block that cannot be parsed, or any read error,
 * stops parsing, and the items read so far are returned. A missing file gives an empty list.
 * parseTime converts each time to milliseconds.
 */
package com.ralvinix.qekoanki.srt;

import com.ralvinix.qekoanki.model.SubtitleItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class SrtParser {

    public static List<SubtitleItem> parse(File file) {

        List<SubtitleItem> list = new ArrayList<>();

        try (BufferedReader br =
                     new BufferedReader(new FileReader(file))) {

            String line;

            while ((line = br.readLine()) != null) {

                // Blank lines between blocks are skipped so that extra spacing does not reach the
                // index parse.
                if (line.trim().isEmpty()) continue;

                // Each block must start with a numeric index, or parsing ends here. A byte-order
                // mark before the first index is dropped.
                int index = Integer.parseInt(line.replace("\uFEFF", "").trim());

                String timeLine = br.readLine();

                String[] times =
                        timeLine.split("-->");

                long start =
                        parseTime(times[0].trim());

                long end =
                        parseTime(times[1].trim());

                StringBuilder text =
                        new StringBuilder();

                // Text lines are joined with single spaces until a blank line or end of file, so a
                // two-line caption becomes one line.
                while ((line = br.readLine())
                        != null &&
                        !line.trim().isEmpty()) {

                    text.append(line).append(" ");
                }

                list.add(new SubtitleItem(
                        index,
                        start,
                        end,
                        text.toString().trim()
                ));
            }

        } catch (Exception ignored) {}

        return list;
    }

    private static long parseTime(String time) {

        // Expects hh:mm:ss,mmm; for example 00:01:02,500 gives 0 + 60000 + 2000 + 500 = 62500 ms.
        String[] parts = time.split(":");

        String[] secondsAndMillis =
                parts[2].split(",");

        return
                Integer.parseInt(parts[0]) * 3600000L +
                        Integer.parseInt(parts[1]) * 60000L +
                        Integer.parseInt(secondsAndMillis[0]) * 1000L +
                        Integer.parseInt(secondsAndMillis[1]);
    }
}
