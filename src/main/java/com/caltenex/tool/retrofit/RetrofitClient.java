/*
 * Builds a new Retrofit service for ApiStores on each call, with Gson conversion and RxJava 2 call
 * adapters. The base URL property is read on every call, so setting it before getApiStores is
 * enough to redirect queries. Retrofit requires that URL to end with '/'.
 */
package com.caltenex.tool.retrofit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * 系统属性，指定升级服务器地址；未设置时为 ApiStores.UPGRADE_URL
     */
    public static final String BASE_URL_PROPERTY = "upgrade.base.url";

    public static ApiStores getApiStores() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, ApiStores.UPGRADE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiStores.class);
    }
}
