package com.quadazo.pecansquarelifeapp.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Host of detail screens; BaseFragment.setTitle falls back to its action bar.
 */
public class DetailActivity extends AppCompatActivity {
}
