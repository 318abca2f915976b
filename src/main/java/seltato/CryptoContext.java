package seltato;

/** Provides the certificate chain validator of a sign unit. */
public interface CryptoContext
{
	CertificateChainValidator getChainValidator(Long id, java.sql.Connection dbCon);
}
