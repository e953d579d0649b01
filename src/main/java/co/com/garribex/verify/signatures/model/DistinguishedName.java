package co.com.garribex.verify.signatures.model;

import java.util.Hashtable;

/**
 * Partes de un distinguished name ("CN=Nombre, O=Org, C=CO"), indexadas por su tipo.
 */
public class DistinguishedName extends Hashtable<String, String> {

	private static final long serialVersionUID = 1L;

	public DistinguishedName(String dn) {
		if (dn == null) {
			return;
		}
		// Las comas escapadas con \ forman parte del valor
		for (String part : dn.split("(?<!\\\\),")) {
			int igual = part.indexOf('=');
			if (igual > 0) {
				put(part.substring(0, igual).trim(), part.substring(igual + 1).trim());
			}
		}
	}

	public String getElement(String type) {
		return get(type);
	}
}
