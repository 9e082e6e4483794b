/*
 * Converts between the shared Cert model and a JSON wrapper posted to the sec server, storing the
 * certificate together with its chain as one concatenated PEM string. fromCert walks issuerCert
 * recursively to build nested wrappers. toCert parses that PEM back and copies the wrapper's
 * locations onto the certificate and onto each chain member.
 */
package com.melvetia.secserver;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melvetia.secshared.cert.Cert;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(fluent = true)
@Getter
@Setter
public class SecServerCert {

	@JsonProperty
	private String apiKey;
	@JsonProperty(required = false)
	private String id;
	@JsonProperty(required = false)
	private List<String> locations;
	@JsonProperty(required = false)
	private String name;
	@JsonProperty(required = false)
	private String pemEncoded;
	@JsonProperty(required = false)
	private SecServerCert issuerCert;

	/**
	 * Null input yields null, which is also what ends the recursion through issuerCert; the name
	 * field takes the certificate's issuer value, not its subject.
	 */
	public static SecServerCert fromCert(Cert cert) {
		SecServerCert secCert = null;

		if (cert != null) {
			StringBuilder allPems = new StringBuilder();
			allPems.append(cert.asPem());

			cert.chain().forEach(x -> {
				allPems.append(x.asPem());
			});

			secCert = new SecServerCert().id(cert.id()).locations(cert.locations()).name(cert.issuer())
					.pemEncoded(allPems.toString())
					.issuerCert(SecServerCert.fromCert(cert.issuerCert()));
		}

		return secCert;
	}

	/**
	 * Requires a non-null wrapper whose locations list is non-null, since both are dereferenced
	 * without checks.
	 */
	public static Cert toCert(SecServerCert secCert) {
		Cert cert = Cert.fromPem(secCert.pemEncoded());
		secCert.locations().forEach(l->cert.addLocation(l));
		cert.chain().forEach(c->{
			secCert.locations().forEach(l->c.addLocation(l));
		});
		return cert;
	}

	private List<SecServerCert> chain() {
		List<SecServerCert> secCerts = new ArrayList<>();
		SecServerCert curSecCert = this;
		do {
			secCerts.add(curSecCert);
			curSecCert = curSecCert.issuerCert();
		}
		while (curSecCert != null);

		return secCerts;
	}

}
