/*
 * Holds the metadata shared by cryptographic items: where each came from (file, endpoint or URL),
 * naming and password details, tags and expiry. Subclasses supply PEM output, file names and
 * friendly strings, and the static toFriendlyStrings joins those strings for display. Expiry comes
 * from the explicit validUntil field first, falling back to the audit event.
 */
package com.melvetia.secshared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melvetia.dpbuddy.audit.ObjectChangeEvent;
import com.melvetia.secshared.cert.HostPort;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.kse.crypto.filetype.CryptoFileType;

@Getter
@Setter
@Accessors(fluent=true)
public abstract class CryptoItem {
	

	private CryptoFileType fileType; 
	private CryptoType cryptoType;
	private File file;
	private URL endpoint;
	private URL url; 
	private String dpDomain;
	private String dpDeviceName;
	private String host;
	
	private String name;            // name on item
	
	/**
	 * Kept out of JSON serialization.
	 */
	@Setter
	@JsonIgnore
	private String password;
	
	private String dpClass;
	private String dpObjectName;
	private String dpPasswordAlias;
	private boolean passwordProtected = false;
	private Date lastModified;
	private String environment;
	private Set<String> tags;
	
	@JsonIgnore
	private ObjectChangeEvent auditInfo; // may be null, validUntil() then has no fallback
	
	private Date validUntil;
	private boolean isMaster;        
	private LocationType locationType;
	
	/**
	 * Sets url and host together; host is refreshed only here, not when url is assigned through
	 * its plain setter.
	 */
	public void setUrlAndHost(String url) {
		this.url = UrlUtils.parseUrl(url);
		this.host = this.url.getHost();
	}
	
	public String keystoreName() {
		String ksName = null;
		if (isFromKeystore())  {
			ksName = name;
		}
		return ksName;
	}
	
	/**
	 * The explicit validUntil wins, otherwise the audit event's expiration is used; null when both
	 * are absent.
	 */
	public Date validUntil() {
		Date validUntil = null;
		if (this.validUntil != null) {
			validUntil = this.validUntil;
		} else if (auditInfo != null) {
			validUntil = auditInfo.expiration();
		}
		return validUntil;
	}

	/**
	 * Whole days from now until validUntil, positive in the future and negative once expired; e.g.
	 * an expiry 10 days ahead gives daysBetween(expiry, now) = -10, negated to 10; null when no
	 * expiry is known.
	 */
	public Integer expirationInDays() {
		Integer days = null;
		Date validUntil = validUntil();
		if (validUntil != null) {
			DateTime startDate = new DateTime(validUntil);
			DateTime endDate = new DateTime();
			days = -Days.daysBetween(startDate, endDate).getDays();
		} 
		
		return days;
	}
	
	/**
	 * A null fileType counts as not a keystore; the listed types are the same ones
	 * CryptoTypeUtils.isKeyStore accepts.
	 */
	public boolean isFromKeystore() {
		if (fileType == null) {
			return false;
		}
		
		boolean isKeyStore = false;
		
		switch (fileType) {
		  case JCEKS_KS:
		  case JKS_KS:
		  case PKCS12_KS:
		  case BKS_KS:
		  case BKS_V1_KS:
		  case BCFKS_KS:
		  case UBER_KS:
		  	isKeyStore = true;
		  	break;
			default: isKeyStore = false;
		}
		return isKeyStore;
	}

	
	public String stringUrl() {
		String stringUrl = null;
		if (endpoint != null) {
			stringUrl = endpoint.toString(); // endpoint takes precedence over url
		}	else if (url != null) {
			stringUrl = url.toString();
		}
		return stringUrl;
	}
	
	public String locationAsString() { 
		return null;
	}
	
	void populateFromFile(File file) {
	}
	
	/**
	 * Null without an endpoint; otherwise host and port joined by an underscore.
	 */
	public String endpointAsName() {
		String endpoint = null;
		if(this.endpoint == null) {
			return null;
		}
		HostPort hostPort = HostPort.fromUrl(this.endpoint);
		endpoint = hostPort.toHostPortString("_");
		return endpoint;
	}

	/**
	 * Host and path joined by an underscore, e.g. host a.com with path /x gives a.com_/x.
	 */
	public String urlAsName(URL url) {
		String name = url.getHost();
		if (url.getPath() != null)  {
			name = name + "_" + url.getPath();
		}
		return name;
	}

	
  public abstract String asPem();
	public abstract String deriveFileName();		
	public abstract String toFriendlyString();

	
	// source (endpoint, url or file name) followed by the item name; file names are joined to the name with '#'
	public String friendlyStringSource () {
		StringBuilder source = new StringBuilder();
		if (endpoint != null) {
			source.append(HostPort.fromUrl(endpoint).toHostPortString());
		}	else if (url != null) {
			source.append(url.toString());
		}	else if (file != null) {
			source.append(file.getName());
		}
		
		if (name != null) {
			if  (file != null) {
				source.append("#");
			}	else if (source.length() > 0) {
				source.append(" ");
			}
			source.append(name);
		} 
		
		return source.toString();
	}
	
	
	
	/**
	 * One friendly string per line; an empty list gives an empty string.
	 */
	public static String toFriendlyStrings(List<? extends CryptoItem> cryptoItems) {
		List<String> friendlyStrings = new ArrayList<>();
		for (CryptoItem cryptoItem : cryptoItems) {
			friendlyStrings.add(cryptoItem.toFriendlyString());
		}
		return StringUtils.join(friendlyStrings, "\n");
	}

}
