// Stand-in for the support library's FontRequest (android.support.v4.provider), used by the unused
// FontResourceParser copy in package unnamed. Members as used only: it holds the request.
package unnamed;

import java.util.List;

/**
 * A downloadable-font query: provider authority and package, the query, and the provider's
 * certificate sets.
 */
public final class FontRequest {

    private final String providerAuthority;
    private final String providerPackage;
    private final String query;
    private final List<List<byte[]>> certificates;

    public FontRequest(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
    }
}
