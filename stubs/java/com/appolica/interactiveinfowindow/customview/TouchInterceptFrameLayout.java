/*
 * A small stand-in for TouchInterceptFrameLayout of Appolica's Interactive Info Window
 * (com.appolica:interactive-info-window), written for this app because the library is not served
 * here; only the members the app calls.
 */
package com.appolica.interactiveinfowindow.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame that holds the map in a layout. InfoWindowManager adds the container of the info
 * window to it, above the map.
 */
public class TouchInterceptFrameLayout extends FrameLayout {

    public TouchInterceptFrameLayout(Context context) {
        super(context);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchInterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
