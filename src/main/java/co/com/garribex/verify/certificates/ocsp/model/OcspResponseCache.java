package co.com.garribex.verify.certificates.ocsp.model;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

/**
 * Respuestas OCSP ya consultadas por certificado y fecha de la ultima consulta de cada uno.
 */
public class OcspResponseCache {

	private HashMap<X509Certificate, OcspResponse> ocspCache = new HashMap<X509Certificate, OcspResponse>();
	private HashMap<X509Certificate, Date> dateQuery = new HashMap<X509Certificate, Date>();

	public HashMap<X509Certificate, OcspResponse> getOcspCache() {
		return ocspCache;
	}

	public Date getDateQuery(X509Certificate cert) {
		return dateQuery.get(cert);
	}

	public void setDateQuery(X509Certificate cert, Date dateQuery) {
		this.dateQuery.put(cert, dateQuery);
	}
}
