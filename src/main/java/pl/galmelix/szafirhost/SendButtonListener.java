/*
 * Sends the input field's text to the peer as an OK reply to the test command when it is not blank
 * after trimming, then logs the reply; an I/O failure is printed and nothing else happens.
 */
package pl.galmelix.szafirhost;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

final class SendButtonListener
implements ActionListener {

    private HostWindow wnd;

    SendButtonListener(HostWindow wnd) {
        this.wnd = wnd;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        final String message;
        if ((message = wnd.inputField.getText()).trim().length() > 0) {
            HostResponse r = HostResponse.ofOk(Command.TEST, message);
            try {
                RequestReaderThread.send(wnd, r.toBytes());
                MessageLog.logResponse(r.getCommand(), r.getStatus(), null);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
