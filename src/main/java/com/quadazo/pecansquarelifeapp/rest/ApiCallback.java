package com.quadazo.pecansquarelifeapp.rest;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.FragmentActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A successful response with a body goes to onSuccess. An error status goes to onFailure with the
 * server's "message", so the callers' own clean-up (loaders, refresh state) runs for it too.
 * onFailure hides the activity's loader and shows that message, or
 * R.string.check_internet_connection for a network failure.
 */
public abstract class ApiCallback<T> implements Callback<T> {

    private final FragmentActivity activity;

    public ApiCallback(FragmentActivity activity) {
        this.activity = activity;
    }

    public abstract void onSuccess(T body);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // A 2xx reply with an empty body also counts as a failure, so onSuccess never receives
        // null.
        if (response.isSuccessful() && response.body() != null) {
            onSuccess(response.body());
        } else {
            // Server errors go through onFailure like network errors, so a subclass that overrides
            // onFailure runs its clean-up in both cases.
            onFailure(call, new ServerError(readMessage(response)));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // With no activity there is no loader to hide and nowhere to show a toast, so the error is
        // dropped.
        if (activity == null) {
            return;
        }
        activity.showLoader(false);
        // Only ServerError carries the server's own text; every other Throwable is shown as a
        // connectivity problem.
        if (t instanceof ServerError) {
            Toast.makeText(activity, t.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, R.string.check_internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The "message" of the error body's JSON, else the HTTP status text.
     */
    private String readMessage(Response<T> response) {
        try {
            if (response.errorBody() != null) {
                // string() consumes the error body, so it can be read only once, here.
                JsonElement element = new JsonParser().parse(response.errorBody().string());
                if (element.isJsonObject()) {
                    JsonObject error = element.getAsJsonObject();
                    if (error.has("message") && !error.get("message").isJsonNull()) {
                        return error.get("message").getAsString();
                    }
                }
            }
        } catch (Exception ignored) {
            // Not JSON: fall back to the status text.
        }
        // A 502 with no reason phrase gives "Error 502".
        return TextUtils.isEmpty(response.message()) ? "Error " + response.code() : response.message();
    }

    /**
     * An error status answered by the server; the message is the server's.
     */
    public static class ServerError extends Exception {
        public ServerError(String message) {
            super(message);
        }
    }
}
