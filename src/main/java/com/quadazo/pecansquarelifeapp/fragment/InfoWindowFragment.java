/*
 * Builds the map info window for the place held in GoogleMapFragment.newOpaObjectByTitle.
 * onCreateView captures that place and the UserPreferences singleton. onViewCreated fills in the
 * title, an open/closed label and the first resource preview, and lets ui_features decide whether
 * the label shows and which directions-button preference is saved. Tapping the text or photo area
 * closes the current map info window and adds a PADetailsFragment on the back stack. The direction
 * button hands the coordinates to the Google Maps app.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.Resource;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

public class InfoWindowFragment extends BaseFragment {

    private UserPreferences preferences;
    /**
     * Captured once in onCreateView, so later changes to the static field in GoogleMapFragment do
     * not reach this instance.
     */
    private OPA placeDetailObject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_marker_title_layout, container, false);
        placeDetailObject = GoogleMapFragment.newOpaObjectByTitle;
        preferences = UserPreferences.getInstance();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            TextView tvPlaceTitle = view.findViewById(R.id.tvPlaceTitle);
            TextView open_or_close = view.findViewById(R.id.open_or_close);
            Button btDirection = view.findViewById(R.id.btDirection);
            ImageView ivPlace = view.findViewById(R.id.ivPlace);
            RelativeLayout rlTextArea = view.findViewById(R.id.rlTextArea);
            ProgressBar pbProgress = view.findViewById(R.id.pbProgress);
            RelativeLayout rlPhotoArea = view.findViewById(R.id.rlPhotoArea);

            if (placeDetailObject != null) {
                tvPlaceTitle.setText(placeDetailObject.name.trim());
                // The label reads "Open Now" only when getOpenNow is non-null and isOpenNow is
                // true; a null or false value gives "Currently Closed".
                if (placeDetailObject.getOpenNow() != null && placeDetailObject.isOpenNow) {
                    open_or_close.setText("Open Now");
                } else {
                    open_or_close.setText("Currently Closed");
                }
                // A null ui_features, or one that does not contain "opening", hides the label
                // entirely.
                if (placeDetailObject.ui_features==null || !placeDetailObject.ui_features.contains("opening")) {
                    open_or_close.setVisibility(View.GONE);
                } else {
                    open_or_close.setVisibility(View.VISIBLE);
                }
                // Stores the preference instead of changing the button here. It is true only when
                // ui_features is non-null and contains "map".
                preferences.setShowDirectionsButton(placeDetailObject.ui_features != null
                        && placeDetailObject.ui_features.contains("map"));
                // The spinner is shown while the first resource's preview loads, and hidden when
                // there is none to load.
                pbProgress.setVisibility(View.VISIBLE);
                // Only the first resource's preview is loaded; the others are ignored.
                ArrayList<Resource> resourceList = placeDetailObject.resources;
                if (resourceList != null && !resourceList.isEmpty()) {
                    // Both callbacks hide the spinner, so it disappears whether the load succeeds
                    // or fails.
                    Picasso.get().load(String.format("%s", resourceList.get(0).preview)).into(ivPlace, new Callback() {
                        @Override
                        public void onSuccess() {
                            pbProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            pbProgress.setVisibility(View.GONE);
                        }
                    });
                } else {
                    pbProgress.setVisibility(View.GONE);
                }
            }

            // The listeners are registered even when there is no place. Each one checks for null
            // first, so taps then do nothing.
            btDirection.setOnClickListener(view1 -> {
                if (placeDetailObject != null) {
                    openGoogleMap(placeDetailObject);
                }
            });

            rlTextArea.setOnClickListener(view12 -> {
                if (placeDetailObject != null) {
                    goToParkDetail(placeDetailObject);
                }
            });

            rlPhotoArea.setOnClickListener(view13 -> {
                if (placeDetailObject != null) {
                    goToParkDetail(placeDetailObject);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goToParkDetail(OPA opaParkdetail) {
        // Closes the open map info window through GoogleMapFragment's static manager before the
        // details are shown.
        if (GoogleMapFragment.currentInfoWindow != null) {
            GoogleMapFragment.infoWindowManager.toggle(GoogleMapFragment.currentInfoWindow, true);
        }

        // The details fragment gets the place id as an int, the parks-and-amenities string
        // resource and the place name.
        PADetailsFragment fragment = PADetailsFragment.newInstance(opaParkdetail.id.intValue(),
                getResources().getString(R.string.parks_amp_amenities),
                opaParkdetail.name);
        // The context is cast to MainActivity, so this fragment must be hosted by a MainActivity
        // or the cast throws ClassCastException.
        FragmentManager fm = ((MainActivity) getContext()).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // add keeps the map's fragments in the container underneath, and addToBackStack(null) lets
        // Back remove the details and return to the map.
        ft.add(R.id.activity_fragment_full_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Opening popup for Google Map application on click of direction
     *
     * @param placeDetailObject Place object
     */
    public void openGoogleMap(OPA placeDetailObject) {
        try {
            if (placeDetailObject != null && placeDetailObject.latitude != null
                    && placeDetailObject.longitude != null) {
                // The destination is "latitude,longitude" followed by "()". For example, latitude
                // 30.1 and longitude -97.5 give daddr=30.1,-97.5().
                String uri = String.format(Locale.ENGLISH,
                        "http://maps.google.com/maps?daddr=" +
                                placeDetailObject.latitude + "," +
                                placeDetailObject.longitude + "()");
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                // Limits the intent to the Google Maps app. If it is not installed, startActivity
                // throws, and the catch below shows the "No Application found" toast.
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);
            } else {
                // Reached when there is no place, or when either coordinate is null.
                Toast.makeText(getContext(),
                        "Address is not available for this event", Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "No Application found to open direction",
                    Toast.LENGTH_LONG).show();
        }
    }
}
