/*
 * Pairs one scanned object's report row with its typed crypto item, set through Lombok's fluent
 * chained accessors.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.reportframework.TextCol;
import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.secshared.secret.SecPassword;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true, fluent = true)
@Data
public class ReportHolder implements ReportConst {

    private ReportRow reportRow;
    private SecKey secKey;
    private List<TextCol> cols;
    private Cert cert;
    private SecPassword password;

    public void setUsage(final List<DPObject> usagePath) {

        // An empty usage list adds no Usage cell; a non-empty one requires reportRow to be set
        // already.
        if (usagePath.size() > 0) {
            reportRow.addCell(USAGE_HEADER, DPObject.objectListToString(usagePath));
        }
    }

    /**
     * Returns the first non-null of secKey, cert and password in that order, or null when none is
     * set.
     */
    public CryptoItem cryptoItem() {
        if (secKey != null) {
            return secKey;
        }
        if (cert != null) {
            return cert;
        }
        if (password != null) {
            return password;
        }

        return null;
    }

}
