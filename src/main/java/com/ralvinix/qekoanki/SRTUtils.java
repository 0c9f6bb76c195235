/*
 * Reads an SRT subtitle file into an ordered list of SubtitleItem entries, each holding its list
 * index, start and end in milliseconds, and text. parseSRT goes line by line and tracks whether a
 * time line has been seen. It emits the gathered text at each blank line and at end of file. Any
 * read or parse error is printed, and the entries gathered so far are returned, so a bad file
 * gives a partial or empty list instead of an exception.
 */
package com.ralvinix.qekoanki;

import com.ralvinix.qekoanki.model.SubtitleItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class SRTUtils {

    public static List<SubtitleItem> parseSRT(File file) {
        List<SubtitleItem> list = new ArrayList<>();

        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            StringBuilder text = new StringBuilder();
            long start = 0;
            long end = 0;
            boolean afterTimeLine = false;

            while ((line = br.readLine()) != null) {
                // Removes byte-order marks anywhere in the line, and trimming makes
                // whitespace-only lines count as blank.
                line = line.replace("\uFEFF", "").trim();

                if (line.isEmpty()) {
                    // 一条字幕结束
                    afterTimeLine = false;
                    // Repeated blank lines add nothing, so each index, taken from list.size(),
                    // stays contiguous from zero.
                    if (text.length() > 0) {
                        list.add(new SubtitleItem(
                                list.size(),
                                start,
                                end,
                                text.toString().trim()
                        ));
                        text.setLength(0);
                    }
                    continue;
                }

                // 序号行 (a number after the time line is text)
                if (!afterTimeLine && line.matches("\\d+")) {
                    continue;
                }

                // 时间行
                if (line.contains("-->")) {
                    // For example "00:00:01,000 --> 00:00:02,500" gives start 1000 and end 2500.
                    String[] times = line.split("-->");
                    start = parseTime(times[0].trim());
                    end = parseTime(times[1].trim());
                    // Until the next blank line, number-only lines now count as text, and text
                    // lines are joined with single spaces.
                    afterTimeLine = true;
                    continue;
                }

                // 字幕文本
                text.append(line).append(" ");
            }

            // 文件末尾最后一条
            if (text.length() > 0) {
                // Covers a last cue that is not followed by a blank line.
                list.add(new SubtitleItem(
                        list.size(),
                        start,
                        end,
                        text.toString().trim()
                ));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 00:01:02,345
     */
    private static long parseTime(String time) {
        // Splits on colons and the comma: "00:01:02,345" gives 0, 1, 2 and 345, which make 62345
        // ms. Fewer than four fields throw, and the exception is caught in parseSRT.
        String[] arr = time.split(":|,");
        long h = Long.parseLong(arr[0]);
        long m = Long.parseLong(arr[1]);
        long s = Long.parseLong(arr[2]);
        long ms = Long.parseLong(arr[3]);
        return h * 3600000 + m * 60000 + s * 1000 + ms;
    }
}
