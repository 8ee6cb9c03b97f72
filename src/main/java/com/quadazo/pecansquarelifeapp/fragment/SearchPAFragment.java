package com.quadazo.pecansquarelifeapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;

/**
 * Search form for PAFragment's list: a name to look for and whether places with reservations stay
 * in the result. PAFragment adds it on top of itself with arguments "search", "flag" and
 * "fromWhich"; Search hands "search" and "flag" back to the target fragment and closes the form.
 */
public class SearchPAFragment extends BaseFragment {

    private EditText etSearch;
    private SwitchCompat swFlag;

    /**
     * No arguments are set here; PAFragment sets them. Without them, the form opens empty with the
     * switch on.
     */
    public static SearchPAFragment newInstance() {
        return new SearchPAFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_pa, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvTitle = view.findViewById(R.id.search_pa_tv_title);
        etSearch = view.findViewById(R.id.search_pa_et_search);
        swFlag = view.findViewById(R.id.search_pa_sw_flag);
        Button btnSearch = view.findViewById(R.id.search_pa_btn_search);

        // The form opens with the caller's previous search, so it can be refined or cleared.
        Bundle args = getArguments();
        if (args != null) {
            etSearch.setText(args.getString("search", ""));
            // A missing flag means on, the same as with no arguments at all.
            swFlag.setChecked(args.getBoolean("flag", true));
            String fromWhich = args.getString("fromWhich");
            if (!TextUtils.isEmpty(fromWhich)) {
                // The title changes only with a non-empty section name.
                tvTitle.setText(getString(R.string.pa_search_in, fromWhich));
            }
        } else {
            swFlag.setChecked(true);
        }

        btnSearch.setOnClickListener(v -> sendResult());
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search key submits too. Other actions return false and keep their
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                sendResult();
                return true;
            }
            return false;
        });
        // Back closes the form without a result, so the list keeps its current search.
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> getParentFragmentManager().popBackStack());
    }

    /**
     * An empty word is sent as well: the list then shows everything again.
     */
    private void sendResult() {
        // The keyboard is closed while the field is still attached.
        CommonUtils.closeKeyboardOnSearch(etSearch, requireActivity());
        Intent data = new Intent();
        // Trimmed, so " pool " becomes "pool" and spaces alone become the empty word.
        data.putExtra("search", etSearch.getText().toString().trim());
        data.putExtra("flag", swFlag.isChecked());
        Fragment target = getTargetFragment();
        // The result goes straight into the target's onActivityResult with the target's request
        // code and RESULT_OK. With no target, the form just closes.
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        // Popped after delivery, so the target has the new values before it shows again.
        getParentFragmentManager().popBackStack();
    }
}
