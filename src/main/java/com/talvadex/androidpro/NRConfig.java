/*
 * Stores settings as a Java properties file named Config.ini in the app's private storage; the key
 * constants name the stored values. Load records the Application that Save uses to open the file,
 * so Load must run first. Both return false on any exception and never throw.
 */
package com.talvadex.androidpro;

import android.app.Application;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class NRConfig extends Properties {
	// constant
	private static final long serialVersionUID = 1L;
	private static final String CONFIG_FILE_NAME = "Config.ini";
	public static final String USERNAME_PROPERTY = "Username";
	public static final String PASSWORD_PROPERTY = "Password";
	public static final String DOMAIN_PROPERTY = "Domain";
	public static final String REMEMBER_PASSWORD = "RememberPassword";
	public static final String AUTO_SIGNIN = "AutoSignIn";
	
	// private member data
	Application m_app = null;
	
	// public methods
    public boolean Load(Application app) {
    	boolean fRet = false;
    	m_app = app;
    	FileInputStream fis = null;
    	
    	try {
    		// If the file cannot be opened, the exception comes before clear, so entries already
    		// held stay as they were.
    		fis = m_app.openFileInput(CONFIG_FILE_NAME);
    		// empty the property                 	
    		clear(); 
    		// load the property
    		load(fis);
    		fRet = true;
    	}
    	catch (Exception e) {
    		
    	}
    	finally {
    		try {
    			if (fis != null)
    				fis.close();
    		}
    		catch (Exception e) {
    		}
    	}

    	return fRet;
    }
    
    public boolean Save() {
    	boolean fRet = false;
    	FileOutputStream fos = null;
    	
    	try {
    		// MODE_PRIVATE replaces the file, so the file ends up holding exactly the properties
    		// in this object; without an earlier Load, m_app is null, and the exception is caught
    		// and false is returned.
    		fos = m_app.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
    		save(fos, "");
    		fRet = true;
    	}
    	catch (Exception e){
    		
    	}
    	finally {
    		try {
    			if (fos != null)
    				fos.close();
    		}
    		catch (Exception e) {
    		}
    	}
    	
    	return fRet;
    }
}
