/*
 * Builds throwaway RSA PKIs for tests and writes them where the verifier reads them. A root signs
 * its own certificate, while CAs and end entities are signed by their issuer's private key, and
 * each Entity keeps its issuer so chain() can walk up to the root. CRLs are signed by the issuing
 * entity and name it by its certificate's encoded subject. Serial numbers come from one shared
 * counter, so each certificate issued in a run gets a distinct serial, which also serves as its
 * keystore alias.
 */
package co.com.garribex.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test PKI: key pairs, CA and end-entity certificates, CRLs, and the CA keystore and CRL directory
 * the library reads (JKS opened with "KEYSTORE_PASSWORD", files ending in .crl).
 */
public final class TestPki {

	/**
	 * The long suffix keeps products such as 3650 * DAY in long arithmetic: 3650 * 86,400,000 is
	 * 315,360,000,000, far beyond the int range.
	 */
	public static final long DAY = 24L * 3600 * 1000;
	/**
	 * Seeded with the current time and bumped with incrementAndGet, so no two certificates of one
	 * JVM run share a serial, which CRL entries and keystore aliases depend on.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	static {
		// Registers the provider that the "BC" name in the certificate and CRL converters refers
		// to.
		Security.addProvider(new BouncyCastleProvider());
	}

	/** A subject with its key pair, its certificate and the certificate of its issuer. */
	public static final class Entity {
		public final KeyPair keys;
		public final X509Certificate cert;
		/**
		 * Null for a self-signed root, which is where chain() stops walking.
		 */
		public final Entity issuer;

		Entity(KeyPair keys, X509Certificate cert, Entity issuer) {
			this.keys = keys;
			this.cert = cert;
			this.issuer = issuer;
		}

		public PrivateKey key() {
			return keys.getPrivate();
		}

		/** This certificate followed by its issuers up to the root. */
		public X509Certificate[] chain() {
			// Counts the entities first to size the array, then fills it leaf first; a user under
			// a root gives n = 2, user then root.
			int n = 0;
			for (Entity e = this; e != null; e = e.issuer)
				n++;
			X509Certificate[] chain = new X509Certificate[n];
			n = 0;
			for (Entity e = this; e != null; e = e.issuer)
				chain[n++] = e.cert;
			return chain;
		}
	}

	private TestPki() {
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// 2048-bit RSA, matching the SHA256withRSA signer used for every certificate and CRL here.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A self-signed CA. */
	public static Entity root(String cn) throws Exception {
		KeyPair keys = keyPair();
		// A null issuer makes build reuse the subject as issuer name and sign with this key;
		// validity starts a day back so a check at the current time finds it already valid, and
		// lasts 3650 days.
		return new Entity(keys, build(cn, keys, null, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null,
				null, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY)),
				null);
	}

	/** An intermediate CA issued by issuer. */
	public static Entity ca(String cn, Entity issuer) throws Exception {
		KeyPair keys = keyPair();
		return new Entity(keys, build(cn, keys, issuer, true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null,
				null, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 3650 * DAY)),
				issuer);
	}

	/** A digital-signature end entity valid from yesterday for a year. */
	public static Entity user(String cn, Entity issuer) throws Exception {
		// Digital signature plus non-repudiation, with no extended key usage, CRL distribution
		// point or OCSP address, valid for 365 days.
		return user(cn, issuer, KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, null, null,
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
	}

	/**
	 * An end entity with the given key usage (0: no key usage extension), optional extended key usage, CRL distribution point and
	 * OCSP responder address, valid between notBefore and notAfter.
	 */
	public static Entity user(String cn, Entity issuer, int keyUsage, KeyPurposeId extendedKeyUsage, String crlUrl,
			String ocspUrl, Date notBefore, Date notAfter) throws Exception {
		KeyPair keys = keyPair();
		// ca is false, so basicConstraints says cA false even when keyUsage includes keyCertSign,
		// as OcspAndCrlBytesVerifyTest does for its Mid certificate.
		return new Entity(keys, build(cn, keys, issuer, false, keyUsage, extendedKeyUsage, crlUrl, ocspUrl,
				notBefore, notAfter), issuer);
	}

	private static X509Certificate build(String cn, KeyPair keys, Entity issuer, boolean ca, int keyUsage,
			KeyPurposeId extendedKeyUsage, String crlUrl, String ocspUrl, Date notBefore, Date notAfter)
			throws Exception {
		// The given cn is followed by fixed O and C values, so "Good" becomes a three-part name
		// with the CN first.
		X500Name subject = new X500Name("CN=" + cn + ", O=Garribex Test, C=CO");
		// Taken from the issuer certificate's encoded subject instead of rebuilding the string, so
		// the issuer name equals that subject exactly, encoding included.
		X500Name issuerName = issuer == null ? subject
				: X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded());
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
				BigInteger.valueOf(SERIAL.incrementAndGet()), notBefore, notAfter, subject, keys.getPublic());
		// Critical, carrying only the cA flag and no path length limit.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// A keyUsage of 0 leaves the extension out entirely; CrlDirectoryVerifyTest relies on this
		// for its certificate without key usage.
		if (keyUsage != 0)
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (extendedKeyUsage != null)
			builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(extendedKeyUsage));
		// The distribution point holds only a full-name URI, with no reasons and no CRL issuer.
		if (crlUrl != null)
			builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(
							new GeneralName(GeneralName.uniformResourceIdentifier, new DERIA5String(crlUrl)))),
							null, null) }));
		// Adds one authority information access entry naming the OCSP responder URI.
		if (ocspUrl != null)
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		// Self-signed when there is no issuer, otherwise signed with the issuer's private key.
		PrivateKey signer = issuer == null ? keys.getPrivate() : issuer.key();
		X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer));
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
	}

	/** A CRL of issuer, valid for a week, revoking the given certificates since an hour ago. */
	public static X509CRL crl(Entity issuer, X509Certificate... revoked) throws Exception {
		Date now = new Date();
		// thisUpdate is now and nextUpdate a week later; with no certificates given, the CRL lists
		// none.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(
				X500Name.getInstance(issuer.cert.getSubjectX500Principal().getEncoded()), now);
		builder.setNextUpdate(new Date(now.getTime() + 7 * DAY));
		for (X509Certificate cert : revoked)
			builder.addCRLEntry(cert.getSerialNumber(), new Date(now.getTime() - 3600 * 1000),
					CRLReason.keyCompromise);
		return new JcaX509CRLConverter().setProvider("BC")
				.getCRL(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.key())));
	}

	/** A new JKS keystore file holding the given certificates, as VerifySign.configureKeyStore keeps it. */
	public static File keyStore(File dir, X509Certificate... certs) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		for (X509Certificate cert : certs)
			ks.setCertificateEntry(cert.getSerialNumber().toString(), cert);
		// createTempFile picks a fresh name inside dir, letting several stores share one folder,
		// as CrlDirectoryVerifyTest's store for a second root does.
		File file = File.createTempFile("cas", ".jks", dir);
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, "KEYSTORE_PASSWORD".toCharArray());
		out.close();
		return file;
	}

	/** A new directory holding the given CRLs as .crl files. */
	public static File crlDir(File dir, X509CRL... crls) throws Exception {
		File crlDir = Files.createTempDirectory(dir.toPath(), "crls").toFile();
		for (int i = 0; i < crls.length; i++)
			Files.write(new File(crlDir, "ca" + i + ".crl").toPath(), crls[i].getEncoded());
		return crlDir;
	}

	/** A PKCS#12 keystore holding the entity's key under alias "signer". */
	public static KeyStore pkcs12(Entity entity, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		// The key is protected with the same password and stored with its full chain, leaf first;
		// the store is only kept in memory.
		ks.setKeyEntry("signer", entity.key(), password.toCharArray(), entity.chain());
		return ks;
	}
}
