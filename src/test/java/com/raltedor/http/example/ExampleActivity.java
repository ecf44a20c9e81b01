/*
 * Demo screen that builds a Retrofit service and adds an interceptor that stamps the current token
 * on every request. It then runs the data call through the token helper, acting as its own dialog
 * and callback. The token starts as "none", which the backend refuses. The tokenFilter stores the
 * new token before it issues the data call again, so the interceptor sends that token on the
 * retry. The result, or the handled error text, ends up in the TextView.
 */
package com.raltedor.http.example;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.raltedor.http.HttpManager;
import com.raltedor.http.core.HttpCallback;
import com.raltedor.http.core.token.TokenHelper;
import com.raltedor.http.dialog.HttpLoadable;
import com.raltedor.http.exception.ExceptionHandle;
import com.raltedor.http.utils.RetrofitUtils;

import retrofit2.http.GET;
import rx.Observable;

/**
 * Example: an app screen that loads its data through the library, refreshing its token when the
 * backend refuses it. ExampleRun starts it in Robolectric.
 */
public class ExampleActivity extends Activity implements HttpLoadable, HttpCallback<ExampleActivity.Data> {

    public static class Token {
        public String token;
    }

    public static class Data {
        public String message;
    }

    interface Api {
        @GET("token")
        Observable<Token> token();

        @GET("data")
        Observable<Data> data();
    }

    /**
     * Volatile because the tokenFilter writes it and the interceptor reads it, and OkHttp may run
     * these on different threads.
     */
    private volatile String token = "none";
    private ProgressDialog dialog;
    /**
     * Package-visible so that ExampleRun can poll it.
     */
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        dialog = new ProgressDialog(this);

        // The backend URL arrives as the data of the launching intent.
        HttpManager.Operation.setBaseUrl(getIntent().getDataString());
        HttpManager.Operation.setRequestHeader(chain -> chain.proceed(chain.request().newBuilder()
                .header("token", token).build()));
        HttpManager.Operation.setShowLogger(true);

        Api api = RetrofitUtils.getInstance().createService(Api.class);
        TokenHelper.Builder.builder(api.data(), api.token())
                .tokenFilter(newToken -> {
                    // Must be stored before api.data() is returned, because the interceptor reads
                    // this field when that request is sent.
                    token = newToken.token;
                    return api.data();
                })
                .loadable(this)
                .dialogTitle("Example")
                .callback(this)
                .toSubscribe();
    }

    @Override
    public void onSuccessful(Data data) {
        text.setText(data.message);
    }

    @Override
    public void onError(Throwable e) {
        // Shows the user-facing message that ExceptionHandle derives, not the raw exception.
        text.setText(ExceptionHandle.handleException(e).message);
    }

    @Override
    public void showDialog() {
        dialog.show();
    }

    @Override
    public void setHttpDialogTitle(String title) {
        dialog.setTitle(title);
    }

    @Override
    public void setHttpDialogContent(String content) {
        dialog.setMessage(content);
    }

    @Override
    public boolean isKeepShowing() {
        // Returning false means the dialog is dismissed after success.
        return false;
    }

    @Override
    public void dismissHttpDialog() {
        dialog.dismiss();
    }
}
