/*
 * Stand-in for the Places SDK's AutocompleteSupportFragment (see api/Places): one search field;
 * the keyboard's search or done action looks the text up with android.location.Geocoder, keeps the
 * results in the country set, and reports the first one as a Place, or an error when none is left.
 */
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private EditText searchField;
    private CharSequence hint;
    private String country;
    private List<Place.Field> placeFields;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain EditText takes the SDK's search bar's place: no suggestions are listed, and the
        // first match is reported at once.
        searchField = new EditText(inflater.getContext());
        searchField.setSingleLine();
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint(hint);
        searchField.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) return false;
            search(view.getText().toString());
            return true;
        });
        return searchField;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchField != null) searchField.setHint(hint);
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The fields are only kept; every Place here carries name, address and LatLng, where the
     * Places SDK fills just the fields asked for.
     */
    public void setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(final String text) {
        Geocoder geocoder = new Geocoder(requireContext());
        final Handler main = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(text, 10, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    main.post(() -> found(text, addresses));
                }

                @Override
                public void onError(String message) {
                    main.post(() -> listener.onError(new Status(CommonStatusCodes.ERROR, message)));
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<Address> addresses = geocoder.getFromLocationName(text, 10);
                    main.post(() -> found(text, addresses));
                } catch (IOException e) {
                    main.post(() -> listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage())));
                }
            }).start();
        }
    }

    private void found(String text, List<Address> addresses) {
        if (addresses != null) {
            for (Address address : addresses) {
                if (country == null || country.equalsIgnoreCase(address.getCountryCode())) {
                    // The name given is the typed text, not a name from the lookup as the Places
                    // SDK would return.
                    listener.onPlaceSelected(new Place(text, address.getAddressLine(0),
                            new LatLng(address.getLatitude(), address.getLongitude())));
                    return;
                }
            }
        }
        listener.onError(new Status(CommonStatusCodes.ERROR, "No place found for " + text));
    }
}
