package co.com.garribex.verify.utils;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Utilidades del proyecto verify
 */
public class Util {
	
	
	
	/**
	 * Convierte fecha de tipo UTC to Date
	 * @param DERUTCTime dertime
	 * @return Date formated
	 */
	public static Date utcToDate(DERUTCTime dertime){
		
		// Positions in the adjusted time string: 0-3 year, 4-5 month, 6-7 day of month, 8-9 hour,
		// 10-11 minutes, 12-13 seconds.
		String time =  dertime.getAdjustedTime();
		int year = Integer.parseInt(time.substring(0, 4));
		// Calendar months start at zero, so a month field of "03" becomes index 2.
		int month = Integer.parseInt(time.substring(4, 6)) - 1;
		int day = Integer.parseInt(time.substring(6, 8));
		int hour = Integer.parseInt(time.substring(8, 10));
		int minutes = Integer.parseInt(time.substring(10, 12));
		int seconds = Integer.parseInt(time.substring(12, 14));
		// The fields are read in the JVM default time zone, and the millisecond field keeps the
		// value of the current time.
		Calendar sigDate = Calendar.getInstance();
		sigDate.set(year, month, day, hour, minutes, seconds);
		return sigDate.getTime();
		
	}
	
	/**
	 * Getting the binary document from a file
	 * 
	 * @param String
	 *            path2Process..
	 * @returns byte[] binaryDocument.
	 * @throws IOException
	 */
	public static byte[] getBytesFromFile(String path2Process)
			throws Exception, IOException {
		File file2process = new File(path2Process);
		try (InputStream is = new FileInputStream(file2process)) {
			long length = file2process.length();

			// A Java array is indexed by int, so a longer file cannot be held in one array.
			if (length > Integer.MAX_VALUE) {
				throw new VerifySingException("File too long. ");
			}

			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;
			// A single read may return fewer bytes than asked for, so reading repeats until the array
			// is full or the stream ends with -1.
			while (offset < bytes.length
					&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// Fewer bytes than the file length at start means the stream ended early.
			if (offset < bytes.length) {
				throw new Exception("Could not completely read file " + path2Process);
			}

			return bytes;
		}
	}
	
	/**
	 * Creating a file into a path with extension
	 * 
	 * @param String
	 *            pathSalida, String fileName, byte[] bytesFile
	 * @returns void.
	 * @throws IOException
	 */
	public static void createFileFromBytes(String pathSalida, String fileName,
			byte[] bytesFile) throws IOException {

		// The file is written at directory + "/" + name; an existing file there is overwritten.
		try (FileOutputStream fileOutputStream = new FileOutputStream(pathSalida
				+ "/" + fileName)) {
			fileOutputStream.write(bytesFile);
		}
	}
	
	/**
	 * Decode a document previously encoded. 
	 * @param byte[] bytes to decode.
	 * @returns byte[] bytes decoded
	 */
	public static byte[] base64decode(byte[] bytes2decode){
		return Base64.decode(bytes2decode);
	}
	
	/**
	 * Obtener el keystore.
	 * @param certificateBytes
	 * @param password
	 * @param instancia
	 * @return
	 * @throws Exception
	 */
	public static KeyStore getKeyStore(byte[] certificateBytes, String password, String instancia) throws Exception {
		

		KeyStore ks = null;

		try {
			// Adding a provider that is already installed has no effect, so repeated calls do not
			// register it twice.
			Security.addProvider(new BouncyCastleProvider());

			ks = KeyStore.getInstance(instancia);
			
			ByteArrayInputStream certificate = new ByteArrayInputStream(certificateBytes); 
			

			ks.load(certificate, password
					.toCharArray());
			
			
		} catch (KeyStoreException e) {
			throw new Exception("Problemas al verificar el certificado con Keystore.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new Exception("Problemas al leer el certificado.", e);
		} catch (CertificateException e) {
			throw new Exception("Problemas al leer la informaciÃ³n el certificado.", e);
		} catch (Exception e){
			// Any other failure, including a null password, ends here; a message that starts with
			// "failed to decryp" or an UnrecoverableKeyException cause (the JDK's PKCS12 integrity
			// or decryption failure) is reported as a wrong password.
			if (e.getMessage() != null && e.getMessage().startsWith("failed to decryp")
					|| e.getCause() instanceof java.security.UnrecoverableKeyException){
				throw new Exception("La contraseÃ±a del certificado es incorrecta.", e);
			}
				throw new Exception("El certificado ingresado no es valido", e);
		}
		return ks;
	}
	

	/**
	 * Generacion del alias dependiendo del Issuer y Subject del certificado
	 * 
	 * @param cert
	 * @return
	 * @throws IOException 
	 */
	public static String generarAlias(byte [] cert) throws IOException, Exception {

		String subject = "";
		String issuer = "";
		String[] subjectParts = null;
		String[] issuerParts = null;
		X509Certificate certificate = null;
		
		InputStream inputCertificate = new ByteArrayInputStream(cert);

		CertificateFactory factory = CertificateFactory
				.getInstance("X.509");

		certificate = (X509Certificate) factory
				.generateCertificate(inputCertificate);
		
		// In the DN string, parts after a comma may begin with a space, so both "CN=" and " CN="
		// are matched.
		subjectParts = certificate.getSubjectDN().toString().split(",");

		issuerParts = certificate.getIssuerDN().toString().split(",");

		for (String aux : subjectParts) {
			if (aux.startsWith("CN=") || aux.startsWith(" CN=")) {
				subject = aux;
				break;
			}
		}

		// Removes " CN=" (4 chars) or "CN=" (3 chars). A DN with no CN leaves the string empty,
		// and the substring call then throws.
		if (subject.startsWith(" ")) {
			subject = subject.substring(4);
		} else {
			subject = subject.substring(3);
		}

		for (String aux : issuerParts) {
			if (aux.startsWith("CN=") || aux.startsWith(" CN=")) {
				issuer = aux;
				break;
			}
		}

		if (issuer.startsWith(" ")) {
			issuer = issuer.substring(4);
		} else {
			issuer = issuer.substring(3);
		}

		String alias;

		// For subject "CN=Test User" and issuer "CN=Root CA" the alias is "test user (root ca)".
		// When both CNs are the same, only the subject is used.
		if (subject.equals(issuer)) {
			alias = subject.toLowerCase();
		} else {
			alias = subject.toLowerCase() + " (" + issuer.toLowerCase() + ")";
		}

		return alias;

	}
	
	/**
	 * Busca en el bundle de errores el codigo cuya descripcion coincide con el mensaje;
	 * si no hay coincidencia se usa el codigo 9999.
	 * @param mensaje
	 * @return MessageResponse
	 */
	public static MessageResponse obtenerRespuesta(String mensaje)
			throws FileNotFoundException, IOException {

		ResourceBundle recursos = ResourceBundle
				.getBundle("co.com.garribex.verify.certificates.exception.errores");

		MessageResponse messageResponse = new MessageResponse();

		Enumeration keys = recursos.getKeys();
		Object key = null;
		String descripcion = null;
		// Bundle keys come in enumeration order, so when several descriptions match, the first one
		// found decides the code.
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			descripcion = recursos.getString(key.toString());

			// Matches in either direction: the message contains the description, or the
			// description contains the message.
			if (mensaje.contains(descripcion) || descripcion.contains(mensaje)) {
				messageResponse.setCodigo(key.toString());
				messageResponse.setMensaje(mensaje);
				return messageResponse;
			}
		}

		messageResponse.setCodigo("9999");
		messageResponse.setMensaje(mensaje);

		return messageResponse;
	}
	
	/**
	 * Verifying if a certificate has been self signed
	 * @param X509Certificate cer
	 * @return boolean
	 */
	public static boolean isSelfSignedCertificate(X509Certificate cer){
		// Only issuer and subject names are compared; the signature is not checked.
		return cer.getIssuerX500Principal().equals(cer.getSubjectX500Principal());
	}
	

	
	/**
	 * Retrieves the common name from a CRL
	 * @param X509CRL crl
	 * @return String
	 */
	public static String getCNFromCRL(X509CRL crl){
		String CRLIssuerDN[]  = crl.getIssuerDN().getName().split(",");
		for(int i = 0; i < CRLIssuerDN.length; i++){
			// The value is returned with its "CN=" prefix, trimmed. An empty string means no CN
			// was found.
			if(CRLIssuerDN[i].trim().startsWith("CN=")){
				return CRLIssuerDN[i].trim();
			}
		}
		return "";
	}
	
	/**
	 * Retrieves the Subject common name from a Certificate 
	 * @param X509Certificate cert
	 * @return String
	 */
	public static String getSubjectCNFromCertificate(X509Certificate cert){
		String subjectDN[]  = cert.getSubjectDN().getName().split(",");
		for(int i = 0; i < subjectDN.length; i++){
			if(subjectDN[i].trim().startsWith("CN=")){
				return subjectDN[i].trim();
			}
		}
		return "";
	}
	
	/**
	 * Retrieves the Issuer common name from a Certificate
	 * @param X509Certificate cert
	 * @return String
	 */
	public static String getIssuerCNFromCertificate(X509Certificate cert){
		String issuerDN[]  = cert.getIssuerDN().getName().split(",");
		for(int i = 0; i < issuerDN.length; i++){
			if(issuerDN[i].trim().startsWith("CN=")){
				return issuerDN[i].trim();
			}
		}
		return "";
	}

}
