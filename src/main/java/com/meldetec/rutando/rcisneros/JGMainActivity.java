/*
 * Hosts a single-container screen stack. Each screen pushed is recorded as a NavigationItem in
 * navigationStack, and a matching fragment transaction goes onto the fragment back stack; reset()
 * drops the item and lets the activity pop the back stack. Openers such as openUrl, showDetail,
 * openExternalItem and openView save the current screen's state and push an item. They then either
 * replace the container (guides and other full screens) or add over it (cards, panos, named
 * screens), and the activity stays busy until setLoading calls count down the expected
 * completions. Guide, card and pano items share reference-counted GuideMap objects keyed by guide
 * id; these are retained on push and released on pop or state save. A guide URL that is not yet
 * usable opens a placeholder screen and parks the URL until the message callback reports the
 * download result.
 */
package com.meldetec.rutando.rcisneros;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.Global.JGUrl;
import com.meldetec.rutando.rcisneros.Global.RetainCounter;
import com.meldetec.rutando.rcisneros.Global.UrlIds;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGUtilManager.BitmapManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.JGMessageManager;
import com.meldetec.rutando.rcisneros.JGUtilManager.MemoryManager;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.JGView_04.GuideFragment;
import com.meldetec.rutando.rcisneros.JGView_05.CardFragment;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.level.model.Navigator;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;
import com.meldetec.rutando.rcisneros.gps.PanoFragment;
import com.meldetec.rutando.rcisneros.guide2.GuidePendingFragment;
import com.meldetec.rutando.rcisneros.project.ProjectFragment;
import com.meldetec.rutando.rcisneros.stylable.SKHelpActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JGMainActivity extends Activity implements MainView {

    //region Member Variables
    private ArrayList<NavigationItem> navigationStack;
    /**
     * Set by the download-finished message so that the parked pendingUrl is opened, not just
     * dropped, once the placeholder screen has been popped and the transition ends.
     */
    private boolean pendingUrlLaunch;
    /**
     * URL waiting behind the GuidePendingFragment placeholder; it is saved and restored with the
     * instance state under "pendingAction".
     */
    private JGUrl pendingUrl;
    /**
     * True while a fragment transaction is in progress; every opener and reset() ignores calls
     * while it is set, so only one transition runs at a time.
     */
    private boolean transitioning;
    /**
     * Number of further setBusy(false, n) calls to absorb before the busy flag is actually
     * cleared; it is set to pops - 1 when a transition starts.
     */
    private int suspendCounter;
    /**
     * Set after onSaveInstanceState has released the guide maps, so that onResume re-pushes the
     * stack and retains them again.
     */
    private boolean stackNeedsRestore;
    /**
     * Guide maps keyed by guide id, each wrapped in a counter so that several stacked items using
     * the same guide share one GuideMap.
     */
    private SparseArray<RetainCounter<GuideMap> > guideMaps;
    /**
     * Number of pano items on the stack; canGoBack reports true only when more than one is open.
     */
    private int panoCount;
    /**
     * Page passed to the help activity; selectTab updates it, and it defaults to 1.
     */
    private int helpPage;
    /**
     * Top of navigationStack; the global audio and location settings are copied from it whenever
     * it changes by a pop.
     */
    private NavigationItem currentItem;
    private OrientationEventListener orientationListener;
    /**
     * True only when the activity started without an incoming URL; only then is a listener built
     * that can pop the project screen on rotation.
     */
    private boolean orientationRequired;
    /**
     * Whether the listener should be running; it is kept separate from the listener so that
     * onResume can re-enable it after onPause disabled it.
     */
    private boolean orientationListening;
    /**
     * Becomes true once an upright reading has been seen; a later sideways reading only triggers a
     * back navigation after that.
     */
    private boolean rotationPending;
    //endregion

    //region Utility Routines
    private BaseFragment findFragment(NavigationItem currentItem) {
        // A restored item's screen was added under the tag suffixed "_2" (see
        // prepareCurrentFragment), so the lookup must use the same suffix or it would find the
        // older instance of that screen type.
        return currentItem != null ? (BaseFragment) getFragmentManager().findFragmentByTag(currentItem.restored ? currentItem.getFragmentTag() + "_2" : currentItem.getFragmentTag()) : null;
    }

    /**
     * Called after a pop: when the popped screen was a named (POI-custom) screen other than the
     * pending-guide placeholder, its saveExtraState() is delivered to the screen now on top
     * through onFragmentResult, keyed by the popped screen's tag.
     */
    private void transferState(NavigationItem from, NavigationItem to) {
        // Save state
        if (from.isPoi()) {
            BaseFragment prevFragment = findFragment(from);
            if (prevFragment != null) {
                if (!from.getTag().equals("GuidePendingFragment")) {
                    BaseFragment fragment = findFragment(to);
                    if (fragment != null)
                        fragment.onFragmentResult(prevFragment.saveExtraState(), from.getFragmentTag());
                }
            }
        }
    }

    /**
     * The parameter still points to the old list while the field is replaced, so each item is
     * re-pushed in order; the last becomes currentItem, and every guide, card or pano item retains
     * its GuideMap again.
     */
    private void restoreStack(ArrayList<NavigationItem> items) {
        navigationStack = new ArrayList<>();
        if (items != null) {
            for (NavigationItem item : items) {
                pushItem(item);
            }
        }
    }

    /**
     * While suspendCounter is positive, an end-of-busy call only subtracts from it. For example,
     * addFragment removing two screens sets pops to 3, so suspendCounter becomes 2; the first two
     * setLoading calls take it to 0, and only the third clears transitioning. The message manager
     * is made active exactly while transitioning is true.
     */
    private void setBusy(boolean newBusyState, int pops) {
        if (newBusyState == false && suspendCounter > 0) {
            suspendCounter -= pops;
        } else if (transitioning != newBusyState) {
            transitioning = newBusyState;
            if (ProjectManager.getInstance() != null) ProjectManager.getInstance().getMessageManager().setActive(transitioning);
            if (transitioning && currentItem != null) {
                suspendCounter = pops - 1;
            } else if (!transitioning && pendingUrl != null && !currentItem.getTag().equals("GuidePendingFragment")) {
                if (pendingUrlLaunch) {
                    openUrl(pendingUrl, null);
                    pendingUrlLaunch = false;
                }
                pendingUrl = null;
            }
        }
    }

    /**
     * Replaces the container content and records it on the back stack, so one pop is expected when
     * going back. currentItem must already be the pushed item, since popCount is stored on it.
     */
    private boolean replaceFragment(Pair<String, BaseFragment> fragment, int enter, int exit, int popEnter, int popExit) {
        boolean result = false;
        if (fragment != null) {
            getFragmentManager().beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit)
                    .replace(R.id.main_container, fragment.second, fragment.first)
                    .addToBackStack(null)
                    .commit();

            if (currentItem != null) {
                currentItem.popCount = 1;
                setBusy(true, currentItem.popCount);
            }
            result = true;
        }
        return result;
    }

    /**
     * Adds a screen on top and, in the same transaction, hides or removes the fragments below it.
     * popCount counts the new screen plus each hidden or removed one, because undoing the
     * transaction restores all of them; e.g. a card over one named screen and its guide gives 3.
     */
    private boolean addFragment(Pair<String, BaseFragment> fragment, int enter, int exit, int popEnter, int popExit, List<Fragment> remove, boolean hide) {
        boolean result = false;
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit)
                    .add(R.id.main_container, fragment.second, fragment.first);

            int pops = 1;
            if (remove != null && remove.size() > 0) {
                for (Fragment detail : remove) {
                    if (hide) transaction.hide(detail);
                    else transaction.remove(detail);
                    pops++;
                }
            }
            transaction.addToBackStack(null).commit();

            if (currentItem != null) {
                currentItem.popCount = pops;
                setBusy(true, currentItem.popCount);
            }
            result = true;
        }
        return result;
    }

    /**
     * Every push of a guide, card or pano item retains its GuideMap; reset() and releaseGuideMaps
     * release it, so pushes and releases must stay paired.
     */
    private void pushItem(NavigationItem fragment) {
        currentItem = fragment;
        navigationStack.add(currentItem);

        if (currentItem.hasMap()) getMapItem(currentItem.guideId);
    }

    /**
     * Tracks the desired state even when no listener exists, so later enable or disable calls stay
     * consistent; the listener is touched only on an actual change.
     */
    private void setOrientationEnabled (boolean enable) {
        if (enable != orientationListening) {
            orientationListening = enable;
            if (orientationListener != null) {
                if (orientationListening) orientationListener.enable();
                else orientationListener.disable();
            }
        }
    }

    /**
     * Only the project screen reacts to the device being turned; other types ignore it.
     */
    private void goBackFromOrientation() {
        switch (currentItem.getType()) {
            case NavigationItem.TYPE_PROJECT:
                onBackPressed();
                break;
        }
    }

    /**
     * Types without a dedicated screen class (named POI screens, program-type items) yield null.
     */
    private BaseFragment createFragment(int type) {
        BaseFragment result = null;
        switch (type) {
            case NavigationItem.TYPE_PROJECT:
                result = ProjectFragment.newInstance();
                break;
            case NavigationItem.TYPE_GUIDE:
                result = GuideFragment.newInstance();
                break;
            case NavigationItem.TYPE_CARD:
                result = CardFragment.newInstance();
                break;
            case NavigationItem.TYPE_PANO:
                result = PanoFragment.newInstance();
                break;
        }
        return result;
    }

    private boolean isTransitioning() {
        return transitioning;
    }

    private Pair<List<Fragment>, Boolean> collectBackFragments() {
        Pair<List<Fragment>, Boolean> result = null;
        NavigationItem fromItem = getItemFromTop(0);
        if (fromItem != null) {
            ArrayList<Fragment> removeItems = new ArrayList<>();
            int index = 0;
            // Walks down from the item under the new top, collecting named overlay screens until
            // it reaches the first full screen; that screen's fragment is collected too.
            while (fromItem != null && fromItem.isPoi()) {
                removeItems.add(findFragment(fromItem));
                index++;
                fromItem = getItemFromTop(index);
            }
            if (fromItem != null) removeItems.add(findFragment(fromItem));
            // The Boolean tells applyTransition whether the screen found under the overlays is a
            // card or pano.
            result = new Pair<>(removeItems, fromItem != null && fromItem.isDetailType());
        }

        return result;
    }

    /**
     * Index 0 is the item directly under the top. For a stack A, B, C: index 0 gives B, index 1
     * gives A, and index 2 gives null.
     */
    private NavigationItem getItemFromTop(int index) {
        return navigationStack.size() > index + 1 ? navigationStack.get(navigationStack.size() - index - 2) : null;
    }

    /**
     * A null name inherits the current item's program name, so cards and panos opened from a guide
     * keep its name.
     */
    private String defaultProgramName(String name) {
        return (currentItem != null && name == null) ? currentItem.programName : name;
    }

    /**
     * Orientation listening is switched here because every push goes through this method; it stays
     * on only for the project screen when the activity requires orientation handling.
     */
    private Pair<String, BaseFragment> prepareCurrentFragment() {
        setOrientationEnabled(orientationRequired && currentItem.getType() == NavigationItem.TYPE_PROJECT);

        String tag = currentItem.getFragmentTag();

        Pair<String, BaseFragment> result;
        if (tag == null) result = null;
        else {
            BaseFragment fragment = (BaseFragment) getFragmentManager().findFragmentByTag(tag);
            // A screen of the same type is already in the stack (e.g. guide, card, guide), so the
            // new one uses the "_2" tag and the item is marked restored, which findFragment relies
            // on.
            if (fragment != null && fragment.isAdded()) {
                tag += "_2";
                fragment = (BaseFragment) getFragmentManager().findFragmentByTag(tag);
                currentItem.setRestored(true);
            }
            // An earlier "_2" instance is reused when the fragment manager still has it; otherwise
            // a new fragment is built from the item type.
            if (fragment == null) fragment = createFragment(currentItem.type);

            result = new Pair<>(tag, fragment);
        }
        return result;
    }

    /**
     * A null title falls back to the current item's title, or to "" when there is no current item;
     * a non-null title, including "", is returned unchanged.
     */
    private String defaultTitle(String title) {
        if (currentItem == null && title == null) title = "";
        else if (title == null) title = currentItem.title;

        return title;
    }

    private void releaseGuideMap(int index) {
        RetainCounter<GuideMap> guideMap = guideMaps.get(index);

        if (guideMap != null) {
            // When the counter's release() returns false, the map itself is released and its entry
            // removed, so the next getMapItem for that id builds a new GuideMap.
            if (!guideMap.release()) {
                guideMap.getValue().release();
                guideMaps.remove(index);
            }
        } else {
            Log.e("JGMainActivity", String.format(Locale.ENGLISH, "try to release a unretained guideMap %d", index));
        }
    }

    /**
     * Drops one reference per map-holding item, matching the retains made by pushItem; this is
     * undone by restoreStack in onResume.
     */
    private void releaseGuideMaps() {
        for (NavigationItem item : navigationStack) {
            if (item.hasMap()) releaseGuideMap(item.guideId);
        }
    }

    /**
     * Only screens that intercept back save their state into the item before another item is
     * pushed over them or the stack is saved.
     */
    private void saveCurrentState() {
        BaseFragment prevFragment = findFragment(currentItem);
        // ensureExtras creates the item's bundle on first use, so the saved state travels with the
        // item when the stack is parceled.
        if (prevFragment != null && prevFragment.shouldInterceptBack()) {
            prevFragment.onSaveInstanceState(currentItem.ensureExtras());
        }
    }

    /**
     * Used for cards and panos. Over another card or pano, the previous screens are removed and
     * the new one slides up while the old one slides out. Over any other screen, the screens below
     * are only hidden, with no exit animation, so popping reveals them unchanged.
     */
    private boolean applyTransition() {
        boolean result = false;
        Pair<List<Fragment>, Boolean> popFragments = collectBackFragments();

        if (popFragments != null) {
            if (popFragments.second) {
                result = addFragment(prepareCurrentFragment(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_up,
                        R.animator.fragment_slide_in_down, R.animator.fragment_slide_out_down, popFragments.first, false);
            } else {
                result = addFragment(prepareCurrentFragment(), R.animator.fragment_slide_in_up, R.animator.fragment_slide_none,
                        R.animator.fragment_instant_slide_none, R.animator.fragment_slide_out_down, popFragments.first, true);
            }
        }
        return result;
    }

    //endregion


    //region MainView implementation

    @Override
    public BaseFragment findScreen(String tag) {
        // Looks up by the exact tag only; a screen added under a "_2" tag has to be asked for with
        // that suffix.
        return (BaseFragment) getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Pops one screen. The activity goes busy for the popped item's popCount completions, its
     * GuideMap is released, and the item below becomes current and restores the global audio and
     * location settings. Calls made during a transition are dropped, which also blocks the
     * hardware back key.
     */
    @Override
    public void reset() {
        if (!isTransitioning()) {
            // Keeps panoCount in step with the number of pano items; it runs before the removal
            // because currentItem is still the popped item.
            if (currentItem.type == NavigationItem.TYPE_PANO) panoCount--;

            if (navigationStack.size() > 0) navigationStack.remove(navigationStack.size() - 1);
            if (navigationStack.size() > 0) {
                NavigationItem previous = currentItem;
                setBusy(true, previous.popCount);

                if (previous.hasMap()) releaseGuideMap(previous.guideId);

                currentItem = navigationStack.get(navigationStack.size() - 1);
                NavigationItem.globalAudioEnabled = currentItem.audioEnabled;
                NavigationItem.globalLocationMode = currentItem.locationMode;

                transferState (previous, currentItem);
            }
            // Orientation handling is enabled only when the single remaining screen is the project
            // screen.
            setOrientationEnabled(currentItem.getType() == NavigationItem.TYPE_PROJECT && navigationStack.size() == 1);
            AppLogger.log(6);
            // Pops the fragment back stack, which undoes the replace or add transaction made for
            // the popped screen, restoring any screens it hid or removed.
            super.onBackPressed();
        }
    }

    /**
     * Searches from the top down, so the most recent screen with a matching fragment tag wins; the
     * "_2" suffix of restored screens is not part of the comparison.
     */
    @Override
    public NavigationItem findNavigationItem (String tag) {
        NavigationItem result = null;
        for (int i = navigationStack.size() - 1; i >= 0; i--) {
            if (tag.equals(navigationStack.get(i).getFragmentTag())) {
                result = navigationStack.get(i);
                break;
            }
        }
        return result;
    }


    /**
     * One pano is always the one being shown, so true means another pano lies below it.
     */
    @Override
    public boolean canGoBack() {
        return panoCount > 1;
    }

    /**
     * Remembers the page so that onPressHelp opens the help screen on it.
     */
    @Override
    public void selectTab(int tab) {
        helpPage = tab;
    }

    /**
     * Nothing happens when the mode is unchanged. With save, every stacked item takes the mode and
     * it is persisted; otherwise only the current item keeps it, so going back restores the
     * previous item's mode through reset().
     */
    @Override
    public void setLocationMode(int mode, boolean save) {
        if (NavigationItem.globalLocationMode != mode) {
            NavigationItem.globalLocationMode = mode;
            if (save) {
                for (NavigationItem item : navigationStack) {
                    item.locationMode = mode;
                }
                AppConfig.getPreferences().edit().putInt("locationMode", mode).apply();
            } else if (currentItem != null) currentItem.locationMode = mode;
        }
    }

    /**
     * Same rules as setLocationMode: saving applies to the whole stack and to the preferences,
     * while an unsaved change is scoped to the current item and reverts on back.
     */
    @Override
    public void setAudioEnabled(boolean enabled, boolean save) {
        if (NavigationItem.globalAudioEnabled != enabled) {
            NavigationItem.globalAudioEnabled = enabled;
            if (save) {
                for (NavigationItem item : navigationStack) {
                    item.audioEnabled = enabled;
                }
                AppConfig.getPreferences().edit().putBoolean("audioEnabled", enabled).apply();
            } else if (currentItem != null) currentItem.audioEnabled = enabled;
        }
    }

    @Override
    public void showDetail(RouteCache route, int mapId, int programIndex, String title) {
        if (!isTransitioning()) {
            // The route decides how it opens: 0 pushes a guide screen with a horizontal slide, 1
            // opens its card or pano as an overlay; any other value does nothing.
            switch (route.getOpenType()) {
                case 0:
                    saveCurrentState();
                    pushItem(NavigationItem.createGuideItem(programIndex, mapId, defaultTitle(""), route.getId(), defaultProgramName(title)));
                    replaceFragment(prepareCurrentFragment(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right,
                            R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                    break;

                case 1:
                    openExternalItem(route.getCard(), route.getCardType(), route.getId(), mapId, programIndex, title, null, null);
                    break;
            }
        }
    }

    /**
     * The first request for an id creates the wrapped map; later requests retain the existing
     * counter, so each call must be balanced by one releaseMapItem or pop.
     */
    @Override
    public GuideMap getMapItem(int guideId) {
        RetainCounter<GuideMap> guideMap = guideMaps.get(guideId);
        if (guideMap == null) {
            guideMap = new RetainCounter<>(new GuideMap(guideId));
            guideMaps.put(guideId, guideMap);
        } else guideMap.retain();
        return guideMap.getValue();
    }

    /**
     * Releases by the map's own guide id, so it undoes exactly one getMapItem for that guide.
     */
    @Override
    public void releaseMapItem(GuideMap map) {
        releaseGuideMap(map.getGuideId());
    }

    /**
     * extraType 0 opens a card and 1 a pano (counted in panoCount); other values return before
     * pushing anything, although the current screen's state has already been saved.
     */
    @Override
    public void openExternalItem(final String extra, final int extraType, int poiId, int mapId, int index, String title, String lastAnim, String reason) {
        if (!isTransitioning()) {
            saveCurrentState();

            switch (extraType) {
                case 0:
                    pushItem(NavigationItem.createCardItem(index, mapId, defaultTitle(""), poiId, defaultProgramName(title), extra, lastAnim, reason));
                    break;

                case 1:
                    panoCount++;
                    pushItem(NavigationItem.createPanoItem(index, mapId, defaultTitle(""), poiId, defaultProgramName(title), extra, lastAnim, reason));
                    break;

                default:
                    return;
            }

            applyTransition();
        }
    }

    /**
     * The argument is ignored: every call counts as one finished step of the current transition
     * (see setBusy).
     */
    @Override
    public void setLoading(boolean loading) {
        setBusy(false, 1);
    }

    @Override
    public void showMapPoint(double lng, double lat, String title) {
        // Locale.ENGLISH keeps a dot as the decimal separator, and the point is written latitude
        // first, e.g. lat 40.5 and lng -3.25 give "40.500000,-3.250000". It is used as the
        // destination of a directions URL starting at the current location, and an encoded title
        // is appended in parentheses as its label.
        String points = String.format(Locale.ENGLISH, "%f,%f", lat, lng);

        if (title != null) {
            openWebUrl(String.format("http://maps.google.com/maps?saddr=My+Location&daddr=%s(%s)", points, Uri.encode(title)));
        } else {
            openWebUrl(String.format("http://maps.google.com/maps?saddr=My+Location&daddr=%s", points));
        }
    }

    @Override
    public void showMapRegion(double lng_centro, double lat_centro, double lngFar, double latFar, String title) {
        // Both corners are written latitude first with a dot separator; the centre becomes the
        // origin and the far corner the destination of the directions URL.
        String origin = String.format(Locale.ENGLISH, "%f,%f", lat_centro, lng_centro);
        String destination = String.format(Locale.ENGLISH, "%f,%f", latFar, lngFar);

        if (title != null) {
            openWebUrl(String.format("http://maps.google.com/maps?saddr=%s&daddr=%s(%s)", origin, destination, Uri.encode(title)));
        } else {
            openWebUrl(String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", origin, destination));
        }
    }

    @Override
    public void showGallery(ImageItem items [], JGDatabase source, int index) {
        if (items != null && items.length != 0) {
            // The orientation listener is paused while the gallery is on screen; onResume
            // re-enables it if listening is still wanted.
            if (orientationListener != null) orientationListener.disable();
            // Intent extras accept a Parcelable array, so the items are copied into one of that
            // element type.
            Parcelable [] bundleItems = new Parcelable[items.length];
            System.arraycopy(items, 0, bundleItems, 0, items.length);

            Intent intent = new Intent(this, JGGalleryActivity.class)
                    .putExtra("com.meldetec.rutando.JGGalleryActivity.images", bundleItems)
                    .putExtra("com.meldetec.rutando.JGGalleryActivity.source", new JGDatabase.JGDatabaseParcelable(source))
                    .putExtra("com.meldetec.rutando.JGGalleryActivity.default", index);
            startActivity(intent);
        }
    }

    @Override
    public boolean openUrl(JGUrl url, UrlIds ids) {
        boolean result = false;
        if (!isTransitioning() && url != null) {
            // Web (0, 1) and phone (2) URLs leave the app; other valid URLs become a stack item.
            // When fromUrl yields no item, nothing is pushed but true is still returned.
            if (url.valid(ids, true)) {
                switch (url.getType()) {
                    case 0:
                    case 1:
                        openWebUrl(url.getUrlString());
                        break;

                    case 2:
                        dialNumber(url.getHostAndPath());
                        break;

                    default:
                        NavigationItem item = NavigationItem.fromUrl(url);
                        if (item != null) {
                            saveCurrentState();
                            pushItem(item);

                            switch (item.getType()) {
                                // The pano case falls through on purpose after counting, so panos
                                // and cards both open as overlays via applyTransition; every other
                                // item type replaces the container.
                                case NavigationItem.TYPE_PANO:
                                    panoCount++;
                                case NavigationItem.TYPE_CARD:
                                    return applyTransition();

                                default:
                                    return replaceFragment(prepareCurrentFragment(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right,
                                            R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
                            }
                        }
                        break;
                }
                result = true;
            } else if (url.isGuideOnly()) {
                // A guide-only URL that is not yet valid gets the placeholder screen. Its URL is
                // parked until the download message arrives, and the program, package and guide
                // parameters default to 0 when absent.
                ParamMap args = url.getParams();

                pendingUrlLaunch = false;
                saveCurrentState();
                BaseFragment pendingFragment = GuidePendingFragment.newInstance();
                pushItem(NavigationItem.createTagItem(args.getIntOrZero("program"), args.getIntOrZero("package"),
                        args.getIntOrZero("guide"), "GuidePendingFragment"));
                pendingUrl = url;

                // Exit and pop-enter animations are 0, so the screen below stays still while the
                // placeholder slides in and out.
                result = addFragment(new Pair<>("GuidePendingFragment", pendingFragment), R.animator.fragment_slide_in_up, 0, 0,
                        R.animator.fragment_slide_out_down, null, false);
            }
        }
        return result;
    }

    /**
     * Despite the name, type 1 launches the system location settings and returns true only if that
     * activity started; every other type returns false.
     */
    @Override
    public boolean isSectionEnabled(int type) {
        boolean result = false;

        switch (type) {
            case 1:
                try {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    result = true;
                } catch (Exception e) {
                    Log.e("Main Activity", "start Action " + e.getMessage());
                }
                break;
        }

        return result;
    }

    @Override
    public boolean openView(BaseFragment fragment, String fragmentTag, int enter, int exit) {
        boolean result = false;

        if (!isTransitioning() && fragment != null) {
            saveCurrentState();
            pushItem(NavigationItem.createNamedItem(fragmentTag));
            // The named item carries the screen's tag, so findFragment and findNavigationItem can
            // locate it later; the screen below is not hidden or removed.
            result = addFragment(new Pair<String, BaseFragment>(fragmentTag, fragment), enter, 0, 0, exit, null, false);
        }
        return result;
    }

    @Override
    public void onCancelled() {
        // The pending guide's download was cancelled: its URL is dropped and its screen popped.
        pendingUrl = null;
        reset();
    }

    //endregion

    //region multiple Utilities

    public boolean openWebUrl(String url) {
        // Any failure to start the viewer, such as no app handling the URI, is swallowed and
        // reported only through the false result.
        boolean result = false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    //endregion

    public void dialNumber(String value) {
        // The number is placed after "tel:" unchanged, and the dialer is started in a new task;
        // failures are logged and otherwise ignored.
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.e ("RCisneros", "Can't open dial for " + value);
        }
    }

    /**
     * Back goes through reset() so the item stack and the fragment back stack stay in step.
     */
    @Override
    public void onBackPressed() {
        reset();
    }

    /**
     * Portrait is requested again after any configuration change, so rotation is seen only by the
     * orientation listener, not by the layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // revert changes
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stackNeedsRestore = false;
        rotationPending = false;

        // Kept if already set, so the maps survive only within this instance; a new activity
        // starts with an empty set.
        if (guideMaps == null) guideMaps = new SparseArray<>();

        setContentView(R.layout.activity_skmain);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (ProjectManager.isInstanceCreated()) ProjectManager.getInstance().setSessionActive(true);

        // Restoring rebuilds the stack (re-retaining guide maps) and takes the global audio and
        // location settings from the restored top item.
        if (savedInstanceState != null) {
            orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);
            restoreStack(savedInstanceState.<NavigationItem>getParcelableArrayList("navigationStack"));
            helpPage = savedInstanceState.getInt("help", 1);
            panoCount = savedInstanceState.getInt("openPano", 0);
            NavigationItem.globalAudioEnabled = currentItem.audioEnabled;
            NavigationItem.globalLocationMode = currentItem.locationMode;

            pendingUrl = savedInstanceState.getParcelable("pendingAction");
        } else {
            // A fresh start reads the saved audio (default on) and location mode (default 0)
            // before any item is built, since new items copy these globals.
            NavigationItem.globalAudioEnabled = AppConfig.getPreferences().getBoolean("audioEnabled", true);
            NavigationItem.globalLocationMode = AppConfig.getPreferences().getInt("locationMode", 0);

            panoCount = 0;
            helpPage = 1;

            JGUrl incomingUrl = null;
            Bundle bundle = getIntent().getParcelableExtra("bundle");
            if (bundle != null) {
                // The class loader must be set so that the JGUrl parcel inside the nested bundle
                // can be rebuilt.
                bundle.setClassLoader(JGUrl.class.getClassLoader());
                incomingUrl = bundle.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
            } else if (JGUrl.isViewIntent(getIntent())) {
                // Otherwise a view intent's data URI is parsed using the path token from
                // resources.
                String pathToken = getResources().getString(R.string.pathToken);
                incomingUrl = JGUrl.fromUri(getIntent().getData(), pathToken);
            }

            // Only a valid incoming URL selects the first screen; otherwise the project screen is
            // used and orientation handling is required.
            boolean hasUrl = incomingUrl != null && incomingUrl.valid(null);
            NavigationItem fragment = null;
            if (hasUrl) fragment = NavigationItem.fromUrl(incomingUrl);
            else fragment = NavigationItem.createProjectItem();

            orientationRequired = !hasUrl;
            if (fragment != null) {
                navigationStack = new ArrayList<>();
                pushItem(fragment);

                // The first screen is added without a back-stack entry, so back on it leaves the
                // activity.
                Pair<String, BaseFragment> pair = prepareCurrentFragment();
                if (pair != null) {
                    getFragmentManager().beginTransaction().add(R.id.main_container, pair.second, pair.first).commit();
                }
                // A guide-only URL is retried 100 ms later. By then onCreate has returned and
                // cleared the busy flag, which openUrl requires, and the placeholder can be pushed
                // over the first screen.
                if (incomingUrl != null && incomingUrl.isGuideOnly()) {
                    final JGUrl pending = incomingUrl;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openUrl(pending, null);
                        }
                    }, 100);
                }
            }
        }
        if (orientationRequired) {
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                // -1 marks that no rotation has been recorded yet.
                private int lastRotation = -1;
                private boolean naturalOrientation = BitmapManager.getInstance().isNaturalOrientation(getApplicationContext());

                @Override
                public void onOrientationChanged(int i) {
                    if (i != ORIENTATION_UNKNOWN) {
                        int lastRotation = 0;

                        // The first reading snaps to the nearest quarter turn: 80 degrees gives
                        // (80 + 45) / 90 % 4 = 1, and 350 gives 395 / 90 % 4 = 0.
                        if (this.lastRotation == -1) lastRotation = ((i + 45) / 90) % 4;
                        else {
                            // Later readings count only within about 20 degrees of a quarter turn;
                            // angles in between are ignored, so small wobbles near a boundary do
                            // not flip the rotation.
                            if (i > 70 && i < 110) {
                                lastRotation = 1;
                            } else if (i > 160 && i < 200) {
                                lastRotation = 2;
                            } else if (i > 250 && i < 290) {
                                lastRotation = 3;
                            } else if (i < 20 || i > 340) {
                                lastRotation = 0;
                            } else {
                                return;
                            }
                        }
                        if (lastRotation != this.lastRotation) {
                            this.lastRotation = lastRotation;
                            // Turning the device sideways after it has been held upright leaves the current screen
                            if ((naturalOrientation && (lastRotation == 1 || lastRotation == 3)) ||
                                (!naturalOrientation && (lastRotation == 2 || lastRotation == 0))) {
                                // Both conditions must hold, so a sideways reading before any
                                // upright one, or on a screen that is not the project screen, does
                                // nothing.
                                if (rotationPending && orientationListening) goBackFromOrientation();
                            } else {
                                rotationPending = true;
                            }
                        }
                    }
                }
            };
            // Without a usable sensor the listener is dropped, and all enable and disable calls
            // are skipped.
            if (!orientationListener.canDetectOrientation()) orientationListener = null;
        } else orientationListener = null;

        // Set directly rather than through setOrientationEnabled, so the listener is not enabled
        // yet; onResume enables it when this is true.
        orientationListening = orientationRequired && currentItem != null && currentItem.getType() == NavigationItem.TYPE_PROJECT;

        // The message callback is attached so that download results can pop the placeholder and
        // open the parked URL.
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setActivity(this);
            ProjectManager.getInstance().getMessageManager().setCallback(messageListener);
            ProjectManager.getInstance().restoreState(savedInstanceState);
        }

        // Forcing the busy state on and then ending it runs the idle branch of setBusy once: it
        // deactivates the message manager and handles any restored pending URL.
        suspendCounter = 0;
        transitioning = true;
        setBusy(false, 1);
    }

    /**
     * Runs the debug hook when one is configured; returning false keeps the options menu from
     * being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (AppConfig.debugAction != null) AppConfig.debugAction.run();
        return false;
    }

    /**
     * The message manager is detached so that it holds no reference to the destroyed activity.
     */
    @Override
        protected void onDestroy() {
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setCallback(null);
            ProjectManager.getInstance().getMessageManager().setActivity(null);
        }

        super.onDestroy();
    }

    /**
     * The settings item is consumed without any action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logging is released, the orientation listener stops and the message manager is hidden and
     * detached while the activity is not in front; onResume reverses each step.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (AppLogger.getInstance() != null) AppLogger.getInstance().release();
        if (orientationListener != null && orientationRequired) orientationListener.disable();
        if (ProjectManager.getInstance() != null) ProjectManager.getInstance().getMessageManager().setVisible(false);
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setCallback(null);
            ProjectManager.getInstance().getMessageManager().setActivity(null);
        }
    }

    /**
     * Click handler for a back button in the layout; it behaves like the hardware back key.
     */
    public void onPressBack(View v) {
        reset();
    }

    /**
     * The listener is paused while the help activity is shown; the current help page is logged and
     * passed to it.
     */
    public void onPressHelp(View v) {
        if (orientationListener != null) orientationListener.disable();
        AppLogger.log(5, String.valueOf(helpPage));
        startActivity(new Intent(this, SKHelpActivity.class)
                .putExtra("com.meldetec.rutando.JGHelpActivity.default", helpPage));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppLogger.getInstance() != null) AppLogger.getInstance().acquire();
        // The listener is enabled only if the current screen still wants it, which
        // setOrientationEnabled tracks even while paused.
        if (orientationListener != null && orientationListening) orientationListener.enable();
        if (ProjectManager.getInstance() != null) {
            ProjectManager.getInstance().getMessageManager().setActivity(this);
            ProjectManager.getInstance().getMessageManager().setCallback(messageListener);
        }
        if (ProjectManager.getInstance() != null) ProjectManager.getInstance().getMessageManager().setVisible(true);

        // Re-pushing the stack retains the guide maps that onSaveInstanceState released.
        if (stackNeedsRestore) {
            restoreStack(navigationStack);
            stackNeedsRestore = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The top screen's state is saved into its item first, so it is included in the parceled
        // stack.
        saveCurrentState();
        outState.putParcelableArrayList("navigationStack", navigationStack);
        outState.putInt("help", helpPage);
        outState.putInt("openPano", panoCount);
        outState.putBoolean("orientationRequired", orientationRequired);
        outState.putParcelable("pendingAction", pendingUrl);
        ProjectManager.getInstance().saveState(outState);
        // Every item's guide map is released after saving, and stackNeedsRestore makes onResume
        // take them back if the activity continues.
        releaseGuideMaps();
        stackNeedsRestore = true;
    }

    //region Memory Handling

    @Override
    public void onTrimMemory(int level) {
        // The listed levels clear the memory manager's caches; any other level only reaches the
        // base class.
        switch (level) {
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_UI_HIDDEN:
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_COMPLETE:
                MemoryManager.getInstance().recycleAll();
                break;
        }

        super.onTrimMemory(level);
    }

    //endregion

    //region NavigationItem Class

    public static class NavigationItem implements Parcelable {
        /**
         * Type codes are compared by order in the parcel code (greater than 1, 2, 3 or 5), so
         * their values must keep that ordering; TYPE_POI_CUSTOM is handled before those
         * comparisons.
         */
        private static final int TYPE_PROJECT = 1;
        private static final int TYPE_OFTYPE = 2;
        private static final int TYPE_GUIDE = 5;
        private static final int TYPE_CARD = 6;
        private static final int TYPE_PANO = 7;
        private static final int TYPE_POI_CUSTOM = 8;

        /**
         * Current audio and location settings; new items copy them, and reset() sets them from the
         * item that becomes current.
         */
        static boolean globalAudioEnabled;
        static int globalLocationMode;

        private int type;
        private int mapId;
        private int guideId;
        private int programIndex;
        private String programName;
        private String title;
        private String tag;
        private String cardTag;
        private String cardName;
        private String packageName;
        /**
         * True when the item's screen lives under the "_2" tag.
         */
        private boolean restored;
        private Bundle extras;
        private ParamMap args;
        private boolean audioEnabled;
        private int locationMode;
        /**
         * Number of back-stack completions expected when this screen is popped, set by
         * replaceFragment or addFragment.
         */
        private int popCount;

        /**
         * Null program name, title, tag and package name become "", while card name and card tag
         * are stored as given; each new item takes the current global audio and location settings.
         */
        NavigationItem(int type, int mapId, int programIndex, int guideId, String mapName, String title, String packageName,
                       String tag, String card, String cardTag) {
            this.type = type;
            this.mapId = mapId;
            this.programIndex = programIndex;
            this.guideId = guideId;
            this.programName = mapName != null ? mapName : "";
            this.title = title != null ? title : "";
            this.tag = tag != null ? tag : "";
            this.packageName = packageName != null ? packageName : "";
            this.extras = null;
            this.restored = false;
            this.cardName = card;
            this.cardTag = cardTag;
            audioEnabled = globalAudioEnabled;
            locationMode = globalLocationMode;
            args = null;
            popCount = 0;
        }

        /**
         * The root screen; it has no map, guide or names.
         */
        static NavigationItem createProjectItem() {
            return new NavigationItem(TYPE_PROJECT, 0, 0, 0, null, null, null, null, null, null);
        }

        /**
         * A named overlay whose fragment tag is currentTag; mapId is the program and programIndex
         * the package.
         */
        static NavigationItem createTagItem(int pkgId, int pkgIndex, int guideId, String currentTag) {
            return new NavigationItem(TYPE_POI_CUSTOM, pkgId, pkgIndex, guideId, null, null, null, currentTag, null, null);
        }

        /**
         * The first argument is stored as mapId and the second as programIndex.
         */
        static NavigationItem createGuideItem(int pkgIndex, int pkgId, String title, int guideId, String mapName) {
            return new NavigationItem(TYPE_GUIDE, pkgIndex, pkgId, guideId, mapName, title, null, null, null, null);
        }

        /**
         * In the constructor's order, the card string is stored as packageName, lastAnim as
         * cardName and reason as cardTag.
         */
        static NavigationItem createCardItem(int pkgIndex, int pkgId, String title, int guideId, String mapName, String card, String lastAnim, String reason) {
            return new NavigationItem(TYPE_CARD, pkgIndex, pkgId, guideId, mapName, title, card, null, lastAnim, reason);
        }

        /**
         * The type string is stored as the program name; this type has no fragment tag, so
         * prepareCurrentFragment returns null for it.
         */
        static NavigationItem createOfType(int pkgId, String type) {
            return new NavigationItem(TYPE_OFTYPE, pkgId, 0, 0, type, null, null, null, null, null);
        }

        /**
         * A named overlay with zero ids.
         */
        static NavigationItem createNamedItem(String tag) {
            return new NavigationItem(TYPE_POI_CUSTOM, 0, 0, 0, null, null, null, tag, null, null);
        }

        /**
         * Copies the route's open type, card type and card into args so that fromUrl can choose
         * the screen; when the route is not found the args are left unchanged and later lookups
         * use their defaults.
         */
        static void fillGuideArgs(ParamMap args) {
            RouteCache route = ProjectManager.getInstance().getProjectStore().getRouteById(args.getIntOrZero("guide"));
            if (route != null) {
                args.put("openType", String.valueOf(route.getOpenType()));
                args.put("type", String.valueOf(route.getCardType()));
                args.put("card", route.getCard());
                // The route returned by the store is released once its values are copied.
                route.release();
            }
        }

        /**
         * A null URL gives the project screen; web and phone types give null, since they leave the
         * app instead of pushing a screen.
         */
        static NavigationItem fromUrl(JGUrl url) {
            NavigationItem result;
            if (url == null) result = createProjectItem();
            else {
                ParamMap args = url.getParams();
                switch (url.getType()) {
                    case 0:
                    case 1:
                    case 2:
                        result = null;
                        break;

                    // A program link opens the program view when the property list enables it,
                    // otherwise the project screen set to that program.
                    case 3:
                        if (PlistLoader.getInstance().getBoolean("hasProgramView", false)) {
                            result = createOfType(args.getIntOrZero("program"), null);
                        } else {
                            result = createProjectItem().setMapId(args.getIntOrZero("program"));
                        }
                        break;

                    // Type 5 is a guide. With an open type of 0, or no route, it becomes a guide
                    // screen; otherwise control falls into the card case, e.g. a route with open
                    // type 1 and card type 1 yields a pano item.
                    case 5:
                        fillGuideArgs(args);

                        if (args.getInt("openType", 0) == 0) {
                            result = createGuideItem(args.getIntOrZero("program"), args.getIntOrZero("package"), "", args.getIntOrZero("guide"), "");
                            break;
                        }
                        // otherwise the guide opens as a card

                    case 6:
                        // Card type 0 gives a card, 1 a pano, and anything else falls back to the
                        // program or project screen as in case 3.
                        switch (args.getInt("type", 0)) {
                            case 0:
                                result = createCardItem(args.getIntOrZero("program"), args.getIntOrZero("package"), "",
                                        args.getIntOrZero("guide"), "", args.getStringOrDefault("card", ""), "", "");
                                break;

                            case 1:
                                result = createPanoItem(args.getIntOrZero("program"), args.getIntOrZero("package"), "",
                                        args.getIntOrZero("guide"), "", args.getStringOrDefault("card", ""), "", "");
                                break;
                            default:
                                if (PlistLoader.getInstance().getBoolean("hasProgramView", false)) {
                                    result = createOfType(args.getIntOrZero("program"), null);
                                } else {
                                    result = createProjectItem().setMapId(args.getIntOrZero("program"));
                                }
                        }
                        break;

                    // A guide screen with the "poi" argument; putArg adds the argument only when
                    // the value is non-empty.
                    case 8:
                        result = createGuideItem(args.getIntOrZero("program"), args.getIntOrZero("package"), "",
                                args.getIntOrZero("guide"), "")
                                .putArg("poi", args.getStringOrDefault("poi", ""));
                        break;

                    // Unknown types open the project screen.
                    default:
                        result = createProjectItem();
                }
            }
            return result;
        }
        static NavigationItem createPanoItem(int pkgIndex, int pkgId, String title, int guideId, String mapName, String card, String lastAnim, String reason) {
            return new NavigationItem(TYPE_PANO, pkgIndex, pkgId, guideId, mapName, title, card, null, lastAnim, reason);
        }

        /**
         * Reads fields in exactly the order writeToParcel wrote them. Fields not stored for a type
         * keep Java defaults (0 or null), unlike the main constructor, which turns null strings
         * into "".
         */
        NavigationItem(Parcel in) {
            type = in.readInt();
            popCount = in.readInt();
            // the stored fields depend on the item type
            if (type == TYPE_POI_CUSTOM) {
                tag = (String) in.readValue(String.class.getClassLoader());
            } else if (type > TYPE_PROJECT) {
                mapId = in.readInt();
                programName = (String) in.readValue(String.class.getClassLoader());
                if (type > TYPE_OFTYPE) {
                    programIndex = in.readInt();
                    title = in.readString();
                    // Types above 3 (guide, card, pano) also carry a guide id, and types above
                    // TYPE_GUIDE carry the package, tag and card strings.
                    if (type > 3) {
                        guideId = in.readInt();
                        if (type > TYPE_GUIDE) {
                            packageName = (String) in.readValue(String.class.getClassLoader());
                            tag = (String) in.readValue(String.class.getClassLoader());
                            cardName = (String) in.readValue(String.class.getClassLoader());
                            cardTag = (String) in.readValue(String.class.getClassLoader());
                        }
                    }
                }
            }
            // The trailing fields are written for every type, after the type-specific part.
            restored = in.readByte() != 0;
            audioEnabled = in.readByte() != 0;
            locationMode = in.readInt();
            // The count is the length of the flat string array written by writeToParcel, so
            // readStringArray gets an array of exactly that size; 0 means no args.
            int argCount = in.readInt();
            if (argCount > 0) {
                String [] array = new String[argCount];
                in.readStringArray(array);
                args = ParamMap.fromArray(array);
            } else {
                args = null;
            }
            // Extras may be null; writeValue and readValue carry the null through.
            extras = (Bundle) in.readValue(Bundle.class.getClassLoader());
        }

        NavigationItem setMapId(int mapId) {
            this.mapId = mapId;
            return this;
        }

        /**
         * An empty or null value removes the key instead of storing it.
         */
        NavigationItem putArg(String key, String value) {
            if (!JGTextManager.isNullOrEmpty(value)) {
                if (args == null) {
                    args = new ParamMap();
                }
                args.put(key, value);
            } else {
                removeArg(key);
            }

            return this;
        }

        void setRestored(boolean restored) {
            this.restored = restored;
        }

        /**
         * When the last key is removed, args is set to null so that the parcel writes a count of
         * 0.
         */
        NavigationItem removeArg(String key) {
            if (args != null) {
                args.remove(key);
                if (args.size() == 0) {
                    args = null;
                }
            }
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The type and popCount come first because the reader needs the type to know which fields
         * follow; any change here must be mirrored in the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(type);
            dest.writeInt(popCount);
            if (type == TYPE_POI_CUSTOM) {
                dest.writeValue(tag);
            } else if (type > TYPE_PROJECT) {
                dest.writeInt(mapId);
                dest.writeValue(programName);

                if (type > TYPE_OFTYPE) {
                    dest.writeInt(programIndex);
                    dest.writeString(title);

                    if (type > 3) {
                        dest.writeInt(guideId);

                        if (type > TYPE_GUIDE) {
                            dest.writeValue(packageName);
                            dest.writeValue(tag);
                            dest.writeValue(cardName);
                            dest.writeValue(cardTag);
                        }
                    }
                }
            }
            dest.writeByte((byte) (restored ? 1 : 0));
            dest.writeByte((byte) (audioEnabled ? 1 : 0));
            dest.writeInt(locationMode);
            // The count written is twice the entry count, which must equal the length of
            // args.toArray() for the reader to rebuild the map.
            if (args != null && args.size() > 0) {
                dest.writeInt(args.size() * 2);
                dest.writeStringArray(args.toArray());
            } else {
                dest.writeInt(0);
            }
            dest.writeValue(extras);
        }

        public static final Creator<NavigationItem> CREATOR = new Creator<NavigationItem>() {
            @Override
            public NavigationItem createFromParcel(Parcel in) {
                return new NavigationItem(in);
            }

            @Override
            public NavigationItem[] newArray(int size) {
                return new NavigationItem[size];
            }
        };

        /**
         * Exactly these types retain a GuideMap when pushed and release it when popped.
         */
        boolean hasMap() {
            return type == TYPE_GUIDE || type == TYPE_CARD || type == TYPE_PANO;
        }

        int getType() {
            return type;
        }

        public void setCardName(String cardName) {
            this.cardName = cardName;
        }

        public int getMapId() {
            return mapId;
        }

        public void setCardTag(String cardTag) {
            this.cardTag = cardTag;
        }

        public int getProgramIndex() {
            return programIndex;
        }

        public int getGuideId() {
            return guideId;
        }

        public String getProgramName() {
            return programName != null ? programName : "";
        }

        public String getTag() {
            return tag;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isAudioEnabled() {
            return audioEnabled;
        }

        public int getLocationMode() {
            return locationMode;
        }

        /**
         * Named overlays use their own tag; program-type items return null and therefore get no
         * fragment.
         */
        String getFragmentTag() {
            switch (type) {
                case TYPE_PROJECT: return "ProjectFragment";
                case TYPE_GUIDE: return "GuideFragment";
                case TYPE_CARD: return "CardFragment";
                case TYPE_PANO: return "PanoFragment";
                case TYPE_POI_CUSTOM: return tag;
            }
            return null;
        }

        /**
         * True for cards and panos only, since TYPE_POI_CUSTOM is the sole higher code and is
         * excluded.
         */
        boolean isDetailType() {
            return type >= TYPE_CARD && type != TYPE_POI_CUSTOM;
        }

        public String getCardName() {
            return cardName;
        }

        public String getCardTag() {
            return cardTag;
        }

        /**
         * True when either the card tag or the card name is non-empty.
         */
        public boolean hasCard() {
            return !(JGTextManager.isNullOrEmpty(cardTag) && JGTextManager.isNullOrEmpty(cardName));
        }

        /**
         * -2 selects the primary program and -3 the secondary one, which are retained before being
         * returned; other negative ids give null, and non-negative ids are looked up by id.
         */
        public Navigator getMap() {
            Navigator result;
            if (mapId < 0) {
                result = null;
                if (mapId == -2) result = ProjectManager.getInstance().getProjectStore().getPrimaryProgram();
                else if (mapId == -3) result = ProjectManager.getInstance().getProjectStore().getSecondaryProgram();
                if (result != null) result.retain();

            } else result = ProjectManager.getInstance().getProjectStore().getProgramById(mapId);
            return result;
        }

        public RouteCache getGuide() {
            return ProjectManager.getInstance().getProjectStore().getRouteById(guideId);
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * Creates the bundle on first use so that saveCurrentState always has somewhere to write.
         */
        Bundle ensureExtras() {
            if (extras == null) extras = new Bundle();
            return extras;
        }

        boolean isPoi() {
            return type == TYPE_POI_CUSTOM;
        }
    }

    //endregion

    //region Messaging

    private JGMessageManager.MessageCallback messageListener = new JGMessageManager.MessageCallback() {

        // Builds the message shown for a guide download event: id 0 is used for a finished
        // download and id 1 for an error. It returns null, so nothing is shown, when items or the
        // route are missing, for other ids, or when a finished download belongs to a parked URL.
        @Override
        public Bundle createMessageBundle(Bundle items, int id) {
            Bundle result = null;

            if (items != null) {
                // The route is looked up by the "guideId" entry and released after the message is
                // built, on every path that found it.
                RouteCache route = ProjectManager.getInstance().getProjectStore().getRouteById(items.getInt("guideId"));
                if (route != null) {
                    result = new Bundle();

                    switch (id) {
                        case 0:
                            // A parked URL takes over: it is marked for launch and the placeholder
                            // is popped, and setBusy opens the URL once that pop completes.
                            if (pendingUrl != null) {
                                pendingUrlLaunch = true;
                                reset();
                                result = null;
                                break;
                            }

                            // messageType is 0 while any guide map is retained and 1 when none is;
                            // messageArgs pairs the "$[guide]" placeholder with the route's text.
                            result.putInt("messageType", guideMaps.size() > 0 ? 0 : 1);
                            result.putString("messageId", "download_finished");
                            String [] argsPkgOK = {"$[guide]", route.toString()};
                            result.putStringArray("messageArgs", argsPkgOK);
                            break;

                        case 1:
                            result.putInt("messageType", 0);
                            String messageId;
                            // The error message id depends on the error type and on whether the
                            // route reports a version mismatch, each case having an update
                            // variant.
                            switch (items.getInt("errorType")) {
                                case -1:
                                    messageId = "alert_down_error_network";
                                    break;

                                case 21:
                                    messageId = route.isVersionMismatch() ? "alert_down_error_guide_upd" : "alert_down_error_guide";
                                    break;

                                default:
                                    messageId = route.isVersionMismatch() ? "alert_down_error_upd" : "alert_down_error";
                            }
                            result.putString("messageId", messageId);
                            String [] argsPkg = {"$[guide]", route.toString()};
                            result.putStringArray("messageArgs", argsPkg);

                            // A failed download drops the parked URL and pops the placeholder, so
                            // the user returns to the screen below it.
                            if (pendingUrl != null) {
                                pendingUrl = null;
                                reset();
                            }
                            break;

                        default:
                            result = null;
                    }
                    route.release();
                }
            }

            return result;
        }

        // When the user acted on the message and no guide map is retained, the guide opens through
        // showDetail with its default program, map id 0 and an empty title; the route is released
        // afterwards.
        @Override public void onMessageClosed(boolean invoked, Bundle items) {
            if (invoked && items != null) {
                int id = items.getInt("guideId");
                if (guideMaps.size() == 0) {
                    RouteCache guideItem = ProjectManager.getInstance().getProjectStore().getRouteById(id);
                    if (guideItem != null) {
                        showDetail(guideItem, 0, guideItem.getDefaultProgram(), "");
                        guideItem.release();
                    }
                }
            }
        }
    };

    //endregion
}
