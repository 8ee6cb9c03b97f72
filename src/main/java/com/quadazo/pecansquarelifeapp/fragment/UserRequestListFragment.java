/*
 * Shows the user's requests to staff as threads of messages and handles the smart buttons inside
 * them. getUserRequests loads every thread and showUserRequests builds one row with its own
 * ChatAdapter for each. A "location:share" button sends the device position, and an "image:upload"
 * button opens the picker. The picked file is uploaded through AWSManager and its URL is posted
 * into the thread remembered in uploadUserRequest. Each message sent returns all threads, which
 * are redrawn in full. Any other button action goes to SmartButtonEventHandler.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.ChatAdapter;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.aws.AWSManager;
import com.quadazo.pecansquarelifeapp.imagepicker.ImagePickerInterfaceSetting;
import com.quadazo.pecansquarelifeapp.imagepicker.ImagePickerSetting;
import com.quadazo.pecansquarelifeapp.model.ChatModel;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.quadazo.pecansquarelifeapp.utils.SmartButtonEventHandler;

import java.util.List;

/**
 * The user's requests to the community staff, each thread with its messages. The thread's smart
 * buttons share the device location or upload a picture into that thread; other buttons open
 * what they stand for.
 */
public class UserRequestListFragment extends BaseFragment implements ChatAdapter.OnSmartButtonClick,
        ChatAdapter.onPaymentChatItemShown, ImagePickerInterfaceSetting, ImagePickerSetting.OnGetBitmapListener {

    /**
     * Action strings handled here; onSmartButtonClick passes any other action to
     * SmartButtonEventHandler.
     */
    private static final String ACTION_LOCATION_SHARE = "location:share";
    private static final String ACTION_IMAGE_UPLOAD = "image:upload";
    // The request codes ImagePickerSetting expects back.
    private static final int REQUEST_GALLERY = 123;
    /**
     * The camera code; onActivityResult forwards only results carrying one of these two codes.
     */
    private static final int REQUEST_CAMERA = 456;

    private LinearLayout llUserRequests;
    private TextView tvNoUserRequests;
    /**
     * A new picker is made on each upload tap and kept here so onActivityResult can hand it the
     * result.
     */
    private ImagePickerSetting imagePicker;
    /**
     * The thread whose image:upload button was tapped; the picked picture goes into it.
     */
    private ChatModel.UserRequest uploadUserRequest;

    public static UserRequestListFragment newInstance() {
        return new UserRequestListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_request_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        llUserRequests = view.findViewById(R.id.llUserRequests);
        tvNoUserRequests = view.findViewById(R.id.tvNoUserRequests);
        view.findViewById(R.id.ivBackFromDetails).setOnClickListener(v -> popFragment());
        getUserRequests();
    }

    private void getUserRequests() {
        final MainActivity activity = (MainActivity) getActivity();
        activity.showLoader(true);
        ApiClient.getClient()
                .create(ApiInterface.class)
                .getUserRequests()
                .enqueue(new ApiCallback<ChatModel>(activity) {
                    @Override
                    public void onSuccess(ChatModel chatModel) {
                        activity.showLoader(false);
                        // The answer can come after the screen was left; then there is nothing to fill.
                        if (isAdded()) {
                            // The loader is hidden first in either case, so leaving the screen
                            // does not leave it spinning.
                            showUserRequests(chatModel.getUserRequests());
                        }
                    }
                });
    }

    /**
     * One row per thread: its title and its messages in a ChatAdapter, which shows the thread a
     * ChatModel holds as its user_request.
     */
    private void showUserRequests(List<ChatModel.UserRequest> userRequests) {
        // Rows are cleared before rebuilding, so the redraw after sendMessage replaces the threads
        // instead of duplicating them.
        llUserRequests.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (ChatModel.UserRequest userRequest : userRequests) {
            View row = inflater.inflate(R.layout.row_user_request, llUserRequests, false);
            ((TextView) row.findViewById(R.id.tvUserRequestTitle)).setText(userRequest.getTitle());
            // Each thread is wrapped in its own ChatModel so its adapter sees only that thread's
            // messages.
            ChatModel thread = new ChatModel();
            thread.setUserRequest(userRequest);
            RecyclerView rvChat = row.findViewById(R.id.rvUserRequestChat);
            rvChat.setLayoutManager(new LinearLayoutManager(getContext()));
            // This fragment fills both listener slots the adapter takes: smart-button clicks and
            // payment items being shown.
            rvChat.setAdapter(new ChatAdapter(getContext(), thread, this, userRequest, this));
            llUserRequests.addView(row);
        }
        // With an empty list no rows are added and only the no-requests text remains.
        tvNoUserRequests.setVisibility(userRequests.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSmartButtonClick(String action, ChatModel.Message message, ChatModel.UserRequest userRequest) {
        if (ACTION_LOCATION_SHARE.equals(action)) {
            shareLocation(userRequest);
        } else if (ACTION_IMAGE_UPLOAD.equals(action)) {
            // Remembered before the picker opens, because the picked image comes back through
            // onGetBitmap, which does not say which thread it belongs to.
            uploadUserRequest = userRequest;
            imagePicker = new ImagePickerSetting(getActivity(), this);
            imagePicker.setOnGetBitmapListener(this);
            imagePicker.createImageChooser();
        } else {
            // Actions other than the two above get the message's smart button and null for the
            // remaining arguments.
            new SmartButtonEventHandler(action, getActivity(), message.getSmartButton(), null).handleEvents(null);
        }
    }

    /**
     * Sends the device's position into the thread as a location message. A position of exactly
     * 0.0, 0.0 means there is no fix yet.
     */
    private void shareLocation(ChatModel.UserRequest userRequest) {
        // Reads the app-wide gps object's last known position at the moment of the tap.
        double latitude = RanchLifeApplication.gps.getLatitude();
        double longitude = RanchLifeApplication.gps.getLongitude();
        if (latitude == 0.0 && longitude == 0.0) {
            CommonUtils.showToastDialog(getString(R.string.location_not_available), getContext());
            return;
        }
        JsonObject coords = new JsonObject();
        // Coordinates go as strings: a latitude of 30.5 is sent as "30.5".
        coords.addProperty("lat", String.valueOf(latitude));
        coords.addProperty("lng", String.valueOf(longitude));
        JsonObject body = new JsonObject();
        body.add("coords", coords);
        sendMessage(userRequest, body);
    }

    /**
     * Adds a message to the thread on the server, which answers the threads again.
     */
    private void sendMessage(ChatModel.UserRequest userRequest, JsonObject body) {
        final MainActivity activity = (MainActivity) getActivity();
        activity.showLoader(true);
        ApiClient.getClient()
                .create(ApiInterface.class)
                .sendUserRequestMessage(userRequest.getId(), body)
                .enqueue(new ApiCallback<ChatModel>(activity) {
                    @Override
                    public void onSuccess(ChatModel chatModel) {
                        activity.showLoader(false);
                        // The answer holds all threads, so the whole list is rebuilt with the new
                        // message included.
                        showUserRequests(chatModel.getUserRequests());
                    }
                });
    }

    /**
     * The picked picture is uploaded, then sent into the thread as an upload message.
     */
    @Override
    public void onGetBitmap(Bitmap bitmap, String filePath) {
        final MainActivity activity = (MainActivity) getActivity();
        activity.showLoader(true);
        // The file is stored under the current user's id; the lambda runs once the upload finishes
        // or fails.
        AWSManager.getInstance().uploadImage(UserPreferences.getInstance().getUserId(), filePath,
                (isSuccess, imageUrl) -> {
                    activity.showLoader(false);
                    if (isSuccess) {
                        JsonObject upload = new JsonObject();
                        upload.addProperty("url", imageUrl);
                        // The same uploaded URL serves as both the full picture and its preview.
                        upload.addProperty("preview_url", imageUrl);
                        JsonObject body = new JsonObject();
                        body.add("upload", upload);
                        // Goes into the thread saved by the most recent image:upload tap.
                        sendMessage(uploadUserRequest, body);
                    } else {
                        CommonUtils.showToastDialog("Failed to upload Photo.", getContext());
                    }
                });
    }

    /**
     * The row itself reads "Make Payment" until the server marks the message paid; nothing else
     * follows from showing it.
     */
    @Override
    public void chatItemWithPaymentShown(ChatModel.Message message, ChatModel.UserRequest userRequest) {
    }

    @Override
    public void handleCamera(Intent takePictureIntent) {
        // The result comes back to onActivityResult under REQUEST_CAMERA.
        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
    }

    @Override
    public void handleGallery(Intent galleryPickerIntent) {
        // The result comes back to onActivityResult under REQUEST_GALLERY.
        startActivityForResult(galleryPickerIntent, REQUEST_GALLERY);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results with other codes stop here. Only OK results from the gallery
        // or camera reach the picker, which then calls onGetBitmap.
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA)) {
            imagePicker.onActivityResult(requestCode, data.getData(), data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the screen returns, so the logo title and toolbar stay hidden here.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }
}
