package com.quadazo.pecansquarelifeapp.interfaces;

import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;

/**
 * Receives the taps on a row of smart buttons.
 */
public interface SmartButtonClickHandler {

    /**
     * Called once per tap with the model of the tapped button.
     */
    void onSmartButtonClick(SmartButtonModel.SmartButton smartButton);
}
