/*
 * A Runnable, run on the event thread, that waits one second and then hides and disposes
 * AppletUpdater's shared progress dialog.
 */
package pl.com.galmelix.crypto.applet;

final class DialogCloser implements Runnable {
	
	DialogCloser(AppletUpdater updater) {		
	}
	
	
	@Override
	public final void run() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		
		AppletUpdater.progressDialog.setVisible(false);
		AppletUpdater.progressDialog.dispose();
	}
}
