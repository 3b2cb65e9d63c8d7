/*
 * Robolectric tests for HttpRequest and ServerResponse against the test content server, run under
 * a plain Application so the app's own Application class is not used. send submits a request on a
 * ServerConnection, blocks until its listener reports success or error, and returns the response,
 * which is told to keep its file so the test can read it. One test resumes a download cut after
 * its first kilobyte and compares the result with the served database byte for byte. The other
 * checks that finalizing a response that was already closed leaves alone a file rewritten at the
 * same path.
 */
package com.meldetec.rutando.rcisneros.guidemap.download;

import static com.meldetec.rutando.rcisneros.AppStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.meldetec.library.extensions.plist.PlistLoader;
import com.meldetec.rutando.rcisneros.AppStart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpRequestTest {

    @Rule
    public final AppStart app = new AppStart();

    /** Submits the request and waits for its end; the response, or null after an error. */
    private static ServerResponse send(ServerConnection connection, HttpRequest request) throws Exception {
        // Holds either the response or an error string, so null means the request has not ended.
        final AtomicReference<Object> result = new AtomicReference<>();
        request.setListener(new DownloadAdapter() {
            @Override
            public void onSuccess(HttpRequest request, ServerResponse response) {
                // setKeepFile(true) keeps the response's file after the listener returns, so the
                // caller can read it.
                response.setKeepFile(true);
                result.set(response);
            }

            @Override
            public void onError(HttpRequest request, int code, int response, com.meldetec.library.extensions.ParamMap params) {
                result.set("error " + code + "/" + response);
            }
        });
        connection.submit(request);
        waitFor("response", () -> result.get() != null);
        // An error string is returned as null.
        return result.get() instanceof ServerResponse ? (ServerResponse) result.get() : null;
    }

    @Test
    public void downloadResumedFromAnOffsetGivesTheSameFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the server url of the app's plist
        PlistLoader.loadFromAsset(context, "appData.plist");
        ServerConnection connection = new ServerConnection("server");
        connection.start(context);

        ServerResponse info = send(connection, new HttpRequest(0, 1, HttpRequest.createParams(new String[]{
                "tipo", "updateInfoData", "id", "0", "fromDataVersion", "0", "toDataVersion", "1", "compatible", "1"})));
        byte[] served = Files.readAllBytes(new File(app.serverDir, "db/catalogue.db").toPath());
        // The download size tamDescarga must equal the length of the served catalogue.db.
        assertEquals(served.length, info.getInt("tamDescarga", 0));

        // a download cut after its first kilobyte
        File file = app.folder.newFile("catalogue.tmp");
        // The partial file holds exactly the first 1024 bytes, so the resumed request has to
        // supply only the bytes from offset 1024 on.
        Files.write(file.toPath(), Arrays.copyOf(served, 1024));
        HttpRequest request = new HttpRequest(1, 1, HttpRequest.createParams(new String[]{
                "tipo", "downloadData", "id", "0", "codDescarga", info.getString("codDescarga", "")}));
        request.setOutputFile(file);
        // With resume set, the request continues after the file's existing bytes instead of
        // writing the file from the start.
        request.setResume(true);
        send(connection, request);
        // Equality with the whole served file shows the rest was appended at the right offset,
        // with no bytes lost or written twice.
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aCancelledResponseReleasedAgainLeavesTheNextDownloadsFileAlone() throws Throwable {
        // the guide's temp file, written by a download that is then cancelled
        File file = app.folder.newFile("guide.tmp");
        ServerResponse cancelled = new ServerResponse(1, file);
        cancelled.close();
        // the same guide downloaded again writes the same path
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // the collector finalizes the cancelled response
        cancelled.finalize();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
    }
}
