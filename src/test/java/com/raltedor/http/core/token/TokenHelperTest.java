/*
 * Tests the token-refresh helper against a MockWebServer. The data endpoint answers 401 unless the
 * token header is "fresh", and the token endpoint returns that token with a status the test can
 * change. The first test checks the full refresh path and the order of dialog and callback calls.
 * The second checks a failing token call, exhausted retries, keepShowing, and setups that return
 * null. A Recorder serves as both dialog and callback and logs each call, so the order can be
 * asserted.
 */
package com.raltedor.http.core.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.raltedor.http.HttpManager;
import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.dialog.HttpLoadable;
import com.raltedor.http.utils.RetrofitUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import retrofit2.http.GET;
import retrofit2.http.Header;
import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class TokenHelperTest {

    public static class Token {
        public String token;
    }

    public static class Data {
        public String value;
    }

    interface Api {
        @GET("token")
        Observable<Token> token();

        @GET("data")
        Observable<Data> data(@Header("token") String token);
    }

    /**
     * Records each call as a string; showing and error keep the latest dialog state and the last
     * failure.
     */
    static class Recorder implements HttpLoadable, HttpCallback<Data> {
        final List<String> events = new ArrayList<>();
        boolean keepShowing;
        boolean showing;
        Throwable error;

        @Override
        public void showDialog() {
            showing = true;
            events.add("show");
        }

        @Override
        public void setHttpDialogTitle(String title) {
            events.add("title " + title);
        }

        @Override
        public void setHttpDialogContent(String content) {
            events.add("content " + content);
        }

        @Override
        public boolean isKeepShowing() {
            return keepShowing;
        }

        @Override
        public void dismissHttpDialog() {
            showing = false;
            events.add("dismiss");
        }

        @Override
        public void onSuccessful(Data data) {
            events.add("success " + data.value + " main " + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onError(Throwable e) {
            error = e;
        }

        void await() throws InterruptedException {
            // Callbacks are posted to the paused main Looper, so it is run every 10 ms until a
            // success or dismiss event shows up, at most 1000 rounds (about ten seconds).
            for (int i = 0; i < 1000 && !events.toString().matches(".*(success|dismiss).*"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more idle runs anything posted right after the event that ended the loop, such
            // as the dismiss that follows a success.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the dispatcher reads it on the server's thread while the test writes it.
     */
    private static volatile int tokenStatus = 200;

    @BeforeClass
    public static void configure() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/token")) {
                    return new MockResponse().setResponseCode(tokenStatus).setBody("{\"token\":\"fresh\"}");
                }
                if ("fresh".equals(request.getHeader("token"))) {
                    return new MockResponse().setBody("{\"value\":\"secret\"}");
                }
                return new MockResponse().setResponseCode(401);
            }
        });
        server.start();
        // The base URL is global state, so it is set once for both tests.
        HttpManager.Operation.setBaseUrl(server.url("/").toString());
    }

    private static TokenHelper.Builder<Token, Data> builder(Api api, Recorder recorder) {
        // The first request always carries the stale token, so it gets 401 and forces a token
        // refresh.
        return TokenHelper.Builder.builder(api.data("stale"), api.token())
                .tokenFilter(token -> api.data(token.token))
                .loadable(recorder)
                .callback(recorder);
    }

    @Test
    public void refreshesTokenAndRetries() throws Exception {
        // Drains requests left by the other test, so the three takeRequest calls below see only
        // this test's traffic.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) {
            // requests of the other test
        }
        Api api = RetrofitUtils.getInstance().createService(Api.class);
        Recorder recorder = new Recorder();
        assertTrue(builder(api, recorder)
                .actionFilter(data -> recorder.events.add("filter " + data.value))
                .before(() -> recorder.events.add("before"))
                .dialogTitle("Title")
                .toSubscribe() != null);
        recorder.await();

        // Expected order: the dialog is shown and configured (the content is the default text),
        // then the before hook, the action filter, success on the main thread, and finally
        // dismiss.
        assertEquals("[show, title Title, content 加载中，请稍候……, before, filter secret, success secret main true, dismiss]",
                recorder.events.toString());
        // The server must see the stale call, then the token fetch, then the retry with the fresh
        // token.
        assertEquals("stale", server.takeRequest().getHeader("token"));
        assertEquals("/token", server.takeRequest().getPath());
        assertEquals("fresh", server.takeRequest().getHeader("token"));
    }

    @Test
    public void errorsAndKeepShowingAndInvalidSetups() throws Exception {
        Api api = RetrofitUtils.getInstance().createService(Api.class);

        // A 500 from the token endpoint must reach onError as an HttpException and still close the
        // dialog.
        tokenStatus = 500;
        Recorder failed = new Recorder();
        builder(api, failed).toSubscribe();
        failed.await();
        // Reset right after await so the later cases get a working token endpoint.
        tokenStatus = 200;
        assertEquals(500, ((HttpException) failed.error).code());
        assertTrue(failed.events.toString(), failed.events.contains("dismiss") && !failed.showing);

        Recorder exhausted = new Recorder();
        // Without a tokenFilter and with retryCount 1, the 401 from the stale request becomes the
        // reported error.
        TokenHelper.Builder.builder(api.data("stale"), api.token()).retryCount(1).loadable(exhausted).callback(exhausted).toSubscribe();
        exhausted.await();
        assertEquals(401, ((HttpException) exhausted.error).code());

        Recorder kept = new Recorder();
        // With keepShowing set, success arrives but no dismiss follows, so showing stays true.
        kept.keepShowing = true;
        builder(api, kept).toSubscribe();
        kept.await();
        assertTrue(kept.events.toString(), kept.events.toString().contains("success") && kept.showing);

        // A builder without a callback, or one given a null request, returns null from
        // toSubscribe.
        assertNull(TokenHelper.Builder.builder(api.data("x"), api.token()).toSubscribe());
        assertNull(TokenHelper.Builder.<Token, Data>builder(null, api.token()).callback(new Recorder()).toSubscribe());
    }
}
