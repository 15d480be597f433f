/*
 * Persists a resource's fields and metadata in two database tables through ConnectionManager: one
 * RESOURCE row keyed by ID and one METADATA row per key, with values encrypted on write and
 * decrypted on load. store inserts the row plus every given metadata entry, updateDatabase
 * rewrites the name, host and all metadata values already held, insertMetaData adds a single key,
 * and load reads both tables back into the inherited fields. Each method borrows a connection and
 * returns it in a finally block. prepare and finish do nothing here.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

public abstract class ResourceData extends AbstractResource
{
    
    public void prepare()
    {
    }
    
    public void finish()
    {
    }
    
    public void store( MetaData data )
    {
        ConnectionManager db = ConnectionManager.getInstance();
        StringBuffer query = new StringBuffer();
        // Nothing is written unless owner, name and resource ID are all non-empty; otherwise the
        // values are logged and the method returns.
        if ( isNotEmpty( super.ownerId ) && isNotEmpty( super.name ) && isNotEmpty( super.resourceId ) )
        {
            query.append( "INSERT INTO RESOURCE (ID, NAME, TYPE, HOST_ID, OWNER_ID, PARENT_ID, SPACE_ID) " );
            query.append( "VALUES (?, ?, ?, ?, ?, ?, ?)" );
            Connection conn = null;
            PreparedStatement state = null;
            try
            {
                conn = db.getConnection();
                state = conn.prepareStatement( query.toString() );
                state.setString( 1, super.resourceId );
                state.setString( 2, super.name );
                state.setString( 3, String.valueOf( super.type ) );
                state.setString( 4, String.valueOf( hostId ) );
                state.setString( 5, super.ownerId );
                state.setString( 6, super.parentId );
                state.setString( 7, String.valueOf( spaceId ) );
                state.executeUpdate();
                // The first statement is closed and nulled so that the finally block closes only
                // the metadata statement.
                closeStatement( state );
                state = null;
                query = new StringBuffer( "INSERT INTO METADATA (RESOURCE_ID, KEY, DATA) VALUES (?, ?, ?)" );
                state = conn.prepareStatement( query.toString() );
                Enumeration e = data.keys();
                while ( e.hasMoreElements() )
                {
                    String key = (String) e.nextElement();
                    // A failing key is logged and the loop goes on, so one bad entry does not stop
                    // the remaining keys from being written.
                    try
                    {
                        state.setString( 1, super.resourceId );
                        state.setString( 2, key );
                        state.setString( 3, db.encryptString( (String) data.get( key ) ) );
                        state.executeUpdate();
                    }
                    catch ( SQLException s )
                    {
                        Log.err( "ResourceData", "Problem writing resource metadata to database" );
                        Log.err( "ResourceData", query.toString() );
                        Log.err( "ResourceData", s );
                    }
                }
            }
            catch ( SQLException e )
            {
                Log.err( "ResourceData", "Problem writing resource to database" );
                Log.err( "ResourceData", query.toString() );
                Log.err( "ResourceData", e );
            }
            catch ( Exception e )
            {
                // Any other exception is logged too, so store never passes a failure to its
                // caller.
                Log.err( "ResourceData", "Problems inserting metadata into database" );
                Log.err( "ResourceData", e );
            }
            finally
            {
                closeStatement( state );
                db.releaseConnection( conn );
            }
        }
        else
        {
            Log.err( "ResourceData", "BAD DATA - Could not insert resource" );
            Log.err( "ResourceData", "OwnerID: " + super.ownerId );
            Log.err( "ResourceData", "Name: " + super.name );
            Log.err( "ResourceData", "ResourceID: " + super.resourceId );
        }
    }

   
    
    /**
     * Only existing METADATA rows are changed; a key without a row matches zero rows, so a new key
     * needs insertMetaData first, as Resource.update does for keys it has not seen.
     */
    protected void updateDatabase() throws Exception
    {
        ConnectionManager db = ConnectionManager.getInstance();
        Connection conn = null;
        PreparedStatement state = null;
        try
        {
            conn = db.getConnection();
            StringBuffer query = new StringBuffer();
            query.append( "UPDATE RESOURCE SET NAME = ?, HOST_ID = ? WHERE ID = ?" );
            state = conn.prepareStatement( query.toString() );
            state.setString( 1, super.name );
            state.setString( 2, String.valueOf( hostId ) );
            state.setString( 3, String.valueOf( super.resourceId ) );
            state.executeUpdate();
            // Closed and nulled before reuse, so finally does not close the same statement twice.
            closeStatement( state );
            state = null;
            
            query = new StringBuffer( "UPDATE METADATA SET DATA = ? WHERE RESOURCE_ID = ? AND KEY = ?" );
            state = conn.prepareStatement( query.toString() );
            Enumeration e = super.metaData.keys();
            while ( e.hasMoreElements() )
            {
                String key = (String) e.nextElement();
                // The value is encrypted the same way store and insertMetaData do, so load can
                // decrypt it.
                state.setString( 1, db.encryptString( (String) super.metaData.get( key ) ) );
                state.setString( 2, String.valueOf( super.resourceId ) );
                state.setString( 3, key );
                state.executeUpdate();
            }
        }
        catch ( SQLException e )
        {
            // An SQLException is rewrapped with the resource ID; other exceptions pass through
            // unchanged.
            throw new Exception( "Problems modifing resource " + super.resourceId + ": " + e.getMessage() );
        }
        finally
        {
            closeStatement( state );
            db.releaseConnection( conn );
        }
    }
    
    /**
     * Writes one encrypted key/value row; failures are logged, not thrown.
     */
    public void insertMetaData( String key, String data )
    {
        ConnectionManager db = ConnectionManager.getInstance();
        StringBuffer query = new StringBuffer();
        Connection conn = null;
        PreparedStatement state = null;
        try
        {
            query.append( "INSERT INTO METADATA (RESOURCE_ID, KEY, DATA) VALUES (?, ?, ?)" );
            conn = db.getConnection();
            state = conn.prepareStatement( query.toString() );
            state.setString( 1, String.valueOf( super.resourceId ) );
            state.setString( 2, key );
            state.setString( 3, db.encryptString( data ) );
            state.executeUpdate();
        }
        catch ( Exception e )
        {
            Log.err( "ResourceData", "Problem writing metadata to database" );
            Log.err( "ResourceData", query.toString() );
            Log.err( "ResourceData", e );
        }
        finally
        {
            closeStatement( state );
            db.releaseConnection( conn );
        }
    }
    
    private void closeStatement( PreparedStatement state )
    {
        // A null statement means preparation never succeeded, so there is nothing to close.
        if ( state == null ) return;
        try
        {
            state.close();
        }
        catch ( SQLException e )
        {
        }
    }
    
    
    /**
     * Load the Resource from the database using the resourceId
     */
    public void load()
    {
        ConnectionManager db = ConnectionManager.getInstance();
        StringBuffer query = new StringBuffer();
        Connection conn = null;
        PreparedStatement state = null;
        ResultSet results = null;
        try
        {
            conn = db.getConnection();
            query.append( "SELECT * FROM RESOURCE WHERE ID = ?" );
            state = conn.prepareStatement( query.toString() );
            state.setString( 1, super.resourceId );
            results = state.executeQuery();
            // When no row matches, name, type and the other fields keep their previous values, and
            // the metadata query still runs.
            if ( results.next() )
            {
                super.name = results.getString( "NAME" );
                super.type = results.getString( "TYPE" );
                super.ownerId = results.getString( "OWNER_ID" );
                hostId = results.getString( "HOST_ID" );
                super.parentId = results.getString( "PARENT_ID" );
                super.spaceId = results.getString( "SPACE_ID" );
            }
            results.close();
            state.close();
            
            query = new StringBuffer( "SELECT * FROM METADATA WHERE RESOURCE_ID = ?" );
            state = conn.prepareStatement( query.toString() );
            state.setString( 1, super.resourceId );
            results = state.executeQuery();
            while ( results.next() )
            {
                // Entries are added to the existing metaData, so a key loaded here replaces any
                // value already held under it.
                super.metaData.put( results.getString( "KEY" ), db.decryptString( results.getString( "DATA" ) ) );
            }
        }
        catch ( Exception e )
        {
            Log.err( "ResourceData", "Problem loading resources from database " + query );
            Log.err( "ResourceData", e );
        }
        finally
        {
            // Any exception from closing, including when results or state was never assigned, is
            // ignored so that the connection is still released.
            try
            {
                results.close();
                state.close();
            }
            catch ( Exception e )
            {
            }
            db.releaseConnection( conn );
        }
    }   
    
    /**
     * Check if a string is neither null nor empty
     * @param in the string
     * @return true if the string is neither null nor empty
     */
    private boolean isNotEmpty( String in )
    {
        // For example "" gives false, while " " gives true because its length is 1.
        return in != null && in.length() > 0;
    }
}
