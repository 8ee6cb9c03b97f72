/*
 * Lets a new member sign up by entering first name, last name, email, password and a confirmation,
 * then posts them with the retail id from the launching intent. Input is checked in a fixed order,
 * and the first failing check shows one dialog and stops. On success, setUserData rebuilds the
 * shared UserPreferences singleton from the returned user. It then opens the password reset
 * screen, or opens MainActivity on a cleared back stack. Every resume blanks all input fields, and
 * touches on the scroll view, back area and root layout hide the soft keyboard.
 */
package com.quadazo.pecansquarelifeapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.OUser;
import com.quadazo.pecansquarelifeapp.model.UserResponse;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.User;

import retrofit2.Call;

public class SignUpFollowActivity extends FragmentActivity implements TextWatcher, View.OnClickListener {

    /**
     * etSignEmail and etSignPwd are looked up with the same view ids as etJoinEmail and etJoinPwd,
     * so each pair refers to one widget.
     */
    private EditText etJoinFName, etJoinLName, etJoinEmail, etJoinPwd, etConfirmPass, etSignEmail, etSignPwd;
    private UserPreferences preferences;
    LinearLayout parent_view;
    LinearLayout lay_back;
    ScrollView lay_scroll;
    /**
     * Stays null when the launching intent carries no "retail_id" extra, and is then sent in the
     * request as it stands.
     */
    String retail_Id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RanchLifeApplication.getInstance().trackScreen(this, "Login View");
        preferences = UserPreferences.getInstance();
        setContentView(R.layout.activity_sign_up_follow);

        etSignEmail = findViewById(R.id.activity_signup_follow_et_sign_email);
        etSignPwd = findViewById(R.id.activity_signup_follow_et_sign_pwd);

        findViewById(R.id.activity_signup_follow_btn_signup).setOnClickListener(this);
        findViewById(R.id.ivBackSignUpFollow).setOnClickListener(this);

        etJoinFName = findViewById(R.id.activity_signup_follow_et_fname);
        etJoinLName = findViewById(R.id.activity_signup_follow_et_lname);
        etJoinEmail = findViewById(R.id.activity_signup_follow_et_sign_email);
        etJoinPwd = findViewById(R.id.activity_signup_follow_et_sign_pwd);
        etConfirmPass = findViewById(R.id.activity_signup_follow_et_sign_cnfrm_pwd);
        if (getIntent().getStringExtra("retail_Id") != null) {
            retail_Id = getIntent().getStringExtra("retail_Id");
        }
        lay_scroll = findViewById(R.id.lay_scroll);
        // Each of these listeners returns false, so the touch is not consumed and the view still
        // scrolls or handles it as usual after the keyboard is hidden.
        lay_scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }

        });

        lay_back = findViewById(R.id.lay_back);
        lay_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

        parent_view = findViewById(R.id.parent_view);
        parent_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftKeyboard();
                return false;
            }
        });

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Because of the shared view ids, these seven calls clear five distinct fields.
     */
    private void initializeView() {
        etJoinFName.setText("");
        etJoinLName.setText("");
        etJoinEmail.setText("");
        etJoinPwd.setText("");
        etConfirmPass.setText("");
        etSignEmail.setText("");
        etSignPwd.setText("");

    }

    /**
     * When no view has focus, getCurrentFocus returns null; the resulting exception is caught and
     * printed, so the call then does nothing.
     */
    public void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Visits the view tree depth first, with each ViewGroup's children taken in index order.
     */
    public void setupUI(View view) {
        // Set up a (no-op) touch listener for non-text box views.
        if (!(view instanceof EditText)) {

            // A view holds only one touch listener, so running this on a view set up in onCreate
            // would replace its keyboard-hiding listener.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    return false;
                }

            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return to this screen, for example back from
        // ResetPasswordActivity, so earlier input is never kept.
        initializeView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Left empty, so text changes cause no action here.
     */
    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button and the back icon are given this listener in onCreate; any other
        // view id reaching here throws.
        switch (v.getId()) {
            case R.id.activity_signup_follow_btn_signup:
                signUp();
                break;
            case R.id.ivBackSignUpFollow:
                finish();
                break;

            default:
                throw new RuntimeException("Unhandled action");
        }
    }


    /**
     * Checks run in order and stop at the first failure: with first name "Ann" and an empty last
     * name, only the enter_last_name dialog appears. A password of "abcd" (4 chars) gets
     * require_pass, while "abcde" passes the length check. Text is used as typed, with no
     * trimming.
     */
    private void signUp() {
        String fName = etJoinFName.getText().toString();
        String lName = etJoinLName.getText().toString();
        String eMail = etJoinEmail.getText().toString();
        String pwd = etJoinPwd.getText().toString();
        String cnfrmPwd = etConfirmPass.getText().toString();
        if (fName.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_name), this);
            return;
        }
        if (lName.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_last_name), this);
            return;
        } else if (eMail.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_mail), this);
            return;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(etJoinEmail.getText().toString()).matches()) {
            CommonUtils.showToastDialog(getString(R.string.enter_valid_email), this);
            return;
        } else if (pwd.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_password), this);
            return;
        } else if (!TextUtils.isEmpty(pwd) && pwd.length() < 5) {
            CommonUtils.showToastDialog(getString(R.string.require_pass), this);
            return;
        } else if (cnfrmPwd.isEmpty()) {
            CommonUtils.showToastDialog(getString(R.string.enter_confirm_password), this);
            return;
        } else if (!cnfrmPwd.isEmpty() && (!TextUtils.isEmpty(cnfrmPwd) && pwd.length() < 5)) {
            CommonUtils.showToastDialog(getString(R.string.require_pass), this);
            return;
        } else if (!cnfrmPwd.equals(pwd)) {
            CommonUtils.showToastDialog(getString(R.string.confirm_password_alert), this);
            return;
        }
        // Builds the body {"user": {email, first_name, last_name, confirm_password, password},
        // "retail_id": ...}.
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("email", eMail);
        jsonObject.addProperty("first_name", fName);
        jsonObject.addProperty("last_name", lName);
        jsonObject.addProperty("confirm_password", cnfrmPwd);
        jsonObject.addProperty("password", pwd);

        final JsonObject mainJsonObject = new JsonObject();
        mainJsonObject.add("user", jsonObject);
        mainJsonObject.addProperty("retail_id", retail_Id);

        callSignUpApi(mainJsonObject);
    }

    private void callSignUpApi(JsonObject mainJsonObject) {
        // The loader is hidden on both the success and the failure path below.
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        apiInterface.singUpFollow(mainJsonObject).enqueue(new ApiCallback<UserResponse>(this) {
            @Override
            public void onSuccess(UserResponse response) {
                showLoader(false);
                // The returned user is stored as the signed-in member, and setUserData opens home.
                setUserData(response.user);

            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // The base ApiCallback failure handling runs first, then the loader is hidden.
                super.onFailure(call, t);
                showLoader(false);
            }
        });

    }

    /**
     * Clears every stored preference first, so fields missing from this response cannot keep a
     * previous account's values. Each remaining field is copied only when it is non-null.
     */
    private void setUserData(OUser user) {
        preferences.reset();
        // ApiClient.setClient runs here right after the reset, and again on the home path after
        // the token has been stored.
        ApiClient.setClient();
        if (user.id != null) {
            preferences.setUserId(user.id);
        }

        if (user.email != null) {
            preferences.setEmail(user.email);
        }

        if (user.phone != null) {
            preferences.setPhone(user.phone);
        }

        if (user.pwd != null) {
            preferences.setPwd(user.pwd);
        }

        if (user.firstName != null) {
            preferences.setName(user.firstName);
        }

        if (user.lastName != null) {
            preferences.setSurname(user.lastName);
        }

        if (user.bio != null) {
            preferences.setUserBio(user.bio);
        }
        if (user.hide_payment_button != null) {
            preferences.setHidePaymentButton(user.hide_payment_button);
        }

        if (user.picture != null) {
            preferences.setProfilePicture(user.picture);
        }
        // Only element 0 of the list is kept; an empty or null list leaves the fob id as reset
        // left it.
        if (user.fobIds != null && !user.fobIds.isEmpty()) {
            preferences.setFobID(user.fobIds.get(0));
        }

        if (user.userType != null) {
            preferences.setUserType(user.userType);
        }

        if (user.token != null) {
            preferences.setUserToken(user.token);
        }
        if (user.followers != null) {
            preferences.setFollowers(user.followers);
        }
        if (user.isSearchable != null) {
            preferences.setSearchable(user.isSearchable);
        }
        // These list-valued fields are stored as Gson JSON strings, not as objects.
        if (user.suggestedOptions != null) {
            preferences.setSuggestedOptions(new Gson().toJson(user.suggestedOptions));
        }

        if (user.getHidemenus() != null) {
            preferences.setHiddenMenu(new Gson().toJson(user.getHidemenus()));
        }

        if (user.getRoles() != null) {
            preferences.setRoles(new Gson().toJson(user.getRoles()));
        }
        if (user.timeZone != null) {
            preferences.setTimeZone(user.timeZone);
        }

        // Privacy is saved only when all three flags are present; if any one is null, none is
        // stored.
        if (user.isPhonePrivacy != null && user.isEmailPrivacy != null && user.isAddressPrivacy != null) {
            preferences.setPrivacy(user.isPhonePrivacy, user.isEmailPrivacy, user.isAddressPrivacy);
        }
        // A value of 0 is treated as absent and is not stored.
        if (user.getVisible_place_calendar_weeks() != 0)
            preferences.setVisible_place_calendar_weeks(user.getVisible_place_calendar_weeks());

        if (user.address != null) {
            preferences.setAddress(user.address);
        }

        // Both branches clear the biometric and login flags. A required password change sends the
        // user to the reset screen without finishing this one.
        if (user.mustChangePassword) {
            preferences.setBiomatric(false);
            preferences.setLogin(false);
            preferences.setResetPassword(true);
            goToResetPassword(user.token);
        } else {
            preferences.setBiomatric(false);
            preferences.setLogin(false);
            ApiClient.setClient();
            preferences.setResetPassword(false);
            preferences.setGuest(false);
            // Shows the email just stored, or whatever the reset left if the response had none.
            Toast.makeText(this, String.format(getString(R.string.logged_in_successfully), preferences.getEmail()), Toast.LENGTH_LONG).show();
            goToHome();
        }
    }


    /**
     * Marks the session as a normal user before MainActivity starts. CLEAR_TOP with NEW_TASK plus
     * finish leaves no way back to this sign-up screen.
     */
    private void goToHome() {
        UserPreferences.getInstance();
        Constants.user = User.NORMAL;
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
        finish();
    }


    /**
     * This activity is not finished, so pressing back returns here, where onResume clears the
     * fields.
     */
    private void goToResetPassword(String token) {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_left_to_right_in, R.anim.slide_left_to_right_out);
    }
}
