/*
 * Collects the parts of a request on one shared OkHttp Request.Builder, with header and method
 * returning this builder so calls chain. header replaces any earlier value under the same name, as
 * Request.Builder.header does, and url is a public field that callers set directly.
 */
package unnamed;

import okhttp3.HttpUrl;
import okhttp3.Request;

/** Builds an HttpRequest: url, headers, method and body. */
public final class RequestBuilder {
    public HttpUrl url;
    public final Request.Builder request = new Request.Builder();

    public RequestBuilder header(String name, String value) {
        this.request.header(name, value);
        return this;
    }

    public RequestBuilder method(String method, ByteBody body) {
        this.request.method(method, body);
        return this;
    }
}
