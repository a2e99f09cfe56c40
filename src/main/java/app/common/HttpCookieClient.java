package app.common;

import java.util.List;

/**
 * HttpRequester that also sends a cookie, e.g. the WebView's login session for the shop page.
 */
public class HttpCookieClient extends HttpRequester {

    /**
     * The method argument is ignored; the cookie goes as the Cookie header.
     */
    public String request(String url, int method, List params, String cookie) {
        return send(url, params, cookie);
    }
}
