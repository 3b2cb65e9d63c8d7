/*
 * Base class for fragments that talk to a hosting MainView. The host is captured on attach,
 * cleared on detach, and used for tab selection, the loading flag, opening URLs and looking up
 * navigation items. Each subclass supplies getNavigationKey. getNavigationItem resolves that key
 * through the host, and getNavigationProvider wraps the result as a cached UrlIds that goes along
 * with every openUrl call. The hidden flag follows onHiddenChanged, is saved under
 * "hiddenFragment", and is re-applied in onCreate. Animations pass the enter flag to setLoading,
 * either when the animator ends or at once when there is none.
 */
package com.meldetec.rutando.rcisneros.JGView_00;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.meldetec.rutando.rcisneros.Global.JGUrl;
import com.meldetec.rutando.rcisneros.Global.UrlIds;
import com.meldetec.rutando.rcisneros.JGMainActivity;
import com.meldetec.rutando.rcisneros.JGUtilManager.AppLogger;
import com.meldetec.rutando.rcisneros.MainView;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {

	/**
	 * Built on first use by getNavigationProvider and reset to null in onCreate, so each creation
	 * looks up its navigation item again.
	 */
	private UrlIds navigationProvider;
	protected boolean hidden;
	/**
	 * Host set by attachCallbacks and cleared in onDetach. Every host call checks it for null, so
	 * while detached they do nothing or return false or null.
	 */
	protected MainView callbacks;



	/**
	 * Key the host uses to find this fragment's navigation item; the ids reported by
	 * getNavigationProvider come from that item.
	 */
	protected abstract String getNavigationKey();


	protected void notifyHostPosition(int position) {
		if (callbacks != null)
			callbacks.selectTab(position);
	}

	/**
	 * Attach fails with ClassCastException unless the context implements MainView. Both onAttach
	 * overloads route here; when both run, the second call only reassigns the same host.
	 */
	public void attachCallbacks(Context context) {
		callbacks = (context instanceof MainView) ? (MainView) context : null;
		if (callbacks == null)
			throw new ClassCastException(context.toString() + " must implement " + getClass().getName());
	}

	public void onFragmentResult(Bundle args, String tag) {
	}

	protected void notifyHostFlag(boolean flag) {
		if (callbacks != null)
			callbacks.setLoading(flag);
	}

	/**
	 * Logs the URL, then asks the host to open it with this fragment's navigation provider.
	 * Returns false when detached or when the host declines.
	 */
	public boolean navigateTo(JGUrl OGUrl) {
		AppLogger.log(79, OGUrl.getUrlString());
		return (callbacks != null && callbacks.openUrl(OGUrl, getNavigationProvider()));
	}

	protected void onAnimationCancelled() {
		Log.e("RCisneros", "animation Canceled" + getClass().getSimpleName());
	}


	protected JGMainActivity.NavigationItem getNavigationItem() {
		return callbacks != null ? (callbacks.findNavigationItem(getNavigationKey())) : null;
	}

	/**
	 * Default hooks with no extra state and no back interception; subclasses override them as
	 * needed.
	 */
	public Bundle saveExtraState() {
		return null;
	}

	public boolean shouldInterceptBack() {
		return false;
	}

	/**
	 * Created once and cached. It captures the navigation item found when it is built and forwards
	 * each getter to it. Note the mapping: program id comes from getMapId and package id from
	 * getProgramIndex.
	 */
	UrlIds getNavigationProvider() {
		if (navigationProvider == null) {
			navigationProvider = new UrlIds() {
				private JGMainActivity.NavigationItem navigationItem = getNavigationItem();

				@Override
				public int getProgramId() {
					return navigationItem.getMapId();
				}

				@Override
				public int getPackageId() {
					return navigationItem.getProgramIndex();
				}

				@Override
				public int getGuideId() {
					return navigationItem.getGuideId();
				}

			};
		}
		return navigationProvider;
	}

	@Override
	public Context getContext() {
		// The framework Fragment only has getContext from API 23, so older platforms use the
		// activity instead.
		return (Build.VERSION.SDK_INT >= 23) ? super.getContext() : getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachCallbacks(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachCallbacks(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hidden = false;
		navigationProvider = null;
		// A fragment saved while hidden hides itself again, in its own transaction, as soon as it
		// is recreated.
		if (savedInstanceState != null && savedInstanceState.getBoolean("hiddenFragment", false)) {
			hidden = true;
			getFragmentManager().beginTransaction().hide(this).commit();
		}
	}

	@Override
	public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {
		Animator result;
		// A nonzero nextAnim is an animator resource; the host is told when it ends. With no
		// resource the host is told at once, and the default animator is returned.
		if (nextAnim != 0) {
			result = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
			if (result != null) {
				result.addListener(
						new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator arg0) {
							}

							@Override
							public void onAnimationRepeat(Animator arg0) {
							}

							@Override
							public void onAnimationEnd(Animator arg0) {
								notifyHostFlag(enter);
							}

							@Override
							public void onAnimationCancel(Animator arg0) {
								onAnimationCancelled();
							}
						});
				return result;
			}
		} else {
			notifyHostFlag(enter);
		}
		result = super.onCreateAnimator(transit, enter, nextAnim);
		return result;
	}

	/**
	 * Reflection handle to the framework Fragment's private child manager field. It is null when
	 * the field does not exist on the platform, and onDetach then skips clearing it.
	 */
	private static final Field childFragmentManagerField;
	static {
		Field f = null;
		try {
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		}
		catch (NoSuchFieldException e) {
			Log.e("RCisneros", "Error getting mChildFragmentManager field", e);
		}
		childFragmentManagerField = f;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the host and the child fragment manager, so neither stays referenced after the
		// fragment leaves its activity.
		callbacks = null;
		if (childFragmentManagerField != null) {
			try {
				childFragmentManagerField.set(this, null);
			}
			catch (Exception e) {
				Log.e("RCisneros", "Error setting mChildFragmentManager field", e);
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to re-hide the recreated fragment.
		outState.putBoolean("hiddenFragment", hidden);
	}
}
