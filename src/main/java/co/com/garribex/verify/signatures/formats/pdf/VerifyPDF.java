/*
 * Opens a signed PDF with iText, collects each signature's PKCS#7 data and signer certificate,
 * then checks each one's integrity, returning a ProcessResponse with coded messages instead of
 * throwing. extractSigners must run first: it fills the signs list and puts a Certificate per
 * signature name into the inherited signers map, which verifyIntegrity walks by name.
 */
package co.com.garribex.verify.signatures.formats.pdf;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Clase de verificacion para archivos PDF, permite :.
 * 
 * <br>Extraer los firmantes del archivo
 * <br>Revisar la integridad de las firmas
 */
public class VerifyPDF extends VerifySign {

	/**
	 * Verification objects in the order getSignatureNames returned them; each one's sign name is
	 * the key into the signers map, so the two stay paired by name.
	 */
	private ArrayList<PdfPKCS7> signs = new ArrayList<PdfPKCS7>();
	private PdfReader reader;

	public VerifyPDF(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
	}

	@Override
	protected ProcessResponse extractSigners() {
		ProcessResponse processResponse = new ProcessResponse();
		try {
			// When a password is supplied its bytes are passed to the PdfReader so an encrypted
			// document can be opened; otherwise the document is read without one.
			if (signParameters.getPdfPasswordCypher() != null)
				reader = new PdfReader(signParameters.getDocumentSigned(),
						signParameters.getPdfPasswordCypher().getBytes());
			else
				reader = new PdfReader(signParameters.getDocumentSigned());

			AcroFields ac = reader.getAcroFields();
			// /Se obtiene las firmas
			ArrayList<String> signaturenames = ac.getSignatureNames();
			// A PDF with no signature fields ends here with code V108 and exito false, before any
			// provider is registered or any map is touched.
			if (signaturenames == null || signaturenames.size() <= 0) {
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V108");
				messageResponse
						.setMensaje(GetMessageFromResource
								.consultarMensajeRespuesta("V108", "verify"));
				processResponse.setMessageResponse(new ArrayList<MessageResponse>());
				processResponse.getMessageResponse().add(messageResponse);
				processResponse.setExito(false);
				return processResponse;
			}
			// //Se extraen los signatarios
			Security.addProvider(new BouncyCastleProvider());
			// The Bouncy Castle provider registered just above is what the name "BC" refers to in
			// verifySignature; an already installed provider is not added twice.
			for (String signaturename : signaturenames) {

				PdfPKCS7 pdfPKCS7 = ac.verifySignature(signaturename,
						"BC");

				pdfPKCS7.setSignName(signaturename);
				signs.add(pdfPKCS7);

				Certificate cert = new Certificate(
						pdfPKCS7.getSigningCertificate());

				/**
				 * Extraccion del diccionario si la firma tiene metadatos
				 */
				PdfDictionary dict = ac.getSignatureDictionary(signaturename);
				// Custom metadata lives under the ElectronicSignatureGarribex key of the signature
				// dictionary; when absent the lookup yields null and the signer gets no metadata.
				PdfDictionary metadataDictionary = (PdfDictionary) PdfReader
						.getPdfObject(dict.get(new PdfName(
								"ElectronicSignatureGarribex")));
				if (metadataDictionary != null) {
					HashMap<String, byte[]> listMetadata = new HashMap<String, byte[]>();
					for (PdfName key : metadataDictionary.getKeys()) {
						PdfString contents = (PdfString) PdfReader
								.getPdfObject(metadataDictionary.get(key));
						// PdfName.toString keeps the leading slash, so substring(1) turns a key
						// written /Reason into Reason before storing its raw string bytes.
						listMetadata.put(key.toString().substring(1),
								contents.getBytes());
					}

					cert.getSignerInfo().setMetadata(listMetadata);
				}

				if (pdfPKCS7.getTimeStampDate() != null) {
					cert.setTimeStamp(pdfPKCS7.getTimeStampDate().getTime());
					cert.setTimeStamped(true);
				}
				if (pdfPKCS7.getSignDate() != null) {
					cert.getSignerInfo().setSignDate(
							pdfPKCS7.getSignDate().getTime());
				}
				// Signatures are added one at a time, so an exception part way through leaves the
				// earlier ones in both signs and signers.
				signers.put(pdfPKCS7.getSignName(), cert);
			}
		} catch (IOException e) {
			// Reading failures get V107 and any other failure V106, each with the exception
			// message as trace and exito false.
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V107");
			messageResponse.setMensaje(GetMessageFromResource
					.consultarMensajeRespuesta("V107", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(
					new ArrayList<MessageResponse>());
			processResponse.getMessageResponse()
					.add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		} catch (Exception e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V106");
			messageResponse.setMensaje(GetMessageFromResource
					.consultarMensajeRespuesta("V106", "verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(
					new ArrayList<MessageResponse>());
			processResponse.getMessageResponse()
					.add(messageResponse);
			processResponse.setExito(false);
			return processResponse;
		}

		processResponse.setExito(true);

		return processResponse;
	}

	@Override
	protected ProcessResponse verifyIntegrity() {
		ProcessResponse processResponse = new ProcessResponse();
		// bien stays true unless some signature fails, so an empty signs list, as when
		// extractSigners was not run, reports success with no messages.
		boolean bien = true;
		ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();
		for (int i = 0; i < signs.size(); i++) {
			// Catching inside each iteration lets the loop continue, so one broken signature still
			// lets the rest be checked and reported.
			try {
				X509Certificate certificadoX509 = signers.get(signs.get(i)
						.getSignName()).getCertificate();

				// Time-stamping certificates (OID 1.3.6.1.5.5.7.3.8) are not verified
				List<String> extendedKeyUsage = certificadoX509.getExtendedKeyUsage();
				// Only the first extended key usage is compared; when it is the time-stamping OID,
				// the && short-circuits and verify() is never called for that signature.
				if ((extendedKeyUsage == null || extendedKeyUsage.isEmpty()
						|| !extendedKeyUsage.get(0)
						.equals("1.3.6.1.5.5.7.3.8"))
						&& !signs.get(i).verify()) {
					bien = false;
					Certificate cert = signers
							.get(signs.get(i).getSignName());
					DistinguishedName signerDistinguishedName = new DistinguishedName(
							cert.getSubjectDN());
					// The CN of the subject DN is appended to the V204 text to name the signer
					// whose check failed.
					String signerName = signerDistinguishedName
							.getElement("CN");
					MessageResponse messageResponse = new MessageResponse();
					messageResponse.setCodigo("V204");
					messageResponse
							.setMensaje(GetMessageFromResource
									.consultarMensajeRespuesta("V204",
											"verify")
									+ signerName + "");
					messageResponses.add(messageResponse);

				}
			} catch (SignatureException e) {
				bien = false;
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V205");
				String aux = GetMessageFromResource.consultarMensajeRespuesta(
						"V205", "verify");
				aux = aux.replaceAll("#", i + "");
				aux = aux.replaceAll("%", e.getMessage());
				messageResponse.setMensaje((GetMessageFromResource
						.consultarMensajeRespuesta("V205", "verify") + e
						.getMessage()));
				messageResponses.add(messageResponse);
			} catch (CertificateParsingException e) {
				bien = false;
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V000");
				messageResponse.setMensaje(e.getMessage());
				messageResponses.add(messageResponse);
			} catch (GeneralSecurityException e) {
				// SignatureException and CertificateParsingException both extend
				// GeneralSecurityException, so they must be caught before this broader clause to
				// keep their own codes.
				e.printStackTrace();
				bien = false;
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V205");
				messageResponse.setMensaje((GetMessageFromResource
						.consultarMensajeRespuesta("V205", "verify") + e
						.getMessage()));
				messageResponses.add(messageResponse);
			}
		}
		// Messages are attached only on failure; a successful response carries none.
		if (!bien) {
			processResponse.setMessageResponse(messageResponses);
			processResponse.setExito(false);
		}else{
			processResponse.setExito(true);
		}
		return processResponse;
	}
}
