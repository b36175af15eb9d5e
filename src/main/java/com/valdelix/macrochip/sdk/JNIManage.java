package com.valdelix.macrochip.sdk;

public class JNIManage {
    // Loads the 'native-lib' library when this class is first used.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native static String stringFromJNI();

    /**
     * yuv 转 argb
     * @param input     yuv数据
     * @param width     宽度
     * @param height    高度
     * @param outArray  传递到java层的数据
     */
    public native static void convertYuvToARGB(byte[]input, int width, int height,int[] outArray);

    /**
     * 查找人眼睛像素位置
     * @param input     YUV数据
     * @param width     宽度
     * @param height    高度
     * @param size      返回 eyeSize 大小
     * @param tmps      返回数据
     */
    public native static void checkPeople(byte[]input, int width, int height, int size[], int[] tmps);

    public native static void checkPeopleByImage(String paths,int[] size, int[] tmps);

    /**
     *  设置yuv数据检测人眼睛位置
     * @param input     YUV数据
     * @param width     宽度
     * @param height    高度
     * @param selection 选中的目标区域
     * @param rotate    是否旋转
     * @param rect      返回目标区域
     */
    public native static boolean setYUVData(byte[]input, int width, int height, int selection[], boolean rotate, int rect[]);

    //停止跟随
    public native static void cancelFollow();
    //获取初始化缩放率
    public native static float getCurrentScaleFactor();
    //获取丢损比率
    public native static float getLoseValue();
    //检测手势
    public native static int detectorHand(int width, int height, byte[] data);
    public native static int detectorHandByPath(String path);
    //释放资源
    public native static void unLoadDetectorHand();

    public native static void initHandFilePath(String path);

    public static String handConvert(int index){
        String result = "-未知-";
        switch (index){
            case -3:
                result = "手势结果错误";
                break;
            case -1:
                result = "找不到手";
                break;
            case -2:
                result = "找不到脸";
                break;
            case 0:
                result = "录像";
                break;
            case 1:
                result = "拍照";
                break;
            case 2:
                result = "向上";
                break;
            case 3:
                result = "向下";
                break;
            case 4:
                result = "向左";
                break;
            case 5:
                result = "向右";
                break;
        }
        return result;
    }
}
