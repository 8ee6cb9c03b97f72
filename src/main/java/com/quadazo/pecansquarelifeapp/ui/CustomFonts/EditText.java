/*
 * A plain AppCompatEditText subclass whose simple name is the same as android.widget.EditText, so
 * a file needing both must fully qualify one.
 */
package com.quadazo.pecansquarelifeapp.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The app's text field, used in layouts.
 */
public class EditText extends AppCompatEditText {

    public EditText(Context context) {
        super(context);
    }

    /**
     * This constructor lets layouts declare the field.
     */
    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
