/*
 * Logs two Firebase Analytics events. Each one puts the caller's string under both a standard
 * Firebase parameter and a custom key, so the same value can be read through either parameter.
 */
package com.elvotia.app.ads;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Events {

    public static void createEvent(FirebaseAnalytics mFirebaseAnalytics,String content) {


        Bundle bundle = new Bundle();

        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content);
        bundle.putString("ad_type",content);

        // The event name is fixed, so every ad click goes into one event and only the content
        // value tells them apart.
        mFirebaseAnalytics.logEvent("Home_Button_Ads_Clicked", bundle);

    }
    public static  void crosspromotion(FirebaseAnalytics mFirebaseAnalytics, String s){
        Bundle bundle =new Bundle();
        bundle.putString(FirebaseAnalytics.Param.PROMOTION_NAME,s);
        bundle.putString("app_type",s);
        mFirebaseAnalytics.logEvent("AppType",bundle);
    }




}
