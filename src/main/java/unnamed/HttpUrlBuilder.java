/*
 * State holder; build returns the result of the last parse.
 */
package unnamed;

import okhttp3.HttpUrl;

/** Parses an http(s) URL, relative to base when one is given. */
public final class HttpUrlBuilder {
    public HttpUrl url;

    public HttpUrlBuilder parse(HttpUrl base, String input) {
        // HttpUrl.resolve returns null for input it cannot resolve, while HttpUrl.get throws on
        // bad input.
        this.url = base != null ? base.resolve(input) : HttpUrl.get(input);
        return this;
    }

    public HttpUrl build() {
        return this.url;
    }
}
