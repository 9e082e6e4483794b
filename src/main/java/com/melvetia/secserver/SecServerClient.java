/*
 * Uploads certificates to the sec server one at a time as JSON POST requests, to an endpoint URL
 * resolved once from configuration when the class loads. Each certificate is converted to a
 * SecServerCert, stamped with the API key, serialized, posted, and the reply is read and parsed as
 * a SecServerCert.
 */
package com.melvetia.secserver;

import com.melvetia.UnrecoverableException;
import com.melvetia.dpbuddy.client.SecureHTTPClient;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.util.JsonJacksonUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;

@Slf4j
public class SecServerClient {

	private final static String API_KEY = "1";
	private static String secServerUrl;
	static {
		// Keys are scoped by the value of dp.env; for env prod the URL is the value of
		// prod.secServerUrl followed by the value of prod.secServerLoadCert.
		final Config dpConfig = ConfigFactory.load("dpbuddy.starter.conf");
		final String env = dpConfig.getValue("dp.env").unwrapped().toString();
		final String loadCertEndpoint = dpConfig.getValue(env + ".secServerLoadCert").unwrapped().toString();
		final String loadCertUrl = dpConfig.getValue(env + ".secServerUrl").unwrapped().toString() + loadCertEndpoint; 
		secServerUrl = loadCertUrl;
	}
	public static void upload(List<Cert> certs) {
		SecureHTTPClient httpClient = new SecureHTTPClient(secServerUrl, false);
		// Null entries are skipped; the first IOException stops the loop, so certificates earlier
		// in the list stay posted and later ones are never sent.
		certs.forEach(c -> {
			if (c != null) {
				SecServerCert secCert = SecServerCert.fromCert(c);
				secCert.apiKey(API_KEY);
				try {
					String certJson = JsonJacksonUtils.serialize(secCert);
					log.info("Cert Json to post: " + certJson);
					try (InputStream response = httpClient.postJsonString(certJson)) {
						String responseStr = IOUtils.toString(response, StandardCharsets.UTF_8.name());
						log.info("Cert Json posted. id[" + c.id() + "]");
						JsonJacksonUtils.deserialize(responseStr, SecServerCert.class);
					}
				} catch (IOException e) {
					log.error("Cert Json upload error. id[" + c.id() + "] - " + e.getMessage());
					throw new UnrecoverableException(e);
				}
			}
		});
		log.info("Upload certs successful.");
	}

}
