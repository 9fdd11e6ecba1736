/*
 * Lets a user set up a ride (Course) on a map and book it. The departure comes from the device
 * position or the address search screen, and the arrival comes from that search screen. With both
 * ends set, the route is drawn, priced and written to the Firebase database. A GeoFire query
 * around the departure adds a marker to markerList for each nearby driver, and each driver's user
 * record, checked against the sex filters, decides whether that marker shows. Booking writes the
 * course plus a commande holding the visible drivers' tokens; a picked date and time turns the
 * booking into a reservation.
 */
package com.quabevik.myapplication.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.EncodedPolyline;
import com.quabevik.myapplication.CourseActivity;
import com.quabevik.myapplication.HistoryActivity;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.SigninActivity;
import com.quabevik.myapplication.Util;
import com.quabevik.myapplication.entity.Course;
import com.quabevik.myapplication.entity.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class AddCourseFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Static, so its value outlives any single instance of this fragment. Every write in this
     * class stores the whole object under its courseUid.
     */
    public static Course course;

    /**
     * Root of the default database. Most paths below it come from string resources; reserver also
     * uses the literal "courses".
     */
    private static DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
    private String TAG = "AddCourseFragment";
    private String TAGI = "GEOFIRE";
    /**
     * Radius passed to GeoFire's queryAtLocation, in kilometres. It starts at the app parameters'
     * perimeter, or 1 when those are absent. onGeoQueryReady raises it by one per empty query, up
     * to 20.
     */
    private int radius = 1;
    /**
     * Positions of the course markers, departure first and then arrival. showMarkers rebuilds this
     * list, and the route is requested only once it holds two points.
     */
    List<LatLng> markerPoints = new ArrayList<>();
    /**
     * Filters toggled by the two sex buttons. Both start on, so every available driver with either
     * sex value can show.
     */
    boolean isHomme = true;
    boolean isFemme = true;
    boolean busy;
    private Iterable<DataSnapshot> childrenChauffeur;
    private ImageButton mFemmeImgBtn, mHommeImgBtn;
    private TextView mDistanceTv;
    private static final int locationRequestCode = 2000;
    private GoogleMap mMap;
    private RotationGestureOverlay mRotationGestureOverlay;
    private TextView prixTv, duTv, auTv;
    private LinearLayout addDepart, addArrive;
    private Button reserverBtn;
    private ImageView myFloatBtn;
    private LinearLayout myReserverDateBtn;
    TextView mReserverTv;
    private LinearLayout myPriceRL;
    /**
     * Which end the address search is for. depart and arrivee set it just before searcheAddresse
     * hands it on.
     */
    private boolean isDepart;
    /**
     * Set as soon as any driver enters the query. While it stays false, onGeoQueryReady widens the
     * radius.
     */
    private boolean isDrivers;
    private TextView hourDateTv;
    /**
     * Becomes true once a departure date and time are picked in pickTime. It makes reserver save
     * the course as a reservation instead of requesting drivers now.
     */
    private boolean reservation = false;

    /**
     * Only the date dialog of showCalendarDialog updates this calendar. Only year, month and day
     * are set, so the time of day stays the one from when the calendar was created.
     */
    final Calendar myCalendar = Calendar.getInstance();

    /**
     * Stores the picked day as the departure time and shows it. Unlike the other writes here, it
     * saves the course under the en_cours path rather than the courses path.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // dateDepart is kept as epoch milliseconds; editCourse adds trip milliseconds to it,
            // and calculer reads it back through a Date.
            course.dateDepart = myCalendar.getTime().getTime();
            hourDateTv.setText(DateFormat.format("dd/MM HH:mm", course.dateDepart));
            mDatabase.child(getString(R.string.en_cours)).child(course.courseUid)
                    .setValue(course);
        }
    };


    public AddCourseFragment() {
        // Required empty public constructor

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout and reads the radius. It also hides the booking controls until a
        // price exists, wires the buttons and asks for the map; onMapReady carries on from there.
        FrameLayout view = (FrameLayout) inflater.inflate(R.layout.fragment_add_course, container, false);
        // The parameters may not be loaded yet, so the radius falls back to 1.
        if (Main2Activity.PARAM != null) radius = Main2Activity.PARAM.perimeter;
        else radius = 1;
        reserverBtn = view.findViewById(R.id.reserverBtn);
        myPriceRL = view.findViewById(R.id.priceRL);
        // Booking button and price panel stay hidden until calculer has priced a route.
        reserverBtn.setVisibility(View.GONE);
        myPriceRL.setVisibility(View.GONE);

        hourDateTv = view.findViewById(R.id.hourTv);
        prixTv = view.findViewById(R.id.prixTv);
        mHommeImgBtn = view.findViewById(R.id.hommeImgBtn);
        mFemmeImgBtn = view.findViewById(R.id.femmeImgBtn);
        myFloatBtn = view.findViewById(R.id.gpdAddCourse);
        myReserverDateBtn = view.findViewById(R.id.reserverDateBtn);
        mReserverTv = view.findViewById(R.id.reserver);
        mDistanceTv = view.findViewById(R.id.distanceTv);
        addDepart = view.findViewById(R.id.departLinearId);
        addArrive = view.findViewById(R.id.arriveeLinearId);
        duTv = view.findViewById(R.id.duTv);
        auTv = view.findViewById(R.id.auTv);
        addDepart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                depart();
            }
        });
        mHommeImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageHommeClicked();
            }
        });
        mFemmeImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFemmeClicked();
            }
        });
        // Clears everything drawn, including the course markers and route. myPlace then resets the
        // departure to the device position and redraws.
        myFloatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMap.clear();
                myPlace();
            }
        });
        addArrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                arrivee();

            }
        });
        reserverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reserver();
            }
        });
        // The departure date line appears only after pickTime has set a date and time.
        hourDateTv.setVisibility(View.GONE);
        // pickDate only installs the click handler on the date button; no dialog opens here.
        pickDate();
        //get the google map async
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapadd);
        // onMapReady is called back once the map exists; until then mMap stays null.
        supportMapFragment.getMapAsync(this);
        return view;
    }

    /**
     * Opens a date-only dialog preset to myCalendar's day. The chosen day goes to the date
     * listener above.
     */
    private void showCalendarDialog() {
        new DatePickerDialog(getContext(), date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Chooses the driver marker image from sex and availability. "HOMME" gets the chomme images,
     * and any other value gets the cfemme ones; the o variants are used when dispo is false.
     * Example: sex "FEMME" with dispo false gives cfemmeo.
     */
    public BitmapDescriptor icon(String sex, boolean dispo) {
        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        int drawable = 0;

        Activity activity = (Activity) getContext();
        if (activity == null || activity.isFinishing()) {
            return BitmapDescriptorFactory.fromResource(drawable);
        }

        if ("HOMME".equals(sex) && dispo) {
            drawable = R.drawable.chomme;
        } else if ("HOMME".equals(sex) && !dispo) {
            drawable = R.drawable.chommeo;
        } else if (dispo) {
            drawable = R.drawable.cfemme;
        } else {
            drawable = R.drawable.cfemmeo;
        }

        return BitmapDescriptorFactory.fromResource(drawable);
    }

    /**
     * Opens the address search for the departure end.
     */
    public void depart() {
        isDepart = true;
        searcheAddresse();
    }

    /**
     * Opens the address search for the arrival end.
     */
    public void arrivee() {
        isDepart = false;
        searcheAddresse();
    }

    /**
     * Swaps NewCourseFragement into main_content, passing which end to fill through its static
     * flag. addToBackStack lets back return here. This fragment's view is then rebuilt,
     * getMapAsync runs again and showMarkers redraws from course.
     */
    private void searcheAddresse() {
        // Using Fragment Manager
        Fragment someFragment = new NewCourseFragement();
        NewCourseFragement.isSearchDepart = isDepart;
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_content, someFragment);
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * With a course but no departure name, it locates the device (myPlace), which later comes back
     * here through initCourseDu. Otherwise it redraws the departure in green and the arrival in
     * red, requests the route when both exist and fits the camera. Without a course it opens
     * sign-in.
     */
    public void showMarkers() {
        Log.d(TAG, "showMarkers: 0");
        if (course != null) {
            Log.d(TAG, "showMarkers: 1");

            if (TextUtils.isEmpty(course.du)) {
                myPlace();
            } else {
                Log.d(TAG, "showMarkers: 1111");

                mMap.clear();
                // The drivers' markers went with the map's; the search that follows adds them
                // again.
                markerList.clear();
                markerPoints = new ArrayList<>();
                // Collects both ends so the camera can fit them together.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                MarkerOptions markerOptions = null;
                LatLng latLng = null;
                if (!TextUtils.isEmpty(course.du)) {
                    markerOptions = new MarkerOptions();

                    latLng = new LatLng(course.duLat, course.duLong);
                    // Setting the position of the marker
                    markerOptions.position(latLng);
                    markerOptions.title(course.du);
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                    mMap.addMarker(markerOptions);
                    markerPoints.add(latLng);
                    builder.include(latLng);
                    duTv.setText(course.duDetail);
                    Log.d("TAGshowMarkers", "showMarkers: 1");

                }
                if (!TextUtils.isEmpty(course.au)) {
                    markerOptions = new MarkerOptions();
                    latLng = new LatLng(course.auLat, course.auLong);
                    // Setting the position of the marker
                    markerOptions.position(latLng);
                    markerOptions.title(course.au);
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    mMap.addMarker(markerOptions);
                    markerPoints.add(latLng);
                    builder.include(latLng);
                    Log.d("TAGshowMarkers", "showMarkers: 2");

                    auTv.setText(course.auDetail);

                }

                // Both ends set: the route request runs in the background, and the camera fits
                // both ends inside the screen size with 150 pixels of padding.
                if (markerPoints.size() >= 2) {
                    directions(markerPoints.get(0), markerPoints.get(1));

                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, 150);
                    mMap.animateCamera(cu);

                } else if (latLng != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(8.0f));

                }
            }
        } else {
            startActivity(new Intent(getContext(), SigninActivity.class));

            Log.d("addCoursestat", "showMarkers: course nul");


        }
    }

    /**
     * After a picked date and time, the course is saved under "courses" with the reservation
     * status, and the history screen opens once that write succeeds. Otherwise validateForm must
     * pass. The status becomes en_attente, the device's instance-id token becomes clientToken and
     * the course is saved. A commande is then written with the course id and the driver-token map,
     * and the course screen opens. The button is magenta while the token is pending and cyan
     * afterwards.
     */
    private void reserver() {
        if (reservation) {
            course.stat = "Reservation En attente";
            mDatabase.child("courses").child(course.courseUid)
                    .setValue(course)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            startActivity(new Intent(getContext(), HistoryActivity.class));
                        }
                    });
        } else if (validateForm()) {
            reserverBtn.setBackgroundColor(Color.MAGENTA);
            course.stat = getString(R.string.en_attente);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            // Stores this device's token in the course before it is written, so
                            // the saved course carries it.
                            course.clientToken = instanceIdResult.getToken();
                            mDatabase.child(getString(R.string.courses_entity)).child(course.courseUid).setValue(course);
                            Map<String, Object> commandeMap = new HashMap<>();
                            Map<String, String> chauffeurs = new HashMap<>();
                            // The token map is filled only when at least one marker is visible,
                            // with the drivers of the visible markers. Keys are a marker's position
                            // in markerList as text, so positions whose driver is hidden or not
                            // loaded yet leave gaps.
                            for (Marker marker : markerList) {
                                Log.d(TAG, "markerList: " + marker.getTag());

                                if (marker.isVisible()) {
                                    Log.d(TAG, "markerList: isVisible" + marker.getTag());
                                    // i counts every marker in markerList, shown or hidden. For
                                    // example, with A shown, B hidden and C shown, all three
                                    // loaded, the map gets keys "0" and "2". Each pass of the
                                    // outer loop puts the same keys with the same tokens, so the
                                    // result is the same as a single pass.
                                    int i = 0;
                                    for (Marker m : markerList) {
                                        Log.d(TAG, "for (Marke: " + marker.getTag());

                                        if (m.getTag() != null && m.isVisible()) {
                                            if (driverList.get(m.getTag().toString()) != null) {
                                                chauffeurs.put(i + "", driverList.get(m.getTag().toString()).token);
                                                Log.d(TAG, "reserver: " + driverList.get(m.getTag().toString()).token);

                                            }
                                        }
                                        i++;

                                    }

                                }
                            }

                            // The commande is keyed by the same courseUid as the course it points
                            // to.
                            commandeMap.put("courseUid", course.courseUid);
                            commandeMap.put("chauffeurs", chauffeurs);
                            mDatabase.child(getString(R.string.commandes_entity)).child(course.courseUid).setValue(commandeMap);
                            reserverBtn.setBackgroundColor(Color.CYAN);
                            goToShowCourse();
                        }
                    });

        }


    }

    /**
     * Fails with a toast when no driver marker exists yet, or else when either end has no name.
     * Markers hidden by the filters or by unavailability still count as present here.
     */
    private boolean validateForm() {
        boolean valid = true;
        if (markerList != null && markerList.isEmpty()) {
            Toast.makeText(getContext(), "Pas de chauffeurs, Veuillez réessayer plus tard", Toast.LENGTH_LONG).show();
            valid = false;
        } else if (TextUtils.isEmpty(course.du) || TextUtils.isEmpty(course.au)) {
            Toast.makeText(getContext(), "Veuillez spécifiez votre destination SVP", Toast.LENGTH_LONG).show();
            valid = false;
        }
        return valid;
    }


    /**
     * Opens CourseActivity with the course id and the entity path name, so it can read the course
     * back.
     */
    private void goToShowCourse() {
        Intent startCourse = new Intent(getContext(), CourseActivity.class);
        startCourse.putExtra("courseUid", course.courseUid);
        startCourse.putExtra("entity", getString(R.string.courses_entity));
        startActivity(startCourse);
    }

    /**
     * Flips the male filter and swaps between the colour and bw images. It then re-runs
     * showHideMarker on every driver marker, which fetches each driver record again.
     */
    void imageHommeClicked() {
        isHomme = !isHomme;
        if (isHomme) mHommeImgBtn.setImageResource(R.drawable.chomme);
        else mHommeImgBtn.setImageResource(R.drawable.chommebw);
        changerChauffeurs();
    }

    /**
     * Same as imageHommeClicked, for the female filter and images.
     */
    void imageFemmeClicked() {
        isFemme = !isFemme;
        if (isFemme) mFemmeImgBtn.setImageResource(R.drawable.cfemme);
        else mFemmeImgBtn.setImageResource(R.drawable.cfemmebw);
        changerChauffeurs();
    }


    /**
     * Uses the night map style when the system UI is in night mode. If the configuration cannot be
     * read or the style fails to load, the default style stays.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        int currentNightMode;
        try {
            currentNightMode = getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
        } catch (Exception e) {
            currentNightMode = Configuration.UI_MODE_NIGHT_NO;

        }

        try {
            if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_night);
                mMap.setMapStyle(style);
            }
        } catch (Exception e) {
        }

        Log.d(TAG, "onMapReady: ");
        // The flag keeps a second map-ready callback from starting another driver query. Without a
        // departure yet, initCourseDu starts the search once the device position is known.
        if (!getDriverArroundStarted && course != null && !TextUtils.isEmpty(course.du)) searchDrivers(course);
        // Drawn after the search starts; showMarkers may itself call myPlace when no departure is
        // set.
        showMarkers();
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("addCoursestat", "onResume: ");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The drivers' query outlives the fragment otherwise, and its callbacks need getActivity().
        if (geoQuery != null)
            geoQuery.removeAllListeners();
    }


    /**
     * Draws the driving route from a to b and reprices from each leg. await blocks its own thread
     * until the Directions response arrives, as the main thread may not wait on the network; the
     * response is then used on the main thread while the fragment is still attached. Errors are only
     * logged and draw nothing.
     */
    public void directions(LatLng a, LatLng b) {

        Log.d("duration", "directions: -1");

        List<LatLng> path = new ArrayList<>();
        // A new GeoApiContext is built for each call, using the maps key resource. The finally
        // block shuts it down once the request ends, whether it worked or not.
        GeoApiContext context = new GeoApiContext.Builder()
                .apiKey(getString(R.string.google_maps_key))
                .build();
        String origin = a.latitude + "," + a.longitude;
        String destination = b.latitude + "," + b.longitude;
        Log.d("duration", "directions: 0");

        DirectionsApiRequest req = DirectionsApi.getDirections(context, origin, destination);

        // Departure time is set to now, not to course.dateDepart. A departure time is what lets
        // Directions return durationInTraffic, which editCourse prefers.
        req.departureTime(new DateTime(new Date().getTime()));
        // The activity is taken on the calling thread so the worker thread can post back to it.
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                try {
                    final DirectionsResult res = req.await();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the fragment was detached while waiting, the result is dropped
                            // before getContext is used below.
                            if (getContext() == null) return;
                            Log.d("duration", "directions: " + res + "1");

                            //Loop through legs and steps to get encoded polylines of each step
                            if (res.routes != null && res.routes.length > 0) {
                                // Only the first route is used. Each leg reprices the course
                                // through editCourse before its points are added; one origin and
                                // one destination give one leg.
                                DirectionsRoute route = res.routes[0];
                                Log.d("duration", "directions: 2");

                                if (route.legs != null) {
                                    for (int i = 0; i < route.legs.length; i++) {

                                        DirectionsLeg leg = route.legs[i];
                                        editCourse(leg);
                                        if (leg.steps != null) {
                                            for (int j = 0; j < leg.steps.length; j++) {
                                                DirectionsStep step = leg.steps[j];
                                                // When a step has sub-steps, their polylines are
                                                // used in place of the step's own.
                                                if (step.steps != null && step.steps.length > 0) {
                                                    for (int k = 0; k < step.steps.length; k++) {
                                                        DirectionsStep subStep = step.steps[k];
                                                        EncodedPolyline subPoints = subStep.polyline;
                                                        if (subPoints != null) {
                                                            //Decode polyline and add points to list of route coordinates
                                                            List<com.google.maps.model.LatLng> subCoords = subPoints.decodePath();

                                                            for (com.google.maps.model.LatLng subCoord : subCoords) {
                                                                path.add(new LatLng(subCoord.lat, subCoord.lng));
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    EncodedPolyline points = step.polyline;
                                                    if (points != null) {
                                                        //Decode polyline and add points to list of route coordinates
                                                        List<com.google.maps.model.LatLng> coords = points.decodePath();

                                                        for (com.google.maps.model.LatLng coord : coords) {
                                                            path.add(new LatLng(coord.lat, coord.lng));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            //Draw the polyline
                            if (path.size() > 0) {
                                PolylineOptions opts = new PolylineOptions().addAll(path).color(ContextCompat.getColor(getContext(), R.color.violet)).width(5);
                                mMap.addPolyline(opts);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e("getLocalizedMessage", "directions: ", ex);
                } finally {
                    context.shutdown();
                }
            }
        }.start();

        // Runs right away on the calling thread, before the route arrives.
        mMap.getUiSettings().setZoomControlsEnabled(true);
    }


    /**
     * Copies duration and distance from the leg into the course, using the traffic duration when
     * present. For example, "2 hours 10 mins" becomes "2 h 10 m". A duration of 3725 s gives 62
     * whole minutes, and the arrival time is the departure plus 3725000 ms. calculer then prices
     * and saves the course. An exception, such as a leg with no distance, is logged and leaves the
     * fields set so far.
     */
    private void editCourse(DirectionsLeg leg) {
        try {
            if (leg.durationInTraffic != null) {
                course.duree = leg.durationInTraffic.humanReadable;
                course.duree = course.duree.replace("hours", "h");

                course.duree = course.duree.replace("mins", "m");
                course.dureeMin = leg.durationInTraffic.inSeconds / 60;
                course.distance = leg.distance.inMeters;
                course.distanceHReadable = leg.distance.humanReadable;
                course.dateArrivee = course.dateDepart + (leg.durationInTraffic.inSeconds * 1000);
                calculer();


            } else if (leg.duration != null) {
                course.duree = leg.duration.humanReadable;
                course.duree = course.duree.replace("hours", "h");

                course.duree = course.duree.replace("mins", "m");
                course.dureeMin = leg.duration.inSeconds / 60;
                course.distance = leg.distance.inMeters;
                course.distanceHReadable = leg.distance.humanReadable;
                course.dateArrivee = course.dateDepart + (leg.duration.inSeconds * 1000);
                calculer();


            }


        } catch (Exception e) {
            Log.e("ExceptioneditCourse", "editCourse: ", e);
        }

    }

    /**
     * Price = kilometres × per-km rate + minutes × per-minute rate + initial fee, cut to an int.
     * Example with rates of 40 per km, 5 per minute and 100 initial: a 12500 m, 20 min trip gives
     * 12.5×40 + 20×5 + 100 = 700. The price is shown with the da suffix, the course is saved and
     * the booking controls appear.
     */
    public void calculer() {

        hourDateTv.setText(DateFormat.format("dd/MM HH:mm", course.dateDepart));
        Calendar mcurrentTime = Calendar.getInstance();
        mcurrentTime.setTime(new Date(course.dateDepart));
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        boolean isDayTime = false;

        // Day rates apply when the departure hour is between startDay and startNight, both ends
        // included.
        if (hour >= Main2Activity.PARAM.startDay && hour <= Main2Activity.PARAM.startNight) {
            isDayTime = true;
        }

        double initialTarif = 0,
                tarifKm = 0,
                tarifMin = 0;
        if (isDayTime) {
            initialTarif = Main2Activity.PARAM.intialTarifD;
            tarifKm = Main2Activity.PARAM.dayTarifKm;
            tarifMin = Main2Activity.PARAM.dayTarifMin;
        } else {
            initialTarif = Main2Activity.PARAM.intialTarifN;
            tarifKm = Main2Activity.PARAM.nightTarifKm;
            tarifMin = Main2Activity.PARAM.nightTarifMin;
        }
        // distance is in metres, hence the division by 1000.00 to get kilometres.
        double prix = (course.distance / 1000.00) * tarifKm + course.dureeMin * tarifMin + initialTarif;

        // The cast drops any fraction, so 700.9 becomes 700.
        course.prix = (int) prix;

        prixTv.setText(course.prix + "" + getString(R.string.da));

        mDistanceTv.setText(course.distanceHReadable);
        mReserverTv.setText(course.duree);

        mDatabase.child(getString(R.string.courses_entity)).child(course.courseUid).setValue(course);
        reserverBtn.setVisibility(View.VISIBLE);
        myPriceRL.setVisibility(View.VISIBLE);


    }


    /**
     * Asks for high-accuracy updates (10 s interval, 5 s fastest). The first non-null fix goes to
     * initCourseDu and the updates stop there. With a null looper, callbacks run on the calling
     * thread's looper. Without fine location permission, it requests fine and coarse; the answer
     * arrives in onRequestPermissionsResult under locationRequestCode.
     */
    private void myPlace() {
        if (getContext() == null) return;
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getContext());
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            client.requestLocationUpdates(locationRequest, new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Location lastLocation = locationResult.getLastLocation();
                    if (lastLocation != null) {
                        initCourseDu(lastLocation);
                        client.removeLocationUpdates(this);

                    }
                }
            }, null);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
        }
    }

    /**
     * Sets the departure from a fix: its coordinates, Util.adresse as the detail text and
     * Util.stat as the name. An empty name becomes ".", so du is non-empty and showMarkers draws
     * instead of locating again. The course is then saved and the search flag reset to arrival,
     * followed by a redraw and a driver search around the new point.
     */
    private void initCourseDu(Location location) {
        if (location == null) return;
        if (getContext() == null) return;

        String adresse = Util.adresse(getContext(), location.getLatitude(), location.getLongitude());
        String state = Util.stat(getContext(), location.getLatitude(), location.getLongitude());
        course.duLong = location.getLongitude();
        course.duLat = location.getLatitude();
        course.duDetail = adresse;
        course.du = state;

        if (TextUtils.isEmpty(course.du)) {
            course.du = ".";
        }
        mDatabase.child(getString(R.string.courses_entity)).child(course.courseUid).setValue(course);
        NewCourseFragement.isSearchDepart = false;
        showMarkers();
        searchDrivers(course);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case locationRequestCode: {
                // Only the first result, fine location, decides whether to retry locating. No
                // result means the request was not shown, as the activity's own was running; its
                // result then has this form locate again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    myPlace();
                } else if (grantResults.length > 0) {
                    Toast.makeText(getContext(), "Permission denied", Toast.LENGTH_SHORT).show();
                }

            }
            break;
            // Any other request code reaching this fragment is reported as denied.
            default: {
                Toast.makeText(getContext(), "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Set by the first searchDrivers call and never reset here, so onMapReady starts at most one
     * search per instance. initCourseDu and onGeoQueryReady call searchDrivers without checking
     * it.
     */
    boolean getDriverArroundStarted = false;

    /**
     * Driver markers in the order they entered, each tagged with its driver uid. showMarkers
     * clears the list together with the map.
     */
    List<Marker> markerList = new ArrayList<>();
    /**
     * Loaded driver records by uid. showHideMarker fills it, and a driver leaving the query
     * removes its entry.
     */
    HashMap<String, User> driverList = new HashMap<>();

    /**
     * Each call replaces the query before it, whose listeners are removed, and onDestroy removes
     * the last one's.
     */
    GeoQuery geoQuery;
    /**
     * Queries GeoFire over the chauffeursDisponible locations, centred on the departure at the
     * current radius. Each enter, exit or move event changes the map and the lists through
     * runOnUiThread.
     */
    void searchDrivers(Course course) {
        getDriverArroundStarted = true;

        DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.chauffeursDisponible));
        GeoFire geoFire = new GeoFire(usersRef);
        if (geoQuery != null)
            geoQuery.removeAllListeners();
        geoQuery = geoFire.queryAtLocation(new GeoLocation(course.duLat, course.duLong), this.radius);
        geoQuery.removeAllListeners();
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, final GeoLocation location) {
                // Set even when the key turns out to be a duplicate, which is enough to stop the
                // radius from growing.
                isDrivers = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Keys already on the map are skipped. A new query, with a larger radius
                        // or another departure, reports the drivers still in range as entering
                        // again.
                        for (Marker marker : markerList) {
                            if (key.equals(marker.getTag())) {
                                return;
                            }
                        }

                        LatLng latLng = new LatLng(location.latitude, location.longitude);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.chomme));

                        Marker driverMarker = mMap.addMarker(markerOptions);
                        // The marker stays hidden until showHideMarker has read the driver's
                        // record.
                        driverMarker.setVisible(false);

                        Log.d(TAG, "key1: " + key);
                        driverMarker.setTag(key);

                        markerList.add(driverMarker);
                        showHideMarker(driverMarker);
                    }
                });
            }

            @Override
            public void onKeyExited(final String name) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The entry is removed inside the loop, then break ends the loop, so
                        // iteration never continues over the changed list.
                        for (Marker marker : markerList) {
                            if (marker.getTag() != null) {
                                if (marker.getTag().equals(name)) {
                                    driverList.remove(marker.getTag().toString());
                                    marker.remove();
                                    markerList.remove(marker);
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onKeyMoved(String name, final GeoLocation geoLocation) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Marker marker : markerList) {
                            if (marker.getTag() != null) {
                                if (marker.getTag().equals(name)) {
                                    marker.setPosition(new LatLng(geoLocation.latitude, geoLocation.longitude));
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            // Runs once the query's first results are in. With no driver yet and radius under 20,
            // it adds 1 and queries again from the same departure. Starting at 1 with no drivers
            // anywhere, queries run at radii 1 through 20 and then stop. The widened radius is
            // kept for later searches.
            @Override
            public void onGeoQueryReady() {
                if (!isDrivers && radius < 20) {
                    radius += 1;
                    searchDrivers(course);
                }
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {

            }
        });

    }


    /**
     * Re-checks every driver marker against the current filters.
     */
    private void changerChauffeurs() {

        for (Marker marker : markerList) {
            Log.d(TAG, "showHideMarker: " + marker.getTag());
            showHideMarker(marker);

        }
    }

    /**
     * Reads the driver's user record once. An unavailable driver's marker is hidden. An available
     * driver gets a title, tag and icon, and shows only for "HOMME" with the male filter on or
     * "FEMME" with the female filter on; other sex values stay hidden. Example: male filter off,
     * driver "HOMME" and available, so the marker is hidden. driverList keeps the first record
     * stored for each uid.
     */
    void showHideMarker(final Marker marker) {
        Log.d(TAG, "showHideMarker: " + marker.getTag());

        if (marker.getTag() != null) {
            String driverUid = marker.getTag().toString();
            FirebaseDatabase.getInstance().getReference().child(getString(R.string.users_entity)).child(driverUid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    User driver = dataSnapshot.getValue(User.class);
                    if (driver != null) {
                        try {


                            if (!driverList.containsKey(driver.uid)) {
                                driverList.put(driver.uid, driver);
                            }
                            // A driver without an availability value is treated as unavailable
                            boolean disponible = false;
                            // Boolean.valueOf is true only for "true", ignoring case, so any other
                            // text counts as unavailable.
                            if (!TextUtils.isEmpty(driver.disponible)) disponible = Boolean.valueOf(driver.disponible);

                            if (!disponible) {
                                marker.setVisible(false);
                            } else {

                                String sex = driver.sex;
                                marker.setTitle(driver.username);
                                marker.setTag(driver.uid);
                                Log.d(TAG, "onDataChange:  marker.setTag" + driver.uid);
                                boolean homme = false;
                                if ("HOMME".equals(sex) && isHomme) {
                                    homme = true;
                                }
                                boolean femme = false;
                                if ("FEMME".equals(sex) && isFemme) {
                                    femme = true;
                                }
                                BitmapDescriptor icon = icon(sex, true);
                                marker.setIcon(icon);
                                if (homme || femme) {
                                    marker.setVisible(true);

                                } else {
                                    marker.setVisible(false);
                                }

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "onDataChange: ",e );
                            Log.d(TAG, "Error: "+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            });
        }
    }

    private void showChauffeurMarkers() {
    }

    DatePickerDialog datePickerDialog;
    TimePickerDialog timePickerDialog;
    final static int TIME_DIALOG_ID = 1111;

    /**
     * A click opens a date dialog set to today. The picked day goes to pickTime in a new Calendar
     * whose time of day is still the current one.
     */
    void pickDate() {
        myReserverDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cldr = Calendar.getInstance();
                int day = cldr.get(Calendar.DAY_OF_MONTH);
                int month = cldr.get(Calendar.MONTH);
                int year = cldr.get(Calendar.YEAR);
                // date picker dialog
                datePickerDialog = new DatePickerDialog(getContext(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, year);
                                c.set(Calendar.MONTH, monthOfYear);
                                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                pickTime(c);
                            }
                        }, year, month, day);
                datePickerDialog.show();


            }
        });
    }


    /**
     * Opens a 24-hour time dialog preset to c's time of day. On set, the departure becomes the
     * picked date, hour and minute, keeping the seconds from when c was created. It then shows the
     * date line, marks the booking as a reservation and reprices with the distance and duration
     * already stored.
     */
    void pickTime(final Calendar c) {
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                course.dateDepart = c.getTime().getTime();
                hourDateTv.setVisibility(View.VISIBLE);
                reservation = true;
                calculer();
            }
        }, hour, minute, true);
        timePickerDialog.show();
    }


}
