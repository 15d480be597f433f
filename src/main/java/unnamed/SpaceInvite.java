package unnamed;

/**
 * An invitation to a space queued for a person who is not online yet:
 * a row of SPACE_INVITES (PERSON_ID, SPACE_ID, SENDER_ID, INVITE_KEY).
 */
public class SpaceInvite {
	private String personId;
	private String spaceId;
	private String senderId;
	private String inviteKey;

	public SpaceInvite(String personId, String spaceId, String senderId, String inviteKey){
		this.personId = personId;
		this.spaceId = spaceId;
		this.senderId = senderId;
		this.inviteKey = inviteKey;
	}

	/** @return the invited person */
	public String getPersonId(){return personId;}
	public String getSpaceId(){return spaceId;}
	public String getSenderId(){return senderId;}
	public String getInviteKey(){return inviteKey;}
}
