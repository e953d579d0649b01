package co.com.garribex.verify.signatures;

import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.ProcessResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.verify.certificates.CertificateParameters;
import co.com.garribex.verify.certificates.VerifyCertificates;
import co.com.garribex.verify.certificates.VerifyCertificatesFactory;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.exception.VerifyCertificatesInitException;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;
import co.com.garribex.verify.signatures.formats.pdf.VerifyPDF;
import co.com.garribex.verify.signatures.formats.xml.VerifyXMLXadesEPES;
import co.com.garribex.verify.signatures.formats.xml.VerifyXMLXadesXL;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;
import co.com.garribex.verify.utils.Util;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.LtvVerification;
import com.itextpdf.text.pdf.security.LtvVerifier;
import com.itextpdf.text.pdf.security.VerificationOK;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Clase padre que especifica como se llevan a cabo segun la taxonomia de la
 * verificacion de firmas especificas
 * 
 */
public abstract class VerifySign {
	/**
	 * Arreglo de firmantes del documento
	 */
	protected LinkedHashMap<String, Certificate> signers;

	/**
	 * Bandera que indica si el documento a procesar es un XML
	 */
	protected boolean isXML = false;
	
	/**
	 * Indica que esta siendo verificada una firma XAdES-XL del tipo con TimeStamp
	 */
	protected boolean isTimestampedXML = false;

	/**
	 * Modelado de los parametros necesarios para realizar la verificacion
	 */
	protected SignParameters signParameters;

	/**
	 * 
	 * @param signParameters
	 *            contenedor de parametros necesarios para la verificacion de un
	 *            documento
	 * @throws VerifySingException
	 */
	public VerifySign(SignParameters signParameters) throws VerifySingException {
		
		// Only these two exact classes count as XML. The test compares classes with equals, so a
		// subclass of either is not treated as XML.
		if (this.getClass().equals(VerifyXMLXadesXL.class) ||
			this.getClass().equals(VerifyXMLXadesEPES.class)) {
			this.isXML = true;
			// XAdES-EPES cannot be verified without the bytes of its signature policy.
			if (	this.getClass().equals(VerifyXMLXadesEPES.class) && 
					signParameters.getPolicyBytes() == null){
				throw new VerifySingException("Se est\u00c3\u00a1 intentando verificar una firma XaDES-EPES pero no se han prove\u00c3\u00addo los bytes de la pol\u00c3\u00adtica asociada");
			}
		}
		
		// Only XAdES-XL is marked as a timestamped XML signature.
		if (	this.getClass().equals(VerifyXMLXadesXL.class) 
		){
			this.isTimestampedXML = true;
		}
		
		if ((this.isTimestampedXML) && !(this.getClass().equals(VerifyXMLXadesXL.class))) {
			File tsaDirectory = null;
			
			if (signParameters.getTSACertsRoute() != null) {
				tsaDirectory = new File(signParameters.getTSACertsRoute());
				if (!( 	tsaDirectory.isDirectory() && 
						tsaDirectory.exists() && 
						tsaDirectory.canRead())){
					throw new VerifySingException("No es posible leer los certificados de las TSAs del directorio prove\u00c3\u00addo.");
				}
				
			} else {
				throw new VerifySingException("Se esta verificando una firma XML estampada pero no se prove\u00c3\u00addo una ruta para los certificados de las TSAs");
			}
		}
		
		

		// Non-XML verifiers must receive the signed bytes.
		if ((this.isXML == false) && signParameters.getDocumentSigned() == null ) {
			throw new VerifySingException("Error al inicializar el verificador de firmas. "
					            		 +"Debe ingresar los bytes del documento firmado.");
		}
		
		
		// XML verifiers need at least one of the signed bytes or the parsed Document.
		if ((this.isXML == true) && signParameters.getDocumentSigned() == null && signParameters.getDoc() == null ) {
			throw new VerifySingException("Error al inicializar el verificador de firmas. "
		            						 +"Debe ingresar los bytes del codumento o el documeto firmado.");
		}
		
		// Every verifier except XAdES-XL needs a revocation type, because verifySigners uses it
		// for each signer.
		if ((signParameters.getRevocationValidation()== null) &&
			(!this.getClass().equals(VerifyXMLXadesXL.class)) )
			throw new VerifySingException("Error al inicializar el verificador de firmas. "
					       				 +"Debe ingresar el tipo de verificacion de revocaci\u00c3\u00b3n.");
		
		
		
		
		// The parameters are stored only after every check passes, so a rejected configuration
		// never yields a usable instance.
		this.signParameters = signParameters;
		// Insertion-ordered map of signers. For PDFs, each key is also passed to LtvVerifier.
		signers = new LinkedHashMap<String, Certificate>();
	}

	/**
	 * Funcion que extrae los firmantes del documento
	 * 
	 * @return Si se pudo extraer o no los firmantes
	 */
	protected abstract ProcessResponse extractSigners();

	/**
	 * verificacion de la firma
	 * 
	 * @return proceso es exitoso
	 */
	protected abstract ProcessResponse verifyIntegrity();

	/**
	 * Respuesta fallida con el mensaje del codigo dado y, si hay un error, su mensaje como traza
	 */
	protected ProcessResponse failure(ProcessResponse processResponse, String code, Exception e) {
		MessageResponse messageResponse = new MessageResponse();
		messageResponse.setCodigo(code);
		messageResponse.setMensaje(GetMessageFromResource
				.consultarMensajeRespuesta(code, "verify"));
		if (e != null)
			messageResponse.setTrace(e.getMessage());
		processResponse.setMessageResponse(new ArrayList<MessageResponse>());
		processResponse.getMessageResponse().add(messageResponse);
		processResponse.setExito(false);
		return processResponse;
	}

	/**
	 * Funcion que verifica los certificados de forma general
	 * 
	 * @return Proceso es exitoso
	 */
	protected ProcessResponse verifySigners() {

		// Checks each signer's certificate. Errors from all signers are collected, and the result
		// succeeds only when no error was recorded.
		ProcessResponse processResponse = new ProcessResponse();

		ArrayList<MessageResponse> messageResponses = new ArrayList<MessageResponse>();
		
		/*
		 * Caso especial de las firmas dentro de los PDFs
		 */
		PdfReader reader = null;
		KeyStore ks = null;
		
		// For PDFs, one reader is opened and shared by every signer's LTV check. If opening fails,
		// the stack trace is printed and the reader stays null.
		if (this.getClass().equals(VerifyPDF.class) ){			
			try {
				if (signParameters.getPdfPasswordCypher() != null) {
					reader = new PdfReader(signParameters.getDocumentSigned(), signParameters.getPdfPasswordCypher().getBytes());

				}else {
					reader = new PdfReader(signParameters.getDocumentSigned());

				}						
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

		Set<String> keys = signers.keySet();				
		// Walks the signers from last inserted to first, by index into keySet().toArray(). With no
		// signers the body never runs and the result is success.
		for (int i = keys.size() ; i > 0 ; i--){
			if (this.getClass().equals(VerifyPDF.class)){
				try {
					// The keystore is loaded again on every iteration. A null provider selects the
					// default JKS provider.
					ks = this.loadCacertsKeyStore(null,this.signParameters.getRevocationValidation().getKeyStorePath());	
					LtvVerifier ltv = new LtvVerifier(reader,keys.toArray()[i-1].toString());
					// Only timestamp signatures get the LTV check. After one passes, the loop
					// stops, so the remaining signers get no certificate check.
					if (ltv.getPkcs7().isTsp()) {
						ltv.setRootStore(ks);
						ltv.setCertificateOption(LtvVerification.CertificateOption.WHOLE_CHAIN);
						// Revocation data is not fetched online, and the root certificate itself
						// is not verified.
						ltv.setOnlineCheckingAllowed(false);
						ltv.setVerifyRootCertificate(false);
						List<VerificationOK> list = new ArrayList<VerificationOK>();
						ltv.verify(list );
						break;								
					}								
				} catch (GeneralSecurityException e) {	
					// la verificacion LTV de este firmante no fue exitosa
					MessageResponse messageResponse = new MessageResponse();
					messageResponse.setCodigo("VC09");
					messageResponse.setMensaje("No se han podido verificar el estado de revocaci\u00c3\u00b3n de los certificados con los que se firm\u00c3\u00b3 el PDF");
					
					processResponse.setExito(false);
					processResponse.addMessage(messageResponse);
					messageResponses.add(messageResponse);
				} catch (Exception e) {
					// Any other failure produces the same VC09 message as a
					// GeneralSecurityException.
					MessageResponse messageResponse = new MessageResponse();
					messageResponse.setCodigo("VC09");
					messageResponse.setMensaje("No se han podido verificar el estado de revocaci\u00c3\u00b3n de los certificados con los que se firm\u00c3\u00b3 el PDF");
					
					
					
					processResponse.setExito(false);
					processResponse.addMessage(messageResponse);				
					messageResponses.add(messageResponse);
				}
			}

			Certificate auxCert = signers.get(keys.toArray()[i-1]);

			CertificateParameters certificateParameters = new CertificateParameters();

			certificateParameters.setCertificateX509(auxCert
					.getCertificate());

			// Revocation is checked as of now, unless the signer is timestamped, in which case the
			// timestamp time is used.
			this.signParameters.getRevocationValidation().setCalendar(new GregorianCalendar());
			
			if (auxCert.isTimeStamped() == true) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(auxCert.getTimeStamp());
				this.signParameters.getRevocationValidation().setCalendar(cal);
			}					
					
			certificateParameters.setRevocationVerify(this.signParameters.getRevocationValidation());

			try {
				VerifyCertificates verifyCertificates = VerifyCertificatesFactory
						.getVerifier(VerifyCertificatesFactory.certificateFromFileX509, certificateParameters);
				verifyCertificates.setId(signParameters.getId());

				verifyCertificates.verify();

			} catch (VerifyCertificatesInitException e) {
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V250");
				messageResponse.setMensaje(GetMessageFromResource
						.consultarMensajeRespuesta("V250", "verify")
						+ e.getMessage());
				// Replaces the response list with only this error. The full list from
				// messageResponses is restored at the end.
				processResponse.setMessageResponse(new ArrayList<MessageResponse>());
				processResponse.getMessageResponse()
						.add(messageResponse);
				processResponse.setExito(false);
				messageResponses.add(messageResponse);

			} catch (VerifyCertificateException e) {
				
				
				// The signer is named in the message by the CN of its subject DN.
				DistinguishedName signerDistinguishedName = new DistinguishedName(auxCert.getSubjectDN());
				
				String signerName =  signerDistinguishedName.getElement("CN");
				
				MessageResponse messageResponse = new MessageResponse();
				messageResponse.setCodigo("V" + e.getCodigo());				
				messageResponse.setMensaje("Firma con el Certificado: "+signerName+" no exitosa. " +e.getDescripcion());
				// Same replacement as above. messageResponses keeps every signer's error.
				processResponse.setMessageResponse(new ArrayList<MessageResponse>());
				processResponse.getMessageResponse().add(messageResponse);

				processResponse.setExito(false);
				messageResponses.add(messageResponse);
			}
			
			
			
		}


		// Overwrites the per-catch lists with the errors of all signers.
		if (messageResponses.size() > 0) {
			processResponse.setExito(false);
			processResponse.setMessageResponse(messageResponses);
			return processResponse;
		}

		processResponse.setExito(true);
		return processResponse;
	}

	/**
	 * Carga el keystore que se toma por defecto "cacerts"
	 * @param provider String con el nombre del provider (si no se requiere un proveedor especial y se usará JKS el valor puede ser nulo)
	 * @return keystore cacerts cargado en memoria.
	 * @throws Exception Excepción que resulta de cualquer error que se genere.
	 */
	private KeyStore loadCacertsKeyStore(String provider, String keyStorePath) throws Exception {
		// With no path, the JRE's lib/security/cacerts is read. A given path is treated as the
		// application's own keystore and opened with its own password.
		FileInputStream fin = null;
		boolean propio = false;
		File file;
		if(keyStorePath == null || keyStorePath.equals("")){
			// keystore obtenidos del jre
			file = new File(System.getProperty("java.home"), "lib");
			file = new File(file, "security");
			file = new File(file, "cacerts");
		}else{
			file = new File(keyStorePath);
			propio = true;
		}
		try {
			fin = new FileInputStream(file);
			KeyStore keyStore;
			if (provider == null) {
				keyStore = KeyStore.getInstance("JKS");
			}else{
				keyStore = KeyStore.getInstance("JKS", provider);
			}
			if(!propio)
				keyStore.load(fin, "changeit".toCharArray());
			else
				keyStore.load(fin, "KEYSTORE_PASSWORD".toCharArray());
			return keyStore;		
		} catch (Exception e) {
			// Any failure is wrapped. Errors while closing the stream in finally are ignored.
			throw new Exception(e);
		} finally {
			try {
				if (fin != null) {
					fin.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Funcion que configura el keystore con los certificados de las CA's y se asegura
	 * que este creado con la contraseña en duro. 
	 * @param path String con la ruta donde se almacenara el keystore en disco (ej). C\:/cadena/cadena
	 * @param caCertificates ArrayList con los certificados que se guadaran.
	 * @throws Exception Excepcion cuando ocurre algun error al momento de cargar los keystore.
	 */
	public static ArrayList<String> configureKeyStore (String path, ArrayList<byte[]> caCertificates) throws Exception {
		// Loads the existing keystore so earlier entries are kept, or starts an empty one. Aliases
		// come from Util.generarAlias and are returned in input order. Reusing an alias replaces
		// that entry.
		ArrayList<String> aliases = new ArrayList<String>();
		try{
			File f = new File(path);
			KeyStore ks = KeyStore.getInstance("JKS");
			if(f.exists()){
				try (FileInputStream fin = new FileInputStream(f)) {
					ks.load(fin, "KEYSTORE_PASSWORD".toCharArray());
				}
				// A certificate that fails to parse aborts the call before store, so nothing from
				// this call is written.
				for (byte[] item : caCertificates) {
					InputStream inputCertificate= new ByteArrayInputStream(item);
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					java.security.cert.Certificate certificate = factory.generateCertificate(inputCertificate);
					ks.setCertificateEntry(Util.generarAlias(item), certificate);
					aliases.add(Util.generarAlias(item));
				}		
				try (FileOutputStream fout = new FileOutputStream(path)) {
					ks.store(fout, "KEYSTORE_PASSWORD".toCharArray());
				}
			}else{
				ks.load(null, null);
				for (byte[] item : caCertificates) {
					InputStream inputCertificate= new ByteArrayInputStream(item);
					CertificateFactory factory = CertificateFactory.getInstance("X.509");
					java.security.cert.Certificate certificate = factory.generateCertificate(inputCertificate);
					String alias = Util.generarAlias(item);
					ks.setCertificateEntry(alias, certificate);
					aliases.add(alias);
				}
				try (FileOutputStream fout = new FileOutputStream(path)) {
					ks.store(fout, "KEYSTORE_PASSWORD".toCharArray());
				}
			}
			return aliases;
		}catch (Exception e){
			// Only the message of the original exception is kept.
			throw new Exception (e.getMessage());
		}
	}
	
	/**
	 * Funcion que se encarga de tomar el keystore y poder eliminar el alias ingresado
	 * Tomando como alias el DN del certificado x509 ingresado.
	 * @param path String con la ruta donde se almacenara el keystore en disco. 
	 * @param alias String con el alias a eliminar del KeyStore en disco
	 * @throws Exception Excepcion cuando ocurre algun error al momento de cargar los keystore.
	 */
	public static void removeCertificate (String path, String alias) throws Exception{
		File f = new File(path);
		// A missing keystore file is reported as an error, not ignored.
		if(f.exists()){
			KeyStore ks = KeyStore.getInstance("JKS");
			try (FileInputStream fin = new FileInputStream(f)) {
				ks.load(fin, "KEYSTORE_PASSWORD".toCharArray());
			}
			ks.deleteEntry(alias);
			try (FileOutputStream fout = new FileOutputStream(path)) {
				ks.store(fout, "KEYSTORE_PASSWORD".toCharArray());
			}
		}else{
			throw new Exception ("El alias ingresado no existe o no se pudo eliminar");
		}			
	}
	
	/**
	 * Funcion que se encarga de crear un keystore solamente cuando no existe y plasma la ruta como parametro
	 * @param path String con la ruta donde se almacenara el keystore en disco. 
	 * @throws Exception Excepcion cuando ocurre algun error al momento de cargar los keystore.
	 */
	public static void configureKeyStore (String path) throws Exception{
		// Creates an empty keystore only when no file exists at the path. An existing file is an
		// error, reported with a prefixed message.
		try{
			File f = new File(path);
			KeyStore ks = KeyStore.getInstance("JKS");
			if(f.exists()){
		        throw new Exception ("No puede crear un KeyStore en esta ruta.");
			}else{
				ks.load(null, null);
				try (FileOutputStream fout = new FileOutputStream(path)) {
					ks.store(fout, "KEYSTORE_PASSWORD".toCharArray());
				}
			}
		}catch (Exception e){
			throw new Exception ("Ha ocurrido la siguiente excepci\u00c3\u00af\u00c2\u00bf\u00c2\u00bdn: " + e.getMessage());
		}
	}
	
	/**
	 * Funcion que configura la ruta en duro para el keystore.
	 * @param path String con la ruta donde se almacenara el keystore en disco. 
	 */
	public static void setKeyStorePath (String path){
		// Like configureKeyStore(String), but an existing file is left untouched and errors are
		// only printed, never thrown.
		try{
			File f = new File(path);
			KeyStore ks = KeyStore.getInstance("JKS");
			if(!f.exists()){
				ks.load(null, null);
				try (FileOutputStream fout = new FileOutputStream(path)) {
					ks.store(fout, "KEYSTORE_PASSWORD".toCharArray());
				}
			}
		}catch (Exception e){
			System.out.println("Ha ocurrido la siguiente excepci\u00c3\u00af\u00c2\u00bf\u00c2\u00bdn." + e.getMessage());
		}
	}
	
	/**
	 * Funcion que devuelve los firmantes del documento
	 * 
	 * @return Firmantes del documento
	 */
	public LinkedHashMap<String, Certificate> getSigners() {
		// Runs extractSigners again on every call and ignores its result.
		this.extractSigners();
		return signers;
	}

	/**
	 * Especificacion del proceso generico y especifico de verificacion de firmas
	 */
	public final ProcessResponseVerify verifyDocument(boolean verifyCertificates) {
		// Stages run in order: extract signers, check integrity, then optionally check
		// certificates. Each failing stage appends its messages.
		ProcessResponseVerify processResponseVerify = new ProcessResponseVerify();
		ProcessResponse processResponse = new ProcessResponse();
		processResponse.setMessageResponse(new ArrayList<MessageResponse>());
		processResponseVerify.setExito(true);

		processResponse = this.extractSigners();
		if (processResponse.isExito() == false) {
			processResponseVerify.setExito(processResponse.isExito());
			processResponseVerify
					.setMessageResponse(new ArrayList<MessageResponse>());
			processResponseVerify.getMessageResponse().addAll(
					processResponse.getMessageResponse());
			// XML verification stops after a failed extraction. Other formats still run the
			// integrity check.
			if (this.isXML) {
				return processResponseVerify;
			}
		}

		processResponse = verifyIntegrity();
		if (processResponse.isExito() == false) {
			processResponseVerify.setExito(processResponse.isExito());
			if (processResponseVerify.getMessageResponse() == null) {
				processResponseVerify
						.setMessageResponse(new ArrayList<MessageResponse>());
			}
			processResponseVerify.getMessageResponse().addAll(
					processResponse.getMessageResponse());
		}

		// Certificate checks never run for XML verifiers, even when requested.
		if (verifyCertificates == true && this.isXML == false) {
			processResponse = verifySigners();

			if (processResponse.isExito() == false) {
				processResponseVerify.setExito(processResponse.isExito());
				if (processResponseVerify.getMessageResponse() == null) {
					processResponseVerify
							.setMessageResponse(new ArrayList<MessageResponse>());
				}
				processResponseVerify.getMessageResponse().addAll(
						processResponse.getMessageResponse());
			}
		}

		// Signers, clear document and file name are filled in only when every stage succeeded.
		if (processResponseVerify.isExito() == true) {

			// getSigners runs extraction once more.
			LinkedHashMap<String, Certificate> signerCertificates = this
					.getSigners();

			for (String key : signerCertificates.keySet()) {
				Hashtable<String, String> signerDN = signerCertificates.get(key)
						.getSignerInfo().getSignerDN();
				String aux = "";
				for (String s : signerDN.keySet()) {
					// Each signer becomes e.g. "CN=Test,C=CO," with a trailing comma. Hashtable
					// order is undefined, so element order may differ between runs.
					aux += s + "=" + signerDN.get(s) + ",";
				}

				processResponseVerify.getFirmantes().add(aux);
			}
			processResponseVerify.setDocumentClear(this.getClearDocument());
			processResponseVerify.setOriginalFileName(this.getOriginalFileName());

		}

		return processResponseVerify;
	}

	/**
	 * Da el documento contenido en la firma electronica
	 * @return documento contenido en la firma electronica
	 */
	protected byte[] getClearDocument() {
		// Returns null by default. Subclasses that hold the signed content return it.
		return null;
	}

	
	public String getOriginalFileName() {
		// Returns null by default. Subclasses that know the original name return it.
		return null;
	}

	
	public boolean isTimeStampedXML() {
		return this.isTimestampedXML;
	}
	
	
	
}
