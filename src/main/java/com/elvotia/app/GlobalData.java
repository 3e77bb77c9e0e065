/*
 * Defines three integer codes for ad sizes, rising from small to big.
 */
package com.elvotia.app;

public class GlobalData {

    public static final int AD_SIZE_SMALL = 1;
    public static final int AD_SIZE_MID = 2;
    public static final int AD_SIZE_BIG = 3;
}
