/*
 * Builds a form body from name/value pairs, posts it with 15-second connect and read timeouts, and
 * reads the whole reply as UTF-8. HttpCookieClient shares send and adds a Cookie header. Any HTTP
 * status of 400 or more, and any exception, is logged and turned into null; for example, a null
 * params list throws inside the try and also gives null.
 */
package app.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The app's HTTP client. request(url, 2, pairs) posts the pairs form-encoded and returns the
 * response body, or null on failure.
 */
public class HttpRequester {

    /**
     * The method argument is not read, so every request is a POST.
     */
    public String request(String url, int method, List params) {
        return send(url, params, null);
    }

    protected String send(String url, List params, String cookie) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Object o : params) {
                NameValuePair pair = (NameValuePair) o;
                // A null value is sent as an empty one. For example, ("a","1 2") and ("b",null)
                // give the body a=1+2&b=.
                String value = pair.getValue() == null ? "" : pair.getValue();
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            // This check comes before getInputStream, which throws for error statuses, so those
            // statuses end here as a logged null.
            if (conn.getResponseCode() >= 400) {
                AppUtil.log(AppUtil.LogLevel.ERROR, url + " : HTTP " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            AppUtil.log(AppUtil.LogLevel.ERROR, url + " : " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
