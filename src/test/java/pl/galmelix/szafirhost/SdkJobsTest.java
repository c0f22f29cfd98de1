/*
 * Runs the host inside the test JVM as HostStarter joins it, with standard input and output
 * replaced by pipes, and drives the SDK jobs through the stand-in jar that load fetches from
 * stubs/page through its versions XML.
 */
package pl.galmelix.szafirhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AllPermission;

import javax.json.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

import pl.com.galmelix.crypto.applet.URLSignedClassLoader;
import pl.com.galmelix.proxy.ProxyConfig;
import pl.com.galmelix.sdk.SdkBridge;

public class SdkJobsTest {

    private static final String PAGE = new File("stubs/page").toURI().toString();
    private static File tempDir;
    private static PipedOutputStream requests;
    private static PipedInputStream replies;
    private static HostWindow window;

    @BeforeClass
    public static void startHost() throws Exception {
        tempDir = Files.createTempDirectory("host").toFile();
        System.setProperty("java.io.tmpdir", tempDir.getPath());
        requests = new PipedOutputStream();
        System.setIn(new PipedInputStream(requests, 1 << 16));
        replies = new PipedInputStream(1 << 16);
        System.setOut(new PrintStream(new PipedOutputStream(replies), true));

        EventQueue.invokeAndWait(new HostStarter());
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof HostWindow) {
                window = (HostWindow) frame;
            }
        }
        assertEquals("VERSION:1.0.7", Frames.read(replies).getString("result"));
    }

    private static String ask(String json) throws IOException {
        Frames.write(requests, json);
        JsonObject reply = Frames.read(replies);
        assertEquals(reply.toString(), "OK", reply.getString("status"));
        return reply.getString("result");
    }

    private static String loadAndStart(String extra) throws IOException {
        String version = ask(Frames.load(PAGE, "versions.xml", extra));
        assertEquals("STARTED", ask("{\"command\":\"startComponent\",\"settings_xml\":\"<Settings/>\"}"));
        return version;
    }

    private static String sha256(String text) throws Exception {
        return Frames.sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadFetchesTheSdkAndPassesItsSettingsOn() throws Exception {
        assertEquals("VERSION:1.0.7", loadAndStart(",\"debug\":true,\"document_dependencies_folder\":\"deps\","
                + "\"series_authorization\":\"true\",\"szafirsdk.language\":\"pl\""));
        assertTrue(window.isVisible());
        assertTrue(new File(tempDir, "sdk-stand-in.jar").isFile());
        Class<?> sdk = new URLSignedClassLoader(new URL[] {new File(tempDir, "sdk-stand-in.jar").toURI().toURL()})
                .loadClass("pl.com.galmelix.crypto.library.TaskProcessorAdapter");
        assertFalse(sdk.getProtectionDomain().getPermissions().implies(new AllPermission()));

        String taskList = ask("{\"command\":\"getTaskList\",\"maketasklist_xml\":\"<MakeTaskList/>\"}");
        assertTrue(taskList, taskList.contains("task=\"getTaskList\" sha256=\"" + sha256("<MakeTaskList/>") + "\""));
        assertTrue(taskList, taskList.contains("settingsSha256=\"" + sha256("<Settings/>") + "\""));
        assertTrue(taskList, taskList.contains("seriesAuthorization=\"true\" dependenciesFolder=\"deps\""));
        assertTrue(taskList, taskList.contains("szafirsdk.language=pl"));
    }

    @Test
    public void taskListsAreDoneWithAndWithoutKeys() throws Exception {
        loadAndStart("");
        String list = "<TaskList id=\\\"1\\\"/>";
        String done = ask("{\"command\":\"doTaskList\",\"tasklist_xml\":\"" + list + "\"}");
        assertTrue(done, done.contains("task=\"doTaskList\" sha256=\"" + sha256("<TaskList id=\"1\"/>") + "\""));

        String noWindow = "{\"command\":\"doTaskListNoWindow\",\"tasklist_xml\":\"" + list + "\"";
        assertTrue(ask(noWindow + "}").contains("pinLength=\"0\" passwordLength=\"0\""));
        assertTrue(ask(noWindow + ",\"sig_pass\":\"1234\"}").contains("pinLength=\"4\" passwordLength=\"0\""));
        assertTrue(ask(noWindow + ",\"sig_pass\":\"1234\",\"tss_pass\":\"secret\"}").contains("pinLength=\"4\" passwordLength=\"6\""));
    }

    @Test
    public void cardSignatureCertificatesAndOtherCommandsReachTheSdk() throws Exception {
        loadAndStart("");
        assertEquals("false", ask("{\"command\":\"isCardInReader\"}"));
        assertTrue(ask("{\"command\":\"listCertificates\",\"type\":\"qualified\"}").contains("type=\"qualified\""));

        Path signature = Path.of("stubs/page/signature.xml");
        String info = ask("{\"command\":\"getSignatureInfo\",\"signature_uri\":\"signature.xml\",\"export_data\":false}");
        assertTrue(info, info.contains("uri=\"" + PAGE + "signature.xml\" size=\"" + Files.size(signature)
                + "\" sha256=\"" + Frames.sha256(Files.readAllBytes(signature)) + "\""));

        String other = "{\"command\":\"signHash\",\"hash\":\"abc\"}";
        Frames.write(requests, other);
        JsonObject reply = Frames.read(replies);
        assertEquals("processCommand", reply.getString("command"));
        assertTrue(reply.toString(), reply.getString("result").contains("task=\"processCommand\" sha256=\"" + sha256(other) + "\""));
    }

    @Test
    public void proxySettingsAtLoadReachTheJvm() throws Exception {
        loadAndStart(",\"szafirsdk.proxy.httpProxy\":\"http://localhost:8080\",\"szafirsdk.proxy.httpsProxy\":"
                + "\"http://user:secret@localhost:3128\",\"szafirsdk.proxy.nonProxyHosts\":\"*.local\"");
        assertEquals("http://localhost:8080", ProxyConfig.getHttpProxy().toString());
        assertEquals("*.local", ProxyConfig.getNonProxyHosts());
        assertEquals("localhost", System.getProperty("http.proxyHost"));
        assertEquals("8080", System.getProperty("http.proxyPort"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertEquals("*.local", System.getProperty("http.nonProxyHosts"));
        assertEquals("true", System.getProperty("szafirsdk.proxy.alreadyConfigured"));

        PasswordAuthentication credentials = Authenticator.requestPasswordAuthentication("localhost", null, 3128, "https",
                "", "basic", null, Authenticator.RequestorType.PROXY);
        assertEquals("user", credentials.getUserName());
        assertEquals("secret", new String(credentials.getPassword()));

        SdkBridge.configureProxy(null, new URL("http://localhost:3128"), "*.local");
        assertEquals("*.local", System.getProperty("http.nonProxyHosts"));
    }
}
