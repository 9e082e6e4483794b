/*
 * Turns one exported private-key configuration element into a ReportHolder: it reads the file name
 * and the password-alias switch from the element, describes the key as a SecKey tagged with the
 * device host, device name, current domain and object name, then builds the key's report row from
 * that SecKey.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.util.FilePathUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Element;

public class PrivateKeyFactory implements CryptoHolderFactory, ReportConst {

    private final DpReportHelper dpReportHelper = new DpReportHelper();

    @Override
    public ReportHolder getCryptoHolder(final Device device, final Element dpoElt, final Cert cert) {

        ReportHolder holder = new ReportHolder();

        String dpFileName = dpoElt.getChildTextTrim(FILE_NAME_ELT);
        // The PasswordAlias child is an on/off switch; the alias name itself sits in a separate
        // Alias child.
        String passwordAliasOnOff = dpoElt.getChildTextTrim("PasswordAlias");
        DPObject dpo = new DPObject(dpoElt);

        SecKey sec = new SecKey();
        sec.cryptoType(CryptoType.PRIVATE_KEY)
                .file(new File(dpFileName))
                .host(device.getDPConnection().getHost())
                .dpDeviceName(device.getName())
                .dpDomain(device.getCurrentDomain())
                .dpObjectName(dpo.getName());

        // The comparison ignores case and is null-safe, so a missing PasswordAlias child leaves
        // the key marked as not password protected.
        if (StringUtils.equalsIgnoreCase(passwordAliasOnOff, "on")) {
            sec.passwordProtected(true);
            sec.dpPasswordAlias(dpoElt.getChildTextTrim("Alias"));
        }

        ReportRow row = dpSecretToReportRow(device, sec, dpo);
        holder.secKey(sec)
                .reportRow(row);

        return holder;
    }

    private ReportRow dpSecretToReportRow(final Device device, final SecKey secItem, DPObject dpo) {

        ReportRow row = DpReportHelper
                .createRow(secItem)
                .addCell(OBJECT_NAME, secItem.dpObjectName())
                .addCell(FILE_HD, FilePathUtils.toUnixPath(secItem.file().getPath()))
                .addCell("Password Alias", secItem.dpPasswordAlias());

        return row;
    }

}
