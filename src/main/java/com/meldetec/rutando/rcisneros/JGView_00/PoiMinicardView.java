/*
 * Card view showing one Poi: title, image, icon, info text, reference count, coordinates, and
 * distance to a point reported by a GestureController. initView inflates the layout, finds the
 * children and loads text formats, each falling back to "%s" when JGTextManager supplies none.
 * setPoi fills every view and makes the card clickable only when the POI has a target; taps then
 * go to the listener. setGeoDevice registers a ControllerListener. Its viewport changes supply the
 * point distances are measured to, and its sensor state turns the distance on and off.
 */
package com.meldetec.rutando.rcisneros.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.rutando.rcisneros.JGUtilManager.ControllerListener;
import com.meldetec.rutando.rcisneros.JGUtilManager.GestureController;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.Poi;

public class PoiMinicardView extends RelativeLayout {


	private Poi poi;

	private TextView descriptionTitle, referencesLabel, infoLabel, geoLabel, distanceLabel;

	private ImageView minicardImage, poiIcon, infoImage, actionImage;

	private ScrollView scrollView;


	private String gpsFormat, referencesFormat, distanceFormat;

	/**
	 * gpsPoint is the last viewport center from the controller. origin holds the POI's location
	 * converted from Mercator and is reused for each POI.
	 */
	private GeoPoint gpsPoint, origin;

	/**
	 * gpsEnabled follows the controller's location state; distanceEnabled additionally needs a POI
	 * with a location.
	 */
	private boolean gpsEnabled, distanceEnabled;

	private GestureController geoDevice;

	private ControllerListener geoListener;

	/**
	 * Mode passed to the controller when the listener is registered or changed.
	 */
	private int geoMode;

	private PoiMinicardListener listener;


	/**
	 * Attached as the card's own click listener only for POIs that have a target.
	 */
	private OnClickListener onCardClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (listener != null && poi != null)
				listener.onCardClicked(PoiMinicardView.this, poi);
		}
	};



	public PoiMinicardView(Context context) {
		super(context);
		initView(context);
	}

	public PoiMinicardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PoiMinicardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}


	/**
	 * A distance is shown only when the POI has a location and location is active; otherwise
	 * setDistance(-1) clears the label.
	 */
	private void refreshGeoInfo() {
		distanceEnabled = poi.hasLocation() && gpsEnabled;
		origin.setFromMercator(poi.getLocation());
		if (distanceEnabled)
			updateDistance();
		else
			setDistance(-1);
		if (poi.showsCoordinates()) {
			if (geoLabel != null) {
				// Coordinates are passed to formatCoordinates longitude first, then inserted into
				// the gps format.
				geoLabel.setText(String.format(gpsFormat, JGTextManager.getInstance().formatCoordinates(origin.longitude, origin.latitude)));
				geoLabel.setVisibility(View.VISIBLE);
			}
		} else
			ViewUtils.setViewVisibility(geoLabel, View.GONE);
	}

	private void initView(Context context) {

		inflate(context, R.layout.jgview_00_poi_minicard, this);
		ImageButton btn = (ImageButton) findViewById(R.id.btnClose);
		if (btn != null) {
			btn.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (listener != null)
								listener.onCloseClicked(PoiMinicardView.this);
						}
					});
		}

		// points
		distanceEnabled = false;
		geoDevice = null;
		geoListener = null;
		origin = new GeoPoint(0.0, 0.0);

		// main views

		descriptionTitle = (TextView) findViewById(R.id.descripTitle);
		if (!isInEditMode()) ViewUtils.select(descriptionTitle);
		minicardImage = (ImageView) findViewById(R.id.imgMinicard);
		infoImage = (ImageView) findViewById(R.id.imgInfo);
		actionImage = (ImageView) findViewById(R.id.imgAction);

		// labels

		geoLabel = (TextView) findViewById(R.id.geoLabel);
		referencesLabel = (TextView) findViewById(R.id.referencesLabel);
		infoLabel = (TextView) findViewById(R.id.infoLabel);
		distanceLabel = (TextView) findViewById(R.id.distanceLabel);
		poiIcon = (ImageView) findViewById(R.id.icnPoi);

		// text formats

		geoMode = 0;
		if (JGTextManager.getInstance() != null) {
			referencesFormat = JGTextManager.getInstance().getText("view_00_minicard_references");
			gpsFormat = JGTextManager.getInstance().getText("global_gps_format_poi");
			distanceFormat = JGTextManager.getInstance().getText("global_distance_poi");
		}
		// The fallbacks keep String.format usable when the text manager is absent or lacks an
		// entry; with "%s" the argument itself is shown.
		if (gpsFormat == null)
			gpsFormat = "%s";
		if (distanceFormat == null)
			distanceFormat = "%s";
		if (referencesFormat == null)
			referencesFormat = "%s";

		scrollView = (ScrollView) findViewById(R.id.scrollInfo);
	}

	/**
	 * Example: 3 references with the format "%d references" shows "3 references". A POI with no
	 * references hides the label.
	 */
	private void refreshReferences() {
		if (poi.hasReferences()) {
			if (referencesLabel != null) {
				referencesLabel.setText(String.format(referencesFormat, poi.getReferenceCount()));
				referencesLabel.setVisibility(View.VISIBLE);
			}
		} else
			ViewUtils.setViewVisibility(referencesLabel, View.GONE);
	}

	/**
	 * The label keeps its current text until a viewport point has arrived.
	 */
	private void updateDistance() {
		if (distanceEnabled && gpsPoint != null)
			setDistance((float) (origin.distanceTo(gpsPoint)));
	}

	private void setGPSPoint(GeoPoint gps) {
		gpsPoint = gps;
		updateDistance();
	}


	public PoiMinicardListener getListener() {
		return listener;
	}

	public Poi getPoi() {
		return poi;
	}

	/**
	 * A negative value clears the label. Other values are formatted by JGTextManager, then placed
	 * into the distance format.
	 */
	public void setDistance(float metres) {
		if (distanceLabel != null)
			distanceLabel.setText(metres < 0 ? "" : String.format(distanceFormat, JGTextManager.getInstance().formatDistance(metres)));
	}


	/**
	 * Moves the single listener from the old controller to the new one, creating it only once.
	 * Passing null clears the distance.
	 */
	public void setGeoDevice(GestureController controller) {
		if (geoDevice != null)
			geoDevice.removeListener(geoListener);
		geoDevice = controller;
		if (geoDevice != null) {
			if (geoListener == null)
				geoListener = new ControllerListener() {
					@Override
					public void onRotationChanged(GestureController controller, float radians) {}
					@Override
					public void onViewportChanged(GestureController controller, GeoPoint center, float zoom) {
						setGPSPoint(center);
					}
					@Override
					public void onSensorStateChanged(GestureController controller, boolean orientationActive, boolean locationActive) {
						// Distance shows only while the controller reports the location active.
						gpsEnabled = locationActive;
						// The poi may still be unset here, since the controller can report before
						// setPoi runs.
						distanceEnabled = poi != null && poi.hasLocation() && gpsEnabled;
						if (distanceEnabled)
							updateDistance();
						else
							setDistance(-1);
					}
				};
			geoDevice.addListener(geoListener, geoMode);
		} else
			setDistance(-1);
	}


	/**
	 * Applies a changed mode to the existing registration. Without a controller the mode is only
	 * stored and is used by the next setGeoDevice.
	 */
	public void setGeoMode(int mode) {
		if (geoMode != mode) {
			geoMode = mode;
			if (geoDevice != null && geoListener != null)
				geoDevice.setListenerMode(geoListener, geoMode);
		}
	}


	public void setListener(PoiMinicardListener newListener) {
		listener = newListener;
	}

	/**
	 * Requires a non-null POI. Each call rewrites all views, so one card can be reused for
	 * different POIs.
	 */
	public void setPoi(Poi newPoi) {
		poi = newPoi;
		if (descriptionTitle != null)
			descriptionTitle.setText(poi.getTitle());
		if (minicardImage != null) {
			// The image is loaded only long enough to hand its drawable to the view, then released
			// on the POI.
			poi.loadImage();
			minicardImage.setImageDrawable(poi.getImage());
			poi.releaseImage();
		}
		if (poiIcon != null) {
			poiIcon.setImageBitmap(poi.getIcon(4).getBitmap());
		}
		refreshGeoInfo();
		refreshReferences();
		if (infoLabel != null)
			infoLabel.setText(poi.getInfo());
		if (scrollView != null) {
			// Returns the info text to the top for the new POI.
			scrollView.smoothScrollTo(0, 0);
		}
		ViewUtils.setViewVisibility(actionImage, poi.hasTarget() ? View.VISIBLE : View.GONE);
		ViewUtils.setViewVisibility(infoImage, poi.hasTarget() ? View.VISIBLE : View.GONE);
		setOnClickListener(poi.hasTarget() ? onCardClick : null);
	}
}
