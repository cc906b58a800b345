/*
 * Pairs a remote jabber id with message text in public fields.
 */
package com.melnetor.whatswidget;

public class SimpleMessage {

	public String remoteJabberId;
	public String text;

	public SimpleMessage(String remoteUserId, String text) {
		remoteJabberId = remoteUserId;
		this.text = text;
	}

}
