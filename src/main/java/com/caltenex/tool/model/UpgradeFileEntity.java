/*
 * Holds the JSON answer of the test-upgrade query, filled by Gson through the field names; keys
 * that are missing leave strings null and code 0.
 */
package com.caltenex.tool.model;

/**
 * test-upgrade/{code} 的返回
 */
public class UpgradeFileEntity {

    private int code;
    private String msg;
    private String version;
    private String date;
    private String file;
    private String image;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }

    public String getFile() {
        return file;
    }

    public String getImage() {
        return image;
    }
}
