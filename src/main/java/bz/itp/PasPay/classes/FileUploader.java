/*
 * Posts a request body to a URL with a blocking OkHttp call and returns the response body as text,
 * whatever the HTTP status.
 */
package bz.itp.PasPay.classes;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileUploader {
    public static String sendRequest(OkHttpClient client, String url, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.post(body);
        // execute blocks until the response arrives, so on Android this must run off the main
        // thread; network failures surface as IOException.
        Response response = client.newCall(request.build()).execute();
        return response.body().string();
    }
}
