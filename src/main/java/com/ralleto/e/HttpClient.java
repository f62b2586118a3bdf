/*
 * Builds a request from a URL, a method and parameters added with addParam, then runs it on a new
 * thread when execute() is called. The parameters are form-encoded in insertion order and written
 * as the body, and the whole response is read into a string, taken from the error stream for codes
 * of 400 and above. Results go through a Handler on the context's main looper: the status code and
 * body to ResponseHandler, or any exception, wrapped in a NetworkResponse, to ErrorListener. Each
 * execute() starts its own thread and reads params at the moment that thread runs.
 */
package com.ralleto.e;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends one request off the main thread, its parameters form-encoded, and hands the status code
 * and body to the ResponseHandler on the main thread, or the failure to the ErrorListener.
 */
public class HttpClient {

    public enum HttpMethod {
        /**
         * POST is the only method, and a body is always written because setDoOutput(true) is set
         * for every request.
         */
        POST
    }

    private final String url;
    private final HttpMethod method;
    private final ResponseHandler responseHandler;
    private final ErrorListener errorListener;
    /**
     * Insertion-ordered, so the body lists parameters in the order addParam was called; adding a
     * name again replaces its value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Handler mainHandler;

    public HttpClient(Context context, String url, HttpMethod method, ResponseHandler responseHandler, ErrorListener errorListener) {
        this.url = url;
        this.method = method;
        this.responseHandler = responseHandler;
        this.errorListener = errorListener;
        // The main looper, so both callbacks run on the thread that may touch views.
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        // The separator goes before every pair but the first: adding a=1 and then
                        // b=2 gives a=1&b=2.
                        if (form.length() > 0) {
                            form.append('&');
                        }
                        // URLEncoder.encode throws on a null value, which lands in the catch below
                        // and reaches the ErrorListener.
                        form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method.name());
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    final int statusCode = connection.getResponseCode();
                    // Codes of 400 and above read the error stream, which can be null; the loop's
                    // null check then yields an empty body.
                    InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while (in != null && (read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    connection.disconnect();
                    // Decoded as UTF-8 whatever charset the server declares.
                    final String rawData = body.toString("UTF-8");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.handle(statusCode, rawData);
                        }
                    });
                } catch (final Exception e) {
                    // Any failure, from encoding the form to reading the reply, is reported only
                    // as the exception's text: state false, with the body set to
                    // String.valueOf(e).
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            NetworkResponse response = new NetworkResponse();
                            response.setState(false);
                            response.setBody(String.valueOf(e));
                            errorListener.onError(response);
                        }
                    });
                }
            }
        }).start();
    }
}
