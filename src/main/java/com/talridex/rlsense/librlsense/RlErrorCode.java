/*
 * Maps the integer status codes returned by the native calls to short text descriptions; the
 * static block fills the table once when the class loads.
 */
package com.talridex.rlsense.librlsense;

import java.util.HashMap;

public class RlErrorCode {
	
	private static HashMap<Integer, String> errCodeDescribe = null;

	static {
		initialize();
	}
	
	private static void initialize(){
		errCodeDescribe = new HashMap<Integer, String>();
		errCodeDescribe.put(0, "success");
		errCodeDescribe.put(-1, "general error");
		errCodeDescribe.put(-2, "invalid argument");
		errCodeDescribe.put(-3, "unknown or closed handle");
		errCodeDescribe.put(-4, "stream not started");
		errCodeDescribe.put(-5, "timed out");
		errCodeDescribe.put(-6, "file error");
	}
	
	private static void destroy(){
		if(errCodeDescribe != null) {
			errCodeDescribe.clear();
			errCodeDescribe = null;
		}
	}
	
	/**
	 * Returns null for any code that is not in the table, for example a positive value or a
	 * negative code below -6.
	 */
	public static String getErrorDescribe(int errCode) {
		String errString = null;
		if(errCodeDescribe != null) {
			errString = errCodeDescribe.get(errCode);
		}
		return errString;
	}

}
