/*
 * Holds the JSON answer of the test-upgrade-new query. Gson fills the fields by name, so their
 * snake_case spellings must match the response keys. It has only getters, and keys missing from a
 * response leave strings null and numbers 0. code and msg carry the server's status and message;
 * the other fields carry the record's versions, file locations and addresses.
 */
package com.caltenex.tool.model;

/**
 * test-upgrade-new/{code} 的返回
 */
public class JieliUiEntity {

    private int code;
    private String msg;
    private String release_version;
    private String ui_version;
    private String ui_path;
    private String diy_file;
    private String auto_ui_path;
    private String ui_fat;
    private String font_bin_file;
    private int config_addr;
    private int ui_start_addr;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getRelease_version() {
        return release_version;
    }

    public String getUi_version() {
        return ui_version;
    }

    public String getUi_path() {
        return ui_path;
    }

    public String getDiy_file() {
        return diy_file;
    }

    public String getAuto_ui_path() {
        return auto_ui_path;
    }

    public String getUi_fat() {
        return ui_fat;
    }

    public String getFont_bin_file() {
        return font_bin_file;
    }

    public int getConfig_addr() {
        return config_addr;
    }

    public int getUi_start_addr() {
        return ui_start_addr;
    }
}
