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
public class TextViewExtraBold extends AppCompatTextView {

    public TextViewExtraBold(Context context) {
        super(context);
    }

    /**
     * Needed for inflation from layout XML.
     */
    public TextViewExtraBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
