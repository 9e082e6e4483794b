/*
 * Contract shared by the cert checks: validate one item against its CheckParams and return the
 * violations found, an empty list when none.
 */
package com.melvetia.secshared.check.certcheck;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.check.Check;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.policy.Violation;

import java.util.List;

public interface CryptoItemCheck extends Check {
    List<Violation> validate(CryptoItem cryptoItem, CheckParams params);
}
