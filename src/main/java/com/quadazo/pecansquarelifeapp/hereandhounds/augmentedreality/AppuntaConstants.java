package com.quadazo.pecansquarelifeapp.hereandhounds.augmentedreality;

/**
 * Settings of the AR view.
 */
public class AppuntaConstants {

    /**
     * Radius in metres of the nearby-places query for AR. Not final: GoogleMapActivity sets it to
     * the smart button's radius before starting AR.
     */
    public static double MAX_DISTANCE = 5000;
}
