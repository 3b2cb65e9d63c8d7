/*
 * Binds a route cache item to a list row whose front panel can be dragged left to uncover a back
 * panel holding a delete button. A touch listener, attached only while swipe is enabled, turns
 * horizontal drags into front view offsets and settles the panel open or closed with a 100 ms
 * ValueAnimator. The owner hears about swipe starts, open changes and clicks through
 * GuideItemListener. The item's download listener rebuilds the status image, progress views,
 * actions and clickability from the item's state and download results. It subscribes to
 * ProjectManager connectivity only while progress is shown, so offline text can replace progress.
 */
package com.meldetec.rutando.rcisneros.guide;

import android.animation.ValueAnimator;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.cache.MapListener;
import com.meldetec.rutando.rcisneros.cache.MapListenerAdapter;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;
import com.meldetec.rutando.rcisneros.level.LoadListenerAdapter;
import com.meldetec.rutando.rcisneros.map.guide.DownloadItemListener;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import java.util.Locale;

/**
 * Holder for a guide item using swipe animation
 *
 */
public class SwipeGuideHolder extends RecyclerView.ViewHolder {
    private TextView titleLabel;
    private ImageView thumbImage;
    private View selectedView;
    private View frontView;
    private View backView;
    private View disabledView;
    private ImageButton deleteButton;
    private ImageView statusImage;
    private View progressView;
    private SeekBar progressBar;
    private ProgressBar loadingView;
    private TextView statusLabel;
    private ImageView poiIcon;
    private ImageView panoIcon;
    private ImageView audioIcon;
    private TextView poiCount;
    private TextView panoCount;
    private TextView audioCount;
    private ImageView scrollIcon;
    /**
     * This is null between unbindItem and the next non-null bindItem; the connectivity and image
     * callbacks check it before use.
     */
    private RouteCache item;
    private GuideItemListener swipeListener;
    /**
     * The pointer id and raw screen coordinates are captured on ACTION_DOWN. Raw coordinates do
     * not change when the row itself moves, so drags are measured against a fixed origin.
     */
    private int pointerId;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    /**
     * This is set before any slide animation starts, so it can lead the front view's actual x
     * position.
     */
    private boolean open;
    /**
     * swiping means the current drag passed the horizontal slop. swipeActive means the one-time
     * swipe start work has run for this gesture. touchPending means the gesture is still
     * undecided.
     */
    private boolean swiping;
    private boolean swipeActive;
    private boolean touchPending;
    /**
     * Tells whether managerListener is registered with ProjectManager; only setListening changes
     * it.
     */
    private boolean listening;
    /**
     * Tells whether swipe is enabled; it also lets the scroll hint icon show while the back panel
     * is hidden.
     */
    private boolean expanded;
    /**
     * Comes from isVersionMismatch and picks the update texts instead of the download texts.
     */
    private boolean updating;
    private boolean online;
    /**
     * Controls whether the delete button may show, and after a download result whether the
     * progress bar shows.
     */
    private boolean deleteEnabled;
    private boolean clickable;
    /**
     * The progress bar's max is set once; resetting this flag lets the next progress call set it
     * again.
     */
    private boolean progressMaxSet;
    /**
     * This is a negative padding added to the delete button's x, so the button sits that far left
     * of the front view's right edge.
     */
    private final float buttonOffset;
    private final float touchSlop;
    private LoadListenerAdapter imageListener;
    /**
     * A format string taking one integer percentage; while it is null, progress calls leave the
     * status label alone.
     */
    private String progressFormat;
    /**
     * The value -1 means no action. The row click reports primaryAction and the delete button
     * reports secondaryAction.
     */
    private int secondaryAction;
    private int primaryAction;
    /**
     * How far the front view slides left when the panel is open.
     */
    private final float backWidth;
    private ValueAnimator slideAnimator;
    /**
     * Replays the current state with the same values. This makes onStateChanged run handleOffline
     * again with the new online flag.
     */
    private final MapListener managerListener = new MapListenerAdapter() {
        @Override
        public void onVisibilityChanged(ProjectManager manager, boolean visible) {
            online = visible;
            if (item != null) {
                // Update with same values
                itemListener.onStateChanged(item, item.getState(), 0);
            }
        }
    };

    private View.OnTouchListener swipeTouchListener = new View.OnTouchListener() {
        // The argument is the drag distance from the down point. With backWidth 200, an open panel
        // and x = 50, the front goes to -150. A closed panel and x = -250 clamp to -200, and a
        // rightward drag on a closed panel stays at 0.
        void slideTo(float x) {
            float deltaX;
            if (open) {
                deltaX = Math.max(Math.min(x - backWidth, 0), -backWidth);
            } else {
                deltaX = Math.min(Math.max(x, -backWidth), 0);
            }
            // The delete button is moved along with the front view, so it keeps the same offset
            // from the front's right edge.
            ViewUtils.setViewX(deleteButton, frontView.getWidth() + deltaX + buttonOffset);
            frontView.setX(deltaX);
        }

        // Once a swipe has started, this restores the back panel to match open and gives touch
        // interception back to the parent. The gesture flags are always cleared.
        private void endSwipe(View view) {
            if (swipeActive) {
                setActionVisibility(open ? View.VISIBLE : View.INVISIBLE);
                swipeActive = false;
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
            touchPending = false;
            swiping = false;
        }

        void handleTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A running snap animation is cancelled, so the finger takes over from the
                    // current position.
                    cancelAnimation();
                    pointerId = MotionEventCompat.getPointerId(event, 0);
                    swiping = false;
                    swipeActive = false;
                    touchPending = true;
                    downY = event.getRawY();
                    downX = event.getRawX();
                }
                break;
                // A cancelled drag snaps back to its rest position and returns touches to the parent.
                case MotionEvent.ACTION_CANCEL: {
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                    }
                    if (swiping) {
                        animateOpen(open);
                    }
                    endSwipe(view);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    if (swiping) {
                        // Velocity is measured in pixels per second and then added to the pixel
                        // drag distance.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocity = velocityTracker.getXVelocity(pointerId);
                        float velocityXDelta;

                        // When the panel is closed the sign is flipped, so a leftward drag and
                        // fling count as positive in both cases.
                        if (open) {
                            velocityXDelta = velocity + (event.getRawX() - downX);
                        } else {
                            velocityXDelta = -(velocity + (event.getRawX() - downX));
                        }
                        // The flag marks a gesture strong enough to flip the state. With backWidth
                        // 200 and a closed panel, a drag of -80 and a velocity of -50 give 130,
                        // which is above 100, so the panel opens.
                        boolean requiredOpen = velocityXDelta > backWidth * 0.5f;

                        releaseVelocityTracker();
                        // When the flag is set the target is the opposite of open; otherwise the
                        // panel settles back to where it was.
                        animateOpen(requiredOpen == open ? false : true);
                    }
                    endSwipe(view);
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    // The gesture is decided once. With a slop of 10, a drag with dx 12 starts a
                    // swipe. A drag with dx 4 and dy 12 ends the pending state, so no swipe
                    // happens for the rest of the gesture.
                    if (touchPending) {
                        swiping = Math.abs(downX - event.getRawX()) > touchSlop;
                        touchPending = !swiping && Math.abs(downY - event.getRawY()) < touchSlop;
                    }
                    if (swiping) {
                        // On the first swiping move, the owner is told, the back panel is shown,
                        // the parent is stopped from intercepting, and the selection overlay is
                        // hidden.
                        if (!swipeActive) {
                            if (swipeListener != null) {
                                swipeListener.onSwipeStart(SwipeGuideHolder.this);
                            }
                            setActionVisibility(View.VISIBLE);
                            swipeActive = true;
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            ViewUtils.setViewVisibility(selectedView, View.INVISIBLE);
                        }
                        // Each move replaces the tracker with a new one, and onTouch then adds the
                        // current event to it.
                        startVelocityTracking();

                        float deltaX = event.getRawX() - downX;
                        slideTo(deltaX);
                    }
                    break;
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Gesture handling runs before the event is added to the tracker. The view's own
            // onTouchEvent still runs afterwards, so click and pressed handling keep working.
            handleTouch(v, event);
            if (velocityTracker != null) {
                velocityTracker.addMovement(event);
            }
            // Always return true to be sure that we get the UP event
            v.onTouchEvent(event);
            return true;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (swipeListener != null) {
                // Any view other than the row, here the delete button, reports secondaryAction;
                // either action can be -1.
                swipeListener.onActionClick(SwipeGuideHolder.this, itemView.equals(v)
                            ? primaryAction : secondaryAction);
            }
        }
    };

    private DownloadItemListener itemListener = new DownloadItemListener() {
        // The delete button mirrors the back panel's visibility only when delete is enabled. The
        // scroll hint shows only when the back panel is not visible and swipe is enabled.
        private void updateActions() {
            if (backView != null) {
                ViewUtils.setViewVisibility(deleteButton, deleteEnabled
                                ? backView.getVisibility() : View.INVISIBLE);
                ViewUtils.setViewVisibility(scrollIcon, backView.getVisibility() != View.VISIBLE
                        && expanded ? View.VISIBLE : View.GONE);
            }
        }

        // Hides the bar, closes an open panel and disables delete.
        private void resetProgress() {
            ViewUtils.setViewVisibility(progressBar, View.GONE);
            closeIfOpen();
            deleteEnabled = false;
        }

        @Override
        public void onStateChanged(RouteCache item, int state, int facets) {
            GuideDownload download = item.getMiniCard();
            boolean progressVisible = false;

            expanded = true;
            deleteEnabled = false;
            updating = item.isVersionMismatch();

            ViewUtils.setViewVisibility(statusImage, View.VISIBLE);
            ViewUtils.setViewVisibility(loadingView, View.GONE);

            primaryAction = -1;
            secondaryAction = -1;

            switch (state) {
                // State 0 is the only case that turns swipe off.
                case 0:
                    ViewUtils.setImageRes(statusImage, R.drawable.p2_btn_comprar_guia);
                    expanded = false;
                    primaryAction = 0;
                    break;
                case 2:
                    primaryAction = 1;
                    ViewUtils.setImageRes(statusImage, R.drawable.p2_btn_comprar_guia);
                    break;
                case 3:
                    primaryAction = 2;
                    ViewUtils.setImageRes(statusImage, R.drawable.p2_btn_descargar_guia);
                    break;
                // Closes an open panel; delete is allowed only if the item reports it is removable
                // now.
                case 4:
                    secondaryAction = 10;
                    primaryAction = 3;
                    ViewUtils.setImageRes(statusImage, R.drawable.p2_btn_ver_guia);
                    deleteEnabled = item.isRemovableNow();
                    closeIfOpen();
                    break;
                case 5:
                    secondaryAction = 10;
                    primaryAction = 2;
                    ViewUtils.setImageRes(statusImage, R.drawable.p2_btn_actualizar_guia);
                    deleteEnabled = item.isRemovableNow();
                    break;
                case 6:
                    // The queue or preparing text is shown at once from the download's status.
                    secondaryAction = 11;
                    deleteEnabled = true;
                    progressVisible = true;
                    onDownloadStatus(SwipeGuideHolder.this.item, download, download.getStatus());
                    break;
                case 7:
                    // The last download result is replayed below.
                    secondaryAction = 11;
                    progressVisible = true;
                    break;
                case 8:
                    // States 8 and 9 show the spinner; only 8 also closes the panel.
                    closeIfOpen();
                    ViewUtils.setImageRes(statusImage, R.drawable.p2_base_1_progreso);
                    ViewUtils.setViewVisibility(loadingView, View.VISIBLE);
                    break;
                case 9:
                    ViewUtils.setViewVisibility(loadingView, View.VISIBLE);
                    ViewUtils.setImageRes(statusImage, R.drawable.p2_base_1_progreso);
                    break;
                default:
                    break;
            }
            // States below 3 keep the disabled overlay shown.
            ViewUtils.setViewVisibility(disabledView,
                            state >= 3 ? View.GONE : View.VISIBLE);
            // Connectivity is only tracked in states 6 and 7, where progress is visible.
            setListening(progressVisible);
            ViewUtils.setViewVisibility(progressView,
                    progressVisible || state == 9
                            ? View.VISIBLE : View.GONE);
            ViewUtils.setViewVisibility(progressBar,
                            state == 7 ? View.VISIBLE : View.GONE);
            setSwipeEnabled(expanded);
            // In state 7 with a download, the last result is replayed. In state 6, or when the
            // download is null, only the offline check runs.
            if (progressVisible) {
                if (download != null && state == 7) {
                    onDownloadResult(item, download, download.getResult());
                } else {
                    handleOffline(download);
                }
                ViewUtils.setImageRes(statusImage, R.drawable.p2_base_1_progreso);
            }
            updateActions();
            // Example: in state 6 the row is no longer clickable, although the delete button keeps
            // its own listener.
            clickable = state < 6;
            updateClickable();
        }

        @Override
        public void onDownloadResult(RouteCache item, GuideDownload download, int result) {
            // handleOffline returns true when offline text was shown or there is no download. In
            // that branch only a -1 result still resets the progress views.
            if (!handleOffline(download)) {
                progressFormat = null;
                deleteEnabled = true;
                switch (result) {
                    case -1:
                        // Resets the progress views and lets the next progress call set the bar's
                        // max again.
                        resetProgress();
                        progressMaxSet = false;
                        return;
                    case 0:
                    // Results 0 to 2 show the spinner and preparing text with no bar or
                    // percentage.
                    case 1:
                    case 2:
                        setSwipeEnabled(true);
                        ViewUtils.setViewVisibility(progressBar, View.GONE);
                        ViewUtils.setViewVisibility(loadingView, View.VISIBLE);
                        ViewUtils.setTextValue(statusLabel,
                                JGTextManager.getInstance().getText("download_status_preparing"));
                        return;
                    case 3:
                        // Results 3 to 5 choose a percentage format; the label is then filled by
                        // onDownloadProgress below.
                        ViewUtils.setViewVisibility(loadingView, View.VISIBLE);
                        progressFormat = JGTextManager.getInstance()
                                .getText(updating ? "download_status_updating"
                                        : "download_status_downloading");
                        break;
                    case 4:
                        ViewUtils.setViewVisibility(loadingView, View.VISIBLE);
                        progressFormat = JGTextManager.getInstance()
                                .getText(updating ? "download_status_updating_extra"
                                        : "download_status_downloading_extra");
                        break;
                    case 5:
                        ViewUtils.setViewVisibility(loadingView, View.VISIBLE);
                        progressFormat = JGTextManager.getInstance()
                                .getText(updating ? "download_status_updating_map"
                                        : "download_status_downloading_map");
                        break;
                    case 6:
                        // Turning delete off also hides the progress bar below, and progressFormat
                        // stays null, so the finishing text is not overwritten.
                        deleteEnabled = false;
                        ViewUtils.setTextValue(statusLabel,
                                JGTextManager.getInstance().getText(updating ? "finishing_status_updating_map"
                                        : "finishing_status_downloading_map"));
                        progressMaxSet = false;
                        break;
                    default:
                        progressMaxSet = false;
                        return;
                }
                // Only results 3 to 6 reach this point.
                ViewUtils.setViewVisibility(progressBar,
                        deleteEnabled ? View.VISIBLE : View.GONE);
                updateActions();

                setSwipeEnabled(true);
                // Pushes the download's current byte counts through the same path as live progress
                // updates.
                onDownloadProgress(item, download, download.getProgressBytes(),
                        download.getTotalSize());
            } else {
                if (result == -1) {
                    resetProgress();
                }
            }
        }

        @Override
        public void onDownloadProgress(RouteCache item, GuideDownload download, int value, int max) {
            if (progressFormat != null) {
                // Example: 512 of 2048 bytes gives 25.
                int percentage = Math.round(value * 100f / max);
                ViewUtils.setTextValue(statusLabel, String.format(Locale.ENGLISH,
                                progressFormat, percentage));
            }
            if (progressBar != null && max > 0) {
                // The bar's max is applied only on the first call after a reset; later calls only
                // move the progress.
                if (!progressMaxSet) {
                    progressBar.setMax(max);
                    progressMaxSet = true;
                }
                progressBar.setProgress(value);
            }
        }

        @Override
        public void onDownloadStatus(RouteCache item, GuideDownload download, int position) {
            if (!handleOffline(download)) {
                // A positive position is formatted into the queue text; zero or a negative
                // position shows the preparing text.
                if (position > 0) {
                    ViewUtils.setTextValue(statusLabel,
                            String.format(Locale.ENGLISH, JGTextManager.getInstance().getText("download_status_queue"),
                                    position));
                } else {
                    ViewUtils.setTextValue(statusLabel,
                            JGTextManager.getInstance().getText("download_status_preparing"));
                }
            }
        }
    };

    public SwipeGuideHolder(View view) {
        super(view);

        // The animator must exist before any touch, open or state call can cancel or start it.
        setupAnimator();
        view.setOnClickListener(clickListener);

        // The swipe slop comes from a padding dimension rather than from the platform's touch
        // slop.
        this.touchSlop = view.getContext().getResources().getDimension(R.dimen.view_padding_5);
        this.buttonOffset = -view.getContext().getResources().getDimension(R.dimen.view_padding_2);
        this.velocityTracker = null;
        this.expanded = false;
        this.open = false;
        // Delete starts enabled until the first state update sets it.
        this.deleteEnabled = true;
        this.clickable = false;
        this.swipeListener = null;
        this.progressMaxSet = false;

        titleLabel = (TextView) view.findViewById(R.id.titleLabel);
        thumbImage = (ImageView) view.findViewById(R.id.thumbImage);

        // Download data

        frontView = view.findViewById(R.id.frontView);
        backView = view.findViewById(R.id.backView);
        disabledView = view.findViewById(R.id.disabledView);
        selectedView = view.findViewById(R.id.selectedView);
        deleteButton = (ImageButton) view.findViewById(R.id.btnDelete);
        statusImage = (ImageView) view.findViewById(R.id.statusImage);

        progressView = view.findViewById(R.id.progressView);
        progressBar = (SeekBar) view.findViewById(R.id.progressBar);
        loadingView = (ProgressBar) view.findViewById(R.id.loadingView);
        statusLabel = (TextView) view.findViewById(R.id.titleProgress);

        poiIcon = (ImageView) view.findViewById(R.id.icnPOI);
        panoIcon = (ImageView) view.findViewById(R.id.icnPano);
        audioIcon = (ImageView) view.findViewById(R.id.icnAudio);

        poiCount = (TextView) view.findViewById(R.id.poiCount);
        panoCount = (TextView) view.findViewById(R.id.panoCount);
        audioCount = (TextView) view.findViewById(R.id.audioCount);

        scrollIcon = (ImageView) view.findViewById(R.id.icnDesplazar);

        backWidth = view.getContext().getResources().getDimension(R.dimen.view_02_guide_back_view_width);

        primaryAction = -1;
        secondaryAction = -1;

        // The back panel and delete button start hidden and are moved into place when they are
        // first shown.
        setActionVisibility(View.INVISIBLE);

        if (progressBar != null) {
            // The bar only displays progress, so touches on it are consumed.
            progressBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Avoid any user action on this view
                    return true;
                }
            });
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(clickListener);
        }
        if (thumbImage != null) {
            // Without a thumbnail view no listener is made, and loadLevel then receives a null
            // listener.
            imageListener = new LoadListenerAdapter() {
                @Override
                public void onLoaded(Object object, int result) {
                    if (item != null) {
                        thumbImage.setImageDrawable(item.getPreviewDrawable());
                    }
                }
            };
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void cancelAnimation() {
        // Cancelling leaves the front view wherever the animation had reached.
        if (slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }
    }

    private void setupAnimator() {
        this.slideAnimator = new ValueAnimator();
        // Each animation frame moves the front view and keeps the delete button trailing its right
        // edge.
        this.slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float value = (float) valueAnimator.getAnimatedValue();
                frontView.setX(value);
                ViewUtils.setViewX(deleteButton, value + frontView.getWidth() + buttonOffset);
            }
        });
    }

    private void registerImageListener() {
        // This level 2 request is matched by unloadLevel in unbindItem.
        item.loadLevel(2, imageListener);
    }

    private void updateClickable() {
        // An open row is never clickable. The selection overlay is shown only when the row is
        // closed and clickable.
        itemView.setClickable(clickable && !open);
        if (!open) {
            ViewUtils.setViewVisibility(selectedView, itemView.isClickable() ? View.VISIBLE : View.GONE);
            itemView.setPressed(false);
        }
    }

    private void closeIfOpen() {
        if (open) {
            animateOpen(false);
        }
    }

    private void setCountBadge(ImageView icon, TextView countView, int count) {
        // A count of zero or less disables the icon and hides the number.
        ViewUtils.setEnabledState(icon, count > 0);
        ViewUtils.setViewVisibility(countView, count <= 0 ? View.GONE : View.VISIBLE);
        if (count > 0) {
            ViewUtils.setTextValue(countView, String.valueOf(count));
        }
    }

    /**
     * When update is false only the flag and clickability change. Otherwise update chooses between
     * a 100 ms slide and a direct jump to 0 or -backWidth.
     */
    private void setOpenState(boolean open, boolean requiresAnim, boolean update) {
        this.open = open;
        updateClickable();
        if (update) {
            if (requiresAnim) {
                cancelAnimation();
                slideAnimator.setFloatValues(frontView.getX(), this.open ? -backWidth : 0.0f);
                slideAnimator.setDuration(100).start();
            } else {
                if (this.open) {
                    frontView.setX(-backWidth);
                } else {
                    frontView.setX(0.0f);
                }
            }
        }

    }

    private boolean handleOffline(GuideDownload download) {
        boolean finished = true;
        // Returns true both when offline text was shown while listening and when the download is
        // null. It returns false only for a present download that is not offline.
        if (listening && !online) {
            ViewUtils.setTextValue(statusLabel, JGTextManager.getInstance().getText("download_offline"));
            ViewUtils.setViewVisibility(progressBar, View.GONE);
            ViewUtils.setViewVisibility(loadingView, View.GONE);
        } else if (download != null) {
            finished = false;
        }
        return finished;
    }

    private void bindTitle(RouteCache item) {
        progressMaxSet = false;

        // The current state is replayed right after adding the listener, so the row is correct
        // before any callback arrives.
        this.item.addListener(itemListener);
        itemListener.onStateChanged(this.item, this.item.getState(), 0);
        ViewUtils.setTextValue(titleLabel, item.getTitle());
        registerImageListener();
    }

    private void animateOpen(boolean open) {
        // Unlike setOpen, this always animates from the current x and notifies the owner.
        setOpenState(open, false, false);
        slideAnimator.setFloatValues(frontView.getX(), this.open ? -backWidth : 0.0f);
        slideAnimator.setDuration(100).start();
        if (swipeListener != null) {
            swipeListener.onOpenChanged(this, this.open);
        }
    }

    private void bindCounts(RouteCache item) {
        setCountBadge(poiIcon, poiCount, item.getPoisCount());
        setCountBadge(audioIcon, audioCount, item.getAudioCount());
        setCountBadge(panoIcon, panoCount, item.getPanoCount());
    }

    private void setListening(boolean listening) {
        // On registering, the current connectivity is sampled so online is right before the first
        // change event.
        if (listening != this.listening) {
            this.listening = listening;
            if (this.listening) {
                ProjectManager.getInstance().addListener(managerListener);
                this.online = ProjectManager.getInstance().isConnected();
            } else {
                ProjectManager.getInstance().removeListener(managerListener);
            }
        }
    }

    private void setActionVisibility(int visibility) {
        ViewUtils.setViewVisibility(backView, visibility);
        // Delete stays hidden whenever delete is disabled. When the panel is shown, the button is
        // placed from the front view's current x.
        ViewUtils.setViewVisibility(deleteButton, deleteEnabled ? visibility : View.INVISIBLE);
        ViewUtils.setViewVisibility(scrollIcon,
                visibility != View.VISIBLE && expanded ? View.VISIBLE : View.GONE);
        if (visibility == View.VISIBLE) {
            ViewUtils.setViewX(deleteButton, frontView.getWidth() + frontView.getX() + buttonOffset);
        }
    }

    private void setSwipeEnabled(boolean expanded) {
        this.expanded = expanded;
        // Removing the touch listener disables dragging for the row.
        itemView.setOnTouchListener(this.expanded ? swipeTouchListener : null);
    }

    private void startVelocityTracking() {
        // Any previous tracker is recycled before a new one is obtained, so at most one is held.
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Changes the item displayed by this holder. Unbinds the previous one and bind to the new item.
     * @param item Item to bind the view or null to clear the data on it.
     */
    public void bindItem(RouteCache item) {
        // Items are compared by reference, so binding the same item again keeps its listeners as
        // they are.
        if (item != this.item) {
            unbindItem();
            this.item = item;
            if (item != null) {
                bindTitle(item);
                bindCounts(item);
            }
        }
    }

    public void setListener(GuideItemListener listener) {
        swipeListener = listener;
    }

    public void setOpen(boolean open, boolean requiresAnim) {
        // This moves the panel without notifying the owner's onOpenChanged.
        setOpenState(open, requiresAnim, true);
    }

    /**
     * Remove the reference to the current showing item.
     */
    void unbindItem() {
        // Drops the manager listener, the state listener and the level 2 image load before
        // forgetting the item.
        setListening(false);
        // When no item is bound, only the connectivity listener is dropped.
        if (item != null) {
            item.removeListener(itemListener);
            item.unloadLevel(2, imageListener);
            item = null;
        }
    }
}
