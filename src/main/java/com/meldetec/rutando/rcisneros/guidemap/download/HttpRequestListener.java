/*
 * Receives what an HttpRequest produces: success with its ServerResponse, fractional progress, an
 * error code with server response and params, or cancellation.
 */
package com.meldetec.rutando.rcisneros.guidemap.download;

import com.meldetec.library.extensions.ParamMap;

public interface HttpRequestListener
{
	void onSuccess(HttpRequest request, ServerResponse response);

	void onProgress(HttpRequest request, float f);

	void onError(HttpRequest request, int code, int response, ParamMap params);

	void onCancelled(HttpRequest request);
	
	// Returning true enables progress notifications
	boolean onBeforeSend(HttpRequest request);
}
