package seltato;

/**
 * Extends ServerSettings, so the proxy settings travel with the connector.
 */
public interface SignServerConnector extends ServerSettings {
	/** @return the attribute certificates for the given certificate
	 * @throws SignUnitException if they cannot be determined */
	AttributeCertificate[] requestAttributeCertificates(CertificateHolder cert) throws SignUnitException;
}
