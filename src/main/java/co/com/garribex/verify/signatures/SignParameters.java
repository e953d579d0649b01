package co.com.garribex.verify.signatures;

import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import org.w3c.dom.Document;

/**
 * Contenedor de los parametros de verificacion
 */
public class SignParameters {
	/**
	 * Bytes que hacen referencia a la politica de firma
	 */
	private byte[] policyBytes;
	
	/**
	 * Documento XML firmado
	 */
	private Document doc;
	/**
	 * Cadena de texto que contiene la ruta en la cual se almacenan los certificados de las TSAs necesarios para verificar firmas XaDES-XL
	 */
	private String TSACertsRoute;
	/**
	 * Bytes del documento firmado
	 */
	private byte[] documentSigned;
	
	/**
	 * Bytes del documento con el contenido de la firma separados (signedContentDetached)
	 */
	private byte[] signedContentDetached;
	
	/**
	 * Tipo de verificacion por revocacion
	 */
	private RevocationVerify revocationValidation;
	
	/**
	 * clave de cifrado para PDFS protegidos con clave
	 */
	private String pdfPasswordCypher;
	/**
	 * Identificador de firma
	 */
	private String id;
	
	/**
	 * constructor vacio
	 */
	public SignParameters() {
		// Every field starts null. The VerifySign constructor decides which fields each verifier
		// type requires.
		super();
	}
	/**
	 * retorna los bytes del documento firmado
	 * @return Bytess
	 */
	public byte[] getDocumentSigned() {
		return documentSigned;
	}
	/**
	 * Establece los bytes del documento firmado
	 * @param documentSigned Bytes previamente firmados
	 */
	public void setDocumentSigned(byte[] documentSigned) {
		// Keeps the caller's array as given, so later changes to that array are seen by the
		// verifier.
		this.documentSigned = documentSigned;
	}
	
	/**
	 * Da el tipo de revocacion a validar
	 * @return tipo de revocacion a validar
	 */
	public RevocationVerify getRevocationValidation() {
		return revocationValidation;
	}
	/**
	 * Required for every verifier except VerifyXMLXadesXL. verifySigners sets a new calendar on
	 * this object for each signer, so an instance shared between verifications is changed by them.
	 */
	public void setRevocationValidation(RevocationVerify revocationValidation) {
		this.revocationValidation = revocationValidation;
	}
	/**
	 * da los bytes del documento con el contenido separado
	 * @return bytes del documento con el contenido separado
	 */
	public byte[] getSignedContentDetached() {
		return signedContentDetached;
	}
	/**
	 * Establece los bytes de un documento firmado con el contenido desacoplado
	 * @param signedContentDetached bytes de la firma
	 */
	public void setSignedContentDetached(byte[] signedContentDetached) {
		this.signedContentDetached = signedContentDetached;
	}

	/**
	 * da la cadena de texto de la password de una PDF
	 * @return  correspondiente a la password
	 */
	public String getPdfPasswordCypher() {
		return pdfPasswordCypher;
	}
	/**
	 * Establece la password de un PDF protegido con password
	 * @param pdfPasswordCypher password del PDF
	 */
	public void setPdfPasswordCypher(String pdfPasswordCypher) {
		// When not null, verifySigners passes its bytes, in the platform default charset, to
		// PdfReader. When null, the PDF is opened without a password.
		this.pdfPasswordCypher = pdfPasswordCypher;
	}
	/**
	 * Da el ID unico de la firma
	 * @return Identificador unico firma 
	 */
	public String getId() {
		return id;
	}
	/**
	 * Establece el ID unico de la firma
	 * @param id Identificador unico firma 
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Da la ruta donde leer los certificados de las autoridades de sellado
	 * @return ruta de autoridades de estampado
	 */
	public String getTSACertsRoute() {
		return TSACertsRoute;
	}
	/**
	 * Establece la ruta donde leer los certificados de las autoridades de sellado
	 * @param tSACertsRoute ruta de autoridades de estampado
	 */
	public void setTSACertsRoute(String tSACertsRoute) {
		TSACertsRoute = tSACertsRoute;
	}

	/**
	 * Establece los bytes correspondientes a la politica de firma
	 * @param policyBytes bytes de la politrica de firma
	 */
	public void setPolicyBytes(byte[] policyBytes) {
		// Must be non-null when building VerifyXMLXadesEPES, or its constructor throws.
		this.policyBytes = policyBytes;
	}

	/**
	 * Da los bytes correspondientes a la politica de firma
	 * @return  bytes de la politrica de firma
	 */
	public byte[] getPolicyBytes() {
		return policyBytes;
	}

	/**
	 * da el documento XML firmado
	 * @return documento XML firmado
	 */
	public Document getDoc() {
		return doc;
	}

	/**
	 * establece el documento XML firmado
	 * @param doc documento XML firmado
	 */
	public void setDoc(Document doc) {
		// XML verifiers accept either this Document or the signed bytes. Other verifiers always
		// need the bytes.
		this.doc = doc;
	}
}
