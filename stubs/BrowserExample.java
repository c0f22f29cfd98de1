/*
 * Example that plays the browser's part, and no more: it starts the host (by default
 * "java -jar target/host.jar", or the command given as arguments), writes each line of its own
 * standard input to the host as one request framed as a browser frames it (a 4-byte length in
 * native byte order, then the UTF-8 JSON), prints each framed reply, answers a reply whose part
 * is above 0 with a partAck, and closes the host's input at the end, which ends the host.
 * Run it from the project's root after the build: java stubs/BrowserExample.java < requests
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserExample {

    private static final Pattern PART = Pattern.compile("\"part\":(\\d+)");

    public static void main(String[] args) throws Exception {
        String[] command = args.length > 0 ? args : new String[] { "java", "-jar", "target/host.jar" };
        Process host = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        OutputStream toHost = host.getOutputStream();
        DataInputStream fromHost = new DataInputStream(host.getInputStream());
        readReply(fromHost);
        BufferedReader requests = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String request; (request = requests.readLine()) != null;) {
            if (request.isBlank()) {
                continue;
            }
            writeRequest(toHost, request);
            // the host answers every request but switchConsole
            if (!request.contains("\"switchConsole\"")) {
                while (readReply(fromHost) > 0) {
                    writeRequest(toHost, "{\"command\":\"partAck\"}");
                }
            }
        }
        toHost.close();
        System.out.println("host exited with " + host.waitFor());
    }

    private static void writeRequest(OutputStream toHost, String request) throws Exception {
        byte[] body = request.getBytes(StandardCharsets.UTF_8);
        System.out.println(">> " + request);
        toHost.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(body.length).array());
        toHost.write(body);
        toHost.flush();
    }

    /** Prints one reply and returns how many parts of it are still to come. */
    private static int readReply(DataInputStream fromHost) throws Exception {
        byte[] length = new byte[4];
        fromHost.readFully(length);
        byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
        fromHost.readFully(body);
        String reply = new String(body, StandardCharsets.UTF_8);
        System.out.println("<< " + reply);
        Matcher part = PART.matcher(reply);
        return part.find() ? Integer.parseInt(part.group(1)) : 0;
    }
}
