// Stand-in for Google Maps' SupportMapFragment (a renderer, not rebuilt): a support Fragment holding one GoogleMap,
// usable from creation on. Its view is a plain placeholder that draws no map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public final GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new View(inflater.getContext());
        map.view.setBackgroundColor(0xFFE9E5DC);
        return map.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }
}
