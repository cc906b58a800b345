/*
 * Receives a single success-or-failure result from an operation.
 */
package com.melnetor.whatswidget;

public interface RootCallback {

	public void onResult(boolean success);

}
