/*
 * Holds the address, domain and credentials for one management endpoint. It lazily creates and
 * caches two SecureHTTPClient instances, one for the normalized URL and one for a derived
 * ".../service/mgmt/2004" URL. setUrl normalizes the URL and clears both cached clients, so the
 * next getHttpClient call builds them against the new address. The copy constructor and clone
 * carry over every field except the cached clients.
 */
package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.client.SecureHTTPClient;
import com.melvetia.util.FilePathUtils;

import java.net.MalformedURLException;
import java.net.URL;

import lombok.Getter;
import lombok.Setter;

public class DPConnection {

   @Getter @Setter
   private String          deviceName;
   @Getter
   private String          url;
   @Getter
   private String          domain;
   @Getter @Setter
   private String          username;
   @Getter @Setter
   private String          password;
   /**
    * Read only when a client is built, so a change reaches cached clients only after
    * resetHttpClient or setUrl.
    */
   @Getter @Setter
   private boolean         isTrustAllCerts                 = false;
   private SecureHTTPClient httpClient;
   private SecureHTTPClient httpClient2004;
   @Getter @Setter
   private boolean schemaValidation = false;
 
   public DPConnection(String url, String domain, String username, String password) {
      setUrl(url);
      setDomain(domain);
      this.username = username;
      this.password = password;
   }
   
   public DPConnection(String deviceName, String url, String domain, String username, String password) {
      this(url, domain, username, password);
      setDeviceName(deviceName);
   }

   public DPConnection(DPConnection anotherConnection) {
      this(anotherConnection.url, anotherConnection.domain, anotherConnection.username,
            anotherConnection.password);
      setDeviceName(anotherConnection.deviceName);
      setSchemaValidation(anotherConnection.schemaValidation);
      setTrustAllCerts(anotherConnection.isTrustAllCerts);
   }

   public String getHost() {
      return FilePathUtils.getHost(getUrl());
   }

   public void setUrl(String url) {
      if (!url.contains(":/")) {
         url = "https://" + url;
      }

      URL somaURL;
      try {
         somaURL = new URL(url);
      } catch (MalformedURLException e) {
         throw new DPBuddyException("Invalid URL: " + url);
      }
      if (somaURL.getPort() < 0) {
         try {
            somaURL = new URL(somaURL.getProtocol(), somaURL.getHost(), 5550,
                  somaURL.getFile());
            url = somaURL.toString();
         } catch (MalformedURLException e) {
            throw new DPBuddyException("Invalid URL: " + url);
         }
      }
      
      if (somaURL.getFile().isEmpty() || somaURL.getFile().equals("/")) {
         url += "/service/mgmt/current";
      }

      this.url = url;
      httpClient = null;
      httpClient2004 = null;
   }

   /**
    * @param domain
    *           the domain to set
    */
   public void setDomain(String domain) {
      this.domain = domain;
      // A null domain stays null; otherwise surrounding whitespace is removed.
      if (this.domain != null) {
         this.domain = this.domain.trim();
      }
   }

   /**
    * Case-insensitive match on "default"; expects a non-null domain.
    */
   public boolean isDefaultDomain() {
      return domain.equalsIgnoreCase("default");
   }

   public DPConnection clone() {
      return new DPConnection(this);
   }

   /**
    * True selects the client for the 2004 URL, false the one for the normalized URL; each is built
    * on first request.
    */
   public SecureHTTPClient getHttpClient(boolean use2004URL) {
      SecureHTTPClient client;
      if (use2004URL) {
         client = get2004Client();
      }
      else {
         client = getClient();
      }

      return client;
   }

   private SecureHTTPClient get2004Client() {
      if (httpClient2004 == null) {
         httpClient2004 = new SecureHTTPClient(convertTo2004URL(this.url), isTrustAllCerts);
      }
      return httpClient2004;
   }

   private SecureHTTPClient getClient() {
      if (httpClient == null) {
         httpClient = new SecureHTTPClient(this.url, isTrustAllCerts);
      }
      return httpClient;
   }
   
   
   public void resetHttpClient() {
      httpClient = null;
      httpClient2004 = null;
   }

   private static String convertTo2004URL(String url) {
      URL currentSchemaURL;
      try {
         currentSchemaURL = new URL(url);
      } catch (MalformedURLException e) {
         throw new DPBuddyException("Invalid URL: " + url);
      }
      return currentSchemaURL.getProtocol() + "://" + currentSchemaURL.getHost() + ":"
            + currentSchemaURL.getPort() + "/service/mgmt/2004";    
   }

}
