/*
 * Reads framed requests from standard input on its own thread and routes them. Each frame is a
 * four-byte length in native byte order followed by that many bytes of JSON text. The console
 * toggle is handled here directly; every other request goes into a bounded queue drained by the
 * CommandThread started at the beginning of run. Replies from any thread go out through the static
 * send, which writes the same framing to the real standard output. When input ends, temporary log
 * files are deleted and the window is asked to close, which ends the process.
 */
package pl.galmelix.szafirhost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public final class RequestReaderThread
extends Thread {

    private HostControl host;
    private BlockingQueue requestQueue = new ArrayBlockingQueue(100, false);
    private CommandThread replyWriter;

    public RequestReaderThread(HostControl host) {
        this.host = host;
    }
    
    /**
     * Returns the frame length, or -1 if the stream ends before all four bytes arrive; short reads
     * are repeated until c reaches 4.
     */
    private static int readLength(final InputStream inStream) throws IOException {
        int len = -1;
        try {
            byte len_bytes[] = new byte[4];
            int b = 0;
            int c = 0;
            while (((b = inStream.read(len_bytes, c, 4 - c)) != -1) && ((c += b) != 4)) { }
            if (b < 0) { return -1; }
            ByteBuffer bb = ByteBuffer.wrap(len_bytes);
            // Byte order follows the machine: on a little-endian machine the bytes 10 00 00 00
            // give 16.
            bb.order(ByteOrder.nativeOrder());
            len = bb.getInt();
        } catch (Exception e) {
            throw e;
        }
        return len;
    }

    /**
     * Reads exactly len bytes in blocks of at most 64 KiB, collecting them and decoding the whole
     * payload as UTF-8 at the end, so a character split between blocks stays whole; returns null
     * if the stream ends first. b is reset after each block, so a break on c >= len is not
     * mistaken for end of stream.
     */
    private static String readPayload(final InputStream inStream, final int len) throws IOException {
        String res = null;
        try {
            byte[] buff = new byte[65_536];
            int b = 0;
            int c = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(65_536);
            while ((b = inStream.read(buff, 0, Math.min(65_536, (len - c)))) != -1) {
                if (b > 0) {
                    c += b;
                    bos.write(buff, 0, b);
                    b = 0;
                }
                if (c >= len) { break; }
            }
            if (b < 0) { return null; }
            res = bos.toString("UTF-8");
            bos = null;
            buff = null;
        } catch (Exception e) {
            throw e;
        }
        return res;
    }
    
    /**
     * Synchronized on the class, so replies from the reader and command threads never interleave.
     * Output is switched to the saved real stdout for the length prefix and body, then back to the
     * console even if writing fails.
     */
    public static synchronized void send(HostControl host, byte[] responseBytes) throws IOException {
        try {
            host.redirectOutput(false);
            int len = responseBytes.length;
            byte reply_len_bytes[] = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(len).array();
            System.out.write(reply_len_bytes);
            System.out.write(responseBytes);
            System.out.flush();
        } finally {
            host.redirectOutput(true);
        }
    }
    
    /**
     * Removes files in the system temp directory that LogFileFilter accepts; a file that cannot be
     * deleted is skipped.
     */
    private static void deleteLogFiles() {
        final File baseDir = new File(System.getProperty("java.io.tmpdir"));
        final File[] logFiles = baseDir.listFiles(new LogFileFilter());
        for (File f : logFiles) {
            try { f.delete(); }
            catch (Throwable t) { }
        }
    }

    @Override
    public final void run() {
        System.out.println("Wersja Szafir Host: 1.0.7");
        final String timeStr = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        System.out.println("Browser communication thread started [" + timeStr + "]");
        try {
            // The worker must be running before requests are queued, since it is what drains
            // requestQueue.
            replyWriter = CommandThread.getInstance(requestQueue, host);
            replyWriter.start();
            
            // announce the host version
            try {
                // The first message to the peer is an OK open reply carrying the host version.
                send(host, HostResponse.ofOk(Command.OPEN, "VERSION:1.0.7").toBytes());
                
                InputStream inStream = System.in;
                int len = -1;
                String payload = null;
                Command cmd = null;
                // message read loopy-loop
                while (true) {
                    len = readLength(inStream);
                    // A negative length or a truncated payload means the input stream has ended,
                    // which ends the loop.
                    if (len < 0) { break; }
                    payload = readPayload(inStream, len);
                    if (payload == null) { break; }
                    cmd = Command.parse(payload);
                    // Logged under send's lock, so the line never reaches the real stdout that
                    // send swaps in while it writes a reply.
                    synchronized (RequestReaderThread.class) { MessageLog.logRequest(cmd, "REQ LEN = " + len); }
                    if (cmd.equals(Command.SWITCH_CONSOLE)) {
                        host.toggleVisible(null);
                    } else {
                        // put blocks while the queue already holds 100 requests, pausing reading
                        // until the worker catches up.
                        requestQueue.put(payload);
                    }
                    cmd = null;
                    len = -1;
                    payload = null;
                }
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            } catch (Exception nmex) {
                throw nmex;
            } finally {
                // clean up on close
                deleteLogFiles();
                // Runs on every exit from the loop; the close request ends the process through the
                // window's EXIT_ON_CLOSE.
                host.requestClose();
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

}
