/*
 * Collects a card's number, expiry and name from three fields and returns them to the activity
 * that started this one, where MainActivity.onActivityResult hands the card to its listener.
 */
package com.quadazo.pecansquarelifeapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.model.CardModel;

/**
 * Card form opened from the settings' payment row: Save returns the card (EXTRA_CARD) with
 * RESULT_OK.
 */
public class PaymentSelectionActivity extends FragmentActivity {

    public static final String EXTRA_CARD = "card";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_selection);

        EditText etNumber = findViewById(R.id.activity_payment_selection_et_number);
        EditText etExpiry = findViewById(R.id.activity_payment_selection_et_expiry);
        EditText etName = findViewById(R.id.activity_payment_selection_et_name);

        findViewById(R.id.activity_payment_selection_btn_save).setOnClickListener(v -> {
            CardModel.cards card = new CardModel.cards();
            card.number = etNumber.getText().toString().trim();
            card.expiry = etExpiry.getText().toString().trim();
            card.name = etName.getText().toString().trim();
            // Fields are trimmed but not checked, so empty input comes back as empty strings; the
            // card travels as a Serializable extra that the receiver casts back to
            // CardModel.cards.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CARD, card));
            finish();
        });
    }
}
