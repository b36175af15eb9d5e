package com.valdelix.baselibrary.model;

/**
 * The watermark a photo may get (FunctionHelper.photograph, TakePictureManager.setWatermark).
 * Every caller passes null; no member of it is read.
 */
public class Watermark {
}
