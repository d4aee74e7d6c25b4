/*
 * Wraps an OkHttp RequestBody so upload progress is reported while it is written. Content type and
 * length come from the wrapped body. writeTo routes the wrapped body's output through a counting
 * sink, which forwards bytes to the real sink and calls the listener after each write with the
 * running total and the content length.
 */
package bz.itp.PasPay.classes;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    protected RequestBody requestBody;
    protected ProgressListener progressListener;
    protected CountingSink countingSink;

    public ProgressRequestBody(RequestBody requestBody, ProgressListener progressListener){
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }


    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    /**
     * Returns -1 when the wrapped body throws, which OkHttp treats as an unknown length; listeners
     * then receive -1 as the total.
     */
    @Override
    public long contentLength() {
        try {
            return requestBody.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new CountingSink is made on every writeTo call, so a body written a second time
        // restarts its count at 0.
        countingSink = new CountingSink(sink);

        BufferedSink bufferedSink = Okio.buffer(countingSink);
        requestBody.writeTo(bufferedSink);
        // The flush is required because the buffer may still hold bytes that have not reached the
        // counting sink.
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;
        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            progressListener.onProgress(bytesWritten, ProgressRequestBody.this.contentLength());
        }
    }

    public interface ProgressListener{
        void onProgress(long progress, long total);
    }
}
