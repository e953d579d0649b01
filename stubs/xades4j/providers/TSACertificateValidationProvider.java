package xades4j.providers;

/**
 * Stand-in (stubs/): the extended xades4j build this project was written against validates the
 * certificates of time-stamp authorities through their own provider type, which the served xades4j
 * lacks. It is a CertificateValidationProvider used for time-stamp tokens.
 */
public interface TSACertificateValidationProvider extends CertificateValidationProvider {
}
