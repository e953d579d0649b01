package xades4j.providers.impl;

import java.security.KeyStore;
import java.security.cert.CertStore;

import xades4j.providers.TSACertificateValidationProvider;
import xades4j.utils.OCSPClient;

/**
 * Stand-in (stubs/) - TODO.
 */
public class PKIXTSACertificateValidationProvider extends PKIXCertificateValidationProvider
		implements TSACertificateValidationProvider {

	public PKIXTSACertificateValidationProvider(KeyStore trustAnchors, boolean revocationEnabled,
			String checkMode, OCSPClient client, CertStore... intermCertsAndCrls) {
		super(trustAnchors, revocationEnabled, checkMode, client, intermCertsAndCrls);
	}
}
