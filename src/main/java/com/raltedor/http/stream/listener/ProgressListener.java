package com.raltedor.http.stream.listener;

/**
 * Description: 上传、下载进度监听
 */
public interface ProgressListener {

    /**
     * @param currentBytes  已传输的字节数
     * @param contentLength 总长度，未知时为-1
     * @param done          是否传输完成
     */
    void onProgress(long currentBytes, long contentLength, boolean done);
}
