// Stand-in for the Places SDK class com.google.android.libraries.places.widget.AutocompleteSupportFragment,
// for runs and tests on this machine (no Google services here). Its view is a plain EditText;
// there are no suggestions: a run or test plays the user's choice with selectPlace(Place).
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private List<Place.Field> placeFields;
    private LocationBias locationBias;
    private PlaceSelectionListener listener;
    private CharSequence hint;
    private EditText input;

    public AutocompleteSupportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setHint(hint);
        return input;
    }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
        return this;
    }

    public AutocompleteSupportFragment setLocationBias(LocationBias locationBias) {
        this.locationBias = locationBias;
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public AutocompleteSupportFragment setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) {
            input.setHint(hint);
        }
        return this;
    }

    /**
     * For runs and tests (call on the main thread): plays the user's choice of a place. The
     * field shows the place's name and the listener gets the place.
     */
    public void selectPlace(Place place) {
        if (input != null) {
            input.setText(place.getName());
        }
        if (listener != null) {
            listener.onPlaceSelected(place);
        }
    }

    // Getters for tests.

    public List<Place.Field> getPlaceFields() {
        return placeFields;
    }

    public LocationBias getLocationBias() {
        return locationBias;
    }

    public PlaceSelectionListener getOnPlaceSelectedListener() {
        return listener;
    }

    public CharSequence getHint() {
        return hint;
    }
}
