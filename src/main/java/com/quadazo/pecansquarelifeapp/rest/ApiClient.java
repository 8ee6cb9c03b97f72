package com.quadazo.pecansquarelifeapp.rest;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quadazo.pecansquarelifeapp.app.UserPreferences;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one Retrofit instance. Its OkHttp client sends the stored user token as a bearer
 * token; setClient() rebuilds it after the token changed. Callbacks run on the main thread.
 */
public class ApiClient {

    /**
     * Built lazily by getClient() and replaced only by setClient(), so every service created from
     * it shares one token and base url.
     */
    private static Retrofit retrofit = null;

    /**
     * The server address comes from the "server.url" system property (ends with '/').
     */
    public static String getBaseUrl() {
        return System.getProperty("server.url", "http://localhost:8080/");
    }

    public static Retrofit getClient() {
        if (retrofit == null) {
            setClient();
        }
        return retrofit;
    }

    public static void setClient() {
        // The token is captured when the client is built. A token changed later is not sent until
        // setClient() runs again.
        final String token = UserPreferences.getInstance().getUserToken();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // An empty or null token sends no Authorization header at all.
                    if (!TextUtils.isEmpty(token)) {
                        request = request.newBuilder()
                                .header("Authorization", "Bearer " + token)
                                .build();
                    }
                    return chain.proceed(request);
                })
                .build();
        // Callbacks are posted to the main looper, so ApiCallback can hide loaders and show toasts
        // directly.
        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
