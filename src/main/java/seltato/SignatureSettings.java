/*
 * Holds the options for a signature and its appearance: visibility and content flags, signer
 * texts, page and box geometry, font, colours, and certificate, signature and image bytes. Both
 * constructors run one path that sets defaults and, when given a source object, overwrites most of
 * them from its getters. Only description, signature data, version and extra data have setters.
 * getPageAndPosition unpacks the packed page field into a page index and two position numbers.
 */
package seltato;

import java.io.Serializable;

public final class SignatureSettings implements Serializable {
	private static final long serialVersionUID = 20220427001L;
	/**
	 * Three-component colours, each component between 0 and 1.
	 */
	public static final float[] BLACK = new float[] {0.0F, 0.0F, 0.0F};
	public static final float[] LIGHT_BLUE = new float[] {0.9490196F, 0.972549F, 0.9882353F};
	public static final float[] PALE_BLUE = new float[] {0.9490196F, 0.96862745F, 1.0F};
	public static final float[] SOFT_BLUE = new float[] {0.6F, 0.8F, 1.0F};
	private boolean enabled;
	private boolean locked;
	private boolean signed;
	/**
	 * Signature bytes; like certificateData and imageData, they are cloned by the copy constructor
	 * rather than shared.
	 */
	private byte[] signatureData;
	private boolean showText;
	private boolean showGraphic;
	private byte[] certificateData;
	private byte[] imageData;
	private boolean showSignerLabel;
	private boolean invisibleSignature;
	private boolean showLogo;
	private boolean showName;
	private boolean showReason;
	private String title;
	private String description;
	private String location;
	private String reason;
	private String signerName;
	private String contactInfo;
	/**
	 * Packed page and position, decoded by getPageAndPosition; the default 0 decodes to page index
	 * -1 and position 0, 0.
	 */
	private int page;
	private int pageCount;
	private int[] pageRange;
	private boolean showBackground;
	private int width;
	private int height;
	private int borderWidth;
	private boolean showBorder;
	private String fontName;
	private String fontFamily;
	private String fontStyle;
	private int fontSize;
	private int lineHeight;
	private boolean drawFrame;
	/**
	 * Colour returned by getBackgroundColor; the copy constructor copies it by reference.
	 */
	private float[] forceVisible;
	private float[] textColor;
	/**
	 * Backs isShowBackground; the separate showBackground field backs isForceVisible.
	 */
	private boolean showBackgroundFlag;
	private int rotation;
	private String[] fieldNames;
	private String[] fontNames;
	private String language;
	private boolean useCustomImage;
	private boolean useGraphics;
	private boolean lockDocument;
	private int version;
	private byte[] extraData;

	public SignatureSettings() {
		// Passing null gives an object holding only the defaults below.
		this(null);
	}

	/**
	 * Defaults come first and a non-null source then overwrites them, so both constructors start
	 * from the same defaults. The fields signed, showBorder, pageCount, pageRange, showBackground,
	 * fieldNames, fontNames, language, version and extraData are not taken from the source and
	 * keep Java defaults.
	 */
	public SignatureSettings(SignatureSettings settings) {
		this.enabled = true;
		this.locked = false;
		this.showText = true;
		this.showLogo = true;
		this.showName = true;
		this.showReason = true;
		this.showBackgroundFlag = true;
		this.invisibleSignature = false;
		this.page = 0;
		this.borderWidth = 0;
		// Default appearance box is 220 wide and 70 high.
		this.width = 220;
		this.height = 70;
		this.rotation = 0;
		this.showGraphic = false;
		this.showSignerLabel = true;
		this.drawFrame = false;
		this.fontSize = 10;
		this.lineHeight = 12;
		if (settings != null) {
			this.enabled = settings.isEnabled();
			this.locked = settings.isLocked();
			byte[] data;
			int length;
			// Byte arrays are cloned, so later changes to the source's arrays do not reach this
			// copy.
			if (settings.getCertificateData() != null) {
				data = settings.getCertificateData();
				this.certificateData = new byte[data.length];
				length = data.length;
				System.arraycopy(data, 0, this.certificateData, 0, length);
			}

			if (settings.getSignatureData() != null) {
				data = settings.getSignatureData();
				this.signatureData = new byte[data.length];
				length = data.length;
				System.arraycopy(data, 0, this.signatureData, 0, length);
			}

			this.showText = settings.isShowText();
			this.showGraphic = settings.isShowGraphic();
			if (settings.getImageData() != null) {
				data = settings.getImageData();
				this.imageData = new byte[data.length];
				length = data.length;
				System.arraycopy(data, 0, this.imageData, 0, length);
			}

			this.showSignerLabel = settings.isShowSignerLabel();
			this.invisibleSignature = settings.isInvisibleSignature();
			this.signerName = settings.getSignerName();
			this.title = settings.getTitle();
			this.description = settings.getDescription();
			this.location = settings.getLocation();
			this.reason = settings.getReason();
			this.contactInfo = settings.getContactInfo();
			this.showLogo = settings.isShowLogo();
			this.showName = settings.isShowName();
			this.showReason = settings.isShowReason();
			this.rotation = settings.getRotation();
			this.page = settings.getPage();
			this.borderWidth = settings.getBorderWidth();
			this.width = settings.getWidth();
			this.height = settings.getHeight();
			// Colour arrays are shared with the source, so changing an element shows in both
			// objects.
			this.forceVisible = settings.getBackgroundColor();
			this.textColor = settings.getTextColor();
			this.fontStyle = settings.getFontStyle();
			this.fontSize = settings.getFontSize();
			this.showBackgroundFlag = settings.isShowBackground();
			this.lineHeight = settings.getLineHeight();
			this.drawFrame = settings.isDrawFrame();
			this.fontName = settings.getFontName();
			this.fontFamily = settings.getFontFamily();
			this.useCustomImage = settings.isUseCustomImage();
			this.useGraphics = settings.isUseGraphics();
			this.lockDocument = settings.isLockDocument();
		}

	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public boolean isSigned() {
		return this.signed;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getDescription() {
		return this.description;
	}

	public String getLocation() {
		return this.location;
	}

	public String getReason() {
		return this.reason;
	}

	public boolean isShowLogo() {
		return this.showLogo;
	}

	public boolean isShowName() {
		return this.showName;
	}

	public boolean isShowReason() {
		return this.showReason;
	}

	public int getRotation() {
		return this.rotation;
	}

	public String getSignerName() {
		return this.signerName;
	}

	public String getContactInfo() {
		return this.contactInfo;
	}

	public int getPage() {
		return this.page;
	}

	public int[] getPageRange() {
		return this.pageRange;
	}

	/**
	 * For page 30512 the index is 30512 / 10000 - 1 = 2, and the digits 30512 give y = 05 = 5 and
	 * x = 12, so the result is {2, 5, 12}; a value from 0 to 9999 has four digits or fewer, giving
	 * index -1 and position 0, 0.
	 */
	public int[] getPageAndPosition() {
		// Remember that SignatureSettings saves page *numbers*,
		// starting at 1. In this method we return real page *indices*,
		// starting at 0.
		int currentPage = page/10_000-1;

		// extract vertical and horizontal coordinates of the static position
		// from value = page*10^4 + yy*10^2 + xx
		String t = String.valueOf(page<0? 10_000-page: page);
		int py = 0;
		int px = 0;
		// A failed parse logs a warning and leaves any coordinate not yet parsed at 0.
		try {
			int len = t.length();

			if (len > 4) {
				py = Integer.parseInt(t.substring(len-4, len-2));
				px = Integer.parseInt(t.substring(len-2));
			}
		}
		catch (NumberFormatException ex) {
			Logger.logWarning("Error parsing PDF signatures position: "+ t + " "+ex.getMessage());
		}

		return new int[] {currentPage, py, px};
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getBorderWidth() {
		return this.borderWidth;
	}

	public boolean isShowBorder() {
		return this.showBorder;
	}

	public String getFontName() {
		return this.fontName;
	}

	public String getFontFamily() {
		return this.fontFamily;
	}

	public String getFontStyle() {
		return this.fontStyle;
	}

	public int getFontSize() {
		return this.fontSize;
	}

	public int getLineHeight() {
		return this.lineHeight;
	}

	public boolean isDrawFrame() {
		return this.drawFrame;
	}

	public boolean isShowBackground() {
		return this.showBackgroundFlag;
	}
	/**
	 * Returns the stored array itself, not a copy; the same holds for the other array getters.
	 */
	public byte[] getSignatureData() {
		return this.signatureData;
	}
	/**
	 * Keeps the caller's array without copying, unlike the copy constructor.
	 */
	public void setSignatureData(byte[] data) {
		this.signatureData = data;
	}
	public boolean isShowText() {
		return this.showText;
	}

	public boolean isShowGraphic() {
		return this.showGraphic;
	}
	public byte[] getCertificateData() {
		return this.certificateData;
	}
	public byte[] getImageData() {
		return this.imageData;
	}

	public boolean isShowSignerLabel() {
		return this.showSignerLabel;
	}

	public boolean isInvisibleSignature() {
		return this.invisibleSignature;
	}

	public float[] getBackgroundColor() {
		return this.forceVisible;
	}

	public float[] getTextColor() {
		return this.textColor;
	}

	public int getPageCount() {
		return this.pageCount;
	}

	/**
	 * Reads the showBackground field, not the showBackgroundFlag behind isShowBackground.
	 */
	public boolean isForceVisible() {
		return this.showBackground;
	}

	public String[] getFieldNames() {
		return this.fieldNames;
	}

	public String[] getFontNames() {
		return this.fontNames;
	}

	public String getLanguage() {
		return this.language;
	}

	public boolean isUseCustomImage() {
		return this.useCustomImage;
	}

	public boolean isUseGraphics() {
		return this.useGraphics;
	}

	public boolean isLockDocument() {
		return this.lockDocument;
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int value) {
		this.version = value;
	}

	public byte[] getExtraData() {
		return this.extraData;
	}

	/**
	 * Stored as given, without copying.
	 */
	public void setExtraData(byte[] data) {
		this.extraData = data;
	}
}
