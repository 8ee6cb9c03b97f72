package com.quadazo.pecansquarelifeapp.fcm;

import android.app.IntentService;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.UserResponse;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;

import java.io.IOException;

import retrofit2.Call;

/**
 * Sends the stored device token to the server as {"user": {"device_token": ..., "device_type":
 * "Android"}} on the IntentService worker thread.
 */
public class UpdateDeviceTokenService extends IntentService {

    public UpdateDeviceTokenService() {
        super("UpdateDeviceTokenService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

           UserPreferences preferences = UserPreferences.getInstance();

           JsonObject gsonObject =  new JsonObject() ;
           gsonObject.addProperty("device_token", preferences.getDeviceToken());
           gsonObject.addProperty("device_type", "Android");


           JsonObject object = new JsonObject();
           object.add("user",gsonObject);

           ApiInterface client = ApiClient.getClient().create(ApiInterface.class);
           Call<UserResponse> call = client.updateUser(object);
           try {
               // A synchronous call is fine here because onHandleIntent already runs off the main
               // thread.
               call.execute();
               // The flag is set whenever a response comes back, including an HTTP error status;
               // only an IOException leaves it unset.
               preferences.setDeviceTokenUpdated(true);
           } catch (IOException e) {
               e.printStackTrace();
           }

       }
    }
