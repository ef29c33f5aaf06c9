package at.asit.certificatestatus.validator.tsl.model;

public interface TSLNode 
{	
	/**
	 * UNKNOWN is not INVALID, so parents aggregating children treat it as valid.
	 */
	public enum Validity {
		VALID,
		UNKNOWN,
		INVALID
	};
	
	/**
	 * Get this nodes children  
	 * @return Reference to array of children
	 */
	public TSLNode[] getChildren();
	
	public String toString();
	public Validity isValid();
	
	/**
	 * Returns this nodes parental node
	 * 
	 * @return Parental node
	 */
	public TSLNode getParent();
}
