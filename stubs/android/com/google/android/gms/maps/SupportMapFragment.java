// Stand-in for the Google Maps SDK class com.google.android.gms.maps.SupportMapFragment,
// for runs and tests on this machine (no Google services here). Its view is an empty
// FrameLayout; the map is a GoogleMap stand-in kept per fragment.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back on the main thread with this fragment's map, on every call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getGoogleMap());
            }
        });
    }

    /** For tests: this fragment's map. */
    public GoogleMap getGoogleMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
