package com.talridex.rlsense.librlsense;

import java.util.HashMap;

public class RlErrorCode {
	
	private static HashMap<Integer, String> errCodeDescribe = null;
	
	private static void initialize(){
		
	}
	
	private static void destroy(){
		if(errCodeDescribe != null) {
			errCodeDescribe.clear();
			errCodeDescribe = null;
		}
	}
	
	/**
	 * Returns null when the table is null or has no entry for errCode.
	 */
	public static String getErrorDescribe(int errCode) {
		String errString = null;
		if(errCodeDescribe != null) {
			errString = errCodeDescribe.get(errCode);
		}
		return errString;
	}

}
