/*
 * Starts the host the way the browser does, as its own process through HostWindow.main, and
 * talks to it over its standard input and output.
 */
package pl.galmelix.szafirhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HostProcessTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Process host;
    private OutputStream requests;
    private InputStream replies;

    @Before
    public void startHost() throws IOException {
        host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + temp.newFolder("tmp"), "-cp", System.getProperty("java.class.path"),
                HostWindow.class.getName()).start();
        requests = host.getOutputStream();
        replies = host.getInputStream();
    }

    @After
    public void stopHost() {
        host.destroyForcibly();
    }

    private JsonObject ask(String json) throws IOException {
        Frames.write(requests, json);
        return Frames.read(replies);
    }

    private static void assertError(String expected, JsonObject reply) {
        assertEquals(reply.toString(), "ERROR", reply.getString("status"));
        assertTrue(reply.toString(), reply.getString("result").contains(expected));
    }

    @Test(timeout = 60_000)
    public void opensAnswersTestAndEndsWhenInputEnds() throws Exception {
        JsonObject open = Frames.read(replies);
        assertEquals("open", open.getString("command"));
        assertEquals("VERSION:1.0.7", open.getString("result"));

        JsonObject reply = ask("{\"command\":\"test\",\"data\":\"hi\"}");
        assertEquals("OK", reply.getString("status"));
        assertEquals("TEST OK: hi", reply.getString("result"));

        // A character split between two reads of one frame (here the ż) comes out whole.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        Frames.write(frame, "{\"command\":\"test\",\"data\":\"zażółć\"}");
        requests.write(frame.toByteArray(), 0, 33);
        requests.flush();
        Thread.sleep(300);
        requests.write(frame.toByteArray(), 33, frame.size() - 33);
        requests.flush();
        assertEquals("TEST OK: zażółć", Frames.read(replies).getString("result"));

        // A request read while a long reply is still being written keeps its log line out of the reply stream.
        String data = "x".repeat(500_000);
        Frames.write(requests, "{\"command\":\"test\",\"data\":\"" + data + "\"}");
        Thread.sleep(500);
        Frames.write(requests, "{\"command\":\"test\",\"data\":\"a\"}");
        Thread.sleep(300);
        assertEquals("TEST OK: " + data, Frames.read(replies).getString("result"));
        assertEquals("TEST OK: a", Frames.read(replies).getString("result"));

        // Two requests of one command queued behind a load keep their own parameters.
        Frames.write(requests, Frames.load(new File("stubs/page").toURI().toString(), "versions.xml", ""));
        Frames.write(requests, "{\"command\":\"test\",\"data\":\"a\"}");
        Frames.write(requests, "{\"command\":\"test\",\"data\":\"b\"}");
        assertEquals("VERSION:1.0.7", Frames.read(replies).getString("result"));
        assertEquals("TEST OK: a", Frames.read(replies).getString("result"));
        assertEquals("TEST OK: b", Frames.read(replies).getString("result"));

        requests.close();
        assertTrue(host.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, host.exitValue());
    }

    @Test
    public void longReplyIsSentInPartsThatWaitForPartAck() throws Exception {
        Frames.read(replies);
        String data = "x".repeat(1_100_000);
        JsonObject first = ask("{\"command\":\"test\",\"data\":\"" + data + "\"}");
        assertEquals(1, first.getInt("part"));
        assertEquals(1_024_000, first.getString("result").length());

        Thread.sleep(500);
        assertEquals(0, replies.available());

        JsonObject last = ask("{\"command\":\"partAck\"}");
        assertEquals(0, last.getInt("part"));
        assertEquals("TEST OK: " + data, first.getString("result") + last.getString("result"));
    }

    @Test
    public void refusesWhatItCannotDo() throws Exception {
        Frames.read(replies);
        assertError("data not found", ask("{\"command\":\"test\"}"));
        assertError("[isConnected] COMMAND NOT RECOGNIZED", ask("{\"command\":\"isConnected\"}"));
        assertError("startComponent", ask("{\"command\":\"getTaskList\",\"maketasklist_xml\":\"<MakeTaskList/>\"}"));

        String page = new File("stubs/page").toURI().toString();
        assertError("missing.xml", ask(Frames.load(page, "missing.xml", "")));
        assertError("Unknown property: szafirsdk.proxy.bogus", ask(Frames.load(page, "versions.xml", ",\"szafirsdk.proxy.bogus\":\"1\"")));

        File otherPage = temp.newFolder("page");
        Files.copy(Path.of("stubs/page/sdk-stand-in.jar"), otherPage.toPath().resolve("sdk-stand-in.jar"));
        Files.writeString(otherPage.toPath().resolve("versions.xml"), Files.readString(Path.of("stubs/page/versions.xml"))
                .replace("<Version>1.0.0</Version>", "<Version>9.9.9</Version>"));
        assertError("sdk-stand-in.jar", ask(Frames.load(otherPage.toURI().toString(), "versions.xml", "")));
    }
}
