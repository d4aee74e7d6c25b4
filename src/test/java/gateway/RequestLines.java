package gateway;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** For tests: the request lines that reach a test-only operation, as the stand-in read them. */
public final class RequestLines {
    private RequestLines() {
    }

    /** Registers an operation under the key that keeps each request line it gets and answers with the fields given. */
    public static BlockingQueue<String> record(GatewayServer server, String key, String answer) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        server.on(key, request -> {
            lines.add(request.line);
            return answer;
        });
        return lines;
    }
}
