package seltato;

/** A command APDU and the response of the card. */
public class ApduCommand
{
	private final byte[] bytes;
	private byte[] response;

	public ApduCommand(byte[] bytes) { this.bytes = bytes; }

	public byte[] getBytes() { return bytes; }

	public void setResponse(byte[] response) { this.response = response; }

	/** @return data and status word, or null if the command failed */
	public byte[] getResponse() { return response; }
}
