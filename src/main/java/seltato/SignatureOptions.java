package seltato;

/** Options of a signature. */
public class SignatureOptions
{
}
