/*
 * Holds one message record (a numeric id, user id, message id and expiry string) set in the
 * constructor, with only the message id and expiry readable.
 */
package com.galvolin.ui.user;

public class MessageInfo {
	private int id;
	private String userId;
	private String msgId;
	private String msgExpireAt;

	public MessageInfo(int id, String userId, String msgId, String msgExpireAt) {
		this.id = id;
		this.userId = userId;
		this.msgId = msgId;
		this.msgExpireAt = msgExpireAt;
	}

	public String getMsgExpireAt() {
		return msgExpireAt;
	}

	public String getMsgId() {
		return msgId;
	}

}
