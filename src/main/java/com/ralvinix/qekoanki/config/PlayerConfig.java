/*
 * Stores player settings in a private SharedPreferences file: repeat count, subtitles, auto-play,
 * and which items to play by favorite status. Each setter writes asynchronously with apply(), and
 * each getter supplies its own default when a key has never been written. The three play-mode
 * setters each write both favorite flags in one edit, so the mode is read from the pair.
 */
package com.ralvinix.qekoanki.config;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerConfig {

    private static final String SP_NAME = "player_config";

    private static final String KEY_TIMES = "times";
    private static final String KEY_SUBTITLE = "Subtitle";
    private static final String KEY_PLAY_FAV = "PlayFav";
    private static final String KEY_PLAY_UNFAV = "PlayUnfav";
    private static final String KEY_AUTO = "Auto";

    private final SharedPreferences sp;

    public PlayerConfig(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public int getTimes() {
        // Never returns less than 1: a stored 0 or negative value reads as 1, and an unset key
        // gives 3.
        return Math.max(1, sp.getInt(KEY_TIMES, 3));
    }

    public void setTimes(int times) {
        sp.edit().putInt(KEY_TIMES, Math.max(1, times)).apply();
    }

    public boolean isSubtitleEnabled() {
        return sp.getBoolean(KEY_SUBTITLE, true);
    }

    public void setSubtitleEnabled(boolean enabled) {
        sp.edit().putBoolean(KEY_SUBTITLE, enabled).apply();
    }

    public boolean isPlayFav() {
        return sp.getBoolean(KEY_PLAY_FAV, false);
    }

    public boolean isPlayUnfav() {
        // When neither key has been written, the pair reads as fav false and unfav true.
        return sp.getBoolean(KEY_PLAY_UNFAV, true);
    }

    // 仅播收藏：PlayFav = enabled，PlayUnfav = false
    public void setPlayFav(boolean enabled) {
        // Passing false leaves both flags false, which is the same state setPlayAll writes.
        sp.edit()
                .putBoolean(KEY_PLAY_FAV, enabled)
                .putBoolean(KEY_PLAY_UNFAV, false)
                .apply();
    }

    // 仅播非收藏：PlayUnfav = enabled，PlayFav = false
    public void setPlayUnfav(boolean enabled) {
        sp.edit()
                .putBoolean(KEY_PLAY_UNFAV, enabled)
                .putBoolean(KEY_PLAY_FAV, false)
                .apply();
    }

    // 都播：两个都为 false
    public void setPlayAll() {
        sp.edit()
                .putBoolean(KEY_PLAY_FAV, false)
                .putBoolean(KEY_PLAY_UNFAV, false)
                .apply();
    }

    public boolean isAutoPlay() {
        return sp.getBoolean(KEY_AUTO, true);
    }

    public void setAutoPlay(boolean enabled) {
        sp.edit().putBoolean(KEY_AUTO, enabled).apply();
    }
}
