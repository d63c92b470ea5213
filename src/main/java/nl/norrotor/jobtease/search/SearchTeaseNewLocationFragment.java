/*
 * Lets the user mark several job-search areas on a map, each shown as a numbered circle whose view
 * id equals its number and whose saved JobLocation sits at index number minus one in the shared
 * Tease. The Tease is read from ApplicationController on every resume and handed back on pause. In
 * between, switching circles stores the current map centre, with a radius derived from the visible
 * region, into the previously selected slot, then moves the camera to the newly selected slot's
 * saved area. A city typed into the search field is geocoded by SearchForLatLonTask, and the
 * result arrives in onFinish, which only moves the camera; the centre is stored later, on a circle
 * switch or through saveCurrentLocation. The camera position reported by the map's change listener
 * is the state that saving reads, so the map must be set up before any save.
 */
package nl.norrotor.jobtease.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import nl.norrotor.jobtease.R;
import nl.norrotor.jobtease.model.JobLocation;
import nl.norrotor.jobtease.model.Tease;
import nl.norrotor.jobtease.util.ApplicationController;
import nl.norrotor.jobtease.util.tasks.SearchForLatLonTask;
import nl.norrotor.jobtease.view.FontTextView;

/**
 * Handles clicks from both the numbered circles and the add button through one onClick, telling
 * them apart by view id; circle ids are small numbers starting at 1, so they must not equal the
 * add button's resource id.
 */
public class SearchTeaseNewLocationFragment extends Fragment implements View.OnClickListener,
        SearchForLatLonTask.SearchForLatLonTaskEventListener, LocationListener {

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String FRAGMENTID = "FRAGMENTID";
    private static final String HEADER = "HEADER";

    private View rootView;
    private OnFragmentInteractionListener mListener;
    /**
     * Id of the selected circle; its slot receives the map centre when the user switches away, and
     * saveCurrentLocation writes to it as well.
     */
    private int mPrevLocation = 1;
    /**
     * Id of the view clicked last, compared with mPrevLocation to detect a switch.
     */
    private int mNewLocation = 1;
    /**
     * Number of circles created so far, which is also the id of the newest one; onResume resets it
     * to 0 before rebuilding.
     */
    private int mGreenCircles = 1;
    private LinearLayout mLocationLayout;
    private FrameLayout mAddButton;
    private boolean mIsProcessingClick = false;
    private ApplicationController mController;
    private GoogleMap googleMap;
    /**
     * Last camera state, updated by the map's change listener and by onFinish; saving and the
     * radius calculation read its target, so it must be non-null when a circle switch happens.
     */
    private CameraPosition mCameraPosition;
    private Tease mTease;
    
//Constants 
    private static final float ACCURACY = 0.01f;
    /**
     * Starting offset in degrees for the distance searches in boundsWithCenterAndLatLngDistance;
     * ACCURACY is the relative tolerance there, so a 2000 m target stops within 20 m.
     */
    private static final double ASSUMED_INIT_LATLNG_DIFF = 1.0;
    
//header
    private String header;

    /**
     * Creates a new SearchTeaseNewLocationFragment instance.
     * 
     * @param fragmentId The id of the fragment.
     * @param headerText The text to display above the map.
     * 
     * @return SearchTeaseNewLocationFragment
     */
    public static SearchTeaseNewLocationFragment newInstance(int fragmentId, String headerText) {
        SearchTeaseNewLocationFragment fragment = new SearchTeaseNewLocationFragment();
        Bundle args = new Bundle();
        args.putInt(FRAGMENTID, fragmentId);
        args.putString(HEADER, headerText);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SearchTeaseNewLocationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt(FRAGMENTID);
            header = getArguments().getString(HEADER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search_tease_new_location, container, false);

        // Header, add button listener and controller are set up on every creation, also when
        // state is restored.
        mController = ApplicationController.getInstance();
        // The map fragment comes from the controller and is added only when the child manager
        // holds none at that container, so recreating the view does not stack a second map.
        if (getChildFragmentManager().findFragmentById(R.id.map_fragment) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.map_fragment, mController.getMapFragment()).commit();
        }
        TextView headerTextView = (TextView) rootView.findViewById(R.id.headerText);
        headerTextView.setText(header);

        mAddButton = (FrameLayout) rootView.findViewById(R.id.addLocationButton);
        mAddButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final EditText cityEditText = (EditText) view.findViewById(R.id.CityEditText);
        cityEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a lookup; returning false leaves the event
                // unconsumed so the editor's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    findLatLonOnMap(cityEditText.getText().toString());
                    Toast.makeText(getActivity(), "Zoeken naar " + cityEditText.getText(), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }

    /**
     * Looks up the coordinates of the given place name in the background.
     */
    private void findLatLonOnMap(String placeName) {
        // executeOnExecutor exists from Honeycomb on, and the thread pool lets the lookup run
        // alongside other AsyncTasks instead of queuing behind them; the task reports back through
        // onFinish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new SearchForLatLonTask(getActivity(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placeName);
        else
            Toast.makeText(getActivity(), "This Android version does not support this function", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A map kept from an earlier resume is set up again, which re-centres it only when
        // mCameraPosition is null.
        if (googleMap != null) {
            setUpMap();
        }
        // mController is cleared in onDestroyView, so it is fetched again here if needed.
        if (mController == null) {
            mController = ApplicationController.getInstance();
        }
        if (googleMap == null) {
            // The map may not be ready yet; then setup is skipped here and retried on a later
            // resume.
            googleMap = mController.getMapFragment().getMap();
            if (googleMap != null) {
                setUpMap();
            }
        }
        mTease = mController.getTease();
        final ArrayList<JobLocation> jobLocations = mTease.getJobLocations();
        mLocationLayout = (LinearLayout) rootView.findViewById(R.id.locationsLayout);
        // The circles are rebuilt only while the layout holds fewer than three children, so a view
        // kept across pause and resume keeps its circles and selection.
        if (mLocationLayout.getChildCount() < 3) {
            mGreenCircles = 0;
	        addGreenCircle();
	        if (!jobLocations.isEmpty()) {
	            final int locationsCount = jobLocations.size();
	            // Each pass paints the newest circle white and adds the next one. With three saved
	            // locations: circle 1 is added, then 1 is painted white and 2 added, then 2
	            // painted white and 3 added, and the loop stops at 3.
	            while (mGreenCircles < locationsCount) {
	                paintLocationButton(mGreenCircles, android.R.color.white);
	                addGreenCircle();
	            }
	        }
	        // The last circle becomes the selected one and keeps the light gray colour
	        // addGreenCircle gave it.
	        mPrevLocation = mNewLocation = mGreenCircles;
	        if (googleMap != null) {
	            // With no saved locations this is id 1 and showLocationOnMap does nothing, leaving
	            // the camera where setUpMap put it.
	            showLocationOnMap(mPrevLocation);
	        }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (googleMap != null) {
            // Clearing the stored camera lets setCameraPosition re-centre on the user's position
            // at the next setup, unless the camera reports a new position first.
            mCameraPosition = null;
        }
        mController.setTease(mTease);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view and map references; onResume fetches the controller again and re-reads the
        // map from the controller's map fragment.
        mAddButton = null;
        mLocationLayout = null;
        rootView = null;
        googleMap = null;
        mCameraPosition = null;
        mController = null;
        mTease = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the callback interface; otherwise attaching fails
            // with a ClassCastException naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onFinish(LatLng location) {
        // A lookup that ends after the view (and its map) is gone has nothing left to show.
        if (googleMap == null) {
            return;
        }
        if (location != null) {
        	// A coordinate of exactly 0 in either field is treated like a null result.
        	if (location.latitude != 0 && location.longitude != 0) {
        		// Zoom 12 matches the level setCameraPosition uses for the initial view.
        		mCameraPosition = new CameraPosition.Builder().target(location).zoom(12).build();
        		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        	}
        	else {
            	Toast.makeText(getActivity(), "Locatie niet gevonden", Toast.LENGTH_LONG).show();        		
        	}
        } else {
            Toast.makeText(getActivity(), "Locatie niet gevonden", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

	/**
	 * Stores the map centre into the selected circle's slot, as a circle switch would; this
	 * requires the map to be set up and mCameraPosition to be non-null.
	 */
	public void saveCurrentLocation() {
        saveLocationFromMapCenter(mPrevLocation);
		
	}

    /**
     * Sets the number color of the circle with the given id.
     * 
     * @param id
     * @param resId
     */
    private void paintLocationButton(int id, int resId) {
        // Child 1 of each circle layout is its number text, as set in addGreenCircle; the id must
        // belong to a circle already in mLocationLayout.
        final FontTextView greenCircleText = (FontTextView) ((FrameLayout) mLocationLayout.findViewById(id)).getChildAt(1);
        greenCircleText.setTextColor(getResources().getColor(resId));
    }

    private void emptyCityField() {
        // The field is found through the activity's view hierarchy, so this needs the fragment
        // attached.
        final EditText cityEditText = (EditText) getActivity().findViewById(R.id.CityEditText);
        cityEditText.setText("");
    }

    @Override
    public void onClick(View v) {
        // ignore clicks while a previous click is still being handled
        if (!mIsProcessingClick) {
            mIsProcessingClick = true;
            emptyCityField();
            // Circle ids are their numbers; the add button keeps its resource id.
            mNewLocation = v.getId();
            // Save the previous location if we've switched circles.
            if (mNewLocation != mPrevLocation) {
                paintLocationButton(mPrevLocation, android.R.color.white);
                // Saving happens before any new circle is added or the camera moves, so the slot
                // gets the centre the user was looking at.
                saveLocationFromMapCenter(mPrevLocation);
            }
            if (mNewLocation == R.id.addLocationButton) {
                addGreenCircle();
                // The new circle's id is taken as the child count minus two, so the layout is
                // expected to hold exactly two children besides the circles; the new circle is
                // already light gray from addGreenCircle, so no repaint is needed.
                mPrevLocation = mNewLocation = mLocationLayout.getChildCount() - 2;
            } else if (mNewLocation != mPrevLocation) {
                // Clicking the circle that is already selected skips both branches, so only the
                // city field is cleared.
                showLocationOnMap(mNewLocation);
                paintLocationButton(mNewLocation, R.color.light_gray);
                mPrevLocation = mNewLocation;
            }
            mIsProcessingClick = false;
        }
    }

    private void showLocationOnMap(int id) {
        final ArrayList<JobLocation> jobLocations = mTease.getJobLocations();
        // Circle ids start at 1 and list indices at 0; a circle with no saved location yet, whose
        // id exceeds the list size, leaves the camera unchanged.
        final int jobLocationId = id - 1;
        if (id <= jobLocations.size()) {
            JobLocation jobLocation = jobLocations.get(jobLocationId);
            LatLng position = new LatLng(jobLocation.latitude, jobLocation.longitude);
            // Zero latitude distance and four radii of longitude distance give a box reaching two
            // radii east and west of the centre; a radius of 500 m gives 1000 m on each side.
            LatLngBounds bounds = boundsWithCenterAndLatLngDistance(position, 0, jobLocation.radius * 4);
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            int width = size.x;
            int height = size.y;
            // The box is fitted into the full screen width and half its height, with no padding.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height / 2, 0));
        }
    }

    private void saveLocationFromMapCenter(int id) {
        // The radius is half the distance from the centre to the top edge of the visible area,
        // rounded to whole meters.
        final int radius = Math.round(getRadiusInMeters());
        JobLocation jl = new JobLocation(mCameraPosition.target.latitude, mCameraPosition.target.longitude, "", radius);
        // A slot with no location yet gets a new one, and an existing one is replaced at the same
        // index; either way the address starts empty before updateJobLocationAddress is called for
        // that index.
        if (mTease.getJobLocation(id - 1) == null) {
            mTease.addJobLocation(jl);
        } else {
            updateLocation(jl, id - 1);
        }
        mController.updateJobLocationAddress(id - 1);
    }

    private void updateLocation(JobLocation location, int id) {
        mTease.updateJobLocation(id, location);
    }

    /**
     * Adds a new green circle to the top bar
     */
    public void addGreenCircle() {
        // The circle is inflated with mLocationLayout as parent for its layout params but not
        // attached, so it can be inserted at a chosen index below.
        final FrameLayout greenCircle = (FrameLayout) getLayoutInflater(null).inflate(
                R.layout.fragment_search_circle_green, mLocationLayout, false);
        greenCircle.setOnClickListener(this);
        final FontTextView greenCircleText = (FontTextView) greenCircle.getChildAt(1);

        // Increment green circle count
        mGreenCircles++;

        // Set the id, text and text color
        int id = mGreenCircles;
        // The view id serves as the circle number and as the Tease index plus one.
        greenCircle.setId(id);
        greenCircleText.setText(String.valueOf(id));
        // Light gray marks the selected circle, so a new circle starts out selected.
        greenCircleText.setTextColor(getResources().getColor(R.color.light_gray));

        // Add the element to the layout
        mLocationLayout.addView(greenCircle, id);

        // Hide the add button once there are more than four green circles
        if (mGreenCircles > 4) {
            mAddButton.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Sets up and displays the google map.
	 */
	private void setUpMap() {
		// The built-in map controls are turned off; the camera moves by gestures, the city search
		// and circle selection.
		googleMap.setMyLocationEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
		// Keep track of the camera position so we can use it when returning from other fragments
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				mCameraPosition = cameraPosition;
			}
		});
		// Try to get my position to initially center the map
		setMyPosition();
	}

    /**
     * Centers the map on the user's last known location.
     */
    private void setMyPosition() {
        // The lookup uses the application context and swallows every exception, including a
        // missing provider or a denied permission, leaving location null.
        Context ctx = getActivity().getApplicationContext();
        Location location = null;

        try {
            LocationManager mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly true picks among enabled providers without
            // further constraints.
            String mProvider = mLocationManager.getBestProvider(criteria, true);
            try {
                location = mLocationManager.getLastKnownLocation(mProvider);
            } catch (SecurityException e) {
            }
        } catch (Exception e) {
        }
        // default to Utrecht, NL if unknown
        LatLng myPosition = new LatLng(52.09083, 5.12222);

        if (location != null) {
            double userLatitude = location.getLatitude();
            double userLongitude = location.getLongitude();
            myPosition = new LatLng(userLatitude, userLongitude);
        }
        setCameraPosition(myPosition);
    }

    private void setCameraPosition(LatLng position) {
        // The map is cleared each time, but the camera only moves when no position is known, so a
        // position kept from the camera listener is not overwritten.
        googleMap.clear();
        if (mCameraPosition == null) {
            mCameraPosition = new CameraPosition.Builder().target(position).zoom(12).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        }
    }

    /**
     * Calculates half the north-south distance between the center of the
     * map and the top of the visible region.
     *
     * @return the distance in meters.
     */
    private float getRadiusInMeters() {
        // Uses the latitude of the far-left corner along the centre's own longitude, so only the
        // north-south span counts; a top edge 3000 m north gives 1500.
        Double latitude = mCameraPosition.target.latitude;
        Double longitude = mCameraPosition.target.longitude;
        LatLng latLngTopLeft = googleMap.getProjection().getVisibleRegion().farLeft;
        float result[] = new float[1];
        Location.distanceBetween(latitude, longitude, latLngTopLeft.latitude, longitude, result);
        return result[0] / 2;
    }
    
	/**
	 * Calculates a LatLngBounds such that its distance from the center in the
	 * longitude direction is half of lngDistanceInMeters and its distance from
	 * the center in the latitude direction is half of latDistanceInMeters.
	 *
	 * @param center
	 * @param latDistanceInMeters
	 * @param lngDistanceInMeters
	 * @return bounds
	 */
    private LatLngBounds boundsWithCenterAndLatLngDistance(LatLng center, float latDistanceInMeters, float lngDistanceInMeters) {
        // The requested distances are full widths, so each side of the centre gets half.
        latDistanceInMeters /= 2;
        lngDistanceInMeters /= 2;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        float[] distance = new float[1];

        boolean foundMax = false;
        double foundMinLngDiff = 0;
        double assumedLngDiff = ASSUMED_INIT_LATLNG_DIFF;

        // Doubles the offset while it falls short; after the first overshoot, a short result
        // raises the lower bound and steps up by half the gap to it, and a long result moves
        // halfway back toward the lower bound. The loop ends once the distance is within ACCURACY
        // of the target.
        do {
            // Near the equator, for 2000 m per side: 1.0 degree (about 111 km) is too long, so the
            // offset halves through 0.5, 0.25 and onward to 0.015625 (about 1.7 km), then climbs
            // by half gaps until it is within 20 m of 2000 m.
            Location.distanceBetween(center.latitude, center.longitude, center.latitude, center.longitude + assumedLngDiff, distance);
            float distanceDiff = distance[0] - lngDistanceInMeters;
            if (distanceDiff < 0) {
                if (!foundMax) {
                    foundMinLngDiff = assumedLngDiff;
                    assumedLngDiff *= 2;
                } else {
                    double tmp = assumedLngDiff;
                    assumedLngDiff += (assumedLngDiff - foundMinLngDiff) / 2;
                    foundMinLngDiff = tmp;
                }
            } else {
                assumedLngDiff -= (assumedLngDiff - foundMinLngDiff) / 2;
                foundMax = true;
            }
        } while (Math.abs(distance[0] - lngDistanceInMeters) > lngDistanceInMeters * ACCURACY);
        // East and west share one offset, since longitude distance is symmetric along a parallel.
        LatLng latLngEast = new LatLng(center.latitude, center.longitude + assumedLngDiff);
        builder.include(latLngEast);
        LatLng latLngWest = new LatLng(center.latitude, center.longitude - assumedLngDiff);
        builder.include(latLngWest);

        foundMax = false;
        double foundMinLatDiff = 0;
        double assumedLatDiffNorth = ASSUMED_INIT_LATLNG_DIFF;

        // North and south are searched separately because a degree of latitude spans slightly
        // different distances on each side of the centre.
        do {
            Location.distanceBetween(center.latitude, center.longitude, center.latitude + assumedLatDiffNorth, center.longitude, distance);
            float distanceDiff = distance[0] - latDistanceInMeters;
            if (distanceDiff < 0) {
                if (!foundMax) {
                    foundMinLatDiff = assumedLatDiffNorth;
                    assumedLatDiffNorth *= 2;
                } else {
                    double tmp = assumedLatDiffNorth;
                    assumedLatDiffNorth += (assumedLatDiffNorth - foundMinLatDiff) / 2;
                    foundMinLatDiff = tmp;
                }
            } else {
                assumedLatDiffNorth -= (assumedLatDiffNorth - foundMinLatDiff) / 2;
                foundMax = true;
            }
        } while (Math.abs(distance[0] - latDistanceInMeters) > latDistanceInMeters * ACCURACY);
        LatLng latLngNorth = new LatLng(center.latitude + assumedLatDiffNorth, center.longitude);
        builder.include(latLngNorth);

        // The search state is reset so the southern search starts from the initial guess and a
        // lower bound of zero.
        foundMax = false;
        foundMinLatDiff = 0;
        double assumedLatDiffSouth = ASSUMED_INIT_LATLNG_DIFF;

        do {
            Location.distanceBetween(center.latitude, center.longitude, center.latitude - assumedLatDiffSouth, center.longitude, distance);
            float distanceDiff = distance[0] - latDistanceInMeters;
            if (distanceDiff < 0) {
                if (!foundMax) {
                    foundMinLatDiff = assumedLatDiffSouth;
                    assumedLatDiffSouth *= 2;
                } else {
                    double tmp = assumedLatDiffSouth;
                    assumedLatDiffSouth += (assumedLatDiffSouth - foundMinLatDiff) / 2;
                    foundMinLatDiff = tmp;
                }
            } else {
                assumedLatDiffSouth -= (assumedLatDiffSouth - foundMinLatDiff) / 2;
                foundMax = true;
            }
        } while (Math.abs(distance[0] - latDistanceInMeters) > latDistanceInMeters * ACCURACY);
        LatLng latLngSouth = new LatLng(center.latitude - assumedLatDiffSouth, center.longitude);
        builder.include(latLngSouth);

        // The builder spans the included points, giving the smallest box that holds them.
        return builder.build();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(int fragmentId);
    }

}
