package co.com.garribex.verify.certificates.ocsp.model;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

/**
 * Respuestas OCSP ya consultadas por certificado y fecha de la ultima consulta.
 */
public class OcspResponseCache {

	private HashMap<X509Certificate, OcspResponse> ocspCahe = new HashMap<X509Certificate, OcspResponse>();
	private Date dateQuery;

	public HashMap<X509Certificate, OcspResponse> getOcspCahe() {
		return ocspCahe;
	}

	public Date getDateQuery() {
		return dateQuery;
	}

	public void setDateQuery(Date dateQuery) {
		this.dateQuery = dateQuery;
	}
}
