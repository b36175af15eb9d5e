/*
 * Keeps one static FTP connection to a host named by the "drone.host" system property (with a
 * built-in fallback) and uses it to push local files or whole folders to the server and to pull
 * missing pictures back. connect logs in, then switches to passive mode and binary transfers.
 * upload and getDirectoryFile first step into a named entry of the current remote directory, so
 * the shared client's working directory and currentPath carry state from one call to the next.
 * upload reconnects on its own; getDirectoryFile and syncPicture expect connect to have run
 * already.
 */
package com.valdelix.baselibrary.utils;

import android.text.TextUtils;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * <p>Description : FTP客户端</p>
 */
public class FtpClientUtils {

    private static String HOST_NAME = System.getProperty("drone.host", "172.16.10.1");
    private static int PORT = 8021;
    private static String userName = "ftp";
    private static String password = null;
    /**
     * Shared by every static method; its remote working directory persists between calls.
     */
    private static FTPClient ftpClient = new FTPClient();
    /**
     * Separator joined between remote path parts in uploadingMany; a currentPath equal to it is
     * treated as the root, so no extra separator is added.
     */
    private static final String REMOTE_PATH = "\\";
    /**
     * Remote path being written to; set by upload and getDirectoryFile, then extended and restored
     * by uploadingMany while it recurses.
     */
    private static String currentPath = "";

    /**
     * Returns the login result. A non-positive reply to connect or login disconnects and throws,
     * and the catch turns that into false; connection attempts give up after 1500 ms.
     */
    public static boolean connect() {

        boolean isLogin = false;
        try {
            ftpClient.setControlEncoding("UTF-8");
            ftpClient.setConnectTimeout(1500);
            ftpClient.connect(HOST_NAME, PORT);
            int replyCode = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                ftpClient.disconnect();
                throw new IOException("connect fail: " + replyCode);
            }
            isLogin = ftpClient.login(userName, password);
            replyCode = ftpClient.getReplyCode();
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                ftpClient.disconnect();
                throw new IOException("connect fail: " + replyCode);
            }
            // Passive mode and binary type are applied only after a successful login, so every
            // later transfer starts with these settings.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            LogUtils.print("login");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isLogin;
    }


    /**
     * Does nothing when not connected; the finally still closes the socket if logout throws.
     */
    public static void disconnect() {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
                LogUtils.print("logout");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    ftpClient.disconnect();
                    LogUtils.print("disconnect");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isConnected() {
        return ftpClient.isConnected();
    }

    /**
     * Returns true only when the whole transfer succeeded. When not connected it drops any
     * half-open state, reconnects and calls itself again; if connect fails it returns false.
     */
    public static boolean upload(File localFile, String remotePath) {
        LogUtils.print("----upload----");
        boolean isSuccess = false;
        if (isConnected()) {
            try {
                FtpClientUtils.currentPath = remotePath;
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                // remotePath is compared only with names listed in the current working directory;
                // if nothing matches, files go into the current directory unchanged.
                if (!TextUtils.isEmpty(remotePath)) {
                    FTPFile[] ftpFiles = ftpClient.listFiles();
                    for (FTPFile file : ftpFiles) {
                        if (remotePath.equals(file.getName())) {
                            ftpClient.changeWorkingDirectory(file.getName());
                            break;
                        }
                    }
                }
                isSuccess = localFile.isDirectory() ? uploadingMany(localFile) : uploadingSingle(localFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                disconnect();
                return upload(localFile, remotePath);
            }
        } else {
            disconnect();
            if (connect()) {
                return upload(localFile, remotePath);
            }
        }
        return isSuccess;
    }

    /**
     * Stores the file under its local name in the current remote directory and returns storeFile's
     * result.
     */
    private static boolean uploadingSingle(File localFile) throws IOException {
        boolean flag;
        InputStream fileInputStream = new FileInputStream(localFile);
        flag = ftpClient.storeFile(localFile.getName(), fileInputStream);
        fileInputStream.close();
        return flag;
    }

    /**
     * Mirrors a local folder: appends its name to currentPath, creates and enters that remote
     * directory, then uploads each non-hidden child. The result is the AND of every child's
     * result. Example: currentPath "photos" and folder "trip" give "photos\trip"; a currentPath of
     * "\" gives "\trip". The makeDirectory result is ignored, so a directory that already exists
     * is reused.
     */
    private static boolean uploadingMany(File localFile) throws IOException {
        boolean flag = true;
        //对远程目录的处理
        if (!currentPath.equals(REMOTE_PATH))
            currentPath = currentPath + REMOTE_PATH + localFile.getName();
        else
            currentPath = currentPath + localFile.getName();
        ftpClient.makeDirectory(currentPath);
        ftpClient.changeWorkingDirectory(currentPath);
        File[] listFiles = localFile.listFiles();
        for (File file : listFiles) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                // Saves and restores the path and working directory around the recursion, so later
                // siblings land in this folder and not in the subfolder.
                String parentPath = currentPath;
                flag &= uploadingMany(file);
                currentPath = parentPath;
                ftpClient.changeWorkingDirectory(currentPath);
            } else {
                flag &= uploadingSingle(file);
            }
        }

        return flag;
    }

    /**
     * Returns an empty array if listing throws, and leaves the client inside the matched entry,
     * which syncPicture relies on.
     */
    public static FTPFile[] getDirectoryFile(String remotePath) {
        FTPFile[] ftpFiles = new FTPFile[0];
        FtpClientUtils.currentPath = remotePath;
        try {
            if (!TextUtils.isEmpty(remotePath)) {
                for (FTPFile file : ftpClient.listFiles()) {
                    if (remotePath.equals(file.getName())) {
                        LogUtils.i("changeWorkingDirectory",ftpClient.changeWorkingDirectory(file.getName()));
                        break;
                    }
                }
            }
            ftpClient.enterLocalPassiveMode();
            // Turns off the check that the data connection comes from the same host as the control
            // connection.
            ftpClient.setRemoteVerificationEnabled(false);
            ftpFiles = ftpClient.listFiles();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ftpFiles;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator requires the file to lie strictly below dir. Example: for dir "/data/.picture",
     * the name "../x" resolves to "/data/x" and returns false.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the hidden folder if it is missing and logs the mkdir result; the folder is returned
     * even if mkdir failed.
     */
    private static File getPictureDirectory(){
        File file=new File(BaseApplication.SAVE_PATH,".picture");
        if (!file.exists()){
            LogUtils.i(file.mkdir());
        }
        return file;
    }

    /**
     * Downloads each entry of the remote "picture" directory that has no local file of the same
     * name. Because getDirectoryFile has already changed into that directory, retrieveFile can use
     * bare names.
     */
    public static void syncPicture(){
        FTPFile[] ftpFiles=getDirectoryFile("picture");
        if (ftpFiles!=null&&ftpFiles.length>0){
            File localPathFile=getPictureDirectory();
            // The local listing is taken once before the loop; a null listing means every remote
            // name counts as new.
            File[] localFiles=localPathFile.listFiles();
            LogUtils.print("ftpFiles",ftpFiles.length);
            for (FTPFile ftpFile:ftpFiles){
                String ftpFileName=ftpFile.getName();
                LogUtils.print("ftpFileName",ftpFileName);
                boolean hasSame=false;
                if (localFiles!=null&&localFiles.length>0){
                    for (File localFile:localFiles){
                        String localName=localFile.getName();
                        if (localName.equals(ftpFileName)){
                            hasSame=true;
                            break;
                        }
                    }
                }
                if (!hasSame){
                    File file=new File(localPathFile,ftpFile.getName());
                    // Skips remote names that would resolve outside the picture folder.
                    if (!isInsideDirectory(localPathFile, file)) {
                        LogUtils.print("跳过", ftpFileName);
                        continue;
                    }
                    OutputStream out = null;
                    // Stays false when retrieval fails or throws, so the finally deletes the
                    // partly written file instead of leaving a broken copy.
                    boolean retrieved = false;
                    try {
                        long begin=System.currentTimeMillis();
                        out = new FileOutputStream(file);
                        retrieved = ftpClient.retrieveFile(ftpFileName, out);
                        out.close();
                        LogUtils.print("下载完成：",System.currentTimeMillis()-begin);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (!retrieved) {
                            file.delete();
                        }
                    }
                }else{
                    LogUtils.print("已经存在 跳过");
                }

            }
        }
    }


}
