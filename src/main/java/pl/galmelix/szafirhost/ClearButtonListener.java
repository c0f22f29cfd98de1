/*
 * Empties the console text area; the redirected output streams stay in place, so later prints
 * continue in the cleared area.
 */
package pl.galmelix.szafirhost;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearButtonListener
implements ActionListener {

    private HostWindow wnd;

    ClearButtonListener(HostWindow wnd) {
        this.wnd = wnd;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        this.wnd.outputArea.setText("");
    }

}
