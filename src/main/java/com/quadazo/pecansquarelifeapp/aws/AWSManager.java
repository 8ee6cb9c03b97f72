/*
 * Sends one image file to the server with an HTTP PUT through a single shared OkHttp client and
 * reports the result on the main thread. uploadImage builds the object name and URL and enqueues
 * the request. The OkHttp callback runs on a background thread, reads "url" from the JSON answer
 * and posts the outcome to the main Looper. Callers reach the one process-wide instance through
 * getInstance.
 */
package com.quadazo.pecansquarelifeapp.aws;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Uploads photos to the server's upload path (ApiClient.getBaseUrl() + "uploads/<name>") and
 * hands back the URL the server answers with.
 */
public class AWSManager {

    /**
     * Called on the main thread: success with the photo's URL, or false and null.
     */
    public interface UploadCallback {
        void onUploadComplete(boolean success, String imageUrl);
    }

    private static AWSManager instance;

    /**
     * One client is reused for all uploads, so connections and worker threads are shared between
     * them.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main Looper, so UploadCallback runs on the UI thread whichever OkHttp thread
     * delivers the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized AWSManager getInstance() {
        if (instance == null) {
            instance = new AWSManager();
        }
        return instance;
    }

    /**
     * PUTs the file's bytes as "user-<userId>-<time>-<file name>"; the server answers {"url": ...}.
     */
    public void uploadImage(int userId, String filePath, UploadCallback callback) {
        File file = new File(filePath);
        // The user id and the millisecond time keep names apart across users and across repeated
        // uploads of the same file. For example, user 42 uploading photo.jpg at time 1234 gives
        // "user-42-1234-photo.jpg".
        String name = "user-" + userId + "-" + System.currentTimeMillis() + "-" + file.getName();
        // Guessed from the file extension only. An unknown extension gives null, which falls back
        // to image/jpeg below.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // addPathSegment percent-encodes the name, so spaces or slashes in the file name stay
        // inside one path segment.
        HttpUrl url = HttpUrl.get(ApiClient.getBaseUrl()).newBuilder()
                .addPathSegment("uploads")
                .addPathSegment(name)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .put(RequestBody.create(MediaType.parse(type != null ? type : "image/jpeg"), file))
                .build();
        // enqueue returns at once. Exactly one of the two methods below later runs on an OkHttp
        // worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure or a cancelled call is reported as false with no URL.
                mainHandler.post(() -> callback.onUploadComplete(false, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                String imageUrl = null;
                // try-with-resources closes the body, and so frees the connection, on every path,
                // including parse errors.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        JsonObject answer = new Gson().fromJson(body.string(), JsonObject.class);
                        // A non-2xx status, an empty answer, or an answer without a non-null "url"
                        // all leave imageUrl null, which is reported as a failure.
                        if (answer != null && answer.has("url") && !answer.get("url").isJsonNull()) {
                            imageUrl = answer.get("url").getAsString();
                        }
                    }
                } catch (Exception e) {
                    // Any read or parse error, such as a body that is not JSON, becomes a failed
                    // upload instead of escaping the callback.
                    imageUrl = null;
                }
                // Copied into a final local because the lambda cannot capture imageUrl, which is
                // reassigned.
                final String uploadedUrl = imageUrl;
                mainHandler.post(() -> callback.onUploadComplete(uploadedUrl != null, uploadedUrl));
            }
        });
    }
}
