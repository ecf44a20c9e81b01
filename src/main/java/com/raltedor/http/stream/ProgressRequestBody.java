/*
 * Wraps a request body so that, while OkHttp writes it, every chunk passing through a forwarding
 * sink is counted and reported to the listener. The content type and length come from the wrapped
 * body; only the write path is intercepted.
 */
package com.raltedor.http.stream;

import com.raltedor.http.stream.listener.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Description: 写出时报告上传进度的请求体
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody requestBody;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener listener) {
        this.requestBody = requestBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once, before any bytes are written; with an unknown length of -1 the done flag
        // never becomes true.
        final long contentLength = contentLength();
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            //已写出的字节数
            long bytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Counted only after the delegate has accepted the bytes. For example, a
                // 40960-byte body written in 8192-byte pieces reports 8192, 16384, and so on, and
                // done is true only at 40960.
                bytesWritten += byteCount;
                listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        });
        requestBody.writeTo(bufferedSink);
        // The wrapping buffer must be flushed, or bytes still held in it never reach the real sink
        // and the last progress calls are lost.
        bufferedSink.flush();
    }
}
