/*
 * Flags a Cert as SELF_SIGNED unless the params allow self-signed certs; the violation has a null
 * message.
 */
package com.melvetia.secshared.check.certcheck;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * Self-signed cert check
 */
public class SelfSignedCheck implements CryptoItemCheck {

    public enum ViolType { SELF_SIGNED }

    @Override
    public List<Violation> validate(CryptoItem cryptoItem, CheckParams params) {
        List<Violation> viols = new ArrayList<>();
        if (!(cryptoItem instanceof Cert)) { return viols; }
        Cert cert = (Cert) cryptoItem;

        // When the params allow self-signed certs, the cert is not inspected at all.
        if (params.isAllowed()) { return viols; }

        // A self-signed cert with a null subject CN is not flagged.
        if (cert.isSelfSigned() && cert.subjectCn() != null)  {
            String certPropName = "isSelfSigned";
            Violation viol = new Violation(this, ViolType.SELF_SIGNED, certPropName, DEFAULT_SEVERITY, null);
            viols.add(viol);
        }
        return viols;
    }
}
