/*
 * Database access for the resource cache. Each query method borrows a connection from the
 * ConnectionManager singleton, runs SQL with bound parameters against the RESOURCE, TRANSACTIONS,
 * METADATA and RESOURCES tables, and releases the connection in a finally block. The public
 * methods log errors instead of throwing, so callers see false, 0, "0", or a map filled only up to
 * the failure. loadResources seeds the inherited resources table with one Resource per RESOURCE
 * row; the child and type queries copy id-to-name pairs into a caller's MetaData. Version values
 * from METADATA go through decryptString before use.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.MetaData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SpinResourceManagerData extends SpinResourceBase {

  protected void loadResources() {
    Log.dev("ResourceManagerData","STARTING RESOURCE LOAD");
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    try {
      con = db.getConnection();
      st = con.createStatement();
      // Only the ID column is read, and each cached Resource is built from its id alone; a failure
      // part way through keeps the rows already added.
      rs = st.executeQuery("SELECT ID FROM RESOURCE");
      while (rs.next()) {
        String r_id = rs.getString("ID");
        resources.put(r_id,new Resource(r_id));
      }
    }
    catch (Exception e) {
      Log.err("ResourceManagerData","Problems loading resources");
      Log.err("ResourceManagerData",e);
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
  }


  /**
   * prop is not cleared first, so its existing keys stay and any child id already present has its
   * name overwritten.
   */
  public void loadChildResources(String r_id,MetaData prop) {
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = db.getConnection();
      st = con.prepareStatement("SELECT ID,NAME FROM RESOURCE WHERE "
                                +"PARENT_ID = ?");
      st.setString(1,r_id);

      rs = st.executeQuery();

      while (rs.next()) {
        prop.put(rs.getString("ID"),rs.getString("NAME"));
      }

    }
    catch (Exception e) {
      Log.err("ResourceManagerData","Problems getting child resources");
      Log.err("ResourceManagerData","SELECT ID,NAME FROM RESOURCE WHERE "
                           +"PARENT_ID = '"+r_id+"'");
      Log.err("ResourceManagerData",e);
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
  }

  /**
   * Returns a new table mapping each child id to its owner id; after an error it returns whatever
   * was read before the failure.
   */
  public Hashtable getChildOwners(String parentId) {
    ConnectionManager db = ConnectionManager.getInstance();
    Hashtable owners = new Hashtable();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = db.getConnection();
      st = con.prepareStatement("SELECT ID,OWNER_ID FROM RESOURCE WHERE "
                                +"PARENT_ID = ?");
      st.setString(1,parentId);

      rs = st.executeQuery();

      while (rs.next()) {
        owners.put(rs.getString("ID"),rs.getString("OWNER_ID"));
      }

    }
    catch (Exception e) {
      Log.err("ResourceManagerData","Problems getting child resources");
      Log.err("ResourceManagerData","SELECT ID,OWNER_ID FROM RESOURCE WHERE "
                           +"PARENT_ID = '"+parentId+"'");
      Log.err("ResourceManagerData",e);
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
    return owners;
  }
  
  public boolean hasChildResources(String r_id) {
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = db.getConnection();
      st = con.prepareStatement("SELECT ID FROM RESOURCE WHERE "
                                +"PARENT_ID = ?");
      st.setString(1,r_id);

      rs = st.executeQuery();

      // The first row alone decides the answer, and any error leads to the false at the end.
      if (rs.next()) return true;
      else return false;
    }
    catch (Exception e) {
      Log.err("ResourceManagerData","Problems checking for child resources");
      Log.err("ResourceManagerData","SELECT ID FROM RESOURCE WHERE "
                           +"PARENT_ID = '"+r_id+"'");
      Log.err("ResourceManagerData",e);
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
    return false;
  }

  // binds the parent id and then each '|' separated type to the placeholders
  private void bindTypeQuery(PreparedStatement ps,String r_id,String type) throws SQLException {
    ps.setString(1,r_id);
    StringTokenizer types = new StringTokenizer(type,"|");
    // Type values start at placeholder 2 because placeholder 1 holds the parent id. The token
    // count must match the number of type placeholders in the query, which holds because the query
    // was built by splitting the same string.
    for (int i = 2; types.hasMoreTokens(); i++) ps.setString(i,types.nextToken());
  }
  
  /**
   * Runs two queries of the same shape. The first covers children whose ADD transaction is
   * AUTHORIZED, ordered by TRANSACTION_STAMP; the second covers those still PENDING, ordered by
   * COMMITTED_DATE. Both put into prop, so a child found by both ends up with the name from the
   * pending query.
   */
  public void loadChildResourcesByType(String r_id,String type,MetaData prop) {
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    StringTokenizer typeTokens = null;
    StringBuffer query = new StringBuffer();
    try {
      con = db.getConnection();
      
      query.append("SELECT r.ID,r.NAME ");
      query.append("FROM RESOURCE r,TRANSACTIONS t ");
      query.append("WHERE t.OBJECT_ID = r.id AND ");
      query.append("t.STATUS = 'AUTHORIZED' AND ");
      query.append("t.TYPE = 'ADD' AND ");
      query.append("r.PARENT_ID = ? AND ");
      query.append("(r.TYPE = ");

      // Adds one placeholder per type: for "DOC|IMG" the clause becomes (r.TYPE = ? OR r.TYPE =
      // ?), and bindTypeQuery then sets parameter 1 to r_id, 2 to DOC and 3 to IMG.
      typeTokens = new StringTokenizer(type,"|");
      while (typeTokens.hasMoreTokens()) {
        typeTokens.nextToken();
        query.append("?");
        if (typeTokens.hasMoreTokens())
          query.append(" OR r.TYPE = ");
      }
      query.append(") ORDER BY t.TRANSACTION_STAMP");
      
      st = con.prepareStatement(query.toString());
      bindTypeQuery(st,r_id,type);
      rs = st.executeQuery();

      while (rs.next()) {
        prop.put(rs.getString("ID"),rs.getString("NAME"));
      }
      // The first result set and statement are closed here before st and rs are reused, leaving
      // only the second pair for the finally block.
      rs.close();
      st.close();

      StringBuffer pendingQuery = new StringBuffer();
      
      pendingQuery.append("SELECT r.ID,r.NAME ");
      pendingQuery.append("FROM RESOURCE r,TRANSACTIONS t ");
      pendingQuery.append("WHERE t.OBJECT_ID = r.id AND ");
      pendingQuery.append("t.STATUS = 'PENDING' AND ");
      pendingQuery.append("t.TYPE = 'ADD' AND ");
      pendingQuery.append("r.PARENT_ID = ? AND ");
      pendingQuery.append("(r.TYPE = ");

      // A new tokenizer is needed because the first one is already exhausted.
      typeTokens = new StringTokenizer(type,"|");
      while (typeTokens.hasMoreTokens()) {
        typeTokens.nextToken();
        pendingQuery.append("?");
        if (typeTokens.hasMoreTokens())
          pendingQuery.append(" OR r.TYPE = ");
      }
      pendingQuery.append(") ORDER BY t.COMMITTED_DATE");
      
      st = con.prepareStatement(pendingQuery.toString());
      bindTypeQuery(st,r_id,type);
      rs = st.executeQuery();
      
      while (rs.next()) {
        prop.put(rs.getString("ID"),rs.getString("NAME"));
      }
      
    }
    catch (Exception e) {
      Log.err("ResourceManagerData","Problems getting child resources by type");
      Log.err("ResourceManagerData",e);
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
  }
  
  public void loadSpaceResourcesByType(String spaceId,String type,MetaData prop) {
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = db.getConnection();
      // Unlike the child queries, this joins RESOURCES to RESOURCE on RESOURCE_ID and matches a
      // single exact type, with no splitting on '|'.
      st = con.prepareStatement("SELECT ID,NAME FROM RESOURCES, RESOURCE WHERE "
                                +  "ID = RESOURCE_ID AND "
                                +  "SPACE_ID = ? AND "
                                +  "TYPE = ?");
      st.setString(1,spaceId);
      st.setString(2,type);

      rs = st.executeQuery();

      while (rs.next()) {
        prop.put(rs.getString("ID"),rs.getString("NAME"));
      }

    }
    catch (Exception e) {
      Log.err("ResourceManagerData","Problems getting resources by type");
      Log.err("ResourceManagerData","SELECT ID,NAME FROM RESOURCE,RESOURCES WHERE "
                           +  "ID = RESOURCE_ID AND "
                           +  "SPACE_ID = '"+spaceId+"' AND "
                           +  "TYPE = '"+type+"'");
      Log.err("ResourceManagerData",e);
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
  }
  
  public String getResourceVersion(String r_id) {
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = db.getConnection();
      st = con.prepareStatement("SELECT KEY,DATA FROM RESOURCE,METADATA WHERE "
                                + "ID = ? "
                                + "AND ID = RESOURCE_ID "
                                + "AND KEY = 'version'");
      st.setString(1,r_id);
      
      rs = st.executeQuery();

      // Only the first row is used, and its DATA is decrypted before it is returned; a null key,
      // no matching row or any error all lead to "0".
      if (rs.next()) {
        String key = rs.getString("KEY");
        if (key != null) {
          if (key.equalsIgnoreCase("version"))
            return db.decryptString(rs.getString("DATA"));
        }
        else return "0";
      }
    }
    catch (Exception e) {
      Log.err("ResourceManagerData","Problems getting version from parent");
      Log.err("ResourceManagerData","SELECT DATA FROM RESOURCE,METADATA WHERE "
                               + "ID = '"+r_id+"' "
                               + "AND ID = RESOURCE_ID "
                               + "AND KEY = 'version'");
      Log.err("ResourceManagerData",e);
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
    return "0";
  }

  // highest last dot-separated version part among the child resources
  public int getMaxChildVersion(String r_id) {
    int maxVer = 0;
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      con = db.getConnection();
      st = con.prepareStatement("SELECT KEY,DATA FROM RESOURCE,METADATA WHERE "
                                + "PARENT_ID = ? "
                                + "AND ID = RESOURCE_ID "
                                + "AND KEY = 'version'");
      st.setString(1,r_id);
      
      rs = st.executeQuery();

      while (rs.next()) {
        String key = rs.getString("KEY");
        if (key != null) {
          if (key.equalsIgnoreCase("version")) {
            String ver = db.decryptString(rs.getString("DATA"));
            if ((ver != null) && (ver.length() > 0)) {
              // Only the last dot-separated part counts: "1.2.7" gives 7 and "3" gives 3. Null or
              // empty versions are skipped, but a last part that is not an integer makes parseInt
              // throw, and the catch then returns 0 for the whole call.
              StringTokenizer versionParts = new StringTokenizer(ver,".");
              String v = "0";
              while (versionParts.hasMoreTokens()) {
                v = versionParts.nextToken();
              }
              int i = Integer.parseInt(v);
              if (i > maxVer) maxVer = i;
            }
          }
        }
      }
    }
    catch (Exception e) {
      Log.dev("ResourceManagerData","No version available returning 0.");
      Log.err("ResourceManagerData",e);
      return 0;
    }
    finally {
      try { rs.close(); st.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
    return maxVer;
  }

  /**
   * Removes resource and resource metadata from the database
   * resource.
   */
  public boolean deleteResource (String pResourceId) {
    try {
      // The RESOURCE delete runs first, each delete on its own borrowed connection; false is
      // returned as soon as either one throws, so a metadata failure is reported after the
      // resource delete has already run.
      executeDelete("DELETE FROM RESOURCE WHERE ID = ?", pResourceId);
    }
    catch (Exception sqle) {
      Log.err("ResourceManagerData","Problem removing resource from database");
      Log.err("ResourceManagerData","DELETE FROM RESOURCE WHERE ID = '" + pResourceId + "'");
      Log.err("ResourceManagerData",sqle);
      return false;
    }

    try {
      executeDelete("DELETE FROM METADATA WHERE RESOURCE_ID = ?", pResourceId);
    }
    catch (Exception sqle) {
      Log.err("ResourceManagerData","Problem removing resource metadata from database");
      Log.err("ResourceManagerData","DELETE FROM METADATA WHERE RESOURCE_ID = '" + pResourceId + "'");
      Log.err("ResourceManagerData",sqle);
      return false;
    }

    return true;
  }

  // runs a DELETE statement with the id bound to its single placeholder
  private void executeDelete(String sql, String id) throws Exception {
    ConnectionManager db = ConnectionManager.getInstance();
    Connection con = null;
    PreparedStatement ps = null;
    // Exceptions from getting the connection, preparing or executing propagate to the caller,
    // while the close and the release in the finally block still run.
    try {
      con = db.getConnection();
      ps = con.prepareStatement(sql);
      ps.setString(1,id);
      ps.executeUpdate();
    }
    finally {
      try { ps.close(); }
      catch (Exception e) {}
      db.releaseConnection(con);
    }
  }

}
