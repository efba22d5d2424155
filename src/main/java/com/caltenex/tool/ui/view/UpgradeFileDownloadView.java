/*
 * Callbacks through which the download presenter reports, on the main thread, the saved file's
 * path or a failure.
 */
package com.caltenex.tool.ui.view;

public interface UpgradeFileDownloadView {

    void onDownloadSuccess(String firmwarePath);

    void onDownloadFail();
}
