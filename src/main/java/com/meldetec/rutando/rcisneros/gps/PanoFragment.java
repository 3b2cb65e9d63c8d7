package com.meldetec.rutando.rcisneros.gps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.render.ARItem;
import com.meldetec.library.extensions.render.ArEventAdapter;
import com.meldetec.library.extensions.render.JGARView;
import com.meldetec.library.extensions.map.layer.VectorLayer;
import com.meldetec.library.extensions.opengl.ImageListGL;
import com.meldetec.rutando.rcisneros.AppConfig;
import com.meldetec.rutando.rcisneros.JGMainActivity.NavigationItem;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.JGView_00.PoiMinicardListener;
import com.meldetec.rutando.rcisneros.JGView_00.PoiMinicardListenerAdapter;
import com.meldetec.rutando.rcisneros.JGView_00.PoiMinicardView;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.GuideListener;
import com.meldetec.rutando.rcisneros.map.guide.GuideListenerAdapter;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.Poi;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.poi.card.PoiCard;
import com.meldetec.rutando.rcisneros.poi.card.PoiVideoList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for showing panoramas
 *
 */
public class PanoFragment extends BaseFragment {
    /**
     * interpolator for animations
     */
    private static final Interpolator decelerateInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * views who manage the interface of the fragment
     */
    private View loadingFrame;
    private ListView listView;
    private View listFrameDefault;
    private PoiMinicardView defaultMinicard;
    private ProgressBar loadingView;
    private ImageButton showListButton;
    private TextView subTitle;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private TextView progressText;
    private String progressFormat;
    private ImageButton audioButton;
    private ImageView logo;

    private JGARView arView;

    /**
     * Items to be shown in the list
     */
    private ArrayList<ARItem> pendingItems;

    /**
     * Adapter for the list view
     */
    private GpsListAdapter listAdapter;

    /**
     * Panoramas information
     */
    private ArrayList<PoiVideoList> panoramas;

    private PoiMinicardView minicard;
    private View activeListFrame;
    private NavigationItem navItem;
    private GuideMap guideMap;
    private int guideId; // index of the guide to show
    private boolean panoReady; // the panoramic layer is ready
    private boolean mapReady; // the vector layer is ready
    private int panoIndex; // the current panoramic picture
    private String selectedPoiId; // poi identifier to be selected
    private ARItem selectedItem; // item selected
    private boolean minicardSized; // the mincard frame was resized
    private boolean listFrameSized; // the list frame was resized
    private float thresholdWidth; // min size to change the layout width
    private float maxWidth; // maximum width for the layout
    private int audioPosition; // position of the audio
    private MediaPlayer mediaPlayer; // player to play audio files
    private boolean audioOn; // automating audio operation
    private boolean suppressSelection; // the poi was selected from outside
    private boolean listAnimating; // the list is animating

    /**
     * Creates a new instance of the fragment
     * @return Fragment initialized
     */
    public static PanoFragment newInstance() {
        PanoFragment result = new PanoFragment();
        return result;
    }

    /* (non-Javadoc)
     * @see BaseFragment#getNavigationKey()
     */
    @Override
    protected String getNavigationKey() {
        return "PanoFragment";
    }

    /**
     * Class that manage the panoramic layers
     */
    private GuideListener poiListener = new GuideListenerAdapter() {
        @Override
        public void onPanoLayerLoaded(GuideMap map, ImageListGL layer) {
            // assign the pano layer to the view
            if (arView != null)
                arView.setImageListGL(layer);
            panoReady = true;
            updateItems();
        }

        @Override
        public void onPoiLayerLoaded(GuideMap map, VectorLayer reference) {
            mapReady = true;
            updateItems();
        }
    };

    /**
     * Listener to observe changes in the selected item
     */
    private ARItem.ItemListener arItemListener = new ARItem.ListenerAdapter() {

        @Override
        public void onDistanceChanged(final ARItem item, final float distance) {
            if (minicard != null) {
                // Posted to the view's queue instead of set here. The card is checked again inside
                // because the hide animation can null it before the runnable runs.
                minicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (minicard != null) {
                            minicard.setDistance(distance);
                        }
                    }
                });
            }
        }

    };

    /**
     * Listener when a item of the list is touched
     */
    private GpsListAdapter.ItemSelectListener minicardListener = new GpsListAdapter.ItemSelectListener() {

        @Override
        public void onItemSelected(GpsListAdapter adapter, ARItem item) {
            if (arView != null) {
                arView.selectItem(item);
                Poi poi = (Poi) item.getTag();
                AppLogger.log(76, poi != null ? poi.getId() : "");
            }
        }
    };

    /**
     * Listener when the animation of the list ends
     */
    private final Animator.AnimatorListener listHideEndListener = new AnimatorListenerAdapter() {

        /* (non-Javadoc)
         * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            // Attached to the show animation in showList; the layout is refreshed once the list
            // has reached its final position.
            if (activeListFrame != null)
                AppConfig.refreshLayout(activeListFrame);
        }

    };

    /**
     * Animator listener when the list ends hiding
     */
    private final Animator.AnimatorListener listHiddenListener = new AnimatorListenerAdapter() {

        /* (non-Javadoc)
         * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing activeListFrame makes the next showList place the frame off screen again
            // and scroll the list to the top.
            listAnimating = false;
            // hide the old visible view
            ViewUtils.setViewVisibility(activeListFrame, View.INVISIBLE);
            activeListFrame = null;
        }

    };

    /**
     * Listen to clicks on "show list" button
     */
    private OnClickListener showListClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showList();
            AppLogger.log(50);
        }

    };

    /**
     * Listen to clicks on "hide list" button
     */
    private OnClickListener hideListClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            hideList();
            AppLogger.log(51);
        }

    };

    /**
     * Animation listener when the minicard animation ends
     */
    private final Animator.AnimatorListener minicardHideEndListener = new AnimatorListenerAdapter() {

        /* (non-Javadoc)
         * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            ViewUtils.setViewVisibility(minicard, View.INVISIBLE);
            // The minicard reference is dropped once it is off screen. The next showMinicard then
            // calls placeMinicard, which puts it back below the parent before animating it up.
            minicard = null;
        }

    };

    /**
     * Animation listener when the minicard animation ends
     */
    private final Animator.AnimatorListener minicardShowEndListener = new AnimatorListenerAdapter() {

        /* (non-Javadoc)
         * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            if (minicard != null)
                AppConfig.refreshLayout(minicard);
        }

    };

    /** minicard listener for user interaction events */
    private final PoiMinicardListener minicardEventListener = new PoiMinicardListenerAdapter() {

        @Override
        public void onCloseClicked(PoiMinicardView view) {
            if (arView != null) {
                arView.selectItem(null);
            }
        }

        @Override
        public void onCardClicked(PoiMinicardView view, Poi poi) {
            showPoiInfo(poi);
            AppLogger.log(34, poi != null ? poi.getTarget() : "");
        }

    };

    /**
     * Listener for panoramic layer buttons
     */
    private OnClickListener panoNavClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoading();
            // The loading frame is shown first and hidden again by the view's next onFrame
            // callback.
            showPanorama(panoIndex + (v == nextButton ? 1 : -1), null);
            AppLogger.log(v == nextButton ? 56 : 57);
        }
    };

    /**
     * Listener to catch events from the ar view
     */
    private final ArEventAdapter arViewListener = new ArEventAdapter() {

        /** Ar view has changed the visibility state of its items                    */
        @Override
        public void onItemsHidden(JGARView view, ArrayList<ARItem> items) {
            // listAnimating stays true from showList until the hide animation ends, so it
            // effectively means "the list is up". While it is up, new visible items go straight to
            // the adapter; otherwise they are buffered in pendingItems and copied when the list is
            // next shown.
            if (listAnimating)
                listAdapter.setItems(items);
            else
                pendingItems = items;
        }

        /* (non-Javadoc)
         * @see ArEventAdapter#onFrame(JGARView)
         */
        @Override
        public void onFrame(JGARView view) {
            hideLoading();
        }

        /**
         * list of items found
         */
        @Override
        public void onItemsFound(JGARView view, ArrayList<ARItem> items) {
            // The first found item is taken as the hit. An empty result with a selection present
            // clears the card, the audio and the selection. An empty result with no selection does
            // nothing.
            if (items.size() > 0) {
                // items found
                if (setSelectedItem(items.get(0))) {
                    // the selected item changed
                    if (suppressSelection) {
                        // the item was selected from outside the view
                        suppressSelection = false;
                    } else {
                        // update the view
                        view.moveToItem(selectedItem, true);
                        showMinicard(selectedItem);
                        hideList();
                        // With audio on, selecting a POI also plays its audio, which stops any
                        // current audio first.
                        if (audioOn && selectedItem.getTag() != null)
                            playAudio(((Poi) selectedItem.getTag()).getAudioFile());
                        Poi poi = selectedItem != null ? (Poi) selectedItem.getTag() : null;
                        AppLogger.log(41, poi != null ? poi.getId() : "");
                    }
                } else if (selectedItem.isShowFicha()) {
                    // user select the same item
                    Poi poi = (Poi)selectedItem.getTag();
                    showPoiInfo(poi);
                    AppLogger.log(49, poi != null ? poi.getTarget() : "");
                }
            } else if (selectedItem != null) {
                // no more items found
                hideMinicard();
                stopAudio();
                setSelectedItem(null);
            }
        }

        @Override
        public boolean onItemTouched(JGARView view, ARItem item) {
            // Only items tagged with a POI react to touches; untagged items are ignored by the
            // view.
            return item.getTag() != null;
        }
    };

    /**
     * Listen for audio changes
     */
    private final OnClickListener audioClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // invert the boolean value and update the view
            setAudioEnabled(!audioOn);
            // Logged after the toggle, so the code reflects the new state.
            AppLogger.log(audioOn ? 30 : 31);
        }
    };

    /**
     * Configures the view for the fragment
     * @param view Root view for the fragment
     * @param item Menu item used for navigation
     * @param restoreData Bundle with data saved on destroy (may be null)
     * @return View cofigured
     */
    private View setupView(View view, NavigationItem item, Bundle restoreData) {
        // configure the widths for the card and the list
        Resources res = getResources();
        thresholdWidth = res.getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        maxWidth = res.getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);
        // update the host status
        notifyHostPosition(6);

        navItem = item;
        panoReady = false;
        mapReady = false;
        setSelectedItem(null);
        minicardSized = false;
        listFrameSized = false;
        audioPosition = -1;
        audioOn = true;
        suppressSelection = false;
        listAnimating = false;
        if (view != null && navItem != null) {
            logo = (ImageView) view.findViewById(R.id.logo);
            guideId = navItem.getGuideId();
            // assign the map
            guideMap = callbacks.getMapItem(guideId);
            // create the adapter for the list
            listAdapter = new GpsListAdapter(view.getContext());
            listAdapter.setListener(minicardListener);
            // object to be used
            View obj;
            // extract the selected primitive (to restore the state)
            Bundle bundle = restoreData != null ? restoreData : navItem.getExtras();
            // Saved state takes precedence over the navigation extras. Both use the key "selected"
            // for the POI id to select once items exist.
            selectedPoiId = bundle != null ? bundle.getString("selected") : null;
            // minicard view
            obj = defaultMinicard = (PoiMinicardView)view.findViewById(R.id.minicardView);
            if (obj != null)
                defaultMinicard.setListener(minicardEventListener);
            // ListView frame
            listFrameDefault = view.findViewById(R.id.listViewFrame);
            // obtain the ListView
            listView = (ListView) view.findViewById(R.id.listView);
            if (listView != null)
                listView.setAdapter(listAdapter);
            // configure the top bar
            TextView bannerText = (TextView)view.findViewById(R.id.bannerTitle);
            // fill the title with the guide data, or use the card name
            if (!navItem.hasCard()) {
                RouteCache cache = navItem.getGuide();
                // The parameter list alternates names and values: guideName, title, guidePackage,
                // area text.
                List<String> params = JGTextManager.addReplacement("guideName", cache.getTitle(), new ArrayList<String>());
                params.add("guidePackage");
                params.add(cache.getAreaText());
                setBannerText(bannerText, params);
                // The cache is released once its title and area text have been copied into the
                // banner parameters.
                cache.release();
            } else {
                ViewUtils.setTextValue(bannerText, navItem.getCardName());
            }
            subTitle = (TextView)view.findViewById(R.id.bannerSubTitle);
            // loading frame
            loadingFrame = view.findViewById(R.id.loadingFrame);
            loadingView = (ProgressBar)view.findViewById(R.id.loadingView);
            // buttons to show/hide the list
            showListButton = (ImageButton)ViewUtils.setClickListener(view.findViewById(R.id.btnShowItemList), showListClickListener);
            ViewUtils.setClickListener(view.findViewById(R.id.btnHideItemList), hideListClickListener);
            // navigation for the panoramic pictures
            nextButton = (ImageButton)view.findViewById(R.id.btnNext);
            prevButton = (ImageButton)view.findViewById(R.id.btnPrevious);
            progressText = (TextView)view.findViewById(R.id.progressText);
            arView = (JGARView)view.findViewById(R.id.arView);
            // The layout text of progressText is used as the format for the position, e.g. "3/5"
            // style output from index and count.
            progressFormat = progressText != null ? (String)progressText.getText() : "";
            // set gl view up
            if (AppConfig.isLegacyAndroid) {
                ViewUtils.setViewVisibility(view.findViewById(R.id.refreshGL), View.VISIBLE);
            }
            // initialize the pictures for the panoramic layer
            panoIndex = -1;
            if (arView != null) {
                // set the loader for the bitmaps
                arView.setBitmapLoader(BitmapManager.getInstance());
                // load panoramic layer
                guideMap.loadPanoLayer();
                // The listener is added before startLoading so the ready callbacks reach this
                // fragment. updateItems only runs once both flags are set.
                guideMap.addListener(poiListener);
                // start loading
                guideMap.startLoading();
                // listen for events
                arView.setListener(arViewListener);
                // configure the scale
                float scale = getResources().getFraction(R.fraction.pano_scale, 1, 1);
                // configure the dimensions for the ar items
                arView.setHeightNearARItem(1.5f * scale);
                arView.setHeightFarARItem(2.5f * scale);
                arView.setWidthNearARItem(40f * scale);
                arView.setWidthFarARItem(20f * scale);
                // load panoramic list
                panoramas = PoiCard.getPanos(navItem.getPackageName(), guideId);
                if (panoramas.size() > 0) {
                    if (nextButton != null)
                        nextButton.setOnClickListener(panoNavClickListener);
                    if (prevButton != null)
                        prevButton.setOnClickListener(panoNavClickListener);
                    // show the saved or the first panoramic image
                    showPanorama(bundle != null ? bundle.getInt("pano", 0) : 0, bundle);
                }
                // change the visibility of controls, switch state
                int visible = panoramas.size() > 1 ? View.VISIBLE : View.GONE;
                ViewUtils.setViewVisibility(nextButton, visible);
                ViewUtils.setViewVisibility(prevButton, visible);
                ViewUtils.setViewVisibility(progressText, visible);
            }
            // check the audio status
            audioButton = (ImageButton)ViewUtils.setClickListener(view.findViewById(R.id.btnAudio), audioClickListener);
            // initial audio state
            setAudioEnabled(navItem.isAudioEnabled());
        }
        return view;
    }

    /**
     * Shows the selected panoramic picture
     * @param index Index to select
     * @param bundle Bundle that contain saved values (may be null)
     */
    @SuppressWarnings("ConstantConditions")
    private void showPanorama(int index, Bundle bundle) {
        // set the new index
        if (panoIndex != index) {
            panoIndex = index;
            // set the picture on the view
            if (arView != null) {
                PoiVideoList panorama = panoramas.get(panoIndex);
                // configure subtitle
                ViewUtils.setTextValue(subTitle, panorama.getSubtitle());
                ViewUtils.setSelectedState(subTitle, true);
                // configure panoramic view
                arView.setPanorama(panorama.getPanorama());
                arView.setOffsetNorth(panorama.getOffsetNorth());
                arView.setFOV(panorama.getFov());
                // limits
                arView.setRangeLimits(panorama.getRangeMin(), panorama.getRangeMax());
                arView.setHorizontalLimits(panorama.getHorizontalMin(), panorama.getHorizontalMax());
                arView.setVerticalLimits(panorama.getVerticalMin(), panorama.getVerticalMax());
                // configure view angles
                if (bundle != null) {
                    // Missing keys fall back to zoom 1 and to the panorama's own angles.
                    arView.setZoom(bundle.getFloat("zoom", 1), false);
                    arView.setAngles(bundle.getFloat("hAngle", panorama.getAngleH()), bundle.getFloat("vAngle", panorama.getAngleV()));
                } else {
                    arView.setAngles(panorama.getAngleH(), panorama.getAngleV());
                }
                // configure camera
                arView.setCameraPoint(panorama.getCameraPoint());
                arView.setRangeVision(panorama.getRangeVision());
            }
            // change status of buttons
            ViewUtils.setEnabledState(nextButton, panoIndex < panoramas.size() - 1);
            ViewUtils.setEnabledState(prevButton, panoIndex > 0);
            // show picture index
            ViewUtils.setTextValue(progressText, String.format(progressFormat, panoIndex + 1, panoramas.size()));
            // check if the items are showed
            updateItems();
        }
    }

    /**
     * Set the text for the top bar
     * @param view View to use
     * @param params Params for format with
     */
    private void setBannerText(TextView view, List<String> params) {
        if (view != null) {
            CharSequence cs = view.getText();
            view.setText(JGTextManager.replaceTokens(cs.toString(), params));
        }
    }

    /**
     * Show information about a POI
     * @param poi POI to show
     */
    private void showPoiInfo(Poi poi) {
        // Only openable POIs lead anywhere; null or non-openable POIs are ignored.
        if (poi != null && poi.hasTarget()) {
            requestPois(poi.getTarget(), poi.getTargetId());
        }
    }

    /**
     * Show the poi dialog
     * @param pack Guide key of the poi
     * @param idx Index of the selected poi
     */
    private void requestPois(String pack, int idx) {
        if (callbacks != null && navItem != null) {
            // stop current audio
            stopAudio();
            callbacks.openExternalItem(
                    pack, idx,
                    navItem.getGuideId(),
                    navItem.getProgramIndex(),
                    navItem.getMapId(),
                    navItem.getProgramName(),
                    navItem.getCardName(),
                    navItem.getCardTag());
        }
    }

    /**
     * Set the active item on this fragment
     * @param item Item to be active
     * @return {@code true} if the selected item is changed
     */
    private boolean setSelectedItem(ARItem item) {
        boolean changed = false;
        // Only items that show text carry the distance listener, so at most the selected item has
        // it attached. Returns false when the same item is selected again, which onItemsFound
        // treats as a repeated touch.
        if (selectedItem != item) {
            changed = true;
            if (selectedItem != null && selectedItem.isShowText())
                selectedItem.removeListener(arItemListener);
            if (item != null && item.isShowText())
                item.addListener(arItemListener);
            selectedItem = item;
        }
        return changed;
    }

    /**
     * Play a audio file
     * @param file File of the audio
     * @return {@code true} if the audio starts loading
     */
    @SuppressWarnings("ConstantConditions")
    private boolean playAudio(File file) {
        boolean result = false;
        // Any earlier player is stopped and released first, so at most one player exists.
        stopAudio();
        if (file != null && file.exists()) {
            try {
                // open the input stream for the file
                FileInputStream fis = new FileInputStream(file);
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // MediaPlayer takes its own reference to the descriptor, so the stream can be
                    // closed right after.
                    mediaPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
                // set the position to zero
                audioPosition = 0;
                // set listener to start the playing
                mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                    /* (non-Javadoc)
                     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
                     */
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (this)	{
                            if (mediaPlayer != null)	{
                                mediaPlayer.seekTo(audioPosition);
                                mediaPlayer.start();
                            }
                        }
                    }
                });
                // set listener for media player end
                mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                    /* (non-Javadoc)
                     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
                     */
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // A finished track releases its player like a manual stop.
                        stopAudio();
                    }
                });
                // asynchronous load of the audio
                mediaPlayer.prepareAsync();
                result = true;
            } catch (IOException e) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                result = false;
            }
        }
        return result;
    }

    /**
     * Configure the minicard
     * @param item Selected item
     */
    private void updateMinicard(ARItem item) {
        // configure the minicard, shows a ficha or distance of the item
        minicard.setPoi((Poi) item.getTag());
        // -1 is passed as the distance for items that do not show text.
        minicard.setDistance(item.isShowText() ? item.getDistance() : -1);
    }

    /**
     * Set the audio enable and update the visual elements
     * @param value New audio value
     */
    private void setAudioEnabled(boolean value) {
        // The host's audio setting follows the audio switch, and turning the audio off also stops
        // current playback.
        audioOn = value;
        ViewUtils.setSelectedState(audioButton, audioOn);
        if (callbacks != null)
            callbacks.setAudioEnabled(audioOn, false);
        if (!audioOn)
            stopAudio();
    }

    /**
     * Shows the minicard with information of an item
     * @param item Item selected
     */
    private void showMinicard(ARItem item) {
        if (item != null) {
            if (item.isShowFicha()) {
                // check if the minicard is placed
                if (minicard == null)
                    placeMinicard();
                if (minicard != null) {
                    // get the size of the parent
                    View parent = (View)minicard.getParent();
                    // configure the minicard
                    updateMinicard(item);
                    // animate the minicard
                    minicard.animate().setListener(null);
                    minicard.animate().cancel();
                    minicard.animate().y(parent.getHeight() - minicard.getHeight()).
                            setStartDelay(listAnimating ? 500 : 0).
                            setDuration(400).
                            setInterpolator(decelerateInterpolator).
                            setListener(minicardShowEndListener).
                            start();
                }
            } else {
                // the item has no card, hide the minicard
                hideMinicard();
            }
        }
    }

    /**
     * Configures the minicard before the animation
     * @param item Item to configure
     */
    private void prepareMinicard(ARItem item) {
        minicard = defaultMinicard;
        if (minicard != null) {
            // make the minicard visible
            ViewUtils.setViewVisibility(minicard, View.VISIBLE);
            // resize the view once the layout is known
            if (!minicardSized) {
                // The parent's width is only known after layout, so the resize runs on the first
                // global layout and then removes itself.
                minicard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    /* (non-Javadoc)
                     * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
                     */
                    @Override
                    public void onGlobalLayout() {
                        // get the size of the parent
                        int width = ((View)minicard.getParent()).getWidth();
                        // The width is compared against thresholdWidth times the density. With a
                        // density of 2 and a threshold of 300, a parent wider than 600 gets a
                        // width of maxWidth times 2.
                        if (width > thresholdWidth * BitmapManager.getInstance().getDensity()) {
                            // change the width of the layout
                            LayoutParams params = (LayoutParams) minicard.getLayoutParams();
                            params.width = (int)(maxWidth * BitmapManager.getInstance().getDensity());
                            minicard.setLayoutParams(params);
                        }
                        // stop listening for layout changes
                        ViewUtils.removeLayoutListener(defaultMinicard, this);
                    }
                });
            }
            // configure and set parameters of the view
            // configure the minicard, shows a ficha or distance of the item
            updateMinicard(item);
            // animate the minicard
            minicard.animate().setListener(null);
            minicard.animate().cancel();
        }
    }

    /**
     * Show the frame of the list with the current item list
     */
    private void showListFrame() {
        activeListFrame = listFrameDefault;
        if (activeListFrame != null) {
            // scroll the list to the top
            if (listView != null)
                listView.setSelectionFromTop(0, 0);
            // get the size of the parent
            View parent = (View) activeListFrame.getParent();
            // set the view in the off default position
            activeListFrame.setY(parent.getHeight());
            activeListFrame.setVisibility(View.VISIBLE);
            // change the size of the layout
            if (!listFrameSized && parent.getWidth() > thresholdWidth * BitmapManager.getInstance().getDensity()) {
                LayoutParams params = (LayoutParams) activeListFrame.getLayoutParams();
                params.width = (int) (maxWidth * BitmapManager.getInstance().getDensity());
                activeListFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Sends the data in the buffer to the adapter
     */
    private void flushPendingItems() {
        if (pendingItems != null) {
            listAdapter.setItems(pendingItems);
            pendingItems = null;
        }
    }

    /**
     * Show the item list using an animation on the y position
     */
    private void showList() {
        // Ignores repeated clicks while the list is showing or shown. The flag is reset only when
        // the hide animation finishes.
        if (!listAnimating) {
            listAnimating = true;
            // check if the list was shown before
            if (activeListFrame == null)
                showListFrame();
            // if there is no list frame, do not animate
            if (activeListFrame != null) {
                // get the size of the parent
                View parent = (View) activeListFrame.getParent();
                // copy the new data to the list
                flushPendingItems();
                // configure and set parameters of the animation
                activeListFrame.animate().setListener(null);
                activeListFrame.animate().cancel();
                // The frame starts just below its parent (see showListFrame) and slides up until
                // its bottom edge meets the parent's bottom edge.
                activeListFrame.animate().y(parent.getHeight() - activeListFrame.getHeight()).
                        setDuration(800).
                        setInterpolator(decelerateInterpolator).
                        setListener(listHideEndListener).
                        start();
            }
        }
    }

    /**
     * Hides the item list using an animation on the y position
     */
    private void hideList() {
        // No listAnimating check here. Hiding an already hidden list replays the slide down, and
        // its end listener resets the flags again.
        if (activeListFrame != null && getView() != null) {
            // configure and set parameters of the animation
            activeListFrame.animate().setListener(null);
            activeListFrame.animate().cancel();
            activeListFrame.animate().y(((View) activeListFrame.getParent()).getHeight()).
                    setDuration(500).
                    setInterpolator(decelerateInterpolator).
                    setListener(listHiddenListener).
                    start();
        }
    }

    /**
     * Locate the minicard in the default default layout
     */
    private void placeMinicard() {
        minicard = defaultMinicard;
        if (minicard != null) {
            // get the size of the parent
            View parent = (View) minicard.getParent();
            // set the view in the down and not visible position
            minicard.setY(parent.getHeight());
            minicard.setVisibility(View.VISIBLE);
            // change the size of the layout
            if (!minicardSized && parent.getWidth() > thresholdWidth * BitmapManager.getInstance().getDensity()) {
                LayoutParams params = (LayoutParams) minicard.getLayoutParams();
                params.width = (int) (maxWidth * BitmapManager.getInstance().getDensity());
                minicard.setLayoutParams(params);
            }
        }
    }

    /**
     * Hide the minicard that shows information about the current item
     */
    private void hideMinicard() {
        if (minicard != null && getView() != null) {
            minicard.animate().setListener(null);
            minicard.animate().cancel();
            minicard.animate().y(((View)minicard.getParent()).getHeight()).
                    setStartDelay(0).
                    setDuration(400).
                    setInterpolator(decelerateInterpolator).
                    setListener(minicardHideEndListener).
                    start();
        }
    }

    /**
     * Shows the loading frame
     */
    private void showLoading() {
        if (loadingFrame != null) {
            loadingFrame.setAlpha(0);
            loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.setViewVisibility(loadingView, View.VISIBLE);
            // The listener is cleared so an earlier hide's end callback cannot set the frame to
            // GONE after this fade-in has started.
            loadingFrame.animate().alpha(1).
                    setDuration(500).
                    setListener(null). // clean any listener
                    start();
        }
    }

    /**
     * Hide the loading frame
     */
    private void hideLoading() {
        if (loadingFrame != null) {
            loadingFrame.animate().alpha(0).
                    setDuration(500).
                    setListener(new AnimatorListenerAdapter() {
                        /* (non-Javadoc)
                         * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
                         */
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingFrame.setVisibility(View.GONE);
                            ViewUtils.setViewVisibility(loadingView, View.GONE);
                        }

                    }).start();
        }
    }

    /**
     * Updates the array of items add the reference points
     */
    private void updateItems() {
        // Called from both ready callbacks and from showPanorama, so whichever of the map layer,
        // the panoramic layer and the first panorama arrives last does the work. Until all three
        // exist, and while panoIndex is still -1, this returns without doing anything.
        if (mapReady && panoReady && panoIndex != -1 && guideMap != null) {
            PoiVideoList video = panoramas.get(panoIndex);
            // check if the items are built
            if (!video.isItemsBuilt()) {
                ArrayList<ARItem> list;
                ImageListGL iconLayer = guideMap.getPanoLayer();
                // check the type of define
                if (video.getItemType() != 1) {
                    // build the items from the listed poi ids
                    List<String> ids = video.getPoiIds();
                    list = new ArrayList<ARItem>(ids.size());
                    Poi poi;
                    ARItem item;
                    // initialize the current map items
                    for (String id : ids) {
                        poi = guideMap.getPoi(id);
                        if (poi != null) {
                            item = new ARItem(poi.getLocation(), 1f,
                                    iconLayer.getEntry(poi.getImageKey(6)),
                                    iconLayer.getEntry(poi.getImageKey(7)),
                                    video.getOffset(id), poi);
                            list.add(item);
                        }
                    }
                } else {
                    // get all pois in the map
                    List<Poi> floatingPois = guideMap.getPois((Poi.PoiFilter)null);
                    list = new ArrayList<ARItem>();
                    for (Poi poi : floatingPois) {
                        String id = poi.getId();
                        if (!video.isExcluded(id)) {
                            // create the Item
                            ARItem item = new ARItem(poi.getLocation(), 1f,
                                    iconLayer.getEntry(poi.getImageKey(6)),
                                    iconLayer.getEntry(poi.getImageKey(7)),
                                    video.getOffset(id), poi);
                            list.add(item);
                        }
                    }
                }
                // add the array of items
                video.setItems(list);
            }
            // check if you must select a item
            ARItem itemToSelect = null;
            if (selectedPoiId != null) {
                ArrayList<ARItem> items = video.getItems();
                for (ARItem item : items) {
                    Poi poi = (Poi)item.getTag();
                    if (poi != null && selectedPoiId.equals(poi.getId())) {
                        itemToSelect = item;
                        break;
                    }
                }
            }
            // active the show list button
            boolean show = video.getItems().size() > 0;
            // The show-list button only appears when the current panorama has at least one item.
            ViewUtils.setViewVisibility(showListButton, show ? View.VISIBLE : View.GONE);
            // set visibility of the pending list
            if (listAnimating && activeListFrame != null)
                ViewUtils.setViewVisibility(activeListFrame, show ? View.VISIBLE : View.INVISIBLE);
            // configure the ar view
            if (arView != null) {
                // configure the ar view with the array of items
                arView.setItems(video.getItems());
                // check to select a item
                if (itemToSelect != null) {
                    // Set before selecting, so onItemsFound consumes the flag on the next
                    // selection change. It then skips the move, the list hide and the automatic
                    // audio for a selection restored from saved state. The minicard is placed
                    // without animation below instead.
                    suppressSelection = true;
                    arView.selectItem(itemToSelect);
                    prepareMinicard(selectedItem);
                }
            }
            // avoid many item select if multiples updateItems occur
            selectedPoiId = null;
        }
    }

    /**
     * Stop the current audio
     */
    private void stopAudio() {
        if (mediaPlayer != null) {
            synchronized (this) {
                // The player is stopped, reset and released, then dropped, so each new track
                // builds a fresh player.
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                // reset the stored position for the audio
                audioPosition = -1;
            }
        }
    }

    /* (non-Javadoc)
     * @see BaseFragment#notifyHostFlag(boolean)
     */
    @Override
    protected void notifyHostFlag(boolean enter) {
        if (enter) {
            // re-apply the layout params of the rotated layout (if exist)
            View view = getView();
            if (view != null) {
                View layout = view.findViewById(R.id.rotatedLayout);
                if (layout != null) {
                    ViewGroup.LayoutParams params = layout.getLayoutParams();
                    // Re-applying the same layout params requests a new layout of the rotated
                    // layout when the enter transition ends.
                    layout.setLayoutParams(params);
                }
            }
        }
        super.notifyHostFlag(enter);
    }

    /* (non-Javadoc)
     * @see BaseFragment#shouldInterceptBack()
     */
    @Override
    public boolean shouldInterceptBack() {
        // Back is always intercepted by this fragment.
        return true;
    }

    /* (non-Javadoc)
     * @see BaseFragment#onCreate(android.os.Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see BaseFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jgview_05_pano, container, false);
        return setupView(view, getNavigationItem(), savedInstanceState);
    }

    /* (non-Javadoc)
     * @see BaseFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        stopAudio();
        if (listView != null)
            listView.setAdapter(null);
        listAdapter.clear();
        if (arView != null)
            arView.suspend();
        minicard = null;
        activeListFrame = null;
        if (guideMap != null) {
            // The guide map outlives this view: it is handed back to the host, without this
            // fragment's listener, before the reference is dropped.
            guideMap.removeListener(poiListener);
            callbacks.releaseMapItem(guideMap);
            guideMap = null;
        }
        super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see BaseFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in setupView and showPanorama.
        outState.putInt("pano", panoIndex);
        if (arView != null) {
            outState.putFloat("hAngle", arView.getHorizontalOrientation());
            outState.putFloat("vAngle", arView.getVerticalOrientation());
            outState.putString("selected", selectedItem != null ? ((Poi) selectedItem.getTag()).getId() : "");
            outState.putFloat("zoom", arView.getZoom());
        }
    }

    /* (non-Javadoc)
     * @see BaseFragment#onStart()
     */
    @Override
    public void onStart() {
        // start the animation of the logo
        ViewUtils.startAnimation(logo, getContext(), android.R.anim.fade_in, 500, 500);
        // restore the ar view
        if (arView != null)
            arView.onResume();
        super.onStart();
    }

    /* (non-Javadoc)
     * @see BaseFragment#onStop()
     */
    @Override
    public void onStop() {
        ViewUtils.stopAnimation(logo);
        // Audio does not keep playing once the fragment is stopped.
        stopAudio();
        // back to normal state
        if (arView != null)
            arView.onPause();
        super.onStop();
    }

}
