/*
 * Sends one HTTP request on a background pool thread and streams the reply into a ServerResponse,
 * reporting progress, success, errors and cancellation to an HttpRequestListener. A
 * ServerConnection first claims the request, then start() runs a DownloadTask whose downloadFile
 * builds the connection with configureConnection (GET, or POST with a URL-encoded or multipart
 * body) and reads the body in chunks. handleResult, on the UI thread, either schedules a retry
 * that asks the owner's tryRequest again, or reports the outcome and calls release(), which frees
 * the claim and wakes a thread blocked in awaitSuccess. A single session cookie is shared by all
 * instances.
 */
package com.meldetec.rutando.rcisneros.guidemap.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

/**
 * HttpRequest
 * <p/>
 * Handling for Network Requests using both AsyncTask & Callbacks
 *
 */
public class HttpRequest {

    /**
     * Mode that sends a GET as text/plain; any other value sends application/octet-stream. The
     * mode is also handed to ServerResponse and to urlSource.getUrl.
     */
    public static final int REQUEST_MODE_STRING = 0;

    /**
     * Codes passed to HttpRequestListener.onError; ERROR_SERVER comes with the HTTP status and
     * ERROR_SERVER_DATA with the body's error code, every other code with 0.
     */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_INVALID_PROTOCOL = 1;
    private static final int ERROR_GENERIC = 2;
    private static final int ERROR_SERVER = 3;
    private static final int ERROR_SERVER_DATA = 4;
    private static final int ERROR_RETRIES_EXCEEDED = 5;
    private static final int ERROR_DISK = 6;

    /**
     * Separator between multipart fields: each part starts with CRLF--BOUNDARY CRLF and the body
     * ends with CRLF--BOUNDARY--CRLF.
     */
    private static final String BOUNDARY = "--1238238467";

    /**
     * Shared by all requests; each start() submits its DownloadTask here, so several requests can
     * download in parallel.
     */
    private static Executor executor = defaultExecutor();

    private URL url;
    private int mode;
    /**
     * A copy of the caller's map, so putParam, removeParam and the "posicion" entry written in
     * configureConnection leave the caller's map unchanged. Null or empty means the request is
     * sent as GET.
     */
    private HashMap<String, String> params;
    private boolean multipart;
    private boolean cacheable;
    private File outputFile;
    /**
     * The running task; handleResult and handleCancel clear it, and cancel() uses it to choose
     * between cancelling the task and releasing at once.
     */
    private DownloadTask task;
    /**
     * Lowest version accepted by supportsVersion.
     */
    private int threshold;
    /**
     * Read by awaitSuccess; only a finished task with errorCode ERROR_NONE sets it true.
     */
    private boolean succeeded;

    /**
     * One cookie for all instances, read and written only under the class lock in applyCookie and
     * storeCookie; each new Set-Cookie replaces it.
     */
    private static String sessionCookie = null;
    private boolean skipCookies;

    /**
     * Created by prepareWait with no permits; release() adds the single permit that lets
     * awaitSuccess return.
     */
    private Semaphore semaphore;

    private boolean resume;
    private boolean cancelRequested;

    @SuppressWarnings("unused")
	private boolean busy;

    private boolean chunked;
    /**
     * Length of the partial output file when resuming; it is sent as "posicion" and gives the
     * first progress value.
     */
    private long resumeOffset;
    private int errorCode;

    private HttpRequestListener listener;
    /**
     * The connection that has claimed this request, null while unclaimed. It supplies the URL when
     * url is null and decides in tryRequest whether a retry goes ahead.
     */
    private ServerConnection urlSource;

    private Handler handler;
    /**
     * Wait before each retry; the constructor sets 1000 ms.
     */
    private int retryDelayMs;

    /**
     * Starts unclaimed and cacheable, without resume, multipart or output file; whether it becomes
     * GET or POST depends only on params.
     */
    public HttpRequest(final int mode, final int threshold,
                       final HashMap<String, String> params) {

        this.params = params != null ? new HashMap<String, String>(params) : null;
        this.mode = mode;
        busy = false;
        outputFile = null;

        this.threshold = threshold;

        resume = false;
        cancelRequested = false;
        cacheable = true;
        url = null;
        succeeded = false;
        chunked = false;
        multipart = false;

        retryDelayMs = 1000;
        errorCode = ERROR_NONE;
        skipCookies = false;
        resumeOffset = 0;
    }

    /**
     * Builds a map from alternating keys and values: {"a","1","b","2"} gives a=1 and b=2. An odd
     * length logs an error and returns null; a repeated key keeps its later value.
     */
    public static HashMap<String, String> createParams(final String[] a) {
        final int length = a.length;
        HashMap<String, String> p;

        if (length % 2 != 0) {
            Log.e("RCisneros", "Incorrect number of parameters for JGDMRequest.createParams");
            p = null;

        } else {
            // With load factor 1 the initial capacity already holds every pair, so the map never
            // rehashes while filling.
            p = new HashMap<String, String>(length / 2, 1);
            for (int j = 0; j < length; j += 2) {
                p.put(a[j], a[j + 1]);
            }
        }
        return p;
    }

    public HttpRequestListener getListener() {
        return listener;
    }

    private static Executor defaultExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Keeps only the text before the first ';', so "id=42; Path=/" is stored as "id=42".
     * Synchronized on the class because requests run on several pool threads.
     */
    private static synchronized void storeCookie(HttpURLConnection connection) {
        final String cookies = connection.getHeaderField("Set-Cookie");
        if (cookies != null) {
            // Keep only the name=value part of the cookie
            final int end = cookies.indexOf(";");
            sessionCookie = end >= 0 ? cookies.substring(0, end) : cookies;
        }
    }

    /**
     * Adds no header until some response has set a cookie.
     */
    private static synchronized void applyCookie(HttpURLConnection connection) {
        if (sessionCookie != null) {
            connection.setRequestProperty("Cookie", sessionCookie);
        }
    }

    /**
     * Runs on the task thread before connect(): sets 5 s connect and 10 s read timeouts, adds the
     * session cookie unless skipped, then builds a POST with a body when params has entries, else
     * a GET. Writing the body already opens the connection.
     */
    private void configureConnection(HttpURLConnection connection) throws IOException {

        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setDoInput(true);

        if (!skipCookies) {
            applyCookie(connection);
        }

        if (params != null) {
            // On resume the current file length is sent as "posicion", e.g. a 40000-byte partial
            // file asks for data from 40000; otherwise the partial file is deleted and the
            // download starts over.
            if (resume && outputFile != null) {
                resumeOffset = outputFile.length();
                params.put("posicion", Long.toString(resumeOffset));
            } else {
                deletePartialFile();
                params.remove("posicion");
            }
        } else {
            // Without params no offset can be sent, so any partial file is removed and the
            // download starts from the beginning.
            deletePartialFile();
        }

        // The "posicion" entry added above counts here, so a resumed request with params is always
        // a POST.
        if (params != null && params.size() > 0) {

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("charset", "utf-8");

            StringBuilder p = new StringBuilder();

            // Each entry becomes a part with a Content-Disposition header followed by its raw
            // value, without URL encoding; the closing boundary ends the body.
            if (multipart) {

                String boundary = "\r\n--"
                        + BOUNDARY + "\r\n";

                String bound = "\r\n--"
                        + BOUNDARY + "--\r\n";

                connection.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary="
                                + BOUNDARY);

                for (Map.Entry<String, String> entry : params.entrySet()) {
                    p.append(boundary);
                    p.append("Content-Disposition: form-data; name=\"")
                            .append(entry.getKey()).append("\"\r\n\r\n");
                    p.append(entry.getValue());
                }

                p.append(bound);

            } else {

                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                boolean first = true;
                // Joins key=value pairs with '&' in HashMap iteration order; only values are
                // URL-encoded, so {q: "a b"} gives q=a+b.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        p.append("&");
                    }

                    p.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            }

            // Convert the parameters to the correct format in bytes
            final byte[] pT = p.toString().getBytes("UTF-8");

            // Write params to the connection
            connection.setRequestProperty("Content-Length", Integer.toString(pT.length));
            // Content-Length counts the UTF-8 bytes rather than the characters, so it matches what
            // is written.
            connection.getOutputStream().write(pT);
            connection.getOutputStream().flush();

        } else {
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type",
                    mode == REQUEST_MODE_STRING ? "text/plain" : "application/octet-stream");
            connection.setRequestProperty("charset", "utf-8");
        }
    }

    /**
     * Lets one ServerConnection own the request at a time: the first caller gets true, later
     * callers false until release() clears the owner.
     */
    public synchronized boolean claim(final ServerConnection urlSource) {
        if (this.urlSource == null) {
            this.urlSource = urlSource;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Frees the owner and wakes a waiter in awaitSuccess; nulling the semaphore keeps a second
     * call from adding another permit.
     */
    private synchronized void release() {

        if (semaphore != null) {
            semaphore.release();
            semaphore = null;
        }

        urlSource = null;
    }

    /**
     * Called from handleResult on the UI thread, so the Handler binds to that thread and the retry
     * runs there after retryDelayMs. If the owner is gone or tryRequest returns false, the
     * listener gets ERROR_RETRIES_EXCEEDED and the claim is released; otherwise the owner keeps
     * the claim.
     */
    private void scheduleRetry() {
        if (handler == null) {
            handler = new Handler();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With positive result, cancel operation
                if (urlSource == null || !urlSource.tryRequest(HttpRequest.this)) {
                    if (listener != null) {
                        listener.onError(HttpRequest.this, ERROR_RETRIES_EXCEEDED, 0, null);
                    }

                    // Only release if all fails
                    release();
                }
            }
        }, retryDelayMs);
    }

    private void deletePartialFile() {

        if (outputFile != null && outputFile.exists()) {
            if (!outputFile.delete()) {
                Log.e("RCisneros", "Can´t delete partially downloaded file " + outputFile);
            }
        }
    }

    /**
     * Runs downloadFile on the executor and brings progress, result and cancellation back to the
     * outer listener. errorCode and needsRetry are written in the background and read in
     * handleResult afterwards.
     */
    private class DownloadTask extends AsyncTask<URL, Float, Object> {

        /**
         * Separate from the outer errorCode; only this field decides success in handleResult.
         */
        private int errorCode;
        /**
         * Set for connect or timeout failures and for read errors; such results go to
         * scheduleRetry instead of the listener.
         */
        private boolean needsRetry;

        public DownloadTask() {
        }

        /**
         * Picks one outcome: cancelled, retry, success or error. succeeded is set before
         * release(), so a thread woken in awaitSuccess sees the final value. A null result, e.g.
         * after ERROR_GENERIC, reaches onError with null params.
         */
        protected void handleResult(ServerResponse result) {
            if (isCancelled()) {
                handleCancel(result);

            } else {
                task = null;

                if (needsRetry) {
                    scheduleRetry();

                } else {
                    succeeded = errorCode == ERROR_NONE;

                    release();

                    if (listener != null) {

                        if (succeeded) {
                            listener.onSuccess(HttpRequest.this, result);

                        } else {
                            int response = 0;
                            if (errorCode == ERROR_SERVER_DATA) {
                                response = result.getErrorCode();

                            } else if (errorCode == ERROR_SERVER) {
                                response = result.getResponseCode();
                            }
                            listener.onError(HttpRequest.this, errorCode, response,
                                    result != null ? result.getParams() : null);
                        }
                    }
                }
            }
        }

        /**
         * Runs on a pool thread. Returns null when nothing usable arrived (setup failure,
         * retryable error or write error), otherwise the ServerResponse, with the outcome in
         * errorCode. Cancellation is checked before connecting, after reading headers and before
         * each chunk.
         */
        protected ServerResponse downloadFile(final URL... urls) {
            // onBeforeSend runs on the pool thread, and its answer switches progress reports on or
            // off.
            boolean notify = listener != null ? listener.onBeforeSend(HttpRequest.this) : false;
            HttpURLConnection connection;
            InputStream inputStream;
            IOException e1;
            ServerResponse response;
            int totalLength;
            boolean writeError;
            errorCode = ERROR_NONE;
            needsRetry = false;

            if (isCancelled())
                return null;

            // Request
            try {
                connection = (HttpURLConnection) urls[0].openConnection();

            } catch (IOException e) {
                Log.e("RCisneros", "Error preparing URL Connection");
                errorCode = ERROR_GENERIC;
                return null;
            }

            try {
                configureConnection(connection);

            } catch (ProtocolException e) {
                Log.e("RCisneros", "Incorrect protocol for URL Connection");
                errorCode = ERROR_INVALID_PROTOCOL;
                connection.disconnect();
                return null;

            } catch (ConnectException | SocketTimeoutException e) {
                Log.e("RCisneros", "Connect Exception: " + e.getMessage());
                needsRetry = true;
                connection.disconnect();
                return null;

            } catch (Exception e) {
                Log.e("RCisneros", "Error preparing URL Connection");
                errorCode = ERROR_GENERIC;
                connection.disconnect();
                return null;
            }

            response = new ServerResponse(mode, outputFile);

            try {
                if (isCancelled()) {
                    connection.disconnect();
                    return null;
                }

                // Send
                connection.connect();

                // Runs before the status is checked, so cookies from error responses are stored
                // too.
                if (!skipCookies) {
                    storeCookie(connection);
                }

                // Response
                response.readResponse(connection);

                if (isCancelled()) {
                    connection.disconnect();
                    return response;
                }

                // A status of 400 or above ends with ERROR_SERVER, and the response is returned
                // without reading the body.
                if (response.getResponseCode() >= 400) {
                    // HTTP error status
                    errorCode = ERROR_SERVER;
                    connection.disconnect();
                    return response;

                } else {
                    long lastProgress = 0;
                    totalLength = response.getTotalLength();

                    // Buffer between 64 bytes and 8 KB: a 1000-byte body gets 1000 bytes, a
                    // 100000-byte body 8192, and an unknown or zero length 64.
                    final byte[] buffer = new byte[Math.min(8 * 1024, Math.max(totalLength, 64))];
                    writeError = false;
                    if (notify) {
                        // Progress is throttled to one report per 200 ms; the first shows the
                        // resumed part, e.g. 40000 of 100000 gives 0.4.
                        lastProgress = System.currentTimeMillis() + 200;
                        publishProgress(totalLength > 0 ? resumeOffset / (float) totalLength : 0f);
                    }

                    inputStream = new BufferedInputStream(connection.getInputStream());

                    // Process the response
                    try {
                        while (true) {
                            final int bufferLength = inputStream.read(buffer);
                            if (bufferLength == -1) {
                                break;
                            }

                            if (isCancelled()) {
                                inputStream.close();
                                connection.disconnect();
                                return response;
                            }

                            // Write to memory / disk
                            if (!response.writeChunk(buffer, bufferLength)) {
                                // A failed write stops reading and is not retried; null is
                                // returned and handleResult reports ERROR_DISK.
                                Log.e("RCisneros", "Error writing response to disk");
                                errorCode = ERROR_DISK;
                                writeError = true;
                                break;
                            }

                            if (notify && lastProgress <= System.currentTimeMillis()) {
                                publishProgress(response.getProgress());
                                lastProgress = System.currentTimeMillis() + 200;
                            }
                        }
                    } catch (IOException e) {
                        // A read error in the middle of the body sends the request to a retry
                        // instead of an error report.
                        needsRetry = true;
                        // Save what we have
                        response.setKeepFile(true);
                        Log.e("RCisneros", "Error reading Response from Network: " + e.getMessage());
                    }

                    inputStream.close();
                    connection.disconnect();

                    // Either failure returns null, so handleResult gets no response; needsRetry
                    // then decides between a retry and the ERROR_DISK report.
                    if (writeError || needsRetry) {
                        if (writeError) {
                            response.close();
                        } else {
                            response.closeStream();
                        }

                        // Return null, this is not a valid request
                        return null;
                    }

                    // The body is parsed only once complete; a body that reports failure sets
                    // ERROR_SERVER_DATA, but the response is still returned so its error code
                    // reaches the listener.
                    response.parseResponse();

                    if (notify) {
                        publishProgress(1f);
                    }

                    if (!response.isSuccess()) {
                        errorCode = ERROR_SERVER_DATA;
                    }
                }

                // After finish, returned response
                return response;

            } catch (IOException e) {
                // Any other IO failure after setup closes the stream and is treated as transient,
                // so the request is retried.
                e1 = e;
                connection.disconnect();
                response.closeStream();
            }

            Log.e("RCisneros", "Error Downloading Request: " + e1.getMessage());
            needsRetry = true;
            return null;
        }

        // Manage request cancelation. Response might be null
        protected void handleCancel(ServerResponse result) {

            // Reached from onCancelled, or from handleResult when the task was cancelled late; the
            // response is null when cancellation came before one existed.
            if (result != null) {
                result.close();
            }

            task = null;
            succeeded = false;

            release();

            if (listener != null) {
                listener.onCancelled(HttpRequest.this);
            }
        }

        /**
         * AsyncTask calls this on the UI thread instead of onPostExecute once the task is
         * cancelled, passing whatever downloadFile returned.
         */
        @Override
        protected void onCancelled(final Object o) {
            // Auxiliary management on cancel: temporary file etc
            handleCancel((ServerResponse) o);
        }

        @Override
        protected Object doInBackground(final URL... urls) {
            return downloadFile(urls);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // Runs on the UI thread, which is why handleResult and scheduleRetry run there.
            handleResult((ServerResponse) result);
        }

        @Override
        protected void onProgressUpdate(final Float... values) {
            handleProgress(values);
        }

        protected void handleProgress(final Float... progress) {
            if (listener != null) {
                listener.onProgress(HttpRequest.this, progress[0]);
            }
        }
    }

    public void setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    public void setListener(final HttpRequestListener listener) {
        this.listener = listener;
    }

    public void setOutputFile(final File file) {
        outputFile = file;
    }

    /**
     * Changes the copied map, so the next configureConnection sends the change.
     */
    public void removeParam(String key) {
        params.remove(key);
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * Takes effect only when both params and an output file are set.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    /**
     * True when version is at or above threshold, e.g. threshold 3 accepts 3 and 5 and rejects 2.
     */
    public boolean supportsVersion(int version, boolean positive) {
        return threshold <= version;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public boolean isCacheable() {
        return cacheable;
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    /**
     * Has no effect unless the request is claimed, so call it after claim and before the request
     * finishes.
     */
    public void prepareWait() {
        if (urlSource != null) {
            semaphore = new Semaphore(0);
        }
    }

    public void setSkipCookies(final boolean flag) {
        skipCookies = flag;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Does nothing unless claimed. An explicit url takes precedence over the owner's URL for this
     * mode. Clearing succeeded keeps a reused request from reporting an old result.
     */
    public void start() {
        succeeded = false;

        if (urlSource != null) {
            task = new DownloadTask();
            task.executeOnExecutor(executor, url != null ? url : urlSource.getUrl(mode));
        }
    }

    /**
     * Pending retries are dropped. A running task is cancelled with interruption and ends in
     * handleCancel. Otherwise the listener is told at once and the claim is released.
     */
    public void cancel() {
        cancelRequested = true;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (task != null) {
            task.cancel(true);
        } else {
            release();
            if (listener != null) {
                listener.onCancelled(this);
            }
        }
    }

    /**
     * Blocks until release() adds the permit, then reports success; without prepareWait it returns
     * the current flag at once. Blocking the UI thread here would stop onPostExecute, which
     * performs the release.
     */
    public boolean awaitSuccess() {
        final Semaphore waitSemaphore = semaphore;
        if (waitSemaphore != null) {

            try {
                waitSemaphore.acquire();

            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the method returns whatever succeeded
                // holds at that moment.
                Log.e("RCisneros", "Thread interrupted waiting for sent");
            }
        }

        return succeeded;
    }
}
