/*
 * Static bridge to the native OpenGL-lib library, loaded once when the class initializes; every
 * method here runs in native code, so a missing library makes the first use of the class fail.
 */
package com.valdelix.macrochip;

public class OpenglJni {
    static {
        System.loadLibrary("OpenGL-lib");
    }
    public native static String getVersion();

    public native static void init(Object surface,int width,int height);

    public native static void play(byte[] data,int width,int height);

    public native static void VrPlay(byte[] data, int width,int height);

    public native static void playAngleInit(byte[] data,int width,float x,float y,float z,float rotate);

    //资源释放
    public native static void destroyed();

    public native static int addCameraParam(String srcFile, String dstFile, String make, String model,String date);
}
