package drone;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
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
 * pictures. A password other than null makes the login of FtpClientUtils fail. The drone starts
 * it with the root folder drone.ftp.root (target/drone-ftp).
 */
public final class DroneFtp {
    public static final int PORT = 8021;

    private DroneFtp() {
    }

    public static Closeable start(String host, int port, File root, String password) throws IOException {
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
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(userManager);
        FtpServer server = factory.createServer();
        try {
            userManager.save(user);
            server.start();
        } catch (FtpException e) {
            throw new IOException(e);
        }
        Drone.log("FTP on " + host + ":" + port + ", root " + root.getAbsolutePath());
        return server::stop;
    }
}
