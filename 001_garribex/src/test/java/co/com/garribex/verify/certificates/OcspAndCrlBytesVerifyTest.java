package co.com.garribex.verify.certificates;

import static org.junit.Assert.*;

import co.com.garribex.testutil.TestPki;
import co.com.garribex.testutil.TestPki.Entity;
import co.com.garribex.verify.certificates.crl.CRLManager;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OCSP against a loopback responder, CRLs from a byte list (the only CRL source of this JVM) and a
 * CRL downloaded from the distribution point.
 */
public class OcspAndCrlBytesVerifyTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static HttpServer server;
	static String url;
	static Entity root, other, good, revoked, otherRevoked;
	static byte[] crl;
	static List<BigInteger> revokedSerials;
	static String keyStore;

	@BeforeClass
	public static void pki() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", OcspAndCrlBytesVerifyTest::serve);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		root = TestPki.root("Root Bytes");
		other = TestPki.root("Root Ocsp");
		Date from = new Date(System.currentTimeMillis() - TestPki.DAY), to = new Date(from.getTime() + 9 * TestPki.DAY);
		good = TestPki.user("Good", root, KeyUsage.digitalSignature, null, url + "/root.crl", url + "/ocsp", from, to);
		revoked = TestPki.user("Revoked", root, KeyUsage.digitalSignature, null, url + "/root.crl", null, from, to);
		otherRevoked = TestPki.user("Other", other, KeyUsage.digitalSignature, null, null, url + "/ocsp", from, to);
		revokedSerials = Arrays.asList(revoked.cert.getSerialNumber(), otherRevoked.cert.getSerialNumber());
		crl = TestPki.crl(root, revoked.cert).getEncoded();
		keyStore = TestPki.keyStore(tmp.getRoot(), root.cert, other.cert).getPath();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Serves the CRL of root for paths ending in .crl, else answers OCSP requests. */
	static void serve(HttpExchange exchange) throws IOException {
		byte[] body = crl;
		try {
			if (!exchange.getRequestURI().getPath().endsWith(".crl")) {
				BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
						new RespID(X500Name.getInstance(root.cert.getSubjectX500Principal().getEncoded())));
				for (Req req : new OCSPReq(exchange.getRequestBody().readAllBytes()).getRequestList())
					builder.addResponse(req.getCertID(), revokedSerials.contains(req.getCertID().getSerialNumber())
							? new RevokedStatus(new Date(System.currentTimeMillis() - 3600000), 1) : CertificateStatus.GOOD);
				body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
						new JcaContentSignerBuilder("SHA256withRSA").build(root.key()), null, new Date())).getEncoded();
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static int verify(Entity entity, String type, String ocspServer) throws Exception {
		RevocationVerify rv = new RevocationVerify();
		rv.setVerifyType(type);
		rv.setOscpServer(ocspServer);
		rv.setCrlAccess(CRLManager.CRL_DOWNLOAD_TYPE_LOCAL);
		rv.setCrlBytes(Arrays.asList(crl));
		rv.setKeyStorePath(keyStore);
		rv.setCalendar(Calendar.getInstance());
		try {
			VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileX509,
					new CertificateParameters(entity.cert, rv)).verify();
			return 0;
		} catch (VerifyCertificateException e) {
			return e.getCodigo();
		}
	}

	@Test
	public void ocspOnly() throws Exception {
		assertEquals(0, verify(good, "OCSP_ONLY", null));
		assertEquals(7, verify(revoked, "OCSP_ONLY", url + "/ocsp"));
	}

	@Test
	public void crlOnlyFromBytes() throws Exception {
		assertEquals(0, verify(good, "CRL_ONLY", null));
		assertEquals(7, verify(revoked, "CRL_ONLY", null));
	}

	/** revoked names no OCSP responder: the CRL answers. */
	@Test
	public void ocspCrlFallsBackToCrl() throws Exception {
		assertEquals(0, verify(good, "OCSP_CRL", null));
		assertEquals(7, verify(revoked, "OCSP_CRL", null));
	}

	/** No CRL of the other root is loaded: the OCSP responder answers. */
	@Test
	public void crlOcspFallsBackToOcsp() throws Exception {
		assertEquals(0, verify(good, "CRL_OCSP", null));
		assertEquals(7, verify(otherRevoked, "CRL_OCSP", null));
	}

	@Test
	public void remoteCrl() throws Exception {
		CRLManager manager = new CRLManager(good.chain(), CRLManager.CRL_DOWNLOAD_TYPE_REMOTE, null, "Good");
		manager.loadCRL();
		assertNotNull(manager.getDateQuery());
		List<X509Certificate> cas = Arrays.asList(good.chain());
		manager.CrlVerify("Good", good.cert, cas, Calendar.getInstance());
		VerifyCertificateException e = assertThrows(VerifyCertificateException.class,
				() -> manager.CrlVerify("Good", revoked.cert, cas, Calendar.getInstance()));
		assertEquals(7, e.getCodigo());
	}
}
