package drone;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the drone's FTP service, which FtpClientUtils reads (port 8021, user "ftp", no
 * password): Apache FtpServer serving a root folder whose "picture" folder holds the drone's
 * pictures. A password other than null makes the login of FtpClientUtils fail.
 */
public final class DroneFtp {
    public static final int PORT = 8021;

    private DroneFtp() {
    }

    public static FtpServer start(String host, int port, File root, String password) throws FtpException {
        new File(root, "picture").mkdirs();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(port);
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("ftp");
        user.setPassword(password == null ? "" : password);
        user.setHomeDirectory(root.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        FtpServer server = factory.createServer();
        server.start();
        System.out.println("[drone] FTP on " + host + ":" + port + ", root " + root.getAbsolutePath());
        return server;
    }
}
