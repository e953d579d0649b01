package com.itextpdf.text.pdf.security;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import com.itextpdf.text.pdf.PdfReader;

/**
 * Stand-in (stubs/) - TODO.
 */
public class LtvVerifier extends RootStoreVerifier {

	protected PdfPKCS7 pkcs7;

	public LtvVerifier(PdfReader reader, String signatureName) throws GeneralSecurityException {
		super(null);
		this.pkcs7 = reader.getAcroFields().verifySignature(signatureName);
	}

	public PdfPKCS7 getPkcs7() {
		return pkcs7;
	}

	public void setCertificateOption(LtvVerification.CertificateOption option) {
	}

	public void setVerifyRootCertificate(boolean verifyRootCertificate) {
	}

	public List<VerificationOK> verify(List<VerificationOK> result) throws IOException, GeneralSecurityException {
		throw new UnsupportedOperationException();
	}
}
