package xades4j.providers.impl;

import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import xades4j.providers.CertificateValidationException;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.ValidationData;
import xades4j.utils.OCSPClient;

/**
 * Stand-in (stubs/) - TODO.
 */
public class PKIXCertificateValidationProvider implements CertificateValidationProvider {

	public PKIXCertificateValidationProvider(KeyStore trustAnchors, boolean revocationEnabled, String checkMode,
			OCSPClient client, CertStore... intermCertsAndCrls) {
	}

	@Override
	public ValidationData validate(X509CertSelector certSelector, Date validationDate,
			Collection<X509Certificate> otherCerts) throws CertificateValidationException {
		throw new UnsupportedOperationException();
	}
}
