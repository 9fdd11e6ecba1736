/*
 * Lets the user search for a place with a Places autocomplete limited to the country code dz, with
 * a map beside it. The static isSearchDepart flag decides both the hint and whether the chosen
 * place becomes the start or the destination of AddCourseFragment.course. On selection, setDepArr
 * copies the place into that shared course and gotoAddCourse opens AddCourseFragment in the
 * activity's main_content container. onMapReady keeps the map for addMarker.
 */
package com.quabevik.myapplication.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.quabevik.myapplication.R;

import java.util.Arrays;

public class NewCourseFragement extends Fragment implements OnMapReadyCallback {
    /**
     * Static, so it has to be set before this fragment's view is created; onCreateView reads it
     * for the hint, and setDepArr reads it again on each selection.
     */
    public static boolean isSearchDepart = false;
    private GoogleMap mMap;
    private static final String TAG = "Tag";
    /**
     * Set in onAttach, which comes before onCreateView, where Places needs it as the context.
     */
    private FragmentActivity myContext;

    public NewCourseFragement() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onAttach(Activity activity) {
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

   /**
    * Drops places without coordinates; otherwise it adds an azure marker titled with the name,
    * centres on it and zooms to 13. mMap has to be set by onMapReady first.
    */
   public void addMarker(Place place) {
        if(place == null || place.getLatLng()==null) return ;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(place.getLatLng());
        // String concatenation turns a null name into the text "null" rather than passing null.
        markerOptions.title(place.getName()+"");

        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        mMap.addMarker(markerOptions);
        mMap.moveCamera(CameraUpdateFactory.newLatLng(place.getLatLng()));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(13f));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_new_course_fragement, container, false);

        // Places is set up with the key from resources before the autocomplete fragment can run a
        // search.
        Places.initialize(myContext,getString(R.string.google_maps_key));
        Places.createClient(myContext);

        // Initialize the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment)
                getChildFragmentManager().findFragmentById(R.id.place_autocomplete);
        autocompleteFragment.setCountry("dz");
        // LAT_LNG has to stay in this list: without it getLatLng returns null and setDepArr leaves
        // the course unchanged.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME,Place.Field.ADDRESS,Place.Field.LAT_LNG));
        if(isSearchDepart) autocompleteFragment.setHint("Adresse postion");
        else
            autocompleteFragment.setHint("Votre destination");
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                gotoAddCourse(place);
            }

            @Override
            public void onError(Status status) {
                Log.i(TAG, "An error occurred: " + status);
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map fragment is a child of this layout, so it comes from the child fragment manager;
        // onMapReady is called later, not within this method.
        mapFragment.getMapAsync(this);

        return linearLayout;
    }
    /**
     * setDepArr writes into AddCourseFragment.course when there is one; without it the new
     * fragment sends the user to sign-in. In edit mode the new fragment replaces the current one
     * and is pushed onto the back stack. Otherwise it is added on top with no back-stack entry.
     */
    private void gotoAddCourse(Place place) {
        Fragment fragment = new AddCourseFragment();
        boolean isEditMod = AddCourseFragment.course == null ? false : true;
        setDepArr(place);
        FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
        if(isEditMod){
            transaction.replace(R.id.main_content, fragment);
            transaction.addToBackStack(null);
        }else
            transaction.add(R.id.main_content, fragment);
        transaction.commit();
    }


    /**
     * A place without coordinates, or no course, leaves the course unchanged. Start values go to
     * the du fields and destination values to the au fields.
     */
    private void setDepArr(Place place){
        LatLng latLng =place.getLatLng();
        if(latLng == null || AddCourseFragment.course == null) return;
        Log.d("tagsetDepArr", "setDepArr: "+place.getAddress());
        if(isSearchDepart){
              AddCourseFragment.course.duLong =latLng.longitude;
              AddCourseFragment.course.duLat =latLng.latitude;
            AddCourseFragment.course.du = place.getName();
            AddCourseFragment.course.duDetail = place.getAddress();
        }else{
            AddCourseFragment.course.auLong =latLng.longitude;
            AddCourseFragment.course.auLat =latLng.latitude;
            AddCourseFragment.course.au = place.getName();
            AddCourseFragment.course.auDetail = place.getAddress();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is null until this runs, so addMarker cannot be used before the map is ready.
        mMap = googleMap;
    }


    private void myLocationClicked() {
    }
    private void valider(){
    }

}
