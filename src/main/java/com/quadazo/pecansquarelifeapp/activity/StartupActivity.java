package com.quadazo.pecansquarelifeapp.activity;

import android.content.Intent;
import android.os.Bundle;

import com.quadazo.pecansquarelifeapp.R;

/**
 * The screen before sign-in: enter a guest code or sign up.
 */
public class StartupActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // GuestActivity's back starts this screen again, so this one closes when it opens.
        findViewById(R.id.activity_startup_btn_guest).setOnClickListener(v -> {
            startActivity(new Intent(this, GuestActivity.class));
            finish();
        });
        // Sign-up leaves this screen on the stack, so back from it returns here.
        findViewById(R.id.activity_startup_btn_signup).setOnClickListener(v ->
                startActivity(new Intent(this, SignUpFollowActivity.class)));
    }
}
