package com.meldetec.rutando.rcisneros.map.guide;

import com.meldetec.rutando.rcisneros.guidemap.download.GuideDownload;

/**
 * Hears a guide's display state and its attached download. onStateChanged arrives on the main
 * looper; the download events are relayed from the guide's GuideDownload.
 */
public interface DownloadItemListener
{
    // Event that indicates that the display state of the guide has changed
    public void onStateChanged(RouteCache guide, int newState, int oldState);

    // Event that indicates that a download step has finished with a result
    public void onDownloadResult(RouteCache guide, GuideDownload download, int result);

    // Event that indicates the bytes downloaded so far
    public void onDownloadProgress(RouteCache guide, GuideDownload download, int bytes, int total);

    // Event that indicates the position of the download in the queue
    public void onDownloadStatus(RouteCache guide, GuideDownload download, int status);
}
