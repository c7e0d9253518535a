package velsatia.buy.objects;

import java.io.Serializable;

/** A chat line as the chat screen shows it: the sender is "me" or the sender's id. */
public class ChatMessage implements Serializable {

	private String id;
	private String body;
	private String sender;
	private String time;
	private boolean incoming;
	private int hash;

	public ChatMessage(String id, String body, String sender, String time, boolean incoming, int hash) {
		this.id = id;
		this.body = body;
		this.sender = sender;
		this.time = time;
		this.incoming = incoming;
		this.hash = hash;
	}

	public String getBody() {
		return body;
	}

	public String getSender() {
		return sender;
	}

	public String getTime() {
		return time;
	}

	public boolean isIncoming() {
		return incoming;
	}
}
