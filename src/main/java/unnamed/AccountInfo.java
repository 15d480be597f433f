/*
 * Holds a SPIN user's identity fields and getters; AccountData fills them through the abstract
 * setters, saveUser and loadUser, which persist them to the SPIN key/value table.
 */
package unnamed;

import java.util.Date;

/**
 * Information about a SPIN user.
 *
 */
public abstract class AccountInfo {

    /**
     * Starts as null, unlike the other strings, until it is set or loaded.
     */
    protected String personId;
    protected String password = "";
    protected String passwordHash = "";
    protected String nickname = "";
    protected String displayName = "";
    protected String avatarUrl = "";
    protected byte[] publicKey = new byte[0];
    protected String email = "";
    public static final String USER_PREFIX = "USER:";
    protected Date lastSyncTime = new Date(0);

    /**
     * Defaults to the object's creation time; loadUser overwrites it from the stored value.
     */
    protected Date addedDate = new Date();

    
    public  String getPersonId() {
        return this.personId;
    }

    public String getEmail() {
        return this.email; 
    }
    
    public String getPasswordHash() {
        return this.passwordHash;
    }
    
    public String getPassword() {
        return this.password;
    }
    
    public Date getAddedDate() {
        return this.addedDate;
    }
    
    protected abstract void setEmail(final String email) throws Exception;
    protected abstract void setPassword(final String password) throws Exception;
    protected abstract void saveUser();
    protected abstract void loadUser() throws Exception;



}
