/*
 * Shows a Google map of drivers taken from a GeoFire index and, for a driver, an availability
 * switch that publishes that driver's state and position. onCreateView reads the current user from
 * App, asks for the map asynchronously and wires the switch. For a driver, iniSwitch calls
 * chauffeurStat, which builds the user-record listener that onStart attaches and onStop detaches.
 * Once onMapReady has stored the map in mMapView and location permission is granted, it centres
 * the camera and calls searchDrivers, whose GeoFire callbacks add, move or remove markers in
 * markerList. Each new marker stays hidden until showHideMarker has read that driver's user record
 * and set its title and icon.
 */
package com.quabevik.myapplication.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quabevik.myapplication.Main2Activity;
import com.quabevik.myapplication.R;
import com.quabevik.myapplication.entity.User;
import com.quabevik.myapplication.util.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends Fragment implements OnMapReadyCallback {
    private static String TAG = "MapFragmentTag";
    private boolean isClient;
    /**
     * Null until onMapReady runs; searchDrivers is only started from there, so the marker
     * callbacks always find a map to draw on.
     */
    private GoogleMap mMapView = null;
    private String myUserUid;
    private List<User> chauffeurs;

    /**
     * Fragments are re-created through this public no-argument constructor, so it has to stay.
     */
    public MapFragment() {

    }

    View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        // All three values come from the user object held by App when the view is created; mUser
        // keeps that object, and saveDriverPosition later reads its latitud and longitud.
        myUserUid = ((App) getActivity().getApplication()).getmUser().uid;
        mUser = ((App) getActivity().getApplication()).getmUser();
        isClient = ((App) getActivity().getApplication()).isClient();

        Log.d(TAG, "onCreateViewMap: ");
        // The map is a child fragment of this layout, so it is looked up in the child fragment
        // manager; onMapReady is called later, not within this method.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapMap);
        mapFragment.getMapAsync(this);

        // Runs after inflation because it finds the switch and card in rootView; for a driver it
        // also creates statChaffeur before onStart attaches the listener.
        iniSwitch();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Drivers follow their record while started; onStop detaches the listener again.
        if(!isClient && statChaffeur!=null)
        statChaffeur.addValueEventListener(statChaffeurListener);
    }

    /**
     * Chooses one of four drawables: the HOMME pair when sex equals HOMME exactly, and the other
     * pair for any other value, null included, each split by availability. disponible is parsed
     * with Boolean.valueOf, so null or empty gives false and only a case-insensitive "true" gives
     * true; for example "TRUE" selects the available icon and "yes" the unavailable one.
     */
    public BitmapDescriptor icon(String sex,String disponible,String userId) {
        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        boolean isDispo =  TextUtils.isEmpty(disponible) ? false: Boolean.valueOf(disponible);
        Activity activityThis = ((Activity) getContext());
        if(activityThis == null || activityThis.isFinishing()) return BitmapDescriptorFactory.fromResource(0);
        if ("HOMME".equals(sex) && isDispo) return BitmapDescriptorFactory.fromResource(R.drawable.chomme);
        if ("HOMME".equals(sex) && !isDispo) return BitmapDescriptorFactory.fromResource(R.drawable.chommeo);
        if (isDispo) return BitmapDescriptorFactory.fromResource(R.drawable.cfemme);
        return BitmapDescriptorFactory.fromResource(R.drawable.cfemmeo);

    }

    /**
     * Adds one marker per entry in chauffeurs at its latitud and longitud, titled with its
     * username; both chauffeurs and mMapView must be non-null when this runs.
     */
    private void showChauffeurMarkers() {

        for (User chauffeur : chauffeurs) {
            Log.d(TAG, "chauffeursList:  "+chauffeur.username);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(chauffeur.latitud, chauffeur.longitud));
            markerOptions.title(chauffeur.username);
            markerOptions.icon(icon(chauffeur.sex,chauffeur.disponible,chauffeur.uid));
            mMapView.addMarker(markerOptions);
        }
    }




    @Override
    public void onStop() {
        super.onStop();
        // Only drivers have statChaffeurListener, from chauffeurStat, so only they detach it.
        // The null check covers a stop before chauffeurStat ran.
        if(!isClient && statChaffeur!=null)
        statChaffeur.removeEventListener(statChaffeurListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The drivers' query outlives the fragment otherwise, and its callbacks need getActivity().
        if (geoQuery != null)
            geoQuery.removeAllListeners();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady: ");
        mMapView = googleMap;
        try {
            float mapZoomOriginal = 5.0F;

            Calendar rightNow = Calendar.getInstance();
            double hour = rightNow.get(Calendar.HOUR_OF_DAY);
            // Both comparisons are strict: with, say, startDay 6 and startNight 20, hours 0 to 5
            // and 21 to 23 count as night and hours 6 to 20 as day.
            boolean isNight = hour < Main2Activity.PARAM.startDay || hour > Main2Activity.PARAM.startNight;
            if (isNight) {
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_night));
            }


            // This return leaves onMapReady entirely, not just the try block, so without either
            // location permission the camera is never moved and searchDrivers never starts.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Allowed here only because the permission check above has passed.
            googleMap.setMyLocationEnabled(true);

            // locate the map's built-in my-location button and reposition it
            View mapView =   ((View)  rootView.findViewById(Integer.parseInt("1")).getParent())
                    .findViewById(Integer.parseInt("2"));
            RelativeLayout.LayoutParams rlp =
                    ( RelativeLayout.LayoutParams ) mapView.getLayoutParams();
            // The first call clears the rule and the second sets it again, leaving the button
            // anchored to the top of its parent.
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
            // Margins are in pixels, in left, top, right, bottom order, so the button sits 900 px
            // below the top and 180 px from the right edge.
            rlp.setMargins(0, 900, 180, 80);


            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Only an enabled provider is picked; when it has no cached fix, location is null and
            // no animation to the device starts here.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng latLng = new LatLng(latitude, longitude);
                CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(latLng, mapZoomOriginal);
                mMapView.animateCamera(yourLocation);
            }
        } catch (Exception e) {
            // Any failure in styling, button placement or location lookup is only logged, and the
            // method goes on to the fixed camera position below.
            Log.e(TAG, "onMapReady: ", e);
        }

        // Reached whether or not a device location was found, so the camera is moved to this fixed
        // point and zoomed to 4 in either case.
        LatLng ouarlaCivil = new LatLng(30.5866666667,2.8788888889);

        mMapView.moveCamera(CameraUpdateFactory.newLatLng(ouarlaCivil));
        mMapView.animateCamera(CameraUpdateFactory.zoomTo(4.0F));
        // Called only after mMapView is set, since the query's callbacks add markers to it.
        searchDrivers();
        // show drivers on the map

    }


    /**
     * Set only for drivers, by chauffeurStat; it stays null for clients, which the checks in
     * onStart and onStop rely on.
     */
    DatabaseReference statChaffeur;
    ValueEventListener statChaffeurListener;

    /**
     * Driver only. A live listener on this user's record, attached in onStart, shows the switch
     * once the record loads and mirrors the stored disponible. Until then the switch stays
     * invisible, as set in iniSwitch. The user is also subscribed to the "drivers" messaging topic.
     */
    public void chauffeurStat(){
        Log.d(TAG, "chauffeurStat: 0"+myUserUid);
        // Points at this user's node under the users entity key, the same node the switch writes
        // disponible into.
        statChaffeur = FirebaseDatabase.getInstance().getReference().child(getString(R.string.users_entity)).child(myUserUid).getRef();
        FirebaseMessaging.getInstance().subscribeToTopic("drivers");
        Log.d(TAG, "chauffeurStat: 1");
        statChaffeurListener =  new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User user = snapshot.getValue(User.class);
                // A missing record gives a null user, and the switch then stays invisible.
                if ( user != null ) {
                    Switch switchChaffeurDispo = rootView.findViewById(R.id.switch1);
                    switchChaffeurDispo.setVisibility(View.VISIBLE);
                    // An empty or null disponible leaves the switch as it was rather than
                    // unchecking it.
                    if(!TextUtils.isEmpty(user.disponible))
                        switchChaffeurDispo.setChecked(Boolean.valueOf(user.disponible));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
    }


    /**
     * Drivers get the click handler and a switch that stays hidden until their record loads;
     * clients get no switch handling and have the reservation card hidden instead.
     */
    public void iniSwitch(){
        Switch switchChaffeurDispo = rootView.findViewById(R.id.switch1);
        CardView reserverCard = rootView.findViewById(R.id.reserverCard);

        if(!isClient){
            switchChaffeurDispo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference();
                    // Stores the checked state as the string "true" or "false", the form that the
                    // icon method and the record listener parse back with Boolean.valueOf.
                    databaseRef.child(getString(R.string.users_entity)).child(myUserUid).child("disponible").setValue(switchChaffeurDispo.isChecked()+ "");

                    DatabaseReference driversRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.chauffeursDisponible));

                    GeoFire geoFire = new GeoFire(driversRef);

                    Log.d(TAG, "onLocationResult: "+myUserUid);
                    // Writes the driver at (0,0) in the GeoFire index first, and
                    // saveDriverPosition() writes the real position about a second later. Each
                    // write adds "nom" next to the GeoFire data. This runs whether the switch was
                    // turned on or off.
                    geoFire.setLocation(myUserUid
                            , new GeoLocation(0,0), new GeoFire.CompletionListener() {
                                @Override
                                public void onComplete(String key, DatabaseError error) {
                                    FirebaseDatabase.getInstance().getReference()
                                            .child(getString(R.string.chauffeursDisponible)).child(myUserUid).child("nom").setValue(((App) getActivity().getApplication()).getmUser().username);
                                    Log.e(TAG, "GeoFire Complete");
                                }
                            });
                    // Starts the delayed second write right away; it waits only for its own
                    // one-second sleep, not for the first write to complete.
                    saveDriverPosition();
                }
            });
            Log.d(TAG, "onCreateOptionsMenu: 2" );
            switchChaffeurDispo.setVisibility(View.INVISIBLE);
            chauffeurStat();
        }else
            reserverCard.setVisibility(View.INVISIBLE);

    }

    /**
     * A background thread sleeps one second and then writes mUser's latitud and longitud as this
     * driver's GeoFire location, followed by the nom field. These are the coordinates App held
     * when onCreateView ran, not a fresh fix. An interrupt during the sleep is printed and the
     * write still happens.
     */
    void saveDriverPosition(){
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DatabaseReference driversRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.chauffeursDisponible));

                GeoFire geoFire = new GeoFire(driversRef);
                geoFire.setLocation(myUserUid, new GeoLocation(mUser.latitud
                        , mUser.longitud), new GeoFire.CompletionListener() {

                    @Override
                    public void onComplete(String key, DatabaseError error) {
                        FirebaseDatabase.getInstance().getReference().child(getString(R.string.chauffeursDisponible)).child(myUserUid).child("nom").setValue(mUser.username);
                        Log.e(TAG, "GeoFire Complete");
                    }
                });

                System.out.println("Thread Running");
            }
        };
        t.start();
    }
    /**
     * Markers tagged with a driver key; the GeoFire callbacks search it by tag to skip duplicates
     * and to find the marker to move or remove.
     */
    List<Marker> markerList = new ArrayList<>();
    /**
     * Driver records keyed by uid, filled by showHideMarker and cleared key by key when a driver
     * leaves the query area.
     */
    HashMap<String, User> driverList = new HashMap<>();
    boolean getDriverArroundStarted = false;


    /**
     * Watches the chauffeursDisponible GeoFire index within 50 km of a fixed centre and mirrors
     * its entries into markerList. Each call creates a new query, kept in geoQuery until the next
     * call or onDestroy removes its listeners.
     */
    GeoQuery geoQuery;
    void searchDrivers() {

        getDriverArroundStarted = true;

        Log.d(TAG, "onKeyEntered: ");
        DatabaseReference gFire = FirebaseDatabase.getInstance().getReference().child(getString(R.string.chauffeursDisponible));
        GeoFire geoFire = new GeoFire(gFire);
        // Detaches the previous query's callbacks so that the earlier query stops adding markers.
        if (geoQuery != null)
            geoQuery.removeAllListeners();
        // The centre and radius are fixed; GeoFire takes the radius in kilometres, so a driver
        // more than 50 km from this point never gets a marker.
        geoQuery = geoFire.queryAtLocation(new GeoLocation( 36.753768, 2.7337733), 50);
        geoQuery.removeAllListeners();

        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {

                // Marker changes are posted through the activity's UI thread, so each callback
                // needs the fragment to be still attached.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A key that is already shown returns from run, so a key that enters twice
                        // keeps its first marker.
                        for(Marker markerItem : markerList){
                            if(key.equals(markerItem.getTag()))
                                return;
                        }
                        LatLng driverLocation = new LatLng(location.latitude, location.longitude);
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(driverLocation);
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.chomme));

                        // Added hidden with a placeholder icon; showHideMarker makes it visible
                        // only if the driver's user record exists.
                        Marker driverMarker = mMapView.addMarker(markerOptions);
                        driverMarker.setVisible(false);
                        Log.d(TAG, "key1: "+key);
                        driverMarker.setTag(key);
                        showHideMarker(driverMarker);
                        // The marker joins the list right away, while showHideMarker's read
                        // completes later, so a move or exit that arrives first still finds it.
                        markerList.add(driverMarker);

                    }
                });
            }

            @Override
            public void onKeyExited(String key) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(Marker markerItem : markerList){
                            if(markerItem.getTag() == null)continue;
                            // The loop breaks right after removing from markerList, the list it is
                            // iterating, so it never goes on over the changed list.
                            if(markerItem.getTag().equals(key)){
                                driverList.remove(markerItem.getTag().toString());
                                markerItem.remove();
                                markerList.remove(markerItem);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(Marker markerItem : markerList){
                            if(markerItem.getTag() == null)continue;
                            if(markerItem.getTag().equals(key)){
                                markerItem.setPosition(new LatLng(location.latitude,location.longitude));
                                // Re-reads the driver's record so that the title and the
                                // availability icon are refreshed along with the position.
                                showHideMarker(markerItem);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onGeoQueryReady() {

            }

            @Override
            public void onGeoQueryError(DatabaseError error) {

            }
        });
    }

    /**
     * Reads users/<tag> once. When the record exists it adds the uid to driverList if new, sets
     * the title and the sex and availability icon, retags the marker with the record's uid and
     * shows it; a missing record leaves the marker hidden. Errors while converting or styling are
     * logged, and a cancelled read changes nothing.
     */
    void showHideMarker(Marker markerDriver){
        Log.d(TAG, "showHideMarker: "+markerDriver.getTag());
        if(markerDriver.getTag() == null) return;
        String driverKey = markerDriver.getTag().toString();
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.users_entity)).child(driverKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {


                try{
                    User user = snapshot.getValue(User.class);
                    if(user !=null){
                        // An existing entry is kept, so driverList holds the first record read for
                        // each uid, not the latest.
                        if(!driverList.containsKey(user.uid)) {
                            driverList.put(user.uid, user);
                        }
                        boolean isDispo =  TextUtils.isEmpty(user.disponible) ? false: Boolean.valueOf(user.disponible);
                        String sex = user.sex;
                        markerDriver.setTitle(user.username);
                        // Replaces the GeoFire key with the record's uid; the lookups on exit and
                        // move then match only when the two are equal.
                        markerDriver.setTag(user.uid);
                        markerDriver.setIcon(
                                icon(sex,isDispo));
                        markerDriver.setVisible(true);
                    }
                }catch(Exception ex){
                    Log.e(TAG, "showHideMarker: ", ex);
                }



            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The App user captured in onCreateView; saveDriverPosition and the switch handler read its
     * fields later.
     */
    private User mUser = null;

    /**
     * Makes the same four-way choice as the string overload, for callers that already hold the
     * parsed availability.
     */
    public BitmapDescriptor icon(String sex,boolean isDispo) {
        BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        Activity activityThis = ((Activity) getContext());
        if(activityThis == null || activityThis.isFinishing()) return BitmapDescriptorFactory.fromResource(0);
        if ("HOMME".equals(sex) && isDispo) return BitmapDescriptorFactory.fromResource(R.drawable.chomme);
        if ("HOMME".equals(sex) && !isDispo) return BitmapDescriptorFactory.fromResource(R.drawable.chommeo);
        if (isDispo) return BitmapDescriptorFactory.fromResource(R.drawable.cfemme);
        return BitmapDescriptorFactory.fromResource(R.drawable.cfemmeo);

    }

}
