package unnamed;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * Maintains information about the current user of SPIN.
 * The AccountData object controls the details of the current SPIN user's
 * identity. Only a single account is stored on a SPIN installation.
 *
 */
public abstract class AccountData extends AccountInfo {

  /**
  * Sets the PersonID of this account.
  */
  public void setPersonId(final String personID) throws Exception {
    // The field is set before the write, so it keeps the new value even when saving throws.
    this.personId = personID;
    try {
      saveProperty("personID", this.personId);
    } catch (SQLException e) {
      Log.err("AccountData", e);
      throw new Exception("Problems updating Users Email in Database: " + e.getMessage());
    }
  }

  /**
  * Sets the email address of this account.
  */
  public void setEmail(final String email) throws Exception {
    // As in setPersonId, the field changes even if the database write fails.
    this.email = email;
    try {
      saveProperty("email", this.email);
    } catch (SQLException e) {
      Log.err("AccountData", e);
      throw new Exception("Problems updating Users Email in Database: " + e.getMessage());
    }
  }

  /**
  * Saves the password to the database and, if it is not empty, its hash as well.
  * See {@link #setPasswordHash} for storing only the hash.
  */
  public void setPassword(final String password) throws Exception {
    this.password = password;
    try {
      saveProperty("password", this.password);
      // Only a non-empty password gets a new hash. An empty one leaves the previous passwordHash,
      // in the field and in the database, unchanged.
      if (this.password.length() > 0 ) {
        passwordHash = Account.hashString(this.password);
        saveProperty("passwordHash", this.passwordHash);
      }
    } catch (SQLException e) {
      Log.err("AccountData", e);
      throw new Exception("Problems updating Users Password in Database: " + e.getMessage());
    }
  }

  /**
  * Saves the password hash to the database without writing the password to the
  * database. Using this method makes it <b>impossible</b> to retrieve the
  * user's password short of trying dictionary passwords to match the password hash.
  *
  * @param passwordHash a string representing the one-way hash of the user's
  * password.
  * @throws Exception if an error occurs when updating the password hash in the database.
  */
  public void setPasswordHash(String passwordHash) throws Exception {
    try {
      // The stored password is cleared first. If saving the hash then fails, the database holds an
      // empty password with the old hash, and the passwordHash field is not updated.
      this.saveProperty("password","");
      this.password = "";
      this.saveProperty("passwordHash", passwordHash);
      this.passwordHash = passwordHash;
    }
    catch (SQLException e) {
      Log.err("AccountData", e);
      throw new Exception("Problems updating Users password hash in database: " + e.getMessage() );
    }
  }

  /**
  * Changes the email used by this account and saves it in the
  * database.
  */
  public void changeEmail(String newEmail) throws Exception {
    try {
      this.email = newEmail;
      this.saveProperty("email", newEmail);
    }
    catch (SQLException e) {
      Log.err("AccountData", e);
      throw new Exception("Problems updating Users email in database: " + e.getMessage());
    }
  }

  /**
   * Writes one row per account field. Errors are logged, not thrown, and rows written before a
   * failure stay written.
   */
  protected void saveUser() {
    try {
      saveProperty("personID", this.personId);
      saveProperty("email", this.email);
      saveProperty("password", this.password);
      saveProperty("passwordHash", this.passwordHash);
      // Stored as epoch milliseconds in text, e.g. "0" for new Date(0). loadUser reads it back
      // with Long.parseLong.
      saveProperty("added", String.valueOf(this.addedDate.getTime()));
    } catch (SQLException e) {
      Log.err("AccountData", "Problem adding new user to database.");
      Log.err("AccountData", e);
    } catch (Exception e) {
      Log.err("AccountData", e);
    }
  }

  /**
   * A missing key or an unparsable added value aborts the load with an Exception. Fields read
   * before the failure keep their new values.
   */
  protected void loadUser() throws Exception {
    try {
      this.personId = loadProperty("personID");
      this.email = loadProperty("email");
      this.password = loadProperty("password");
      this.passwordHash = loadProperty("passwordHash");
      Log.dev("AccountData:loadUser","passwordHash loaded");
      this.addedDate = new Date(Long.parseLong(loadProperty("added")));
    } catch (Exception e) {
      Log.err("AccountData", e);
      throw new Exception("Problems loading user from Database: " + e.getMessage());
    }
  }

  /**
  * Returns the email address that is stored in the database, or an empty
  * string if none can be loaded.
  * @return the email stored in this account
  */
  public static String getStoredEmail() {
    // Every error is swallowed, so a missing row and a database failure both give an empty string.
    String storedEmail = "";
    try {
      storedEmail = loadProperty("email");
    } catch (Exception e) {
    }
    return storedEmail;
  }

  public static String getStoredPassword() {
    String storedPassword = "";
    try {
      storedPassword = loadProperty("password");
    } catch (Exception e) {
    }
    return storedPassword;
  }

  /**
   * Returns true only when a password row exists and is non-empty. On a successful read it also
   * replaces the password field with the stored value.
   */
  protected boolean hasPassword(String password) {
    try {
      this.password = loadProperty("password");
      if(this.password != null && this.password.length() > 0)
        return true;
      return false;
    } catch (Exception e) {
      Log.err("AccountData", e);
      return false;
    }
  }

  /**
  * Gets the PersonID belonging to this account. If no PersonId exists,
  * an error is logged and an empty string is returned. The method loads the
  * PersonId
  * from the database.
  * @return the PersonID stored in this account
  */
  public static String getStoredPersonId() {
    String storedPersonId = "";
    try {
      storedPersonId = loadProperty("personID");
    } catch (Exception e) {
      Log.err("Account", "No available account.");
    }
    return storedPersonId;
  }

  /**
   * True whenever a personID row exists, even if its value is empty or SQL NULL.
   */
  public static boolean hasStoredPersonId() {
    try {
     loadProperty("personID");
    } catch (Exception e) {
      Log.err("AccountData", e);
      return false;
    }
    return true;
  }

  /**
   * Like hasStoredPersonId, this checks only that an email row exists, not its value.
   */
  public static boolean hasStoredEmail() {
   try {
    loadProperty("email");
    } catch (Exception e) {
    Log.err("AccountData", "No Account Available.");
    return false;
    }
    return true;
  }

  /**
   * Upserts one key in the SPIN table: a SELECT on this connection decides between UPDATE and
   * INSERT, which run through db.executeUpdate. Key and value both go through
   * ConnectionManager.quote before entering the SQL text.
   */
  public static void saveProperty(String property , String value) throws SQLException{
    ConnectionManager db = ConnectionManager.getInstance();

    Connection connection = null;
    Statement  statement  = null;
    ResultSet  resultSet  = null;

    try {
      connection = db.getConnection();
      statement  = connection.createStatement();
      resultSet  = statement.executeQuery("SELECT DATA FROM SPIN WHERE KEY = " + ConnectionManager.quote(property));
      if(resultSet.next()) {
        db.executeUpdate("UPDATE SPIN SET DATA = " + ConnectionManager.quote(value) + " WHERE KEY = " + ConnectionManager.quote(property));
      } else {
        db.executeUpdate("INSERT INTO SPIN (KEY, DATA) VALUES (" + ConnectionManager.quote(property) + "," 
        + ConnectionManager.quote(value) + ")");
      }
    } finally {
      // Close errors are swallowed so that releaseConnection still runs.
      try {
        resultSet.close();
        statement.close();
      }
      catch(Exception e) { }
      db.releaseConnection(connection);
    }
  }

  /**
   * Throws when the key has no row, so callers can tell a missing key from a stored empty string.
   * A stored SQL NULL comes back as null.
   */
  public static String loadProperty(String property) throws Exception {
    ConnectionManager db = ConnectionManager.getInstance();

    Connection connection = null;
    Statement  statement  = null;
    ResultSet  resultSet  = null;
    try {
      connection = db.getConnection();
      statement  = connection.createStatement();
      resultSet  = statement.executeQuery("SELECT DATA FROM SPIN WHERE KEY = " + ConnectionManager.quote(property));
      String currentValue = "";

      if(resultSet.next()) {
        currentValue = resultSet.getString("DATA");
      } else {
        throw new Exception("Unknown SPIN Property");
      }
      return currentValue;
    } finally {
      try {
        resultSet.close();
        statement.close();
      }
      catch( Exception e) {}
      db.releaseConnection(connection);
    }

  }
}
