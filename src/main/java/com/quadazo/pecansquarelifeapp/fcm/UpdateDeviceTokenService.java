package com.quadazo.pecansquarelifeapp.fcm;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.UserResponse;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;

import java.io.IOException;

import retrofit2.Call;

/**
 * Sends the stored device token to the server as {"user": {"device_token": ..., "device_type":
 * "Android"}} on the JobIntentService worker thread; as a job it also runs while the app is in
 * the background.
 */
public class UpdateDeviceTokenService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

           UserPreferences preferences = UserPreferences.getInstance();

           JsonObject gsonObject =  new JsonObject() ;
           gsonObject.addProperty("device_token", preferences.getDeviceToken());
           gsonObject.addProperty("device_type", "Android");


           JsonObject body = new JsonObject();
           body.add("user",gsonObject);

           ApiInterface client = ApiClient.getClient().create(ApiInterface.class);
           Call<UserResponse> call = client.updateUser(body);
           try {
               // A synchronous call is fine here because onHandleWork already runs off the main
               // thread.
               // The flag is set only when the server accepts the token; an HTTP error status or
               // an IOException leaves it unset.
               if (call.execute().isSuccessful()) {
                   preferences.setDeviceTokenUpdated(true);
               }
           } catch (IOException e) {
               e.printStackTrace();
           }

       }
    }
