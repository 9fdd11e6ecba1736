/*
 * On opening, geocodes each prefix of a fixed word through the Nominatim geocoder of osmdroid
 * bonuspack, on a background thread. Each lookup asks for up to 20 matches and logs each match's
 * locality and country. The matches are gathered into a local list that is not kept after the
 * lookup.
 */
package com.quabevik.myapplication;

import android.location.Address;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.location.GeocoderNominatim;

public class NewCourse extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_course);

        // Geocodes each prefix of the string, from 1 to 8 characters, so eight blocking lookups
        // run in turn, on their own thread, as the main thread may not wait on the network.
        new Thread() {
            @Override
            public void run() {
                String city = "";
                for (int i = 0; i < 8; i++) {
                    city += "bousmail".charAt(i);
                    searchCity(city);
                }
            }
        }.start();
    }

    /**
     * Blocks on the network, so it must run off the main thread. An IOException is only printed
     * and leaves the list empty, so that prefix logs nothing.
     */
    public void searchCity(String city) {
        GeocoderNominatim geocoder = new GeocoderNominatim(Locale.getDefault(), "");
        List<String> list = new ArrayList<>();
        List<Address> addressList = new ArrayList<>();
        try {
            Log.d("locality", city);

            addressList = geocoder.getFromLocationName(city, 20);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (addressList != null && addressList.size() != 0) {
            for (Address address : addressList) {
                // Locality and country are joined with no separator, and a missing part prints as
                // "null".
                Log.d("locality", address.getLocality() + address.getCountryName());
                list.add(address.getLocality() + address.getCountryName());
            }
        }
    }
}
