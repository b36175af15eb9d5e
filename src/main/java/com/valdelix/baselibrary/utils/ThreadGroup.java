/*
 * Acts as an uncaught-exception handler that turns a crash into one text record. The exception
 * text and its frames come first, then the frames of its direct cause. The record is passed to
 * LogRecordUtils.addLog and printed, and then the app is told to exit.
 */
package com.valdelix.baselibrary.utils;

import com.valdelix.baselibrary.base.BaseApplication;

/**
 * 记录未捕获的异常并退出程序
 */
public class ThreadGroup implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringBuilder sb=new StringBuilder(e.toString());
        for (StackTraceElement stackTraceElement:e.getStackTrace()){
            sb.append("\nat ");
            sb.append(stackTraceElement);
        }
        // Only one level of cause is added, and only its frames, not its message.
        Throwable cause=e.getCause();
        if(cause!=null){
            for (StackTraceElement stackTraceElement:cause.getStackTrace()){
                sb.append("\nat ");
                sb.append(stackTraceElement);
            }
        }
        LogRecordUtils.addLog(sb.toString());
        e.printStackTrace();
        BaseApplication.getInstance().exitApp();
    }

}
