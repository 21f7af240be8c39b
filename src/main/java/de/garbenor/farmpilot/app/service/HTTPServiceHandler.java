package de.garbenor.farmpilot.app.service;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class HTTPServiceHandler {
    /**
     * Used for both the connect and the read timeout: 160000 ms is 160 s.
     */
    public static final int CONNECTION_TIMEOUT_MS = 160000;
    /* Private class fields */
    private static final String LOGTAG = HTTPServiceHandler.class.getName();
    /**
     * Shared by every call; per-request timeouts are set on each request's own params.
     */
    private static DefaultHttpClient httpClient;

    /*
     * Private constructor to avoid class instantiation
     */
    private HTTPServiceHandler() {
    }

    /**
     * Lazily creates the shared HTTP client.
     *
     * @return DefaultHttpClient
     */
    private static synchronized DefaultHttpClient getClient() {
        // Lazy creation is synchronized, so only one client is built; its connection manager
        // is thread safe.
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_MS);
            httpClient = new DefaultHttpClient(params);
            ClientConnectionManager mgr = httpClient.getConnectionManager();
            httpClient = new DefaultHttpClient(
                    new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);

            //  Set default parameters
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        }
        return httpClient;
    }

    /**
     * Method to make service POST call with the default timeout.
     *
     * @param url        target URL
     * @param postParams JSON body, may be null
     * @return the response body
     */
    public static String makeServicePOSTCall(String url, String postParams) throws Exception {
        // -1 selects CONNECTION_TIMEOUT_MS in the overload below.
        return makeServicePOSTCall(url, postParams, -1);
    }

    /**
     * Method to make service POST call.
     *
     * @param url        target URL
     * @param postParams JSON body, may be null
     * @param timeout    timeout in milliseconds, -1 for the default
     * @return the response body
     */
    public static String makeServicePOSTCall(String url, String postParams, long timeout) throws Exception {
        HttpResponse httpResponse = null;
        try {

            HttpPost httpPost = new HttpPost(url);
            if (postParams != null) {
                // The body is handed to getCompressedEntity as UTF-8 bytes and may go out
                // gzip-compressed.
                AbstractHttpEntity se = AndroidHttpClient
                        .getCompressedEntity(postParams.getBytes(StandardCharsets.UTF_8), null);
                httpPost.setEntity(se);
                // The entity gets a content type only when its length is below the raw body's byte
                // count; the header added below sets it on every request.
                if (postParams.getBytes().length > se.getContentLength()) {
                    se.setContentType("application/json");
                }
            }
            httpPost.addHeader("Accept-Encoding", "gzip");
            httpPost.addHeader("Content-Type", "application/json");
            long start = System.currentTimeMillis();

            // The params belong to this request and override the shared client's defaults for
            // this call alone.
            HttpParams params = httpPost.getParams();
            if (timeout != -1) {
                HttpConnectionParams.setConnectionTimeout(params, (int) timeout);
                HttpConnectionParams.setSoTimeout(params, (int) timeout);
            } else {
                HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
                HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_MS);
            }
            //      PERFORM THE SERVICE CALL
            httpResponse = getClient().execute(httpPost);

            // Any status other than 200, including other 2xx codes, is treated as failure; the
            // message carries the request body.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                Log.d(LOGTAG, "makeServicePOSTCall ( " + postParams + " ) failed: " + httpResponse.toString());
                throw new Exception("Server Request ( " + postParams + " ) failed. Status " + httpResponse.getStatusLine()
                        .getStatusCode() + ", "
                        + httpResponse.toString());
            }
            String result;
            InputStream in = httpResponse.getEntity().getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // Only a gzip Content-Encoding, in any letter case, is decoded; any other encoding is
            // read as is.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                in = new GZIPInputStream(in);    // Ungzip the response & get input stream
            }
            // BufferedReader to store Response
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();
            String line;

            // Every line gets a trailing '\n', so a body without a final newline still ends with
            // one. An empty body yields an empty result.
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
            }
            reader.close();
            result = response.toString();

            // Runs only after the reader has been closed; a failure here still discards the result
            // already read.
            httpResponse.getEntity().consumeContent();
            long finish = System.currentTimeMillis();
            Log.v(HTTPServiceHandler.class.getName(), "makeServicePOSTCall " + (finish - start) + "ms StatusCode[" + httpResponse.getStatusLine()
                    .getStatusCode() + "] URL: " + url + " param: " + (
                    postParams));

            return result;

        }
        //  Handle Exception
        catch (Exception e) {
            // Logs and rethrows, so callers get the original exception, not a wrapped one.
            Log.w(HTTPServiceHandler.class.getName(), "HTTPServiceHandler ERROR with: \n" + url + "\n" + postParams + "\n", e);
            if (httpResponse != null && httpResponse.getEntity() != null) {
                try {
                    httpResponse.getEntity().consumeContent();
                } catch (Exception ignored) {
                }
            }
            throw e;
        }
    }


    public enum CallType {
        GET, POST
    }
}
