package co.com.garribex.verify.signatures.formats.xml.enveloped;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.verify.signatures.SignParameters;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Clase de verificacion para firmas XML-DSig envueltas (enveloped), sin XAdES, permite :.
 * 
 * <br>Extraer los firmantes (certificado X509 del KeyInfo de cada ds:Signature)
 * <br>Revisar la integridad de las firmas (valor de firma y referencias, con Santuario)
 * <br>Recuperar el documento sin sus firmas
 */
public class VerifyXMLEnveloped extends VerifySign {

	/**
	 * Filled by extractSigners in document order and read by verifyIntegrity.
	 */
	protected ArrayList<XMLSignature> signatures = new ArrayList<XMLSignature>();
	private Document doc;

	public VerifyXMLEnveloped(SignParameters signParameters) throws VerifySingException {
		super(signParameters);
	}

	/**
	 * Parses the signed bytes and stores the KeyInfo certificate of each ds:Signature in signers,
	 * keyed by subject DN. It fails with V520 when there are no signatures, V107 when the bytes
	 * cannot be read as XML and V106 on anything else.
	 */
	@Override
	protected ProcessResponse extractSigners() {
		ProcessResponse processResponse = new ProcessResponse();
		signatures = new ArrayList<XMLSignature>();
		try {
			Init.init();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Evita la resolucion de entidades externas
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = dbf.newDocumentBuilder().parse(
					new ByteArrayInputStream(signParameters.getDocumentSigned()));
			NodeList signatureNodes = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
			if (signatureNodes.getLength() == 0)
				return failure(processResponse, "V520", null);
			for (int i = 0; i < signatureNodes.getLength(); i++) {
				XMLSignature signature = new XMLSignature((Element) signatureNodes.item(i), "");
				Certificate cert = new Certificate(signature.getKeyInfo().getX509Certificate());
				signers.put(cert.getSubjectDN(), cert);
				signatures.add(signature);
			}
		} catch (IOException | SAXException e) {
			return failure(processResponse, "V107", e);
		} catch (Exception e) {
			return failure(processResponse, "V106", e);
		}
		processResponse.setExito(true);
		return processResponse;
	}

	/**
	 * Checks the signature value and the references of every extracted signature against its
	 * KeyInfo certificate: V204 with the signer's CN when they do not match, V205 with the
	 * message of an error. A failing signature does not stop the loop.
	 */
	@Override
	protected ProcessResponse verifyIntegrity() {
		ProcessResponse processResponse = new ProcessResponse();
		ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();
		for (XMLSignature signature : signatures) {
			MessageResponse messageResponse = new MessageResponse();
			try {
				X509Certificate cert = signature.getKeyInfo().getX509Certificate();
				if (signature.checkSignatureValue(cert))
					continue;
				messageResponse.setCodigo("V204");
				messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V204", "verify")
						+ new DistinguishedName(cert.getSubjectX500Principal().toString()).getElement("CN"));
			} catch (Exception e) {
				messageResponse.setCodigo("V205");
				messageResponse.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("V205", "verify")
						+ e.getMessage());
			}
			messageResponses.add(messageResponse);
		}
		if (!messageResponses.isEmpty()) {
			processResponse.setMessageResponse(messageResponses);
			processResponse.setExito(false);
		} else {
			processResponse.setExito(true);
		}
		return processResponse;
	}

	/**
	 * Da el documento sin sus firmas; doc las conserva porque se trabaja sobre una copia
	 */
	@Override
	protected byte[] getClearDocument() {
		Document copy = (Document) doc.cloneNode(true);
		NodeList signatureNodes = copy.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
		// La lista es viva: se recorre hacia atras para quitar primero las firmas anidadas
		for (int i = signatureNodes.getLength() - 1; i >= 0; i--)
			signatureNodes.item(i).getParentNode().removeChild(signatureNodes.item(i));
		return serialize(copy.getChildNodes());
	}

	/**
	 * Bytes de los nodos dados, uno tras otro y sin declaracion XML, o null si no se pueden
	 * escribir.
	 */
	protected byte[] serialize(NodeList nodes) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			for (int i = 0; i < nodes.getLength(); i++)
				transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(bos));
			return bos.toByteArray();
		} catch (TransformerException e) {
			return null;
		}
	}
}
