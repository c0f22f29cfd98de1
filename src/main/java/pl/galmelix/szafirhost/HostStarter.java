/*
 * Runs on the event thread: builds the window, which redirects output, starts the reader thread,
 * then shows or hides the window according to MessageLog.startVisible.
 */
package pl.galmelix.szafirhost;

final class HostStarter
implements Runnable {

    @Override
    public final void run() {
        try {
            final HostWindow wnd = new HostWindow("Szafir Host [1.0.7]");
            final RequestReaderThread rrt = new RequestReaderThread(wnd);
            rrt.start();
            wnd.setVisible(MessageLog.startVisible);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
