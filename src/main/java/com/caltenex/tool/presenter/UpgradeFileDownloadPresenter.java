/*
 * Downloads a file by URL into the app's files directory on the io scheduler and reports the saved
 * path, or the failure, to its view on the main thread. setView must be called before a download's
 * result arrives, because both callbacks use the field without a check. The returned Disposable
 * lets the caller drop a pending result.
 */
package com.caltenex.tool.presenter;

import com.caltenex.tool.App;
import com.caltenex.tool.ui.view.UpgradeFileDownloadView;
import com.orhanobut.logger.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 下载升级文件到应用目录
 */
public class UpgradeFileDownloadPresenter {

    private UpgradeFileDownloadView view;

    public void setView(UpgradeFileDownloadView view) {
        this.view = view;
    }

    public Disposable downloadFirmware(String url) {
        return Observable.fromCallable(() -> download(url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> view.onDownloadSuccess(path), throwable -> {
                    Logger.e(throwable, "download fail: " + url);
                    view.onDownloadFail();
                });
    }

    private String download(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // A new OkHttpClient is built for each download. A non-2xx status becomes an IOException
        // such as "HTTP 404", which reaches the error callback.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            String name = url.substring(url.lastIndexOf('/') + 1);
            File file = new File(App.getContext().getFilesDir(), name);
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                sink.writeAll(response.body().source());
            }
            return file.getPath();
        }
    }
}
