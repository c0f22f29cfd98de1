/*
 * Window listener whose closing handler only defers to WindowAdapter; process exit comes from the
 * frame's close operation.
 */
package pl.galmelix.szafirhost;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseAdapter
extends WindowAdapter {

    WindowCloseAdapter(HostWindow wnd) {
    }
    
    @Override
    public final void windowClosing(final WindowEvent e) {
        super.windowClosing(e);
    }

}
