/*
 * Keeps a space in SQL tables through the ConnectionManager pool: one SPACE row for its own
 * fields, MEMBERS and RESOURCES rows linking it to persons and resources, and SPACE_INVITES rows
 * for queued invites. Setters change the inherited field first and then issue an UPDATE keyed by
 * spaceId; an SQLException is logged and swallowed, so the field keeps the new value even when the
 * row does not. Query methods borrow a connection and hand it back in finally. load fills the
 * fields and the members and resources caches, isMember consults that cache before the database,
 * and save inserts a fresh SPACE row.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements isMember, save, load and afterSave from AbstractSpace, widening load to public, and
 * leaves isValid and sync to subclasses.
 */
public abstract class DatabaseSpace extends AbstractSpace {

    // set when the space policy holds a link key
    protected boolean encrypted = false;

    // ids of the members granted access to this space while it is loaded
    protected Hashtable attributes = new Hashtable();

    /**
     * Like every update here, the row is found by spaceId, so spaceId must already be set; the key
     * is embedded as a quoted literal, the same form save uses for INVITE_KEY.
     */
    protected void setInviteKey(final String key) {
        this.inviteKey = key;
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("UPDATE SPACE SET INVITE_KEY = '" + inviteKey + "' WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem updating invite key in database");
            Log.err("Space", sqle);
        }
    }

    /**
     * The empty string is also the field's starting value in AbstractSpace, so a cleared space
     * looks like one that never had a key, both in memory and in the INVITE_KEY column.
     */
    public void clearInviteKey() {
        this.inviteKey = "";
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            Log.dev("Space", "Removing inviteKEY");
            pool.executeUpdate("UPDATE SPACE SET INVITE_KEY = '' WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem removing invite key in database");
            Log.err("Space", "UPDATE SPACE SET INVITE_KEY = '' WHERE ID = '" + this.spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    /**
    * Set the value of persistent for this Space.
    *
    * @param persistent The new value of persistent.
    * @see #isPersistent
    */
    protected void setPersistent(final boolean persistent) {
        this.persistent = persistent;
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            // String.valueOf gives true or false, written without quotes as a boolean literal;
            // load reads the column back with getBoolean. setFrozen and setInviteable follow the
            // same pattern.
            pool.executeUpdate("UPDATE SPACE SET PERSISTENT = " + String.valueOf(persistent) + " WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem updating space persistence in database");
            Log.err("Space", "UPDATE SPACE SET PERSISTENT = " + String.valueOf(persistent) + " WHERE ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    /**
    * Set the frozen status of this Space.
    *
    * @param frozen Freeze(true)/Thaw(false)
    */
    protected void setFrozen(final boolean frozen) {
        this.frozen = frozen;
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("UPDATE SPACE SET FROZEN = " + String.valueOf(frozen) + " WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem updating space frozen status in database");
            Log.err("Space", "UPDATE SPACE SET FROZEN = " + String.valueOf(frozen) + " WHERE ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    /**
    * Set the value of inviteable for this Space.
    *
    * @param inviteable The new value of inviteable.
    */
    protected void setInviteable(final boolean inviteable) {
        this.inviteable = inviteable;
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("UPDATE SPACE SET INVITEABLE = " + String.valueOf(inviteable) + " WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem updating space inviteable status in database");
            Log.err("Space", "UPDATE SPACE SET INVITEABLE = " + String.valueOf(inviteable) + " WHERE ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    /**
    * Set the value of closed for this Space.
    *
    * @param closed The new value of closed.
    */
    protected void setClosed(final boolean closed) {
        // Unlike the other setters this touches memory only, and neither save nor load handles a
        // closed column, so a freshly loaded space starts with closed false.
        this.closed = closed;
    }

    /**
	* Set the host id for this space and store it in the database.
	*
	* @param hostId The host id for this space.
	*/
    protected void updateHostId(final String hostId) {
        // Differs from the inherited setHostId, which changes the field without writing the
        // HOST_ID column.
        this.hostId = hostId;
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("UPDATE SPACE SET HOST_ID = '" + hostId + "' WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem updating localTransactionStamp in database");
            Log.err("Space", "UPDATE SPACE SET HOST_ID = " + hostId + " WHERE ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    public void setLocalTimestamp(final long localTimestamp) {
        this.localTimestamp = localTimestamp;
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            // The timestamp is written unquoted here but quoted by save; load reads it back by
            // parsing the column's string form with Long.parseLong.
            pool.executeUpdate("UPDATE SPACE SET LOCAL_TIMESTAMP = " + localTimestamp + " WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem updating localTransactionStamp in database");
            Log.err("Space", "UPDATE SPACE SET LOCAL_TIMESTAMP = " + localTimestamp + " WHERE ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    public void setHostTimestamp(final long hostTimestamp) {
        this.hostTimestamp = hostTimestamp;
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("UPDATE SPACE SET HOST_TIMESTAMP = " + hostTimestamp + " WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem updating hostTransactionStamp in database");
            Log.err("Space", "UPDATE SPACE SET HOST_TIMESTAMP = " + hostTimestamp + " WHERE ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }


    // ============================================
    // Protected Get Members
    // ============================================
    public Vector getSortedResourceIds(final String orderby) {
        // orderby is appended verbatim after ORDER BY, so it must be a column expression: passing
        // "RESOURCE_ID DESC" ends the query with ORDER BY RESOURCE_ID DESC. Any failure is logged
        // and yields whatever ids were collected so far, possibly none.
        final ConnectionManager pool = ConnectionManager.getInstance();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        final Vector resourceIds = new Vector();
        try {
            con = pool.getConnection();
            stmt = con.createStatement();

            rs = stmt.executeQuery("SELECT RESOURCE_ID FROM RESOURCES WHERE SPACE_ID = '" + spaceId + "' " +
              "ORDER BY " + orderby);
            while (rs.next()) {
                resourceIds.add(rs.getString("RESOURCE_ID"));
            }
        } catch (final Exception e) {
            Log.err("Space", "Problems retrieving sorted space resources.");
            Log.err("Space", e);
        } finally {
            // Errors while closing are ignored, and releaseConnection sits outside that inner try,
            // so the connection goes back to the pool whether the query succeeded or not.
            try {
                rs.close();
                stmt.close();
            } catch (final Exception f) {}
            pool.releaseConnection(con);
        }

        return resourceIds;
    }

    public Vector getResourceIds() {
        final ConnectionManager pool = ConnectionManager.getInstance();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        final Vector resourceIds = new Vector();
        try {
            con = pool.getConnection();
            stmt = con.createStatement();

            // Same query as getSortedResourceIds without ordering, so the ids come back in
            // whatever order the database returns.
            rs = stmt.executeQuery("SELECT RESOURCE_ID FROM RESOURCES WHERE SPACE_ID = '" + spaceId + "'");
            while (rs.next()) {
                resourceIds.add(rs.getString("RESOURCE_ID"));
            }
        } catch (final Exception e) {
            Log.err("Space", "Problems retrieving space resources.");
            Log.err("Space", e);
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (final Exception f) {}
            pool.releaseConnection(con);
        }

        return resourceIds;
    }

    /**
     * Writes only the MEMBERS row; the members cache gains the id later, when isMember finds the
     * row or load runs. Any SQLException, such as one raised by a table constraint, gives false.
     */
    protected boolean addMember(final String memberId) {
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("INSERT INTO MEMBERS (SPACE_ID,PERSON_ID) VALUES('" + spaceId + "','" + memberId + "')");

            return true;
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem adding member into database");
            Log.err("Space", "INSERT INTO MEMBERS (SPACE_ID,PERSON_ID) VALUES('" + spaceId + "','" + memberId + "')");
            Log.err("Space", sqle);

            return false;
        }
    }

    /**
    * Remove a member from this Space.
    *
    * @return True/Changed | False/NotChanged
    */
    public boolean removeMember(final String memberId) {
        // True means the DELETE ran without an SQLException, not that a row matched, since the
        // update count is not checked; the members cache is left as it is.
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("DELETE FROM MEMBERS WHERE PERSON_ID = '" + memberId +
              "' AND SPACE_ID = '" + spaceId + "'");
            Log.dev("Space", "DELETE FROM MEMBERS WHERE PERSON_ID = '" + memberId +
              "' AND SPACE_ID = '" + spaceId + "'");

            return true;
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem removing member from database");
            Log.err("Space", "DELETE FROM MEMBERS WHERE PERSON_ID = '" + memberId + "' AND SPACE_ID = '" +
              spaceId + "'");
            Log.err("Space", sqle);

            return false;
        }
    }

    /**
    * Checks whether the given person is a member of this Space, looking in the
    * database if the member cache does not know it.
    */
    public boolean isMember(final String memberId) {
        // Cache hits answer without a query; only positive database results are cached, so a
        // person who is not a member is looked up again on every call.
        if (members.containsKey(memberId))
            return true;

        final ConnectionManager pool = ConnectionManager.getInstance();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = pool.getConnection();
            // Unlike most queries here, the ids are bound as parameters rather than joined into
            // the SQL text.
            stmt = con.prepareStatement("SELECT * FROM MEMBERS WHERE SPACE_ID = ? AND PERSON_ID = ?");
            stmt.setString(1, spaceId);
            stmt.setString(2, memberId);
            rs = stmt.executeQuery();
            // Returning from inside try still runs finally, so the connection is released on this
            // path too.
            if (!rs.next())
                return false;

            // The cached value is the display name from PersonManager, whereas load caches the
            // EMAIL column and the current user's username; isMember only looks at keys, so the
            // value's form does not matter here.
            members.put(memberId, PersonManager.getInstance().getDisplayName(memberId));
            return true;
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem adding resource-space relation into database");
            Log.err("Space", "SELECT * FROM MEMBERS WHERE SPACE_ID = '" + spaceId +
              "' AND PERSON_ID = '" + memberId + "'");
            Log.err("Space", sqle);
            return false;
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (final Exception f) {}
            pool.releaseConnection(con);
        }
    }

    /**
	* Remove all relations of members and this Space
	*/
    public void removeMembers() {
        // Removes every MEMBERS row of this space in one statement; the in-memory members cache is
        // not cleared.
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("DELETE FROM MEMBERS WHERE SPACE_ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem removing members from database");
            Log.err("Space", "DELETE FROM MEMBERS WHERE SPACE_ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    /**
	* Remove space from database
	*/
    public void deleteSpace() {
        // Deletes only the SPACE row; MEMBERS and RESOURCES rows stay until removeMembers and
        // removeResourceRelations are called.
        Log.dev("Space", "Removing space: " + spaceId);
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("DELETE FROM SPACE WHERE ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem removing space from database");
            Log.err("Space", "DELETE FROM SPACE WHERE ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }

    /**
	* Remove all relations of resources and this Space
	*/
    public void removeResourceRelations() {
        // The log line names the space by name while the DELETE matches on spaceId.
        Log.dev("Space", "Removing resource space relationships: " + name);
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("DELETE FROM RESOURCES WHERE SPACE_ID = '" + spaceId + "'");
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem removing resource-space relations from database");
            Log.err("Space", "DELETE FROM RESOURCES WHERE SPACE_ID = '" + spaceId + "'");
            Log.err("Space", sqle);
        }
    }


    /**
    * Add a Resource to this Space.
    *
    * @param resource The Resource to add to this Space.
    * @see #removeResource
    */
    protected boolean addResource(final Resource resource) {
        // Only the RESOURCES link row is written; the resources cache is filled by load. A null
        // resource throws NullPointerException from getResourceId, which the SQLException handler
        // does not catch.
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("INSERT INTO RESOURCES (SPACE_ID,RESOURCE_ID) " +
              "VALUES('" + spaceId + "','" + resource.getResourceId() + "')");

            return true;
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem adding resource-space relation into database");
            Log.err("Space", "INSERT INTO RESOURCES (SPACE_ID,RESOURCE_ID) " +
              "VALUES('" + spaceId + "','" + resource.getResourceId() + "')");
            Log.err("Space", sqle);

            return false;
        }
    }

    /**
    * Remove a Resource from this Space.
    *
    * @param resourceId The Id of resource to remove from space
    * @see #addResource
    */
    public boolean removeResource(final String resourceId) {
        // As with removeMember, true means no SQLException, even when no link row matched
        // resourceId.
        final ConnectionManager pool = ConnectionManager.getInstance();
        try {
            pool.executeUpdate("DELETE FROM RESOURCES WHERE SPACE_ID = '" + spaceId + "' " +
              "AND RESOURCE_ID = '" + resourceId + "'");

            return true;
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem removing resource-space relation from database");
            Log.err("Space", "DELETE FROM RESOURCES WHERE SPACE_ID = '" + spaceId + "' " +
              "AND RESOURCE_ID = '" + resourceId + "'");
            Log.err("Space", sqle);

            return false;
        }
    }

    /**
    * Insert the row of this Space into the database.
    */
    protected void save() {
        // name and ownerId are required; without either, an error is logged and nothing is
        // inserted. It issues an INSERT, never an UPDATE, so changes to an existing row go through
        // the setters.
        if (name == null || ownerId == null) {
            Log.err("Space", "Problem with creating a space");
            return;
        }

        final ConnectionManager pool = ConnectionManager.getInstance();
        final StringBuffer saveSQL = new StringBuffer();

        saveSQL.append("INSERT INTO SPACE (ID, NAME, OWNER_ID, HOST_ID, LOCAL_TIMESTAMP, " +
          "HOST_TIMESTAMP, PERSISTENT, FROZEN, INVITEABLE, INVITE_KEY) VALUES ('");
        saveSQL.append(spaceId);
        saveSQL.append("',");
        // No quote marks surround this value in the SQL built here, so the text returned by
        // ConnectionManager.quote stands as the whole NAME literal.
        saveSQL.append(ConnectionManager.quote(name));
        saveSQL.append(",'");
        saveSQL.append(ownerId);
        saveSQL.append("','");
        // StringBuffer appends a null String as the four letters null, so a null hostId is stored
        // as the text 'null', not SQL NULL; inviteKey behaves the same way.
        saveSQL.append(hostId);
        saveSQL.append("','");
        // Timestamps go in quoted while the setters write them unquoted. With spaceId s1, ownerId
        // o1, hostId h1, timestamps 5 and 7, persistent true, frozen and inviteable false and an
        // empty key, the values read ('s1',<quoted name>,'o1','h1','5','7',true,false,false,'').
        saveSQL.append(localTimestamp);
        saveSQL.append("','");
        saveSQL.append(hostTimestamp);
        saveSQL.append("',");
        saveSQL.append(persistent);
        saveSQL.append(",");
        saveSQL.append(frozen);
        saveSQL.append(",");
        saveSQL.append(inviteable);
        saveSQL.append(",'");
        saveSQL.append(inviteKey);
        saveSQL.append("')");

        try {
            // A failed insert is only logged; save returns nothing, so callers cannot tell it
            // failed, and afterSave is not called from here.
            pool.executeUpdate(saveSQL.toString());
        } catch (final SQLException sqle) {
            Log.err("Space", "Problem writing space to database");
            Log.err("Space", saveSQL.toString());
            Log.err("Space", sqle);
        }
    }

    /**
    * Hook for saving additional rows in other tables; does nothing here.
	*/
	protected void afterSave() {}

    /**
    * Initialize this Space from the database.
    */
    public void load() {
        // A null spaceId skips everything. The members and resources caches are added to, not
        // cleared, so loading twice merges entries and keeps ones whose rows were deleted.
        if (spaceId != null) {
            // load detailed info
            final ConnectionManager pool = ConnectionManager.getInstance();
            Connection con = null;
            Statement stmt = null;
            ResultSet rs = null;

            try {
                con = pool.getConnection();
                stmt = con.createStatement();

                rs = stmt.executeQuery("SELECT * FROM SPACE WHERE ID = '" + spaceId + "'");

                // When no SPACE row matches, the fields keep their current values but the member
                // and resource queries below still run.
                if (rs.next()) {
                    name = rs.getString("NAME");
                    hostId = rs.getString("HOST_ID");
                    ownerId = rs.getString("OWNER_ID");

                    // A failed parse, including a NULL column since Long.parseLong rejects null,
                    // is logged and leaves the previous timestamp in place.
                    try {
                        hostTimestamp = Long.parseLong(rs.getString("HOST_TIMESTAMP"));
                    } catch (final Exception e) {
                        Log.err("Space", "Problem loading host timestamp");
                    }

                    try {
                        localTimestamp = Long.parseLong(rs.getString("LOCAL_TIMESTAMP"));
                    } catch (final Exception e) {
                        Log.err("Space", "Problem loading local timestamp");
                    }

                    // This overwrites the default taken from the space.autosync property; a NULL
                    // column reads as false.
                    persistent = rs.getBoolean("PERSISTENT");
                    inviteKey = rs.getString("INVITE_KEY");
                    frozen = rs.getBoolean("FROZEN");
                    inviteable = rs.getBoolean("INVITEABLE");
                }

                // check for members
                rs = stmt.executeQuery("SELECT ID,EMAIL FROM MEMBERS,PERSON WHERE " +
                  "ID = PERSON_ID AND SPACE_ID = '" + spaceId + "'");

                // Each executeQuery on the same Statement closes the previous ResultSet, as JDBC
                // requires, so only the last one is left for finally to close. Here each member's
                // id maps to the EMAIL column joined from PERSON.
                while (rs.next()) {
                    try {
                        final String memberId = rs.getString("ID");
                        final String memberDisplayName = rs.getString("EMAIL");

                        members.put(memberId, memberDisplayName);
                    } catch (final Exception e) {
                        Log.err("Space", "Problem loading member");
                    }
                }

                // check if current user is member of this space.
                final String currentUserId = Session.getInstance().getUserId();
                // Any exception in this lookup reaches the outer catch, which skips the remaining
                // membership check and all resource loading.
                final String currentUserDisplayName = PersonManager.getInstance().getPerson(currentUserId).getUsername();
                // If the current user belongs to the space, their entry is replaced with their
                // username, so an id first cached with an email ends up mapped to the username.
                rs = stmt.executeQuery("SELECT PERSON_ID FROM MEMBERS WHERE PERSON_ID = '" + currentUserId +
                  "' AND SPACE_ID = '" + spaceId + "'");

                if (rs.next()) {
                    try {
                        members.put(currentUserId, currentUserDisplayName);
                        Log.dev("Space", "loading user: " + currentUserDisplayName + " into space: " + this.name);
                    } catch (final Exception e) {
                        Log.err("Space", "Problem loading member: " + e.getMessage());
                        Log.err("Space", e);
                        Log.err("Space", "SELECT PERSON_ID FROM MEMBERS WHERE PERSON_ID = '" + currentUserId +
                          "' AND SPACE_ID = '" + spaceId + "'");
                    }
                }

                // check for resources
                final SpinResourceManager rm = SpinResourceManager.getInstance();
                Resource resource = null;
                rs = stmt.executeQuery("SELECT * FROM RESOURCES WHERE SPACE_ID = '" + spaceId + "'");
                while (rs.next()) {
                    try {
                        final String resourceId = rs.getString("RESOURCE_ID");
                        // Hashtable rejects null values, so if getResource returns null the put
                        // throws; the inner catch logs it and moves on to the next row.
                        resource = rm.getResource(resourceId);
                        resources.put(resourceId, resource);
                    } catch (final Exception e) {
                        Log.err("Space", "Problem loading resource");
                    }
                }
            } catch (final Exception e) {
                Log.err("Space", "Problems loading space transactions.");
                Log.err("Space", e);
            } finally {
                try {
                rs.close();
                stmt.close();
                } catch (final Exception f) {}
                pool.releaseConnection(con);
            }
        }
    }

    /**
     * The parameter hides the inherited ownerId field, so rows are filtered by the owner passed
     * in, not by the space's owner. The join matches RESOURCES link rows to RESOURCE rows by id
     * and leaves out those of type tdchat.
     */
    protected Vector getResourceIdsOwnedBy(final String ownerId) {
        final ConnectionManager pool = ConnectionManager.getInstance();
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final Vector resourceIds = new Vector();
        try {
            con = pool.getConnection();
            stmt = con.prepareStatement("SELECT ID FROM RESOURCES,RESOURCE WHERE RESOURCE_ID = ID " +
              "AND RESOURCES.SPACE_ID = ? AND OWNER_ID = ? AND TYPE <> 'tdchat'");
            stmt.setString(1, spaceId);
            stmt.setString(2, ownerId);
            rs = stmt.executeQuery();
            while (rs.next())
                resourceIds.add(rs.getString("ID"));
        } catch (final Exception e) {
            Log.err("Space", "Problems loading space transactions.");
            Log.err("Space", e);
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (final Exception f) {}
            pool.releaseConnection(con);
        }

        return resourceIds;
    }

    /* Hands the queued invites for this space on to the invited persons. */
    public void acceptQueuedInvites() {
        // Rows in SPACE_INVITES are only read here, not deleted. Each person's acceptInvite gets
        // its own catch of Throwable, so one failing person does not stop the rest of the loop.
        final ConnectionManager pool = ConnectionManager.getInstance();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            con = pool.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery("SELECT PERSON_ID FROM SPACE_INVITES WHERE SPACE_ID = '" + spaceId + "'");
            while (rs.next()) {
				try {
					PersonManager.getInstance().getPerson(rs.getString("PERSON_ID")).acceptInvite(spaceId);
				} catch (final Throwable t) {
					Log.err("Space", t);
				}
            }
        } catch (final Exception e) {
            Log.err("Space", "Problems removing queued space invites.");
            Log.err("Space", e);
        } finally {
            try {
                rs.close();
                stmt.close();
            } catch (final Exception f) {}
            pool.releaseConnection(con);
        }
    }
}
