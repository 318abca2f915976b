package seltato;

/** Common parent of the callbacks of a sign unit. */
public interface SignatureCallback
{
}
