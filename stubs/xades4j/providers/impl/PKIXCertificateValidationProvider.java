package xades4j.providers.impl;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.PKIXRevocationChecker.Option;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import xades4j.providers.CannotBuildCertificationPathException;
import xades4j.providers.CertificateValidationException;
import xades4j.providers.CertificateValidationProvider;
import xades4j.providers.ValidationData;
import xades4j.utils.OCSPClient;

/**
 * Stand-in (stubs/) for the PKIX provider of the extended xades4j build this project was written
 * against (the served one has no revocation mode nor OCSP client). The JDK's PKIX CertPathBuilder
 * builds the path (anchors from the keystore; the CertStores and the certificates xades4j passes),
 * then the JDK's PKIX CertPathValidator checks revocation with its PKIXRevocationChecker in the order
 * checkMode names: CRL_ONLY (CRLs in the CertStores), OCSP_ONLY (the client's responder, else the
 * certificate's AIA), OCSP_CRL / CRL_OCSP (the first, then the other). With a null checkMode only the
 * CRLs in the CertStores count, and a certificate they hold none for is not failed. Left out: the
 * client's proxy settings and enabled flag, CRL downloads, and the other constructors.
 */
public class PKIXCertificateValidationProvider implements CertificateValidationProvider {

	private final KeyStore trustAnchors;
	private final boolean revocationEnabled;
	private final String checkMode;
	private final OCSPClient client;
	private final CertStore[] intermCertsAndCrls;

	public PKIXCertificateValidationProvider(KeyStore trustAnchors, boolean revocationEnabled, String checkMode,
			OCSPClient client, CertStore... intermCertsAndCrls) {
		this.trustAnchors = trustAnchors;
		this.revocationEnabled = revocationEnabled;
		this.checkMode = checkMode;
		this.client = client;
		this.intermCertsAndCrls = intermCertsAndCrls;
	}

	/** The same provider with one more CertStore (the CRLs a signature carries). */
	public PKIXCertificateValidationProvider withCertStore(CertStore store) {
		CertStore[] stores = Arrays.copyOf(intermCertsAndCrls, intermCertsAndCrls.length + 1);
		stores[intermCertsAndCrls.length] = store;
		return new PKIXCertificateValidationProvider(trustAnchors, revocationEnabled, checkMode, client, stores);
	}

	@Override
	public ValidationData validate(X509CertSelector certSelector, Date validationDate,
			Collection<X509Certificate> otherCerts) throws CertificateValidationException {
		PKIXCertPathBuilderResult built;
		try {
			// The JDK's builder would hide an expired or not yet valid target behind "unable to find...".
			if (certSelector.getCertificate() != null)
				certSelector.getCertificate().checkValidity(validationDate);
			PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, certSelector);
			params.setRevocationEnabled(false);
			params.setDate(validationDate);
			// Read again by the JDK: BouncyCastle 1.49's certificates (time-stamp tokens) fail its checks.
			List<Certificate> others = new ArrayList<Certificate>();
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (X509Certificate cert : otherCerts == null ? Collections.<X509Certificate>emptyList() : otherCerts)
				others.add(factory.generateCertificate(new ByteArrayInputStream(cert.getEncoded())));
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(others)));
			for (CertStore store : intermCertsAndCrls)
				params.addCertStore(store);
			built = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
		} catch (GeneralSecurityException ex) {
			throw new CannotBuildCertificationPathException(certSelector, ex.getMessage(), ex);
		}
		CertPath path = built.getCertPath();
		@SuppressWarnings("unchecked")
		List<X509Certificate> certs = new ArrayList<X509Certificate>((List<X509Certificate>) path.getCertificates());
		certs.add(built.getTrustAnchor().getTrustedCert());
		if (!revocationEnabled)
			return new ValidationData(certs);

		List<X509CRL> crls = new ArrayList<X509CRL>();
		try {
			CertPathValidator validator = CertPathValidator.getInstance("PKIX");
			PKIXRevocationChecker checker = (PKIXRevocationChecker) validator.getRevocationChecker();
			EnumSet<Option> options = EnumSet.noneOf(Option.class);
			if (checkMode == null || checkMode.startsWith("CRL"))
				options.add(Option.PREFER_CRLS);
			if (checkMode == null || checkMode.endsWith("_ONLY"))
				options.add(Option.NO_FALLBACK);
			if (checkMode == null)
				options.add(Option.SOFT_FAIL);
			checker.setOptions(options);
			if (client != null && client.getServer() != null && !client.getServer().isEmpty())
				checker.setOcspResponder(URI.create(client.getServer()));
			PKIXParameters params = new PKIXParameters(Collections.singleton(built.getTrustAnchor()));
			params.setDate(validationDate);
			params.setCertStores(Arrays.asList(intermCertsAndCrls));
			params.addCertPathChecker(checker);
			validator.validate(path, params);

			// The CRLs the CertStores hold for the issuers in the path.
			if (!"OCSP_ONLY".equals(checkMode)) {
				X509CRLSelector crlSelector = new X509CRLSelector();
				for (X509Certificate cert : certs.subList(0, certs.size() - 1))
					crlSelector.addIssuer(cert.getIssuerX500Principal());
				crlSelector.setDateAndTime(validationDate);
				for (CertStore store : intermCertsAndCrls)
					for (CRL crl : store.getCRLs(crlSelector))
						if (!crls.contains(crl))
							crls.add((X509CRL) crl);
			}
		} catch (GeneralSecurityException ex) {
			throw new CertificateValidationException(certSelector, ex.getMessage(), ex);
		}
		return new ValidationData(certs, crls);
	}
}
