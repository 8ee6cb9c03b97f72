/*
 * Launch screen that decides where the app starts. onCreate blanks the stored fob id, goes
 * fullscreen and copies the "category", "arn", "itemType" and "url" extras into the DataManager
 * singleton; a url extra opens that link and ends the screen. Each resume runs a version check,
 * and onTaskComplete either shows a blocking update dialog or routes the user. Routing reads
 * UserPreferences and sets Constants.user: pending password reset, or no user id and no token,
 * leads to a guest login request. A stored token without a user id opens MainActivity as a guest,
 * and a stored user id opens it as a normal user.
 */
package com.quadazo.pecansquarelifeapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.OUser;
import com.quadazo.pecansquarelifeapp.model.UserResponse;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CheckNewAppVersion;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.DataManager;
import com.quadazo.pecansquarelifeapp.utils.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends FragmentActivity implements CheckNewAppVersion.ITaskComplete {
    public UserPreferences preferences;
    DataManager dataManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        preferences = UserPreferences.getInstance();
        dataManager = DataManager.getInstance();
        // Cleared on every launch; in this screen it is set again only from a guest login
        // response.
        preferences.setFobID("");
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("category")) {
                dataManager.setCategory(getIntent().getStringExtra("category"));
            }
            if (getIntent().hasExtra("arn")) {
                dataManager.setArn(getIntent().getStringExtra("arn"));
            }
            if (getIntent().hasExtra("itemType")) {
                dataManager.setItemType(getIntent().getStringExtra("itemType"));
            }
            // Calling finish inside onCreate makes the system skip onStart and onResume, so no
            // version check or routing happens for this launch.
            if (getIntent().hasExtra("url")) {
                dataManager.setUrl(getIntent().getStringExtra("url"));
                BLEUtils.showLog("URL-->" + getIntent().getStringExtra("url"));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url")));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen, for example from the update link,
        // checks again before routing.
        new CheckNewAppVersion(this).setOnTaskCompleteListener(this).execute();

    }

    private void goToLoginctivity() {
        String token = preferences.getUserToken();
        // A pending password reset forces a guest login even when a user id is stored.
        if (preferences.isResetPassword()) {
            Constants.user = User.GUEST;
            guestLogin("");
        } else {
            if (preferences.getUserId() == 0) {
                Constants.user = User.GUEST;
                // An empty stored token means no session at all, so a guest login is requested. A
                // non-empty token with user id 0 reuses the existing guest session.
                if (preferences.getUserToken().equals("") || preferences.getUserToken() == null) {
                    guestLogin("");
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
                    finish();
                }
            } else {
                Constants.user = User.NORMAL;
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
                finish();
            }
        }
    }

    /**
     * Sends the given passcode, which is always empty from the callers here, with the stored
     * device token and "Android" as the device type.
     */
    private void guestLogin(String code) {
        // Show Loader
        showLoader(true);

        // JSON object
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("passcode", code);
        jsonObject.addProperty("device_token", preferences.getDeviceToken());
        jsonObject.addProperty("device_type", "Android");

        // API Call
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        final Call<UserResponse> call = apiInterface.doGuestLogin(jsonObject);

        // API Response
        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                showLoader(false);
                UserResponse resultObj = response.body();
                // Retrofit gives a null body for non-2xx replies, so HTTP errors fall to the toast
                // branch together with replies whose isSuccess is false.
                if (resultObj != null && resultObj.isSuccess) {
                    OUser user = resultObj.user;

                    // user is used without a null check, so a successful response with no user
                    // object throws here.
                    preferences.setGuest(user.isGuest);
                    if (user.picture != null) {
                        preferences.setProfilePicture(user.picture);
                    }
                    if (user.token != null) {
                        preferences.setUserToken(user.token);
                    }
                    if (user.guestExperienceName != null) {
                        preferences.setGuestName(user.guestExperienceName);
                    }
                    if (user.fobIds != null && !user.fobIds.isEmpty()) {
                        preferences.setFobID(user.fobIds.get(0));
                    }
                    if (user.getVisible_place_calendar_weeks() != 0) {
                        preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());
                    }
                    if (user.timeZone != null) {
                        preferences.setTimeZone(user.timeZone);
                    }
                    // The client is rebuilt only after the guest token has been stored.
                    ApiClient.setClient();
                    goToGuestActivityHome();
                } else {
                    Toast.makeText(SplashActivity.this, "Something went wrong ,please try again!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // A network failure hides the loader and says so, as a failed answer does; the
                // login is tried again when the splash screen is resumed.
                showLoader(false);
                t.printStackTrace();
                Toast.makeText(SplashActivity.this, "Something went wrong ,please try again!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void goToGuestActivityHome() {
        Constants.user = User.GUEST;
        // Clears the back stack and finishes, so back does not return to the splash screen.
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    @Override
    public void onTaskComplete(final CheckNewAppVersion.Result result) {
        // The dialog cannot be dismissed and offers only Update, so routing waits for a later
        // resume to run the check again.
        if (result.hasNewVersion()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage("New Update Available.");
            builder.setCancelable(false);
            builder.setPositiveButton("Update", ((dialog, which) -> {
                dialog.dismiss();
                result.openUpdateLink();
            }));

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            goToLoginctivity();
        }
    }
}
