package com.calsavan.spin.account;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.StringUtils;
import com.calsavan.util.HashGenerator;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.Date;

import unnamed.KeyStoreAccess;
import unnamed.AccountNotFoundException;
import unnamed.PasswordVerificationException;
import unnamed.AccountStorageException;
import unnamed.AccountData;

public class Account extends AccountData implements Principal {
    private String password2;
                
    public Account(String userIn, String passwordIn, String uuid, 
                   boolean savePass, String actName, int topic)
    throws AccountStorageException, Exception {
        super();    

        this.createdDate = new Date();
        this.name = userIn.toLowerCase();
        super.accountId = uuid.toUpperCase();
        this.password2 = passwordIn;
        
        if (savePass) {
            super.savedPassword = passwordIn;
        }
                
        this.passwordHash = hashString(passwordIn);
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
        super();
        super.accountId = uuid;
        super.savedPassword = password;
        this.password2 = password;
        this.name = email;
        this.displayName = name;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.publicKey = publicKey;                
        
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
    throws PasswordVerificationException, AccountNotFoundException {
        
        try {
            this.loadUser();
        }
        catch (Exception ex) {
            Log.err("Account", ex);
            throw new AccountNotFoundException(user.toLowerCase());
        }

        KeyStoreAccess.setDefaultKey(password);

        this.name = user.toLowerCase();
        this.password2 = password;

        this.verifyPassword();

        try {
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
        this.name = user.toLowerCase();

        try {
            this.loadUser();
        }
        catch (Exception ex) {
            Log.err("Account", ex);
            throw new AccountNotFoundException(user.toLowerCase());
        }

        if (super.savedPassword.length() > 0) {
            throw new Exception("Password Not Saved");
        }
    }
    
    public Account() {
        super();

        try {
            this.loadUser();

            if (super.savedPassword.length() > 0) {
                this.password2 = super.savedPassword;
            }
        }
        catch (Exception ex) {
            Log.err("Account", ex);
        }
    }

    public String getAccountId() {
        return super.accountId;
    }
        
    protected String hashBytes(byte[] dt) {
        return HashGenerator.fastSHAByteHash(dt);
    }

    protected boolean verifyPassword() throws PasswordVerificationException {
        try {
            return passwordHash.equalsIgnoreCase(hashString(this.password2));
        }
        catch (Exception e) {
            Log.err("Account", e); 
            throw new PasswordVerificationException(this.name);
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    public int hashCode() {
        return super.accountId.hashCode();
        
    }
    
    public String toString() {        
        return "{ " + super.accountId + ", " + this.name + "}";
    }
        
    public boolean equals(Object obj) {
        if (obj.hashCode() == super.accountId.hashCode()) {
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

    public String getPassword2() {
        return password2;
    }
}
