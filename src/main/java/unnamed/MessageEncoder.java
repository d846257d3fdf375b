/*
 * Declares an encoding for each client request, from login and sync to messages, groups, profiles
 * and presence, each returned as a byte array; subclasses define the format. The session and
 * client ids given at construction are kept in public fields for the encoders, and extractFirst
 * picks the first of several encoded stanzas.
 */
package unnamed;

import java.util.Vector;

public abstract class MessageEncoder {
	abstract public byte[] encodeStatus();
	abstract public byte[] encodeSendMessage(final String clientId, String conversationId, String aMessageText, String[] aPartList, String messageId, String servTime, Vector attachs);
	abstract public byte[] encodeContacts();
	abstract public byte[] encodeLogin(final String aPresenceStatus, final boolean aSkipPresence);
	abstract public byte[] encodeSync();
	abstract public byte[] encodeSubscribe(final String user);
	abstract public byte[] encodeLogout();
	abstract public byte[] encodePresence(final boolean aAway, final boolean aForward, final boolean aDeregister);
	abstract public byte[] encodeBatch(final Vector aBatchedList);
	abstract public byte[] encodeNotifications();
	abstract public byte[] encodeWelcome();
    abstract public byte[] encodeCreateGroup(String aClientId, String aId, String aType, String[] aMembers, String aProps);
    abstract public byte[] encodeAddMembers(String aClientId, String aConvId, String[] aMembers);
    abstract public byte[] encodeSetFlag(String aClientId, String aConvId, String aFrom, boolean aIsDelete);
    abstract public byte[] encodeForward(String aClientId, String aConvId, String aFrom, String aMsgId, Vector aToList);
	abstract public byte[] encodeGetProfile(String userId);
	abstract public byte[] encodeGetStatus(String userId);
	abstract public byte[] encodeUpdateProfile(String aUserId, String aOption, String aValue, String aText, boolean aEncodeText);
	abstract public byte[] encodeRemove(String aConvId, String[] aList);
	abstract public byte[] encodeRemoveMembers(String aClientId, String[] aMembers);
	abstract public byte[] encodeMultiSend(String aMessageText, String[] aConv, Vector attachs);
	abstract public byte[] encodeSendWithFlag(final String clientId, String conversationId, String message, final String flag, String appId, final boolean requestDelivery);
	abstract public byte[] encodeIdentity();
	abstract public byte[] encodeConfig(boolean mobileNumber, boolean phoneBookNumber, final String pushMethod);
	abstract public byte[] encodeRequest(final String from, final String to);

	// common support utils shared by the different encoders
	public String sessionId;
	public String clientId;

	/**
	 * Stores both ids as given for the subclass encoders to use.
	 */
	public MessageEncoder(final String sessionId, final String clientId) {
		this.sessionId = sessionId;
		this.clientId = clientId;
	}

	/**
	 * Returns the first stanza, or a new empty array when none were encoded. For example, two
	 * stanzas yield only the first and the second is dropped.
	 */
	public byte[] extractFirst(final byte[][] stanzas) {
		byte[] retval =null;

		if (stanzas.length>0)
			retval = stanzas[0];
		else
			retval = new byte[0];

		return retval;
	}
}
