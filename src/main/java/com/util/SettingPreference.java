/*
 * Wraps a single private SharedPreferences file, MyPrefsFile, with setters and getters overloaded
 * by value type. Both SharedPreferences fields refer to that same file. Every setter writes
 * through the one editor made in the constructor and commits at once, so a getter called right
 * after a set sees the new value.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingPreference { 

	public static final String PREFS_NAME = "MyPrefsFile";
	SharedPreferences settings;
	SharedPreferences sharedPreferences;

	SharedPreferences.Editor editor;

	public SettingPreference (Context context) {
		
		settings        = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sharedPreferences= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// This editor is reused for every write, and each commit saves only the keys put since the
		// previous commit.
		editor= settings.edit();	       	
	}

	public boolean setSettingParam(String key,boolean isSave)
	{
	    editor.putBoolean(key,isSave);
	    // commit writes synchronously, so a call from the UI thread blocks until the file is
	    // saved.
	    editor.commit(); 
	    return false;
	    
	} 
	public boolean setSettingParam(String key,String isSave)
	{
	    editor.putString(key,isSave);
	    editor.commit(); 
	    return false;
	    
	} 
	public boolean setSettingParam(String key,int isSave)
	{
	    editor.putInt(key,isSave);
	    editor.commit(); 
	    return false;
	    
	} 
	public boolean setSettingParam(String key,float isSave)
	{
	    editor.putFloat(key,isSave);
	    editor.commit(); 
	    return false;
	    
	} 

	/**
	 * Returns defValue when the key is absent; reading a key that was stored with another type
	 * throws ClassCastException.
	 */
	public boolean getSettingParam(String key,boolean defValue)
	{
		return sharedPreferences.getBoolean(key, defValue);	    
	}

	public String getSettingParam(String key,String defValue)
	{
		return sharedPreferences.getString(key, defValue);	    
	}

	public float getSettingParam(String key,float defValue)
	{
		return sharedPreferences.getFloat(key, defValue);	    
	}

	public int getSettingParam(String key,int defValue)
	{
		return sharedPreferences.getInt(key, defValue);	    
	}

}
