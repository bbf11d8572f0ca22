/*
 * Lets the user pick a point on a map and returns it to the caller. The start point comes from
 * "latitude" and "longitude" extras, with 37 and -119 as defaults; map taps, marker taps and
 * marker drags all go through moveMarker, which clears the map, recentres on the point at the
 * current zoom, adds a draggable marker and fills the address label by reverse geocoding. The
 * map-type label opens a chooser that switches the map display, and onDone returns selectedPoint
 * in the result intent under "point".
 */
package com.mirono;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.mirono.base.BaseActivity;
import com.mirono.helper.GpsTracker;
import com.mirono.util.CALogger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ChooseLocationFromMapActivity extends BaseActivity implements
		GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMarkerDragListener {

	private LatLng selectedPoint = null;
	/**
	 * Created with the activity, on the main thread, and used to bring the geocoded address back
	 * to that thread before touching the label.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_location_from_map);

		// map type
		getTextView(R.id.txt_mapview_type).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showMapTypeChooser();
					}
				});

		SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// When no map is available, no listeners are set and the point can only come from the
		// extras.
		GoogleMap map = mf.getMap();
		if (map != null) {
			map.setOnMapClickListener(this);
			map.setOnMarkerClickListener(this);
			map.setOnMarkerDragListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A later start keeps the point already chosen.
		if (selectedPoint != null) {
			return;
		}
		// Defaults apply to each missing extra separately; the marker is drawn only when both are
		// present, so with only latitude 40 the point becomes (40, -119) with no marker shown.
		double lat = 37;
		double lng = -119;
		if (getIntent().hasExtra("latitude")) {
			lat = getIntent().getExtras().getDouble("latitude");
		}
		if (getIntent().hasExtra("longitude")) {
			lng = getIntent().getExtras().getDouble("longitude");
		}
		selectedPoint = new LatLng(lat, lng);
		if (getIntent().hasExtra("latitude")
				&& getIntent().hasExtra("longitude")) {
			moveMarker(selectedPoint);
		}
	}

	private void moveMarker(LatLng point) {
		SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		if (mf != null) {
			GoogleMap map = mf.getMap();
			if (map != null) {
				MarkerOptions options = new MarkerOptions();
				try {
					options.position(point);
					options.draggable(true);
					options.title("Selected Location");
					options.snippet(point.toString());
					// Clearing first keeps a single marker on the map, since every tap or drag
					// calls this again.
					map.clear();
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(point,
							map.getCameraPosition().zoom));
					map.addMarker(options);
					CALogger.getInstance(getApplicationContext()).print(
							"loaded marker : " + point.toString());

					GpsTracker gps = new GpsTracker();
					gps.geocode(getActivityContext(), point.latitude,
							point.longitude, new GpsTracker.GeocodeListener() {

								@Override
								public void onGeocode(final String streetAddress,
										Address address) {
									// The text is set through the handler so the label changes on
									// the main thread.
									handler.post(new Runnable() {

										@Override
										public void run() {
											TextView tv = (TextView) findViewById(R.id.txt_address);
											if (tv != null) {
												tv.setText(streetAddress);
											}
										}
									});
								}

								@Override
								public void onError(String error) {
									TextView tv = (TextView) findViewById(R.id.txt_address);
									if (tv != null) {
										tv.setText("");
									}
								}
							});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
		onTapLocation(point);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		onTapLocation(marker.getPosition());
		// Returning false leaves the map's default marker-click behaviour in place as well.
		return false;
	}

	private void onTapLocation(LatLng point) {
		selectedPoint = point;
		moveMarker(selectedPoint);
	}

	@Override
	protected void showMapTypeChooser() {
		String[] items = { "Normal", "Terrain", "Satellite", "Hybrid" };
		Context context = this;
		// When this activity sits inside a parent, the dialog is built on the parent's context.
		if (getParent() != null) {
			context = getParent();
		}
		AlertDialog.Builder d = new AlertDialog.Builder(context);
		d.setTitle("Select Map Type");
		d.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index follows the order of items, so 2 means "Satellite"; the label is
				// updated to match.
				switch (which) {
				case 0:
					setMapType(GoogleMap.MAP_TYPE_NORMAL);
					getTextView(R.id.txt_mapview_type).setText("Normal");
					break;
				case 1:
					setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					getTextView(R.id.txt_mapview_type).setText("Terrain");
					break;
				case 2:
					setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					getTextView(R.id.txt_mapview_type).setText("Satellite");
					break;
				case 3:
					setMapType(GoogleMap.MAP_TYPE_HYBRID);
					getTextView(R.id.txt_mapview_type).setText("Hybrid");
					break;
				}
			}

			private void setMapType(int mapType) {
				SupportMapFragment mf = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				if (mf != null) {
					GoogleMap map = mf.getMap();
					if (map != null) {
						map.setMapType(mapType);
					}
				}
			}
		});
		d.setNeutralButton("Close", null);
		d.show();
	}

	public void onDone(View btnDone) {
		Intent data = new Intent();
		// The point is set in onStart, so leaving without tapping returns the start point, for
		// example (37, -119) when no extras were given.
		data.putExtra("point", selectedPoint);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// A finished drag stores the new position and redraws the marker there, which also
		// refreshes the address.
		selectedPoint = marker.getPosition();
		moveMarker(selectedPoint);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}
}
