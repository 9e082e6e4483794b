/*
 * Holds the outcome of one OCSP query. A default instance such as ACTIVE has an available issuer
 * and no revoked status, so isActive is true. A missing issuer makes isActive false without making
 * isRevoked true.
 */
package com.melvetia.secshared.check.certcheck.ocsp;

import lombok.Data;
import lombok.experimental.Accessors;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;

@Data
@Accessors(fluent = true, chain = true)
public class OcspStatus {

    public static OcspStatus ACTIVE = new OcspStatus();

    private boolean isIssuerAvailable = true;
    private RevokedStatus revokedStatus;
    private BasicOCSPResp ocspResponse;

    public boolean isActive() {
        return isIssuerAvailable && revokedStatus == null;
    }

    public boolean isRevoked() {
        return revokedStatus != null;
    }

}
