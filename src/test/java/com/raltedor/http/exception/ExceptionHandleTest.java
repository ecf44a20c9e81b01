/*
 * Checks how ExceptionHandle maps throwables to an error code and a message, with the original
 * always kept as the cause. Real failures come from a MockWebServer: HTTP status errors, truncated
 * JSON, and a refused connection to a server that is already shut down. Other throwable types are
 * constructed directly.
 */
package com.raltedor.http.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.ParseException;

import com.alibaba.fastjson.JSONException;
import com.raltedor.http.HttpManager;
import com.raltedor.http.exception.ExceptionHandle.ERROR;
import com.raltedor.http.exception.ExceptionHandle.ResponeThrowable;
import com.raltedor.http.utils.RetrofitUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.http.conn.ConnectTimeoutException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.HttpException;
import retrofit2.http.GET;
import retrofit2.http.Url;
import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandleTest {

    public static class User {
        public String name;
    }

    interface Api {
        @GET("user")
        Observable<User> user();

        @GET
        Observable<User> at(@Url String url);
    }

    private static final MockWebServer server = new MockWebServer();

    @BeforeClass
    public static void configure() throws Exception {
        server.start();
        HttpManager.Operation.setBaseUrl(server.url("/").toString());
    }

    /**
     * Relies on the call finishing inside subscribe, with no scheduler switch, so that error[0] is
     * set when it is read on the next line.
     */
    private static ResponeThrowable failure(Observable<?> call) {
        Throwable[] error = new Throwable[1];
        call.subscribe(item -> { }, e -> error[0] = e);
        ResponeThrowable handled = ExceptionHandle.handleException(error[0]);
        assertSame(error[0], handled.getCause());
        return handled;
    }

    @Test
    public void serviceFailuresAreClassified() throws Exception {
        Api api = RetrofitUtils.getInstance().createService(Api.class);
        // Both 401 and 500 fall into the same HTTP_ERROR code with the same fixed message, and the
        // exception's own text is not appended.
        for (int status : new int[]{401, 500}) {
            server.enqueue(new MockResponse().setResponseCode(status));
            ResponeThrowable http = failure(api.user());
            assertTrue(http.getCause() instanceof HttpException);
            assertEquals(ERROR.HTTP_ERROR, http.code);
            assertEquals("网络错误", http.message);
        }

        // Truncated JSON makes fastjson throw JSONException during conversion.
        server.enqueue(new MockResponse().setBody("{\"name\":"));
        ResponeThrowable parse = failure(api.user());
        assertTrue(parse.getCause() instanceof JSONException);
        assertEquals(ERROR.PARSE_ERROR, parse.code);
        assertTrue(parse.message.startsWith("解析错误 >>> "));

        // Starting and then shutting down a server yields a port where nothing listens, so the
        // connection is refused.
        MockWebServer closed = new MockWebServer();
        closed.start();
        String url = closed.url("/user").toString();
        closed.shutdown();
        ResponeThrowable refused = failure(api.at(url));
        assertTrue(refused.getCause() instanceof ConnectException);
        assertEquals(ERROR.NETWORD_ERROR, refused.code);
        assertTrue(refused.message.startsWith("连接失败 >>> "));
    }

    @Test
    public void otherThrowablesGetTheirCodeAndMessage() {
        // Each case yields "label >>> detail", where detail is the throwable's message.
        // NullPointerException uses its simple class name as the label and shows its null message
        // as "null".
        assertHandled(new ParseException("p"), ERROR.PARSE_ERROR, "解析错误 >>> p");
        assertHandled(new UnknownHostException("h"), ERROR.NETWORD_ERROR, "网络错误 >>> h");
        assertHandled(new SSLHandshakeException("s"), ERROR.SSL_ERROR, "证书验证失败 >>> s");
        assertHandled(new ConnectTimeoutException("c"), ERROR.TIMEOUT_ERROR, "请求超时 >>> c");
        assertHandled(new SocketTimeoutException("t"), ERROR.TIMEOUT_ERROR, "服务器响应超时 >>> t");
        assertHandled(new NullPointerException(), ERROR.UNKNOWN, "NullPointerException >>> null");
        assertHandled(new IllegalStateException("x"), ERROR.UNKNOWN, "未知错误 >>> x");
    }

    private static void assertHandled(Throwable e, int code, String message) {
        ResponeThrowable handled = ExceptionHandle.handleException(e);
        assertEquals(code, handled.code);
        assertEquals(message, handled.message);
        assertSame(e, handled.getCause());
    }
}
