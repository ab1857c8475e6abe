/*
 * Receives an asynchronous SDK outcome: a status and result on success, or an SDKError.
 */
package cn.uc.paysdk.face.commons;

public interface SDKCallbackListener {

	void onSuccessful(int status, Object result);

	void onErrorResponse(SDKError error);
}
