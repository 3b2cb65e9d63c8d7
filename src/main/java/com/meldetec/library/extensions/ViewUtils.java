/*
 * Static helpers for views that mostly skip the call when the view or context is null, and that
 * pick between older and newer platform methods by SDK_INT.
 */
package com.meldetec.library.extensions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewUtils {

	/**
	 * These arrays are shared, so changing one changes it for every caller.
	 */
	public static final int[] EMPTY_STATE = new int[0];
	public static final int[] SELECTED_STATE = new int[] {android.R.attr.state_selected};
	public static final int[] ACTIVATED_STATE = new int[] {android.R.attr.state_activated};
	
	
	/**
	 * A null context gives 0; API 23 and later use Context.getColor, and earlier versions use the
	 * Resources lookup.
	 */
	public static int getColorRes(Context context, int colorRes){
		//noinspection deprecation
		return context != null ? Build.VERSION.SDK_INT >= 23  ? context.getColor(colorRes): context.getResources().getColor(colorRes) : 0;
	}
	public static View setClickListener(View view, View.OnClickListener listener){
		if (view != null) view.setOnClickListener(listener);
		return view;
	}
	public static void select(View view){
		if (view != null) {
			view.setSelected(true);
			view.requestFocus();
		}
	}
	public static void setViewX(View v, float x){
		if (v != null)
			v.setX(x);
	}
	public static void setViewVisibility(View v, int visibility){
		if (v != null)
			v.setVisibility(visibility);
	}
	public static void setChildImageResource(View view, int id, int res){
		if (view != null){
			View vChild = view.findViewById(id);
			// Only an ImageView child takes the resource; a missing view or a view of another kind
			// is ignored.
			if (vChild instanceof ImageView){
				ViewUtils.setImageRes((ImageView) vChild, res);
			}
		}
	}
	/**
	 * Unlike most helpers here, this one does not check for null, so view must be non-null.
	 */
	public static void setBackgroundCompat(View view, Drawable d){
		if( Build.VERSION.SDK_INT < 16)
			view.setBackgroundDrawable(d);
		else 
			view.setBackground(d);
	}
	
	@SuppressWarnings("deprecation")
	public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener){
		if (view != null && listener != null){
			// removeOnGlobalLayoutListener exists from API 16; earlier versions only have the
			// older name removeGlobalOnLayoutListener.
			if( Build.VERSION.SDK_INT >= 16){
				view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
			}else{
				view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
			}
		}
	}
	
	public static void setEnabledState(final View view, boolean enabled){
		if (view != null) view.setEnabled(enabled);
	}
	@SuppressWarnings("deprecation")
	public static void setWebBackground(WebView webView, Context context, int notificationTextColor) {
		// Above API 15 the WebView is made transparent; otherwise notificationTextColor is
		// resolved as a color resource, which needs the context.
		if (webView != null)
			if (Build.VERSION.SDK_INT > 15){
				webView.setBackgroundColor(0);
			}
			else if (context != null){
				webView.setBackgroundColor(ViewUtils.getColorRes(context, notificationTextColor));
			}
	}
	public static void loadHtml(WebView webView, String newText){
		if (webView != null && newText != null){
			setViewVisibility(webView, View.VISIBLE);
			// Relative references in the HTML resolve against the app's asset folder; null text
			// hides the view instead of loading anything.
			webView.loadDataWithBaseURL("file:///android_asset/", newText, "text/html", "utf-8", null);
		}
		else {
			setViewVisibility(webView, View.GONE);
		}
	}
	public static void stopAnimation(ImageView image){
		if (image != null){
			Drawable d = image.getDrawable();
			// Only an AnimationDrawable can be stopped; any other drawable is left alone.
			if (d != null && AnimationDrawable.class.isInstance(d))
				((AnimationDrawable) d).stop();
		}
	}
	public static void setImageRes(ImageView image, int res){
		if (image != null)
			image.setImageResource(res);
	}
	public static void startAnimation(ImageView image, Context c, int anim, int enter, int exit){
		if (image != null){
			Drawable d = image.getDrawable();
			if (d != null && AnimationDrawable.class.isInstance(d)){
				// The view animation and the fade durations are set only when there is a context
				// and a nonzero anim id; start runs either way.
				if (c != null && anim != 0){
					image.setAnimation(AnimationUtils.loadAnimation(c, anim));
					((AnimationDrawable) d).setEnterFadeDuration(enter);
					((AnimationDrawable) d).setExitFadeDuration(exit);
				}
				((AnimationDrawable) d).start();
			}
		}
	}
	public static void setTextColor(TextView textView, int textColor) {
		if (textView != null)
			textView.setTextColor(textColor);
	}
	
	public static void setTextValue(TextView textView, String textValue){
		if (textView != null)
			textView.setText(textValue);
	}
	public static boolean hasPermission(Activity context, String permission){
		// Below API 23 permissions are granted at install, so they count as granted without
		// checking.
		boolean permission_granted = Build.VERSION.SDK_INT < 23;
		if (!permission_granted) 
			//noinspection ResourceType
			permission_granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		return permission_granted;
	}

	public static Drawable getDrawableRes(Context context, int drawableRes) {
		// A null context or resource id 0 returns null rather than throwing; API 21 and later use
		// Context.getDrawable.
		if (context == null || drawableRes == 0) return null;
		//noinspection deprecation // this doesn't apply to android versions beyond 21
		return Build.VERSION.SDK_INT >= 21 ? context.getDrawable(drawableRes) : context.getResources().getDrawable(drawableRes);
	}

	public static View findView(View view, int id) {
		return view !=null ? view.findViewById(id) : null;
	}

	public static void setSelectedState(View view, boolean selected) {
		if (view != null) view.setSelected(selected);
		
	}
}
