/*
 * Runs the guide map screen. It builds a tiled map from the guide's database and adds layers,
 * buttons and child screens as the guide data reports each part loaded. Tapping a map POI slides a
 * minicard up from the bottom, can play the POI's audio, and places a hidden anchor at the POI. A
 * location mode, kept in gpsMode, feeds a GestureController whose listener moves a GPS sprite, a
 * connector line and an optional follow mode that locks the map center and rotation. Child screens
 * report back through onFragmentResult. "opened" flags, kept in saved state, reopen a child screen
 * once both its data and onActivityCreated are ready.
 */
package com.meldetec.rutando.rcisneros.JGView_04;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.library.extensions.geo.MathConstants;
import com.meldetec.library.extensions.geo.MercatorPoint;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapEventListener;
import com.meldetec.library.extensions.map.MapStateTracker;
import com.meldetec.library.extensions.map.MapViewState;
import com.meldetec.library.extensions.map.objects.ConnectorLine;
import com.meldetec.library.extensions.map.items.MapItemView;
import com.meldetec.library.extensions.map.objects.MapObject;
import com.meldetec.library.extensions.map.items.MapObjectListener;
import com.meldetec.library.extensions.map.cache.TileCache;
import com.meldetec.library.extensions.map.objects.poi.ZoomIntervalPoi;
import com.meldetec.library.extensions.map.sprite.SpriteOverlay;
import com.meldetec.library.extensions.map.layer.GroupLayer;
import com.meldetec.library.extensions.map.layer.TileMapLayer;
import com.meldetec.library.extensions.map.layer.VectorLayer;
import com.meldetec.library.extensions.map.source.DatabaseTileSource;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.library.extensions.sensors.LocationSensorManager;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.ControllerListener;
import com.meldetec.rutando.rcisneros.JGUtilManager.GestureController;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.JGView_00.PoiMinicardListener;
import com.meldetec.rutando.rcisneros.JGView_00.PoiMinicardListenerAdapter;
import com.meldetec.rutando.rcisneros.JGView_00.PoiMinicardView;
import com.meldetec.rutando.rcisneros.JGView_04.MapRef.MapRefFragment;
import com.meldetec.rutando.rcisneros.JGView_04.filtered.FilteredPoiAdapter;
import com.meldetec.rutando.rcisneros.JGView_04.filtered.FilteredPoiListFragment;
import com.meldetec.rutando.rcisneros.JGView_04.gps.GpsOption;
import com.meldetec.rutando.rcisneros.JGView_04.gps.GpsOptionFilter;
import com.meldetec.rutando.rcisneros.JGView_04.gps.GpsOptionsFragment;
import com.meldetec.rutando.rcisneros.JGView_04.links.LinkAdapter;
import com.meldetec.rutando.rcisneros.JGView_04.links.LinkListFragment;
import com.meldetec.rutando.rcisneros.JGView_04.pois.PoiAdapter;
import com.meldetec.rutando.rcisneros.JGView_04.pois.PoiItemView;
import com.meldetec.rutando.rcisneros.JGView_04.pois.PoiListFragment;
import com.meldetec.rutando.rcisneros.cache.MapListener;
import com.meldetec.rutando.rcisneros.cache.MapListenerAdapter;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.map.guide.AccessPoint;
import com.meldetec.rutando.rcisneros.map.guide.GuideListener;
import com.meldetec.rutando.rcisneros.map.guide.GuideListenerAdapter;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.GuideState;
import com.meldetec.rutando.rcisneros.map.guide.MapRef;
import com.meldetec.rutando.rcisneros.map.guide.Poi;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.stylable.guide.StyledGuideFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GuideFragment extends BaseFragment
{
    /**
     * Copied from AppConfig on each initView and passed to the host with every audio on/off
     * change.
     */
    private static boolean singleGuide = false;
    /**
     * One interpolator, built in the static block, shared by the minicard slide-in and slide-out
     * animations.
     */
    private static final Interpolator interpolator;
    /**
     * Ten frames registered as the "gps" sprite texture in addGpsLayers; gpsLayer is added to the
     * map under that name.
     */
    private final static int[] gpsIcons = {R.drawable.senderista_gps_1, R.drawable.senderista_gps_2,
                                           R.drawable.senderista_gps_3, R.drawable.senderista_gps_4,
                                           R.drawable.senderista_gps_5, R.drawable.senderista_gps_6,
                                           R.drawable.senderista_gps_7, R.drawable.senderista_gps_8,
                                           R.drawable.senderista_gps_9, R.drawable.senderista_gps_10 };

    /**
     * Single frame registered as the "centro" texture for the map-center marker sprite.
     */
    private final static int[] centerMarkerIcons = {R.drawable.marker_centro_mapa};

    static
    {
        interpolator = new AccelerateDecelerateInterpolator();
    }

    // references to views
    protected JGMapView mapView;

    private TextView debugInfoView;
    private TextView centerDistanceLabel;
    private View centerDistanceFrame;
    private View waitingGpsView;
    private ImageView logoView;
    private ImageView northArrowView;
    private View filterPoiButton;
    private ImageButton zoomInitButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton showPoiListButton;
    private ImageButton backButton;
    private View showLinksView;
    private View showViveView;
    private ImageButton gpsButton;
    private ImageButton mapRefButton;
    private ImageButton followButton;

    private ImageButton audioButton;
    private ImageButton favouriteButton;

    private PoiMinicardView minicardView;
    /**
     * Starts false in initView and is checked by setupMinicard before widening the card.
     */
    private boolean minicardWidthSet;
    /**
     * Pixel sizes read from dimension resources in initView; setupMinicard multiplies them by the
     * screen density before comparing and sizing.
     */
    private float minicardWidthThreshold;
    private float minicardMaxWidth;

    private ScaleView scaleView;

    /**
     * Chooses the POI filter from the plist "filterClass" string. "BDGuidePOITypeFilter" builds a
     * type filter from "filterParams", and "BDGuidePOIPanoFilter" a pano filter. Any other value,
     * or a missing key, builds a custom filter whose flag is true only when "filterParams" is
     * non-empty: an empty string gives CustomPoiFilter(false). The result feeds
     * ensureFilteredPoiAdapter.
     */
    Poi.PoiFilter createPoiFilter()
    {
        Poi.PoiFilter poiFilter;

        switch (PlistLoader.getInstance().getString("filterClass", ""))
        {
            case "BDGuidePOITypeFilter":
                poiFilter = new Poi.TypePoiFilter(true,  PlistLoader.getInstance().getString("filterParams", ""));
                break;
            case "BDGuidePOIPanoFilter":
                poiFilter = new Poi.PanoPoiFilter(true);
                break;
            case "BDGuideCustomFilter":
            default:
                poiFilter = new Poi.CustomPoiFilter(PlistLoader.getInstance().getString("filterParams", "").length() > 0);
                break;
        }

        return poiFilter;
    }

    private LinkAdapter linkAdapter;
    private PoiAdapter poiAdapter;
    private FilteredPoiAdapter filteredPoiAdapter;
    /**
     * Current player, or null when nothing plays. playAudio sets playPosition to 0 and onPrepared
     * seeks to it; stopAudio sets it to -1.
     */
    private MediaPlayer mediaPlayer;
    private int playPosition;

    // adaptation to the context
    private boolean singlePoiMode;
    /**
     * True while the map is locked to the GPS sprite's position and rotation; only
     * setFixedCenterMode changes it.
     */
    private boolean fixedCenter;
    /**
     * True when the last GPS position is not a valid map center, or while waiting for a fix; the
     * follow button is hidden while it is set.
     */
    private boolean centerOutOfBounds;
    /**
     * Recomputed for each location mode in updateFollowState from a mode-specific service flag of
     * the guide.
     */
    private boolean followAllowed;
    private boolean following;
    /**
     * audioEnabled is the user toggle; audioOn is copied from it and gates playback on POI taps.
     */
    private boolean audioEnabled;
    private boolean audioOn;
    /**
     * Read from the plist "gpsSimulated" key. When true the GPS button opens the options screen;
     * when false it toggles between modes 0 and 2.
     */
    private boolean gpsEnabled;
    private boolean filteredPoiList;

    // data provider
    private MapRefFragment mapRefFragment;
    private JGMainActivity.NavigationItem navigationItem;
    /**
     * Obtained from the host in initView and handed back with releaseMapItem in onDestroyView,
     * after its listener is removed.
     */
    private GuideMap guideData;
    private int guideId;
    /**
     * Set by onMapRefLoaded; showMapRef won't run before it.
     */
    private boolean mapRefLoaded;
    /**
     * Source of location and rotation events for gpsEventListener. A new one is created on each
     * initView and paused or resumed with the map.
     */
    private GestureController gpsManager;

    /**
     * Set from the navigation item when the project index becomes 3, and released in
     * onDestroyView.
     */
    private RouteCache guide;

    private float bearing;

    /**
     * centerLayer follows the map center and gpsLayer sits at the controller's position.
     * gpsOverlay is a line from gpsLayer to either the center marker or poiLayer, chosen in
     * updateCenterLayers.
     */
    private SpriteOverlay centerLayer;
    private SpriteOverlay gpsLayer;

    private ConnectorLine gpsOverlay;


    /**
     * Anchor placed at the selected POI and disabled when none is selected. A disabled anchor
     * tells updateCenterLayers that no POI is selected.
     */
    private MapObject poiLayer;
    
    protected boolean minicardEnabled;
    /**
     * Follow state restored from the "isFollowing" key; updateFollowState uses it once to switch
     * following back on.
     */
    private boolean wasFollowing;
    /**
     * Each opened flag marks a child screen as open. They are written in onSaveInstanceState, read
     * back in initView, and cleared in onFragmentResult when the child returns.
     */
    private boolean openedMapRef;
    private boolean openedPoiList;
    private boolean openedRoutePoiList;
    private boolean openedGpsOptions;
    private boolean openedLinksList;
    /**
     * Set only in onActivityCreated; the show* methods need it before they look up a restored
     * child screen.
     */
    private boolean fragmentsReady;
    /**
     * True when the first mode applied is 1. changeGpsMode then seeds the simulated position from
     * the saved coordinates instead of the map center, and clears the flag after any mode change.
     */
    private boolean simulatedSelected;

    private String guideTitle;
    private String guideSubtitle;
    /**
     * Text taken from the banner views in the layout, used as templates whose tokens
     * updateGuideInfo replaces.
     */
    private String bannerTitleText;
    private String bannerSubtitleText;

    private TextView bannerTitleView;
    private TextView bannerSubtitleView;

    // GPS options
    private ArrayList<GpsOption> gpsItems;
    private List<Poi> mapRefPois;
    private String distanceFormat;
    /**
     * -1 until initGpsOptions applies the first mode. After that it holds 0, 1 or 2, the mode
     * changeGpsMode last applied.
     */
    private int gpsMode;
    private SparseArray<GpsOption> gpsItemsById;
    /**
     * Simulated position restored from saved state; initGpsOptions uses it when the starting mode
     * is 1.
     */
    private double simLongitude;
    private double simLatitude;

    // animations are done asynchronously
    private final Animator.AnimatorListener hideMinicardListener =  new AnimatorListenerAdapter()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            ViewUtils.setViewVisibility(minicardView, View.GONE);
            minicardView = null;
        }
    };

    /**
     * Looks up the enter and exit animators for the tag and asks the host to open the child
     * screen. Callers set their opened flag only when this returns true.
     */
    private boolean pushFragment(BaseFragment fragment, String tag)
    {
        Pair<Integer, Integer> animations = getFragmentAnimations(tag);
        return callbacks.openView(fragment, tag, animations.first, animations.second);
    }

    /**
     * Gives the POI's map feature, or null for a null POI, so the minicard close handler can pass
     * it on without its own check.
     */
    private MapObject getPoiLocation(Poi poi)
    {
        return poi != null? poi.getFeature() : null;
    }

    /**
     * Sorts the given list in place and returns that same list. Lower order comes first; on equal
     * order the titles decide. For example, orders 2 and 5 give 2 - 5 = -3, so the order-2 POI
     * comes first.
     */
    private List<Poi> sortPois(List<Poi> pois)
    {
        Collections.sort(pois, new Comparator<Poi>()
        {
            @Override
            public int compare(Poi poi1, Poi poi2)
            {
                return poi1.getOrder() == poi2.getOrder()? poi1.getTitle().compareTo(poi2.getTitle()) : poi1.getOrder() - poi2.getOrder();
            }
        });

        return pois;
    }

    /**
     * The arrow is drawn with a -90 degree offset, so rotation 0 sets it to -90 and rotation 30
     * sets it to -60. It does nothing before the view exists.
     */
    private void setNorthRotation(float rotation)
    {
        if (northArrowView != null)
        {
            AppConfig.refreshLayout(northArrowView);
            northArrowView.setRotation(-1*90 + rotation);
        }
    }

    /**
     * Finds the card again after hideMinicard dropped it. It places the card just below the bottom
     * edge (y = root height) so showPoiMinicard can slide it in. If a location mode is active it
     * re-applies the geo mode. Wide screens get a capped width.
     */
    private void setupMinicard(View rootView)
    {
        minicardView = (PoiMinicardView)rootView.findViewById(R.id.minicardView);

        if (minicardView != null)
        {
            if (gpsMode > 0)
            {
                setMinicardGeoMode(3);
            }
            minicardView.setY(rootView.getHeight());
            minicardView.setVisibility(View.VISIBLE);

            // Example with density 2, threshold 300 and max width 400: a root wider than 600 px
            // gets a card width of 800 px.
            if (!minicardWidthSet && rootView.getWidth() > BitmapManager.getInstance().getDensity() * minicardWidthThreshold)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) minicardView.getLayoutParams();
                params.width = (int)(BitmapManager.getInstance().getDensity() * minicardMaxWidth);
                minicardView.setLayoutParams(params);
            }
        }
    }

    /**
     * Built once per view from all POIs matched by PoiFilter(true), sorted. initView resets it to
     * null so a new view builds a fresh adapter.
     */
    private void ensurePoiAdapter()
    {
        if (poiAdapter == null)
        {
            poiAdapter = new PoiAdapter(sortPois(guideData.getPois(new Poi.PoiFilter(true))), getActivity());
        }
    }

    /**
     * Built once from the guide's accesses. A selection with id -1, or a null link, is ignored.
     * Any other link opens its POI's detail and is logged.
     */
    private void ensureLinkAdapter()
    {
        if (linkAdapter == null)
        {
            linkAdapter = new LinkAdapter(guideData.getAccesses(), getActivity());
            linkAdapter.setListener(new LinkAdapter.LinkAdapterListener()
            {
                @Override
                public void onLinkSelected(LinkAdapter adapter, AccessPoint link)
                {
                    if (link != null && link.getId() != -1)
                    {
                        showPoi(link.getPoi());
                        AppLogger.log(32, link.getName());
                    }
                }
            });
        }
    }

    /**
     * Built once from createPoiFilter. Its POIs are sorted only when the plist "filteredPOIList"
     * flag is set; otherwise they keep the order guideData gives.
     */
    private void ensureFilteredPoiAdapter()
    {
        if (filteredPoiAdapter == null)
        {
            List<Poi> pois = guideData.getPois(createPoiFilter());
            filteredPoiAdapter = new FilteredPoiAdapter(filteredPoiList? sortPois(pois) : pois, getActivity());
        }
    }

    /**
     * Skips null. Option 2 is only put in gpsItemsById when location services are available.
     */
    private void addGpsItem(ArrayList<GpsOption> gpsItems, GpsOption item)
    {
        if (item != null)
        {
            gpsItems.add(item);
        }
    }

    /**
     * Null-safe, because the looked-up id may have no option, such as gpsMode -1 or a missing
     * option 2.
     */
    private void setGpsItemSelected(GpsOption item, boolean selected)
    {
        if (item != null)
        {
            item.setSelected(selected);
        }
    }

    /**
     * Built once, in display order 0, 2, 1, which differs from the ids. It needs gpsItemsById from
     * initGpsOptions and a missing option leaves the list shorter.
     */
    private void ensureGpsItems()
    {
        if (gpsItems == null)
        {
            gpsItems = new ArrayList<>(gpsItemsById.size());
            addGpsItem(gpsItems, gpsItemsById.get(0));
            addGpsItem(gpsItems, gpsItemsById.get(2));
            addGpsItem(gpsItems, gpsItemsById.get(1));
        }
    }

    /**
     * Gives the map-reference screen a listener that moves the main map to the tapped point, plus
     * the map ref, the drawable area and the POIs. The POI list is fetched once with
     * AllPoiFilter(true) and reused on later calls.
     */
    private void updateMapRef()
    {
        if (mapRefFragment != null)
        {
            mapRefFragment.setListener(new MapRefFragment.MapRefListener()
            {
                @Override
                public void onPointSelected(MercatorPoint point)
                {
                    if (mapView != null)
                    {
                        mapView.moveToCenter(point, 2);
                    }
                }
            });

            if (guideData != null)
            {
                mapRefFragment.setMapRef(guideData.getMapRef());
            }

            if (mapView != null)
            {
                mapRefFragment.setDrawableArea(mapView.getDrawableArea());
            }

            if (mapRefPois == null)
            {
                mapRefPois = guideData.getPois(new Poi.AllPoiFilter(true));
            }

            mapRefFragment.setPois(mapRefPois);
        }
    }

    /**
     * Opens this app's system settings page. Request code 2 is matched in onActivityResult to
     * re-check the location permission.
     */
    private void openAppSettings()
    {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivityForResult(intent, 2);
    }

    /**
     * Resets all per-view state, reads saved or navigation extras, finds the views, and sets up
     * the map with the guide data from the host. It then starts the asynchronous guide loading,
     * whose results arrive in guideListener, and applies the audio and starting location mode from
     * the navigation item.
     */
    private View initView(View rootView, JGMainActivity.NavigationItem item, Bundle savedInstanceState)
    {
        singleGuide = AppConfig.singleGuide;
        minicardWidthThreshold = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        minicardMaxWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);

        // Each screen passes its own position value to the host. This map screen uses 2, which
        // onFragmentResult and onHiddenChanged restore.
        notifyHostPosition(2);

        gpsEnabled = PlistLoader.getInstance().getBoolean("gpsSimulated", true);
        filteredPoiList = PlistLoader.getInstance().getBoolean("filteredPOIList", false);

        mapRefLoaded = false;
        fragmentsReady = false;
        openedPoiList = false;
        openedRoutePoiList = false;
        openedGpsOptions = false;
        openedLinksList = false;
        // -1 differs from every real mode, so the first changeGpsMode from initGpsOptions passes
        // its "mode changed" check, even for mode 0.
        gpsMode = -1;
        gpsItemsById = null;

        guideTitle = "";
        guideSubtitle = "";

        navigationItem = item;
        minicardWidthSet = false;

        linkAdapter = null;
        poiAdapter = null;
        gpsManager = new GestureController(getContext());
        gpsManager.setAnimationsEnabled(true);
        bearing = 0;
        distanceFormat = JGTextManager.getInstance().getTextOrDefault("global_distance", "%s");

        following = false;

        // With no saved state, the navigation item's extras fill the same keys, so a navigation
        // request can preset open screens, map position and follow state.
        if (savedInstanceState == null)
        {
            Bundle extras = item.getExtras();
            savedInstanceState = extras;
        }

        // Keys that are missing read as false or 0.0.
        if (savedInstanceState != null)
        {
            openedPoiList = savedInstanceState.getBoolean("openedPOIList");
            openedRoutePoiList = savedInstanceState.getBoolean("openedRoutePOIList");
            openedGpsOptions = savedInstanceState.getBoolean("openedGPSOptions");
            openedLinksList = savedInstanceState.getBoolean("openedLinksList");
            openedMapRef = savedInstanceState.getBoolean("openedMapRef");
            simLongitude = savedInstanceState.getDouble("simLongitude", 0.0);
            simLatitude = savedInstanceState.getDouble("simLatitude", 0.0);
            wasFollowing = savedInstanceState.getBoolean("isFollowing");
        }

        if (this.callbacks != null && rootView != null)
        {
            logoView = (ImageView) rootView.findViewById(R.id.logo);

            filterPoiButton = rootView.findViewById(R.id.btnFilterPOI);
            // Hidden until refreshFilteredPoi finds at least one filtered POI.
            ViewUtils.setViewVisibility(filterPoiButton, View.INVISIBLE);
            ViewUtils.setClickListener(filterPoiButton, filteredPoiClickListener);

            // Disabled until a POI tap places it through updatePoiLayer.
            poiLayer = new MapObject();
            poiLayer.setDisabled(true);

            LocationSensorManager.initialize(rootView.getContext());

            scaleView = (ScaleView) rootView.findViewById(R.id.scaleView);
            navigationItem = item;
            guideId = 1;

            northArrowView = (ImageView) rootView.findViewById(R.id.northImage);
            centerDistanceLabel = (TextView) rootView.findViewById(R.id.centerDistanceLabel);
            centerDistanceFrame = rootView.findViewById(R.id.centerDistanceFrame);
            waitingGpsView = rootView.findViewById(R.id.waitingGPSView);
            ViewUtils.setViewVisibility(waitingGpsView, View.INVISIBLE);

            debugInfoView = (TextView) rootView.findViewById(R.id.debugInfo);
            bannerTitleView = (TextView) rootView.findViewById(R.id.bannerTitle);
            bannerSubtitleView = (TextView) rootView.findViewById(R.id.bannerSubTitle);

            // A subtitle view that the layout doesn't show is treated as absent, so its template
            // stays "" and updateGuideInfo leaves it alone.
            if (bannerSubtitleView != null && bannerSubtitleView.getVisibility() != View.VISIBLE)
            {
                bannerSubtitleView = null;
            }
            if (bannerTitleView != null)
            {
                // The layout text is kept as the title template before updateGuideInfo overwrites
                // the view.
                bannerTitleText = bannerTitleView.getText().toString();
            }
            bannerSubtitleText = bannerSubtitleView != null? bannerSubtitleView.getText().toString() : "";

            mapView = (JGMapView)rootView.findViewById(R.id.mapView);

            if (mapView != null && navigationItem != null)
            {
                mapView.setBitmapLoaderListener(BitmapManager.getInstance());
                mapView.setBackgroundColor(ViewUtils.getColorRes(getContext(), R.color.map_background));

                mapView.setListener(mapListener);
                mapView.setDoubleTouchEnabled(false);

                // The host supplies the guide by id. onDestroyView hands it back.
                guideData = callbacks.getMapItem(navigationItem.getGuideId());

                mapView.setDrawMode(3);
                // Rendering stays stopped while the zoom limits, clip areas, tile layer and start
                // position are set, and is switched on again below.
                mapView.stopRendering();
                mapView.setZoomMin(guideData.getZMin());
                mapView.setZoomMax(guideData.getZMax());
                mapView.setClipBounds(guideData.getVisibleAreas());

                TileMapLayer mapLayer = createMapLayer();

                mapView.addLayer(mapLayer);

                mapView.setPendingView(guideData.getOrigin(), guideData.getZOrig());

                // A bundle without the saved map position keeps the guide's starting view.
                if (savedInstanceState != null && savedInstanceState.containsKey("xMap"))
                {
                    mapView.moveTo(new MercatorPoint(savedInstanceState.getDouble("xMap"), savedInstanceState.getDouble("yMap")),
                                   savedInstanceState.getDouble("zMap"), 2);
                }
                else
                {
                    mapView.restoreState(2);
                }

                mapView.setRenderingEnabled(true);
                mapView.setDrawMode(3);

                // Only the listener is attached here. The reference is cleared so that the first
                // POI tap goes through setupMinicard, which places the card off-screen.
                minicardView = (PoiMinicardView)rootView.findViewById(R.id.minicardView);
                minicardView.setListener(minicardListener);
                minicardView = null;

                zoomInitButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnZoomInit), zoomInitClickListener);
                zoomInButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnZoomIn), zoomInClickListener);
                zoomOutButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnZoomOut), zoomOutClickListener);
                showPoiListButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnShowPOIList), poiListClickListener);
                backButton = (ImageButton) rootView.findViewById(R.id.btnBack);
                showLinksView = ViewUtils.setClickListener(rootView.findViewById(R.id.btnShowLinks), linkListClickListener);
                showViveView = ViewUtils.setClickListener(rootView.findViewById(R.id.btnShowVive), viveClickListener);
                gpsButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnGPS), gpsClickListener);
                mapRefButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnMapRef), mapRefClickListener);
                followButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnFollow), followClickListener);

                // Buttons start hidden or disabled and are shown by the matching guideListener
                // callback once their data has loaded.
                ViewUtils.setViewVisibility(showPoiListButton, View.INVISIBLE);
                ViewUtils.setEnabledState(showLinksView, false);
                ViewUtils.setEnabledState(showViveView, true);
                ViewUtils.setViewVisibility(mapRefButton, View.GONE);
                ViewUtils.setViewVisibility(followButton, View.GONE);

                // The listener is registered before loading starts, so every load callback reaches
                // guideListener.
                guideData.addListener(guideListener);
                guideData.startLoading();
            }

            audioButton = (ImageButton) ViewUtils.setClickListener(rootView.findViewById(R.id.btnAudio), audioClickListener);
            favouriteButton = null;

            minicardEnabled = true;
            singlePoiMode = false;

            setNorthRotation(0);
            if (navigationItem != null)
            {
                ProjectManager.getInstance().addListener(favouritesListener);
            }
            // initGpsOptions also applies the starting mode, which may add GPS layers or ask for
            // the location permission.
            setAudioEnabled(item.isAudioEnabled());
            initGpsOptions(item.getLocationMode());
        }


        return rootView;
    }

    /**
     * Keeps the card's bottom edge on the screen bottom when the layout changes after slide-in.
     * For example, a root of 1000 px and a card of 300 px give y = 700.
     */
    private ViewTreeObserver.OnGlobalLayoutListener minicardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            View rootView = getView();

            if (minicardView != null && rootView != null)
            {
                minicardView.setY(rootView.getHeight() - minicardView.getHeight());
            }
        }
    };

    /**
     * After the slide-in, refreshes the card's layout and pins it to the bottom through
     * minicardLayoutListener. hideMinicard removes that listener again.
     */
    private final Animator.AnimatorListener showMinicardListener = new AnimatorListenerAdapter()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            if (minicardView != null)
            {
                AppConfig.refreshLayout(minicardView);

                minicardView.getViewTreeObserver().addOnGlobalLayoutListener(minicardLayoutListener);
            }
        }
    };

    /**
     * Receives each part of the guide as it loads. Each callback adds a layer or enables a button,
     * then reopens the matching child screen if its opened flag was restored.
     */
    private GuideListener guideListener = new GuideListenerAdapter()
    {
        @Override
        public void onRoutesLoaded(GuideMap guideMap, GroupLayer poiOverlay)
        {
            if (poiOverlay != null)
            {
                mapView.addLayer(poiOverlay);

                // Without filteredPOIList, the filter button waits for the POI overlay and a ready
                // main route. With it, onPoiLayerLoaded does the refresh.
                GuideState state = guideMap.getMainRoute();
                // Without filteredPOIList, the filter button waits for the POI overlay and a ready
                // main route. With it, onPoiLayerLoaded does the refresh.
                if (state != null && state.isReady() && !filteredPoiList)
                {
                    refreshFilteredPoi();
                }
            }
        }

        @Override
        public void onPoiLayerLoaded(GuideMap guideMap, VectorLayer panoLayer)
        {
            if (panoLayer != null)
            {
                mapView.addLayer(panoLayer);
                ViewUtils.setViewVisibility(showPoiListButton, View.VISIBLE);

                if (openedPoiList)
                {
                    ensurePoiAdapter();
                    showPoiList();
                }
                if (filteredPoiList)
                {
                    refreshFilteredPoi();
                }
            }

            refreshMapPadding();
        }

        @Override
        public void onMapRefLoaded(GuideMap guideMap, MapRef mapRef)
        {
            // Set before showMapRef, which checks this flag.
            mapRefLoaded = true;
            ViewUtils.setViewVisibility(mapRefButton, mapRef != null? View.VISIBLE : View.GONE);
            if (openedMapRef)
            {
                showMapRef();
            }
        }

        @Override
        public void onAccessesLoaded(GuideMap guideMap)
        {
            ViewUtils.setEnabledState(showLinksView, guideMap.hasAccesses());
            if (openedLinksList)
            {
                ensureLinkAdapter();
                showLinkList();
            }
        }

        @Override
        public void onIconLayerLoaded(GuideMap guideMap, VectorLayer layer)
        {
            if (layer != null)
            {
                // Inserted at index 0 rather than appended with addLayer like the other layers.
                mapView.insertLayer(layer, 0);
            }
        }
    };

    /**
     * Builds the sprites and the connector line once, since gpsLayer stays non-null afterwards.
     * Every call then adds the overlays to the map again. gpsLayer starts disabled until
     * onSensorStateChanged reports an active location.
     */
    private void addGpsLayers()
    {
        if (gpsLayer == null)
        {
            // The sprite set names "gps" and "centro" must match the names passed to addOverlay
            // below.
            mapView.registerTexture("gps", mapView.getContext(), gpsIcons);

            gpsLayer = new SpriteOverlay(false);
            gpsLayer.setDisabled(true);

            mapView.registerTexture("centro", mapView.getContext(), centerMarkerIcons);

            // The center marker moves to the map center on each map change through its listener.
            centerLayer = new SpriteOverlay(true);
            centerLayer.setListener(new MapObjectListener()
            {
                @Override
                public void onMapChanged(MapObject item, MapStateTracker tracker)
                {
                    item.setPosition(tracker.getState().getCenter());
                }
            });
            centerLayer.setDisabled(true);

            // The line always starts at the GPS sprite; updateCenterLayers chooses its end.
            gpsOverlay = new ConnectorLine(0xffFFFF00, 0x50000000, 2.0f);
            gpsOverlay.setFrom(gpsLayer);

            ViewUtils.setViewVisibility(centerDistanceFrame, View.INVISIBLE);
        }

        if (mapView != null)
        {
            // The center layers' visibility is updated before the overlays go onto the map.
            updateCenterLayers();
            mapView.addOverlay(gpsOverlay);

            mapView.addOverlay(gpsLayer, "gps");
            mapView.addOverlay(centerLayer, "centro");
        }
    }

    /**
     * Cancels a pending waiting indicator, hides the GPS frames and takes the overlays off the
     * map. The objects are kept, so addGpsLayers can put the same ones back.
     */
    private void removeGpsLayers()
    {
        if (mapView != null)
        {
            if (mapView.getHandler() != null)
            {
                mapView.getHandler().removeCallbacks(showWaitingRunnable);
            }
            ViewUtils.setViewVisibility(waitingGpsView, View.INVISIBLE);
            ViewUtils.setViewVisibility(centerDistanceFrame, View.INVISIBLE);

            mapView.removeSprite(centerLayer);
            mapView.removeSprite(gpsLayer);
            mapView.removeOverlay(gpsOverlay);
        }
    }

    /**
     * Applies mode 2 once the fine-location permission is held. Long tap is turned off because
     * only mode 1 moves the position by long tap. It sets a slop of 0.25 and a null center, where
     * mode 1 uses slop 0 and sets a center.
     */
    private void startGpsTracking()
    {
        setGpsOption(2);

        addGpsLayers();

        mapView.setLongTapEnabled(false);
        gpsButton.setSelected(true);
        gpsManager.setSlop(0.25f);
        gpsManager.setCenter((GeoPoint)null);
        gpsManager.addListener(gpsEventListener, 3);

        setMinicardGeoMode(3);
    }

    /**
     * Follow is allowed only for mode 1 or 2 when the guide has that mode's service flag; mode 0
     * never allows it. Following resets and centerOutOfBounds is set, so the button stays hidden
     * until a position proves valid. A restored follow state is switched back on once through the
     * click handler.
     */
    private void updateFollowState(int mode)
    {
        followAllowed = mode == 1 && guideData.hasService(131072) ||
                        mode == 2 && guideData.hasService(8192);

        following = false;
        centerOutOfBounds = true;
        updateFollowButton();
        if (wasFollowing)
        {
            wasFollowing = false;
            followClickListener.onClick(null);
        }
    }

    /**
     * Stops any current playback, then plays the file from its start. The data source comes from a
     * file descriptor, and the stream is closed in finally once the player has it. Playback starts
     * in onPrepared after the asynchronous prepare. Returns true once preparation has begun; a
     * null or missing file, or an IOException, gives false, and on an exception the player is
     * released.
     */
    private boolean playAudio(File file)
    {
        boolean played = false;

        stopAudio();

        if (file != null && file.exists())
        {
            try
            {
                FileInputStream stream = new FileInputStream(file);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try
                {
                    mediaPlayer.setDataSource(stream.getFD());
                }
                finally
                {
                    stream.close();
                }
                playPosition = 0;

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mp)
                    {
                        synchronized (this)
                        {
                            // stopAudio may have cleared the player before preparation finished.
                            if (mediaPlayer != null)
                            {
                                mediaPlayer.seekTo(playPosition);
                                mediaPlayer.start();
                            }
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        // Completion frees the player the same way a manual stop does.
                        stopAudio();
                    }
                });
                mediaPlayer.prepareAsync();

                played = true;
            }
            catch (IOException e)
            {
                if (mediaPlayer != null)
                {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }

        return played;
    }

    /**
     * Sets both the toggle and the playback gate, updates the button, and tells the host. Turning
     * audio off also stops anything playing.
     */
    private void setAudioEnabled(boolean enabled)
    {
        audioEnabled = enabled;
        ViewUtils.setSelectedState(audioButton, enabled);
        audioOn = audioEnabled;

        if (this.callbacks != null)
        {
            this.callbacks.setAudioEnabled(enabled, singleGuide);
        }

        if (!enabled)
        {
            stopAudio();
        }
    }

    /**
     * Removes the guide from favourites if it is highlighted, otherwise adds it. It shows the
     * matching message, logs the guide id, then sets the button from the guide's new highlight
     * state. A null guide does nothing.
     */
    private void toggleFavourite(RouteCache guide)
    {
        if (guide != null)
        {
            if (guide.isHighlighted())
            {
                ProjectManager.getInstance().removeFavorite(guide);
                JGTextManager.getInstance().showFormattedMessage("favourites_removed", getActivity(), 0, new Object[]{guide.toString()});
                AppLogger.log(26, String.valueOf(guide.getId()));
            }
            else
            {
                ProjectManager.getInstance().addFavorite(guide);
                JGTextManager.getInstance().showFormattedMessage("favourites_added", getActivity(), 0, new Object[]{guide.toString()});
                AppLogger.log(25, String.valueOf(guide.getId()));
            }
            ViewUtils.setSelectedState(favouriteButton, guide.isHighlighted());
        }
    }

    /**
     * Stops audio before asking the host to open the target, passing the navigation context and
     * the current banner title and subtitle.
     */
    private void openDetail(String target, int targetId)
    {
        if (callbacks != null && navigationItem != null)
        {
            stopAudio();
            callbacks.openExternalItem(target, targetId, navigationItem.getGuideId(), navigationItem.getProgramIndex(),
                                 navigationItem.getMapId(), navigationItem.getProgramName(), guideTitle, guideSubtitle);
        }
    }

    /**
     * Only option 2 is checked; every other option is always selectable. It fails when the
     * location services check fails, or when neither GPS nor network location is on. In that
     * second case an alert is shown whose button calls the host's isSectionEnabled(1).
     */
    private boolean canSelectGpsItem(GpsOption item)
    {
        if (item.getId() == 2)
        {
            if (!LocationSensorManager.getInstance().checkPlayServices(getActivity()))
            {
                return false;
            }
            if (!LocationSensorManager.getInstance().isGpsOrNetworkEnabled(getContext()))
            {
                JGTextManager.getInstance().showAlert("view_04_alert_gps_disabled", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (callbacks != null)
                        {
                            callbacks.isSectionEnabled(1);
                        }
                    }
                }, null, getActivity());
                return false;
            }
        }
        return true;
    }

    /**
     * Only POIs with a target open a detail; others are ignored.
     */
    private void showPoi(Poi poi)
    {
        if (poi != null && poi.hasTarget())
        {
            openDetail(poi.getTarget(), poi.getTargetId());
        }
    }

    /**
     * Does nothing when the mode is unchanged. Entering fixed mode rotates the map to 2π minus the
     * sprite's rotation and turns the north arrow by that angle in degrees (radians × 180/π),
     * negated. For example, a sprite rotation of π/2 gives a map rotation of 3π/2 and an arrow
     * input of -270. Leaving fixed mode sets both rotations back to 0.
     */
    private void setFixedCenterMode(boolean fixedCenter)
    {
        if (this.fixedCenter != fixedCenter)
        {
            this.fixedCenter = fixedCenter;

            if (mapView != null)
            {
                mapView.stopRendering();

                updateCenterLayers();
                // A guide with this service flag keeps the map's fixed center even when follow is
                // off.
                mapView.setFixedCenter(this.fixedCenter || guideData.hasService(1024));

                float rotation = this.fixedCenter? (float)MathConstants.TWO_PI - gpsLayer.getRotation() : 0;
                mapView.setRotation(rotation);
                setNorthRotation((float)(-rotation * 57.29577951308232));

                if (this.fixedCenter)
                {
                    // Entering fixed mode snaps the map to the sprite at once instead of waiting
                    // for the next location event.
                    mapView.setCenter(gpsLayer.getPosition());
                }
                mapView.setRenderingEnabled(true);
            }
        }
    }

    /**
     * Index 3 fills the banner from the navigation item's guide and shows it with the favourite
     * button; any other index hides them. The replacement list holds key/value pairs in turn:
     * "guideName", "guide" and "guidePackage", each followed by its text.
     */
    private void updateGuideInfo(int mode)
    {
        if (mode == 3)
        {
            guide = navigationItem.getGuide();
            if (guide != null)
            {
                List<String> reps = JGTextManager.addReplacement("guideName", guide.getTitle(), new ArrayList<String>());
                reps.add("guide");
                reps.add(guide.getText());
                reps.add("guidePackage");
                reps.add(guide.getAreaText());

                guideTitle = JGTextManager.replaceTokens(bannerTitleText, reps);
                guideSubtitle = JGTextManager.replaceTokens(bannerSubtitleText, reps);

                ViewUtils.setTextValue(bannerTitleView, guideTitle);
                ViewUtils.setTextValue(bannerSubtitleView, guideSubtitle);
                ViewUtils.setSelectedState(favouriteButton, guide.isHighlighted());

                ViewUtils.setViewVisibility(favouriteButton, View.VISIBLE);
                ViewUtils.setViewVisibility(bannerTitleView, View.VISIBLE);
                ViewUtils.setViewVisibility(bannerSubtitleView, View.VISIBLE);
                ViewUtils.select(bannerSubtitleView);
                ViewUtils.select(bannerTitleView);
            }
        }
        else
        {
            ViewUtils.setViewVisibility(favouriteButton, View.GONE);
            ViewUtils.setViewVisibility(bannerTitleView, View.GONE);
            ViewUtils.setViewVisibility(bannerSubtitleView, View.GONE);
        }
    }

    /**
     * Animates the map to the POI's location and zoom. The POI's feature is selected only if the
     * move finished.
     */
    private void centerOnPoi(final Poi poi)
    {
        if (poi != null && mapView != null)
        {
            mapView.moveToWithCallback(poi.getLocation(), poi.getZoom(), 0, new JGMapView.FinishCallback()
            {
                @Override
                public void onFinished(JGMapView view, boolean finished)
                {
                    if (finished)
                    {
                        mapView.selectItem(poi.getFeature());
                    }
                }
            });
        }
    }


    /**
     * Mode 1 gives log code 23, mode 2 gives 24, and any other value, including 0, gives 22.
     */
    private int getAnalyticsCode(int gpsMode)
    {
        int code;

        switch (gpsMode)
        {
            case 1:
                code = 23;
                break;
            case 2:
                code = 24;
                break;
            default:
                code = 22;
                break;
        }

        return code;
    }

    /**
     * Builds the card if needed and fills it with the POI, then slides it up over 400 ms until its
     * bottom meets the screen bottom. The old listener is removed before cancel, so cancelling a
     * running slide-out doesn't run hideMinicardListener and drop the card.
     */
    private void showPoiMinicard(Poi poi)
    {
        if (minicardEnabled)
        {
            View rootView = getView();

            if (rootView != null)
            {
                if (minicardView == null)
                {
                    setupMinicard(rootView);
                }

                if (minicardView != null)
                {
                    minicardView.setPoi(poi);
                    minicardView.animate().setListener(null);
                    minicardView.animate().cancel();
                    minicardView.animate().y(rootView.getHeight() - minicardView.getHeight())
                            .setDuration(400).setInterpolator(interpolator)
                            .setListener(showMinicardListener).start();
                }
            }
        }
    }

    /**
     * Null-safe; a card that doesn't exist yet gets the mode in setupMinicard instead.
     */
    private void setMinicardGeoMode(int mode)
    {
        if (minicardView != null)
        {
            minicardView.setGeoMode(mode);
            minicardView.setGeoDevice(gpsManager);
        }
    }

    private void onPoiChanged(Poi poi)
    {
    }

    /**
     * A null POI disables the anchor and a non-null one moves it to the POI. updateCenterLayers
     * then points the connector line at the anchor or back at the center.
     */
    private void updatePoiLayer(Poi poi)
    {
        poiLayer.setDisabled(poi == null);
        if (poi != null)
        {
            poiLayer.setPosition(poi.getLocation());
        }

        updateCenterLayers();
    }

    /**
     * Always builds the styled subclass.
     */
    public static GuideFragment newInstance()
    {
        return new StyledGuideFragment();
    }

    /**
     * Deselects the old option, stores the new mode, recomputes follow state, tells the host, and
     * selects the new option.
     */
    private void setGpsOption(int mode)
    {
        setGpsItemSelected(gpsItemsById.get(gpsMode), false);
        gpsMode = mode;
        updateFollowState(mode);
        if (callbacks != null)
        {
            callbacks.setLocationMode(mode, false);
        }
        setGpsItemSelected(gpsItemsById.get(gpsMode), true);
    }

    /**
     * Applies a different mode and ignores the same one. Mode 0 removes the GPS layers and
     * listener. Mode 1 places the position at the saved or current map center and lets long taps
     * move it. Mode 2 starts tracking if the fine-location permission is held; otherwise, on
     * Android M and later, it asks for it and gpsMode stays unchanged until the answer arrives.
     * Any other value does nothing.
     */
    private void changeGpsMode(int mode)
    {
        if (mode != gpsMode)
        {
            switch (mode)
            {
                case 0:
                    setGpsOption(0);
                    removeGpsLayers();
                    mapView.setLongTapEnabled(false);
                    clearMinicardGeoDevice();
                    gpsManager.removeListener(gpsEventListener);
                    gpsButton.setSelected(false);
                    break;
                case 1:
                    setGpsOption(1);
                    addGpsLayers();
                    gpsButton.setSelected(true);
                    gpsManager.setSlop(0.0f);
                    // Only the first mode from initGpsOptions uses the saved coordinates; later
                    // switches to mode 1 start at the map center.
                    if (simulatedSelected)
                    {
                        gpsManager.setCenterAndZoom(new GeoPoint(simLongitude, simLatitude), -9999.0f);
                    }
                    else
                    {
                        gpsManager.setCenterAndZoom(mapView.getCenter().toLatLon(), -9999.0f);
                    }
                    gpsManager.addListener(gpsEventListener, 3);
                    setMinicardGeoMode(3);
                    mapView.setLongTapEnabled(true);
                    break;
                case 2:
                    if (ViewUtils.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION"))
                    {
                        startGpsTracking();
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // Request code 1 is answered in onRequestPermissionsResult.
                        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
                    }
                    break;
                default:
                    break;
            }
            simulatedSelected = false;
        }
    }

    /**
     * Shows the filter button only when the filtered adapter has POIs, and reopens a restored
     * filtered list in that case.
     */
    private void refreshFilteredPoi()
    {
        ensureFilteredPoiAdapter();

        if (filteredPoiAdapter.getCount() > 0)
        {
            ViewUtils.setViewVisibility(filterPoiButton, View.VISIBLE);
            if (openedRoutePoiList)
            {
                showFilteredPoiList();
            }
        }
        else
        {
            ViewUtils.setViewVisibility(filterPoiButton, View.INVISIBLE);
        }
    }

    /**
     * Counts the 256 px tiles that cover the screen, plus one per axis, times 4, with a floor of
     * 30. For example, a 1080×1920 screen gives (4+1)×(7+1)×4 = 160 entries and a first argument
     * of 160×3×20000 = 9,600,000. Small screens get 30 entries and 1,800,000.
     */
    private TileCache createTileCache()
    {
        int cacheSize = 30;
        int visibleTiles = (BitmapManager.getInstance().getScreenWidth() / 256 + 1)
                           * (BitmapManager.getInstance().getScreenHeight() / 256 + 1) * 4;
        if (visibleTiles >= 30)
        {
            cacheSize = visibleTiles;
        }
        return new TileCache(cacheSize * 3 * 20000, cacheSize);
    }

    /**
     * Tiles come from the guide's map database and are limited to its areas.
     */
    private TileMapLayer createMapLayer()
    {
        return new TileMapLayer(new DatabaseTileSource(guideData.getMapDatabase()), guideData.getAreas(),
                                null, createTileCache());
    }

    /**
     * Each show method reattaches its adapter to the child screen restored under its tag. It runs
     * both from onActivityCreated and from the load callbacks, and acts only once both sides are
     * ready, so whichever comes last does the work.
     */
    private void showLinkList()
    {
        if (openedLinksList && fragmentsReady && callbacks != null && linkAdapter != null)
        {
            LinkListFragment linkList = (LinkListFragment) callbacks.findScreen("LinkListFragment");
            if (linkList != null)
            {
                ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                linkList.setAdapter(linkAdapter);
            }
        }
    }

    private void showPoiList()
    {
        if (openedPoiList && fragmentsReady && callbacks != null && poiAdapter != null)
        {
            PoiListFragment poiList = (PoiListFragment) callbacks.findScreen("POIListFragment");
            if (poiList != null)
            {
                notifyHostPosition(4);
                ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                poiList.setAdapter(poiAdapter);
            }
        }
    }

    private void showFilteredPoiList()
    {
        if (openedRoutePoiList && fragmentsReady && callbacks != null && filteredPoiAdapter != null)
        {
            FilteredPoiListFragment filteredPoiList = (FilteredPoiListFragment) callbacks.findScreen("FilteredPOIListFragment");
            if (filteredPoiList != null)
            {
                notifyHostPosition(7);
                ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                filteredPoiList.setAdapter(filteredPoiAdapter);
            }
        }
    }

    private void showGpsList()
    {
        if (openedGpsOptions && fragmentsReady && callbacks != null)
        {
            GpsOptionsFragment gpsFragment = (GpsOptionsFragment) callbacks.findScreen("GPSFragment");
            if (gpsFragment != null)
            {
                ensureGpsItems();
                notifyHostPosition(5);
                ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                gpsFragment.setItems(gpsItems);
            }
        }
    }

    /**
     * Keeps the restored map-reference screen so map events keep updating it, then fills it
     * through updateMapRef.
     */
    private void showMapRef()
    {
        if (openedMapRef && fragmentsReady && callbacks != null && mapRefLoaded)
        {
            MapRefFragment fragment = (MapRefFragment) callbacks.findScreen("MapRefFragment");
            if (fragment != null)
            {
                mapRefFragment = fragment;
                updateMapRef();
                notifyHostPosition(8);
                ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
            }
        }
    }

    /**
     * Stops, resets and releases the player, then clears it. A null player does nothing, so
     * repeated calls are harmless.
     */
    private void stopAudio()
    {
        if (mediaPlayer != null)
        {
            synchronized (this)
            {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                playPosition = -1;
            }
        }
    }

    private void clearMinicardGeoDevice()
    {
        if (minicardView != null)
        {
            minicardView.setGeoDevice(null);
        }
    }

    /**
     * Detaches the location device and unpins the card from the bottom, then slides it below the
     * screen over 400 ms. hideMinicardListener hides it and drops the reference at the end.
     */
    private void hideMinicard()
    {
        if (minicardView != null)
        {
            clearMinicardGeoDevice();

            View rootView = getView();

            if (rootView != null)
            {
                ViewUtils.removeLayoutListener(minicardView, minicardLayoutListener);
                minicardView.animate().setListener(null);
                minicardView.animate().cancel();
                minicardView.animate().y(rootView.getHeight()).setDuration(400).setInterpolator(interpolator)
                        .setListener(hideMinicardListener).start();
            }
        }
    }

    /**
     * Acts only while a location mode is on. Without a fix the line, center marker and distance
     * frame are hidden. With a fix the line goes to the selected POI, or otherwise to the center
     * marker unless the map is fixed. The center marker shows only when no POI is selected and the
     * map isn't fixed. For example, following with no POI hides the line and the marker.
     */
    private void updateCenterLayers()
    {
        if (gpsMode > 0)
        {
            if (gpsLayer.isDisabled())
            {
                ViewUtils.setViewVisibility(centerDistanceFrame, View.INVISIBLE);
                centerLayer.setDisabled(true);
                gpsOverlay.setHidden(true);
            }
            else
            {
                boolean poiHidden = poiLayer.isDisabled();
                boolean hideCenter = fixedCenter || !poiHidden;

                // the line goes to the selected POI, or to the map center when none is selected
                if (poiHidden)
                {
                    if (!fixedCenter)
                    {
                        gpsOverlay.setTo(centerLayer);
                    }
                }
                else
                {
                    gpsOverlay.setTo(poiLayer);
                }
                gpsOverlay.setHidden(poiHidden && fixedCenter);
                centerLayer.setDisabled(hideCenter);
                ViewUtils.setViewVisibility(centerDistanceFrame, hideCenter? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * The button shows only when follow is allowed and the position is in bounds, and fixed mode
     * needs it shown and on. Losing bounds therefore also leaves fixed mode without clearing the
     * following flag.
     */
    private void updateFollowButton()
    {
        ViewUtils.setSelectedState(followButton, following);

        boolean showFollow = followAllowed && !centerOutOfBounds;
        ViewUtils.setViewVisibility(followButton, showFollow? View.VISIBLE : View.GONE);
        setFixedCenterMode(showFollow && following);
    }

    /**
     * Shows the connector's length only while the center marker is shown, that is while the line
     * ends at the center.
     */
    private void updateCenterDistanceLabel()
    {
        if (centerLayer != null && !centerLayer.isDisabled() && centerDistanceLabel != null)
        {
            centerDistanceLabel.setText(String.format(distanceFormat, JGTextManager.getInstance().formatDistance(gpsOverlay.getDistance())));
        }
    }

    /**
     * GPS and map-reference screens slide left and the link list slides right; any other tag
     * slides up in and down out.
     */
    protected Pair<Integer, Integer> getFragmentAnimations(String tag)
    {
        Pair<Integer, Integer> animations;

        switch (tag)
        {
            case "GPSFragment":
            case "MapRefFragment":
                animations = new Pair<>(R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_left);
                break;
            case "LinkListFragment":
                animations = new Pair<>(R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_right);
                break;
            default:
                animations = new Pair<>(R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_down);
                break;
        }

        return animations;
    }

    @Override
    protected String getNavigationKey()
    {
        return "GuideFragment";
    }

    /**
     * Runs when a child screen closes. It restores this screen's host position, shows the back
     * button and clears the child's opened flag. POI list results center the map on the chosen
     * POI. The GPS result applies the chosen option and logs it.
     */
    @Override
    public void onFragmentResult(Bundle bundle, String tag)
    {
        notifyHostPosition(2);

        switch (tag)
        {
            case "POIListFragment":
                ViewUtils.setViewVisibility(backButton, View.VISIBLE);
                if (bundle != null && guideData != null)
                {
                    Poi poi = guideData.getPoi(bundle.getString("poiId"));
                    centerOnPoi(poi);
                    AppLogger.log(76, poi != null? poi.getId() : "");
                }
                openedPoiList = false;
                break;
            case "LinkListFragment":
                ViewUtils.setViewVisibility(backButton, View.VISIBLE);
                openedLinksList = false;
                break;
            case "GPSFragment":
                ViewUtils.setViewVisibility(backButton, View.VISIBLE);
                if (bundle != null)
                {
                    // A bundle without "optionId" reads 0, which turns location off.
                    int optionId = bundle.getInt("optionId");
                    changeGpsMode(optionId);
                    AppLogger.log(getAnalyticsCode(optionId));
                }
                openedGpsOptions = false;
                break;
            case "FilteredPOIListFragment":
                ViewUtils.setViewVisibility(backButton, View.VISIBLE);
                if (bundle != null && guideData != null)
                {
                    Poi poi = guideData.getPoi(bundle.getString("poiId"));
                    // The POI is looked up by the same "poiId" key as in the plain POI list case.
                    centerOnPoi(guideData.getPoi(bundle.getString("poiId")));
                    AppLogger.log(76, poi != null? poi.getId() : "");
                }
                openedRoutePoiList = false;
                break;
            case "MapRefFragment":
                // Cleared so onMapEvent stops passing map states to the closed screen.
                mapRefFragment = null;
                ViewUtils.setViewVisibility(backButton, View.VISIBLE);
                openedMapRef = false;
                break;
            default:
                break;
        }
    }

    /**
     * Builds the options by id: off and simulated always, the real-location option only when
     * location services are available. A starting mode of 1 marks the saved simulated position to
     * be used, then the mode is applied.
     */
    public void initGpsOptions(int mode)
    {
        JGTextManager manager = JGTextManager.getInstance();

        gpsItemsById = new SparseArray<>(3);
        gpsItemsById.put(0, new GpsOption(0, manager.getText("view_04_gps_item_off"), manager.getText("view_04_gps_item_off_help")));
        if (LocationSensorManager.getInstance().isPlayServicesAvailable(getContext()))
        {
            gpsItemsById.put(2, new GpsOption(2, manager.getText("view_04_gps_item_real"), manager.getText("view_04_gps_item_real_help")));
        }
        gpsItemsById.put(1, new GpsOption(1, manager.getText("view_04_gps_item_simulated"), manager.getText("view_04_gps_item_simulated_help")));

        simulatedSelected = mode == 1;
        changeGpsMode(mode);
    }

    public boolean isMapFragment()
    {
        return true;
    }

    /**
     * Keeps map content clear of the top bar and the minicard, with 40 dp side margins. Bottom
     * padding is the mapView's bottom plus its parent's top minus the root height plus the card
     * height. For example, a parent top of 0, a map bottom of 1000, a root of 1000 and a card of
     * 300 give 300.
     */
    protected void refreshMapPadding()
    {
        View rootView = getView();

        if (rootView != null && mapView != null)
        {
            View mapBar = rootView.findViewById(R.id.mapBar);
            int margin = (int)(40.0f * BitmapManager.getInstance().getDensity());
            int top = mapBar != null? mapBar.getBottom() + margin : 0;

            View minicard = minicardEnabled? rootView.findViewById(R.id.minicardView) : null;
            int bottom = minicard != null
                         ? ((View) mapView.getParent()).getTop() + mapView.getBottom() - (rootView.getHeight() - minicard.getHeight())
                         : 0;

            mapView.setMapPadding(margin, top, margin, bottom);
        }
    }

    private final PoiMinicardListener minicardListener = new PoiMinicardListenerAdapter()
    {
        @Override
        public void onCloseClicked(PoiMinicardView minicard)
        {
            if (mapView != null)
            {
                // Passes the card POI's feature to the map's removeItem; a null POI passes null.
                mapView.removeItem(GuideFragment.this.getPoiLocation(minicard.getPoi()));
            }
        }

        @Override
        public void onCardClicked(PoiMinicardView minicard, Poi poi)
        {
            showPoi(poi);
            AppLogger.log(34, poi != null? poi.getTarget() : "");
        }
    };

    /**
     * Shows the waiting indicator. onSensorStateChanged posts it with a 400 ms delay and
     * removeGpsLayers cancels it.
     */
    private Runnable showWaitingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ViewUtils.setViewVisibility(waitingGpsView, View.VISIBLE);
        }
    };

    /**
     * Tracks whether the fragment is in the waiting-for-location state, which can be true before
     * the delayed runnable has made the view visible.
     */
    private boolean waitingShown = false;

    /**
     * Receives position, rotation and sensor updates from gpsManager while a location mode is on,
     * and moves the GPS sprite and the map to match.
     */
    private ControllerListener gpsEventListener = new ControllerListener()
    {
        @Override
        public void onViewportChanged(GestureController controller, GeoPoint center, float zoom)
        {
            MercatorPoint coordinate = center.toMercator();

            // The sprite always moves. Bounds are re-checked only when follow is allowed, and the
            // map recenters only in fixed mode; otherwise a redraw is enough.
            gpsLayer.setPosition(coordinate);

            if (mapView != null)
            {
                if (followAllowed)
                {
                    centerOutOfBounds = !mapView.isCenterValid(coordinate);
                    updateFollowButton();
                }

                if (fixedCenter)
                {
                    mapView.setCenter(coordinate);
                }
                else
                {
                    mapView.requestRefresh();
                }
            }
        }

        @Override
        public void onRotationChanged(GestureController controller, float radians)
        {
            // Stores the bearing as 2π minus the reported angle; for example, π/2 radians gives a
            // bearing of 3π/2.
            bearing = (float)(MathConstants.TWO_PI - radians);

            if (gpsLayer != null)
            {
                gpsLayer.setRotation(bearing);
                // Redraws only when the sprite is in range, since a sprite out of range doesn't
                // change the frame.
                if (gpsLayer.isInRange())
                {
                    mapView.requestRefresh();
                }
                // In fixed mode the map turns with the device and the north arrow follows in
                // degrees.
                if (fixedCenter)
                {
                    mapView.setRotation(radians);
                    setNorthRotation((float) (-radians * 57.29577951308232));
                }
            }
        }

        @Override
        public void onAnimationsStarted(GestureController controller)
        {
            if (mapView != null)
            {
                mapView.requestRefresh();
            }
        }

        // The sprite is enabled only with an active location. When the state changes, gaining a
        // fix cancels and hides the waiting indicator, while losing it schedules the indicator
        // after 400 ms. For example, a first call with locationActive false and waitingShown false
        // schedules it and sets waitingShown to true. If nothing changed but the indicator is
        // still not visible, it is scheduled again.
        @Override
        public void onSensorStateChanged(GestureController controller, boolean orientationActive, boolean locationActive)
        {
            if (mapView != null)
            {
                if (gpsLayer != null)
                {
                    gpsLayer.setDisabled(!locationActive);
                    updateCenterLayers();
                    mapView.requestRefresh();
                }

                boolean waitDeviation = false;
                if (locationActive == waitingShown)
                {
                    if (locationActive)
                    {
                        mapView.getHandler().removeCallbacks(showWaitingRunnable);
                        ViewUtils.setViewVisibility(waitingGpsView, View.INVISIBLE);
                    }
                    else
                    {
                        waitDeviation = true;
                    }
                    waitingShown = !locationActive;
                }
                else
                {
                    waitDeviation = waitingShown && waitingGpsView != null && waitingGpsView.getVisibility() != View.VISIBLE;
                }

                if (waitDeviation)
                {
                    mapView.postDelayed(showWaitingRunnable, 400);

                    // While waiting for a fix the position counts as out of bounds, which hides
                    // the follow button.
                    centerOutOfBounds = true;
                    if (followAllowed)
                    {
                        updateFollowButton();
                    }
                }
            }
        }

        @Override
        public void onAngleOffsetChanged(GestureController controller, float angle)
        {

        }
    };

    private MapEventListener mapListener = new MapEventListener()
    {
        // Returns the lock mode: 0 for anything that isn't a POI, 1 for a POI in normal mode with
        // a free map, and 2 for a single-POI tap or when the map is fixed. Single-POI mode plays
        // the detail audio. Normal mode plays the short audio and moves the anchor.
        @Override public int onItemTapped(JGMapView view, MapObject item)
        {
            int lockMode = 2;

            // Any tap stops current audio before new audio can start.
            stopAudio();

            if (item instanceof ZoomIntervalPoi)
            {
                Poi poi = (Poi) item.getUserData();

                if (singlePoiMode)
                {
                    if (audioOn)
                    {
                        playAudio(poi.getDetailAudioFile());
                    }
                }
                else
                {
                    if (!fixedCenter)
                    {
                        lockMode = 1;
                    }
                    if (audioOn)
                    {
                        playAudio(poi.getAudioFile());
                    }
                    updatePoiLayer(poi);

                }
                onPoiChanged(poi);

                showPoiMinicard(poi);
                AppLogger.log(41, poi.getId());
            }
            else
            {
                lockMode = 0;
            }

            return lockMode;
        }

        // Stops audio, hides the card for POI items, and clears the anchor so the connector goes
        // back to the center.
        @Override
        public void onItemDeselected(JGMapView view, MapObject item)
        {
            stopAudio();

            if (item instanceof ZoomIntervalPoi)
            {
                hideMinicard();
            }
            
            poiLayer.setDisabled(true);
            updatePoiLayer(null);
        }

        @Override
        public void onLongTap(MercatorPoint position)
        {
            // Only mode 1 lets a long tap move the location.
            if (gpsMode == 1)
            {
                gpsManager.setCenter(position.toLatLon());
            }
        }

        // Runs on each map change. It updates the debug text, the zoom buttons against the zoom
        // limits, the scale bar and an open map-reference screen, then the distance label. While a
        // location mode is on, each event also advances the controller's running animations.
        @Override
        public void onMapEvent(JGMapView view, MapStateTracker update)
        {
            if (update != null)
            {
                MapViewState mapState = update.getState();

                if (debugInfoView != null && mapState != null)
                {
                    MercatorPoint center = mapState.getCenter();
                    debugInfoView.setText(String.format(Locale.ENGLISH, "x:%.0f, y:%.0f, z:%.3f", center.mercatorX, center.mercatorY, mapState.getZoom()));
                }

                ViewUtils.setEnabledState(zoomInButton, update.isBelowMaxZoom());
                ViewUtils.setEnabledState(zoomOutButton, update.isAboveMinZoom());

                if (scaleView != null)
                {
                    scaleView.setScale((float)update.getScale());
                }

                if (mapRefFragment != null)
                {
                    mapRefFragment.setMapState(mapState);
                }
            }

            updateCenterDistanceLabel();
            if (gpsMode > 0 && gpsManager.isAnimating())
            {
                gpsManager.advanceAnimations();
            }
        }

        // POIs get a PoiItemView wired to poiItemClickListener; other items use the default view.
        @Override
        public MapItemView createItemView(JGMapView view, MapObject item)
        {
            MapItemView mapItemView;

            if (item instanceof ZoomIntervalPoi)
            {
                PoiItemView poiItemView = new PoiItemView(getActivity());
                poiItemView.setItem((Poi)item.getUserData());
                poiItemView.setOnClickListener(poiItemClickListener);
                mapItemView = poiItemView;
            }
            else
            {
                mapItemView = super.createItemView(view, item);
            }

            return mapItemView;
        }
    };

    private MapListener favouritesListener = new MapListenerAdapter()
    {
        @Override
        public void onIndexChanged(ProjectManager manager, int index)
        {
            // Shows the banner only for index 3; see updateGuideInfo.
            updateGuideInfo(index);
        }
    };

    private final View.OnClickListener zoomInitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mapView != null)
            {
                mapView.restoreState(0);
            }
        }
    };

    private final View.OnClickListener zoomInClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mapView != null)
            {
                // Zooms one level in, and the zoom-out button one level out. onMapEvent disables
                // each button at its zoom limit.
                mapView.setZoomAt(mapView.getZoom() + 1, 0);
            }
        }
    };

    private final View.OnClickListener zoomOutClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mapView != null)
            {
                mapView.setZoomAt(mapView.getZoom() - 1, 0);
            }
        }
    };

    private final View.OnClickListener poiItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v instanceof PoiItemView)
            {
                showPoi(((PoiItemView) v).getItem());
                // Opens the POI's detail if it has one and logs its id either way.
                AppLogger.log(33, ((PoiItemView) v).getItem().getId());
            }
        }
    };

    private final View.OnClickListener poiListClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (callbacks != null)
            {
                ensurePoiAdapter();

                // The opened flag is set only if the host accepted the new screen, so a refused
                // push leaves nothing to restore.
                PoiListFragment poiList = PoiListFragment.newInstance(poiAdapter);
                if (pushFragment(poiList, "POIListFragment"))
                {
                    openedPoiList = true;
                    notifyHostPosition(4);
                    ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                    AppLogger.log(73);
                }
            }
        }
    };

    private final View.OnClickListener filteredPoiClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (callbacks != null)
            {
                ensureFilteredPoiAdapter();

                FilteredPoiListFragment filteredPoiList = FilteredPoiListFragment.newInstance(filteredPoiAdapter);
                if (pushFragment(filteredPoiList, "FilteredPOIListFragment"))
                {
                    openedRoutePoiList = true;
                    notifyHostPosition(7);
                    ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                    AppLogger.log(74);
                }
            }
        }
    };

    private final View.OnClickListener linkListClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (callbacks != null)
            {
                ensureLinkAdapter();

                LinkListFragment linkList = LinkListFragment.newInstance(linkAdapter);
                if (pushFragment(linkList, "LinkListFragment"))
                {
                    openedLinksList = true;

                    ViewUtils.setViewVisibility(backButton, View.INVISIBLE);

                    AppLogger.log(75);
                }
            }
        }
    };

    private final View.OnClickListener viveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            JGTextManager.getInstance().showMessage("view_04_alert_vive", getContext(), 0);
        }
    };

    private final View.OnClickListener gpsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // With gpsEnabled the options screen opens, and its filter blocks options that fail
            // canSelectGpsItem. Otherwise the button toggles: mode 0 goes to 2, and any other
            // mode, including 1, goes to 0.
            if (callbacks != null && gpsEnabled)
            {
                ensureGpsItems();

                GpsOptionsFragment gpsFragment = GpsOptionsFragment.newInstance(gpsItems);
                gpsFragment.setFilter(new GpsOptionFilter()
                {
                    @Override
                    public boolean accept(GpsOption item)
                    {
                        return canSelectGpsItem(item);
                    }
                });

                if (pushFragment(gpsFragment, "GPSFragment"))
                {
                    openedGpsOptions = true;
                    AppLogger.log(72);
                    notifyHostPosition(5);
                    ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                }
            }
            else
            {
                int mode = gpsMode == 0? 2 : 0;
                changeGpsMode(mode);
                AppLogger.log(getAnalyticsCode(mode));
            }
        }
    };

    private final View.OnClickListener followClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // updateFollowState also calls this with a null view to switch a restored follow state
            // back on.
            following = !following;
            updateFollowButton();
        }
    };

    private final View.OnClickListener mapRefClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (callbacks != null)
            {
                // A new screen is filled before it is pushed, so it has the map data when first
                // shown.
                mapRefFragment = MapRefFragment.newInstance();
                updateMapRef();

                if (pushFragment(mapRefFragment, "MapRefFragment"))
                {
                    openedMapRef = true;
                    AppLogger.log(80);
                    notifyHostPosition(8);
                    ViewUtils.setViewVisibility(backButton, View.INVISIBLE);
                }
            }
        }
    };

    private final View.OnClickListener audioClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setAudioEnabled(!audioEnabled);
            // Logged after the toggle, so the code reflects the new state.
            AppLogger.log(audioEnabled? 30 : 31);
        }
    };

    private final View.OnClickListener favouriteClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            toggleFavourite(guide);
        }
    };

    /**
     * Marks the child screens ready and tries each reopen. Only those whose data has already
     * loaded succeed; the rest wait for their load callback.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        fragmentsReady = true;

        showLinkList();
        showPoiList();
        showFilteredPoiList();
        showGpsList();
        showMapRef();
    }

    /**
     * Covers the POI, filtered POI, GPS option and link screens.
     */
    private boolean hasOpenedFragment()
    {
        return openedPoiList || openedRoutePoiList || openedGpsOptions || openedLinksList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_jgview_04_guide, container, false);
        // The navigation item is looked up under this screen's navigation key.
        JGMainActivity.NavigationItem item = callbacks.findNavigationItem("GuideFragment");

        return initView(rootView, item, savedInstanceState);
    }

    /**
     * Unregisters every listener and stops audio before handing back the guide data and releasing
     * the route, so no late callback reaches released objects.
     */
    @Override
    public void onDestroyView()
    {
        View rootView = getView();

        ProjectManager.getInstance().removeListener(favouritesListener);

        stopAudio();

        gpsManager.clearListeners();

        if (rootView != null && mapView != null)
        {
            mapView.setListener(null);
        }

        if (guideData != null)
        {
            guideData.removeListener(guideListener);
            callbacks.releaseMapItem(guideData);
            guideData = null;
        }
        
        if (guide != null)
        {
            guide.release();
            guide = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        
        if (hidden)
        {
            pauseMap();
        }
        else
        {
            resumeMap();

            if (!hasOpenedFragment())
            {
                notifyHostPosition(2);
            }
        }
    }

    
    @Override
    public void onStart()
    {
        if (!hidden)
        {
            resumeMap();
        }
        super.onStart();
    }
    @Override
    public void onStop()
    {
        if (!hidden)
        {
            pauseMap();
        }
        super.onStop();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (requestCode == 1)
            {
                if (grantResults.length == 0)
                {
                    // the request was interrupted before the user answered
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    JGTextManager.getInstance().showAlert("view_04_alert_gps_permission", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openAppSettings();
                        }
                    }, null, getActivity());
                }
                else
                {
                    startGpsTracking();
                }
            }
            else
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 2) // code from openAppSettings()
        {
            if (ViewUtils.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION"))
            {
                startGpsTracking();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (mapView != null)
        {
            savedInstanceState.putDouble("xMap", mapView.getCenter().mercatorX);
            savedInstanceState.putDouble("yMap", mapView.getCenter().mercatorY);
            savedInstanceState.putDouble("zMap", mapView.getZoom());

            savedInstanceState.putBoolean("openedPOIList", openedPoiList);
            savedInstanceState.putBoolean("openedRoutePOIList", openedRoutePoiList);
            savedInstanceState.putBoolean("openedGPSOptions", openedGpsOptions);
            savedInstanceState.putBoolean("openedLinksList", openedLinksList);
            savedInstanceState.putBoolean("openedMapRef", openedMapRef);

            savedInstanceState.putBoolean("isFollowing", following);

            if (gpsMode == 1)
            {
                GeoPoint center = gpsManager.getCenter();
                savedInstanceState.putDouble("simLongitude", center.longitude);
                savedInstanceState.putDouble("simLatitude", center.latitude);
            }
        }
    }

    /**
     * Stops the logo animation, map rendering and the controller, and sets ProjectManager enabled
     * while this screen is paused.
     */
    private void pauseMap()
    {
        ViewUtils.stopAnimation(logoView);
        if (mapView != null)
        {
            mapView.pauseRendering();
        }
        gpsManager.suspend();
        if (ProjectManager.getInstance() != null)
        {
            ProjectManager.getInstance().setEnabled(true);
        }
    }

    /**
     * Fades the logo in over 500 ms after a 500 ms delay, resumes rendering and the controller,
     * and sets ProjectManager disabled while the map is shown.
     */
    private void resumeMap()
    {
        ViewUtils.startAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        if (mapView != null)
        {
            mapView.resumeRendering();
        }
        gpsManager.resume();
        if (ProjectManager.getInstance() != null)
        {
            ProjectManager.getInstance().setEnabled(false);
        }
    }
}
