/*
 * Launches ExampleActivity under Robolectric against a local backend and prints the text it ends
 * up showing. It asserts nothing. It only runs the main Looper until the TextView is non-empty or
 * ten seconds have passed.
 */
package com.raltedor.http.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example: mvn -B test -Dtest=ExampleRun. A MockWebServer plays the app's backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        MockWebServer backend = new MockWebServer();
        // The backend hands out the token t-42 at /token and answers /data only when that token is
        // in the header; every other request gets 401.
        backend.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/token")) {
                    return new MockResponse().setBody("{\"token\":\"t-42\"}");
                }
                if ("t-42".equals(request.getHeader("token"))) {
                    return new MockResponse().setBody("{\"message\":\"Hello from the backend\"}");
                }
                return new MockResponse().setResponseCode(401);
            }
        });
        backend.start();

        // The base URL travels as the intent's data URI, which onCreate reads.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(backend.url("/").toString()));
        // setup() drives the lifecycle through onCreate, which starts the request.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        long end = System.currentTimeMillis() + 10_000;
        // Callbacks are posted to the main Looper, which Robolectric runs only on idle(), so the
        // Looper is run every 10 ms.
        while (activity.text.getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("ExampleActivity shows: " + activity.text.getText());
        backend.shutdown();
    }
}
