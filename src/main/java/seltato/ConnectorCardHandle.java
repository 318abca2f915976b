package seltato;

/** A card at a card terminal of a gematik connector, as the connector lists it. */
public class ConnectorCardHandle {

	private final GematikConnector connector;
	private final String handle;
	private final String type;
	private final String iccsn;
	private final String ctId;
	private final int slotId;
	private final String holder;

	ConnectorCardHandle(GematikConnector connector, String handle, String type, String iccsn, String ctId, int slotId, String holder) {
		this.connector = connector;
		this.handle = handle;
		this.type = type;
		this.iccsn = iccsn;
		this.ctId = ctId;
		this.slotId = slotId;
		this.holder = holder;
	}

	public String getCardHandle() {
		return handle;
	}

	/**
	 * Same value as getCardHandle.
	 */
	public String getHandle() {
		return handle;
	}

	/** @return the card type, e.g. HBA or SMC-B */
	public String getCardType() {
		return type;
	}

	public String getIccsn() {
		return iccsn;
	}

	public String getCardTerminalId() {
		return ctId;
	}

	public int getSlotId() {
		return slotId;
	}

	public String getHolderName() {
		return holder;
	}

	public GematikConnector getConnector() {
		return connector;
	}

	/** @return type and ICCSN, as {@link ConnectorCard#getReaderName()} */
	public String getCardName() {
		// A null ICCSN appears as the text "null".
		return type + " ICCSN=" + iccsn;
	}
}
