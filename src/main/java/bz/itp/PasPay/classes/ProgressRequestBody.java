package bz.itp.PasPay.classes;

import f.a0;
import f.u;
import g.c_2;
import g.d_2;
import g.g_2;
import g.l;
import g.r;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ProgressRequestBody extends a0 {
    protected a0 requestBody;
    protected ProgressListener progressListener;
    protected CountingSink countingSink;

    public ProgressRequestBody(a0 requestBody, ProgressListener progressListener){
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }


    @Override
    public u b() {
        return requestBody.b();
    }

    @Override
    public long a() {
        try {
            return requestBody.a();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void g(d_2 sink) throws FileNotFoundException {
        countingSink = new CountingSink(sink);

        d_2 bufferedSink = l.c(countingSink);
        requestBody.g(bufferedSink);
        bufferedSink.flush();
    }

    protected final class CountingSink extends g_2 {

        private long bytesWritten = 0;
        public CountingSink(r delegate) {
            super(delegate);
        }

        @Override
        public void e(c_2 source, long byteCount) {
            super.e(source, byteCount);
            bytesWritten += byteCount;
            progressListener.onProgress(bytesWritten, ProgressRequestBody.this.a());
        }
    }

    public interface ProgressListener{
        void onProgress(long progress, long total);
    }
}
