/*
 * Fetches a version-list XML from a base URL into the system temp directory, parses it, and makes
 * sure each component for this JVM's data model has a verified local copy, downloading and
 * retrying where needed. The JAR components are then served by one shared signed class loader. The
 * static progress dialog is shared with downloadFile and DialogCloser: downloadFile updates it
 * only once it exists, and DialogCloser later hides and disposes it on the event thread. The class
 * loader is static and built on the first call only, so later calls still download and verify but
 * return that first loader.
 */
package pl.com.galmelix.crypto.applet;

import java.awt.EventQueue;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import pl.com.galmelix.crypto.applet.arch.Arch;
import pl.com.galmelix.crypto.applet.ui.ProgressDialog;
import pl.com.galmelix.crypto.applet.versions.VersionList;
import pl.galmelix.szafirhost.SignedComponent;

public final class AppletUpdater {

	private URL baseUrl = null;
	private File tempDir = null;
	private VersionList versions = null;
	
	private static URLSignedClassLoader classLoader = null;

	/**
	 * Package-visible so DialogCloser can reach it; it is null while the version list itself
	 * downloads, which is why downloadFile checks it.
	 */
	static ProgressDialog progressDialog = null;
	
	/**
	 * Reads the whole file into memory in 4096-byte chunks; the stream is closed in finally even
	 * when a read fails.
	 */
	private static byte[] readFile(File file) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(file);

			byte[] buffer = new byte[4096];
			int readBytes;
			
			while ((readBytes = fis.read(buffer)) != -1) {
				bos.write(buffer, 0, readBytes);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		
		return bos.toByteArray();
	}
	
	
	/**
	 * Caching is switched off so each call fetches the server's current copy; any existing
	 * targetFile is overwritten.
	 */
	private static void downloadFile(URL url, File targetFile) throws IOException {
		URLConnection connection = url.openConnection();
		connection.setUseCaches(false);
		connection.setDefaultUseCaches(false);
		
		if (progressDialog != null) {
			progressDialog.getFileProgress().setMaximum(connection.getContentLength());
			progressDialog.getFileProgress().setValue(0);
		}
		
		// Both streams are closed even when the other one's close throws; closing bos flushes it first.
		try (BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile))) {
			byte[] buffer = new byte[4096];
			int readBytes;
			
			while ((readBytes = bis.read(buffer, 0, buffer.length)) != -1) {
				if (progressDialog != null) {
					// Progress accumulates bytes actually read, e.g. three reads of 4096 bytes
					// leave the bar at 12288.
					progressDialog.getFileProgress().setValue(progressDialog.getFileProgress().getValue() + readBytes);
				}
				
				bos.write(buffer, 0, readBytes);
			}
		}
	}
	
	
	public AppletUpdater(URL baseUrl) {
		this.baseUrl = baseUrl;
		// The version list and every component are stored here under their base file names.
		this.tempDir = new File(System.getProperty("java.io.tmpdir"));
	}

	
    public final URLSignedClassLoader loadClassLoader(String fileUrl) throws IOException {
		URL fileFullUrl = new URL(this.baseUrl, fileUrl);
		Arch jvmDataModel = Arch.detect();
		System.out.printf("Architektura maszyny wirtualnej JAVY: %s\n", jvmDataModel.getDisplayName());
		System.out.println("Odczytuj\u0119 plik z wersjami: " + fileFullUrl.toString());
		
		// Only the last path segment of fileUrl names the local copy, e.g. "conf/versions.xml"
		// becomes versions.xml in the temp directory.
		File destFile = new File(fileUrl);
		File destTempFile = new File(this.tempDir, destFile.getName());		
		downloadFile(fileFullUrl, destTempFile);

		byte[] fileContents = readFile(destTempFile);		
		// A malformed list makes parse rethrow its original exception unwrapped, which ends this
		// method before any dialog exists.
		this.versions = VersionList.parse(new String(fileContents, "UTF-8"));
		System.out.println("Plik z wersjami odczytany.");
		
		// A null owner takes Swing's one shared hidden frame, so no frame is left behind per call.
		progressDialog = new ProgressDialog(null, false);
		progressDialog.getTotalProgress().setMinimum(0);
		// The total counts every entry, including those skipped for another data model, because
		// the loop advances it once per entry.
		progressDialog.getTotalProgress().setMaximum(this.versions.getEntries().length);
		progressDialog.getTotalProgress().setValue(0);
		
		ArrayList<File> jarFiles = new ArrayList<File>();  
		for (SignedComponent component : SignedComponent.wrapComponents(this.versions.getEntries())) {
			System.out.print("Weryfikacja... " + component.getFileName());
			
			if (component.matchesPlatform()) {
				File componentFile = ensureFile(component);
				
				if (component.isJar()) {
					jarFiles.add(componentFile);
				}				
			} else {
				System.out.printf(" -> pomini\u0119ty -> wersja dla architektury: %s\n", component.getComponent().getDataModel().getDisplayName());
			}
			
			progressDialog.getTotalProgress().setValue(progressDialog.getTotalProgress().getValue() + 1);
			progressDialog.getFileNameLabel().updateUI();
		}
		
		// Closing is queued on the event thread, and DialogCloser waits a second before hiding the
		// dialog.
		EventQueue.invokeLater(new DialogCloser(this));
		System.out.println("Do za\u0142adowania: " + jarFiles.size() + " kontener\u00f3w JAR");
		
		// the class loader is created once and reused on later calls
		if (classLoader == null) {
	        classLoader = new URLSignedClassLoader(SignedComponent.toUrls(jarFiles));
		}
		
		return classLoader; 
    }
    
	
    // downloads the component unless a valid copy is already in the temp directory
    private File ensureFile(SignedComponent component) throws IOException {
    	// A copy that verifyFile accepts is reused as is, so nothing is downloaded and the dialog
    	// stays hidden.
    	File tempFile = new File(this.tempDir, component.getBaseName());

        if (component.verifyFile(tempFile)) {
        	return tempFile;
        }

        // The dialog appears only once at least one component really has to be downloaded.
        if (!progressDialog.isVisible()) {
        	progressDialog.setVisible(true);
        }
        
        URL fileFullUrl = new URL(this.baseUrl, component.getFileName());
        IOException lastEx = null;
        
		final int MAX_TRIES = 5;
		// Each attempt overwrites the temp file, and a failed verification counts as a failed
		// attempt; after five failures the last exception is thrown.
		for (int num = 1; num <= MAX_TRIES; num++) {
			try {
				System.out.printf(" -> pobieranie pliku %s [pr\u00f3ba nr %d/%d]...", component.getFileName(), num, MAX_TRIES);
				progressDialog.getFileNameLabel().setText(component.getFileName());
				progressDialog.getFileNameLabel().updateUI();
				downloadFile(fileFullUrl, tempFile);
				if (!component.verifyFile(tempFile)) {
					throw new IOException("Nieprawid\u0142owy plik: " + component.getFileName());
				}
				System.out.println(" POBIERANIE OK");
				return tempFile;
			} catch (IOException e) {
				System.out.println(" B\u0141\u0104D POBIERANIA!!!");
				lastEx = e;
			}
		}
		
        if (lastEx != null) {
        	throw lastEx;
        }
        
        return tempFile;
    }
}
