/*
 * Reports the result of a country code fetch by storing where the code was fetched from and
 * whether the fetch succeeded as event attributes.
 */
package unnamed;

import me.everything.mole.services.CountryCodeService;

/**
 * An event that holds the fetch result of the country code.
 */
public class CountryCodeEvent extends EventBase {

    public CountryCodeEvent (Object source, CountryCodeService.FetchSource sourceOfFetch, boolean isSuccess) {
        super(source);
        setAttribute("fetch_source", sourceOfFetch);
        setAttribute("success", isSuccess);
    }

    /**
     * Unboxes the stored flag, which the constructor always sets.
     */
    public boolean isSuccess () {
        return (Boolean) getAttribute("success");
    }

    public CountryCodeService.FetchSource getFetchSource () {
        return (CountryCodeService.FetchSource) getAttribute("fetch_source");
    }
}
