/*
 * Builds the report holder for one DataPower PasswordAlias object. A fresh SecPassword is tagged
 * with the password type, the device host, name, domain and object name, and is marked
 * password-protected. Its row holds only Location, Domain and Object Name, and no password value
 * is read.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.secshared.secret.SecPassword;

import org.jdom2.Element;

public class PasswordAliasFactory implements CryptoHolderFactory, ReportConst
{

  private final DpReportHelper dpReportHelper = new DpReportHelper();

  @Override
  public ReportHolder getCryptoHolder(Device device, Element dpoElt, Cert pubKey)
  {
    ReportHolder holder = new ReportHolder();
    DPObject dpo = new DPObject(dpoElt);
    SecPassword sec = new SecPassword();
    sec.cryptoType(CryptoType.PASSWORD).host(device.getDPConnection().getHost()).dpDeviceName(device.getName())
        .dpDomain(device.getCurrentDomain()).dpObjectName(dpo.getName()).passwordProtected(true);
    ReportRow row = DpReportHelper.createRow(sec);
    row.addCell("Object Name", sec.dpObjectName());
    holder.password(sec).reportRow(row);
    return holder;
  }

}
