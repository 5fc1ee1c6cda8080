/*
 * Each constant carries its protocol string, which toString returns, e.g. HTTP_1_1 prints
 * "http/1.1"; HttpClient maps constants by name() instead.
 */
package unnamed;

/** HTTP protocol versions, named as in ALPN. */
public enum HttpVersion {
    HTTP_1_0("http/1.0"),
    HTTP_1_1("http/1.1"),
    SPDY_3("spdy/3.1"),
    H2_PRIOR_KNOWLEDGE("h2_prior_knowledge");

    public final String protocol;

    HttpVersion(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return this.protocol;
    }
}
