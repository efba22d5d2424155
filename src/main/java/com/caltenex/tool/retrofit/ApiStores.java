/*
 * Declares the Retrofit endpoints that look up an upgrade package by authorization code; each call
 * returns an RxJava Observable that emits the parsed entity.
 */
package com.caltenex.tool.retrofit;

import com.caltenex.tool.model.JieliUiEntity;
import com.caltenex.tool.model.UpgradeFileEntity;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ApiStores {

    /**
     * crp base url
     */
    String CRP_BASE_URL = "http://api.band-tools.example/";

    /**
     * upgrade base url
     */
    String UPGRADE_URL = "https://p.watch-upgrade.example/";

    /**
     * encoded = true keeps the slash in values such as "firmware/CODE" from being percent-escaped,
     * so the prefix becomes part of the URL path.
     */
    @GET("test-upgrade/{code}")
    Observable<UpgradeFileEntity> getUpgradeFile(@Path(value = "code", encoded = true) String code);

    @GET("test-upgrade-new/{code}")
    Observable<JieliUiEntity> getJieliUiFile(@Path("code") String code);
}
