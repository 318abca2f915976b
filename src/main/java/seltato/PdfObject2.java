package seltato;

/**
 * The members every PDF object offers; {@link PdfObject} implements it.
 */
public interface PdfObject2 {
	PdfObject copy();
	int getObjectNumber();
	boolean isName(String name);
	PdfObject resolve();
}
