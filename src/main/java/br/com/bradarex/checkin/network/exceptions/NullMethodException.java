package br.com.bradarex.checkin.network.exceptions;

/**
 * Custom Exception for the Null Method Exception
 * 
 * 
 */
public class NullMethodException extends Exception {
	/**
	 * A fixed serial version for this checked exception, which declares no fields.
	 */
	private static final long serialVersionUID = 1L;
}
