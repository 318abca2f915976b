package seltato;

/**
 * The URI of an access description.
 */
public class AccessLocation {
	private final String uri;

	public AccessLocation(String uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}
