/*
 * Plain holder pairing an image type with its black and white point values.
 */
package com.elvotia.app.model;

import com.elvotia.app.PSGlobal;

public class ImageEstimationInfoBeanModel {
    public PSGlobal.PSImageType imageType;
    public float blackPoint;
    public float whitePoint;

    public ImageEstimationInfoBeanModel() {
    }
}
