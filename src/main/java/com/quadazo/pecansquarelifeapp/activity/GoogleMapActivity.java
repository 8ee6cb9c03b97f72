/*
 * Shows a map screen with a fixed custom marker and a one-time green marker at the device's first
 * reported location. It also loads a horizontal row of "Place" menus and, from the AR button,
 * starts an augmented-reality view of nearby content. The AR path first waits, for up to 30
 * seconds, for a location fix that is accurate enough. It then runs three chained server calls
 * (nearby places, then memories, then the user's own memories) and merges the results. Finally it
 * hands them to EyeViewActivity and closes. The shared timer, wait dialog and GoogleApiClient
 * fields are cleaned up in onDestroy.
 */
package com.quadazo.pecansquarelifeapp.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.adapter.PASmartButtonAdapter;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.hereandhounds.activity.EyeViewActivity;
import com.quadazo.pecansquarelifeapp.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.pecansquarelifeapp.model.Memory;
import com.quadazo.pecansquarelifeapp.model.MemoryModel;
import com.quadazo.pecansquarelifeapp.model.Menus;
import com.quadazo.pecansquarelifeapp.model.NearByPlaces;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.service.LocationTrack;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.quadazo.pecansquarelifeapp.utils.SmartButtonEventHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

public class GoogleMapActivity extends FragmentActivity implements OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code used when checkPermissions asks only for coarse location; startAugmentedReality
     * uses its own code, 201, for its wider request.
     */
    private static final int LOCATION_PERMISSION_ID = 1001;
    Marker mCurrLocationMarker;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    private GoogleMap googleMap;
    private ProgressDialog waitDialog;

    /**
     * Intent extra keys under which gotoAR stores the place list and the merged memory list for
     * EyeViewActivity.
     */
    private static final String NEARBYPLACE = "nearbyplace";
    private static final String MEMORY = "memory";
    private LocationTrack gps;
    /**
     * Null whenever no accuracy wait is running; startAR relies on this to avoid starting a second
     * countdown.
     */
    CountDownTimer timer = null;
    TextView arButton;
    RecyclerView placesRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All of the screen setup sits in one try block, so an exception stops the remaining
        // wiring (map callback, listeners, menu load) and is only printed.
        try {
            setContentView(R.layout.activity_google_map);

            arButton = findViewById(R.id.ar_button);
            placesRecyclerView = findViewById(R.id.place_recycler);

            tracklocation();
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // onMapReady runs asynchronously once the map is available; googleMap stays null until
            // then.
            mapFragment.getMapAsync(this);

            findViewById(R.id.ivBackFromDetails).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When fragments are stacked, the stack is popped once immediately and then
                    // cleared back to the root inclusively, so one tap empties it completely; with
                    // an empty stack the activity closes.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStackImmediate();
                        getSupportFragmentManager().popBackStack(0,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } else {
                        finish();
                    }
                }
            });

            arButton.setOnClickListener(view->{
                // The button takes its primary background before startAR runs, which may return
                // quickly, wait on a timer, or ask for permission.
                arButton.setBackground(getResources().getDrawable(R.drawable.bg_button_smart_button_primary));
                startAR();
            });

            getCustomMenus();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void tracklocation() {
        gps = new LocationTrack(this);
        if (gps.canGetLocation()) {
            gps.getLatitude();
            gps.getLongitude();
        } else {
            gps.showSettingsAlert();
        }
    }

    private void addMapFragment(int map) {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Re-entered from every timer tick, so each branch must be safe to run repeatedly. The timer
     * is created only once per wait because of the timer == null check; the accurate-fix branch
     * cancels it, and it is cleared when cancelled or finished.
     */
    private void startAR() {
        // Without coarse location permission, only the permission request is made; the user must
        // tap the AR button again after granting it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkPermissions();
        } else if (RanchLifeApplication.gps.getAccuracy() > 0 && RanchLifeApplication.gps.getAccuracy() < 100) {
            dismissWaitDialog();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // The smart button's radius is copied into MAX_DISTANCE before AR starts, because
            // getNearByPlaces later sends MAX_DISTANCE as the search distance.
            AppuntaConstants.MAX_DISTANCE = SmartButtonEventHandler.smartButtonModel.getRadius();
            startAugmentedReality();
        } else if (timer == null) {
            // Retry every second until the location is accurate enough, for up to 30 seconds
            timer = new CountDownTimer(30 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Runs on every tick; showWaitDialog reuses one dialog, so repeated calls do
                    // not stack dialogs.
                    showWaitDialog();
                    // Re-checks accuracy each second. A good fix cancels this timer and proceeds,
                    // while a still-poor fix does nothing more, because timer is no longer null.
                    startAR();
                    long secondsUntilFinished = millisUntilFinished / 1000;
                    // Integer division makes the toast fire on the tick whose remaining time is
                    // between 20000 and 20999 ms (for example, 20450 / 1000 = 20), which is about
                    // ten seconds into the wait.
                    if (secondsUntilFinished == 20) {
                        Toast.makeText(GoogleMapActivity.this,
                                "" + getResources().getString(R.string.accuracy_message), Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFinish() {
                    // Cleared first so a later tap on the AR button can start a fresh 30-second
                    // wait.
                    timer = null;
                    dismissWaitDialog();
                    CommonUtils.showAlertForAR(GoogleMapActivity.this,getResources().getString(R.string.app_name),getString(R.string.no_nearby_places_message),arButton);
                }
            };

            timer.start();
        }
    }

    /**
     * Creates the progress dialog on first use and only re-shows it afterwards, so it can be
     * called every timer tick.
     */
    public void showWaitDialog() {
        if (waitDialog != null) {
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
        } else {
            waitDialog = new ProgressDialog(this);
            waitDialog.setMessage("Waiting on location data from your device.");
            waitDialog.show();
        }
    }

    /**
     * Safe to call with no dialog or a hidden one; any exception from dismissing is printed and
     * swallowed, so onDestroy and onFinish continue.
     */
    public void dismissWaitDialog() {
        try {
            if (waitDialog != null) {
                if (waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Asks for updates every second at balanced power accuracy, but onLocationChanged
        // unsubscribes after the first fix, so in effect only one location is taken.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Updates are requested only when fine location is granted; otherwise the client stays
        // connected with no subscription.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the previous green marker rather than adding another one.
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.title("Current Position");
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        mCurrLocationMarker = googleMap.addMarker(markerOptions);

        // The camera centres on the fix and then animates to zoom 11, overriding the zoom of 15
        // that setMarkers applied.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(11));

        // Removing updates here makes this the only location handled per connection.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
        // The fixed marker is placed before the location client exists, so it always appears even
        // when location permission is missing.
        setMarkers();
        // From Android M onward, location permission is checked at runtime before the client is
        // built and the my-location layer is enabled. Below M the permission is taken as granted
        // at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                this.googleMap.setMyLocationEnabled(true);
            }
        } else {
            buildGoogleApiClient();
            this.googleMap.setMyLocationEnabled(true);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from calling startAR after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        dismissWaitDialog();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * connect() is asynchronous; location updates are set up later in onConnected, or nothing
     * happens if the connection fails.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).
                addConnectionCallbacks(this).
                addOnConnectionFailedListener(this).
                addApi(LocationServices.API).
                build();
        mGoogleApiClient.connect();
    }

    private void setMarkers() {
        // Adds one marker with the vector icon at a fixed coordinate and centres the camera there
        // at zoom 15.
        LatLng latLng = new LatLng(27.5617602, 76.5947113);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).
                icon(BitmapFromVector(getApplicationContext(), R.drawable.location_marker));
        googleMap.addMarker(markerOptions);
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * Converts a vector drawable into a marker icon, because map markers take a BitmapDescriptor,
     * not a Drawable. The drawable's intrinsic width and height must both be positive, or
     * Bitmap.createBitmap throws.
     */
    private BitmapDescriptor BitmapFromVector(Context context, int vectorResId) {
        // below line is use to generate a drawable.
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);

        // below line is use to set bounds to our vector drawable.
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());

        // below line is use to create a bitmap for our
        // drawable which we have added.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        // below line is use to add bitmap in our canvas.
        Canvas canvas = new Canvas(bitmap);

        // below line is use to draw our
        // vector drawable in canvas.
        vectorDrawable.draw(canvas);

        // after generating our bitmap we are returning our bitmap.
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Requests coarse location only when it is missing, and returns false in either case.
     */
    public boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_ID);
        }
        return false;
    }

    public void startAugmentedReality() {
        final SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // AR needs both an accelerometer and a magnetic field sensor; without either, only a
        // message is shown.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            // All four permissions (coarse and fine location, camera, storage) must be granted. If
            // any one is missing, all four are requested together, and nothing further happens in
            // this call.
            if (!(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201
                );
            } else {
                // Starts the server chain at the LocationTrack position only when that tracker can
                // currently supply a location.
                if (gps.canGetLocation()) {
                    getNearByPlaces(gps.getLatitude(), gps.getLongitude());
                }
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.phone_not_support_ar_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First of three chained calls (places, then memories, then own memories). Each step shows the
     * loader and hides it on completion, and a failure ends the chain there.
     */
    private void getNearByPlaces(double latitude, double longitude) {
        showLoader(true);
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // Sends the search radius set in startAR together with the current fix accuracy.
        Call<NearByPlaces> call = apiService.getNearByPlaces(latitude, longitude, AppuntaConstants.MAX_DISTANCE,RanchLifeApplication.gps.getAccuracy());
        call.enqueue(new ApiCallback<NearByPlaces>(this) {
            @Override
            public void onSuccess(NearByPlaces response) {
                showLoader(false);
                getMemory(latitude, longitude, response.getList());
            }

            @Override
            public void onFailure(Call<NearByPlaces> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void getMemory(double latitude, double longitude, List<OPA> nearByPlaces) {
        showLoader(true);
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        // Carries the place list forward unchanged, so getMineMemory receives both earlier
        // results.
        Call<MemoryModel> call = apiService.getMemory(latitude, longitude, RanchLifeApplication.gps.getAccuracy());
        call.enqueue(new ApiCallback<MemoryModel>(this) {
            @Override
            public void onSuccess(MemoryModel response) {
                showLoader(false);
                getMineMemory(latitude, longitude, nearByPlaces, response);
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    private void getMineMemory(double latitude, double longitude, List<OPA> nearByPlaces, MemoryModel memoryModel) {
        showLoader(true);
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<MemoryModel> call = apiService.getMineMemory(latitude, longitude);
        call.enqueue(new ApiCallback<MemoryModel>(this) {
            @Override
            public void onSuccess(MemoryModel response) {
                showLoader(false);
                ArrayList<Memory> memories = new ArrayList<>();
                // Example merge: own memories [A approved, B pending] with a non-empty fetched
                // list add only B; with an empty fetched list, both A and B are added. The merged
                // result lives in memoryModel's own list.
                if (response.getMemories().size() > 0) {
                    if (memoryModel.getMemories().size() > 0) {
                        // Only add own memories that are not yet approved
                        for (int i = 0; i < response.getMemories().size(); i++) {
                            if (!response.getMemories().get(i).getStatus().equalsIgnoreCase("approved")) {
                                memories.add(response.getMemories().get(i));
                            }
                        }
                        memoryModel.getMemories().addAll(memories);
                    } else {
                        memoryModel.getMemories().addAll(response.getMemories());
                    }
                }
                // AR opens when either places or merged memories exist; if both are empty, a toast
                // is shown and the user stays on the map.
                if (nearByPlaces.size() > 0 || memoryModel.getMemories().size() > 0) {
                    gotoAR(nearByPlaces, memoryModel.getMemories());
                } else {
                    Toast.makeText(GoogleMapActivity.this, getResources().getString(R.string.no_nearby_places_message), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable t) {
                super.onFailure(call, t);
                showLoader(false);
            }
        });
    }

    /**
     * Both lists travel as Serializable extras, and the map screen finishes so Back from the AR
     * view does not return here.
     */
    private void gotoAR(List<OPA> nearByPlaces, ArrayList<Memory> memories) {
        Intent intent = new Intent(GoogleMapActivity.this, EyeViewActivity.class);
        intent.putExtra(NEARBYPLACE, (Serializable) nearByPlaces);
        intent.putExtra(MEMORY, memories);
        startActivity(intent);
        finish();
    }

    /**
     * Fetches raw JSON rather than a typed model and builds the menu row by hand. Nothing is shown
     * when "success" is false.
     */
    private void getCustomMenus() {
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getCustomMenus();
        call.enqueue(new ApiCallback<ResponseBody>(this) {
            @Override
            public void onSuccess(ResponseBody response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.string());
                    if (jsonObject.getBoolean("success")) {
                        JSONArray menuArray = jsonObject.getJSONArray("menus");
                        List<Menus> menusList = new ArrayList<>();
                        for (int i = 0; i < menuArray.length(); i++) {
                            JSONObject menuObject = menuArray.getJSONObject(i);
                            Menus menu=new Menus();
                            // Keeps only entries whose item_type equals "Place", ignoring case.
                            // For example, "place" is kept, while "Event" or a missing item_type
                            // is skipped.
                            if (menuObject.has("item_type") &&
                                    menuObject.getString("item_type").equalsIgnoreCase("Place")) {
                                menu.setName(menuObject.getString("name"));
                                menu.setItemType(menuObject.getString("item_type"));
                                // A missing name or id throws a JSONException, which abandons the
                                // whole list, so no adapter is set.
                                menu.setId(menuObject.getInt("id"));
                                menusList.add(menu);
                            }
                        }
                        placesRecyclerView.setHasFixedSize(true);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(GoogleMapActivity.this, LinearLayoutManager.HORIZONTAL, false);
                        placesRecyclerView.setLayoutManager(layoutManager);
                        placesRecyclerView.setItemAnimator(new DefaultItemAnimator());
                        // This screen lists no places of a group, so a tap only moves the highlight.
                        PASmartButtonAdapter paSmartButtonAdapter = new PASmartButtonAdapter(GoogleMapActivity.this, menusList, id -> { });
                        placesRecyclerView.setAdapter(paSmartButtonAdapter);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                super.onFailure(call, t);
            }
        });
    }
}
