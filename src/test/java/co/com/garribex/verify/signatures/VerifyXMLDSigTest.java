/*
 * Produces XML-DSig signatures with the JDK javax.xml.crypto API, either enveloped inside
 * <doc><a>hola</a></doc> or enveloping a text Object. It serializes them and verifies them through
 * VerifySignFactory with a default RevocationVerify and without the certificate check. Each form
 * must give the signer and the original content, must fail with V204 once the signed text is
 * edited, and an unsigned document must fail with V520.
 */
package co.com.garribex.verify.signatures;

import static org.junit.Assert.*;

import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.testutil.TestPki;
import co.com.garribex.testutil.TestPki.Entity;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

public class VerifyXMLDSigTest {

	/** An enveloped signature of <doc><a>hola</a></doc>, or an enveloping one of the text "hola". */
	static byte[] sign(Entity signer, boolean enveloped) throws Exception {
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		List<Transform> transforms = null;
		List<XMLObject> objects = null;
		if (enveloped) {
			// The enveloped form signs the whole document and uses the enveloped transform, so the
			// Signature element is excluded from its own digest.
			doc.appendChild(doc.createElement("doc")).appendChild(doc.createElement("a")).setTextContent("hola");
			transforms = Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		} else
			objects = Collections.singletonList(f.newXMLObject(
					Collections.singletonList(new DOMStructure(doc.createTextNode("hola"))), "obj", null, null));
		// Inclusive canonicalization, RSA-SHA256 and one SHA-256 reference: "" for the whole
		// document, or "#obj" for the object.
		SignedInfo si = f.newSignedInfo(
				f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(f.newReference(enveloped ? "" : "#obj",
						f.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null)));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(signer.cert)))),
				objects, null, null).sign(new DOMSignContext(signer.key(), enveloped ? doc.getDocumentElement() : doc));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An identity transform serializes the DOM into the bytes the verifier receives.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	static ProcessResponseVerify verify(String type, byte[] signed) throws Exception {
		SignParameters p = new SignParameters();
		p.setDocumentSigned(signed);
		p.setRevocationValidation(new RevocationVerify());
		return VerifySignFactory.getVerifier(type, p).verifyDocument(false);
	}

	@Test
	public void signedXmlGivesSignerAndContentAndFailsWhenChanged() throws Exception {
		Entity signer = TestPki.user("Firmante", TestPki.root("Raiz"));
		String[][] cases = { { VerifySignFactory.XMLenvelopedFile, "<doc><a>hola</a></doc>" },
				{ VerifySignFactory.XMLenvelopingFile, "hola" } };
		for (String[] c : cases) {
			// Only the enveloped case's expected text is longer than four characters, so the
			// length picks which form to sign.
			byte[] signed = sign(signer, c[1].length() > 4);
			ProcessResponseVerify r = verify(c[0], signed);
			assertTrue(c[0], r.isExito());
			assertTrue(r.getFirmantes().get(0).contains("CN=Firmante"));
			assertEquals(c[1], new String(r.getDocumentClear(), "UTF-8"));

			// Changing the signed text from "hola" to "hora" leaves the XML well formed, so the
			// failure is a digest mismatch (V204), not a parse error.
			r = verify(c[0], new String(signed, "UTF-8").replace(">hola<", ">hora<").getBytes("UTF-8"));
			assertFalse(r.isExito());
			assertEquals("V204", r.getMessageResponse().get(0).getCodigo());
		}
		assertEquals("V520", verify(VerifySignFactory.XMLenvelopedFile, "<doc/>".getBytes()).getMessageResponse().get(0).getCodigo());
	}
}
