/*
 * Tests the Retrofit service factory against one MockWebServer that is configured once. It covers
 * JSON conversion in both directions with an injected token header, the request and response
 * logger, and download and upload progress through the listener-aware services. A 40 KB payload of
 * seeded random bytes makes each transfer span several chunks, so progress has more than one step.
 */
package com.raltedor.http.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raltedor.http.HttpManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class RetrofitUtilsTest {

    public static class User {
        public String name;
        public int age;
    }

    interface Api {
        @GET("user")
        Observable<User> user();

        @POST("user")
        Observable<User> save(@Body User user);

        @Streaming
        @GET("file")
        Observable<ResponseBody> download();

        @POST("upload")
        Observable<ResponseBody> upload(@Body RequestBody body);
    }

    private static final MockWebServer server = new MockWebServer();
    /**
     * 40 KB, large enough to produce several progress callbacks.
     */
    private static final byte[] data = new byte[40 * 1024];

    @BeforeClass
    public static void configure() throws Exception {
        // A fixed seed keeps the payload the same on every run.
        new Random(7).nextBytes(data);
        server.start();
        HttpManager.Operation.setBaseUrl(server.url("/").toString());
        // Every request gets the header token: abc, which the first test checks on the server
        // side.
        HttpManager.Operation.setRequestHeader(chain -> chain.proceed(chain.request().newBuilder()
                .header("token", "abc").build()));
        HttpManager.Operation.setShowLogger(true);
    }

    @Test
    public void serviceGetsAndPostsJson() throws Exception {
        Api api = RetrofitUtils.getInstance().createService(Api.class);
        server.enqueue(new MockResponse().setBody("{\"name\":\"Li\",\"age\":3}"));
        User user = api.user().toBlocking().single();
        assertEquals("Li", user.name);
        assertEquals(3, user.age);
        assertEquals("abc", server.takeRequest().getHeader("token"));

        server.enqueue(new MockResponse().setBody("{}"));
        api.save(user).toBlocking().single();
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        // Fields are serialized in alphabetical order, so age comes before name.
        assertEquals("{\"age\":3,\"name\":\"Li\"}", post.getBody().readUtf8());
    }

    @Test
    public void loggerLogsRequestAndResponseBody() throws Exception {
        List<String> lines = new ArrayList<>();
        // The logger writes through java.util.logging under OkHttpClient's class name, so a
        // handler on that logger captures its lines.
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server.enqueue(new MockResponse().setBody("{\"name\":\"logged\"}"));
        RetrofitUtils.getInstance().createService(Api.class).user().toBlocking().single();
        server.takeRequest();
        // The request line includes the full URL and the protocol.
        assertTrue(lines.toString(), lines.contains("--> GET " + server.url("/user") + " http/1.1"));
        assertTrue(lines.toString(), lines.contains("{\"name\":\"logged\"}"));
    }

    @Test
    public void downloadReportsProgress() throws Exception {
        List<long[]> progress = new ArrayList<>();
        server.enqueue(new MockResponse().setBody(new Buffer().write(data)));
        byte[] read = RetrofitUtils.getInstance()
                .createResponseService(Api.class, (current, length, done) ->
                        progress.add(new long[]{current, length, done ? 1 : 0}))
                .download()
                .map(body -> {
                    try {
                        return body.bytes();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .toBlocking().single();
        server.takeRequest();
        assertArrayEquals(data, read);
        assertProgress(progress);

        // The plain service's client has no listener.
        int calls = progress.size();
        // A request on the service without a listener must add no progress entries.
        server.enqueue(new MockResponse().setBody("{}"));
        RetrofitUtils.getInstance().createService(Api.class).user().toBlocking().single();
        server.takeRequest();
        assertEquals(calls, progress.size());
    }

    @Test
    public void uploadReportsProgress() throws Exception {
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), data);
        List<long[]> progress = new ArrayList<>();
        server.enqueue(new MockResponse());
        RetrofitUtils.getInstance()
                .createRequestService(Api.class, (current, length, done) ->
                        progress.add(new long[]{current, length, done ? 1 : 0}))
                .upload(RequestBody.create(MediaType.get("application/octet-stream"), file))
                .toBlocking().single();
        // The uploaded bytes must arrive unchanged after passing through the counting wrapper.
        assertArrayEquals(data, server.takeRequest().getBody().readByteArray());
        assertProgress(progress);
    }

    /**
     * Progress must have several steps, never decrease, always carry the full length, and end at
     * the full length with done set.
     */
    private static void assertProgress(List<long[]> progress) {
        assertTrue(progress.size() > 1);
        long previous = 0;
        for (long[] step : progress) {
            assertTrue(step[0] >= previous);
            assertEquals(data.length, step[1]);
            previous = step[0];
        }
        long[] last = progress.get(progress.size() - 1);
        assertEquals(data.length, last[0]);
        assertEquals(1, last[2]);
    }
}
