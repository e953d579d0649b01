/*
 * Starts an HTTP server on a free loopback port that serves DER CRLs and signs OCSP answers, then
 * checks certificates under each revocation mode. Setup builds two roots in one JKS store, users
 * pointing at the server for a CRL, OCSP or both, and a Mid and Leaf pair with their own CRL. The
 * verify helper hands the verifier the root's CRL as bytes and maps the outcome to 0 or the
 * exception's code, while remoteCrl has CRLManager download the CRLs named along Leaf's chain.
 */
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
import org.bouncycastle.asn1.x509.CRLReason;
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
	static Entity root, other, good, revoked, otherRevoked, ocspRevoked, mid, leaf;
	static byte[] crl, midCrl;
	static List<BigInteger> revokedSerials;
	static String keyStore;

	@BeforeClass
	public static void pki() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into url, and a backlog of
		// 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", OcspAndCrlBytesVerifyTest::serve);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		root = TestPki.root("Root Bytes");
		other = TestPki.root("Root Ocsp");
		// Every user certificate is valid from a day ago for nine days.
		Date from = new Date(System.currentTimeMillis() - TestPki.DAY), to = new Date(from.getTime() + 9 * TestPki.DAY);
		// good names both the CRL point and the responder; revoked names only the CRL point;
		// otherRevoked, under the other root, and ocspRevoked name only the responder.
		good = TestPki.user("Good", root, KeyUsage.digitalSignature, null, url + "/root.crl", url + "/ocsp", from, to);
		revoked = TestPki.user("Revoked", root, KeyUsage.digitalSignature, null, url + "/root.crl", null, from, to);
		otherRevoked = TestPki.user("Other", other, KeyUsage.digitalSignature, null, null, url + "/ocsp", from, to);
		ocspRevoked = TestPki.user("Ocsp Revoked", root, KeyUsage.digitalSignature, null, null, url + "/ocsp", from, to);
		// The responder reports these serials revoked and every other serial good, while the
		// root's CRL lists only revoked.
		revokedSerials = Arrays.asList(revoked.cert.getSerialNumber(), otherRevoked.cert.getSerialNumber(),
				ocspRevoked.cert.getSerialNumber());
		crl = TestPki.crl(root, revoked.cert).getEncoded();
		// Made with user(), so Mid has keyCertSign but cA false; it issues Leaf and has its own
		// CRL revoking Leaf.
		mid = TestPki.user("Mid", root, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, url + "/root.crl", null, from, to);
		leaf = TestPki.user("Leaf", mid, KeyUsage.digitalSignature, null, url + "/mid.crl", null, from, to);
		midCrl = TestPki.crl(mid, leaf.cert).getEncoded();
		keyStore = TestPki.keyStore(tmp.getRoot(), root.cert, other.cert).getPath();
	}

	@AfterClass
	public static void stop() {
		// Stops the server without waiting for open exchanges.
		server.stop(0);
	}

	/** Serves the CRL of root for paths ending in .crl, else answers OCSP requests. */
	static void serve(HttpExchange exchange) throws IOException {
		// A path ending in mid.crl gets Mid's CRL and any other path the root's; for OCSP requests
		// this body is replaced below.
		byte[] body = exchange.getRequestURI().getPath().endsWith("mid.crl") ? midCrl : crl;
		try {
			if (!exchange.getRequestURI().getPath().endsWith(".crl")) {
				// Every answer names root as responder and is signed with its key, even for
				// certificates issued by the other root.
				BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(
						new RespID(X500Name.getInstance(root.cert.getSubjectX500Principal().getEncoded())));
				// Statuses are chosen by serial alone, not by the issuer hashes in the CertID: a
				// listed serial gets a revocation an hour back with keyCompromise.
				for (Req req : new OCSPReq(exchange.getRequestBody().readAllBytes()).getRequestList())
					builder.addResponse(req.getCertID(), revokedSerials.contains(req.getCertID().getSerialNumber())
							? new RevokedStatus(new Date(System.currentTimeMillis() - 3600000), CRLReason.keyCompromise) : CertificateStatus.GOOD);
				// No certificates are attached to the basic response, and producedAt is the
				// current time.
				body = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
						new JcaContentSignerBuilder("SHA256withRSA").build(root.key()), null, new Date())).getEncoded();
			}
		} catch (Exception e) {
			// Wrapped because a handler may only throw IOException.
			throw new IOException(e);
		}
		// Status 200 with the body length sent as a fixed content length.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static int verify(Entity entity, String type, String ocspServer) throws Exception {
		RevocationVerify rv = new RevocationVerify();
		rv.setVerifyType(type);
		// Most calls pass null; the server's /ocsp URL is passed explicitly only in ocspOnly.
		rv.setOscpServer(ocspServer);
		rv.setCrlAccess(CRLManager.CRL_DOWNLOAD_TYPE_LOCAL);
		// Only the root's CRL is supplied, so no CRL of the other root is ever loaded.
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
		// good passes with no responder named, and revoked gets 7 when the /ocsp URL is given.
		assertEquals(7, verify(revoked, "OCSP_ONLY", url + "/ocsp"));
	}

	@Test
	public void crlOnlyFromBytes() throws Exception {
		// Both results come from the byte CRL, with no responder named.
		assertEquals(0, verify(good, "CRL_ONLY", null));
		assertEquals(7, verify(revoked, "CRL_ONLY", null));
	}

	/** revoked names no OCSP responder: the CRL answers. */
	@Test
	public void ocspCrlFallsBackToCrl() throws Exception {
		assertEquals(0, verify(good, "OCSP_CRL", null));
		assertEquals(7, verify(revoked, "OCSP_CRL", null));
		// revoked by OCSP, not listed in the CRL
		assertEquals(7, verify(ocspRevoked, "OCSP_CRL", null));
	}

	/** No CRL of the other root is loaded: the OCSP responder answers. */
	@Test
	public void crlOcspFallsBackToOcsp() throws Exception {
		assertEquals(0, verify(good, "CRL_OCSP", null));
		assertEquals(7, verify(otherRevoked, "CRL_OCSP", null));
		// revoked by the CRL, no OCSP responder named
		assertEquals(7, verify(revoked, "CRL_OCSP", null));
	}

	/** The CRLs of every certificate of the chain, each kept under its issuer's CN. */
	@Test
	public void remoteCrl() throws Exception {
		// Remote access with Leaf's three-certificate chain of Leaf, Mid and Root Bytes, so the
		// CRLs are fetched from the loopback server's distribution points.
		CRLManager manager = new CRLManager(leaf.chain(), CRLManager.CRL_DOWNLOAD_TYPE_REMOTE, null, "Leaf");
		manager.loadCRL();
		// A successful load records when the CRLs were queried.
		assertNotNull(manager.getDateQuery());
		List<X509Certificate> cas = Arrays.asList(leaf.chain());
		// good is not in root.crl and passes, while revoked is listed there and throws code 7.
		manager.CrlVerify("CN=Root Bytes", good.cert, cas, Calendar.getInstance());
		VerifyCertificateException e = assertThrows(VerifyCertificateException.class,
				() -> manager.CrlVerify("CN=Root Bytes", revoked.cert, cas, Calendar.getInstance()));
		assertEquals(7, e.getCodigo());
		// Mid is absent from the root's CRL and passes; Leaf is listed in Mid's CRL, so the next
		// check throws code 7.
		manager.verifyAgainstCRL(mid.cert, cas, Calendar.getInstance());
		e = assertThrows(VerifyCertificateException.class,
				() -> manager.verifyAgainstCRL(leaf.cert, cas, Calendar.getInstance()));
		assertEquals(7, e.getCodigo());
	}
}
