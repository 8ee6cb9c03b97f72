/*
 * Builds a compass-driven overlay of place and memory labels. onCreate turns the intent extras
 * into hidden TextViews and stores each one at the same index in three parallel lists. onResume
 * and onPause register and unregister the accelerometer and magnetometer. Each sensor event
 * updates the cached reading. Once both readings exist, it derives the heading, shows it, and has
 * placeLabels position every label against the current GPS fix.
 */
package com.quadazo.pecansquarelifeapp.hereandhounds.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quadazo.pecansquarelifeapp.R;
import com.quadazo.pecansquarelifeapp.app.RanchLifeApplication;
import com.quadazo.pecansquarelifeapp.model.Memory;
import com.quadazo.pecansquarelifeapp.model.OPA;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The AR view: each nearby place and memory it was given ("nearbyplace", "memory") is a label
 * placed across the screen by the difference between its bearing from the device and the compass
 * heading, and up the screen by its distance. The camera picture is left out.
 */
public class EyeViewActivity extends Activity implements SensorEventListener {

    /** Horizontal field of view in degrees; labels outside it are hidden. */
    private static final float FIELD_OF_VIEW = 60f;

    /**
     * Latest sensor readings; the flags stay false until the first event of each kind, so no
     * heading is computed from a half-filled pair.
     */
    private SensorManager sensorManager;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity, hasGeomagnetic;

    private FrameLayout flLabels;
    private TextView tvHeading;
    /**
     * Parallel lists indexed together: names[i], points[i] ({lat, lng}) and labels[i] describe one
     * target, and addLabel is the only place that appends, keeping them aligned.
     */
    private final List<String> names = new ArrayList<>();
    private final List<double[]> points = new ArrayList<>();
    private final List<TextView> labels = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eye_view);
        flLabels = findViewById(R.id.flLabels);
        tvHeading = findViewById(R.id.tvHeading);

        // getSerializableExtra yields null when the extra is absent, which the null checks below
        // handle.
        List<OPA> places = (List<OPA>) getIntent().getSerializableExtra("nearbyplace");
        List<Memory> memories = (List<Memory>) getIntent().getSerializableExtra("memory");
        if (places != null) {
            for (OPA place : places) {
                // Coordinates are boxed Doubles, so a place lacking either is skipped; unboxing a
                // null into addLabel would throw NullPointerException.
                if (place.latitude != null && place.longitude != null) {
                    addLabel(place.name, place.latitude, place.longitude);
                }
            }
        }
        if (memories != null) {
            for (Memory memory : memories) {
                // Memory coordinates are primitive doubles, so no null check is needed here.
                addLabel(memory.getTitle(), memory.getLat(), memory.getLng());
            }
        }
        // Fetched here because onResume, which always follows onCreate, registers listeners on it.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    private void addLabel(String name, double lat, double lng) {
        TextView label = new TextView(this);
        label.setBackgroundColor(ContextCompat.getColor(this, R.color.primary));
        label.setTextColor(ContextCompat.getColor(this, R.color.white));
        int padding = getResources().getDimensionPixelSize(R.dimen.eye_view_label_padding);
        label.setPadding(padding, padding, padding, padding);
        // Hidden until placeLabels finds the target inside the field of view.
        label.setVisibility(View.GONE);
        flLabels.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        names.add(name);
        points.add(new double[]{lat, lng});
        labels.add(label);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both sensors report to this activity; onSensorChanged tells them apart by sensor type.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes both registrations at once, stopping sensor updates while the screen is not in
        // front.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies into the existing array because the framework may reuse event.values.
            System.arraycopy(event.values, 0, gravity, 0, 3);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
            hasGeomagnetic = true;
        }
        if (!hasGravity || !hasGeomagnetic) {
            return;
        }
        float[] rotation = new float[9];
        float[] cameraRotation = new float[9];
        float[] orientation = new float[3];
        // getRotationMatrix returns false when the readings cannot give a rotation, and that event
        // is then dropped.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            return;
        }
        // The phone is held upright looking through the back camera.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, cameraRotation);
        // orientation[0] is the azimuth in radians, in -π..π.
        SensorManager.getOrientation(cameraRotation, orientation);
        // Shifts into 0..360; e.g. -90° gives (-90 + 360) % 360 = 270°.
        float azimuth = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;
        tvHeading.setText(String.format(Locale.US, "%.0f\u00B0", azimuth));
        placeLabels(azimuth);
    }

    /**
     * Shows the labels whose bearing is within the field of view around the heading: x from the
     * angle difference, y from the distance (the farthest highest).
     */
    private void placeLabels(float azimuth) {
        // Reads the shared application GPS position afresh on every sensor event.
        double lat = RanchLifeApplication.gps.getLatitude();
        double lng = RanchLifeApplication.gps.getLongitude();
        int width = flLabels.getWidth();
        int height = flLabels.getHeight();
        // distanceBetween fills [0] with the distance in metres and [1] with the initial bearing
        // in degrees; two slots leave out the final bearing.
        float[][] results = new float[labels.size()][2];
        // Starts at 1 m so the later division never divides by zero, e.g. when every target sits
        // at the user's position.
        float farthest = 1f;
        for (int i = 0; i < labels.size(); i++) {
            Location.distanceBetween(lat, lng, points.get(i)[0], points.get(i)[1], results[i]);
            farthest = Math.max(farthest, results[i][0]);
        }
        for (int i = 0; i < labels.size(); i++) {
            TextView label = labels.get(i);
            float distance = results[i][0];
            // Normalises bearing minus heading into -180..180; e.g. bearing -170, heading 170:
            // (-340 % 360) = -340, +540 = 200, %360 = 200, -180 = 20°, so the target is 20° to the
            // right.
            float difference = ((results[i][1] - azimuth) % 360f + 540f) % 360f - 180f;
            // With a 60° view, anything beyond ±30° from the heading is hidden.
            if (Math.abs(difference) > FIELD_OF_VIEW / 2) {
                label.setVisibility(View.GONE);
                continue;
            }
            label.setText(names.get(i) + "\n" + formatDistance(distance));
            label.setVisibility(View.VISIBLE);
            // Maps -30°..+30° onto the left edge..right edge, then subtracts half the label width
            // to centre it; getWidth is from the last layout, so it is 0 the first time a label is
            // shown.
            label.setTranslationX(width / 2f + difference / (FIELD_OF_VIEW / 2) * (width / 2f) - label.getWidth() / 2f);
            // Nearest targets sit at 75% of the height and the farthest at 15%; e.g. height 1000
            // gives y 750 for distance 0 and 150 for the farthest.
            label.setTranslationY(height * 0.75f - distance / farthest * height * 0.6f);
        }
    }

    /**
     * Under 1000 ft shows whole feet, otherwise miles to one decimal; e.g. 200 m → 656 ft, 400 m →
     * 1312 ft → 0.2 mi.
     */
    private static String formatDistance(float metres) {
        double feet = metres * 3.28084;
        if (feet < 1000) {
            return String.format(Locale.US, "%.0f ft", feet);
        }
        return String.format(Locale.US, "%.1f mi", metres / 1609.344);
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
