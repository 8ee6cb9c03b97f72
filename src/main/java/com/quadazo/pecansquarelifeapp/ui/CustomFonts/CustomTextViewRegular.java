/*
 * A text view with no behaviour of its own: both constructors only pass their arguments to
 * AppCompatTextView.
 */
package com.quadazo.pecansquarelifeapp.ui.CustomFonts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view of the app's layouts.
 */
public class CustomTextViewRegular extends AppCompatTextView {

    public CustomTextViewRegular(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor, so without it the view could not be
     * declared in XML.
     */
    public CustomTextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
