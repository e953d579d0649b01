/*
 * Builds CMS signatures with BouncyCastle, attached or detached, and optionally adds a signature
 * time-stamp as an unsigned attribute. It passes them through SignParameters to the PKCS7
 * verifiers from VerifySignFactory and VerifyFabric. The tests check the signer, the recovered
 * content and the original file name on success. On failure they check the error codes: V204 for
 * an altered signature value, V205 for other detached content, V107 for input that is not CMS, V7
 * for a revoked signer and V12 for a time-stamp that does not cover the signature. The helpers
 * cms, stamped and verify are chained, so a stamped CMS always starts from cms().
 */
package co.com.garribex.verify.signatures;

import static org.junit.Assert.*;

import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.testutil.TestPki;
import co.com.garribex.testutil.TestPki.Entity;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.formats.xml.VerifyXMLXadesXL;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.Test;

public class VerifyPKCS7Test {
	/**
	 * The content every test signs, and the bytes the verifier must hand back as the clear
	 * document.
	 */
	static final byte[] CONTENT = "contenido firmado".getBytes();

	/** A CMS of CONTENT by signer with signing time and original file name "carta.txt". */
	static byte[] cms(Entity signer, boolean attached) throws Exception {
		ASN1EncodableVector name = new ASN1EncodableVector();
		// The file name is encoded as UTF-16LE inside an octet string, which is the form the
		// verifier reads back as "carta.txt".
		name.add(new Attribute(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.88.2.1"),
				new DERSet(new DEROctetString("carta.txt".getBytes("UTF-16LE")))));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The name attribute goes in as the base table of the default signed-attribute generator,
		// which adds its own standard attributes to it, so it is covered by the signature.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(name)))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.key()), signer.cert));
		// The signer certificate is embedded so the verifier can find the signer without any
		// outside store.
		gen.addCertificates(new JcaCertStore(Arrays.asList(signer.cert)));
		// attached decides whether CONTENT is encapsulated in the CMS or must be supplied
		// separately at verification.
		return gen.generate(new CMSProcessableByteArray(CONTENT), attached).getEncoded();
	}

	/** The CMS with a time-stamp token of tsa, two days old, over the digest of imprinted (null: the signature value). */
	static byte[] stamped(byte[] cms, Entity tsa, byte[] imprinted) throws Exception {
		CMSSignedData data = new CMSSignedData(cms);
		// Only the first signer is stamped; cms() always produces exactly one.
		SignerInformation signer = (SignerInformation) data.getSignerInfos().getSigners().iterator().next();
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.build("SHA256withRSA", tsa.key(), tsa.cert), new ASN1ObjectIdentifier("1.2.3.4.1"));
		generator.addCertificates(new JcaCertStore(Arrays.asList(tsa.cert)));
		TimeStampRequestGenerator request = new TimeStampRequestGenerator();
		// certReq asks for the TSA certificate added above to travel inside the token.
		request.setCertReq(true);
		// The imprint is the SHA-256 of the signature value, or of imprinted when that is given,
		// so a non-null imprinted gives a token that does not cover this signature. The generation
		// time is set two days in the past.
		TimeStampToken token = generator.generate(request.generate(TSPAlgorithms.SHA256, MessageDigest
				.getInstance("SHA-256").digest(imprinted == null ? signer.getSignature() : imprinted)),
				BigInteger.ONE, new Date(System.currentTimeMillis() - 2 * TestPki.DAY));
		// The token's SignedData becomes the signature-time-stamp unsigned attribute.
		AttributeTable unsigned = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(token.toCMSSignedData().toASN1Structure())));
		// replaceUnsignedAttributes swaps in this table, and replaceSigners rebuilds the CMS with
		// the single updated signer.
		return CMSSignedData.replaceSigners(data, new SignerInformationStore(
				Arrays.asList(SignerInformation.replaceUnsignedAttributes(signer, unsigned)))).getEncoded();
	}

	/**
	 * content is null for attached signatures. The certificates flag goes straight to
	 * verifyDocument and is true only in the test that checks CRLs.
	 */
	static ProcessResponseVerify verify(String type, byte[] signed, byte[] content, RevocationVerify rv,
			boolean certificates) throws Exception {
		SignParameters p = new SignParameters();
		p.setDocumentSigned(signed);
		p.setSignedContentDetached(content);
		p.setRevocationValidation(rv);
		return VerifySignFactory.getVerifier(type, p).verifyDocument(certificates);
	}

	/**
	 * Asserts that the response failed before returning the code of its first message.
	 */
	static String code(ProcessResponseVerify r) {
		assertFalse(r.isExito());
		return r.getMessageResponse().get(0).getCodigo();
	}

	@Test
	public void attachedGivesSignerContentAndNameAndFailsWhenChanged() throws Exception {
		byte[] signed = cms(TestPki.user("Firmante", TestPki.root("Raiz")), true);
		ProcessResponseVerify r = verify(VerifySignFactory.PKCS7AttachedFile, signed, null, new RevocationVerify(), false);
		assertTrue(r.isExito());
		assertTrue(r.getFirmantes().get(0).contains("CN=Firmante"));
		assertArrayEquals(CONTENT, r.getDocumentClear());
		assertEquals("carta.txt", r.getOriginalFileName());

		// Both arrays are mapped through ISO-8859-1, one char per byte, so indexOf gives the byte
		// offset of the signature value inside the encoding. Flipping its lowest bit changes the
		// value without breaking the DER structure.
		byte[] value = ((SignerInformation) new CMSSignedData(signed).getSignerInfos().getSigners().iterator().next()).getSignature();
		signed[new String(signed, "ISO-8859-1").indexOf(new String(value, "ISO-8859-1"))] ^= 1;
		r = verify(VerifySignFactory.PKCS7AttachedFile, signed, null, new RevocationVerify(), false);
		assertEquals("V204", code(r));
		assertTrue(r.getMessageResponse().get(0).getMensaje().endsWith("Firmante"));
		// Plain CONTENT is not a CMS structure, so it fails with V107.
		assertEquals("V107", code(verify(VerifySignFactory.PKCS7AttachedFile, CONTENT, null, new RevocationVerify(), false)));
	}

	@Test
	public void detachedThroughVerifyFabricUsesGivenContent() throws Exception {
		byte[] signed = cms(TestPki.user("Firmante", TestPki.root("Raiz")), false);
		SignParameters p = new SignParameters();
		p.setDocumentSigned(signed);
		p.setSignedContentDetached(CONTENT);
		p.setRevocationValidation(new RevocationVerify());
		// VerifyFabric resolves the detached type like VerifySignFactory, and it also maps the
		// XAdES X-L type to VerifyXMLXadesXL.
		ProcessResponseVerify r = VerifyFabric.getVerifier(VerifyFabric.PKCS7detachedFile, p).verifyDocument(false);
		assertTrue(r.isExito());
		assertTrue(r.getFirmantes().get(0).contains("CN=Firmante"));
		assertArrayEquals(CONTENT, r.getDocumentClear());
		assertEquals("carta.txt", r.getOriginalFileName());
		assertTrue(VerifyFabric.getVerifier(VerifyFabric.XMLXadesXLFile, p) instanceof VerifyXMLXadesXL);

		// The same detached signature checked against different bytes fails with V205 rather than
		// V204.
		r = verify(VerifySignFactory.PKCS7detachedFile, signed, "otro contenido".getBytes(), new RevocationVerify(), false);
		assertEquals("V205", code(r));
	}

	@Test
	public void signerCertificateIsCheckedAgainstCrls() throws Exception {
		Entity root = TestPki.root("Raiz"), ca = TestPki.ca("CA", root);
		Entity good = TestPki.user("Vigente", ca), revoked = TestPki.user("Revocado", ca);
		File dir = new File("target");
		RevocationVerify rv = new RevocationVerify();
		rv.setVerifyType("CRL_ONLY");
		rv.setCrlAccess("localCRL");
		rv.setKeyStorePath(TestPki.keyStore(dir, root.cert, ca.cert).getPath());
		// The CA's CRL lists only the revoked user, so the good user passes and the revoked one
		// gives V7.
		rv.setCrlPathDirectory(TestPki.crlDir(dir, TestPki.crl(root), TestPki.crl(ca, revoked.cert)).getPath());
		assertTrue(verify(VerifySignFactory.PKCS7detachedFile, cms(good, false), CONTENT, rv, true).isExito());
		assertEquals("V7", code(verify(VerifySignFactory.PKCS7detachedFile, cms(revoked, false), CONTENT, rv, true)));

		// An expired signer is checked at the date of its time-stamp, only when the token is for its signature.
		long now = System.currentTimeMillis();
		// The expired certificate is valid from five days ago until one day ago. The token is
		// dated two days ago, which falls inside that window.
		Entity expired = TestPki.user("Vencido", ca, KeyUsage.digitalSignature, null, null, null,
				new Date(now - 5 * TestPki.DAY), new Date(now - TestPki.DAY));
		// The TSA certificate carries the time-stamping key purpose and is issued by the same CA,
		// so its chain and CRL are in the keystore and directory above.
		Entity tsa = TestPki.user("TSA", ca, KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, null, null,
				new Date(now - 5 * TestPki.DAY), new Date(now + TestPki.DAY));
		assertTrue(verify(VerifySignFactory.PKCS7AttachedFile, stamped(cms(expired, true), tsa, null), null, rv, true)
				.isExito());
		// Here the token is over the digest of "otro" instead of the signature value, so the
		// expired certificate is judged at the current time and fails with V12.
		assertEquals("V12", code(verify(VerifySignFactory.PKCS7AttachedFile,
				stamped(cms(expired, true), tsa, "otro".getBytes()), null, rv, true)));
	}
}
