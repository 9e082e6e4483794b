/*
 * Groups the certificates and keys loaded from one source, with optional SSL connection info.
 * Lombok generates fluent getters and setters, and toString shows only certs and secKeys. The
 * static helpers flatten the items of several SecInfo objects into one list.
 */
package com.melvetia.secshared.secinfo;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.secshared.ssl.SslInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Holds info about crypto items loaded from files and keystores.
 */
@Data @Accessors(fluent = true) @ToString(of = {"certs", "secKeys"})
public class SecInfo {

  // Starts as an empty list, so the default constructor gives empty collections rather than null.
  private List<Cert> certs = new ArrayList<>();
  private List<SecKey> secKeys = new ArrayList<>();
  private SslInfo sslInfo;
  private Source source;

  public SecInfo() {

  }

  public SecInfo(Source source, List<Cert> certs) {
    this.source = source;
    this.certs = certs;
  }

  public SecInfo(Source source, SslInfo sslInfo) {
    this.source = source;
    // The certificate list is taken from the SSL info, so the SSL info must not be null here.
    this.certs = sslInfo.getCerts();
    this.sslInfo = sslInfo;
  }

  // Certificates are collected in list order and duplicates are kept. Each call builds a new list.
  public static List<Cert> collectAllCerts(List<SecInfo> secInfos) {
    List<Cert> allCerts = new ArrayList<>();
    for (SecInfo secInfo : secInfos) {
      allCerts.addAll(secInfo.certs());
    }
    return allCerts;
  }

  public static List<SecKey> collectAllKeys(List<SecInfo> secInfos) {
    List<SecKey> allItems = new ArrayList<>();
    for (SecInfo secInfo : secInfos) {
      allItems.addAll(secInfo.secKeys);
    }
    return allItems;
  }

  // Each call builds a new list with all certificates first, then all keys.
  public List<CryptoItem> cryptoItems() {
    List<CryptoItem> cryptoItems = new ArrayList<>();
    cryptoItems.addAll(certs);
    cryptoItems.addAll(secKeys);
    return cryptoItems;
  }

}
