/*
 * Builds a root, CA and user test PKI and writes the user's PKCS#12 both to a temporary file and
 * to a byte array. It then checks that each of the factory's four certificate sources returns the
 * user's certificate from verify(): a file path, raw bytes, a loaded KeyStore, and an
 * issuer-and-serial filter over that KeyStore. One RevocationVerify is shared by every source. It
 * checks CRLs from a local directory holding the root and CA lists, against a keystore of those
 * two certificates.
 */
package co.com.garribex.verify.certificates;

import static org.junit.Assert.assertEquals;

import co.com.garribex.testutil.TestPki;
import co.com.garribex.testutil.TestPki.Entity;
import co.com.garribex.verify.certificates.revocation.RevocationVerify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Calendar;

import org.junit.Test;

public class VerifyCertificatesFactoryTest {

	@Test
	public void fourSourcesGiveTheCertificateAndVerifyIt() throws Exception {
		Entity root = TestPki.root("Raiz"), ca = TestPki.ca("CA", root), user = TestPki.user("Usuario", ca);
		File dir = new File("target");
		RevocationVerify rv = new RevocationVerify();
		rv.setVerifyType("CRL_ONLY");
		rv.setCrlAccess("localCRL");
		rv.setCalendar(Calendar.getInstance()); // sin fecha, la consulta de la CRL falla (NullPointerException)
		rv.setKeyStorePath(TestPki.keyStore(dir, root.cert, ca.cert).getPath());
		rv.setCrlPathDirectory(TestPki.crlDir(dir, TestPki.crl(root), TestPki.crl(ca)).getPath());
		KeyStore p12 = TestPki.pkcs12(user, "clave");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p12.store(bytes, "clave".toCharArray());
		// The temporary file goes under "target" so the path source reads the same bytes that the
		// byte source receives.
		File file = File.createTempFile("user", ".p12", dir);
		Files.write(file.toPath(), bytes.toByteArray());

		CertificateParameters fromPath = new CertificateParameters(), fromBytes = new CertificateParameters(),
				fromKeyStore = new CertificateParameters();
		fromPath.setPathCertificatePKCS12(file.getPath());
		fromPath.setPasswordCertificatePKCS12("clave");
		fromBytes.setBytesCertificatePKCS12(bytes.toByteArray());
		fromBytes.setPasswordCertificatePKCS12("clave");
		fromKeyStore.setKeystoreCertificatePKCS12(p12);
		// The filter source is built from the issuer DN and the serial as a decimal string, and it
		// still needs the KeyStore set below so it has something to search.
		CertificateParameters fromFilters = new CertificateParameters(
				user.cert.getIssuerX500Principal().getName(), user.cert.getSerialNumber().toString(), rv);
		fromFilters.setKeystoreCertificatePKCS12(p12);
		String[] types = { VerifyCertificatesFactory.certificateFromFilePath, VerifyCertificatesFactory.certificateFromFileBytes,
				VerifyCertificatesFactory.certificateFromFileKeyStore, VerifyCertificatesFactory.certificateFromSignatureParameters };
		CertificateParameters[] params = { fromPath, fromBytes, fromKeyStore, fromFilters };
		// types[i] is paired with params[i], and the type name is the assertion message, so a
		// failure names the source that broke.
		for (int i = 0; i < types.length; i++) {
			// Every source gets the same rv, so each certificate is checked against the same
			// keystore and CRL directory.
			params[i].setRevocationVerify(rv);
			assertEquals(types[i], user.cert, VerifyCertificatesFactory.getVerifier(types[i], params[i]).verify());
		}
	}
}
