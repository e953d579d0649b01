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
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class VerifyPDF extends VerifySign {

	private ArrayList<PdfPKCS7> signs = new ArrayList<PdfPKCS7>();
	private PdfReader reader;

	public VerifyPDF(SignParameters singParameters)
			throws VerifySingException {
		super(singParameters);

	}

	@Override
	protected ProcessResponse extractSigners() {

		ProcessResponse processResponse = new ProcessResponse();

		try {
			if (this.singParameters.getPdfPasswordCypher() != null) {
				reader = new PdfReader(this.singParameters.getDocumentSigned(),
						this.singParameters.getPdfPasswordCypher().getBytes());
			} else {
				reader = new PdfReader(this.singParameters.getDocumentSigned());
			}

			AcroFields ac = reader.getAcroFields();
			ArrayList<String> signaturenames = ac.getSignatureNames();

			Security.addProvider(new BouncyCastleProvider());
			for (String signaturename : signaturenames) {
				PdfPKCS7 pdfPKCS7 = ac.verifySignature(signaturename, "BC");
				pdfPKCS7.setSignName(signaturename);
				this.signs.add(pdfPKCS7);
			}

			for (PdfPKCS7 pdfPKCS7 : this.signs) {
				Certificate cert = new Certificate(
						pdfPKCS7.getSigningCertificate());

				if (pdfPKCS7.getTimeStampDate() != null) {
					cert.setTimeStamp(pdfPKCS7.getTimeStampDate().getTime());
					cert.setTimeStamped(true);
				}
				if (pdfPKCS7.getSignDate() != null) {
					cert.getSignerInfo().setSignDate(
							pdfPKCS7.getSignDate().getTime());
				}
				this.signers.put(pdfPKCS7.getSignName(), cert);
			}

		} catch (IOException e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V107");
			messageResponse.setMensaje(GetMessageFromResource
					.consultarMensajeRespuesta(
							"V107",
							"verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);

			return processResponse;
		} catch (Exception e) {
			MessageResponse messageResponse = new MessageResponse();
			messageResponse.setCodigo("V106");
			messageResponse.setMensaje(GetMessageFromResource
					.consultarMensajeRespuesta(
							"V106",
							"verify"));
			messageResponse.setTrace(e.getMessage());
			processResponse.setMessageResponse(new ArrayList<MessageResponse>());
			processResponse.getMessageResponse().add(messageResponse);
			processResponse.setExito(false);

			return processResponse;
		}
		processResponse.setExito(true);
		return processResponse;
	}

	@Override
	protected ProcessResponse verifyIntegrity() {

		ProcessResponse processResponse = new ProcessResponse();
		VerifySingException e = new VerifySingException("");
		boolean bien = true;
		ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();

		for (int i = 0; i < this.signs.size(); i++) {

			try {
				X509Certificate certificadoX509 = this.signers.get(this.signs
						.get(i).getSignName()).getCertificate();

				// Time-stamping certificates (OID 1.3.6.1.5.5.7.3.8) are not verified
				List<String> extendedKeyUsage = certificadoX509.getExtendedKeyUsage();
				if (extendedKeyUsage == null || extendedKeyUsage.isEmpty()
						|| !extendedKeyUsage.get(0)
						.equals("1.3.6.1.5.5.7.3.8")

				) {
					if (!this.signs.get(i).verify()) {
						bien = false;
						Certificate cert = this.signers.get(this.signs.get(i)
								.getSignName());
						DistinguishedName signerDistinguishedName = new DistinguishedName(
								cert.getSubjectDN());
						String SignerName = signerDistinguishedName
								.getElement("CN");

						MessageResponse messageResponse = new MessageResponse();
						messageResponse.setCodigo("V204");
						messageResponse
								.setMensaje(GetMessageFromResource
										.consultarMensajeRespuesta(
												"V204",
												"verify")
										+ SignerName);
						messageResponses.add(messageResponse);

					}

				}

			} catch (SignatureException ex) {
				bien = false;

				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V205");
				String aux = GetMessageFromResource.consultarMensajeRespuesta(
						"V205",
						"verify");
				aux = aux.replaceAll("#", i + "");
				aux = aux.replaceAll("%", ex.getMessage());
				messageResponse.setMensaje(GetMessageFromResource
						.consultarMensajeRespuesta(
								"V205",
								"verify")
						+ ex.getMessage());
				messageResponses.add(messageResponse);
			} catch (CertificateParsingException ex) {
				bien = false;
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V000");
				messageResponse.setMensaje(ex.getMessage());
				messageResponses.add(messageResponse);
			} catch (GeneralSecurityException ex) {
				ex.printStackTrace();
				bien = false;
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V000");
				messageResponse.setMensaje(ex.getMessage());
				messageResponses.add(messageResponse);
			}
		}

		if (!bien) {
			processResponse.setMessageResponse(messageResponses);
			processResponse.setExito(false);
		} else {
			processResponse.setExito(true);
		}

		return processResponse;
	}
}
