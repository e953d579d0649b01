package co.com.garribex.verify.certificates.ocsp.utils;

import co.com.garribex.verify.certificates.ocsp.exceptions.OcspException;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Utilidades OCSP.
 */
public class OcspUtils {

	/**
	 * Lee la direccion del servidor OCSP de la extension Authority Information Access.
	 * @param cert certificado a consultar
	 * @return URL del servidor OCSP
	 * @throws OcspException si el certificado no la tiene
	 */
	public static String getOcspUrl(X509Certificate cert) throws OcspException {
		byte[] value = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (value == null) {
			throw new OcspException("El certificado no tiene la extension Authority Information Access");
		}
		try {
			AuthorityInformationAccess aia = AuthorityInformationAccess
					.getInstance(ASN1OctetString.getInstance(value).getOctets());
			for (AccessDescription description : aia.getAccessDescriptions()) {
				if (description.getAccessMethod().equals(AccessDescription.id_ad_ocsp)
						&& description.getAccessLocation().getTagNo() == GeneralName.uniformResourceIdentifier) {
					return DERIA5String.getInstance(description.getAccessLocation().getName()).getString();
				}
			}
		} catch (Exception e) {
			throw new OcspException("No se pudo leer la extension Authority Information Access", e);
		}
		throw new OcspException("El certificado no indica un servidor OCSP");
	}
}
