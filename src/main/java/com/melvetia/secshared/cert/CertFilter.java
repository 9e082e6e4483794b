/*
 * Selects certificates, plain names and crypto items whose names match regular expressions. Every
 * test goes through matchString, which needs a full match by any one pattern and treats an empty
 * pattern collection as matching everything, so an absent filter keeps every input. Certificates
 * are tested on their subject CN plus subject alternative names, and on the certificate name as an
 * alias. Crypto items are tested by keystore name, and items not read from a keystore are always
 * kept.
 */
package com.melvetia.secshared.cert;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.util.StringPatternUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Does filtering of certificates by various criteria
 */
public class CertFilter {
    private final Log logger = LogFactory.getLog(getClass());


    /**
     * Keeps a certificate only when both the alias and subject tests accept it. Each string is
     * compiled case-insensitively, so an invalid expression raises PatternSyntaxException before
     * any certificate is examined. Example: aliases [] and subjects [".*\\.example\\.com"] keep
     * every certificate whose CN or SAN ends in .example.com, whatever its name.
     */
    public List<Cert> filterByAliasAndSubject(List<Cert> allCerts, List<String> aliases, List<String> subjects) {
        List<Cert> matchedCerts = new ArrayList<>();
        List<Pattern> subPatterns = subjects.stream()
                .map(sp -> Pattern.compile(sp, Pattern.CASE_INSENSITIVE))
                .collect(Collectors.toList());

        List<Pattern> aliasPatterns = aliases.stream()
                .map(sp -> Pattern.compile(sp, Pattern.CASE_INSENSITIVE))
                .collect(Collectors.toList());
        for (Cert cert : allCerts) {
            if (isMatched(cert, aliasPatterns, subPatterns)) {
                matchedCerts.add(cert);
            }
        }
        return matchedCerts;

    }

    /**
     * Takes precompiled patterns, so their flags are whatever the caller chose. An empty set
     * returns a new list holding every certificate.
     */
    public List<Cert> filterBySubject(List<Cert> allCerts, Set<Pattern> subjPatterns) {
        List<Cert> matchedCerts = new ArrayList<>();
        for (Cert cert : allCerts) {
            if (isCnMatched(cert, subjPatterns)) {
                matchedCerts.add(cert);
            }
        }
        return matchedCerts;

    }

    /**
     * The result is a HashSet, so input order is lost and duplicate names collapse into one.
     */
    public Set<String> filterNames(Collection<String> names, String namePatternsString) {
        Set<String> matchedNames = new HashSet<>();
        Set<Pattern> namePatterns = StringPatternUtils.stringToPatternList(namePatternsString, true);
        for (String name : names) {
            if (matchString(namePatterns, name)) {
                matchedNames.add(name);
            }
        }
        return matchedNames;
    }

    /**
     * Filter cryptographic items by keystore name
     *
     * @param cryptoItems
     * @param namePatternsString
     */
    public List<? extends CryptoItem> filterByKsName(List<? extends CryptoItem> cryptoItems, String namePatternsString) {
        // A null or blank filter string skips filtering and returns the very list that was passed
        // in, not a copy; otherwise the outcome is logged before returning.
        if (StringUtils.isNotBlank(namePatternsString)) {
            Set<Pattern> patterns = StringPatternUtils.stringToPatternList(namePatternsString, true);
            List<? extends CryptoItem> filteredCryptoItems = filterByKsName(cryptoItems, patterns);
            if (filteredCryptoItems.isEmpty()) {
                logger.info(String.format("Nothing matched the name filter '%s'", namePatternsString));
            } else {
                logger.info(String.format("Name filter '%s' was applied, the following cryptos matched:\n%s",
                        namePatternsString, CryptoItem.toFriendlyStrings(filteredCryptoItems)));
            }
            return filteredCryptoItems;
        }
        return cryptoItems;
    }

    /**
     * Filter cryptographic items by keystore name
     *
     * @param cryptoItems
     * @param namePatterns
     */
    public List<? extends CryptoItem> filterByKsName(List<? extends CryptoItem> cryptoItems, Set<Pattern> namePatterns) {
        List<CryptoItem> matchedItems = new ArrayList<>();
        for (CryptoItem cryptoItem : cryptoItems) {
            // Items that did not come from a keystore have no keystore name to test, so the name
            // filter never removes them.
            if (!cryptoItem.isFromKeystore()) {
                matchedItems.add(cryptoItem);
                continue;
            }

            String keystoreName = cryptoItem.keystoreName();
            if (matchString(namePatterns, keystoreName)) {
                matchedItems.add(cryptoItem); // good crypto, add it
            }
        }
        return matchedItems;
    }

    private List<Pattern> toCaseInsPatterns(List<String> patterns) {
        return patterns.stream()
                .map(sp -> Pattern.compile(sp, Pattern.CASE_INSENSITIVE))
                .collect(Collectors.toList());
    }

    private boolean isMatched(Cert cert, List<Pattern> aliasPatterns, List<Pattern> subPatterns) {
        boolean subjectMatches = isCnMatched(cert, subPatterns);
        boolean aliasMatches = matchString(aliasPatterns, cert.name());
        return subjectMatches && aliasMatches;
    }

    private boolean isCnMatched(Cert cert, Collection<Pattern> subPatterns) {
        if (subPatterns.isEmpty()) {
            return true;
        }

        // The set removes a CN that is repeated among the alternative names, so each distinct name
        // is tested once; a blank CN is left out and only the alternative names are tested.
        Set<String> cns = new HashSet<>();
        String subjectCn = cert.subjectCn();
        if (StringUtils.isNotBlank(subjectCn)) {
            cns.add(subjectCn);
        }
        cns.addAll(cert.subjectAltNames());
        for (String cn : cns) {
            if (matchString(subPatterns, cn)) {
                return true;
            }
        }

        return false;
    }

    private boolean matchString(Collection<Pattern> patterns, String strToMatch) {
        if (patterns.isEmpty()) {
            return true;
        }
        for (Pattern pattern : patterns) {
            if (pattern.matcher(strToMatch).matches()) {
                return true;
            }
        }
        return false;
    }
}
