/*
 * Contract for a chat session: send text, then release the session when finished.
 */
package velsatia.buy.utils.quickblox;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface Chat {

	public void sendMessage(String message) throws XMPPException, SmackException.NotConnectedException;

	public void release() throws XMPPException;
}
