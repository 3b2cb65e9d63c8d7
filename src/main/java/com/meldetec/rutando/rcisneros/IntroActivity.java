/*
 * Runs a landscape start screen that shows a swipeable gallery of news items, can play an intro
 * sound, and in single-guide mode downloads or updates the first route before letting the user go
 * on to JGMainActivity. The ProjectManager singleton reports server, gallery, progress and redeem
 * events through mapListener, and the route reports its download states and steps through
 * downloadListener. Both listeners drive a set of shared flags (updating, busy, pendingStart,
 * cancelled, postponeStart) and the visibility of the status frame. Opening the main activity,
 * whether from a button, a link, a view intent or turning the device, only works while that frame
 * is visible. loadItems runs once the server state reaches 3, and it relies on guideEnabled having
 * been set in onCreate.
 */
package com.meldetec.rutando.rcisneros;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListener;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.rcisneros.Global.JGUrl;
import com.meldetec.rutando.rcisneros.Global.JGUrlLink;
import com.meldetec.rutando.rcisneros.Global.UrlIds;
import com.meldetec.rutando.rcisneros.JGIntro.BackgroundLinkView;
import com.meldetec.rutando.rcisneros.JGIntro.ItemAdapter;
import com.meldetec.rutando.rcisneros.JGIntro.LinkListener;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;
import com.meldetec.rutando.rcisneros.news.cache.NewsCache;
import com.meldetec.rutando.rcisneros.background.BackgroundListener;
import com.meldetec.rutando.rcisneros.background.BackgroundNews;
import com.meldetec.rutando.rcisneros.level.model.Navigator;
import com.meldetec.rutando.rcisneros.content.guide.download.DownloadItemAdapter;
import com.meldetec.rutando.rcisneros.map.guide.DownloadItemListener;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.stylable.SKHelpActivity;

import java.util.Set;

@SuppressLint({"Registered"})
public class IntroActivity extends Activity {
    protected View alphaView;
    protected Drawable defaultDrawable;
    protected View infoView;
    protected TextView leftTitle;
    protected TextView rightTitle;
    protected TextView titleView;
    protected View imageView;
    private BackgroundLinkView linkView;
    private JGUrl defaultUrl;
    protected ImageButton previousButton;
    protected ImageButton nextButton;
    protected ImageButton audioButton;
    private boolean resumed;
    protected View statusFrame;
    protected Button actionButton;
    protected TextView statusText;
    // Boxed flag that onCreate sets to false before anything reads it; it stays true while paused,
    // because onPause only releases the player, so onResume can restart playback.
    private Boolean audioPlaying;
    private MediaPlayer introPlayer;
    // Playback position in milliseconds, stored when the player is released and used as the seek
    // target on the next start; a restored bundle without the key gives -1, which stops autoplay
    // in onCreate.
    private int introPosition;
    // True after the route reported state 5. It selects the "updating" strings and decides whether
    // the cancel button (actionButton) is shown.
    private boolean updating;
    // Last route state handled by downloadListener; resetting it to -1 makes the next delivered
    // state count as new, unless that state is itself -1.
    private int downloadState;
    private RouteCache guideItem;
    private Navigator programItem;
    // Set when a download is scheduled and cleared when state 4 arrives or stopDownload cancels,
    // so the downloading frame is faded out only for a start this screen made.
    private boolean pendingStart;
    // Seeded from ProjectManager.isConnected in onCreate and updated by onVisibilityChanged;
    // updates start automatically only while it is true, and a pending update is stopped when it
    // turns false.
    private boolean busy;
    private Boolean audioEnabled;
    // Set when the user confirms the cancel dialog; while true, state 5 shows the frame instead of
    // rescheduling the update.
    private boolean cancelled;
    // Set after a download step of -1; the next scheduleDownload then waits 2000 ms before
    // starting.
    private boolean postponeStart;
    // Set when leaving for the main activity and saved in the bundle, so onResume can resume the
    // route download on return if no sync was started.
    private boolean restoreUpdate;
    // Starts at -100 in onCreate, so the first server index reported always counts as a change.
    private int serverState;
    // The server frame currently faded in, or null; onServerStateChanged fades it out before
    // fading in a different one.
    private View currentFrame;
    protected ProgressBar progressBar;
    protected TextView footerLabel;
    protected Boolean guideEnabled;
    protected Boolean programEnabled;
    protected boolean horizontalSwipe;
    // Mirrors whether statusFrame is VISIBLE; openMainActivity and handlePendingUrl do nothing
    // while it is false.
    private boolean frameVisible;
    // URL taken from a view intent on a fresh start; it is held until the status frame becomes
    // visible and then consumed once.
    private JGUrl pendingUrl;
    // True when the gallery adapter must be rebuilt on the next news state of 1 or 2.
    private boolean galleryPending;
    // Format with one integer placeholder for the percentage; it stays null until the first
    // download step of 3 or 5, and until then percentage text is not written.
    private String statusFormat;
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    // Base distance for title slides, set in initViews to 1.25 times the screen width in pixels.
    private float slideDistance;
    private OrientationEventListener orientationListener = null;
    // Records that the device was turned away from the entry orientation; the orientation listener
    // only opens the main activity once this is true.
    private boolean orientationChanged;

    // Drops links that cannot be resolved, unless they may still be shown outside single-guide mode
    private JGUrlLink filterLink(JGUrlLink link) {
        // A valid link is always returned. An invalid one survives only when guideEnabled is false
        // and the link reports isGuideOnly. The ids used for the check come from urlIds.
        return (!link.valid(this.urlIds, true) && (this.guideEnabled.booleanValue() || !link.isGuideOnly())) ? null : link;
    }

    private int programId = 0;
    private int packageId = 0;
    // Id source passed to link validation; the guide id is read from guideItem at each call, so it
    // follows loadItems and is 0 when no route is held.
    private UrlIds urlIds = new UrlIds() {
        @Override
        public int getProgramId() {
            return IntroActivity.this.programId;
        }

        @Override
        public int getPackageId() {
            return IntroActivity.this.packageId;
        }

        @Override
        public int getGuideId() {
            return (IntroActivity.this.guideItem != null ? ((Integer)IntroActivity.this.guideItem.getId()).intValue() : 0);
        }
    };

    // Takes a fraction from onScaleChanged and shows it only outside single-guide mode. For 0.374
    // the text gets Math.round(37.4) = 37 and the bar shows 374 of 1000. The text is skipped while
    // statusFormat is null.
    private void updateFractionProgress(float deltaOffset) {
        if (!this.guideEnabled.booleanValue())
        {
            int percentage;
            if (this.statusFormat != null)
            {
                percentage = Math.round(100.0f * deltaOffset);
                ViewUtils.setTextValue(this.statusText, String.format(this.statusFormat, Integer.valueOf(percentage)));
            }
            if (this.progressBar != null)
            {
                this.progressBar.setMax(1000);
                this.progressBar.setProgress(Math.round(1000.0f * deltaOffset));
            }
        }
    }

    // The percentage is truncated by the int cast: 1 of 3 gives 33.33, shown as 33, and 250 of
    // 1000 gives 25. A total of 0 gives 0% and a bar maximum of 0 rather than a division by zero.
    private void updateProgress(int current, int total) {
        int percentage = (int)((total > 0) ? (100.0f * ((float)current / total)) : 0.0f);
        if (this.statusFormat != null)
            ViewUtils.setTextValue(this.statusText, String.format(this.statusFormat, Integer.valueOf(percentage)));
        if (this.progressBar != null) {
            this.progressBar.setMax(total);
            this.progressBar.setProgress(current);
        }
    }

    // Negative positions move the view linearly at twice slideDistance per unit, so -0.5 moves it
    // by -slideDistance. Positive positions go through the decelerate curve and are scaled by 1.2,
    // so 1.0 ends at 1.2 times slideDistance.
    private void slideView(View view, float position) {
        if (position < 0.0f) {
            view.setTranslationX(2.0f * position * this.slideDistance);
        } else {
            view.setTranslationX(this.interpolator.getInterpolation(position) * this.slideDistance * 1.2f);
        }
    }

    // Any running animation is cancelled before starting. The view is visible from the start, and
    // its alpha goes from 0 to 1 over the duration when animated, or is set to 1 at once
    // otherwise.
    private void fadeIn(final View view, boolean animated, long duration) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.animate().cancel();
            if (animated) {
                view.setAlpha(0.0f);
                view.animate().setDuration(duration).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                view.setAlpha(1.0f);
            }
        }
    }

    // The link is filtered before binding, so the view may get null even for a non-null link; the
    // two drawables are passed through as given.
    private void setBackgroundLink(JGUrlLink link, Drawable image, Drawable image2) {
        if (this.linkView != null)
            this.linkView.bind(link != null ? filterLink(link) : null, image, image2);
    }

    // Called with null before centerItem changes and with itemListener after, so only the centred
    // item drives the link view.
    private void setItemListener(BackgroundListener listener) {
        if (centerItem != null)
            centerItem.load(listener);
    }

    // The cancel button and update title appear only when updating. The downloading frame fades in
    // over 400 ms, and then the route is queued with ProjectManager, which reports back through
    // downloadListener.
    private void startDownload(RouteCache guideItem) {
        ViewUtils.setViewVisibility((View) this.actionButton, this.updating ? View.VISIBLE : View.GONE);
        ViewUtils.setTextValue(this.statusText, getResources().getString(this.updating ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
        fadeIn(findViewById(R.id.downloadingFrame), true, 400);
        com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().enqueueDownload(guideItem);
    }

    // Progress uses byte counts, so the bar maximum becomes the download's total size; a null
    // download leaves the display unchanged.
    private void updateDownloadProgress(com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload currentDownload) {
        if (currentDownload != null)
            updateProgress(currentDownload.getProgressBytes(), currentDownload.getTotalSize());
    }

    // Clears both button images while binding only the filtered link; setCenterItem calls it with
    // null until the new centre item reports onLoaded.
    private void setLink(JGUrlLink link) {
        this.linkView.bind(link != null ? filterLink(link) : null, null, null);
    }

    // Enabling the gallery also shows both navigation buttons, and disabling hides them; later
    // scrolls reset each button from whether a neighbour exists.
    private void setGalleryEnabled(boolean enabled) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.setEnabled(enabled);
        int visibility = (enabled ? View.VISIBLE : View.GONE);
        ViewUtils.setViewVisibility(this.previousButton, visibility);
        ViewUtils.setViewVisibility(this.nextButton, visibility);
    }

    // Called on every scroll, so each arrow is visible only while a neighbour exists on that side.
    private void setNavButtons(boolean previous, boolean next) {
        int visibility = (previous ? View.VISIBLE : View.GONE);
        ViewUtils.setViewVisibility(this.previousButton, visibility);
        visibility = (next ? View.VISIBLE : View.GONE);
        ViewUtils.setViewVisibility(this.nextButton, visibility);
    }

    private void onStartupHook() {
    }

    // Repeated indexes are ignored. A new one first hides the status frame. States 0, 1 and 4 stop
    // there. States -2 and 2 pick a frame to fade in over 400 ms. Any other state fades out the
    // current frame and leaves none. State 3 then loads the items.
    private void onServerStateChanged(int state) {
        if (this.serverState != state) {
            setFrameState(4);
            View finalFrame = null;
            this.serverState = state;
            switch (this.serverState) {
                case -2: {
                    finalFrame = findViewById(R.id.serverUnavailableFrame);
                    break;
                }
                case 2: {
                    finalFrame = findViewById(R.id.downloadingFrame);
                    break;
                }
                case 0:
                case 1:
                case 4: {
                    return;
                }
            }

            if (this.currentFrame != finalFrame) {
                fadeOut(this.currentFrame, true, 400);
                fadeIn(finalFrame, true, 400);
                this.currentFrame = finalFrame;
            }
            if (state == 3) {
                loadItems();
            }
        }
    }

    // When animated, the view fades to alpha 0 and is set GONE at the end. Otherwise it becomes
    // GONE at once with its alpha untouched, which is why fadeIn sets alpha to 1 in both branches.
    private void fadeOut(final View view, boolean animated, long duration) {
        if (view != null) {
            view.animate().cancel();
            if (animated) {
                view.animate().setDuration(duration).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
            } else
                view.setVisibility(View.GONE);
        }
    }

    // Clears cancelled and marks a start as pending before starting. After a failed step
    // (postponeStart), the start runs 2000 ms later on the handler, which onDestroy clears.
    private void scheduleDownload(final RouteCache route) {
        this.cancelled = false;
        this.pendingStart = true;
        if (this.postponeStart)
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    IntroActivity.this.startDownload(route);
                }
            }, 2000);
        else
            startDownload(route);
    }

    // States 1 and 2 fill the gallery with the active news items only when a rebuild is pending,
    // then clear the pending flag. State 3 disables the gallery and marks it pending. Other values
    // are ignored. onCreate sets the flag so the first 1 or 2 builds the adapter.
    private void onGalleryState(int state) {
        switch (state)
        {
            case 1:
            case 2: {
                if (this.galleryPending) {
                    JGGalleryView gallery = findViewById(R.id.backgroundGallery);
                    gallery.setAdapter(new ItemAdapter(com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().getNewsStore().getActiveItems(), getApplicationContext()));
                    setGalleryEnabled(true);
                }
                this.galleryPending = false;
                break;
            }
            case 3: {
                setGalleryEnabled(false);
                this.galleryPending = true;
                break;
            }
        }
    }

    // Routes in state 4 and null are skipped. Otherwise it clears the cancel and postpone flags
    // and replays the route's current state through downloadListener, so a state 3 or 5 schedules
    // an immediate start.
    private void resumeDownload(RouteCache item) {
        if (item != null && item.getState() != 4) {
            this.cancelled = false;
            this.postponeStart = false;
            this.downloadState = -1;
            this.downloadListener.onStateChanged(item, item.getState(), 0);
        }
    }

    // Runs only with a URL waiting and the frame visible. Type 9 redeems the host and path as a
    // code if ProjectManager exists, type -1 is dropped, and any other type opens the main
    // activity. The URL is cleared in all three cases.
    private void handlePendingUrl() {
        if (this.pendingUrl != null && this.frameVisible) {
            if (this.pendingUrl.getType() == 9) {
                if (com.meldetec.rutando.rcisneros.cache.ProjectManager.isInstanceCreated())
                    com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().redeemCode(this.pendingUrl.getHostAndPath());
            } else if (this.pendingUrl.getType() != -1)
                openMainActivity(this.pendingUrl);
            this.pendingUrl = null;
        }
    }

    // Must run before anything looks up views, since it sets the layout. It starts the audio
    // button unselected and wires the link view and gallery listeners.
    protected void initViews() {
        setContentView(R.layout.activity_skintro);
        this.audioButton = findViewById(R.id.btnAudio);
        ViewUtils.setSelectedState(this.audioButton, false);
        // A 1080-pixel-wide screen gives a slide distance of 1350.
        this.slideDistance = 1.25f * (float)this.getApplicationContext().getResources().getDisplayMetrics().widthPixels;

        this.linkView = findViewById(R.id.backgroundLinkView);

        if (this.linkView != null)
            this.linkView.setListener(this.linkClickListener);
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        gallery.setGalleryListener(galleryListener);
        gallery.setChangeThreshold(0.0f);
    }

    // Takes a View visibility constant, so onServerStateChanged's 4 is INVISIBLE. Each call
    // retries the pending URL, which is why a view intent is acted on once the frame first becomes
    // visible.
    protected void setFrameState(int visibility) {
        ViewUtils.setViewVisibility(this.statusFrame, visibility);
        this.frameVisible = (visibility == View.VISIBLE);
        handlePendingUrl();
    }

    // Cancels only while the cancel button is visible, which startDownload and the download steps
    // allow only when updating, so a first download is not cancelled here.
    private void stopDownload() {
        if (com.meldetec.rutando.rcisneros.cache.ProjectManager.isInstanceCreated() && this.actionButton.getVisibility() == View.VISIBLE) {
            com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().cancelDownload(guideItem);
            this.pendingStart = false;
        }
    }

    // currentItem is whichever of centerItem and targetItem is past halfway.
    private BackgroundNews centerItem = null;
    private BackgroundNews currentItem = null;
    private BackgroundNews targetItem = null;

    // Rebinds the link view from the centre item, with its pressed and normal button images.
    private void refreshCurrentItem() {
        if (this.centerItem != null)
            setBackgroundLink(this.centerItem.getLink(), this.centerItem.getButtonOnImage(),
                    this.centerItem.getButtonImage());
    }

    // The listener is removed before the route is released, so no state change reaches this screen
    // afterwards; both references are nulled so loadItems can safely run again.
    private void releaseItems() {
        if (this.guideItem != null) {
            this.guideItem.removeListener(this.downloadListener);
            this.guideItem.release();
            this.guideItem = null;
        }
        if (this.programItem != null) {
            this.programItem.release();
            this.programItem = null;
        }
    }

    private void loadItems() {
        JGUrl link = null;
        com.meldetec.rutando.rcisneros.cache.ProjectManager mapManager = com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance();
        if (mapManager != null)
        {
            this.releaseItems();
            this.programEnabled = (mapManager.getProjectStore().getProgramCount() == 1);
            this.guideItem = this.guideEnabled.booleanValue() ? mapManager.getProjectStore().getRouteAt(0) : null;
            this.programItem = this.programEnabled.booleanValue() ? mapManager.getProjectStore().getProgramAt(0) : null;
            this.downloadState = -1;
            this.updating = false;
            this.postponeStart = false;
            this.cancelled = false;
            if (this.guideItem != null)
            {
                this.guideItem.addListener(this.downloadListener);
                this.downloadListener.onStateChanged(this.guideItem, this.guideItem.getState(), 0);
                link = new JGUrl("showGuide://" + String.valueOf(this.guideItem.getId()));
                refreshGalleryAdapter();
            }
            else
            {
                setFrameState(View.VISIBLE);
                if (this.programEnabled.booleanValue())
                    link = new JGUrl("showProgram://" + String.valueOf(this.programItem.getId()));
            }
            this.defaultUrl = link;
        }
    }

    // Releases the items held by the current adapter, if any, and then rebinds the link view to
    // the centre item.
    private void refreshGalleryAdapter() {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null)
        {
            ItemAdapter adapter = (ItemAdapter)gallery.getAdapter();
            if (adapter != null)
                adapter.releaseItems();
            this.refreshCurrentItem();
        }
    }

    // Starts playback only when it is not already marked as playing, so repeated calls do not
    // restart or seek the sound.
    private void ensureAudioPlaying() {
        if (!this.audioPlaying) {
            this.audioPlaying = true;
            playIntroAudio();
        }
    }

    // Creates the player on first use; when the sound finishes, stopIntroAudio releases it and
    // rewinds the position to 0. Each start seeks to introPosition, so a resume continues where
    // onPause stopped.
    private void playIntroAudio() {
        if (introPlayer == null) {
            introPlayer = MediaPlayer.create(getApplicationContext(), R.raw.intro);
            introPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    IntroActivity.this.stopIntroAudio();
                }
            });
        }
        ViewUtils.setSelectedState(this.audioButton, true);
        introPlayer.seekTo(introPosition);
        introPlayer.start();
    }

    // Only acts while marked playing; the release step stores the position, which is then reset to
    // 0 so the next play starts from the beginning.
    private void stopIntroAudio() {
        if (this.audioPlaying) {
            this.audioPlaying = false;
            releaseIntroAudio();
            this.introPosition = 0;
        }
    }

    // Saves the current position before stopping and freeing the player, or resets it to 0 when
    // none exists. It also unselects the audio button and drops the player so the next play
    // creates a new one.
    private void releaseIntroAudio() {
        if (introPlayer != null) {
            this.introPosition = introPlayer.getCurrentPosition();
            introPlayer.stop();
            introPlayer.reset();
            introPlayer.release();
        }
        else
            this.introPosition = 0;
        ViewUtils.setSelectedState(this.audioButton, false);
        introPlayer = null;
    }

    // Works only while the status frame is visible. It sets restoreUpdate so onResume can resume
    // the route download on return, and disables orientation tracking until the window regains
    // focus. The URL goes in a bundle under the showItem key.
    public void openMainActivity(JGUrl u) {
        if (this.frameVisible) {
            orientationChanged = false;
            restoreUpdate = true;
            if (orientationListener != null)
                orientationListener.disable();
            Intent intent = new Intent(this, JGMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", u);
            startActivity(intent.putExtra("bundle", bundle));
        }
    }

    // Opens the dialer with the number filled in rather than calling it; a failure to start the
    // dialer is only logged.
    public void dialPhone(String phone) {
        try
        {
            this.startActivity((new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        catch (Exception ex)
        {
            Log.e("RCisneros", "Can't open dial for " + phone);
        }
    }

    // Returns false when starting the view intent throws, for example when no app can handle the
    // URI.
    public boolean openUri(Uri uri)
    {
        try
        {
            startActivity((new Intent(Intent.ACTION_VIEW, uri)));
        }
        catch (Exception e)
        {
            return false;
        }
        return true;


    }

    // Created with the constructing thread's looper; it only runs the delayed download start, and
    // onDestroy removes all its pending callbacks.
    private Handler handler = new Handler();

    @Override
    public void onBackPressed() {
        JGTextManager.getInstance().showAlert("main_alert_close_app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                IntroActivity.super.onBackPressed();
            }
        }, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resumed = true;
        this.horizontalSwipe = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        initViews();
        SharedPreferences prefs = AppConfig.getPreferences();
        this.audioEnabled = prefs.getBoolean("audioIntroEnabled", true);
        this.guideEnabled = AppConfig.singleGuide;
        this.serverState = -100;
        if (savedInstanceState == null) {
            this.introPosition = 0;
            this.restoreUpdate = false;
        }
        else {
            this.introPosition = savedInstanceState.getInt("introPosition", -1);
            this.restoreUpdate = savedInstanceState.getBoolean("restoreUpdate", false);
        }
        this.audioPlaying = false;
        // Autoplay runs only when the preference allows it and the position is not -1; with no
        // saved state the position is 0.
        if (this.introPosition >= 0 && this.audioEnabled)
            ensureAudioPlaying();
        if (com.meldetec.rutando.rcisneros.cache.ProjectManager.isInstanceCreated()) {
            this.galleryPending = true;
            this.busy = com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().isConnected();
            com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().addListener(this.mapListener);
            onGalleryState(com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().getNewsState());
        }
        onStartupHook();
        // The first reading is rounded to the nearest quarter: 100 gives 145 / 90 = 1, and 350
        // gives 395 / 90 = 4, which wraps to 0. After that, only readings under 20 or over 340, 71
        // to 109, 161 to 199, or 251 to 289 select quarters 0 to 3. Readings between those bands
        // are ignored, so small wobbles near a boundary do not switch.
        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            private int lastOrientation = -1;

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != -1) {
                    int newOrientation;
                    int generatedValues = orientation;
                    // Snap the angle to a quarter turn; once one is known, only clear zones around each quarter switch it
                    if (this.lastOrientation == -1) {
                        newOrientation = (generatedValues + 45) / 90;
                        newOrientation %= 4;
                    } else {
                        if (generatedValues < 20 || generatedValues > 340) {
                            generatedValues = 0;
                        } else if (generatedValues > 70 && generatedValues < 110) {
                            generatedValues = 1;
                        } else if (generatedValues > 160 && generatedValues < 200) {
                            generatedValues = 2;
                        } else if (generatedValues <= 250 || generatedValues >= 290) {
                            return;
                        } else {
                            generatedValues = 3;
                        }
                        newOrientation = generatedValues;
                    }
                    if (newOrientation != this.lastOrientation) {
                        boolean currentlyNaturalOrientation;
                        this.lastOrientation = newOrientation;
                        currentlyNaturalOrientation = BitmapManager.getInstance().isNaturalOrientation(getApplicationContext());
                        // Returning to quarter 0 on a natural-orientation device, or quarter 1
                        // otherwise, opens the main activity through onPressEnter, but only after
                        // an earlier turn to another quarter set orientationChanged.
                        if ((currentlyNaturalOrientation && this.lastOrientation == 0) || (!currentlyNaturalOrientation && this.lastOrientation == 1)) {
                            if (IntroActivity.this.orientationChanged)
                                IntroActivity.this.onPressEnter(null);
                        } else
                            IntroActivity.this.orientationChanged = true;
                    }
                }
            }
        };

        // Without a usable sensor the listener is dropped; every later use checks for null.
        if (!this.orientationListener.canDetectOrientation())
            this.orientationListener = null;
        this.orientationChanged = false;
        // Only a fresh start reads the view intent, so recreation after rotation does not handle
        // the same URL twice.
        if (savedInstanceState == null && JGUrl.isViewIntent(this.getIntent())) {
            this.pendingUrl = JGUrl.fromUri(this.getIntent().getData(), getResources().getString(R.string.pathToken));
            this.handlePendingUrl();
        }
    }

    // Returning false keeps the options menu from being shown.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        return false;
    }

    // Maps ProjectManager callbacks: the scale is shown as fractional progress, the index as
    // server state, the style code as redeem messages, the selection as gallery state, and the
    // visibility as the busy flag.
    private com.meldetec.rutando.rcisneros.cache.MapListener mapListener = new com.meldetec.rutando.rcisneros.cache.MapListenerAdapter() {
        @Override
        public void onScaleChanged(com.meldetec.rutando.rcisneros.cache.ProjectManager mapManager, float scale) {
            updateFractionProgress(scale);
        }

        @Override
        public void onIndexChanged(com.meldetec.rutando.rcisneros.cache.ProjectManager mapManager, int index) {
            onServerStateChanged(index);
        }

        @Override
        public void onStyleChanged(com.meldetec.rutando.rcisneros.cache.ProjectManager mapManager, int code, ParamMap params) {
            // Messages are shown only while resumed. Codes 0 and 4 put the server's "message"
            // parameter, or the default package text, in place of $[message]; other codes show
            // nothing.
            if (resumed)
                switch (code) {
                    case 0:
                        JGTextManager.getInstance().showMessage("package_redeemed_server", getApplicationContext(), 1, new String[]{"$[message]", params.getStringOrDefault("message", JGTextManager.getInstance().getText("package_default_message"))});
                        break;
                    case 1:
                        JGTextManager.getInstance().showMessage("package_invalid_server_message", getApplicationContext(), 1);
                        break;
                    case 2:
                        JGTextManager.getInstance().showMessage("package_utilized_code_server", getApplicationContext(), 1);
                        break;
                    case 3:
                        JGTextManager.getInstance().showMessage("package_unredeemizable_code_server", getApplicationContext(), 1);
                        break;
                    case 4:
                        JGTextManager.getInstance().showMessage("package_unnecessary_redeemed_server", getApplicationContext(), 1, new String[]{"$[message]", params.getStringOrDefault("message", JGTextManager.getInstance().getText("package_default_message"))});
                        break;
                    case 5:
                        JGTextManager.getInstance().showMessage("package_network_error_server", getApplicationContext(), 1);
                        break;
                    default:
                        return;
                }
        }

        @Override
        public void onSelectionChanged(com.meldetec.rutando.rcisneros.cache.ProjectManager mapManager, int visibility, Set<Object> reason) {
            // A null reason counts as affecting the gallery; otherwise only changes that include
            // the base news type are applied.
            if (reason == null || reason.contains(NewsCache.TYPE_BASE))
                onGalleryState(visibility);
        }

        @Override
        public void onVisibilityChanged(com.meldetec.rutando.rcisneros.cache.ProjectManager mapManager, boolean visible) {
            // When busy turns false while a scheduled update is still pending, the update is
            // cancelled.
            busy = visible;
            if (pendingStart && updating && !busy)
                stopDownload();
        }
    };

    @Override
    protected void onDestroy() {
        stopIntroAudio();
        super.onDestroy();
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.setAdapter(null);
        if (this.mapListener != null && com.meldetec.rutando.rcisneros.cache.ProjectManager.isInstanceCreated())
            com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().removeListener(this.mapListener);
        this.handler.removeCallbacksAndMessages(null);
        releaseItems();
        this.alphaView = null;
        this.titleView = null;
        this.infoView = null;
        this.leftTitle = null;
        this.rightTitle = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the settings item without doing anything; other items go to the default
        // handling.
        return item.getItemId() == R.id.action_settings || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.resumed = false;
        if (AppLogger.getInstance() != null)
            AppLogger.getInstance().release();
        if (this.audioPlaying)
            releaseIntroAudio();
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.releaseViews();
            if (com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance() != null)
                com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().getNewsStore().evictCache();
        }
        if (this.orientationListener != null)
            this.orientationListener.disable();
    }

    // Acts only with a route loaded. After confirmation it marks the download cancelled, stops it,
    // and logs event 70 with the route id; the route's toString replaces $[guide] in the alert
    // text.
    public void onPressCancel(View view) {
        if (this.guideItem != null)
            JGTextManager.getInstance().showAlert("alert_upd_cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IntroActivity.this.cancelled = true;
                    IntroActivity.this.stopDownload();
                    AppLogger.log(70, String.valueOf((Object) IntroActivity.this.guideItem.getId()));
                }
            }, null, this, new String[]{"$[guide]", guideItem.toString()});
    }

    // Opens the URL chosen by loadItems, which may be null before any items are loaded.
    public void onPressEnter(View view) {
        openMainActivity(this.defaultUrl);
    }

    // Orientation tracking is disabled so turning the device while help is shown does not open the
    // main activity; onWindowFocusChanged turns it back on.
    public void onPressHelp(View view) {
        if (this.orientationListener != null)
            this.orientationListener.disable();
        startActivity(new Intent(this, SKHelpActivity.class).putExtra("com.meldetec.rutando.JGHelpActivity.default", 0));
        AppLogger.log(5, String.valueOf(0));
    }

    public void onPressNext(View view) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.scrollToNextPage();
    }

    public void onPressPrevious(View view) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.scrollToPreviousPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.resumed = true;
        if (AppLogger.getInstance() != null)
            AppLogger.getInstance().acquire();
        if (this.audioPlaying)
            playIntroAudio();
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null)
            gallery.restoreViews();
        if (com.meldetec.rutando.rcisneros.cache.ProjectManager.isInstanceCreated())
            if (!com.meldetec.rutando.rcisneros.cache.ProjectManager.getInstance().tryStartSync(true) && this.restoreUpdate)
                resumeDownload(this.guideItem);
        this.restoreUpdate = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("introPosition", this.introPosition);
        savedInstanceState.putBoolean("restoreUpdate", this.restoreUpdate);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Inverts the actual playing state rather than the stored preference: while playing it saves
    // false, stops and rewinds; while silent it saves true and plays.
    public void onToggleAudio(View view) {
        this.audioEnabled = Boolean.valueOf(!this.audioPlaying.booleanValue());
        AppConfig.getPreferences().edit().putBoolean("audioIntroEnabled", this.audioEnabled.booleanValue()).apply();
        if (this.audioEnabled.booleanValue())
            ensureAudioPlaying();
        else
            stopIntroAudio();
    }

    @Override
    public void onTrimMemory(int trimLevel) {
        switch (trimLevel) {
            case 10:
            case 15:
            case 20:
            case 40:
            case 60:
            case 80:
                MemoryManager.getInstance().recycleAll();
                break;
            default:
                break;
        }
        super.onTrimMemory(trimLevel);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && this.orientationListener != null)
            this.orientationListener.enable();
    }
    // Attached only to the centre item; once its data loads, the link view gets that item's link
    // and images.
    private BackgroundListener itemListener = new BackgroundListener() {
        @Override
        public void onLoaded(BackgroundNews item) {
            setBackgroundLink(item.getLink(), item.getButtonOnImage(), item.getButtonImage());
        }
    };

    private GalleryListener galleryListener = new GalleryListener() {
        // An alpha of 1 leaves the info view in place; at 0 it is pushed a full width to the
        // right, or a full height up when horizontalSwipe is false.
        private void slideInfoView(float alpha) {
            if (infoView != null)
                if (horizontalSwipe)
                    infoView.setTranslationX(infoView.getWidth() * (1.0f - alpha));
                else
                    infoView.setTranslationY(-infoView.getHeight() * (1.0f - alpha));
        }

        // Empty or null text makes the view INVISIBLE, so it keeps its layout space.
        private void setVisibilityForText(View view, CharSequence text) {
            view.setVisibility((text != null && text.length() > 0) ? View.VISIBLE : View.INVISIBLE);
        }

        // The old item's listener is detached before switching, so a late load of the previous
        // item cannot overwrite the link view. The link is cleared until the new item loads.
        private void setCenterItem(BackgroundNews newCenter) {
            if (centerItem != newCenter) {
                setItemListener(null);
                centerItem = newCenter;
                if (centerItem != null) {
                    if (leftTitle != null)
                    {
                        leftTitle.setText(centerItem.getText());
                    }
                    setLink(null);
                    setItemListener(itemListener);
                }
            }
        }

        // The title is updated only for a non-null target; a null target keeps the previous text.
        private void setTargetItem(BackgroundNews newRight) {
            if (targetItem != newRight) {
                targetItem = newRight;
                if (rightTitle != null && targetItem != null)
                {
                    rightTitle.setText(targetItem.getText());
                }
            }
        }

        // Shows the category and the image for the item past the halfway point. A missing drawable
        // falls back to defaultDrawable, and any non-null image makes the info view visible.
        private void setCurrentItem(BackgroundNews newItem) {
            if (currentItem != newItem) {
                currentItem = newItem;
                String category = (currentItem != null) ? currentItem.getCategory() : null;
                if (titleView != null)
                    titleView.setText(category);
                if (infoView != null) {
                    setVisibilityForText(infoView, category);
                }
                if (alphaView != null)
                    setVisibilityForText(alphaView, currentItem.getText());
                if (currentItem != null && imageView != null) {
                    Drawable drawable = currentItem.getDrawable(getApplicationContext());
                    if (drawable == null)
                        drawable = defaultDrawable;
                    ViewUtils.setBackgroundCompat(imageView, drawable);
                    if (drawable != null)
                        ViewUtils.setViewVisibility(infoView, View.VISIBLE);
                }
            }
        }

        @Override
        public void onScrolled(float offsetX, Object left, Object center, Object right) {
            // Fades out towards the middle of a swipe and back in after it
            float alpha = Math.abs(offsetX);
            if (alpha < 0.5f)
                alpha = (0.5f - alpha) * 2;
            else
                alpha = (alpha - 0.5f) * 2;
            setNavButtons(left != null, right != null);
            setCenterItem((BackgroundNews)center);
            // A negative offset means the swipe moves toward the left neighbour, so that one
            // becomes the target.
            setTargetItem((BackgroundNews)(offsetX < 0.0f ? left : right));
            setCurrentItem(Math.abs(offsetX) <= 0.5f ? centerItem : targetItem);
            if (alphaView != null)
                alphaView.setAlpha(alpha);
            slideInfoView(alpha);
            if (rightTitle != null) {
                // The right title is hidden within 0.01 of rest. Otherwise offset 0.3 places it at
                // 0.7 and offset -0.3 at -0.7, so it slides in as the left title slides out by
                // -offsetX.
                if (Math.abs(offsetX) < 0.01) {
                    rightTitle.setVisibility(View.INVISIBLE);
                } else {
                    rightTitle.setVisibility(View.VISIBLE);
                    slideView(rightTitle, offsetX < 0.0f ? -offsetX - 1.0f : 1.0f - offsetX);
                }
            }
            if (leftTitle != null)
                slideView(leftTitle, -offsetX);
        }
    };

    // Link types 0 and 1 open the URI externally, 2 dials the host and path, and 7 does nothing.
    // Every other type is treated as an in-app JGUrl for the main activity.
    private LinkListener linkClickListener = new LinkListener() {
        @Override
        public void onLinkClick(JGUrlLink link) {
            switch (link.getType())
            {
                case 0:
                case 1:
                    openUri(link.getUri());
                    break;
                case 2:
                    dialPhone(link.getHostAndPath());
                    break;
                case 7:
                    break;
                default:
                    openMainActivity((JGUrl) link);
            }
        }
    };

    DownloadItemListener downloadListener = new DownloadItemAdapter() {
        @Override
        public void onStateChanged(RouteCache downloadItem, int state, int reason) {
            // Repeated states are ignored. Each new state hides the status frame first, and only
            // the branches that end with setFrameState(VISIBLE) let the user go on.
            if (downloadState != state) {
                downloadState = state;
                setFrameState(View.INVISIBLE);
                switch (downloadState) {
                    // State 3 starts a fresh download with no cancel option; the frame stays
                    // hidden until state 4.
                    case 3: {
                        updating = false;
                        scheduleDownload(downloadItem);
                        break;
                    }
                    case 5: {
                        updating = true;
                        // An update starts only when not cancelled and busy; otherwise the frame
                        // is shown so the user can continue with the installed route.
                        if (!cancelled && busy)
                            scheduleDownload(downloadItem);
                        else
                            setFrameState(View.VISIBLE);
                        break;
                    }
                    case 4: {
                        // The downloading frame is faded out only if this screen started the
                        // download.
                        if (pendingStart) {
                            pendingStart = false;
                            fadeOut(findViewById(R.id.downloadingFrame), true, 400);
                        }
                        refreshGalleryAdapter();
                        setFrameState(View.VISIBLE);
                        break;
                    }
                    case 7:
                    case 6: {
                        // The download is stopped only for an update while not busy; in all other
                        // cases these states change nothing beyond hiding the frame.
                        if (!busy && updating) {
                            stopDownload();
                            setFrameState(View.VISIBLE);
                        }
                        break;
                    }
                }
            }
        }

        @Override
        public void onDownloadResult(RouteCache downloadItem, com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload currentDownload, int step) {
            // Steps 3 and 5 set the percentage format for the data and map phases and show byte
            // progress; step 6 shows 100% with the finishing text; 1 and 2 show the preparing
            // text. The cancel button stays visible only for updates and is hidden from step 6 on.
            switch (step) {
                case 3: {
                    statusFormat = getResources().getString(updating ? R.string.download_status_updating : R.string.download_status_downloading);
                    updateDownloadProgress(downloadItem.getMiniCard());
                    ViewUtils.setViewVisibility(actionButton, updating ? View.VISIBLE : View.GONE);
                    break;
                }
                case 5: {
                    statusFormat = getResources().getString(updating ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
                    updateDownloadProgress(downloadItem.getMiniCard());
                    ViewUtils.setViewVisibility(actionButton, updating ? View.VISIBLE : View.GONE);
                    break;
                }
                case 6: {
                    ViewUtils.setViewVisibility(actionButton, View.GONE);
                    updateProgress(1, 1);
                    ViewUtils.setTextValue(statusText, getResources().getString(updating ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
                    break;
                }
                case -1: {
                    ViewUtils.setViewVisibility(actionButton, View.GONE);
                    fadeOut(findViewById(R.id.downloadingFrame), true, 400);
                    // Hides the downloading frame and makes the next scheduled start wait 2000 ms.
                    IntroActivity.this.postponeStart = true;
                    break;
                }
                case 1:
                case 2: {
                    ViewUtils.setViewVisibility(actionButton, updating ? View.VISIBLE : View.GONE);
                    ViewUtils.setTextValue(statusText, getResources().getString(R.string.download_status_preparing));
                }
            }
        }

        @Override
        public void onDownloadProgress(RouteCache downloadItem, com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload currentDownload, int current, int total) {
            updateProgress(current, total);
        }
    };
}
