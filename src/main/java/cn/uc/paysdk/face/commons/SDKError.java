/*
 * Checked exception carrying only a message, thrown for SDK failures such as signing errors.
 */
package cn.uc.paysdk.face.commons;

public class SDKError extends Exception {

	public SDKError(String message) {
		super(message);
	}
}
