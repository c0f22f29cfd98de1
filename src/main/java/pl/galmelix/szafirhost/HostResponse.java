/*
 * Holds one reply: its command, its status and the result text split into chunks of at most
 * 1,024,000 characters. toBytes sends all chunks joined back into one JSON message. toPartBytes
 * serialises a single chunk with a part field telling the peer how many chunks remain after it.
 */
package pl.galmelix.szafirhost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HostResponse {

    private Command command;
    private Status status;
    private List chunks = new ArrayList();

    private HostResponse(Command command, Status status, String response) {
        this.command = command;
        this.status = status;
        splitChunks(response);
    }

    public static HostResponse ofOk(Command command, String response) {
        return new HostResponse(command, Status.OK, response);
    }

    public static HostResponse ofError(Command command, String message) {
        return new HostResponse(command, Status.ERROR, message);
    }

    private void splitChunks(String response) {
        if (response != null && response.length() > 0) {
            // liczba chunków zależy od długości response:
            // do 1 024 000 znaków włącznie jest to 1 chunk, dłuższy response dzielony jest na chunki po 1 024 000 znaków
            int i, startPos = 0, chunksCnt = (int) Math.ceil(response.length()/(double)1_024_000), currChunkLen = 0;
            for (i = 0; i < chunksCnt; ++i) {
                // Example: 2,500,000 characters give ceil(2.44) = 3 chunks of 1,024,000, 1,024,000
                // and 452,000, the last cut short by this min; a null or empty response leaves no
                // chunks.
                currChunkLen = Math.min(1_024_000, response.length() - startPos);
                chunks.add(response.substring(startPos, startPos + currChunkLen));
                startPos += 1_024_000;
            }
        }
    }

    public final Command getCommand() {
        return this.command;
    }

    public final Status getStatus() {
        return this.status;
    }

    public final int getChunkCount() {
        return chunks.size();
    }

    public final boolean isMultiPart() {
        return chunks.size() > 1;
    }

    public final byte[] toBytes() {
        StringBuilder sb = new StringBuilder("");
        Iterator i = chunks.iterator();
        while (i.hasNext()) {
            sb.append((String)i.next());
        }
        return SignedComponent.buildResponse(this.command, this.status, sb.toString(), null);
    }

    public final byte[] toPartBytes(final int wantedPart) {
        // Counts the chunks after the wanted one: with 3 chunks, part 0 sends 2 and part 2 sends
        // 0; a part past the end yields an empty result and a negative count.
        final int remainingParts = (chunks.size() - wantedPart - 1);
        String response = "";
        if (remainingParts >= 0) {
            response = (String) chunks.get(wantedPart);
        }
        return SignedComponent.buildResponse(this.command, this.status, response, remainingParts);
    }

}
