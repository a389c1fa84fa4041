package com.garnolio.icommunityqrcode.retrofit;

import com.garnolio.icommunityqrcode.BuildConfig;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class RetrofitHandler {

    /**
     * The system properties "api.base.url" and "api.auth.url" point the app at another server.
     */
    private static final String API_BASE_URL = System.getProperty("api.base.url", "https://api.app-backend.example/v1/");
    /**
     * Shared builders: each createService call builds a new RestAdapter from them. Debug builds
     * log headers and bodies of every call; release builds log nothing.
     */
    private static RestAdapter.Builder apiBuilder = new RestAdapter.Builder().setEndpoint(API_BASE_URL).setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setClient(new OkClient(new OkHttpClient()));
    /**
     * Points at the host root without the /v1/ path. Used only by createAuthService.
     */
    private static RestAdapter.Builder authBuilder = new RestAdapter.Builder().setEndpoint(System.getProperty("api.auth.url", "https://api.app-backend.example")).setLogLevel(BuildConfig.DEBUG ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setClient(new OkClient(new OkHttpClient()));

    public static <S> S createService(
            Class<S> serviceClass) {
        RestAdapter adapter = apiBuilder.build();

        return adapter.create(serviceClass);
    }

    public static <S> S createAuthService(
            Class<S> serviceClass) {
        RestAdapter adapter = authBuilder.build();

        return adapter.create(serviceClass);
    }
}
