/*
 * Integer codes shared between senders and receivers. It holds callback data types 0 to 6, flight
 * search and flight info notifications 208 to 220, and UI and device notifications 2004 to 2025.
 * Receivers compare against these plain ints, so two names with the same value cannot be told
 * apart, and both cannot appear as case labels in one switch.
 */
package com.valdelix.baselibrary.model;

public class SwitchType {

    /**
     * Callback data types run contiguously from 0 to 6.
     */
    public static final int CB_DATA_SAVE_PHOTO = 0;
    public static final int CB_DATA_SAVE_PHOTO_FAIL = 1;
    public static final int CB_DATA_STREAM_INFO = 2;
    public static final int CB_DATA_PTS = 3;
    public static final int CB_DATA_REQUEST_I = 4;
    public static final int CB_DATA_HIDE_BACKGROUND = 5;
    public static final int CB_DATA_UPDATE_FLY_INFO = 6;


    /**
     * Flight notification codes run contiguously from 208 to 220, with search codes first, then
     * the flight info status, GPS, height, location, speed, angle and HDOP codes.
     */
    public static final int NOTIFY_TYPE_UPDATE_FLY_SEARCH_VIDEO = 208;
    public static final int NOTIFY_TYPE_UPDATE_FLY_SEARCH_PHOTO = 209;
    public static final int NOTIFY_TYPE_UPDATE_FLY_SEARCH_STATUS = 210;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_STATUS = 211;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_GPS = 212;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_HEIGHT = 213;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_LOCATION = 214;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_PLANE_V = 215;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_CONTROL_V = 216;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_VERTICAL_SPEED = 217;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_LEVEL_SPEED = 218;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_HEAD_ANGLE = 219;
    public static final int NOTIFY_TYPE_UPDATE_FLY_INFO_HDOP = 220;


    /**
     * 隐藏背景布局
     */
    public static final int NOTIFY_HIDE_BG = 2004;

    /**
     * 起飞，降落，停止
     */
    public static final int NOTIFY_TO_FLY = 2005;
    public static final int NOTIFY_TO_LAND = 2006;
    public static final int NOTIFY_TO_STOP = 2007;

    public static final int NOTIFY_REMOTE_PHOTO = 2008;
    public static final int NOTIFY_REMOTE_RECORD = 2009;
    public static final int NOTIFY_REMOTE_RECORD_START = 2010;
    public static final int NOTIFY_REMOTE_RECORD_STOP = 2011;

    public static final int NOTIFY_HIDE_CONTENT_VIEW = 2012;
    public static final int NOTIFY_CALIBRATION = 2013;

    /**
     * NOTIFY_TO_WUTOU and NOTIFY_UNLOCK share the value 2014.
     */
    public static final int NOTIFY_TO_WUTOU = 2014;
    // 解锁
    public static final int NOTIFY_UNLOCK = 2014;
    /**
     * NOTIFY_TO_REVERSE and NOTIFY_WIFI_CONNECTED share the value 2015, so 2016 is the next
     * distinct code.
     */
    public static final int NOTIFY_TO_REVERSE = 2015;
    public static final int NOTIFY_WIFI_CONNECTED = 2015;
    public static final int NOTIFY_WIFI_DISCONNECTED = 2016;
    public static final int NOTIFY_GO_HOME = 2017;

    /**
     * TF卡检测存在
     */
    public static final int NOTIFY_TF_EXIST_CARD = 2018;

    /**
     * TF卡无卡通知
     */
    public static final int NOTIFY_TF_NO_CARD = 2019;


    /**
     * 格式化事件通知
     */
    public static final int NOTIFY_TF_FORMAT_BEGIN = 2020;
    public static final int NOTIFY_TF_FORMAT_FINISHED = 2021;
    public static final int NOTIFY_TF_FORMAT_FAIL = 2022;
    public static final int NOTIFY_TF_NEED_PLUG = 2023;
    public static final int NOTIFY_TF_FORMAT = 2024;

    /**
     * TCP重连
     */
    public static final int NOTIFY_TCP_RECONNECT = 2025;


}
