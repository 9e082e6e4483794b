package com.melvetia.secshared.cert;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds certificates; currently no lookup is performed.
 */
public class CertFinder {


    /**
     * Always returns a new, empty list; the domain name is ignored.
     */
    public List<Cert> byDomainName(String domainName) {
        List<Cert> matched = new ArrayList<>();
        return matched;
    }

}
