package seltato;

/** What a sign unit needs from its factory. */
public interface SignatureEnvironment
{
	LogConfig getConfig();

	/** @return the provider of chain validators, or null to let the units use their own */
	CryptoContext getCryptoContext();

	/** @return the archive named in the configuration, or null */
	JarArchive getExtraArchive();
}
