package com.quadazo.pecansquarelifeapp.activity;

/**
 * Screen for a password that must be changed. Opened only from SignUpFollowActivity's reset path.
 */
public class ResetPasswordActivity extends FragmentActivity {
}
