/*
 * Signs in a guest with a passcode. It rejects blank input, sends the code with the device token
 * and type "Android", and saves the returned user fields to UserPreferences. It then resets the
 * API client, marks the session as a guest, and opens MainActivity. Back returns to
 * StartupActivity instead of the previous screen.
 */
package com.quadazo.pecansquarelifeapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.OUser;
import com.quadazo.pecansquarelifeapp.model.UserResponse;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.ui.CustomFonts.EditText;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.User;

import retrofit2.Call;

public class GuestActivity extends FragmentActivity implements View.OnClickListener {
    /*===================================== Widgets ==========================*/
    private EditText passCodeEditText;
    /*===================================== Application Specific Fields =================================*/
    private UserPreferences preferences;

    /*===================================== Activity Life cycle =================================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest);
        RanchLifeApplication.getInstance().trackScreen(this, "Guest Login View");
        preferences = UserPreferences.getInstance();
        passCodeEditText = findViewById(R.id.activity_guest_edt_passphrase);
        findViewById(R.id.activity_guest_btn_signin).setOnClickListener(this);
    }

    /*===================================== On Click Listeners =================================*/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_guest_btn_signin:
                validatePassCode();
                break;
        }
    }

    /*===================================== Application Specific Methods =================================*/
    private void validatePassCode() {
        // Trimming means input of only spaces counts as empty and triggers the "Enter Guest Code"
        // alert.
        String passCode = passCodeEditText.getText().toString().trim();
        boolean isOK = true;
        if (TextUtils.isEmpty(passCode)) {
            showAlertDialog(GuestActivity.this, getResources().getString(R.string.app_name), "Enter Guest Code");
            isOK = false;
        }
        if (isOK) {
            CommonUtils.dismissKeyboard(GuestActivity.this);
            guestLogin(passCode);
        }
    }

    private void guestLogin(String passCode) {
        showLoader(true);
        JsonObject loginParam = new JsonObject();
        loginParam.addProperty("passcode", passCode);
        loginParam.addProperty("device_token", preferences.getDeviceToken());
        loginParam.addProperty("device_type", "Android");
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<UserResponse> call = apiService.doGuestLogin(loginParam);
        call.enqueue(new ApiCallback<UserResponse>(this) {
            @Override
            public void onSuccess(UserResponse response) {
                showLoader(false);
                OUser user = response.user;
                // The guest flag is always overwritten. The other fields below are written only
                // when present, so values already stored survive a null or empty field.
                preferences.setGuest(user.isGuest);
                if (user.picture != null) {
                    preferences.setProfilePicture(user.picture);
                }
                if (user.fobIds != null && !user.fobIds.isEmpty()) {
                    // Only the first fob id is kept; an empty or null list leaves the stored id
                    // unchanged.
                    preferences.setFobID(user.fobIds.get(0));
                }
                if (user.token != null) {
                    preferences.setUserToken(user.token);
                }
                if (user.guestExperienceName != null) {
                    preferences.setGuestName(user.guestExperienceName);
                }
                if (user.timeZone != null) {
                    preferences.setTimeZone(user.timeZone);
                }
                // A week count of 0 is treated as absent and leaves the stored value in place.
                if (user.getVisible_place_calendar_weeks() != 0)
                    preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());
                // Runs after setUserToken, so the client is reset only once the new token is
                // already in preferences.
                ApiClient.setClient();
                goToHome();
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void goToHome() {
        UserPreferences.getInstance();
        // The guest role is set globally before MainActivity starts, so that screen is entered
        // with the guest role already in place.
        Constants.user = User.GUEST;
        // CLEAR_TOP with NEW_TASK opens MainActivity clearing activities above it, and finish()
        // removes this login screen from Back navigation.
        startActivity(new Intent(GuestActivity.this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }

    /*===================================== Overridden methods =================================*/
    @Override
    public void onBackPressed() {
        // Back is replaced by an explicit move to StartupActivity, with this screen finished
        // instead of popped.
        startActivity(new Intent(GuestActivity.this, StartupActivity.class));
        overridePendingTransition(R.anim.slide_right_to_leftt_in, R.anim.slide_left_to_right_out);
        finish();
    }
}
