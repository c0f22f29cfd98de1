/*
 * Prints each message as its own line to System.out, which normally feeds the console window,
 * tagging the direction and appending extra text only when it is not null; startVisible decides
 * whether the window starts shown.
 */
package pl.galmelix.szafirhost;

public final class MessageLog {

    public static boolean startVisible = false;
    
    public static void logRequest(final Command cmd, final String extra) {
        System.out.print("\nEXT->HOST MESSAGE: " + cmd);
        if (extra != null) {
            System.out.print(", " + extra);
        }
        System.out.println();
    }
    
    public static void logResponse(final Command cmd, final Status status, final String extra) {
        System.out.print("\nHOST->EXT MESSAGE: " + cmd + "[ " + status + " ]");
        if (extra != null) {
            System.out.print(", " + extra);
        }
        System.out.println();
    }

}
