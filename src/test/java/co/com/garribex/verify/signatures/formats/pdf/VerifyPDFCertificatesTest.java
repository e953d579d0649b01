/*
 * Verifies signed PDFs with verifyDocument(true) against a single CRL directory built once for the
 * class, while each call picks its own keystore. The CRL directory holds only the CA's CRL, which
 * revokes one signer. Helpers append a document time-stamp from a TSA under a separate root, or a
 * DSS carrying an OCSP answer or a CRL, to PDFs made by VerifyPDFTest.sign. The tests compare the
 * ordered list of message codes, so an added or reordered code fails them.
 */
package co.com.garribex.verify.signatures.formats.pdf;

import static co.com.garribex.verify.signatures.formats.pdf.VerifyPDFTest.codes;
import static co.com.garribex.verify.signatures.formats.pdf.VerifyPDFTest.pdf;
import static co.com.garribex.verify.signatures.formats.pdf.VerifyPDFTest.sign;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.testutil.TestPki;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.LtvTimestamp;
import com.itextpdf.text.pdf.security.TSAClient;

/** verifyDocument(true): one CRL directory for the whole class (VerifyCertificates caches its CRLs). */
public class VerifyPDFCertificatesTest {

	/**
	 * The class-level folder lives for the whole class, so the CRL directory made in pki() stays
	 * valid for every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static TestPki.Entity ca, valid, revoked, tsaRoot, tsa;
	static String crls;

	@BeforeClass
	public static void pki() throws Exception {
		ca = TestPki.root("CA PDF");
		valid = TestPki.user("Firmante Vigente", ca);
		revoked = TestPki.user("Firmante Revocado", ca);
		// Only the CA's CRL is written. The TSA root has none, which is why the TSA certificate's
		// own check reports V20 later.
		crls = TestPki.crlDir(tmp.getRoot(), TestPki.crl(ca, revoked.cert)).getPath();
		tsaRoot = TestPki.root("Raiz TSA");
		// The TSA certificate has the time-stamping key purpose and is valid from a day ago to a
		// year ahead.
		tsa = TestPki.user("TSA PDF", tsaRoot, KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, null,
				null, new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + 365 * TestPki.DAY));
	}

	static ProcessResponseVerify verify(byte[] pdf, File keyStore) throws Exception {
		RevocationVerify revocation = new RevocationVerify();
		revocation.setVerifyType("CRL_ONLY");
		revocation.setCrlAccess("localCRL");
		revocation.setKeyStorePath(keyStore.getPath());
		revocation.setCrlPathDirectory(crls);
		return VerifyPDFTest.verifier(pdf, null, revocation).verifyDocument(true);
	}

	/** The PDF with a document time-stamp of tsa appended. */
	static byte[] timestamp(byte[] pdf) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The last argument opens the stamper in append mode, so the earlier signature revision is
		// kept intact and the time-stamp is added as a new revision.
		PdfStamper stamper = PdfStamper.createSignature(new PdfReader(pdf), out, '\0', null, true);
		LtvTimestamp.timestamp(stamper.getSignatureAppearance(), new TSAClient() {
			public int getTokenSizeEstimate() {
				// The space reserved in the PDF for the token; a larger token would not fit.
				return 8192;
			}

			public MessageDigest getMessageDigest() throws java.security.GeneralSecurityException {
				return MessageDigest.getInstance("SHA-256");
			}

			// The imprint is already the SHA-256 digest from getMessageDigest, so it goes into the
			// request unhashed. The TSA's full chain is embedded in the token.
			public byte[] getTimeStampToken(byte[] imprint) throws Exception {
				TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
						.build("SHA256withRSA", tsa.key(), tsa.cert), new ASN1ObjectIdentifier("1.2.3.4"));
				generator.addCertificates(new JcaCertStore(Arrays.asList(tsa.chain())));
				TimeStampRequestGenerator request = new TimeStampRequestGenerator();
				request.setCertReq(true);
				return generator.generate(request.generate(TSPAlgorithms.SHA256, imprint), BigInteger.ONE, new Date())
						.getEncoded();
			}
		}, null);
		return out.toByteArray();
	}

	@Test
	public void signerCertificateCheckedAgainstTheCrl() throws Exception {
		// The keystore trusts only the CA, which is enough for a signature without a time-stamp.
		File keyStore = TestPki.keyStore(tmp.getRoot(), ca.cert);
		assertTrue(verify(sign(pdf(), null, valid, null), keyStore).isExito());

		ProcessResponseVerify response = verify(sign(pdf(), null, revoked, null), keyStore);
		// The revoked signer gives exactly one code, V7, and the message names the signer.
		assertEquals(Arrays.asList("V7"), codes(response));
		assertTrue(response.getMessageResponse().get(0).getMensaje().contains("Firmante Revocado"));
	}

	@Test
	public void documentTimeStampCheckedAgainstTheKeyStore() throws Exception {
		byte[] stamped = timestamp(sign(pdf(), null, valid, null));
		ProcessResponseVerify response = verify(stamped, TestPki.keyStore(tmp.getRoot(), ca.cert, tsaRoot.cert));
		assertTrue(response.isExito());
		// The document time-stamp counts as a second signer next to the signature.
		assertEquals(2, response.getFirmantes().size());

		// Time-stamp root missing: VC09, then the TSA certificate's own check fails its chain (V12).
		assertEquals(Arrays.asList("VC09", "V12"), codes(verify(stamped, TestPki.keyStore(tmp.getRoot(), ca.cert))));

		// The time-stamp's check covers every signature: VC09 for a signer outside the keystore (V12), an altered
		// time-stamp revision, a signer revoked by the CRL in the DSS (V7), signed a second after the CRL was issued,
		// and one revoked by an OCSP answer of its CA in the DSS. V20: the TSA certificate's own check finds no CRL.
		File keyStore = TestPki.keyStore(tmp.getRoot(), ca.cert, tsaRoot.cert);
		TestPki.Entity stranger = TestPki.user("Firmante Ajeno", TestPki.root("CA Ajena"));
		assertEquals(Arrays.asList("VC09", "V20", "V12"), codes(verify(timestamp(sign(pdf(), null, stranger, null)), keyStore)));
		// Flips the lowest bit of the fourth character of the date in the last /ModDate, which
		// lies in the time-stamp revision, so the stamped bytes no longer match its imprint.
		stamped[new String(stamped, "ISO-8859-1").lastIndexOf("/ModDate(D:") + 14] ^= 1;
		assertEquals(Arrays.asList("VC09", "V20"), codes(verify(stamped, keyStore)));
		byte[] crl = TestPki.crl(ca, revoked.cert).getEncoded();
		// Sleeps to the next whole second (at x.300 it waits 700 ms), so the signature is made in
		// a later second than the CRL's issue time.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		assertEquals(Arrays.asList("VC09", "V20", "V7"),
				codes(verify(timestamp(dss(sign(pdf(), null, revoked, null), null, crl)), keyStore)));
		// The OCSP answer is issued by name by the CA and marks the valid signer's serial,
		// identified with a SHA-1 CertificateID, as revoked for key compromise an hour ago. It is
		// signed with the CA key and produced now.
		BasicOCSPRespBuilder ocsp = new BasicOCSPRespBuilder(
				new RespID(X500Name.getInstance(ca.cert.getSubjectX500Principal().getEncoded())));
		ocsp.addResponse(new CertificateID(new BcDigestCalculatorProvider().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(ca.cert), valid.cert.getSerialNumber()),
				new RevokedStatus(new Date(System.currentTimeMillis() - 3600000), CRLReason.keyCompromise));
		byte[] answer = ocsp.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.key()), null, new Date())
				.getEncoded();
		assertEquals(Arrays.asList("VC09", "V20"),
				codes(verify(timestamp(dss(sign(pdf(), null, valid, null), answer, null)), keyStore)));
	}

	/** The PDF with a DSS holding the OCSP answer or the CRL for its first signature. */
	static byte[] dss(byte[] pdf, byte[] ocsp, byte[] crl) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(pdf), out, '\0', true);
		// Signature1 is the field name used for the first signature, and only one of ocsp or crl
		// is passed per call.
		stamper.getLtvVerification().addVerification("Signature1", ocsp == null ? null : Arrays.asList(ocsp),
				crl == null ? null : Arrays.asList(crl), null);
		// Closing the stamper writes the DSS as an incremental update after the signature.
		stamper.close();
		return out.toByteArray();
	}
}
