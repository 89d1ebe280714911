package com.prirator.Logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;


import com.prirator.Activities.ApplicationActivity;
import com.prirator.AppTestSupport;
import com.prirator.Encryption.Encryption;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    @Rule
    public TemporaryFolder ftpHome = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private FtpServer server;

    private void store(String name, String value) {
        Encryption encryption = Encryption.getDefault("ENCRYPTION_KEY_PLACEHOLDER", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        context.getSharedPreferences("TePref", Context.MODE_PRIVATE).edit()
                .putString(encryption.encryptOrNull(name), encryption.encryptOrNull(value)).commit();
    }

    private File logFile(long daysAgo) throws Exception {
        String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        File file = new File(context.getExternalFilesDir(null), date + "_log.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("12:00:00 | event\r\n".getBytes());
        }
        return file;
    }

    private File startFtpServer() throws Exception {
        File dir = ftpHome.newFolder("logsMobile");
        BaseUser user = new BaseUser();
        user.setName("FTP_USER_PLACEHOLDER");
        user.setPassword("FTP_PASSWORD_PLACEHOLDER");
        user.setHomeDirectory(ftpHome.getRoot().getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        FtpServerFactory serverFactory = new FtpServerFactory();
        serverFactory.getUserManager();
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        serverFactory.addListener("default", listener.createListener());
        server = serverFactory.createServer();
        server.start();
        System.setProperty("prirator.ftp.host", "127.0.0.1");
        System.setProperty("prirator.ftp.port", String.valueOf(serverFactory.getListener("default").getPort()));
        return dir;
    }

    @After
    public void stopFtpServer() {
        if (server != null) server.stop();
        System.clearProperty("prirator.ftp.host");
        System.clearProperty("prirator.ftp.port");
    }

    @Test
    public void screenEventsGoToTodaysFileOnlyWhileLogsAreOn() throws Exception {
        store("password", "1234");
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", front);

        // The first start: its first line is the phone's data, stored by that same start.
        store("logsstate", "True");
        ApplicationActivity activity = AppTestSupport.startApp();
        activity.logsWriter.writeLog("second event");
        File[] logs = context.getExternalFilesDir(null).listFiles();
        assertEquals(1, logs.length);
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertTrue(lines.get(0).endsWith(" | " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE));
        assertTrue(lines.get(1).endsWith(" | PasswordLockFragment | StartRecognition"));
        assertTrue(lines.get(lines.size() - 1).endsWith(" | second event"));

        store("logsstate", "False");
        AppTestSupport.startApp().logsWriter.writeLog("third event");
        assertEquals(lines, Files.readAllLines(logs[0].toPath()));
    }

    @Test
    public void theStartUploadsEarlierDaysFilesAndDeletesThem() throws Exception {
        File received = startFtpServer();
        File yesterday = logFile(1);
        File weekAgo = logFile(7);
        File today = logFile(0);

        store("logsstate", "False");
        AppTestSupport.startApp();
        Thread.sleep(500);
        assertTrue(yesterday.exists());

        store("logsstate", "True");
        AppTestSupport.startApp();
        for (int i = 0; i < 100 && (yesterday.exists() || weekAgo.exists()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(yesterday.exists());
        assertFalse(weekAgo.exists());
        assertTrue(today.exists());
        assertEquals("12:00:00 | event", Files.readAllLines(new File(received, yesterday.getName()).toPath()).get(0));
        assertTrue(new File(received, weekAgo.getName()).exists());
        // Each upload closes its connection.
        FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
        for (int i = 0; i < 100 && statistics.getCurrentConnectionNumber() != 0; i++) Thread.sleep(50);
        assertEquals(0, statistics.getCurrentConnectionNumber());
    }
}
