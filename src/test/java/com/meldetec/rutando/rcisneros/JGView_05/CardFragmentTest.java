/*
 * Robolectric tests that open the sample guide from the app's start, open the card of POI p1
 * through its minicard, and check what the card's views show and do: title, HTML text, image
 * thumbnails, the gallery launch, the audio player, directions and the links in the text. openCard
 * runs before each test and fills the shared fields: the activity, the card's root view, and the
 * MediaPlayer the card creates while it loads. Each test then finds child views by id, clicks or
 * drives them, and reads results through Robolectric shadows, such as the activity's next started
 * intent or the player's state.
 */
package com.meldetec.rutando.rcisneros.JGView_05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.rutando.rcisneros.AppStart;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;
import com.meldetec.rutando.rcisneros.JGGalleryActivity;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The card of the sample guide's museum (p1), opened from its minicard on the guide map, from
 * the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CardFragmentTest {

    @Rule
    public final AppStart app = new AppStart();
    private JGMainActivity activity;
    private View card;
    /**
     * The card's audio player, recorded by the create listener set in openCard; it stays null if
     * the card creates no MediaPlayer.
     */
    private MediaPlayer player;

    @Before
    public void openCard() throws Exception {
        // The listener has to be set before the card opens so that the player created while
        // loading is caught; the lambda's own player parameter hides the field, hence this.player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.player = player);
        activity = app.openGuide();
        // Opens POI p1 from its minicard and returns the fragment found under the CardFragment
        // tag, or null, which the assert turns into a setup failure.
        Fragment fragment = AppStart.openFromMinicard(activity, "p1", "CardFragment");
        assertNotNull(fragment);
        card = fragment.getView();
    }

    @Test
    public void cardShowsTitleTextsAndImages() throws Exception {
        assertEquals("Water Museum", ((TextView) card.findViewById(R.id.bannerTitle)).getText().toString());
        // The text reaches the WebView through loadDataWithBaseURL, so the shadow's last such call
        // holds the HTML to search.
        String html = shadowOf((WebView) card.findViewById(R.id.htmlView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Antiguo molino harinero"));
        ViewGroup thumbnails = card.findViewById(R.id.imageSelector);
        assertEquals(2, thumbnails.getChildCount());
        assertEquals("Mill room", ((TextView) card.findViewById(R.id.imageTitle)).getText().toString());
        // A BitmapDrawable in the second thumbnail shows that its image was decoded into the
        // button.
        assertTrue(((SelectionButton) thumbnails.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void thumbnailSelectsItsImageAndTheGalleryOpensAtIt() {
        ViewGroup thumbnails = card.findViewById(R.id.imageSelector);
        // The first click on an unselected thumbnail only selects it: the title changes, the
        // selection moves and no activity is started.
        thumbnails.getChildAt(1).performClick();
        assertEquals("Mill canal", ((TextView) card.findViewById(R.id.imageTitle)).getText().toString());
        assertTrue(thumbnails.getChildAt(1).isSelected());
        assertFalse(thumbnails.getChildAt(0).isSelected());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the selected image opens the gallery
        thumbnails.getChildAt(1).performClick();
        // getNextStartedActivity removes the intent it returns, so the earlier null shows that the
        // first click started nothing and this intent comes from the second click.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(JGGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The default index is that of the clicked thumbnail, 1, so the gallery opens at Mill
        // canal; -1 would mean the extra is missing.
        assertEquals(1, gallery.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", -1));
        Parcelable[] images = gallery.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
        assertEquals(2, images.length);
        assertEquals("Mill canal", ((ImageItem) images[1]).getTitle());
        assertEquals(203, ((ImageItem) images[1]).getId());
    }

    @Test
    public void audioPlayerPlaysPausesAndSeeksThePoisAudio() {
        // the guide's audio is on, so the card's audio (sent as a blob) starts once prepared
        assertEquals(View.VISIBLE, card.findViewById(R.id.audioPlayer).getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        View playPause = card.findViewById(R.id.btnPlayPause);
        // The play/pause button is selected while playing, so it is set in the STARTED state and
        // cleared by the pause click.
        assertTrue(playPause.isSelected());

        playPause.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertFalse(playPause.isSelected());

        // dragging the bar to 12 s plays from there
        SeekBar bar = card.findViewById(R.id.progressBar);
        // The bar's range is the audio length in milliseconds: 30000 for 30 s, so progress 12000
        // stands for 12 s.
        assertEquals(30000, bar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // The change listener is called by hand around setProgress to reproduce a drag. Idling the
        // main looper afterwards runs any work it posted before the position and the STARTED state
        // are checked.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(12000);
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12000, player.getCurrentPosition());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // The label shows whole seconds of position and length: 12000 of 30000 ms reads "12 / 30
        // s".
        assertEquals("12 / 30 s", ((TextView) card.findViewById(R.id.audioProgressName)).getText().toString());
    }

    @Test
    public void directionsOpenAMapsUrlWithThePoisCoordinates() {
        card.findViewById(R.id.btnDirections).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The coordinates go into the daddr parameter with six decimals each.
        assertTrue(maps.getDataString(), maps.getDataString().contains("daddr=42.209000,-4.857200"));
    }

    @Test
    public void linksOfTheTextDialAPhoneOrOpenAWebPage() {
        WebView text = card.findViewById(R.id.htmlView);
        WebViewClient client = shadowOf(text).getWebViewClient();
        // True means the card's client handles the link itself rather than letting the WebView
        // load it; the showphone scheme becomes a dial intent with a tel: URI for the same number.
        assertTrue(client.shouldOverrideUrlLoading(text, "showphone://983000000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:983000000", dial.getDataString());

        // An http link is handled the same way, by starting a VIEW intent for the unchanged URL.
        assertTrue(client.shouldOverrideUrlLoading(text, "http://example.org/molino"));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/molino", web.getDataString());
    }
}
