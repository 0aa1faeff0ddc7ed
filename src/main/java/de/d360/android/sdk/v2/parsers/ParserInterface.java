package de.d360.android.sdk.v2.parsers;

/**
 * Interface all parsers must implement
 */
public interface ParserInterface {	
	
	/**
	 * Performs parsing operations
	 */
	public void parse();
	
}
