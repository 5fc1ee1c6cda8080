/*
 * Builds the OkHttp request once from the builder, setting the builder's URL as the final step.
 */
package unnamed;

import okhttp3.Request;

/** An immutable request built by a RequestBuilder. */
public final class HttpRequest {
    public final Request request;

    public HttpRequest(RequestBuilder builder) {
        this.request = builder.request.url(builder.url).build();
    }
}
