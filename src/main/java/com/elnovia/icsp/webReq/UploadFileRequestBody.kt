/*
 * Wraps a request body so that writing it reports progress. writeTo puts a buffered counting sink
 * between the wrapped body and the given sink. Each write through it adds up the bytes and calls
 * the listener with the running total.
 */
package com.elnovia.icsp.webReq

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

/**
 * 上传文件的RequestBody：包装另一个RequestBody，写出时通过ProgressListener报告已写字节数。
 */
class UploadFileRequestBody(private val requestBody: RequestBody, private val progressListener: ProgressListener) : RequestBody() {

    interface ProgressListener {
        fun onProgress(hasWrittenLen: Long, totalLen: Long, hasFinish: Boolean)
    }

    override fun contentType(): MediaType? = requestBody.contentType()

    override fun contentLength(): Long = requestBody.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val countingSink = Okio.buffer(CountingSink(sink))
        requestBody.writeTo(countingSink)
        // Pushes the buffered bytes on to the real sink, so the last progress call happens before
        // writeTo returns.
        countingSink.flush()
    }

    private inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
        private var bytesWritten = 0L
        private var totalLen = -1L

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)
            if (totalLen < 0) {
                // Read on the first write; if the length is unknown (-1), hasFinish stays false.
                totalLen = contentLength()
            }
            bytesWritten += byteCount
            // hasFinish is true once the count equals the declared length, e.g. after 4096 of 4096
            // bytes.
            progressListener.onProgress(bytesWritten, totalLen, bytesWritten == totalLen)
        }
    }
}
