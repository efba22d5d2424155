/*
 * Holds the numeric upgrade-type codes and UI start addresses as constants, plus one in-memory
 * instance recording the current upgrade type, UI start position and MCU type. The fragment reads
 * the type and sets the other two fields from user choices. Nothing is persisted, so a new process
 * starts with type 0 (matching no constant), DEFAULT_START_POSITION and NORDIC.
 */
package com.caltenex.tool.provider;

/**
 * 升级类型
 */
public class UpgradeTypeProvider {

    /**
     * 固件升级
     */
    public static final int FIRMWARE_UPGRADE = 1;

    /**
     * TP升级
     */
    public static final int TP_UPGRADE = 3;

    /**
     * 表盘升级
     */
    public static final int UI_UPGRADE = 2;

    /**
     * 多表盘升级
     */
    public static final int MULTI_WTACH_FACE = 5;

    /**
     * GOODIX UI升级
     */
    public static final int GOODIX_UI_UPGRADE = 4;

    /**
     * BK升级
     */
    public static final int BK_UPGRADE = 6;

    /**
     * JieLi UI升级
     */
    public static final int JIELI_UI_UPGRADE = 7;

    /**
     * 默认起始地址
     */
    public static final int DEFAULT_START_POSITION = 0x000C8000;

    /**
     * 手环起始地址
     */
    public static final int BONG_START_POSITION = 0x001A8000;

    /**
     * 其他起始地址
     */
    public static final int SIFLI_POSITION = 0x000;
    /**
     * The four address constants are the values the UI spinner chooses between: positions 0 to 3
     * map to DEFAULT, BONG, NEW and SIFLI.
     */
    public static final int NEW_START_POSITION = 0x002AB000;


    private UpgradeTypeProvider() {
    }

    private static class UpgradeTypeProviderHolder {
        private static UpgradeTypeProvider INSTANCE = new UpgradeTypeProvider();
    }

    public static UpgradeTypeProvider getInstance() {
        return UpgradeTypeProviderHolder.INSTANCE;
    }

    /**
     * The fragment reads this in onActivityCreated to decide which controls to show, so it must
     * already hold one of the constants above by then.
     */
    private int upgradeType;
    private int uiStartPosition = DEFAULT_START_POSITION;
    private McuType mcuType = McuType.NORDIC;

    public void setUpgradeType(int upgradeType) {
        this.upgradeType = upgradeType;
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public int getUiStartPosition() {
        return uiStartPosition;
    }

    public void setUiStartPosition(int uiStartPosition) {
        this.uiStartPosition = uiStartPosition;
    }

    public McuType getMcuType() {
        return mcuType;
    }

    public void setMcuType(McuType mcuType) {
        this.mcuType = mcuType;
    }

    /**
     * The fragment picks the value from the checked radio button once the file is ready; NORDIC is
     * the fallback when no button is checked.
     */
    public enum McuType {
        NORDIC,
        REALTEK,
        REALTEK_8763,
        GOODIX,
        SIFLI,
        SIFLI_NO_UI,
        SIFLI_FIX,
        JIELI,
        HISILICON,
        HISILICON_AUIDO
    }
}
