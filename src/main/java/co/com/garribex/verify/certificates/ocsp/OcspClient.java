/*
 * Asks an OCSP responder over HTTP for the revocation status of one certificate and turns the
 * answer into an OcspResponse. The certificate, its issuer and the server URL are fixed at
 * construction, and the second constructor adds an HTTP proxy with optional Basic credentials.
 * ocspRequest builds a single-entry request and posts it. It then checks both the HTTP code and
 * the OCSP response status and picks the entry whose certificate ID matches the one it sent. Every
 * failure leaves the method as an OcspException.
 */
package co.com.garribex.verify.certificates.ocsp;

import co.com.garribex.verify.certificates.ocsp.exceptions.OcspException;
import co.com.garribex.verify.certificates.ocsp.model.OcspResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Cliente OCSP: consulta por HTTP (directamente o a traves de un proxy) el estado de un
 * certificado emitido por issuer.
 */
public class OcspClient {

	private final X509Certificate cert;
	private final X509Certificate issuer;
	private final String server;
	private String proxy;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;

	public OcspClient(X509Certificate cert, X509Certificate issuer, String server) {
		this.cert = cert;
		this.issuer = issuer;
		this.server = server;
	}

	public OcspClient(X509Certificate cert, X509Certificate issuer, String server, String proxy,
			int proxyPort, String proxyUser, String proxyPassword) {
		this(cert, issuer, server);
		this.proxy = proxy;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Envia la solicitud OCSP y lee el estado del certificado.
	 * @return respuesta con el estado del certificado
	 * @throws OcspException si la consulta no se puede hacer o el servidor no responde con exito
	 */
	public OcspResponse ocspRequest() throws OcspException {
		byte[] answer;
		try {
			// The ID combines SHA-1 digests of the issuer's name and key with the certificate's
			// serial number. The same object is compared later against each returned entry.
			CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build()
					.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
			OCSPReqBuilder builder = new OCSPReqBuilder();
			builder.addRequest(id);
			byte[] request = builder.build().getEncoded();

			HttpURLConnection connection;
			// A proxy is used only when its host is non-null and non-empty, and proxyPort is then
			// taken as given.
			if (proxy != null && !proxy.isEmpty()) {
				connection = (HttpURLConnection) new URL(server).openConnection(
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, proxyPort)));
				if (proxyUser != null && !proxyUser.isEmpty()) {
					// The credentials are user:password, with a null password sent as empty, UTF-8
					// and Base64 encoded. For example, user "u" with no password gives "Basic
					// dTo=".
					String credentials = proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword);
					connection.setRequestProperty("Proxy-Authorization", "Basic "
							+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
				}
			} else {
				connection = (HttpURLConnection) new URL(server).openConnection();
			}
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/ocsp-request");
			connection.setRequestProperty("Accept", "application/ocsp-response");
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			// Any status other than 200 is rejected before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OcspException("El servidor OCSP " + server + " respondio HTTP "
						+ connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The body is copied in 4096-byte chunks until read reports no more data.
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			answer = bytes.toByteArray();

			OCSPResp ocspResp = new OCSPResp(answer);
			// A parsed response whose status is not SUCCESSFUL carries no certificate entries, so
			// it is rejected with its numeric status.
			if (ocspResp.getStatus() != OCSPResp.SUCCESSFUL) {
				throw new OcspException("El servidor OCSP " + server + " respondio con estado "
						+ ocspResp.getStatus());
			}
			BasicOCSPResp basic = (BasicOCSPResp) ocspResp.getResponseObject();
			for (SingleResp single : basic.getResponses()) {
				// Entries for other certificate IDs are skipped, and only the first matching entry
				// is used.
				if (!single.getCertID().equals(id)) {
					continue;
				}
				OcspResponse response = new OcspResponse();
				// A status that is neither revoked nor unknown leaves both flags false, which
				// OcspResponse treats as valid. BouncyCastle returns null for a good status.
				Object status = single.getCertStatus();
				if (status instanceof RevokedStatus) {
					response.setRevoke(true);
					response.setRevokeDate(((RevokedStatus) status).getRevocationTime());
				} else if (status instanceof UnknownStatus) {
					response.setUnknown(true);
					response.setMessage("Estado desconocido para el certificado "
							+ cert.getSubjectX500Principal());
				}
				return response;
			}
			// Reached when no returned entry matches the requested ID.
			throw new OcspException("La respuesta OCSP no incluye el certificado consultado");
		} catch (OcspException e) {
			// OcspExceptions raised above pass through unchanged. Any other exception, such as an
			// I/O or parsing error, is wrapped with the server URL and its message.
			throw e;
		} catch (Exception e) {
			throw new OcspException("Error en la consulta OCSP a " + server + ": " + e.getMessage(), e);
		}
	}
}
