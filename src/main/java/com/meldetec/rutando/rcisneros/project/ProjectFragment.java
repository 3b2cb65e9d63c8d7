/*
 * Shows a horizontal strip of packages (the areas linked from the navigator), a paged gallery of
 * main links with one indicator button per page, and a vertical list of the guides in the shown
 * package. Tapping a package or a gallery link goes through changePackage, which fades the guide
 * list out; PackageSwitchListener then swaps in the pending package's guides and fades the list
 * back in. The navigator and the shown package are held with retainLevel(2) while in use and
 * released with releaseLevel(2) when replaced or when the view is destroyed. Guide actions arrive
 * in guideActionListener; confirmed deletes and cancels are tracked in pendingIds until
 * guideStateListener reports their outcome.
 */
package com.meldetec.rutando.rcisneros.project;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.library.extensions.gallery.GalleryListener;
import com.meldetec.library.extensions.gallery.GalleryListenerAdapter;
import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.rcisneros.AdapterCallback;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.JGView_00.SpacingItemDecoration;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.RecyclerCallback;
import com.meldetec.rutando.rcisneros.cache.MapListener;
import com.meldetec.rutando.rcisneros.cache.MapListenerAdapter;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.guide.GuideAdapterListener;
import com.meldetec.rutando.rcisneros.guide.GuideItemAdapter;
import com.meldetec.rutando.rcisneros.guide.GuideListAdapter;
import com.meldetec.rutando.rcisneros.guide.GuidePackageAdapter;
import com.meldetec.rutando.rcisneros.guide.SwipeGuideHolder;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;
import com.meldetec.rutando.rcisneros.level.model.Area;
import com.meldetec.rutando.rcisneros.level.model.GuideItem;
import com.meldetec.rutando.rcisneros.level.model.Navigator;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import java.util.HashSet;
import java.util.List;

public class ProjectFragment extends BaseFragment
{
    /**
     * Package whose guides fill guideList; it holds a retainLevel(2) that clearSelection releases.
     */
    private Area currentPackage;
    private RecyclerView packageList;
    private LinearLayoutManager packageLayoutManager;
    private JGGalleryView linksGallery;
    private LinearLayout indicatorLayout;
    private RecyclerView guideList;
    /**
     * Taken from the navigation item and retained in initView; onDestroyView releases it and sets
     * it to null, so a non-null value means cleanup is still due.
     */
    private Navigator navigator;
    /**
     * Ids of guides whose delete or cancel the user confirmed. The action listener shows no new
     * dialog while an id is here, and guideStateListener removes it after showing the follow-up
     * alert.
     */
    private HashSet<Integer> pendingIds;
    /**
     * Index of the highlighted indicator button, or -1 before the first selectLink call.
     */
    private int selectedIndex;
    /**
     * Number of gallery links, which is also the number of indicator buttons and the divisor in
     * indicatorLayoutListener.
     */
    private int linkCount;
    /**
     * Largest indicator width in pixels; onCreateView reads it before initView so that
     * createIndicatorButton can use it.
     */
    private int circleMaxSize;
    private ImageButton[] indicatorButtons;
    /**
     * Package chosen by changePackage and shown only when the fade out ends; a second change
     * before then overwrites it, so the last choice wins.
     */
    private Area pendingPackage;
    private Animation fadeOutAnimation, fadeInAnimation;
    /**
     * Touch listener that blocks all events (used when the package is changing)
     */
    private RecyclerView.OnItemTouchListener touchBlocker =
        new RecyclerView.OnItemTouchListener()
        {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // Claiming every gesture sends it to onTouchEvent below, which ignores it, so rows
                // under the blocker get neither taps nor drags.
                return true;
            }
            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            }
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean b) {
            }
        };
    private RecyclerCallback packageClickListener = new RecyclerCallback() {
        @Override
        public void onItemSelected(RecyclerView.Adapter adapter, Object item, int actionId) {
            // actionId is the tapped position; offset 0 aligns that package with the left edge of
            // the strip.
            packageLayoutManager.scrollToPositionWithOffset(actionId, 0);
            changePackage((Area)item);
        }
    };
    private AdapterCallback linkClickListener = new AdapterCallback() {
        @Override
        public void onAdapterItemSelected(Adapter adapter, Object item, int actionId) {
            // Each link carries the area it opens, so tapping one switches the shown package just
            // as the strip does.
            changePackage(((GuideItem)item).getArea());
        }
    };
    /**
     * Selects the package that is mostly visible once the scroll stops
     */
    private RecyclerView.OnScrollListener packageScrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The first visible item may be mostly scrolled off. For a width of 200
                        // and a left of -120 the hidden share is 0.6, above 0.5, so the next item
                        // is chosen instead; the last item is never advanced past, and a null
                        // holder keeps the first visible index.
                        int index = packageLayoutManager.findFirstVisibleItemPosition();
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(index);
                        if (holder != null && index < recyclerView.getAdapter().getItemCount() - 1) {
                            View itemView = holder.itemView;
                            if (itemView != null && (float)-itemView.getLeft() / itemView.getWidth() > 0.5)
                                index++;
                        }
                        ((GuidePackageAdapter)packageList.getAdapter()).selectItem(index);
                    }
                }
            };
    /**
     * Callback for events originating in GuideItemAdapter
     */
    private GuideAdapterListener guideActionListener =
        new GuideAdapterListener() {
            @Override
            public void onSelectionChanged(GuideItemAdapter adapter, int index, boolean isOpen) {
                // A null holder means the row is not laid out, so no row is opened or closed here.
                SwipeGuideHolder holder = (SwipeGuideHolder)guideList.findViewHolderForAdapterPosition(index);
                if (holder != null) holder.setOpen(isOpen, true);
            }
            @Override
            public void onItemClick(GuideItemAdapter adapter, final RouteCache guide, int action) {
                // Branches by action: 3 opens the detail view, 2 queues a download, 10 asks to
                // delete, 11 asks to cancel, -1 does nothing, and any other value shows a short
                // toast with the guide title.
                switch (action) {
                    case 3 :
                        callbacks.showDetail(guide, 0, 0, null);
                        AppLogger.log(68, String.valueOf(guide.getId()));
                        break;
                    case 2 :
                        {
                            ProjectManager.getInstance().enqueueDownload(guide);
                            break;
                        }
                    case 10 :
                        // An id still in pendingIds means an earlier confirmed request has not
                        // been reported back yet, so no second dialog is shown.
                        if (!pendingIds.contains(guide.getId())) {
                            final DialogInterface.OnClickListener okAction =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The dialog may be answered after the manager is gone;
                                        // the id is recorded only when the request is actually
                                        // sent.
                                        if (ProjectManager.isInstanceCreated()) {
                                            pendingIds.add(guide.getId());
                                            ProjectManager.getInstance().deleteGuide(guide);
                                            AppLogger.log(71, String.valueOf(guide.getId()));
                                        }
                                    }
                                };
                            JGTextManager.getInstance().showAlert("alert_down_delete", okAction, null, getActivity(), new String[]{"$[guide]", guide.toString()});
                        }
                        break;
                    case 11 :
                        if (!pendingIds.contains(guide.getId())) {
                            final DialogInterface.OnClickListener okAction =
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (ProjectManager.isInstanceCreated()) {
                                            pendingIds.add(guide.getId());
                                            ProjectManager.getInstance().cancelDownload(guide);
                                            AppLogger.log(70, String.valueOf(guide.getId()));
                                        }
                                    }
                                };
                            // A guide with a version mismatch gets "alert_upd_cancel", any other
                            // guide "alert_down_cancel"; guideStateListener later picks the
                            // matching "_canceled" text with the same test.
                            final String textId = "alert_" + (guide.isVersionMismatch() ? "upd_" : "down_") + "cancel";
                            JGTextManager.getInstance().showAlert(textId, okAction, null, getActivity(), new String[]{"$[guide]", guide.toString()});
                        }
                        break;
                    case -1:
                        break;
                    default :
                        JGTextManager.getInstance().showFormattedMessage("view_02_alert_pending_guide", getContext(), Toast.LENGTH_SHORT, new Object[]{guide.getTitle()});
                }
            }
        };
    /**
     * Shows the pending alerts once a download is canceled or a guide is deleted
     */
    private MapListener guideStateListener =
        new MapListenerAdapter() {
            private void showAlert(int guideId, String textId) {
                // Callbacks for guides not confirmed in this screen show nothing; removing the id
                // lets the user act on that guide again.
                if (pendingIds.contains(guideId)) {
                    JGTextManager.getInstance().showAlert(textId, null, getActivity());
                    pendingIds.remove(guideId);
                }
            }
            @Override
            public void onItemAdded(ProjectManager projectManager, RouteCache guide, GuideDownload download) {
                // Same mismatch test as the cancel dialog, giving "alert_upd_canceled" or
                // "alert_down_canceled".
                String textId = "alert_" + (guide.isVersionMismatch() ? "upd" : "down") + "_canceled";
                showAlert(guide.getId(), textId);
            }
            @Override
            public void onLevelChanged(ProjectManager projectManager, int level) {
                // The level value is the key looked up in pendingIds for the deleted-guide alert.
                showAlert(level, "alert_down_deleted");
            }
    };
    private final View.OnClickListener indicatorClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the index set in createIndicatorButton; the highlight moves later,
                // when the gallery reports the new page to galleryListener.
                int position = (Integer)view.getTag();
                if (position != selectedIndex)
                    linksGallery.scrollToPosition(position, true);
            }
        };
    /**
     * Adjust the indicator button width so that all the circles fit in the layout
     */
    private final ViewTreeObserver.OnGlobalLayoutListener indicatorLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastWidth = 0;
            @Override
            public void onGlobalLayout() {
                // Global layout fires on every layout pass; comparing with lastWidth resizes only
                // on a real width change, and starting lastWidth at 0 makes the first non-zero
                // width apply.
                if (indicatorLayout.getWidth() != lastWidth) {
                    lastWidth = indicatorLayout.getWidth();
                    // linkCount is at least 2 here because the listener is registered only then.
                    // Example: 300 px and 5 links give 60 px, cut down to circleMaxSize if that is
                    // smaller.
                    int maxSize = lastWidth / linkCount;
                    if (maxSize > circleMaxSize) maxSize = circleMaxSize;
                    for (ImageButton button : indicatorButtons) {
                        ViewGroup.LayoutParams params = button.getLayoutParams();
                        params.width = maxSize;
                        button.setLayoutParams(params);
                    }
                }
            }
        };
    /**
     * Update the indicator when the gallery page changes
     */
    private GalleryListener galleryListener =
        new GalleryListenerAdapter() {
            @Override
            public void onPageSelected(int position, Object item) {
                // Keeps the highlight in step with swipes and with scrolls started by indicator
                // taps.
                selectLink(position);
            }
        };

    public static ProjectFragment newInstance() {
        return new ProjectFragment();
    }

    private View initView(View rootView, JGMainActivity.NavigationItem navigationItem) {
        // Without a navigation item no field is set and the inflated layout is returned
        // unconfigured.
        if (navigationItem != null) {
            notifyHostPosition(1);
            Bundle args = navigationItem.getExtras();
            // pendingIds and both animations exist before any list is wired, since the listeners
            // reach them as soon as they can fire.
            pendingIds = new HashSet<>();
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(),
                                                            android.R.anim.fade_out);
            fadeOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeInAnimation = AnimationUtils.loadAnimation(getContext(),
                                                           android.R.anim.fade_in);
            fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            // The end of the fade out is where the package swap happens.
            fadeOutAnimation.setAnimationListener(new PackageSwitchListener());
            navigator = navigationItem.getMap();
            if (navigator != null) {
                // Paired with releaseLevel(2) in onDestroyView.
                navigator.retainLevel(2);
                // getInt returns 0 when the key is absent, and no extras give -1; setupPackageList
                // treats both as no preference.
                setupPackageList(rootView, (args != null) ? args.getInt("selectedPackage") : -1);
            }
            // Links come from ProjectManager rather than the navigator, so the gallery is set up
            // even without a package list.
            List<GuideItem> links = ProjectManager.getInstance().getProjectStore().getLinksByGroup("main");
            if (links != null)
                setupLinksGallery(rootView, links);
        }
        return rootView;
    }

    @Override
    protected String getNavigationKey() {
        return "ProjectFragment";
    }

    /**
     * Setup the package list
     * @param view      Current view
     * @param centerIndex    Id of the package to select
     */
    private void setupPackageList(View view, int centerIndex) {
        packageList = (RecyclerView)view.findViewById(R.id.guidePackageList);
        if (packageList != null) {
            packageList.setHasFixedSize(true);
            packageLayoutManager = new LinearLayoutManager(getContext(),
                                                           LinearLayoutManager.HORIZONTAL,
                                                           false);
            packageList.setLayoutManager(packageLayoutManager);
            GuidePackageAdapter packageAdapter = new GuidePackageAdapter(navigator.getLinkedAreas());
            int selectIndex = -1;
            // Only positive ids are looked up; a negative result from indexOfPackage, or no
            // lookup, falls back to the first package.
            if (centerIndex > 0)
                selectIndex = packageAdapter.indexOfPackage(centerIndex);
            packageAdapter.setListener(packageClickListener);
            packageAdapter.selectItem((selectIndex >= 0) ? selectIndex : 0);
            packageList.setAdapter(packageAdapter);
            packageList.addOnScrollListener(packageScrollListener);
            // With no packages guideList stays null, and changePackage then shows a package
            // without animating.
            if (packageAdapter.getItemCount() > 0)
                setupGuideList(view);
        }
    }

    /**
     * Configure the main gallery view with the links
     * @param view View with the gallery
     * @param links Items to show
     */
    private void setupLinksGallery(View view, List<GuideItem> links) {
        linksGallery = (JGGalleryView)view.findViewById(R.id.linksGallery);
        if (linksGallery != null) {
            GuideListAdapter mainAdapter = new GuideListAdapter(links);
            mainAdapter.setItemClickListener(linkClickListener);
            linksGallery.setAdapter(mainAdapter);
            linkCount = links.size();
            // -1 lets the first selectLink highlight a button without clearing an earlier one.
            selectedIndex = -1;
            indicatorLayout = (LinearLayout)view.findViewById(R.id.imageIndicator);
            if (indicatorLayout != null) {
                // With one link or none there is nothing to page through, so the indicator is
                // hidden; this also keeps indicatorLayoutListener from dividing by zero.
                if (linkCount > 1)
                    indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(indicatorLayoutListener);
                else
                    indicatorLayout.setVisibility(View.GONE);
                // Setup indicator
                indicatorButtons = new ImageButton[linkCount];
                // Buttons are created even when the indicator is hidden, so selectLink always has
                // a button to index.
                for (int i = 0; i < linkCount; i++) {
                    indicatorButtons[i] = createIndicatorButton(i);
                    indicatorLayout.addView(indicatorButtons[i]);
                }
                // The gallery listener and the first selection both index indicatorButtons, so
                // they are set only when the indicator layout exists.
                linksGallery.setGalleryListener(galleryListener);
                // First selection
                if (linkCount > 0)
                    selectLink(0);
            }
        }
    }

    private ImageButton createIndicatorButton(int index) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(R.drawable.view_help_button);
        // Read back by indicatorClickListener as the gallery position.
        button.setTag(index);
        ViewUtils.setBackgroundCompat(button, (Drawable) null);
        // Starts at full size; indicatorLayoutListener narrows it once the layout width is known.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(circleMaxSize, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(layout);
        button.setOnClickListener(indicatorClickListener);
        return button;
    }

    private void showPackage(Area p) {
        // Retaining p before clearSelection releases the old package keeps the count balanced even
        // when p is the package already shown.
        if (p != null) p.retainLevel(2);
        if (guideList != null) {
            GuideItemAdapter adapter = (GuideItemAdapter)guideList.getAdapter();
            // A null package empties the list; scrolling to 0 makes the new guides start at their
            // first row.
            adapter.setItems((p != null) ? p.getGuides() : null);
            LinearLayoutManager manager = (LinearLayoutManager)guideList.getLayoutManager();
            manager.scrollToPositionWithOffset(0, 0);
        }
        clearSelection();
        currentPackage = p;
    }

    /**
     * Deactivate and clear the current package
     */
    void clearSelection() {
        // Releases only the level that showPackage retained; the field is nulled, so a second call
        // does nothing.
        if (currentPackage != null) {
            currentPackage.releaseLevel(2);
            currentPackage = null;
        }
    }

    void setScrollBlocked(boolean isBlocked) {
        // Passing false attaches touchBlocker to both lists and true detaches it; changePackage
        // passes false while the fade runs and onAnimationEnd passes true afterwards.
        if (isBlocked) {
            if (packageList != null) packageList.removeOnItemTouchListener(touchBlocker);
            if (guideList != null) guideList.removeOnItemTouchListener(touchBlocker);
        } else {
            if (packageList != null) packageList.addOnItemTouchListener(touchBlocker);
            if (guideList != null) guideList.addOnItemTouchListener(touchBlocker);
        }
    }

    /**
     * Change package
     * @param p      New package
     */
    void changePackage(Area p) {
        // Choosing the package already shown starts no fade.
        if (currentPackage != p) {
            if (guideList != null) {
                pendingPackage = p; // Wait for the animation to finish before showing
                setScrollBlocked(false);
                // Stops any fade still running on the list so the fade out starts at once.
                guideList.clearAnimation();
                guideList.startAnimation(fadeOutAnimation);
            } else {
                // Without a guide list there is nothing to animate, so the switch is immediate.
                showPackage(p);
            }
        }
    }

    /**
     * Setup the guide list in the view
     * @param rootView Root view
     */
    private void setupGuideList(View rootView) {
        guideList = (RecyclerView)rootView.findViewById(R.id.guideList);
        if (guideList != null) {
            if (ProjectManager.isInstanceCreated()) {
                // Removed again in onDestroyView under the same two conditions.
                ProjectManager.getInstance().addListener(guideStateListener);
            }
            guideList.setHasFixedSize(true);
            guideList.setLayoutManager(new LinearLayoutManager(getContext(),
                                                               LinearLayoutManager.VERTICAL,
                                                               false));
            guideList.addItemDecoration(new SpacingItemDecoration(0, getContext().getResources().getDimensionPixelSize(R.dimen.view_padding_6)));
            // Guides of a package already chosen, or null for an empty list until the first
            // showPackage.
            GuideItemAdapter adapter = new GuideItemAdapter((currentPackage != null) ? currentPackage.getGuides() : null);
            adapter.setListener(guideActionListener);
            guideList.setAdapter(adapter);
        }
    }

    /**
     * Update the selected index
     * @param index New selection
     */
    private void selectLink(int index) {
        // Repeating the current index does nothing; otherwise the old highlight is cleared before
        // the new one is set.
        if (selectedIndex != index) {
            if (selectedIndex != -1)
                ViewUtils.setSelectedState(indicatorButtons[selectedIndex], false);
            selectedIndex = index;
            // index goes straight into indicatorButtons, which holds one button per link.
            ViewUtils.setSelectedState(indicatorButtons[selectedIndex], true);
        }
    }

    @Override
    public boolean shouldInterceptBack() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read first because initView builds the indicator buttons at this width.
        circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_link_circle_maxsize);
        return initView(inflater.inflate(R.layout.fragment_jgview_02_menu, container, false), getNavigationItem());
    }

    @Override
    public void onDestroyView() {
        if (navigator != null) {
            if (packageList != null) {
                GuidePackageAdapter adapter = (GuidePackageAdapter)packageList.getAdapter();
                // Detaching the adapter first stops the list from binding holders that
                // releaseHolders then frees.
                packageList.setAdapter(null);
                packageList.clearOnScrollListeners();
                if (adapter != null) adapter.releaseHolders();
                if (guideList != null) {
                    if (ProjectManager.isInstanceCreated()) {
                        // Unregistered before the adapter goes, so no late callback shows alerts
                        // for a destroyed view.
                        ProjectManager.getInstance().removeListener(guideStateListener);
                    }
                    GuideItemAdapter guideAdapter = (GuideItemAdapter)guideList.getAdapter();
                    guideList.setAdapter(null);
                    if (guideAdapter != null) guideAdapter.releaseHolders();
                }
            }
            if (linksGallery != null) {
                GuideListAdapter mainAdapter = (GuideListAdapter)linksGallery.getAdapter();
                // The gallery adapter is detached before its holders are cleared, as with the
                // lists above.
                linksGallery.setAdapter(null);
                if (mainAdapter != null) mainAdapter.clearHolders();
            }
            // Undoes retainLevel(2) from initView. navigator is set to null afterwards so a second call
            // skips all of this cleanup.
            navigator.releaseLevel(2);
            navigator.release();
            navigator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stores the shown package's id under "selectedPackage", the same key initView reads for
        // the first selection.
        if (currentPackage != null)
            bundle.putInt("selectedPackage", currentPackage.getId());
    }

    @Override
    public void onStart() {
        // Gallery views are released in onStop and rebuilt here, so they exist only while the
        // fragment is visible.
        if (linksGallery != null)
            linksGallery.restoreViews();
        super.onStart();
    }

    @Override
    public void onStop() {
        if (linksGallery != null)
            linksGallery.releaseViews();
        super.onStop();
    }

    /**
     * Change the package visible once the fade out animation has finished
     */
    class PackageSwitchListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // showPackage retains pendingPackage and releases the previous package; removing the
            // blocker then makes both lists respond again while the list fades in.
            showPackage(pendingPackage);
            setScrollBlocked(true);
            guideList.startAnimation(fadeInAnimation);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}
