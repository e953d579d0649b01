/*
 * Exercises keystore management in VerifySign and the helpers in Util against real files in a
 * temporary folder. The keystore tests create JKS files, add certificates built by TestPki, remove
 * one, and read the result back through aliases, which reopens the file on its own. The remaining
 * tests check the PKCS12 loading errors, how error text maps to response codes, how UTCTime
 * converts to a Date, and how coded error responses are built. All tests share one folder but use
 * distinct file names.
 */
package co.com.garribex.verify.utils;

import static org.junit.Assert.*;

import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.commons.response.verify.ProcessResponseVerify;
import co.com.garribex.testutil.TestPki;
import co.com.garribex.testutil.TestPki.Entity;
import co.com.garribex.verify.signatures.VerifySign;
import co.com.garribex.verify.signatures.exceptions.VerifySingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.DERUTCTime;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreAndHelpersTest {

	/**
	 * Shared by every test in the class, so each test writes under its own file name to avoid
	 * clashing with the others.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static List<String> aliases(String path) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(path)) {
			// Assumes VerifySign writes its keystores with this password; the load throws if it
			// does not.
			ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
		}
		List<String> aliases = Collections.list(ks.aliases());
		// Sorting makes the list comparisons independent of the keystore's enumeration order.
		Collections.sort(aliases);
		return aliases;
	}

	@Test
	public void createKeyStore() throws Exception {
		String path = new File(tmp.getRoot(), "new.jks").getPath();
		VerifySign.configureKeyStore(path);
		assertEquals(0, aliases(path).size());
		// Configuring a path that already exists must fail rather than overwrite the keystore.
		Exception e = assertThrows(Exception.class, () -> VerifySign.configureKeyStore(path));
		assertTrue(e.getMessage().endsWith("No puede crear un KeyStore en esta ruta."));
		// Pointing at a missing file creates an empty keystore, as the next assertion checks.
		VerifySign.setKeyStorePath(path + "2");
		assertEquals(0, aliases(path + "2").size());
	}

	@Test
	public void addAndRemoveCertificates() throws Exception {
		Entity root = TestPki.root("Root K"), user = TestPki.user("User K", root), second = TestPki.user("Second", root);
		String path = new File(tmp.getRoot(), "cas.jks").getPath();
		// Aliases are lowercased subject names, with the issuer in parentheses when the
		// certificate is not self-signed; only the newly added aliases are returned.
		assertEquals(Arrays.asList("root k", "user k (root k)"), VerifySign.configureKeyStore(path,
				new ArrayList<byte[]>(Arrays.asList(root.cert.getEncoded(), user.cert.getEncoded()))));
		// A second call on the same file adds to it, which is why root k is still listed later.
		assertEquals(Arrays.asList("second (root k)"),
				VerifySign.configureKeyStore(path, new ArrayList<byte[]>(Arrays.asList(second.cert.getEncoded()))));
		VerifySign.setKeyStorePath(path);
		VerifySign.removeCertificate(path, "user k (root k)");
		assertEquals(Arrays.asList("root k", "second (root k)"), aliases(path));
		// A missing file gives the same message as a missing alias.
		Exception e = assertThrows(Exception.class, () -> VerifySign.removeCertificate(path + ".none", "root k"));
		assertEquals("El alias ingresado no existe o no se pudo eliminar", e.getMessage());
	}

	@Test
	public void pkcs12PasswordErrors() throws Exception {
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		TestPki.pkcs12(TestPki.root("P12"), "right").store(p12, "right".toCharArray());
		assertNotNull(Util.getKeyStore(p12.toByteArray(), "right", "PKCS12").getKey("signer", "right".toCharArray()));
		Exception e = assertThrows(Exception.class, () -> Util.getKeyStore(p12.toByteArray(), "wrong", "PKCS12"));
		assertTrue(e.getMessage(), e.getMessage().endsWith("del certificado es incorrecta."));
		// Bytes that are not PKCS12 give a different message from a wrong password.
		e = assertThrows(Exception.class, () -> Util.getKeyStore(new byte[] { 1, 2, 3 }, "right", "PKCS12"));
		assertEquals("El certificado ingresado no es valido", e.getMessage());
	}

	@Test
	public void errorCodeFromMessage() throws Exception {
		assertEquals("9", Util.obtenerRespuesta("No fue posible cargar las CRLs. detalle").getCodigo());
		// Text matching no known prefix falls back to code 9999.
		assertEquals("9999", Util.obtenerRespuesta("otro error").getCodigo());
	}

	/** Two-digit years below 50 are 20xx; the fields are read in the default time zone. */
	@Test
	public void utcToDate() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals("2049-12-31 23:59:58", format.format(Util.utcToDate(new DERUTCTime("491231235958Z"))));
		assertEquals("1950-01-01 00:00:00", format.format(Util.utcToDate(new DERUTCTime("500101000000Z"))));
	}

	@Test
	public void codedMessages() {
		ProcessResponseVerify response = ProcessResponseVerify.getBadProcessResponse("V108", new Exception("sin firmas"));
		assertFalse(response.isExito());
		MessageResponse message = response.getMessageResponse().get(0);
		assertEquals("V108", message.getCodigo());
		assertEquals("El documento no tiene firmas. sin firmas", message.getMensaje());
		assertTrue(message.getTrace().contains("sin firmas"));
		// An unknown code yields the fallback text naming the exception, with the code appended.
		assertEquals("No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : V999",
				VerifySingException.getMessage("V999"));
	}
}
