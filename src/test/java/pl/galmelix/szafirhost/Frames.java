/*
 * Test helper: the browser's side of the host's framing, a 4-byte length in native byte order
 * followed by UTF-8 JSON, and the load request that points the host at a page.
 */
package pl.galmelix.szafirhost;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.json.Json;
import javax.json.JsonObject;

final class Frames {

    static void write(OutputStream out, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(body.length).array());
        out.write(body);
        out.flush();
    }

    static JsonObject read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] length = new byte[4];
        data.readFully(length);
        byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.nativeOrder()).getInt()];
        data.readFully(body);
        return Json.createReader(new StringReader(new String(body, StandardCharsets.UTF_8))).readObject();
    }

    static String load(String pageUrl, String versionsFile, String extra) {
        return "{\"command\":\"load\",\"document_base_url\":\"" + pageUrl + "\",\"sdk_location_url\":\"./\",\"versions_file\":\""
                + versionsFile + "\"" + extra + "}";
    }

    static String sha256(byte[] data) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
