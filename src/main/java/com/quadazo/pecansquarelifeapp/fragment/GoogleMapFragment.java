/*
 * Shows a styled Google map whose category buttons come from a menus request; tapping a category
 * loads its items, keeps those with the "map" feature in a horizontal list, and tapping an item
 * drops a coloured marker and opens an interactive info window. A memory toggle overlays the
 * user's own memory markers, which are redrawn whenever a category reload clears the map. The AR
 * control chains nearby-place, community-memory and own-memory requests and then opens the AR
 * activity; while GPS accuracy is outside the accepted range, a 30 second countdown retries it
 * once per second. State is shared through static fields: the tapped place or memory, the info
 * windows and their manager, the smart button and the memory toggle flag. Markers are matched to
 * their data by trimmed title in two hash maps.
 */
package com.quadazo.pecansquarelifeapp.fragment;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appolica.interactiveinfowindow.InfoWindow;
import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.appolica.interactiveinfowindow.customview.TouchInterceptFrameLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.activity.MainActivity;
import com.quadazo.pecansquarelifeapp.adapter.PASmartButtonAdapter;
import com.quadazo.pecansquarelifeapp.adapter.SubItemsMapScreenAdapter;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.hereandhounds.activity.EyeViewActivity;
import com.quadazo.pecansquarelifeapp.hereandhounds.augmentedreality.AppuntaConstants;
import com.quadazo.pecansquarelifeapp.model.Memory;
import com.quadazo.pecansquarelifeapp.model.MemoryModel;
import com.quadazo.pecansquarelifeapp.model.Menus;
import com.quadazo.pecansquarelifeapp.model.NearByPlaces;
import com.quadazo.pecansquarelifeapp.model.OPA;
import com.quadazo.pecansquarelifeapp.model.SmartButtonModel;
import com.quadazo.pecansquarelifeapp.nordic.BLEUtils;
import com.quadazo.pecansquarelifeapp.rest.ApiCallback;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.rest.ApiInterface;
import com.quadazo.pecansquarelifeapp.service.GPSTracker;
import com.quadazo.pecansquarelifeapp.utils.CommonUtils;
import com.quadazo.pecansquarelifeapp.utils.SmartButtonEventHandler;
import com.skyfishjy.library.RippleBackground;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * The fragment itself is the listener for the map, the location client, both button adapters and
 * marker clicks, so every callback arrives on this one instance.
 */
public class GoogleMapFragment extends BaseFragment implements OnMapReadyCallback, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, PASmartButtonAdapter.onPlaceSmartButtonClick,
        SubItemsMapScreenAdapter.onSubItemCLick, GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener {
    TextView arButton;
    TextView memoryButton;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    Marker mCurrLocationMarker;
    /**
     * Set by handleInfowindow from opaHashMap, using the trimmed title of the place marker that
     * was last opened. It is public and static, so it can be read without a reference to this
     * fragment.
     */
    public static OPA newOpaObjectByTitle;
    /**
     * The memory counterpart of newOpaObjectByTitle, looked up in memoryHashMap by trimmed marker
     * title.
     */
    public static Memory memoryObject;
    private static SmartButtonModel.SmartButton smartButtonModel;
    ImageView zoomIn, zoomOut;
    RelativeLayout rlArAlternate;
    KProgressHUD _progressDialog;
    public static final int REQUEST_CHECK_SETTINGS = 2;
    private BitmapDrawable bitmapDrawable;
    RecyclerView placesRecyclerView;
    LocationRequest mLocationRequest;
    /**
     * True means the memory overlay is off and the button is in its plain style; a tap sets it
     * false and loads memories. Being static, the value outlives a single fragment, and the back
     * button resets it to true.
     */
    public static Boolean isMemoryButtonClicked = true;
    /**
     * handleInfowindow flips this between null and the tapped marker on each call. A non-null
     * value together with currentInfoWindow tells the reload and list-tap paths that a window is
     * open and must be toggled closed first.
     */
    Marker currentPlaceMarker;
    RippleBackground rippleLayout;
    RecyclerView rvSubPlaces;
    private List<Menus> menusListWithMapData = new ArrayList<>();
    private SubItemsMapScreenAdapter subItemsMapScreenAdapter;
    /**
     * Keyed by trimmed place name, so two places with the same name keep only the last one put. It
     * is recreated on each category reload and stays null until the first reload.
     */
    private HashMap<String, OPA> opaHashMap;
    /**
     * Keyed by trimmed memory title and rebuilt before each batch of memory markers, so a
     * duplicate title maps to the memory drawn last.
     */
    private HashMap<String, Memory> memoryHashMap;
    /**
     * Non-null only while startAR is waiting for usable GPS accuracy. The null checks in startAR
     * keep at most one countdown running.
     */
    CountDownTimer timer = null;
    private PASmartButtonAdapter paSmartButtonAdapter;
    private ProgressDialog waitDialog;
    private int count = 0;
    private List<Memory> memoryModelList = new ArrayList<>();
    private List<Marker> markerList = new ArrayList<>();
    public static InfoWindow currentInfoWindow;
    public static final int REQUEST_CODE_PA_DETAILS = 1;
    /**
     * The snippet tags a marker as a place or a memory. handleInfowindow picks the info window by
     * this tag, so markers without a snippet, such as the current-location marker, open no window.
     */
    private static final String FORM_VIEW = "FORM_VIEW_MARKER";
    private static final String MEMORY_VIEW = "MEMORY_VIEW_MARKER";
    /**
     * There is one window per marker kind, replaced each time a marker of that kind is added.
     * handleInfowindow moves it to whichever marker is tapped before showing it.
     */
    public static InfoWindow mInfowindow;
    private static InfoWindow memoryWindow;
    public static InfoWindowManager infoWindowManager;
    private static Context context;
    private GPSTracker gps;
    /**
     * Set from a place's "ar" features. When true, an AR tap goes straight to startAR without
     * checking the smart button type.
     */
    private boolean mEnableAr = false;

    /**
     * Stores the smart button and context in static fields, so every instance shares them,
     * including ones later made through the no-argument factory. Each view creation sets the
     * context to the fragment's activity.
     */
    public static GoogleMapFragment newInstance(SmartButtonModel.SmartButton smartButton, Context con) {
        smartButtonModel = smartButton;
        context = con;
        return new GoogleMapFragment();
    }

    /**
     * Leaves the static smart button and context as the last newInstance call set them.
     */
    public static GoogleMapFragment newInstance() {
        return new GoogleMapFragment();
    }


    //Map
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private static final int LOCATION_PERMISSION_ID = 1001;
    /**
     * Intent extra keys under which gotoAR passes the place list and the memory list to the AR
     * activity.
     */
    private static final String NEARBYPLACE = "nearbyplace";
    private static final String MEMORY = "memory";

    public GoogleMapFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_google_map, container, false);


    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = requireActivity();
        try {
            TouchInterceptFrameLayout touchInterceptFrameLayout = view.findViewById(R.id.mapViewFragmentContainer);
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);


            // The manager works through the parent fragment manager and must be attached to the
            // touch-intercepting container before any window is toggled. The saved state is passed
            // on so it can restore its own state.
            infoWindowManager = new InfoWindowManager(getParentFragmentManager());
            if (infoWindowManager != null)
                try {
                    infoWindowManager.onParentViewCreated(touchInterceptFrameLayout, savedInstanceState);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            // Shared by getCustomMenus and getParkDetails: shown before each request and dismissed
            // on success, on failure and on a parse error. Cancelling is turned off, so the user
            // waits for the response.
            _progressDialog = KProgressHUD.create(requireActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setBackgroundColor(R.color.white)
                    .setMaxProgress(100)
                    .setDimAmount(0.5f)
                    .setAnimationSpeed(1)
                    .setCancellable(false);
            // Location tracker held by the application; every latitude, longitude and accuracy
            // read here comes from it.
            gps = RanchLifeApplication.gps;
            arButton = view.findViewById(R.id.ar_button);
            rlArAlternate = view.findViewById(R.id.rlArAlternate);
            placesRecyclerView = view.findViewById(R.id.place_recycler);
            rvSubPlaces = view.findViewById(R.id.rvSubPlaces);
            zoomIn = view.findViewById(R.id.zoom_in);
            zoomOut = view.findViewById(R.id.zoom_out);
            rippleLayout = view.findViewById(R.id.rippleLayout);
            memoryButton = view.findViewById(R.id.memory_button);
            // The AR control starts hidden; onSubListItemCLick shows it only for a place whose
            // features include AR.
            rlArAlternate.setVisibility(View.GONE);

            // A smart button of the AR type enables the AR controls from the start, independently
            // of any place selection.
            if (smartButtonModel != null && smartButtonModel.getType().equals(SmartButtonEventHandler.TAG_AR)) {
                arButton.setEnabled(true);
                rlArAlternate.setEnabled(true);
            }
            // The map loads asynchronously through onMapReady, while the menus request fills the
            // category buttons; neither waits for the other.
            addMapFragment();
            getCustomMenus();
            view.findViewById(R.id.ivBackFromDetails).setOnClickListener(view1 -> {
                popFragment();
                isMemoryButtonClicked = true;
            });
            // mEnableAr set by a place allows AR at once. Otherwise AR is allowed only when the
            // smart button itself is of the AR type, and every other case shows the disabled
            // message.
            rlArAlternate.setOnClickListener(view1 -> {
                if (mEnableAr) {
                    startAR();
                } else {
                    // Cancelling and clearing the timer lets startAR create a new 30 second
                    // countdown for this tap.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = null;
                    if (smartButtonModel != null) {
                        if (smartButtonModel.getType().equals(SmartButtonEventHandler.TAG_AR)) {
                            startAR();
                        } else {
                            CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.ar_disables_message), context);

                        }
                    } else {
                        CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.ar_disables_message), getActivity());
                    }
                }
            });
            // Turning the overlay on fetches the user's memories, and only when the tracker has a
            // location. Turning it off reloads the selected category; because the flag is then
            // true, that reload clears the map and redraws it without memories.
            memoryButton.setOnClickListener(view1 -> {
                if (isMemoryButtonClicked) {
                    isMemoryButtonClicked = false;
                    memoryButton.setTextColor(getResources().getColor(R.color.white));
                    memoryButton.setBackground((getResources().getDrawable(R.drawable.bg_button_smart_button_primary)));
                    if (gps.canGetLocation()) {
                        getMineMemoryForCommunity(gps.getLatitude(), gps.getLongitude());
                    }

                } else {
                    isMemoryButtonClicked = true;
                    memoryButton.setBackground((getResources().getDrawable(R.drawable.bg_button_smart_button)));
                    memoryButton.setTextColor(getResources().getColor(R.color.smartbuttoncolor));
                    getParkDetails(PASmartButtonAdapter.selectedButtonId, null);
                }

            });
            zoomIn.setOnClickListener(v -> {
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
            });
            zoomOut.setOnClickListener(v -> {
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            });
            // Checks up front whether AR could run, needing both an accelerometer and a magnetic
            // sensor plus a location. If so, the AR button is coloured by whether anything is
            // nearby.
            if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) && gps.canGetLocation()) {
                getNearByPlacesCurrentLocation(gps.getLatitude(), gps.getLongitude());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only restyles the AR button: the active style when any place lies within the smart button's
     * radius; otherwise it falls back to community memories and then the user's own. It reads the
     * smart button's radius, so it expects newInstance with a smart button to have run.
     */
    private void getNearByPlacesCurrentLocation(double lat, double lng) {
        MainActivity activity = (MainActivity) getActivity();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<NearByPlaces> call;

        call = apiInterface.getNearByPlaces(lat, lng, smartButtonModel.getRadius(), RanchLifeApplication.gps.getAccuracy());

        call.enqueue(new ApiCallback<NearByPlaces>(activity) {
            @Override
            public void onSuccess(NearByPlaces nearByPlaces) {
                if (nearByPlaces.getList().size() > 0) {
                    arButton.setBackground((getResources().getDrawable(R.drawable.bg_button_smart_button_primary)));

                } else {
                    MainActivity activity = (MainActivity) getActivity();

                    ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
                    Call<MemoryModel> call;

                    // Each nested request reuses the lat and lng captured by the outer call, so
                    // all three lookups are for the same point.
                    call = apiInterface.getMemory(lat, lng, RanchLifeApplication.gps.getAccuracy());

                    call.enqueue(new ApiCallback<MemoryModel>(activity) {
                        @Override
                        public void onSuccess(MemoryModel memory) {
                            MainActivity activity = (MainActivity) getActivity();
                            ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
                            Call<MemoryModel> call;
                            call = apiInterface.getMineMemory(lat, lng);
                            call.enqueue(new ApiCallback<MemoryModel>(activity) {
                                @Override
                                public void onSuccess(MemoryModel mineMemory) {
                                    // This runs only when the nearby list was empty, so any
                                    // memory, the community's or the user's own, turns it active.
                                    if (memory.getMemories().size() > 0 || mineMemory.getMemories().size() > 0) {
                                        arButton.setBackground((getResources().getDrawable(R.drawable.bg_button_smart_button_primary)));

                                    } else {
                                        arButton.setBackground((getResources().getDrawable(R.drawable.bg_button_smart_button_primary_disable)));

                                    }

                                }

                                @Override
                                public void onFailure(Call<MemoryModel> call, Throwable error) {
                                    super.onFailure(call, error);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<MemoryModel> call, Throwable error) {
                            super.onFailure(call, error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<NearByPlaces> call, Throwable error) {
                super.onFailure(call, error);
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards saved state to the child map fragment and to the info window manager; both are
        // created in onViewCreated, so this expects the view to have been built.
        mapFragment.onSaveInstanceState(outState);

        infoWindowManager.onSaveInstanceState(outState);
    }


    private void addMapFragment() {
        String mapFragmentTag = SupportMapFragment.class.getName();
        // A map fragment already attached under R.id.map, for example after recreation, is reused,
        // so a second one is never added on top.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            // Create a new instance of MapFragment.
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment, mapFragmentTag).commit();
        }
        try {
            // onMapReady is called later with the map; until then googleMap is null.
            mapFragment.getMapAsync(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startAR() {


        // Without coarse location permission, the permission is requested and nothing else
        // happens, so the user has to tap AR again after granting it.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            checkPermissions();

        } else {
//            Check GPS Accuracy
            if (RanchLifeApplication.gps.getAccuracy() > 0 && RanchLifeApplication.gps.getAccuracy() < 100) {
                dismissWaitDialog();
                if (timer != null) {
                    // Stops the countdown so onTick does not keep calling this method after AR has
                    // started, and clears it so a later tap can start a new one.
                    timer.cancel();
                    timer = null;
                }
                startAugmentedReality();
            } else {
                // If a countdown is already running, as when this method is re-entered from
                // onTick, no second one is created.
                if (timer == null) {
                    // 30000 ms total with a tick every 1000 ms. Each tick shows the wait dialog
                    // and calls startAR again, so AR launches on the first tick that finds good
                    // accuracy, and that call cancels this timer.
                    timer = new CountDownTimer(30000, 1000) {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            showWaitDialog();
                            startAR();
                            // Integer division makes any remaining time from 20000 to 20999 ms
                            // match, so the message shows about ten seconds into the wait.
                            if (millisUntilFinished / 1000 == (20)) {
                                CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.ar_disables_message), context);
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Clearing the field on finish lets a later tap start a new countdown;
                            // the no-places message then ends the attempt.
                            timer = null;
                            dismissWaitDialog();
                            CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.no_nearby_places_message), context);
                        }
                    }.start();
                }
            }
        }

    }

    /**
     * The dialog is built once and reused. Since onTick calls this every second, the isShowing
     * check stops it being shown again while it is already up.
     */
    public void showWaitDialog() {
        if (waitDialog != null) {
            if (!waitDialog.isShowing()) {
                waitDialog.show();
            }
        } else {
            waitDialog = new ProgressDialog(getContext());
            waitDialog.setMessage("Waiting on location data from your device.");
            waitDialog.show();
        }
    }

    /**
     * Safe to call when the dialog was never created; any exception from dismissing is only
     * logged.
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
    public void onConnected(@org.jetbrains.annotations.Nullable Bundle bundle) {
        // Asks for balanced-power updates every second. They are requested only when fine location
        // is granted, so without it no current-location marker is ever drawn.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Draws the user's position as a 50x50 pixel icon centred on the fix (anchor 0.5, 0.5) at zoom
     * 12. Updates are then removed, so a single fix is drawn per client connection.
     */
    @Override
    public void onLocationChanged(Location location) {
        // getParkDetails reads this stored fix to redraw the position marker after it clears the
        // map.
        mLastLocation = location;
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (getContext() != null) {
            Bitmap mPlaceImage = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.current_marker)).getBitmap();
            mPlaceImage = Bitmap.createScaledBitmap(mPlaceImage, 50, 50, false);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));

            googleMap.animateCamera(CameraUpdateFactory.zoomTo(12.0f));
            if (googleMap != null)
                mCurrLocationMarker = googleMap.addMarker(new MarkerOptions()
                        .position(currentLatLng).icon(BitmapDescriptorFactory.fromBitmap(mPlaceImage)).anchor(0.5f, 0.5f));
            if (mGoogleApiClient != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            this.googleMap = googleMap;
        }
        // The style JSON comes from a string resource; if parsing fails, only a log entry is
        // written and the default style stays.
        boolean success = googleMap.setMapStyle(
                new MapStyleOptions(getResources().getString(R.string.map_json)));
        if (!success) {
            Log.e(TAG, "Style parsing failed.");
        }

        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // From Android M on, the location client is built only when fine location is already
        // granted; earlier versions grant permissions at install, so it is always built. The
        // built-in my-location layer stays off because this fragment draws its own marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                googleMap.setMyLocationEnabled(false);
            }
        } else {
            buildGoogleApiClient();
            googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onPolylineClick(@org.jetbrains.annotations.NotNull Polyline polyline) {
        BLEUtils.showLog("HELLO");
    }

    /**
     * Connecting leads to onConnected, which requests the location updates.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * The request's outcome arrives asynchronously, so the return value carries no grant state and
     * is false in every case.
     */
    public boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_ID);
        }
        return false;
    }

    /**
     * AR needs both the accelerometer and the magnetic sensor. If the tracker has no location,
     * nothing happens and no message is shown.
     */
    public void startAugmentedReality() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if ((sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)) {
            if (gps.canGetLocation()) {
                getNearByPlaces(gps.getLatitude(), gps.getLongitude());
            }
        } else {
            CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.phone_not_support_ar_message), context);
        }
    }

    /**
     * First step of the AR chain: nearby places, then community memories, then own memories, then
     * the AR activity. It uses the fixed AR distance rather than the smart button radius. When
     * there are no nearby places, the chain stops here with a snackbar.
     */
    private void getNearByPlaces(double latitude, double longitude) {
        MainActivity activity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<NearByPlaces> call;
        call = apiInterface.getNearByPlaces(latitude, longitude, AppuntaConstants.MAX_DISTANCE, RanchLifeApplication.gps.getAccuracy());

        call.enqueue(new ApiCallback<NearByPlaces>(activity) {
            @Override
            public void onSuccess(NearByPlaces nearByPlaces) {
                showLoader(false);
                if (nearByPlaces.getList().size() > 0) {
                    getMemory(latitude, longitude, nearByPlaces.getList());
                } else {
                    BLEUtils.showSnackBar(rlArAlternate, getActivity().getResources().getString(R.string.no_nearby_places_not_found));
                }
            }

            @Override
            public void onFailure(Call<NearByPlaces> call, Throwable error) {
                super.onFailure(call, error);
                showLoader(false);
            }
        });
    }

    /**
     * Every hop shows the loader before its request and hides it when that request finishes, so
     * the loader stays visible through the chain apart from the short gaps between requests.
     */
    private void getMemory(double lat, double lng, List<OPA> opa) {
        MainActivity activity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<MemoryModel> call;
        call = apiInterface.getMemory(lat, lng, RanchLifeApplication.gps.getAccuracy());

        call.enqueue(new ApiCallback<MemoryModel>(activity) {
            @Override
            public void onSuccess(MemoryModel memory) {
                showLoader(false);
                getMineMemory(lat, lng, opa, memory);
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable error) {
                super.onFailure(call, error);
                showLoader(false);
            }
        });
    }

    /**
     * Adds the user's own memories to the community list in place, then opens AR if either places
     * or memories exist.
     */
    private void getMineMemory(double lat, double lng, List<OPA> opa, MemoryModel memory) {
        MainActivity activity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<MemoryModel> call;
        call = apiInterface.getMineMemory(lat, lng);

        call.enqueue(new ApiCallback<MemoryModel>(activity) {
            @Override
            public void onSuccess(MemoryModel mineMemory) {
                showLoader(false);
                ArrayList<Memory> memoryTemp = new ArrayList<>();
                if (mineMemory.getMemories().size() > 0) {
                    // With a non-empty community list, only own memories whose status is not
                    // "approved" (any case) are appended. For example, 3 community memories plus 2
                    // own, one of them "Approved", give 4.
                    if (memory.getMemories().size() > 0) {
                        for (int i = 0; i < mineMemory.getMemories().size(); i++) {
                            if (!mineMemory.getMemories().get(i).getStatus().equalsIgnoreCase("approved")) {
                                memoryTemp.add(mineMemory.getMemories().get(i));
                            }
                        }
                        memory.getMemories().addAll(memoryTemp);
                    } else {
                        // With an empty community list, every own memory is added regardless of
                        // status.
                        memory.getMemories().addAll(mineMemory.getMemories());
                    }
                }

                if (opa.size() > 0 || memory.getMemories().size() > 0) {
                    gotoAR(opa, memory.getMemories());
                } else {
                    BLEUtils.showSnackBar(rlArAlternate, getActivity().getResources().getString(R.string.no_nearby_places_message));
                }
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable error) {
                super.onFailure(call, error);
                showLoader(false);
            }
        });
    }


    /**
     * The place list is cast to Serializable for the extra; the cast succeeds only if the runtime
     * list type implements it. The memory list is an ArrayList and goes in directly.
     */
    private void gotoAR(List<OPA> opa, ArrayList<Memory> memoryList) {
        Intent intent = new Intent(getContext(), EyeViewActivity.class);
        intent.putExtra(NEARBYPLACE, (Serializable) opa);
        intent.putExtra(MEMORY, memoryList);
        intent.putExtra("IS_FROM", "MAP");
        getActivity().overridePendingTransition(R.animator.card_flip_right_in,
                R.animator.card_flip_right_out);
        startActivity(intent);
    }

    /**
     * Loads only the user's own memories as map markers. Results replace memoryModelList, which
     * getParkDetails reuses to redraw after clearing the map.
     */
    private void getMineMemoryForCommunity(double lat, double lng) {
        MainActivity activity = (MainActivity) getActivity();
        showLoader(true);
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<MemoryModel> call;
        call = apiInterface.getMineMemory(lat, lng);

        call.enqueue(new ApiCallback<MemoryModel>(activity) {
            @Override
            public void onSuccess(MemoryModel mineMemory) {
                showLoader(false);
                // An empty result reverts the toggle to its off state and restyles the button, so
                // the flag matches what the map shows.
                if (mineMemory.getMemories().size() > 0) {
                    memoryModelList.clear();
                    memoryModelList.addAll(mineMemory.getMemories());
                    // Markers are added without clearing the map, so memory markers sit on top of
                    // any place markers. Each one moves the camera, which therefore ends on the
                    // last memory.
                    memoryHashMap = new HashMap<String, Memory>();
                    if (memoryModelList != null && !memoryModelList.isEmpty()) {
                        for (Memory memData : memoryModelList) {
                            setMarkersForMemoryData(memData);
                        }
                    }
                } else {
                    isMemoryButtonClicked = true;
                    memoryButton.setBackground((getResources().getDrawable(R.drawable.bg_button_smart_button)));
                    memoryButton.setTextColor(getResources().getColor(R.color.smartbuttoncolor));
                    CommonUtils.showToastDialog(getActivity().getResources().getString(R.string.no_memory_found), getActivity());
                }
            }

            @Override
            public void onFailure(Call<MemoryModel> call, Throwable error) {
                super.onFailure(call, error);
                showLoader(false);
            }
        });
    }

    // Get Place Menus---------------------------------------------------------------------------------------------------
    private void getCustomMenus() {
        MainActivity activity = (MainActivity) getActivity();
        _progressDialog.show();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getCustomMenus();

        call.enqueue(new ApiCallback<ResponseBody>(activity) {
            @Override
            public void onSuccess(ResponseBody customMenusResponse) {
                _progressDialog.dismiss();
                try {
                    // The body is parsed as raw JSON. A category is kept only when item_type is
                    // "Place" and show_on_map is "true", both compared ignoring case.
                    JSONObject responseObject = new JSONObject(customMenusResponse.string());
                    Boolean success = responseObject.getBoolean("success");
                    if (success) {
                        JSONArray menusArray = responseObject.getJSONArray("menus");
                        List<Menus> menusList = new ArrayList<>();
                        for (int i = 0; i < menusArray.length(); i++) {
                            JSONObject jsonObject = menusArray.getJSONObject(i);
                            Menus menus = new Menus();
                            if (jsonObject.has("item_type") && jsonObject.getString("item_type").equalsIgnoreCase("Place")) {
                                // getString throws when show_on_map is absent, and that lands in
                                // the catch below, so no category buttons are set.
                                if (jsonObject.getString("show_on_map").equalsIgnoreCase("true")) {
                                    menus.setName(jsonObject.getString("name"));
                                    menus.setItemType(jsonObject.getString("item_type"));
                                    menus.setId(jsonObject.getInt("id"));
                                    menusList.add(menus);
                                }
                            }
                        }
                        // When success is false nothing is shown; the HUD is already dismissed at
                        // the top.
                        if (menusList.size() > 0) {
                            listSorting(menusList);
                            placesRecyclerView.setHasFixedSize(true);
                            placesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                            placesRecyclerView.setItemAnimator(new DefaultItemAnimator());
                            paSmartButtonAdapter = new PASmartButtonAdapter(getContext(), menusList, GoogleMapFragment.this);
                            placesRecyclerView.setAdapter(paSmartButtonAdapter);
                            paSmartButtonAdapter.notifyDataSetChanged();
                        } else {
                            BLEUtils.showSnackBar(rvSubPlaces, "No places available");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    _progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                super.onFailure(call, error);
                _progressDialog.dismiss();
            }
        });
    }

    /**
     * Sorts in place by ascending id, so for example ids 7, 3, 5 become 3, 5, 7.
     */
    void listSorting(List<Menus> list) {
        Collections.sort(list, (o1, o2) -> o1.getId().compareTo(o2.getId()));
    }
//--------------------------------------------------------------------------------------------------

    @Override
    public boolean onMarkerClick(Marker marker) {
        handleInfowindow(marker);
        return true;
    }

    private void handleInfowindow(Marker marker) {
        // This toggle depends only on whether a marker is stored, not on which marker was tapped,
        // so successive taps alternate between storing and clearing.
        if (currentPlaceMarker != null) {
            currentPlaceMarker = null;
        } else {
            currentPlaceMarker = marker;
        }
        InfoWindow window = null;
        if (FORM_VIEW.equals(marker.getSnippet())) {
            currentInfoWindow = window = mInfowindow;
        }
        else if (MEMORY_VIEW.equals(marker.getSnippet())) {
            currentInfoWindow = window = memoryWindow;
        }

        if (window != null) {

            // The single shared window of that kind is moved to the tapped marker, and the
            // matching data is published through the static fields before the window is toggled.
            window.setPosition(marker.getPosition());
            if (FORM_VIEW.equals(marker.getSnippet())) {
                newOpaObjectByTitle = opaHashMap.get(marker.getTitle().trim());
            }
            else if (MEMORY_VIEW.equals(marker.getSnippet())) {
                memoryObject = memoryHashMap.get(marker.getTitle().trim());
            }
            infoWindowManager.toggle(window, true);
        }
    }


    // Get Place Details---------------------------------------------------------------------------------------------------
    public interface customMenuListTaskInterface {
        public void getMenuListForMap(OPA opaPlaceData);
    }

    /**
     * With a callback, finds the first mappable item and hands it over without touching the map.
     * Without one, rebuilds the map for the category: markers are cleared, memories and the
     * position marker are redrawn, and the sub-place list is filled.
     */
    public void getParkDetails(int id, customMenuListTaskInterface customMenuTask) {
        MainActivity activity = (MainActivity) getActivity();
        _progressDialog.show();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<JsonObject> call = apiInterface.getMenuPlaceDetails(id);

        call.enqueue(new ApiCallback<JsonObject>(activity) {
            @Override
            public void onSuccess(JsonObject singlePAResponse) {
                _progressDialog.dismiss();
                JsonObject menuObject = singlePAResponse.getAsJsonObject("menu");
                JsonArray menuItems = menuObject.getAsJsonArray("items");
                // Gson turns the menu's items array into places. Every item is expected to carry a
                // ui_features list, since contains is called on it.
                List<OPA> mPAMenuItems = new Gson().fromJson(menuItems, new TypeToken<List<OPA>>() {
                }.getType());

                if (customMenuTask != null) {
                    if (mPAMenuItems != null && !mPAMenuItems.isEmpty()) {
                        // Items are checked in order and the loop stops at the first mappable one.
                        // Each item before it sets mEnableAr from its "ar" feature, so the flag
                        // reflects the last one checked. For example, items [A with ar, B
                        // mappable] leave it true and pass B.
                        for (OPA opaPlaceData : mPAMenuItems) {
                            if (opaPlaceData.getUi_features().contains("map") && (opaPlaceData.latitude != null && opaPlaceData.longitude != null)) {
                                customMenuTask.getMenuListForMap(opaPlaceData);
                                break;
                            }
                            else {
                                if (opaPlaceData.getUi_features().contains("ar")) {
                                    mEnableAr = true;
                                    arButton.setEnabled(true);
                                    rlArAlternate.setEnabled(true);
                                } else {
                                    mEnableAr = false;
                                }
                            }
                        }
                    }
                } else {
                    if (mPAMenuItems != null && !mPAMenuItems.isEmpty()) {
                        List<OPA> newMapList = new ArrayList<>();
                        for (OPA opaPlaceData : mPAMenuItems) {
                            if (opaPlaceData.getUi_features().size() > 0 && opaPlaceData.getUi_features().contains("map")) {
                                newMapList.add(opaPlaceData);
                            }
                        }

                        // The info window lives in the manager rather than on the map, so it is
                        // closed here before the clear below removes its marker.
                        if (currentInfoWindow != null && currentPlaceMarker != null) {
                            infoWindowManager.toggle(currentInfoWindow, true);
                            currentPlaceMarker = null;
                        }
                        opaHashMap = new HashMap<String, OPA>();
                        // Clearing removes every marker, including memories and the current
                        // position, so the steps below redraw those that should stay.
                        googleMap.clear();
                        if (!isMemoryButtonClicked) {
                            if (memoryModelList.size() > 0) {
                                memoryHashMap = new HashMap<String, Memory>();
                                if (memoryModelList != null && !memoryModelList.isEmpty()) {
                                    for (Memory memData : memoryModelList) {
                                        setMarkersForMemoryData(memData);
                                    }
                                }
                            }
                        }
                        // The position marker exists only after a location fix was stored, so
                        // mLastLocation is set whenever this branch runs. It is redrawn at zoom
                        // 14.
                        if (mCurrLocationMarker != null) {
                            LatLng currentLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                            if (getContext() != null) {
                                bitmapDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.current_marker);
                                Bitmap mPlaceImage = bitmapDrawable.getBitmap();
                                mPlaceImage = Bitmap.createScaledBitmap(mPlaceImage, 50, 50, false);
                                googleMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
                                googleMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f));
                                if (googleMap != null)
                                    mCurrLocationMarker = googleMap.addMarker(new MarkerOptions()
                                            .position(currentLatLng).icon(BitmapDescriptorFactory.fromBitmap(mPlaceImage)).anchor(0.5f, 0.5f));
                            }
                        }
                        // The sub-place list appears only when at least one item has the map
                        // feature; otherwise it is emptied and hidden.
                        if (newMapList.size() > 0) {
                            rvSubPlaces.setVisibility(View.VISIBLE);
                            rvSubPlaces.setHasFixedSize(true);
                            rvSubPlaces.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                            rvSubPlaces.setItemAnimator(new DefaultItemAnimator());
                            subItemsMapScreenAdapter = new SubItemsMapScreenAdapter(getContext(), newMapList, GoogleMapFragment.this);
                            rvSubPlaces.setAdapter(subItemsMapScreenAdapter);
                        } else {
                            newMapList.clear();
                            rvSubPlaces.setAdapter(null);
                            rvSubPlaces.setVisibility(View.GONE);
                            BLEUtils.showSnackBar(rvSubPlaces, "No places available");
                        }
                    } else {
                        BLEUtils.showSnackBar(rvSubPlaces, "No places available");
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable error) {
                super.onFailure(call, error);
                _progressDialog.dismiss();
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    private void setPAMarkers(OPA opaPlaceData) {
        if (googleMap != null) {
            // The manager is attached to the map on every marker add, so it is attached before any
            // window is toggled.
            infoWindowManager.onMapReady(googleMap);
        }
        LatLng latLng = new LatLng(opaPlaceData.latitude, opaPlaceData.longitude);

        MarkerOptions markerOptions;
        // Green marks a place that is open now and orange one that is not; both carry the place
        // tag so taps open the place window.
        if (opaPlaceData.isOpenNow) {
            markerOptions = new MarkerOptions().position(latLng).title(opaPlaceData.name.trim()).snippet(FORM_VIEW).icon(BitmapDescriptorFactory.fromResource(R.drawable.green_location_marker));
        } else {
            markerOptions = new MarkerOptions().position(latLng).title(opaPlaceData.name.trim()).snippet(FORM_VIEW).icon(BitmapDescriptorFactory.fromResource(R.drawable.orange_location_marker));
        }
        opaHashMap.put(opaPlaceData.name.trim(), opaPlaceData);
        Marker marker = googleMap.addMarker(markerOptions);
        // The camera jumps to the new place at zoom 16 before its window opens.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));

        if (getContext() != null) {
            int markerOffsetX = (int) getContext().getResources().getDimension(R.dimen.marker_offset_x);
            int markerOffsetY = (int) getContext().getResources().getDimension(R.dimen.marker_offset_y);
            InfoWindow.MarkerSpecification markerSpec = new InfoWindow.MarkerSpecification(markerOffsetX, markerOffsetY);
            // A new place window is built for each marker, with offsets from dimension resources.
            // handleInfowindow then opens it straight away; since the list-tap path cleared
            // currentPlaceMarker, that call stores this marker.
            mInfowindow = new InfoWindow(markerOptions.getPosition(), markerSpec,  new InfoWindowFragment());
            googleMap.setOnMarkerClickListener(this);
        }
        handleInfowindow(marker);

    }

    /**
     * Expects memoryHashMap to be freshly created by the caller; both callers create it before
     * their loop. Unlike the place version, it reads resources from the context without a null
     * check.
     */
    private void setMarkersForMemoryData(Memory memory) {

        if (googleMap != null) {
            infoWindowManager.onMapReady(googleMap);
        }
        LatLng latLng = new LatLng(memory.getLat(), memory.getLng());

        MarkerOptions markerOptions;
        markerOptions = new MarkerOptions().position(latLng).title(memory.getTitle().trim()).snippet(MEMORY_VIEW).icon(BitmapDescriptorFactory.fromResource(R.drawable.memory_icon));
        memoryHashMap.put(memory.getTitle().trim(), memory);
        Marker marker = googleMap.addMarker(markerOptions);
        // Every memory marker is also kept in markerList, including ones that googleMap.clear()
        // has since removed from the map.
        markerList.add(marker);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));

        int markerOffsetX = (int) getContext().getResources().getDimension(R.dimen.marker_offset_x);
        int markerOffsetY = (int) getContext().getResources().getDimension(R.dimen.marker_offset_y);
        InfoWindow.MarkerSpecification markerSpec = new InfoWindow.MarkerSpecification(markerOffsetX, markerOffsetY);
        memoryWindow = new InfoWindow(markerOptions.getPosition(), markerSpec, new InfoMemoryFragment());
        googleMap.setOnMarkerClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the host activity's logo and toolbar on every resume; the cast expects the host to
        // be MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        activity.showLogoTitle(false);
        activity.showHideToolBar(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        infoWindowManager.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the countdown here stops onTick from calling startAR once the view is gone.
        // The wait dialog and the location client are shut down too.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        dismissWaitDialog();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPlaceButtonClick(int mId) {
        getParkDetails(mId, null);
    }

    @Override
    public void onSubListItemCLick(OPA place) {
        // Closes the currently open window before the new place marker is drawn and its window is
        // opened. A place without coordinates gets no marker.
        if (currentInfoWindow != null && currentPlaceMarker != null) {
            infoWindowManager.toggle(currentInfoWindow, true);
            currentPlaceMarker = null;
        }
        if (place.latitude != null && place.longitude != null) {
            setPAMarkers(place);
        }
        // Either "ar" or "ar_on_page" shows and enables both AR controls; any other place hides
        // them and turns mEnableAr off.
        if (place.getUi_features().contains("ar") || place.getUi_features().contains("ar_on_page")) {
            mEnableAr = true;
            arButton.setEnabled(true);
            arButton.setVisibility(View.VISIBLE);
            rlArAlternate.setVisibility(View.VISIBLE);
            rlArAlternate.setEnabled(true);
        } else {
            mEnableAr = false;
            rlArAlternate.setVisibility(View.GONE);
            arButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LocationSettingsStates.fromIntent(intent);
        // Only the location-settings request code is handled: each outcome shows a toast, and any
        // other request or result code is ignored.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        CommonUtils.showToastDialog("User has clicked on OK - So GPS is on", context);
                        break;
                    case Activity.RESULT_CANCELED:
                        CommonUtils.showToastDialog("User has clicked on NO, THANKS - So GPS is still off.", context);
                        break;
                }
                break;
        }
    }
}
