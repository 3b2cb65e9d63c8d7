/*
 * Shows one guide that is being downloaded and lets the user cancel the download by swiping. When
 * the view is created, setupView takes the guide from the navigation item, binds it to a
 * SwipeGuideHolder, wires the action listener and enqueues the download. The cancel action asks
 * for confirmation. Once confirmed, it records the guide's id, cancels the download, logs the
 * cancellation and notifies the callbacks. onDestroyView unbinds the holder and releases the
 * guide.
 */
package com.meldetec.rutando.rcisneros.guide2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.R;
import com.meldetec.rutando.rcisneros.cache.ProjectManager;
import com.meldetec.rutando.rcisneros.guide.GuideItemListener;
import com.meldetec.rutando.rcisneros.guide.SwipeGuideHolder;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

import java.util.HashSet;

/**
 * This Fragment shows an item that is being cached
 * and provides possibility to cancel the download.
 */

public class GuidePendingFragment extends BaseFragment {


    /**
     * setupView sets this to null and nothing else assigns it, so saveExtraState contributes no
     * extra state.
     */
    private Bundle arguments;
    private SwipeGuideHolder itemPresenter;
    /**
     * Ids whose cancellation was confirmed. These ids get no second confirmation prompt while this
     * view lives, and the set is rebuilt each time the view is created.
     */
    private HashSet<Integer> cancelledIds;
    private RouteCache guide;

    private GuideItemListener itemListener = new GuideItemListener() {
        @Override
        public void onOpenChanged(SwipeGuideHolder self, boolean open) {}

        @Override
        public void onSwipeStart(SwipeGuideHolder self) {}

        @Override
        public void onActionClick(SwipeGuideHolder self, int action) {
            switch (action) {
                // cancel button
                case 11:
                    if (!cancelledIds.contains(guide.getId())) {
                        // The alert text depends on whether the guide is a mismatched version, so
                        // an update and a new download get different wording. The guide's text is
                        // passed for the "$[guide]" placeholder.
                        JGTextManager.getInstance().showAlert(guide.isVersionMismatch() ? "alert_upd_cancel" : "alert_down_cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Without a ProjectManager instance, confirming has no
                                        // effect and the id is not recorded, so the user can try
                                        // again.
                                        if (ProjectManager.isInstanceCreated()) {
                                            cancelledIds.add(guide.getId());
                                            ProjectManager.getInstance().cancelDownload(guide);
                                            AppLogger.log(70, String.valueOf(guide.getId()));
                                            if (callbacks != null)
                                                callbacks.onCancelled();
                                        }
                                    }
                                }, null,
                                GuidePendingFragment.this.getActivity(), new String[]{"$[guide]", guide.toString()});
                    }
                    break;
            }
        }

    };

    /**
     * The fields are set only when both the navigation item and the holder view exist. A null
     * guide is still bound to the holder.
     */
    private View setupView(View view, JGMainActivity.NavigationItem navigationItem) {
        arguments = null;
        View holderView = view.findViewById(R.id.guideItemView);
        if (navigationItem != null && holderView != null) {

            this.cancelledIds = new HashSet<Integer>();

            this.guide = navigationItem.getGuide();
            itemPresenter = new SwipeGuideHolder(holderView);
            itemPresenter.bindItem(guide);
            itemPresenter.setListener(itemListener);

            // The download is enqueued every time the view is created, for example when the
            // fragment returns from the back stack.
            if (guide != null)
                ProjectManager.getInstance().enqueueDownload(guide);
        }
        return view;
    }

    public static GuidePendingFragment newInstance() {
        GuidePendingFragment fragment = new GuidePendingFragment();
        return fragment;
    }


    // Fragment methods
    @Override
    protected String getNavigationKey() {
        return "GuidePendingFragment";
    }


    @Override
    public Bundle saveExtraState() {
        return arguments;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The navigation item supplies the guide that is shown and downloaded.
        View result = setupView(inflater.inflate(R.layout.fragment_jgview_02_guide_pending, container, false), getNavigationItem());

        return result;
    }


    @Override
    public void onDestroyView() {
        // The guide is released only if setupView built a presenter, which is the only path that
        // assigns the guide.
        if (itemPresenter != null) {
            itemPresenter.bindItem(null);
            if (guide != null)
                guide.release();
        }
        super.onDestroyView();
    }
}
