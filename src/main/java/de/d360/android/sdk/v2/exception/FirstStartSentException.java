/*
 * Checked exception type that carries only a detail message for its caller.
 */
package de.d360.android.sdk.v2.exception;

public class FirstStartSentException extends Exception {

	private static final long serialVersionUID = -2353587042381556434L;

	public FirstStartSentException(String detailMessage) {
        super(detailMessage);
    }
}
