/*
 * Holds a user name, a password and the list of three tag names "user-id", "password" and
 * "password-unencrypted", and works out whether the data file has changed since the last check.
 * Passwords go through PasswordManager: one method encrypts a given string and another decrypts
 * the stored field. The file check needs dataFile to be set first, and it updates
 * lastModifiedTime.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ChangeRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ChangeConfigData {
    protected String username;
    protected String password;
    /**
     * Filled in by the constructor in a fixed order.
     */
    protected List<String> tagList = null;
    protected File dataFile = null;

    /**
     * Starts at 0, so the first isFileModified call on a file that exists returns true.
     */
    protected long lastModifiedTime;
	
	private static Logger log = Logger.getLogger(ChangeConfigData.class);
	
	public ChangeConfigData ()  {
        username = "";       
        password = "";
        
        tagList = new ArrayList<String>();
        tagList.add("user-id");
        tagList.add("password");
        tagList.add("password-unencrypted");
    }

	protected String setEncryptedPassword(String pwd){
        PasswordManager passwordManager = new PasswordManager();
        // The encrypted form is only returned; the password field is not touched here.
        pwd = passwordManager.encrypt(pwd);                
        return pwd;
	}
	
    protected String getDecryptedPassword(){
        String result = "";
      try
        {
          PasswordManager passwordManager = new PasswordManager();
          // Decrypts the stored password field, not a parameter.
          result =  passwordManager.decrypt(password);
        }
	    catch (ChangeRuntimeException cre)
	      {
	       log.error("password is not decrypted.");
	       // If decryption fails, the error is logged and callers get an empty string, never null.
	       result ="";
       } 
		return result;
 }
    /*
     * Checks if the last modified time for the file is greater than the cached value.
     * If it is greater, the cached value is updated and true is returned.
     */
    protected boolean isFileModified () throws IOException {
        // File.lastModified returns 0 when the file is missing or cannot be read, so 0 is treated
        // as missing.
        long currentLastModifiedTime = dataFile.lastModified ();

        if (currentLastModifiedTime == 0) {
            throw new IOException (dataFile + " does not exist.");
        }

        boolean fileModified = false;

        // Only a newer time counts. If the file is unchanged, or its time goes backwards, the
        // result is false and the cached time stays the same.
        if (currentLastModifiedTime > lastModifiedTime) {
            lastModifiedTime = currentLastModifiedTime;
            fileModified = true;
        }

        return fileModified;
    }
}
