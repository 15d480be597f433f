/*
 * Holds a person's record fields and declares the storage operations subclasses supply. Strings
 * default to empty, the thumbnail to an empty array and the update time to the epoch, so only the
 * ID starts out null.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;

public abstract class PersonBase{
	protected String personId;
	protected String username = "";
	protected String realName = "";
	protected String thumbnailType = "";
	protected byte[] thumbnailData= new byte[0];
	protected String email = "";
	protected Date lastUpdated = new Date(0);
	protected boolean local;
	
	/**
	 * Raw table of pending invites, keyed by space ID in the subclass, so each space holds at most
	 * one.
	 */
	protected Hashtable invites = new Hashtable();
	
	public String getPersonId(){return personId;}
	public String getEmail(){return email;}
	public String getUsername(){return username;}
	public String getRealName(){return realName;}
	public String getThumbnailType(){return thumbnailType;}
	public byte[] getThumbnailData(){return thumbnailData;}

	public Date getLastUpdated(){
		return lastUpdated;
	}
	
	public boolean isLocal(){
		return local;
	}
	protected abstract void insert();
	protected abstract void load();
	protected abstract void delete();
	protected abstract void syncWith(Person other);
}
