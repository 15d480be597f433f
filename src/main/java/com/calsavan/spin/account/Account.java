package com.calsavan.spin.account;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.StringUtils;
import com.calsavan.util.HashGenerator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Date;

import unnamed.SymmetricEncryptionEngine;
import unnamed.AccountNotFoundException;
import unnamed.WrongPasswordException;
import unnamed.AccountStorageException;
import unnamed.AccountData;

/**
 * getName returns the email, while hashCode is based only on personId.
 */
public class Account extends AccountData implements Principal {
    private String loginPassword;
                
    /**
     * The email is lowercased and the uuid uppercased. The password is stored only when savePass
     * is true, but its hash is always kept.
     */
    public Account(String userIn, String passwordIn, String uuid, 
                   boolean savePass, String computerName, int bandwidth)
    throws AccountStorageException, Exception {
        super();    

        this.addedDate = new Date();
        this.email = userIn.toLowerCase();
        super.personId = uuid.toUpperCase();
        this.loginPassword = passwordIn;
        
        if (savePass) {
            super.password = passwordIn;
        }
                
        this.passwordHash = hashString(passwordIn);
        // The login password becomes the default symmetric key before the user is saved.
        SymmetricEncryptionEngine.setDefaultKey(passwordIn);
        this.saveUser();
    }
    
    /**
     * Create a new SPIN account.
     * @param uuid The UUID for this new account
     * @param email The login name for this account
     * @param password The password for this account
     * @param savePasswd Should the password be saved in this account
     * @param name Display name for this account
     * @param nickname Nickname for this account
     * @param avatarUrl String for an optional avatar image location
     * @param publicKey byte[] that is the public key
     */
    public Account(String uuid, String email, String password, boolean savePasswd,
                   String name, String nickname, String avatarUrl, byte[] publicKey) {
        // Unlike the first constructor, this one does not change the case of email or uuid.
        // Failures from setEmail and setPassword are only logged. When the password is not saved,
        // the empty string is stored.
        super();
        super.personId = uuid;
        super.password = password;
        this.loginPassword = password;
        this.email = email;
        this.displayName = name;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.publicKey = publicKey;                
        this.passwordHash = hashString(password);
        SymmetricEncryptionEngine.setDefaultKey(password);
        
        try {
            setEmail(email);
            if (savePasswd) {
                setPassword(password);
            } 
            else {                
                setPassword("");
            }
        }
        catch (Exception err) {
            Log.err("Account:Problems saving password", err);
        }        
    }
    
    /**
     * @param user the user
     * @param password the password
     * @param savePassword should the password be saved
     * @throws AccountNotFoundException if the account can't be loaded
     */
    public Account(String user, String password, boolean savePassword) 
    throws WrongPasswordException, AccountNotFoundException {
        
        try {
            this.loadUser();
        }
        catch (Exception ex) {
            Log.err("Account", ex);
            throw new AccountNotFoundException(user.toLowerCase());
        }

        // The default key is set from the given password before verifyPassword compares it with
        // the loaded hash.
        SymmetricEncryptionEngine.setDefaultKey(password);

        this.email = user.toLowerCase();
        this.loginPassword = password;

        if (!this.verifyPassword())
            throw new WrongPasswordException(this.email);

        try {
            // After a successful check, this either saves the password or clears the stored one.
            if (savePassword) {
                this.setPassword(password);
            } 
            else {
                this.setPassword("");
            }
        } 
        catch (Exception e) {
            Log.err("Account", e); 
            assert(false);
        }
      
    }
    
    /**
     * @param user
     * @throws Exception if the stored password is not empty
     */
    public Account(String user) throws Exception {
        super();
        this.email = user.toLowerCase();

        try {
            this.loadUser();
        }
        catch (Exception ex) {
            Log.err("Account", ex);
            throw new AccountNotFoundException(user.toLowerCase());
        }

        if (super.password.length() > 0) {
            throw new Exception("Password Not Saved");
        }
    }
    
    /**
     * If a saved password exists, it becomes the login password. Load failures are only logged,
     * which leaves the fields at their defaults.
     */
    public Account() {
        super();

        try {
            this.loadUser();

            if (super.password.length() > 0) {
                this.loginPassword = super.password;
            }
        }
        catch (Exception ex) {
            Log.err("Account", ex);
        }
    }

    public String getAccountId() {
        return super.personId;
    }
        
    protected String hashBytes(byte[] dt) {
        return HashGenerator.fastSHAByteHash(dt);
    }

    protected boolean verifyPassword() throws WrongPasswordException {
        try {
            // The hex comparison ignores case.
            return passwordHash.equalsIgnoreCase(hashString(this.loginPassword));
        }
        catch (Exception e) {
            Log.err("Account", e); 
            throw new WrongPasswordException(this.email);
        }
    }
    
    public String getName() {
        return this.email;
    }
    
    public int hashCode() {
        return super.personId.hashCode();
        
    }
    
    public String toString() {        
        return "{ " + super.personId + ", " + this.email + "}";
    }
        
    public boolean equals(Object obj) {
        if (obj.hashCode() == super.personId.hashCode()) {
            return true;
        }
        return false;
    }
    
    /**
     * Generates an SHA hash of the supplied string.
     * @param s - the string to be hashed
     * @return - an SHA hash of the string
     */
    public static String hashString(String s)
    {
        String encodedString = "";

        MessageDigest digest = null;
        try
        {
            digest = MessageDigest.getInstance("SHA");
            encodedString = StringUtils.byteArrayToHexString(digest.digest(s.getBytes()));
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            assert(false);
        }   
        return encodedString;
    }    

    public String getLoginPassword() {
        return loginPassword;
    }
}
