package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * CMS ContentInfo: SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }.
 * Also used for the EncapsulatedContentInfo of SignedData.
 */
public class ContentInfo extends Asn1Object {
	protected Asn1Sequence contentSequence;
	private AlgorithmId contentType;
	private Asn1Object content;

	/**
		Creates a content info; a null content is left out.
	*/
	public ContentInfo(AlgorithmId contentType, Asn1Object content) {
		contentSequence = new Asn1Sequence(true);
		contentSequence.add(contentType);
		if (null != content) {
			contentSequence.add(new TaggedObject(content, 0, false));
		}
		this.contentType = contentType;
		this.content = content;
	}

	/**
		Reads a DER or BER encoded content info from a stream.
	*/
	public ContentInfo(InputStream inputStream) throws IOException, ParseException {
		Asn1Object obj = Asn1Parser.parseObject(new CountingInputStream(inputStream));
		if (!(obj instanceof Asn1Sequence) || obj instanceof TaggedObject) {
			throw new ParseException("ContentInfo must be a sequence.", 0);
		}
		contentSequence = (Asn1Sequence) obj;
		parseContentInfo();
	}

	ContentInfo(Asn1Sequence parsed) throws IOException, ParseException {
		contentSequence = parsed;
		parseContentInfo();
	}

	/**
		Reads content type and content from the content sequence.
	*/
	protected void parseContentInfo() throws IOException, ParseException {
		if (contentSequence.size() < 1 || !(contentSequence.get(0) instanceof AlgorithmId)) {
			throw new ParseException("ContentInfo without content type.", 0);
		}
		contentType = (AlgorithmId) contentSequence.get(0);
		content = null;
		if (contentSequence.size() > 1) {
			if (!(contentSequence.get(1) instanceof TaggedObject)) {
				throw new ParseException("ContentInfo content must be tagged [0].", 0);
			}
			content = ((TaggedObject) contentSequence.get(1)).getObject();
			if (contentType.matches(AlgorithmId.SIGNED_DATA_OID) && content != null
					&& content.getClass() == Asn1Sequence.class) {
				content = new SignedDataContent((Asn1Sequence) content);
				contentSequence.set(new TaggedObject(content, 0, false), 1);
			}
		}
	}

	public AlgorithmId getContentType() {
		return contentType;
	}

	public Asn1Object getContentObject() {
		return content;
	}

	public Asn1Object getContentValue() {
		return getContentObject();
	}

	/**
		Returns the octets of an OCTET STRING content, null if there is none.
	*/
	public byte[] getContentBytes() throws IOException {
		return content instanceof Asn1OctetString ? ((Asn1OctetString) content).getOctets() : null;
	}

	@Override
	public byte[] getEncoded() {
		return contentSequence.getEncoded();
	}

	@Override
	public void encode(OutputStream stream) throws IOException {
		contentSequence.encode(stream);
	}

	@Override
	public long getEncodedLength() {
		return contentSequence.getEncodedLength();
	}

	@Override
	public long contentLength() {
		return contentSequence.contentLength();
	}

	@Override
	public String toDisplayString(String indent, boolean first) throws ParseException {
		return contentSequence.toDisplayString(indent, first);
	}
}
