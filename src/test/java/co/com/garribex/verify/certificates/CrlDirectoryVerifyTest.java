/*
 * Runs certificates through the X509 verifier with CRLs taken only from a local directory. Setup
 * puts one root in a temporary JKS store and writes a CRL of that root revoking one of its two
 * users. The verify helper returns 0 when verification completes and the exception's code
 * otherwise, so each test compares codes.
 */
package co.com.garribex.verify.certificates;

import static org.junit.Assert.*;

import co.com.garribex.testutil.TestPki;
import co.com.garribex.testutil.TestPki.Entity;
import co.com.garribex.verify.certificates.crl.CRLManager;
import co.com.garribex.verify.certificates.exception.VerifyCertificateException;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Certificates checked against a CRL directory (the only CRL source of this JVM). */
public class CrlDirectoryVerifyTest {

	/**
	 * A class rule keeps the folder for the whole class, so the static store and CRL directory
	 * built once in pki serve every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static Entity root, good, revoked;
	static File keyStore, crlDir;

	@BeforeClass
	public static void pki() throws Exception {
		root = TestPki.root("Root Dir");
		good = TestPki.user("Good", root);
		revoked = TestPki.user("Revoked", root);
		keyStore = TestPki.keyStore(tmp.getRoot(), root.cert);
		crlDir = TestPki.crlDir(tmp.getRoot(), TestPki.crl(root, revoked.cert));
	}

	static int verify(X509Certificate cert, String type, File ks) throws Exception {
		RevocationVerify rv = new RevocationVerify();
		rv.setVerifyType(type);
		// Local access plus a directory path makes the verifier read its CRLs from the files in
		// crlDir.
		rv.setCrlAccess(CRLManager.CRL_DOWNLOAD_TYPE_LOCAL);
		rv.setCrlPathDirectory(crlDir.getPath());
		rv.setKeyStorePath(ks.getPath());
		rv.setCalendar(Calendar.getInstance());
		try {
			VerifyCertificatesFactory.getVerifier(VerifyCertificatesFactory.certificateFromFileX509,
					new CertificateParameters(cert, rv)).verify();
			return 0;
		} catch (VerifyCertificateException e) {
			return e.getCodigo();
		}
	}

	@Test
	public void crlOnlyFromDirectory() throws Exception {
		assertEquals(0, verify(good.cert, "CRL_ONLY", keyStore));
		// The revoked user is reported with code 7, while the good one passes.
		assertEquals(7, verify(revoked.cert, "CRL_ONLY", keyStore));
	}

	@Test
	public void errorCodes() throws Exception {
		// CRL_FIRST with only a CRL directory and no OCSP settings yields 24, even for the good
		// certificate.
		assertEquals(24, verify(good.cert, "CRL_FIRST", keyStore));
		Entity noSigning = TestPki.user("NoSig", root, KeyUsage.nonRepudiation, null, null, null,
				new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + TestPki.DAY));
		// Key usage without digitalSignature and no key usage extension at all both yield 23.
		assertEquals(23, verify(noSigning.cert, "CRL_ONLY", keyStore));
		Entity noKeyUsage = TestPki.user("NoKeyUsage", root, 0, null, null, null,
				new Date(System.currentTimeMillis() - TestPki.DAY), new Date(System.currentTimeMillis() + TestPki.DAY));
		assertEquals(23, verify(noKeyUsage.cert, "CRL_ONLY", keyStore));
		File otherRoot = TestPki.keyStore(tmp.getRoot(), TestPki.root("Other").cert);
		// A store holding only an unrelated root, and an already expired certificate, both yield
		// 12.
		assertEquals(12, verify(good.cert, "CRL_ONLY", otherRoot));
		Entity expired = TestPki.user("Expired", root, KeyUsage.digitalSignature, null, null, null,
				new Date(System.currentTimeMillis() - 3 * TestPki.DAY), new Date(System.currentTimeMillis() - TestPki.DAY));
		assertEquals(12, verify(expired.cert, "CRL_ONLY", keyStore));
	}

	@Test
	public void failedLocalLoadEndsLoading() throws Exception {
		// A new empty folder holds no .crl files, so loadCRL is expected to throw and must not
		// leave isLoading set.
		CRLManager manager = new CRLManager(CRLManager.CRL_DOWNLOAD_TYPE_LOCAL, tmp.newFolder().getPath());
		assertThrows(Exception.class, manager::loadCRL);
		assertFalse(manager.isLoading());
	}
}
