/*
 * Stages string parameters per event name in a static map and sends them with the event to
 * Firebase Analytics. Callers stage pairs with putEventParam. logEvent then turns the non-empty
 * values into a Bundle and sends it only when the analytics instance exists. It clears the staged
 * pairs either way, so they never carry over to a later log of the same event.
 */
package com.elvotia.app;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

public class PSAnalytics {
    private static HashMap<String, HashMap<String, String>> sParams = new HashMap<>();

	public static void clearEvent(String event) {
		if (sParams.containsKey(event)) {
			sParams.remove(event);
		}
	}
    
	public static void logEvent(String event) {
		if(MainApplication.Companion.getFirebaseAnalytics() != null) {
			Bundle param = null;
			if (sParams.containsKey(event)) {
				HashMap<String, String> values = sParams.get(event);
				if (!values.isEmpty()) {
					param = new Bundle();
					for (String key : values.keySet()) {
						String value = values.get(key);
						// Null and empty values are skipped, so a map holding only empty values
						// still sends an empty Bundle rather than null.
						if (!TextUtils.isEmpty(value)) {
							param.putString(key, value);
						}
					}
				}
			}

			MainApplication.Companion.getFirebaseAnalytics().logEvent(event, param);
		}

        clearEvent(event);
	}
    
	public static void logEventParam(String event, String key, String value) {
		putEventParam(event, key, value);
        logEvent(event);
	}


	public static void putEventParam(String event, String key, String value) {
        HashMap<String, String> param = null; 
        if (sParams.containsKey(event)) {
            param = sParams.get(event);    
        } else {
            param = new HashMap<>();
            sParams.put(event, param);
        }
        
        param.put(key, value);
	}


    public static void setUserProperty(String key, String value) {
        if(MainApplication.Companion.getFirebaseAnalytics() != null) {
			MainApplication.Companion.getFirebaseAnalytics().setUserProperty(key, value);
		}
    }
        
}
