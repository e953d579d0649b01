package co.com.garribex.verify.signatures.formats.pkcs7;

import co.com.garribex.verify.signatures.formats.pkcs7.exceptions.VerifyPKCS7Exception;
import co.com.garribex.verify.signatures.model.Certificate;
import co.com.garribex.verify.signatures.model.DistinguishedName;
import co.com.garribex.verify.signatures.model.SignerInfo;
import co.com.garribex.verify.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;

/**
 * Clase que operacionaliza un objeto firmado con CMS
 * Tiene operaciones que engloban :
 * <br>Extraccion de firmantes
 * <br>Extrae los nombres originales de los archivos en las firmas hash
 * <br>Extrae los sellos de tiempo
 * <br>Recupera el texto de las firmas que no son de contenido
 */
public class PKCS7SignedObject {
	private CMSSignedData cmsSignedData;
	private byte[] clearText;
	/**
	 * Keyed the same way as the signersList the constructor fills, so verifyIntegrity can pair
	 * each certificate with its SignerInformation. The key is the signing time text for
	 * encapsulated data and the subject DN for detached data.
	 */
	private LinkedHashMap<String, SignerInformation> signers = new LinkedHashMap<String, SignerInformation>();
	private byte[] cmsSignedDataByteArray;

	private boolean detached;

	/**
	 * Holds the signature bytes of the last signer processed; each signer overwrites it.
	 */
	private byte[] signedHash;

	/**
	 * 
	 * @param cmsSignedDataByteArray bytes del CMS firmado
	 * @param signersList colección de certificados de los firmantes
	 * @throws CMSException exception.
	 * @throws IOException Exception 
	 * @throws NoSuchAlgorithmException cuando el algoritmo de firma no es válido
	 * @throws NoSuchProviderException cuando el proveedor no es válido 
	 * @throws CertStoreException cuando los certificados no son válidos
	 * @throws Exception excepción general
	 */
	public PKCS7SignedObject(byte[] cmsSignedDataByteArray,
			LinkedHashMap<String, Certificate> signersList) throws CMSException,
			IOException, NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, Exception {

		// This constructor is for data with encapsulated content, which is copied into clearText.
		// Each signer is keyed by its signing time text, so two signers with the same time to the
		// second replace each other. A missing or non-UTCTime signing-time attribute, or no
		// matching certificate, throws out of the constructor.
		this.cmsSignedDataByteArray = cmsSignedDataByteArray;
		detached = false;

		SignerInformation signer = null;

		// The certificate converter below asks for "BC"; adding the provider again is ignored.
		Security.addProvider(new BouncyCastleProvider());

		cmsSignedData = new CMSSignedData(this.cmsSignedDataByteArray);
		CMSProcessable cmsProcessable = cmsSignedData.getSignedContent();
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		cmsProcessable.write(byteArrayOS);
		clearText = byteArrayOS.toByteArray();
				
		Store certStore = cmsSignedData.getCertificates();
		SignerInformationStore signers = cmsSignedData.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator it = c.iterator();
		while (it.hasNext()) {
			signer = (SignerInformation) it.next();
			// Takes the first certificate in the embedded store that matches the signer ID.
			Collection certCollection = certStore.getMatches(signer.getSID());
			Iterator certIt = certCollection.iterator();
			X509CertificateHolder currentCert = (X509CertificateHolder) certIt
					.next();
			Certificate auxCert = new Certificate(
					new JcaX509CertificateConverter().setProvider("BC")
							.getCertificate(currentCert));

			// A timestamp is optional; without one the certificate stays unstamped.
			TimeStampToken tsToken = readTimestampToken(signer);
			if (tsToken != null) {
				if (tsToken.getTimeStampInfo().getGenTime() != null) {
					auxCert.setTimeStamp(tsToken.getTimeStampInfo()
							.getGenTime());
					auxCert.setTimeStamped(true);
				}
			}

			AttributeTable attr = signer.getSignedAttributes();
			Attribute signingtime = attr.get(CMSAttributes.signingTime);
			DERUTCTime dertime = (DERUTCTime) signingtime.getAttrValues()
					.getObjectAt(0);
			Date signDate = Util.utcToDate(dertime);

			this.signers.put(signDate.toString(), signer);

			auxCert.setSignerInfo(new SignerInfo(auxCert.getSubjectDN(),
					auxCert.getIssuerDN(), signDate));
			signersList.put(signDate.toString(), auxCert);
		}
	}

	/**
	 * Constructor de la clase
	 * @param cmsSignedDataByteArray bytes del CMS con la firma.
	 * @param clearText bytes del documento firmado
	 * @param signersList colección de participantes en la firma.
	 * @throws CMSException exception
	 * @throws NoSuchAlgorithmException cuando el algoritmo de firma no es válido
	 * @throws NoSuchProviderException cuando el proveedor no es válido 
	 * @throws CertStoreException cuando los certificados en el store no son válidos
	 */
	public PKCS7SignedObject(byte[] cmsSignedDataByteArray, byte[] clearText,
			LinkedHashMap<String, Certificate> signersList)
			throws CMSException, NoSuchAlgorithmException,
			NoSuchProviderException, CertStoreException {

		// This constructor is for detached signatures, where the caller supplies the content. Each
		// signer is keyed by subject DN, so when two signers share a subject only the last one is
		// kept.
		this.cmsSignedDataByteArray = cmsSignedDataByteArray;
		this.clearText = clearText;

		detached = true;

		SignerInformation signer = null;

		Security.addProvider(new BouncyCastleProvider());

		CMSProcessableByteArray process = new CMSProcessableByteArray(
				this.clearText);

		cmsSignedData = new CMSSignedData(process,
				this.cmsSignedDataByteArray);
		CertStore certStore = cmsSignedData.getCertificatesAndCRLs("Collection",
				"BC");
		SignerInformationStore signers = cmsSignedData.getSignerInfos();
		Collection<SignerInformation> c = signers.getSigners();
		Iterator<SignerInformation> it = c.iterator();

		while (it.hasNext()) {
			signer = it.next();

			X509CertSelector selector = new X509CertSelector();
			// The certificate is chosen by serial number alone, and the first match is used.
			selector.setSerialNumber(signer.getSID().getSerialNumber());
			Collection<X509Certificate> certCollection = (Collection<X509Certificate>) certStore
					.getCertificates(selector);
			Iterator<X509Certificate> certIt = certCollection.iterator();
			X509Certificate currentCert = certIt.next();

			Certificate auxCert = new Certificate(currentCert);
		
			AttributeTable attr = signer.getSignedAttributes();
			Attribute signingtime = attr.get(CMSAttributes.signingTime);
			DERUTCTime dertime = (DERUTCTime) signingtime.getAttrValues()
					.getObjectAt(0);
			Date signDate = Util.utcToDate(dertime);
			this.signers.put(auxCert.getSubjectDN(), signer);

			auxCert.setSignerInfo(new SignerInfo(auxCert.getSubjectDN(),
					auxCert.getIssuerDN(), signDate));
			signersList.put(auxCert.getSubjectDN(), auxCert);

		}
	}

	/**
	 * 
	 * @return String con originalFileName del o los documentos firmados. 
	 * @throws Exception excepcion
	 */
	public String getOriginalFileName() throws Exception {
		// Reads the original file name attribute of the first signer only. It returns
		// "default.dat" when the attribute is missing. With no signers, next() throws
		// NoSuchElementException, which propagates.
		try {

			Collection signers = cmsSignedData.getSignerInfos().getSigners();
			Iterator iteradorSigners = signers.iterator();

			SignerInformation signerInfo = (SignerInformation) iteradorSigners
					.next();

			AttributeTable attr = signerInfo.getSignedAttributes();
			DERObjectIdentifier originalFileNameOID = new DERObjectIdentifier(
					"1.3.6.1.4.1.311.88.2.1");
			Attribute originalFileNameAttribute = attr.get(originalFileNameOID);

			String fileOriginalFileName = new String(originalFileNameAttribute
					.getAttrValues().toASN1Primitive().getEncoded(),
					"UTF-16LE");
			// The encoding starts with the set header and the inner value's header. With one-byte
			// lengths these are four bytes, which decode as the two characters dropped here.
			return fileOriginalFileName.substring(2);
		} catch (NullPointerException e) {
			return "default.dat";
		} catch (UnsupportedEncodingException e) {
			String message = "Encoding no soportado por el sistema";
			throw new Exception(message, e);
		}
	}

	/**
	 * Metodo para recuperar el texto en la firma no adjunta
	 * @return bytes con el documento ya autenticado.
	 */
	public byte[] getClearText() {
		return clearText;
	}

	public CMSSignedData getCmsSignedData() {
		return cmsSignedData;
	}

	/**
	 * Metodo para verificar la integridad y recuperar los correspondientes signers en cada firma	 
	 * 
	 * @param signersList HashMap con la lista de signers positivos
	 * @return Array con firmas que no pudieron ser comprobados
	 * @throws VerifyPKCS7Exception excepcion
	 */
	public Vector<Certificate> verifyIntegrity(
			LinkedHashMap<String, Certificate> signersList)
			throws VerifyPKCS7Exception {
		// The keys of signersList must be those filled by this object's constructor; an unknown
		// key leaves signer null and ends in the general catch. Any exception stops the loop, so
		// the returned vector only ever holds signatures that verified false.
		Vector<Certificate> signStatusArray = new Vector<Certificate>();

		Set<String> keys = signersList.keySet();

		for (String key : keys) {
			Certificate currentCertificate = signersList.get(key);

			SignerInformation signer = signers.get(key);
			try {
				if (!signer.verify(currentCertificate.getPublicKey(), "BC")) {
					signStatusArray.add(currentCertificate);
				}

			} catch (NoSuchAlgorithmException e) {
				signStatusArray.add(currentCertificate);
				String message = "El algoritmo de firma digital del certificado no est\u00c3\u00a1 soportado";
				throw new VerifyPKCS7Exception(message, e);
			} catch (NoSuchProviderException e) {
				signStatusArray.add(currentCertificate);
				String message = "No existe un proveedor definido por defecto";
				throw new VerifyPKCS7Exception(message, e);
			} catch (CMSException e) {
				signStatusArray.add(currentCertificate);
				DistinguishedName signerDistinguishedName = new DistinguishedName(
						currentCertificate.getSubjectDN());
				String signerName = signerDistinguishedName.getElement("CN");
				String message = "Error en la integridad de La firma digital del certificado "
						+ signerName;
				throw new VerifyPKCS7Exception(message, e);
			} catch (Exception e) {
				signStatusArray.add(currentCertificate);
				DistinguishedName signerDistinguishedName = new DistinguishedName(
						currentCertificate.getSubjectDN());
				String signerName = signerDistinguishedName.getElement("CN");
				String message = "Problema al evaluar la integridad de la firma "
						+ signerName + " : ";
				throw new VerifyPKCS7Exception(
						message.concat(e.getMessage()));
			}
		}
		return signStatusArray;
	}

	/**
	 * Metodo para leer la firma de tiempo en el documento
	 * 
	 * @param signer signerInformation con la informacion de las firma
	 * @return TimeStampToken que represetnta la la firma del TSA.
	 */
	private TimeStampToken readTimestampToken(SignerInformation signer) {
		// Any failure, including absent unsigned attributes, no timestamp attribute, or a token
		// not issued for this signature value (signedHash) or not signed by its own certificate,
		// yields null. signedHash is recorded before those checks.
		try {

			TimeStampToken tto = null;

			AttributeTable attrs = signer.getUnsignedAttributes();

			signedHash = signer.getSignature();

			Attribute att = attrs
					.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

			ASN1Encodable dob = att.getAttrValues().getObjectAt(0);

			CMSSignedData signedData = new CMSSignedData(dob.toASN1Primitive()
					.getEncoded());
			tto = new TimeStampToken(signedData);

			MessageDigest digest = MessageDigest.getInstance(tto.getTimeStampInfo()
					.getMessageImprintAlgOID().getId(), "BC");
			if (!Arrays.equals(digest.digest(signedHash), tto.getTimeStampInfo()
					.getMessageImprintDigest())) {
				return null;
			}
			tto.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
					.build((X509CertificateHolder) tto.getCertificates()
							.getMatches(tto.getSID()).iterator().next()));

			return tto;

		} catch (Exception e) {
			return null;
		}
	}
}
