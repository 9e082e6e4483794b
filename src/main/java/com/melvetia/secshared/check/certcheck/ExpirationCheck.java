package com.melvetia.secshared.check.certcheck;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.check.CheckParams;
import com.melvetia.secshared.policy.Violation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Checks that the cert doesn't expire soon
 * There are 2 types of violations:
 * 1) it expires in 'warningDays' days or fewer
 * 2) it has already expired
 */
public class ExpirationCheck implements CryptoItemCheck {
    static final String EXPIRATION_PARAM = "warningDays";
    private static final String ABOUT_TO_EXPIRE_MSG = "Will expire in %d days, less or equals than the threshold of %d days";
    private static final String EXPIRED_MSG = "Expired on %tc";
  
    public enum ViolType {EXPIRED, ABOUT_TO_EXPIRE}

    @Override
    public List<Violation> validate(CryptoItem cryptoItem, CheckParams params) {
        List<Violation> viols = new ArrayList<>();
        //items without an expiration date are skipped
        if (cryptoItem.validUntil() == null) { return viols; }

        int expirationInDays = params.getInt(EXPIRATION_PARAM);

        // Compared with the current time on each call, so the same item can pass today and fail
        // later.
        if (cryptoItem.validUntil().before(new Date())) {
            String msg = String.format(EXPIRED_MSG, cryptoItem.validUntil());
            String certPropName = "validUntil";
            Violation viol = new Violation(this, ViolType.EXPIRED, certPropName, DEFAULT_SEVERITY, msg);
            viols.add(viol);
        } else {
            //a negative threshold disables the warning
            if (expirationInDays >= 0 && cryptoItem.expirationInDays() <= expirationInDays) {
                String msg = String.format(ABOUT_TO_EXPIRE_MSG,  cryptoItem.expirationInDays(), expirationInDays);
                String certPropName = "expirationInDays";
                Violation viol = new Violation(this, ViolType.ABOUT_TO_EXPIRE, certPropName, DEFAULT_SEVERITY, msg);
                viols.add(viol);
            }
        }
        return viols;
    }
}
