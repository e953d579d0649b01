package com.itextpdf.text.pdf.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.LtvVerification.CertificateOption;

/**
 * Stand-in (stubs/) for iText's LtvVerifier with the constructor taking a signature name, which
 * iText 5.5.0 lacks. verify checks the named signature's chain with iText's RootStoreVerifier: every
 * certificate valid now and signed by the next one (the last one self-signed), and at least one of
 * them (only the signing one with SIGNING_CERTIFICATE, the self-signed root only when
 * verifyRootCertificate) signed by a certificate of the root store, else VerificationException.
 * Left out: the walk over earlier revisions, the DSS, CRL and OCSP checks and the check that the
 * signature covers the whole document.
 */
public class LtvVerifier extends RootStoreVerifier {

	protected CertificateOption option = CertificateOption.SIGNING_CERTIFICATE;
	protected boolean verifyRootCertificate = true;
	protected PdfPKCS7 pkcs7;

	public LtvVerifier(PdfReader reader, String signatureName) throws GeneralSecurityException {
		super(null);
		this.pkcs7 = reader.getAcroFields().verifySignature(signatureName);
	}

	public PdfPKCS7 getPkcs7() {
		return pkcs7;
	}

	public void setCertificateOption(CertificateOption option) {
		this.option = option;
	}

	public void setVerifyRootCertificate(boolean verifyRootCertificate) {
		this.verifyRootCertificate = verifyRootCertificate;
	}

	public List<VerificationOK> verify(List<VerificationOK> result) throws IOException, GeneralSecurityException {
		if (result == null)
			result = new ArrayList<VerificationOK>();
		Certificate[] chain = pkcs7.getSignCertificateChain();
		int total = CertificateOption.WHOLE_CHAIN.equals(option) ? chain.length : 1;
		List<VerificationOK> anchored = new ArrayList<VerificationOK>();
		Date now = new Date();
		for (int i = 0; i < chain.length; i++) {
			X509Certificate issuerCert = i + 1 < chain.length ? (X509Certificate) chain[i + 1] : null;
			List<VerificationOK> list = super.verify((X509Certificate) chain[i], issuerCert, now);
			if (i < total && (issuerCert != null || verifyRootCertificate))
				anchored.addAll(list);
		}
		if (anchored.isEmpty())
			throw new VerificationException((X509Certificate) chain[0], "No certificate of the chain is in the root store");
		result.addAll(anchored);
		return result;
	}
}
