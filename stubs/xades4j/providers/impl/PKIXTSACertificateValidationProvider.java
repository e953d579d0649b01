package xades4j.providers.impl;

import java.security.KeyStore;
import java.security.cert.CertStore;

import xades4j.providers.TSACertificateValidationProvider;
import xades4j.utils.OCSPClient;

/**
 * Stand-in (stubs/) for the extended xades4j build's PKIX provider for time-stamp authorities: the
 * same path building and revocation checks as PKIXCertificateValidationProvider (see there what it
 * leaves out), typed as a TSACertificateValidationProvider.
 */
public class PKIXTSACertificateValidationProvider extends PKIXCertificateValidationProvider
		implements TSACertificateValidationProvider {

	public PKIXTSACertificateValidationProvider(KeyStore trustAnchors, boolean revocationEnabled,
			String checkMode, OCSPClient client, CertStore... intermCertsAndCrls) {
		super(trustAnchors, revocationEnabled, checkMode, client, intermCertsAndCrls);
	}
}
