package com.itextpdf.text.pdf.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.LtvVerification.CertificateOption;

/**
 * Stand-in (stubs/) for iText's LtvVerifier with the constructor taking a signature name, which
 * iText 5.5.0 lacks. verify checks that the named signature verifies and covers the whole document,
 * then it and every earlier signature: each one verifies, and its chain is checked at its signing
 * date (the time-stamp's date where it has one) with iText's RootStoreVerifier: every certificate
 * valid then and signed by the next one (the last one self-signed), and at least one of them (only
 * the signing one with SIGNING_CERTIFICATE, the self-signed root only when verifyRootCertificate)
 * signed by a certificate of the root store. Each certificate of those chains also goes through
 * iText's CRLVerifier and OCSPVerifier with the CRLs and OCSP answers of the document's DSS (online
 * ones only when allowed): one that a CRL current at that date lists as revoked, or that an OCSP
 * answer of its issuer gives as revoked before it, fails. A failed check throws a
 * GeneralSecurityException. Left out: a certificate without revocation data passes, a CRL not current
 * at the signing date is not applied, and there is no walk over revisions: the DSS is the last
 * revision's and each chain is checked at its own date, not at the next time-stamp's.
 */
public class LtvVerifier extends RootStoreVerifier {

	protected CertificateOption option = CertificateOption.SIGNING_CERTIFICATE;
	protected boolean verifyRootCertificate = true;
	protected PdfReader reader;
	protected AcroFields fields;
	protected String signatureName;
	protected PdfPKCS7 pkcs7;

	public LtvVerifier(PdfReader reader, String signatureName) throws GeneralSecurityException {
		super(null);
		this.reader = reader;
		this.fields = reader.getAcroFields();
		this.signatureName = signatureName;
		this.pkcs7 = fields.verifySignature(signatureName);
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
		if (!fields.signatureCoversWholeDocument(signatureName))
			throw new VerificationException(null, "Signature " + signatureName + " doesn't cover the whole document");
		List<X509CRL> crls = new ArrayList<X509CRL>();
		for (byte[] crl : dss(PdfName.CRLS))
			crls.add((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl)));
		List<BasicOCSPResp> ocsps = new ArrayList<BasicOCSPResp>();
		for (byte[] ocsp : dss(PdfName.OCSPS))
			ocsps.add(new BasicOCSPResp(BasicOCSPResponse.getInstance(
					OCSPResponse.getInstance(ocsp).getResponseBytes().getResponse().getOctets())));
		CRLVerifier crlVerifier = new CRLVerifier(null, crls);
		OCSPVerifier revocation = new OCSPVerifier(crlVerifier, ocsps) {
			/** iText's OCSPVerifier counts good answers only: a genuine one of the issuer revoking the certificate fails. */
			@Override
			public boolean verify(BasicOCSPResp ocspResp, X509Certificate signCert, X509Certificate issuerCert, Date signDate)
					throws GeneralSecurityException, IOException {
				for (SingleResp resp : ocspResp == null || issuerCert == null ? new SingleResp[0] : ocspResp.getResponses())
					try {
						if (resp.getCertStatus() instanceof RevokedStatus
								&& ((RevokedStatus) resp.getCertStatus()).getRevocationTime().before(signDate)
								&& signCert.getSerialNumber().equals(resp.getCertID().getSerialNumber())
								&& resp.getCertID().matchesIssuer(new X509CertificateHolder(issuerCert.getEncoded()),
										new BcDigestCalculatorProvider())) {
							isValidResponse(ocspResp, issuerCert);
							throw new VerificationException(signCert, "The certificate has been revoked.");
						}
					} catch (OCSPException ex) {
						throw new GeneralSecurityException(ex);
					}
				return super.verify(ocspResp, signCert, issuerCert, signDate);
			}
		};
		for (RootStoreVerifier verifier : new RootStoreVerifier[] { crlVerifier, revocation }) {
			verifier.setRootStore(rootStore);
			verifier.setOnlineCheckingAllowed(onlineCheckingAllowed);
		}
		List<String> names = fields.getSignatureNames();
		for (int s = names.indexOf(signatureName); s >= 0; s--) {
			PdfPKCS7 signature = fields.verifySignature(names.get(s));
			if (!signature.verify())
				throw new VerificationException(null, "Signature " + names.get(s) + " doesn't verify");
			Certificate[] chain = signature.getSignCertificateChain();
			int total = CertificateOption.WHOLE_CHAIN.equals(option) ? chain.length : 1;
			List<VerificationOK> anchored = new ArrayList<VerificationOK>();
			Date date = signature.getSignDate().getTime();
			for (int i = 0; i < chain.length; i++) {
				X509Certificate issuerCert = i + 1 < chain.length ? (X509Certificate) chain[i + 1] : null;
				List<VerificationOK> list = super.verify((X509Certificate) chain[i], issuerCert, date);
				revocation.verify((X509Certificate) chain[i], issuerCert, date);
				if (i < total && (issuerCert != null || verifyRootCertificate))
					anchored.addAll(list);
			}
			if (anchored.isEmpty())
				throw new VerificationException((X509Certificate) chain[0], "No certificate of the chain is in the root store");
			result.addAll(anchored);
		}
		return result;
	}

	/** The contents of the streams the document's DSS lists under key. */
	private List<byte[]> dss(PdfName key) throws IOException {
		List<byte[]> contents = new ArrayList<byte[]>();
		PdfDictionary dss = reader.getCatalog().getAsDict(PdfName.DSS);
		PdfArray streams = dss == null ? null : dss.getAsArray(key);
		for (int i = 0; streams != null && i < streams.size(); i++)
			contents.add(PdfReader.getStreamBytes((PRStream) streams.getAsStream(i)));
		return contents;
	}
}
