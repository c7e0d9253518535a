package velsatia.buy.utils.quickblox;

import org.jivesoftware.smack.XMPPException;

/**
 * A chat session: send text messages, then release it when finished.
 */
public interface Chat {

	public void sendMessage(String message) throws XMPPException;

	public void release() throws XMPPException;
}
