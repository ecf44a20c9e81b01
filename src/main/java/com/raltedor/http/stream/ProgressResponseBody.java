/*
 * Wraps a response body so that reads from its source are counted and reported to the listener as
 * they happen. The buffered source is built on the first call to source() and cached, so every
 * caller reads through the same counting wrapper and the running total is never reset.
 */
package com.raltedor.http.stream;

import com.raltedor.http.stream.listener.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Description: 读取时报告下载进度的响应体
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final ProgressListener listener;
    /**
     * Null until source() is first called.
     */
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                //已读取的字节数
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // A return of -1 marks the end of the stream and adds nothing to the total.
                    // For example, 40960 bytes followed by -1 ends with the report (40960, 40960,
                    // true).
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // The length is asked from the wrapped body on every read, and it can be -1
                    // when unknown.
                    listener.onProgress(totalBytesRead, contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
