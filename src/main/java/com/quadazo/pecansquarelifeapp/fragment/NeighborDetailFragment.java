/*
 * Shows one community member fetched from the server by id and lets the user follow or unfollow
 * them. newInstance stores the id in the arguments. onViewCreated binds the views, wires the back
 * arrow and the switch, then requests the details. The "user" object in the answer is parsed into
 * a FollowingUser and spread over the views. Tapping the switch sends a toggle call for the same
 * id, then shows a message chosen by the state the switch had right after the tap. Both calls show
 * the activity's loader and hide it again in onSuccess.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.model.CommonResponse;
import com.quadazo.pecansquarelifeapp.model.FollowingUser;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CircleTransform;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.squareup.picasso.Picasso;

/**
 * One community member: name, picture, bio, the contacts the member shares (the server leaves the
 * others out) and a switch to follow or unfollow.
 */
public class NeighborDetailFragment extends BaseFragment {

    /**
     * Key for the member id. getUserDetails and toggleFollowing both read it back from the
     * arguments, so the fragment has to be built through newInstance.
     */
    private static final String ARGS_USER_ID = "user_id";

    private ImageView ivPicture;
    private TextView tvName;
    private TextView tvBio;
    private TextView tvPhone;
    private TextView tvEmail;
    private TextView tvAddress;
    private SwitchCompat swFollow;

    /**
     * The id travels in the arguments Bundle, which the framework restores when it recreates the
     * fragment; a constructor parameter would be lost.
     */
    public static NeighborDetailFragment newInstance(int userId) {
        NeighborDetailFragment fragment = new NeighborDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_neighbor_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivPicture = view.findViewById(R.id.ivNeighborPicture);
        tvName = view.findViewById(R.id.tvNeighborName);
        tvBio = view.findViewById(R.id.tvNeighborBio);
        tvPhone = view.findViewById(R.id.tvNeighborPhone);
        tvEmail = view.findViewById(R.id.tvNeighborEmail);
        tvAddress = view.findViewById(R.id.tvNeighborAddress);
        swFollow = view.findViewById(R.id.swNeighborFollow);
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> popFragment());
        // A click listener, not a checked-change listener: the setChecked in showUser does not
        // count as a click, so loading the server's state does not send a toggle.
        swFollow.setOnClickListener(v -> toggleFollowing());
        // The request starts only after every view is bound, because showUser writes into all of
        // them.
        getUserDetails();
    }

    private void getUserDetails() {
        final MainActivity activity = (MainActivity) getActivity();
        activity.showLoader(true);
        ApiClient.getClient()
                .create(ApiInterface.class)
                .getUserDetails(getArguments().getInt(ARGS_USER_ID))
                .enqueue(new ApiCallback<JsonObject>(activity) {
                    @Override
                    public void onSuccess(JsonObject body) {
                        activity.showLoader(false);
                        // The member sits under the "user" key of the answer; Gson maps that
                        // object onto FollowingUser.
                        showUser(new Gson().fromJson(body.getAsJsonObject("user"), FollowingUser.class));
                    }
                });
    }

    private void showUser(FollowingUser user) {
        // First and last name are joined with one space, so "Ann" and "Lee" show as "Ann Lee".
        tvName.setText(user.firstName + " " + user.lastName);
        tvBio.setText(user.bio);
        showContact(tvPhone, user.phone);
        showContact(tvEmail, user.email);
        showContact(tvAddress, user.address);
        // With no picture URL, the image view keeps what the layout gives it. Otherwise
        // onlyScaleDown means an image larger than 512 by 512 is shrunk to fit, while a smaller
        // one keeps its size before CircleTransform is applied.
        if (!TextUtils.isEmpty(user.getPicture())) {
            Picasso.get().load(user.getPicture()).resize(512, 512).onlyScaleDown()
                    .transform(new CircleTransform()).placeholder(R.drawable.ic_account_circle_black).into(ivPicture);
        }
        // The switch starts from the server's follow state; later taps flip it locally before the
        // toggle call is sent.
        swFollow.setChecked(user.getFollowed());
    }

    /**
     * A contact the member does not share is absent (null) and its line stays hidden.
     */
    private void showContact(TextView textView, String value) {
        // Only null hides the line; an empty string still leaves an empty, visible row.
        textView.setVisibility(value != null ? View.VISIBLE : View.GONE);
        textView.setText(value);
    }

    /**
     * Toggles following on the server, as the neighbours list does, and shows the follow or
     * unfollow message for the switch's new state.
     */
    private void toggleFollowing() {
        final MainActivity activity = (MainActivity) getActivity();
        // Read before the call and captured for the callback. The click has already flipped the
        // switch, so "checked" here means the user just asked to follow.
        final boolean followed = swFollow.isChecked();
        activity.showLoader(true);
        // For id 42 the path is "users/42/toggle_following", sent with an empty JSON body.
        ApiClient.getClient()
                .create(ApiInterface.class)
                .toggleUserFollowing("users/" + getArguments().getInt(ARGS_USER_ID) + "/toggle_following", new JsonObject())
                .enqueue(new ApiCallback<CommonResponse>(activity) {
                    @Override
                    public void onSuccess(CommonResponse commonResponse) {
                        activity.showLoader(false);
                        // The message comes from the captured state, not from the answer: followed
                        // picks the follow text, otherwise the unfollow text.
                        CommonUtils.showSuccessToastDialog(getString(followed ? R.string.follow_to_person_msg
                                : R.string.un_follow_to_person_msg), activity);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the logo title and toolbar hidden here stay
        // hidden after a child screen is popped.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }
}
