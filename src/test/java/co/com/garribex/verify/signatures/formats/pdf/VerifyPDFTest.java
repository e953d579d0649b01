/*
 * Provides the shared PDF helpers and the basic PDF verification tests: pdf() makes a one-page
 * document, sign() appends a detached CMS signature, verifier() builds the PDF verifier, and
 * codes() lists the response codes in order. VerifyPDFCertificatesTest reuses these helpers. The
 * tests cover a valid signature and a byte flipped inside the signed range (V204). They also cover
 * signer metadata added to the signature dictionary of an encrypted PDF, which can only be read
 * with the password (V107 without it), and a PDF with no signature (V108).
 */
package co.com.garribex.verify.signatures.formats.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.testutil.TestPki;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.VerifySignFactory;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

public class VerifyPDFTest {

	/** A one-page PDF. */
	static byte[] pdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Documento de prueba"));
		document.close();
		return out.toByteArray();
	}

	/** The PDF (opened with the owner password, if any) signed by signer, the event adding to the signature dictionary. */
	static byte[] sign(byte[] pdf, String password, TestPki.Entity signer, PdfSignatureAppearance.SignatureEvent event)
			throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The reader is opened with the owner password when one is given, and the stamper appends
		// so any earlier content and revisions are kept.
		PdfSignatureAppearance appearance = PdfStamper.createSignature(
				new PdfReader(pdf, password == null ? null : password.getBytes()), out, '\0', null, true)
				.getSignatureAppearance();
		// A null event adds nothing to the signature dictionary.
		appearance.setSignatureEvent(event);
		// Signs with SHA-256 through the BC provider and embeds the signer's chain. No CRL, OCSP
		// or TSA clients are used, and 0 leaves the reserved signature size to the library.
		MakeSignature.signDetached(appearance, new BouncyCastleDigest(),
				new PrivateKeySignature(signer.key(), "SHA256", "BC"), signer.chain(), null, null, null, 0,
				MakeSignature.CryptoStandard.CMS);
		return out.toByteArray();
	}

	static VerifySign verifier(byte[] pdf, String password, RevocationVerify revocation) throws Exception {
		SignParameters params = new SignParameters();
		params.setDocumentSigned(pdf);
		params.setPdfPasswordCypher(password);
		// A null revocation falls back to a default RevocationVerify.
		params.setRevocationValidation(revocation == null ? new RevocationVerify() : revocation);
		return VerifySignFactory.getVerifier(VerifySignFactory.PDFFile, params);
	}

	/**
	 * Keeps every message code in response order, so callers can compare whole sequences.
	 */
	static List<String> codes(ProcessResponseVerify response) {
		List<String> codes = new ArrayList<String>();
		for (MessageResponse message : response.getMessageResponse())
			codes.add(message.getCodigo());
		return codes;
	}

	@Test
	public void signedPdfVerifiesAndFailsOnceAltered() throws Exception {
		byte[] signed = sign(pdf(), null, TestPki.user("Firmante PDF", TestPki.root("CA PDF")), null);
		ProcessResponseVerify response = verifier(signed, null, null).verifyDocument(false);
		assertTrue(response.isExito());
		assertEquals(1, response.getFirmantes().size());
		assertTrue(response.getFirmantes().get(0).contains("CN=Firmante PDF,"));

		signed[11] ^= 1; // the binary comment after the header, inside the signed range
		response = verifier(signed, null, null).verifyDocument(false);
		// Exactly one code, V204, and the message ends with the signer's common name.
		assertEquals(Arrays.asList("V204"), codes(response));
		assertTrue(response.getMessageResponse().get(0).getMensaje().endsWith("Firmante PDF"));
	}

	@Test
	public void metadataOfAnEncryptedPdfReachTheSigner() throws Exception {
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		PdfStamper stamper = new PdfStamper(new PdfReader(pdf()), encrypted);
		// The encrypted copy has a user and an owner password, AES-128 and printing as the only
		// permission.
		stamper.setEncryption("usuario".getBytes(), "propietario".getBytes(), PdfWriter.ALLOW_PRINTING,
				PdfWriter.ENCRYPTION_AES_128);
		stamper.close();
		byte[] signed = sign(encrypted.toByteArray(), "propietario", TestPki.user("Firmante PDF", TestPki.root("CA PDF")),
				signature -> {
					PdfDictionary metadata = new PdfDictionary();
					metadata.put(new PdfName("Cargo"), new PdfString("Gerente"));
					signature.put(new PdfName("ElectronicSignatureGarribex"), metadata);
				});

		// Verification opens the document with the user password. The Cargo value comes back as
		// raw bytes in the first signer's metadata map.
		VerifySign verifier = verifier(signed, "usuario", null);
		assertTrue(verifier.verifyDocument(false).isExito());
		assertArrayEquals("Gerente".getBytes(), verifier.getSigners().values().iterator().next().getSignerInfo()
				.getMetadata().get("Cargo"));
		// Without a password the encrypted PDF cannot be read and fails with V107.
		assertEquals(Arrays.asList("V107"), codes(verifier(signed, null, null).verifyDocument(false)));
	}

	@Test
	public void pdfWithoutSignaturesGivesV108() throws Exception {
		ProcessResponseVerify response = verifier(pdf(), null, null).verifyDocument(false);
		assertEquals(Arrays.asList("V108"), codes(response));
		assertFalse(response.isExito());
	}
}
