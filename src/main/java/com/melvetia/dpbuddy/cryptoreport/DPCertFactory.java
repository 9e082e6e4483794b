/*
 * Turns one DataPower CryptoCertificate configuration element, together with its already-parsed
 * Cert, into a report holder. The cert is tagged with its type, the file named in the element's
 * Filename child, and the device host, name, domain and object name. Its own row then gets an
 * Object Name cell and the shared Location and Domain cells.
 */
package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.reportframework.ReportRow;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.secret.CryptoType;

import java.io.File;

import org.jdom2.Element;
import org.kse.crypto.filetype.CryptoFileType;

public class DPCertFactory implements CryptoHolderFactory, ReportConst
{

  private final DpReportHelper dpReportHelper = new DpReportHelper();

  @Override
  public ReportHolder getCryptoHolder(Device device, Element dpoElt, Cert cert)
  {
    ReportHolder holder = new ReportHolder();
    String dpFileName = dpoElt.getChildTextTrim("Filename");
    DPObject dpo = new DPObject(dpoElt);
    cert.cryptoType(CryptoType.CERT).fileType(CryptoFileType.CERT).file(new File(dpFileName)).host(device.getDPConnection().getHost())
        .dpDeviceName(device.getName()).dpDomain(device.getCurrentDomain()).dpObjectName(dpo.getName());
    ReportRow commonRow = DpReportHelper.createRow(cert);
    ReportRow row = cert.reportRow();
    row.addCell("Object Name", cert.dpObjectName());
    // Merged after the Object Name cell is added. Location comes out as the device name, because
    // dpDeviceName was set just above.
    row.merge(commonRow);
    holder.cert(cert).reportRow(row);
    return holder;
  }

}
