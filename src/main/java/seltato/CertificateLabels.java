package seltato;

/**
 * Provides methods to read a label, title and description.
 */
public interface CertificateLabels {

	/**
	 * Get the label.
	 * 
	 * @return  label.
	 */	
	String getLabel();

	
	/**
	 * Get the title.
	 * 
	 * @return  title.
	 */
	String getTitle();


	/**
	 * Get the description.
	 * 
	 * @return  description.
	 */
	String getDescription();

}
