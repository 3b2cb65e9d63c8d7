/*
 * Operations the main screen offers to the rest of the app: tab and section control, location and
 * audio modes, loading state, showing details, galleries and map points or regions, opening URLs,
 * external items and fragment views, and looking up screens, navigation items and map instances.
 */
package com.meldetec.rutando.rcisneros;

import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.rcisneros.Global.JGUrl;
import com.meldetec.rutando.rcisneros.Global.UrlIds;
import com.meldetec.rutando.rcisneros.JGGallery.ImageItem;
import com.meldetec.rutando.rcisneros.JGView_00.BaseFragment;
import com.meldetec.rutando.rcisneros.map.guide.GuideMap;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

public interface MainView {
	public void selectTab(int tabId);
	public void setLocationMode(int mode, boolean save);
	public void reset();
	public void showDetail(RouteCache cache, int idCache, int idItem, String title);
	/**
	 * The parameters mirror the images, source and default-position extras that JGGalleryActivity
	 * reads.
	 */
	public void showGallery(ImageItem[] images, JGDatabase source, int position);
	public void releaseMapItem(GuideMap map);
	public void showMapPoint(double lon, double lat, String title);
	public void showMapRegion(double ullon, double ullat, double lrlon, double lrlat, String title);
	public void openExternalItem(String tag, int id, int itemId, int signId, int areaId, String title, String uid, String url);
	/**
	 * save appears here and in setLocationMode; it is a separate flag from the value being set.
	 */
	public void setAudioEnabled(boolean enabled, boolean save);
    public void setLoading(boolean loading);
    public boolean openUrl(JGUrl url, UrlIds urlId);
	public boolean openView(BaseFragment view, String title, int image, int id);
	public boolean isSectionEnabled(int sectionId);
	public void onCancelled();

    public BaseFragment findScreen(String screenName);
	public JGMainActivity.NavigationItem findNavigationItem(String itemTag);
    public GuideMap getMapItem(int guideId);

	public boolean canGoBack();
}
