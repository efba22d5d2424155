/*
 * Persists the hex-edited transfer settings (start position, length, band start position) and the
 * last accepted authorization code in the private "config" SharedPreferences. The chosen upgrade
 * file path and the Jieli font flag live only in memory on the one shared instance. The
 * authorization screen writes these values before moving on, and every caller reaches the same
 * state through getInstance().
 */
package com.caltenex.tool.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltenex.tool.App;

/**
 * 升级文件
 */
public class UpgradeFileProvider {

    private static final String START_POSITION = "start_position";
    private static final String LENGTH = "length";
    private static final String BAND_START_POSITION = "band_start_position";
    private static final String AUTH_CODE = "auth_code";

    /**
     * Opened once in the constructor; all four keys above are read and written through it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Held in memory only, so it is null in a new process until saveUpgradeFile runs again.
     */
    private String upgradeFilePath;
    /**
     * Jieli 字库文件升级时为 true
     */
    private boolean isFontUpdate = false;

    private UpgradeFileProvider() {
        sharedPreferences = App.getContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance() call, and class
     * initialization makes that happen once even with concurrent callers.
     */
    private static class UpgradeFileProviderHolder {
        private static UpgradeFileProvider INSTANCE = new UpgradeFileProvider();
    }

    public static UpgradeFileProvider getInstance() {
        return UpgradeFileProviderHolder.INSTANCE;
    }

    public String getUpgradeFilePath() {
        return upgradeFilePath;
    }

    public void saveUpgradeFile(String path) {
        this.upgradeFilePath = path;
    }

    /**
     * Returns the built-in default until setStartPosition has run once; the fragment displays the
     * value with Integer.toHexString.
     */
    public int getStartPosition() {
        return sharedPreferences.getInt(START_POSITION, 548864);
    }

    public void setStartPosition(int startPosition) {
        // apply() writes to disk asynchronously, but the next get on the same preferences sees the
        // new value at once.
        sharedPreferences.edit().putInt(START_POSITION, startPosition).apply();
    }

    public int getLength() {
        return sharedPreferences.getInt(LENGTH, 40960);
    }

    public void setLength(int length) {
        sharedPreferences.edit().putInt(LENGTH, length).apply();
    }

    public int getBandStartPosition() {
        return sharedPreferences.getInt(BAND_START_POSITION, 8937472);
    }

    public void setBandStartPosition(int bandStartPosition) {
        sharedPreferences.edit().putInt(BAND_START_POSITION, bandStartPosition).apply();
    }

    /**
     * Empty string when no code has been accepted yet, which the fragment treats as nothing to
     * prefill.
     */
    public String getAuthCode() {
        return sharedPreferences.getString(AUTH_CODE, "");
    }

    public void setAuthCode(String authCode) {
        sharedPreferences.edit().putString(AUTH_CODE, authCode).apply();
    }

    public boolean isFontUpdate() {
        return isFontUpdate;
    }

    public void setFontUpdate(boolean fontUpdate) {
        isFontUpdate = fontUpdate;
    }

}
