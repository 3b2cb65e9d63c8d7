package com.meldetec.rutando.rcisneros.JGView_05;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.geo.GeoPoint;
import com.meldetec.rutando.rcisneros.Global.JGUrl;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;
import com.meldetec.rutando.rcisneros.JGMainActivity.NavigationItem;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.poi.card.PoiCard;
import com.meldetec.rutando.rcisneros.poi.card.PoiImageCard;
import com.meldetec.rutando.rcisneros.poi.card.PoiMetadataCard;

import java.io.File;
import java.util.ArrayList;

/**
 * Card of a POI (the card id travels as the navigation item's package name): title and icon, the
 * images as SelectionButton thumbnails (the selected one opens the gallery), location with
 * directions, panoramas, audio and the HTML of its metadata, whose links open through the host.
 */
public class CardFragment extends BaseFragment {

    private NavigationItem navItem;
    private GuideMap guideMap;
    private PoiCard poiCard;
    private ArrayList<SelectionButton> imageButtons;
    private int selectedImage;
    private TextView imageTitle;
    private TextView imageAuthor;
    private JGAudioPlayer audioPlayer;
    private boolean audioSuspended;

    /**
     * Creates a new instance of the fragment
     * @return Fragment initialized
     */
    public static CardFragment newInstance() {
        return new CardFragment();
    }

    /* (non-Javadoc)
     * @see BaseFragment#getNavigationKey()
     */
    @Override
    protected String getNavigationKey() {
        return "CardFragment";
    }

    /**
     * A thumbnail selects its image; the selected one opens the gallery at it
     */
    private final OnClickListener imageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = imageButtons.indexOf(v);
            if (index == selectedImage)
                showGallery();
            else
                selectImage(index);
        }
    };

    /**
     * Directions to the POI from the user's location
     */
    private final OnClickListener directionsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            GeoPoint location = poiCard.getLocation();
            callbacks.showMapPoint(location.longitude, location.latitude, poiCard.getTitle());
        }
    };

    /**
     * Opens the panoramas of the card
     */
    private final OnClickListener panoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            callbacks.openExternalItem(
                    poiCard.getPoiId(), 1,
                    navItem.getGuideId(),
                    navItem.getProgramIndex(),
                    navItem.getMapId(),
                    navItem.getProgramName(),
                    navItem.getCardName(),
                    navItem.getCardTag());
        }
    };

    /**
     * Links of the card's HTML (web pages, phone numbers, other cards) open through the host
     */
    private final WebViewClient linkClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            navigateTo(new JGUrl(url));
            return true;
        }
    };

    /**
     * Configures the view for the fragment
     * @param view Root view for the fragment
     * @param item Menu item used for navigation
     * @param restoreData Bundle with data saved on destroy (may be null)
     * @return View configured
     */
    private View setupView(View view, NavigationItem item, Bundle restoreData) {
        // update the host status
        notifyHostPosition(3);

        navItem = item;
        imageButtons = new ArrayList<SelectionButton>();
        audioSuspended = false;
        if (view != null && navItem != null) {
            guideMap = callbacks.getMapItem(navItem.getGuideId());
            poiCard = new PoiCard(view.getContext(), navItem.getGuideId(), navItem.getPackageName(), guideMap.getLanguageFilter());
            // saved state takes precedence over the navigation extras
            Bundle bundle = restoreData != null ? restoreData : navItem.getExtras();
            // top bar: the POI and the guide it belongs to
            ViewUtils.setTextValue((TextView) view.findViewById(R.id.bannerTitle), poiCard.getTitle());
            ViewUtils.setTextValue((TextView) view.findViewById(R.id.bannerSubTitle), navItem.getCardName());
            ((ImageView) view.findViewById(R.id.icnPoi)).setImageDrawable(poiCard.getIcon());
            // images
            imageTitle = (TextView) view.findViewById(R.id.imageTitle);
            imageAuthor = (TextView) view.findViewById(R.id.imageAuthor);
            if (poiCard.getImageCount() > 0) {
                Resources res = getResources();
                LinearLayout selector = (LinearLayout) view.findViewById(R.id.imageSelector);
                String selectedId = bundle != null ? bundle.getString("image") : null;
                selectedImage = 0;
                for (PoiImageCard image : poiCard.getImages()) {
                    SelectionButton button = new SelectionButton(view.getContext());
                    button.setOnClickListener(imageClickListener);
                    button.setItem(image);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            res.getDimensionPixelSize(R.dimen.view_05_card_thumbnail_width), ViewGroup.LayoutParams.MATCH_PARENT);
                    params.rightMargin = res.getDimensionPixelSize(R.dimen.view_05_card_thumbnail_margin);
                    selector.addView(button, params);
                    if (image.matchesId(selectedId))
                        selectedImage = imageButtons.size();
                    imageButtons.add(button);
                }
                selectImage(selectedImage);
            } else {
                ViewUtils.setViewVisibility(view.findViewById(R.id.imageFrame), View.GONE);
            }
            // location
            if (poiCard.getLocation() != null) {
                ViewUtils.setTextValue((TextView) view.findViewById(R.id.geoLabel), poiCard.getLocationText());
                ViewUtils.setClickListener(view.findViewById(R.id.btnDirections), directionsClickListener);
            } else {
                ViewUtils.setViewVisibility(view.findViewById(R.id.locationFrame), View.GONE);
            }
            // panoramas
            if (poiCard.hasPanorama())
                ViewUtils.setClickListener(view.findViewById(R.id.btnPano), panoClickListener);
            else
                ViewUtils.setViewVisibility(view.findViewById(R.id.btnPano), View.GONE);
            // audio, started at once while the guide's audio is on
            audioPlayer = (JGAudioPlayer) view.findViewById(R.id.audioPlayer);
            File audioFile = poiCard.getAudioFile();
            if (audioFile != null)
                audioPlayer.loadAudioFile(audioFile, navItem.isAudioEnabled());
            else
                ViewUtils.setViewVisibility(audioPlayer, View.GONE);
            // texts
            PoiMetadataCard metadata = poiCard.getMetadata();
            loadHtml((WebView) view.findViewById(R.id.headView), metadata != null ? metadata.getHead() : null);
            loadHtml((WebView) view.findViewById(R.id.htmlView), metadata != null ? metadata.getHtml() : null);
        }
        return view;
    }

    private void loadHtml(WebView webView, String html) {
        ViewUtils.setWebBackground(webView, getContext(), R.color.view_05_background);
        webView.setWebViewClient(linkClient);
        ViewUtils.loadHtml(webView, html);
    }

    /**
     * Marks the thumbnail of an image and shows its title and author
     * @param index Index of the image
     */
    private void selectImage(int index) {
        selectedImage = index;
        for (int i = 0; i < imageButtons.size(); i++) {
            // the other thumbnails are dimmed
            imageButtons.get(i).setSelected(i == index);
            imageButtons.get(i).setAlpha(i == index ? 1f : 0.5f);
        }
        PoiImageCard image = poiCard.getImages().get(index);
        ViewUtils.setTextValue(imageTitle, image.getTitle());
        ViewUtils.setTextValue(imageAuthor, image.getAuthor());
    }

    /**
     * Opens the full screen gallery with the card's images at the selected one
     */
    private void showGallery() {
        ArrayList<PoiImageCard> images = poiCard.getImages();
        ImageItem[] items = new ImageItem[images.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = images.get(i).getImageItem();
        callbacks.showGallery(items, poiCard.getDatabase(), selectedImage);
    }

    /* (non-Javadoc)
     * @see BaseFragment#shouldInterceptBack()
     */
    @Override
    public boolean shouldInterceptBack() {
        // the selected image is kept in the navigation item when another screen opens over this
        return true;
    }

    /* (non-Javadoc)
     * @see BaseFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jgview_05_card, container, false);
        return setupView(view, getNavigationItem(), savedInstanceState);
    }

    /* (non-Javadoc)
     * @see BaseFragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // the audio goes on where it was suspended
        if (audioSuspended) {
            audioSuspended = false;
            audioPlayer.resume();
        }
    }

    /* (non-Javadoc)
     * @see BaseFragment#onStop()
     */
    @Override
    public void onStop() {
        if (audioPlayer != null) {
            audioPlayer.suspend();
            audioSuspended = true;
        }
        super.onStop();
    }

    /* (non-Javadoc)
     * @see BaseFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        if (audioPlayer != null)
            audioPlayer.release();
        audioPlayer = null;
        for (SelectionButton button : imageButtons)
            button.setItem(null);
        if (guideMap != null) {
            // The guide map is handed back to the host before the reference is dropped.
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
        super.onSaveInstanceState(outState);
        if (imageButtons != null && imageButtons.size() > 0)
            outState.putString("image", poiCard.getImages().get(selectedImage).getId());
    }
}
