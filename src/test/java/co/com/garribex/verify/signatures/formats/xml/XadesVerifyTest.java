/*
 * Exercises the XAdES verifiers and the XadesEPESToVerify4JAdapter with signatures produced by
 * xades4j. EPES signatures are checked against a policy, a keystore and a CRL directory. A T
 * signature is read through the adapter, with the TSA certificate in its own directory. X-L
 * signatures carry their chain, CRLs and TSA certificates inside the document and are verified
 * with no revocation parameters at all. Each failure case is checked by its code: V539, V511,
 * V536, V532, V520, V500 and V525.
 */
package co.com.garribex.verify.signatures.formats.xml;

import static org.junit.Assert.*;

import co.com.garribex.adapters.XadesEPESToVerify4JAdapter;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.testutil.TestPki;
import co.com.garribex.testutil.TestPki.Entity;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySignFactory;
import co.com.garribex.verify.signatures.model.Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.signature.XMLSignature;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import xades4j.algorithms.EnvelopedSignatureTransform;
import xades4j.production.DataObjectReference;
import xades4j.production.SignedDataObjects;
import xades4j.production.XadesBesSigningProfile;
import xades4j.production.XadesEpesSigningProfile;
import xades4j.production.XadesFormatExtenderProfile;
import xades4j.production.XadesSignatureFormatExtender;
import xades4j.production.XadesSigningProfile;
import xades4j.production.XadesTSigningProfile;
import xades4j.properties.*;
import xades4j.providers.TimeStampTokenGenerationException;
import xades4j.providers.TimeStampTokenProvider;
import xades4j.providers.impl.DirectKeyingDataProvider;

public class XadesVerifyTest {

	/**
	 * The XAdES namespace used to locate and create qualifying-property elements.
	 */
	private static final String XADES = QualifyingProperty.XADES_XMLNS;

	/**
	 * A per-test folder, so each test's keystores and CRL directories stay separate.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A small document with an enveloped signature. */
	private static Document sign(XadesSigningProfile profile) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder()
				.parse(new ByteArrayInputStream("<factura><total>100</total></factura>".getBytes()));
		// The reference "" with the enveloped transform signs the whole document while excluding
		// the Signature element, which is appended under the root.
		profile.newSigner().sign(new SignedDataObjects(
				new DataObjectReference("").withTransform(new EnvelopedSignatureTransform())), doc.getDocumentElement());
		return doc;
	}

	private static byte[] bytes(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	private static Element first(Document doc, String ns, String name) {
		// Returns the first match in document order, or null when there is none.
		return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
	}

	/** The date of the first SignatureTimeStamp of the document. */
	private static Date stampDate(Document doc) throws Exception {
		// The MIME decoder accepts the line breaks xades4j may put into the Base64 text, and the
		// generation time read here is the value the verifiers must report.
		return new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(
				first(doc, XADES, "SignatureTimeStamp").getTextContent().trim()))).getTimeStampInfo().getGenTime();
	}

	/**
	 * Revocation parameters are set only when a keystore is given, and then a CRL directory must
	 * be given too. The X-L tests pass null so that only the data embedded in the document is
	 * used.
	 */
	private static ProcessResponseVerify verify(String type, byte[] xml, byte[] policy, File keyStore, File crlDir)
			throws Exception {
		SignParameters params = new SignParameters();
		params.setDocumentSigned(xml);
		params.setPolicyBytes(policy);
		if (keyStore != null) {
			RevocationVerify revocation = new RevocationVerify();
			revocation.setVerifyType("CRL_ONLY");
			revocation.setKeyStorePath(keyStore.getPath());
			revocation.setCrlPathDirectory(crlDir.getPath());
			params.setRevocationValidation(revocation);
		}
		return VerifySignFactory.getVerifier(type, params).verifyDocument(false);
	}

	private static List<String> codes(ProcessResponse response) {
		List<String> codes = new ArrayList<String>();
		for (MessageResponse message : response.getMessageResponse())
			codes.add(message.getCodigo());
		return codes;
	}

	@Test
	public void epesSignatureVerifies() throws Exception {
		Entity ca = TestPki.root("CA");
		Entity user = TestPki.user("Firmante", ca);
		final byte[] policy = "Politica de firma de prueba".getBytes();
		// The EPES profile adds a policy identifier whose digest is computed over these policy
		// bytes, with a location URL.
		byte[] xml = bytes(sign(new XadesEpesSigningProfile(new DirectKeyingDataProvider(user.cert, user.key()),
				() -> new SignaturePolicyIdentifierProperty(new ObjectIdentifier("urn:oid:1.2.3.4"), policy).withLocationUrl("urn:garribex:politica"))));
		File keyStore = TestPki.keyStore(tmp.getRoot(), ca.cert);
		File crlDir = TestPki.crlDir(tmp.getRoot(), TestPki.crl(ca));

		ProcessResponseVerify ok = verify(VerifySignFactory.XMLXadesEPES, xml, policy, keyStore, crlDir);
		assertTrue(String.valueOf(ok.getMessageResponse()), ok.isExito());
		assertEquals(1, ok.getFirmantes().size());
		assertTrue(ok.getFirmantes().get(0).contains("CN=Firmante"));
		String clear = new String(ok.getDocumentClear());
		// The clear document keeps the signed content without the Signature element.
		assertTrue(clear.contains("<total>100</total>") && !clear.contains("Signature"));

		// Other policy, the signer revoked, a keystore without a root, no CRL, no signature.
		assertTrue(codes(verify(VerifySignFactory.XMLXadesEPES, xml, "otra".getBytes(), keyStore, crlDir))
				.contains("V539"));
		ProcessResponseVerify revoked = verify(VerifySignFactory.XMLXadesEPES, xml, policy, keyStore,
				TestPki.crlDir(tmp.getRoot(), TestPki.crl(ca, user.cert)));
		assertFalse(revoked.isExito());
		// A CRL listing the user makes the only code V511, and its trace mentions revocation.
		assertEquals(Arrays.asList("V511"), codes(revoked));
		assertTrue(revoked.getMessageResponse().get(0).getTrace().contains("revoked"));
		// A keystore holding only the user certificate has no root for the chain, which gives
		// V536.
		assertEquals(Arrays.asList("V536"), codes(verify(VerifySignFactory.XMLXadesEPES, xml, policy,
				TestPki.keyStore(tmp.getRoot(), user.cert), crlDir)));
		// An empty CRL directory gives V532.
		assertEquals(Arrays.asList("V532"), codes(verify(VerifySignFactory.XMLXadesEPES, xml, policy, keyStore,
				TestPki.crlDir(tmp.getRoot()))));
		// A document without a signature gives V520.
		assertEquals(Arrays.asList("V520"),
				codes(verify(VerifySignFactory.XMLXadesEPES, "<a/>".getBytes(), policy, keyStore, crlDir)));
	}

	/** Time-stamps from a BouncyCastle TimeStampTokenGenerator of the given TSA. */
	private static TimeStampTokenProvider tsa(final Entity tsa) {
		// Each call hashes the input with SHA-256 and returns a token dated now along with its
		// generation time. Any failure is wrapped in TimeStampTokenGenerationException, the only
		// checked exception the provider may throw.
		return (input, digestAlgUri) -> {
			try {
				TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
						new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsa.key(), tsa.cert),
						new ASN1ObjectIdentifier("1.2.3.4.1"));
				generator.addCertificates(new JcaCertStore(Arrays.asList(tsa.cert)));
				TimeStampRequestGenerator request = new TimeStampRequestGenerator();
				request.setCertReq(true);
				TimeStampToken token = generator.generate(request.generate(TSPAlgorithms.SHA256,
						MessageDigest.getInstance("SHA-256").digest(input)), BigInteger.ONE, new Date());
				return new TimeStampTokenProvider.TimeStampTokenRes(token.getEncoded(),
						token.getTimeStampInfo().getGenTime());
			} catch (Exception e) {
				throw new TimeStampTokenGenerationException("TSA", e);
			}
		};
	}

	/** The adapter set to time-stamped reads the TSA directory and the signature's time-stamp. */
	@Test
	public void timeStampedAdapterReadsTheSignatureTimeStamp() throws Exception {
		Entity ca = TestPki.root("CA");
		// The TSA is issued by the same CA, has the time-stamping key purpose and is valid for a
		// day either side of now.
		Entity tsa = TestPki.user("TSA", ca, KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, null, null,
				new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + TestPki.DAY));
		Entity user = TestPki.user("Firmante", ca);
		Document doc = sign(new XadesTSigningProfile(new DirectKeyingDataProvider(user.cert, user.key()))
				.withTimeStampTokenProvider(tsa(tsa)));
		Date stamped = stampDate(doc);
		File tsaDir = tmp.newFolder();
		// The TSA certificate is written as DER into a directory of its own, which is passed as
		// the TSA certificate route.
		Files.write(new File(tsaDir, "tsa.cer").toPath(), tsa.cert.getEncoded());
		RevocationVerify revocation = new RevocationVerify();
		revocation.setKeyStorePath(TestPki.keyStore(tmp.getRoot(), ca.cert).getPath());
		revocation.setCrlPathDirectory(TestPki.crlDir(tmp.getRoot(), TestPki.crl(ca)).getPath());
		SignParameters params = new SignParameters();
		params.setRevocationValidation(revocation);
		params.setTSACertsRoute(tsaDir.getPath());
		params.setDocumentSigned(bytes(doc));
		// The adapter is used directly, and setTimeStamped must be called before extractSigners so
		// that the signature time-stamp is read.
		XadesEPESToVerify4JAdapter adapter = new XadesEPESToVerify4JAdapter(params);
		adapter.setTimeStamped(true);
		assertTrue(adapter.extractSigners().isExito());
		assertEquals(stamped, adapter.getSignatureTimeStampDate());

		Element stamp = first(doc, XADES, "SignatureTimeStamp");
		// Without a SignatureTimeStamp the time-stamped adapter fails with V500.
		stamp.getParentNode().removeChild(stamp);
		params.setDocumentSigned(bytes(doc));
		adapter = new XadesEPESToVerify4JAdapter(params);
		adapter.setTimeStamped(true);
		assertEquals(Arrays.asList("V500"), codes(adapter.extractSigners()));
	}

	/** An X-L signature; with tamper, its signature value is changed before it is time-stamped. */
	private static Document signXL(Entity user, Entity tsa, X509CRL crl, boolean tamper) throws Exception {
		// The XL form is built on a plain BES signature, extended step by step.
		Document doc = sign(new XadesBesSigningProfile(new DirectKeyingDataProvider(user.cert, user.key())));
		Element value = first(doc, "http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
		if (tamper)
			value.setTextContent(Base64.getEncoder().encodeToString(new byte[256]));
		// Wraps the existing Signature element so the extender can add properties to it; "" is the
		// base URI.
		XMLSignature signature = new XMLSignature((Element) value.getParentNode(), "");
		XadesSignatureFormatExtender extender = new XadesFormatExtenderProfile()
				.withTimeStampTokenProvider(tsa(tsa)).getFormatExtender();
		// The order is required: the signature time-stamp first, then the certificate and
		// revocation references, then the time-stamp over the signature and references together
		// with the full certificate and CRL values.
		extender.enrichSignature(signature,
				new UnsignedProperties(Arrays.<UnsignedSignatureProperty>asList(new SignatureTimeStampProperty())));
		extender.enrichSignature(signature, new UnsignedProperties(Arrays.<UnsignedSignatureProperty>asList(
				new CompleteCertificateRefsProperty(Arrays.asList(user.issuer.cert)),
				new CompleteRevocationRefsProperty(Arrays.asList(crl)))));
		extender.enrichSignature(signature, new UnsignedProperties(Arrays.<UnsignedSignatureProperty>asList(
				new SigAndRefsTimeStampProperty(), new CertificateValuesProperty(Arrays.asList(user.chain())),
				new RevocationValuesProperty(Arrays.asList(crl)))));
		// The TSA chain is added by hand as Base64 DER certificates in AttrAuthoritiesCertValues,
		// so the time-stamp can be checked from the document alone.
		Element authorities = doc.createElementNS(XADES, "xades:AttrAuthoritiesCertValues");
		for (X509Certificate cert : tsa.chain()) {
			Element encapsulated = doc.createElementNS(XADES, "xades:EncapsulatedX509Certificate");
			encapsulated.setTextContent(Base64.getEncoder().encodeToString(cert.getEncoded()));
			authorities.appendChild(encapsulated);
		}
		first(doc, XADES, "UnsignedSignatureProperties").appendChild(authorities);
		return doc;
	}

	@Test
	public void xlSignatureVerifies() throws Exception {
		Entity root = TestPki.root("Raiz");
		Entity user = TestPki.user("Firmante XL", root);
		// The TSA sits under a separate root, so its chain is available only from
		// AttrAuthoritiesCertValues.
		Entity tsa = TestPki.user("TSA", TestPki.root("Raiz TSA"), KeyUsage.digitalSignature,
				KeyPurposeId.id_kp_timeStamping, null, null,
				new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + TestPki.DAY));
		X509CRL crl = TestPki.crl(root);
		Document doc = signXL(user, tsa, crl, false);
		Date stamped = stampDate(doc);

		// No revocation parameters are set, so the verifier has only the certificates and CRL
		// inside the signature.
		SignParameters params = new SignParameters();
		params.setDocumentSigned(bytes(doc));
		VerifyXMLXadesXL verifier = (VerifyXMLXadesXL) VerifySignFactory.getVerifier(VerifySignFactory.XMLXadesXL, params);
		ProcessResponseVerify ok = verifier.verifyDocument(false);
		assertTrue(String.valueOf(ok.getMessageResponse()), ok.isExito());
		assertTrue(ok.getFirmantes().get(0).contains("CN=Firmante XL"));
		// Every signer must be marked as time-stamped, with the date of the document's own token.
		for (Certificate signer : verifier.getSigners().values()) {
			assertTrue(signer.isTimeStamped());
			assertEquals(stamped, signer.getTimeStamp());
		}

		// A second signature, stamped later, added to the document: each signature's own time-stamp is read.
		Thread.sleep(1100);
		Document second = signXL(TestPki.user("Segundo", root), tsa, crl, false);
		Date secondStamped = stampDate(second);
		Document both = (Document) doc.cloneNode(true);
		// The second document's last child is its Signature element, imported and appended next to
		// the first signature.
		both.getDocumentElement().appendChild(both.importNode(second.getDocumentElement().getLastChild(), true));
		params.setDocumentSigned(bytes(both));
		verifier = (VerifyXMLXadesXL) VerifySignFactory.getVerifier(VerifySignFactory.XMLXadesXL, params);
		assertEquals(2, verifier.getSigners().size());
		// With two signatures, getSignatureTimeStampDate returns the later stamp's date.
		assertEquals(secondStamped, verifier.getSignatureTimeStampDate());

		// Revoked by the CRL in its own RevocationValues; no CertificateValues; the signature value changed.
		ProcessResponseVerify revoked = verify(VerifySignFactory.XMLXadesXL,
				bytes(signXL(user, tsa, TestPki.crl(root, user.cert), false)), null, null, null);
		// The CRL embedded in the signature's own RevocationValues revokes the user, so the only
		// code is V511.
		assertEquals(Arrays.asList("V511"), codes(revoked));
		assertTrue(revoked.getMessageResponse().get(0).getTrace().contains("revoked"));
		// The CertificateValues element is removed from the first document, leaving it without the
		// embedded chain, which gives V500.
		Element values = first(doc, XADES, "CertificateValues");
		values.getParentNode().removeChild(values);
		assertTrue(codes(verify(VerifySignFactory.XMLXadesXL, bytes(doc), null, null, null)).contains("V500"));
		// The tampered signature value gives V525 among the codes.
		assertTrue(codes(verify(VerifySignFactory.XMLXadesXL, bytes(signXL(user, tsa, crl, true)), null, null, null))
				.contains("V525"));
	}
}
