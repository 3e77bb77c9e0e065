/*
 * Holds integer codes for three ad sizes, from small (1) to big (3).
 */
package com.elvotia.app.ads;

public class GlobalData {

    public static final int AD_SIZE_SMALL = 1;


    public static final int AD_SIZE_MID = 2;

    public static final int AD_SIZE_BIG = 3;
}
