package com.quadazo.pecansquarelifeapp.navigation;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the activity that hosts the fragment screens; BaseFragment hands its push and
 * pop calls to it.
 */
public interface StackController {

    /**
     * Shows the fragment on top of the current screen; back returns to the current one.
     */
    void pushFragment(Fragment fragment);

    /**
     * Like pushFragment(Fragment). isAddToBackStack decides whether back returns to the current
     * screen.
     */
    void pushFragment(Fragment fragment, boolean isAddToBackStack);

    /**
     * Goes back one screen.
     */
    void popFragment();

    /**
     * Goes back to the host's own first screen.
     */
    void popToRootFragment();

    /**
     * Goes back to the nearest events (calendar) list.
     */
    void popCalendarFragment();
}
