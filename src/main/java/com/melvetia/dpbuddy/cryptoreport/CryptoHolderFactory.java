package com.melvetia.dpbuddy.cryptoreport;

import com.melvetia.dpbuddy.Device;
import com.melvetia.secshared.cert.Cert;

import org.jdom2.Element;

/**
 * Turns one DataPower object element, plus a partly filled Cert, into a report holder with its
 * row.
 */
public interface CryptoHolderFactory
{

  /**
   * Fully populate the ReportHolder.
   * 
   * @param device
   *          the device interface to DP.
   * @param dpoElt
   *          the DP object JDOM element.
   * @param cryptoItem
   *          the crypto object pre-populated with data (cert, target resource, etc.) prior to call to getCryptoHolder ().
   */
  ReportHolder getCryptoHolder(Device device, Element dpoElt, Cert cryptoItem);

}
