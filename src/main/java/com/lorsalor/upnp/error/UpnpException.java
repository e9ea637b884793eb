/*
 * IOException whose message may be any CharSequence, stored as its string form.
 */
package com.lorsalor.upnp.error;

import java.io.IOException;

public class UpnpException extends IOException {
	public UpnpException(CharSequence pMessage, Throwable pCause) {
		super(pMessage.toString(), pCause);
	}

}
