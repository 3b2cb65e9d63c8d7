/*
 * Lets download listeners implement only the callbacks they need: onBeforeSend returns false, and
 * cancel and progress events are ignored.
 */
package com.meldetec.rutando.rcisneros.guidemap.download;

public abstract class DownloadAdapter implements HttpRequestListener {
    @Override
    public boolean onBeforeSend(HttpRequest request) {
        return false;
    }

    @Override
    public void onCancelled(HttpRequest request) {

    }

    @Override
    public void onProgress(HttpRequest request, float progress) {

    }
}
