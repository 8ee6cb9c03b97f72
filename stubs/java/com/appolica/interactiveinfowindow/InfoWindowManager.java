/*
 * A small stand-in for InfoWindowManager of Appolica's Interactive Info Window
 * (com.appolica:interactive-info-window), written for this app because the library is not served
 * here; only the members the app calls.
 */
package com.appolica.interactiveinfowindow;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout;
import com.google.android.gms.maps.GoogleMap;

/**
 * Shows one InfoWindow at a time. The window's Fragment is added, through the FragmentManager
 * given, to a container that onParentViewCreated puts into the map's TouchInterceptFrameLayout.
 * The map stand-in draws nothing, so the marker is taken to be at the middle of the map: the
 * window is centred across, its bottom offsetY pixels above the middle (offsetX moves it across).
 */
public class InfoWindowManager {

    /**
     * One id for the container in every map view, so that a window Fragment restored after the
     * screen is made anew finds a container.
     */
    private static final int CONTAINER_ID = View.generateViewId();

    private final FragmentManager fragmentManager;
    private FrameLayout container;
    private InfoWindow currentWindow;

    public InfoWindowManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void onParentViewCreated(TouchInterceptFrameLayout parent, Bundle savedInstanceState) {
        container = new FrameLayout(parent.getContext());
        container.setId(CONTAINER_ID);
        container.setVisibility(View.GONE);
        parent.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        // The open window is not kept across the screen being made anew: a window Fragment the
        // FragmentManager restored is removed.
        if (savedInstanceState != null) {
            Fragment restoredWindow = fragmentManager.findFragmentById(CONTAINER_ID);
            if (restoredWindow != null) {
                fragmentManager.beginTransaction().remove(restoredWindow).commit();
            }
        }
    }

    /**
     * The library follows the camera here to keep the window over its marker. Nothing moves on
     * the stand-in map, so there is nothing to follow.
     */
    public void onMapReady(GoogleMap googleMap) {
    }

    /** Hides the window when it is the one shown; otherwise shows it in place of the one shown. */
    public void toggle(InfoWindow infoWindow, boolean animated) {
        // The animated argument is ignored in this stub; the library animates showing and hiding
        // the window when it is true.
        if (infoWindow == currentWindow) {
            hide(infoWindow);
        } else {
            show(infoWindow);
        }
    }

    private void show(InfoWindow infoWindow) {
        if (currentWindow != null) {
            fragmentManager.beginTransaction().remove(currentWindow.getWindowFragment()).commit();
        }
        View parent = (View) container.getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.leftMargin = infoWindow.getMarkerSpec().getOffsetX();
        params.bottomMargin = parent.getHeight() / 2 + infoWindow.getMarkerSpec().getOffsetY();
        container.setLayoutParams(params);
        container.setVisibility(View.VISIBLE);
        fragmentManager.beginTransaction().add(container.getId(), infoWindow.getWindowFragment()).commit();
        currentWindow = infoWindow;
    }

    private void hide(InfoWindow infoWindow) {
        fragmentManager.beginTransaction().remove(infoWindow.getWindowFragment()).commit();
        container.setVisibility(View.GONE);
        currentWindow = null;
    }

    /** The shown window is not kept: after the screen is made anew no window is open. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Removes the shown window's Fragment, whose container goes away with the map's view. When the
     * whole FragmentManager is being destroyed it takes the Fragment with it.
     */
    public void onDestroy() {
        if (currentWindow != null && !fragmentManager.isDestroyed()) {
            fragmentManager.beginTransaction().remove(currentWindow.getWindowFragment()).commitAllowingStateLoss();
            currentWindow = null;
        }
    }
}
