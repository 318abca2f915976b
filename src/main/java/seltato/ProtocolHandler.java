package seltato;

/** Handler of the protocol to the sign server. */
public class ProtocolHandler
{
}
