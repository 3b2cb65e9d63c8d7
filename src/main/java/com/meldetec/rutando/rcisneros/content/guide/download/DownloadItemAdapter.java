/*
 * Lets a listener of guide download events be written as a subclass that overrides only the
 * callbacks it uses. Calls to the others, for state changes, results, progress or status, are
 * ignored. Being abstract, it is used only through such subclasses.
 */
package com.meldetec.rutando.rcisneros.content.guide.download;

import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;
import com.meldetec.rutando.rcisneros.map.guide.DownloadItemListener;
import com.meldetec.rutando.rcisneros.map.guide.RouteCache;

/**
 * Empty defaults for every DownloadItemListener callback, so a subclass overrides only the ones it
 * needs.
 */
public abstract class DownloadItemAdapter implements DownloadItemListener
{
    @Override
    public void onStateChanged(RouteCache guide, int newState, int oldState) {}

    @Override
    public void onDownloadResult(RouteCache guide, GuideDownload download, int result) {}

    @Override
    public void onDownloadProgress(RouteCache guide, GuideDownload download, int bytes, int total) {}

    @Override
    public void onDownloadStatus(RouteCache guide, GuideDownload download, int status) {}
}
