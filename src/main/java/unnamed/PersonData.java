/*
 * Keeps one person's fields in step with the PERSON and SPACE_INVITES tables through the
 * ConnectionManager singleton. load fills the fields and invite table from the database, and
 * insert and delete create or remove the row. Each update method writes one column and only then
 * copies the value into the field, so a failed write leaves memory and the row unchanged. Invites
 * are added, removed and handed to another person through the same write-then-cache pattern. SQL
 * errors are logged rather than thrown, so callers get no failure signal except from insert's
 * input check.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

import org.bouncycastle.util.encoders.Base64;

public class PersonData extends PersonBase{
	/**
	 * Loads the person data from the db
	 */
	protected void load(){
		ConnectionManager db = ConnectionManager.getInstance();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			conn =db.getConnection();
			
			stmt = conn.prepareStatement("SELECT * FROM PERSON WHERE ID = ?");
			stmt.setString(1, personId);
			rs = stmt.executeQuery();
		
			if(rs.next()){
				//ID, EMAIL, USERNAME, REALNAME, THUMBNAIL_TYPE, THUMBNAIL_DATA, LAST_UPDATED, IS_LOCAL
				email = rs.getString("EMAIL");
				realName =  rs.getString("REALNAME");
				username = rs.getString("USERNAME");
				thumbnailType = rs.getString("THUMBNAIL_TYPE");
				byte[] data = rs.getBytes("THUMBNAIL_DATA");
				if(data != null){
					try{
						System.out.println("Loading Person Image: " +data.length);
						// The column holds Base64 text, so decoding turns it back into raw bytes;
						// for example four stored characters give three image bytes.
						thumbnailData =  Base64.decode(data);
					}
					catch(Throwable t){
						Log.err("PersonData:loadPerson","Problems loading thumbnail: "+t.getMessage());
					}
				}
				
				// The column holds epoch milliseconds; java.sql.Date is imported here, so the
				// field gets that subclass of java.util.Date.
				lastUpdated = new Date(rs.getLong("LAST_UPDATED"));
				local = rs.getBoolean("IS_LOCAL");

				
				//Load the invites...
				stmt.close();
				stmt = conn.prepareStatement("SELECT * FROM SPACE_INVITES WHERE PERSON_ID = ?");
				stmt.setString(1, personId);
				rs = stmt.executeQuery();
				//PERSON_ID, SPACE_ID, SENDER_ID, INVITE_KEY
				
				while(rs.next()){
					String key = rs.getString("INVITE_KEY");
					// Rows without a key are skipped. Keying by space ID means a later row for the
					// same space replaces an earlier one.
					if(key == null || key.length() <= 0) continue;
					Log.dev("PersonData","Adding queued invite for " + email +" to space " +  rs.getString("SPACE_ID"));
					invites.put(rs.getString("SPACE_ID"),new SpaceInvite(personId, rs.getString("SPACE_ID"), rs.getString("SENDER_ID"),key));
				}
			}
		
		}
		catch(Exception e){
			// Any failure part way leaves the fields read so far set and the rest unchanged.
			Log.err("PersonData","Problem loading person from database ");
			Log.err("PersonData","SELECT * FROM PERSON WHERE ID = '"+personId+"'");
			Log.err("PersonData",e);
		}
		finally{
			// Runs even after a failure, so the connection always goes back to the manager.
			try{
				if(rs != null) rs.close();
				stmt.close();
			}
			catch(Exception e){}
			db.releaseConnection(conn);
		}
	}
	
	/**
	 * True only when ID, email, username and real name all match ignoring case; the thumbnail,
	 * update time and local flag are not compared. Any null field on either side throws.
	 */
	public boolean matches(Person data){
		return (email.equalsIgnoreCase(data.email) &&
				personId.equalsIgnoreCase(data.personId) &&
				username.equalsIgnoreCase(data.username) &&
				realName.equalsIgnoreCase(data.realName));
	}

	
	/**
	 * Saves the person data to the db
	 */
	public void insert(){
		// A missing ID or email throws instead of writing, which is the only failure this class
		// passes to callers.
		if(!isNonEmpty(personId) || !isNonEmpty(email)){
			throw new RuntimeException("Bad data for adding person: "+personId+","+email);
		}
		ConnectionManager db = ConnectionManager.getInstance();
		StringBuffer sql = new StringBuffer();
		// ID, EMAIL, USERNAME, REALNAME, THUMBNAIL_TYPE, THUMBNAIL_DATA, LAST_UPDATED, IS_LOCAL
		sql.append("INSERT INTO PERSON (ID, EMAIL, USERNAME, REALNAME, THUMBNAIL_TYPE, THUMBNAIL_DATA, LAST_UPDATED, IS_LOCAL) VALUES (?,?,?,?,?,?,?,?)");

		
		try{

			// The thumbnail is stored Base64-encoded to match the decode in load, and the time as
			// epoch milliseconds.
			db.executeUpdate(sql.toString(), new Object[]{personId, email, username, realName, thumbnailType,
					new String(Base64.encode(thumbnailData)), Long.valueOf(lastUpdated.getTime()), Boolean.valueOf(isLocal())});
		}
		catch(SQLException e){
			Log.err("PersonData","Problem adding person to database " + sql);
			Log.err("PersonData",e);
		}
	}

	/**
	 * Takes the details of the update (this person's newer details)
	 */
	public synchronized void syncWith(Person update){
		updateEmail(update.email);
		updateUsername(update.username);
		updateThumbnail(update.thumbnailType, update.thumbnailData);
		updateRealName(update.realName);
	}
	
	public void updateThumbnail(String thumbnailType, byte[] thumbnail){
		ConnectionManager db = ConnectionManager.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE PERSON SET ");
		
		sql.append("THUMBNAIL_TYPE = ?, THUMBNAIL_DATA = ?");
		
		sql.append(" WHERE ID = ?");
		try{
			// The cached fields change only after the write succeeds.
			db.executeUpdate(sql.toString(), new Object[]{thumbnailType, new String(Base64.encode(thumbnail)), personId});
			this.thumbnailType = thumbnailType;
			this.thumbnailData = thumbnail;
		}
		catch(SQLException e){
			Log.err("PersonData","Problem updating person modification date.");
			Log.err("PersonData",sql.toString());
			Log.err("PersonData",e);
		}

	}
	
	public void updateUsername(String username){
		ConnectionManager db = ConnectionManager.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE PERSON SET ");
		
		sql.append("USERNAME = ?");
		
		sql.append(" WHERE ID = ?");
		try{
			db.executeUpdate(sql.toString(), new Object[]{username, personId});
			this.username = username;
		}
		catch(SQLException e){
			Log.err("PersonData","Problem updating person username.");
			Log.err("PersonData",sql.toString());
			Log.err("PersonData",e);
		}

	}
	public void updateRealName(String realName){
		ConnectionManager db = ConnectionManager.getInstance();
		try{
			db.executeUpdate("UPDATE PERSON SET REALNAME = ? WHERE ID = ?", new Object[]{realName, personId});
			this.realName = realName;
		}
		catch(SQLException e){
			Log.err("PersonData","Problem updating person real name.");
			Log.err("PersonData",e);
		}
	}
	public void updateEmail(String email){
		ConnectionManager db = ConnectionManager.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE PERSON SET ");
		
		sql.append("EMAIL = ?");

		sql.append(" WHERE ID = ?");
		try{
			db.executeUpdate(sql.toString(), new Object[]{email, personId});
			this.email = email;
		}
		catch(SQLException e){
			Log.err("PersonData","Problem updating person email.");
			Log.err("PersonData",sql.toString());
			Log.err("PersonData",e);
		}
	}
	
	/**
	 * Stores milliseconds, the form load reads back.
	 */
	public void updateLastUpdated(java.util.Date updated){
		ConnectionManager db = ConnectionManager.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE PERSON SET ");
		
		sql.append("LAST_UPDATED = ?");

		sql.append(" WHERE ID = ?");
		try{
			db.executeUpdate(sql.toString(), new Object[]{Long.valueOf(updated.getTime()), personId});
			this.lastUpdated =updated;
		}
		catch(SQLException e){
			Log.err("PersonData","Problem updating person modification date.");
			Log.err("PersonData",sql.toString());
			Log.err("PersonData",e);
		}
	}
	
	public void updateLocal(boolean local){
		ConnectionManager db = ConnectionManager.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("UPDATE PERSON SET ");
		
		sql.append("IS_LOCAL = ?");

		sql.append(" WHERE ID = ?");
		try{
			db.executeUpdate(sql.toString(), new Object[]{Boolean.valueOf(local), personId});
			this.local =local;
	
			// Sends the UI the person ID only after the database and field both hold the new flag.
			UiNotifier.getInstance().sendText(personId);
		}
		catch(SQLException e){
			Log.err("PersonData","Problem updating person in database");
			Log.err("PersonData",sql.toString());
			Log.err("PersonData",e);
		}
	}
	
	/**
	 * Removes the person 
	 *
	 */
	public void delete(){
		ConnectionManager db = ConnectionManager.getInstance();
		
		try{

			// Invites are removed only if the person row was deleted; each call also drops the
			// entry from the table.
			db.executeUpdate("DELETE FROM PERSON WHERE ID = ?", new Object[]{personId});
			Enumeration en = invites.keys();
			while(en.hasMoreElements()){
				removeInvite((String)en.nextElement());
			}
		}
		catch(SQLException e){
			Log.err("PersonData","Problem removing person from database");
			Log.err("PersonData","DELETE FROM PERSON WHERE ID = '"+personId+"'");
			Log.err("PersonData",e);
		}
	}
	
	private boolean isNonEmpty(String exp){
		return exp != null && exp.length() > 0;
	}

	
	public void addInvite(String spaceId,String senderId,String inviteKey){
		// Keeps one invite per space: a second invite for a space already held is ignored, even if
		// its sender or key differs.
		if(invites.containsKey(spaceId)) return; 
		ConnectionManager db = ConnectionManager.getInstance();
		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO SPACE_INVITES (PERSON_ID, SPACE_ID, SENDER_ID, INVITE_KEY) VALUES (?,?,?,?)");
		
		try{

			db.executeUpdate(sql.toString(), new Object[]{personId, spaceId, senderId, inviteKey});
			// The row and cache entry are already stored, so a SpaceException from the log lookup
			// below only logs and does not undo them.
			invites.put(spaceId, new SpaceInvite(personId,spaceId,senderId,inviteKey));
			Log.dev("PersonData","Adding queued invite for " + email +" to space " +  SpaceManager.getSpace(spaceId).getName());

		}
		catch(SQLException e){
			Log.err("PersonData","Problem adding invite to database " + sql);
			Log.err("PersonData",e);
		} catch (SpaceException e) {
			Log.err("PersonData",e);
		}
	}
	
	public void removeInvite(String spaceId){
		ConnectionManager db = ConnectionManager.getInstance();
		
		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM SPACE_INVITES WHERE PERSON_ID = ? AND SPACE_ID = ?");
		
		try{
			db.executeUpdate(sql.toString(), new Object[]{personId, spaceId});
			invites.remove(spaceId);
			// The invite is already removed by now; a failed space lookup here only affects the
			// log line.
			Log.dev("PersonData","Removing queued invite for " + email +" to space " +  SpaceManager.getSpace(spaceId).getName());
		}
		catch(SQLException e){
			Log.err("PersonData","Problem removing invite from database " + sql);
			Log.err("PersonData",e);
		} catch (SpaceException e) {
			Log.err("PersonData",e);
		}
	}
	
	/**
	 * Moves every pending invite: each is added to the other person first, then removed from this
	 * one's table and rows.
	 */
	public void pushInvites(Person remotePerson){
		Enumeration en = invites.elements();
		while(en.hasMoreElements()){
			SpaceInvite  toSend = (SpaceInvite)en.nextElement();
			remotePerson.addInvite(toSend.getSpaceId(), toSend.getSenderId(), toSend.getInviteKey());
			removeInvite(toSend.getSpaceId());
		}
	}
}
