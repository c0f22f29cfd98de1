/*
 * A non-modal Swing dialog with a title label, a file-name label and two progress bars, one for
 * the current file and one for the overall count. Callers drive it only through the getters, which
 * return the live components, so changes show directly. The constructor picks a look and feel,
 * fixes the size and centres the window before building the contents.
 */
package pl.com.galmelix.crypto.applet.ui;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

public final class ProgressDialog extends javax.swing.JDialog {

    public ProgressDialog(java.awt.Frame parent, boolean modal) {
        super(parent, false);

        try {
        	// The Windows look and feel is tried first, with Metal on any exception; if both fail
        	// only a stack trace is printed and the dialog is still built. The choice applies to
        	// the whole application's Swing components, not just this dialog.
        	UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception e) {
        	try {
            	javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
        	} catch (Exception e2) {
        		e2.printStackTrace();
        	}
        }

		// The width is the 250-pixel progress bar plus a 30-pixel margin; the height leaves room
		// for the two label rows and the bars.
		int sizeX = 250 + 30;
		int sizeY = 50 + 50 + 20;
		
		setTitle("Szafir SDK Instalator");
		Dimension size = new Dimension(sizeX, sizeY);
		// The centring below uses this size, e.g. on a 1920x1080 screen the top-left corner lands
		// at (820, 480).
		setPreferredSize(size);

        // center the dialog on the screen
        setLocation((int) (this.getToolkit().getScreenSize().getWidth() / 2 - size.getSize().getWidth() / 2),
        		(int) (this.getToolkit().getScreenSize().getHeight() / 2 - size.getSize().getHeight() / 2));
        
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        labelPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        fileNameLabel = new javax.swing.JLabel();
        fileProgress = new javax.swing.JProgressBar();
        totalProgress = new javax.swing.JProgressBar();

        // FlowLayout lays out the label panel and the two bars in order, wrapping to a new row
        // when the fixed width runs out.
        getContentPane().setLayout(new java.awt.FlowLayout());
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);

        // Two rows with zero columns, meaning as many as needed, put the title above the file
        // name.
        labelPanel.setLayout(new java.awt.GridLayout(2, 0, 4, 0));

        titleLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        titleLabel.setText("Aktualizacja komponent\u00f3w");
        labelPanel.add(titleLabel);

        fileNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        fileNameLabel.setText("Nazwa pliku");
        labelPanel.add(fileNameLabel);

        getContentPane().add(labelPanel);

        fileProgress.setPreferredSize(new Dimension(250, 18));
        getContentPane().add(fileProgress);

        totalProgress.setPreferredSize(new Dimension(250, 18));        
        getContentPane().add(totalProgress);

        // pack sizes the window from the preferred size set in the constructor.
        pack();
    }

    public final JProgressBar getTotalProgress() {
		return totalProgress;
	}

	public final JProgressBar getFileProgress() {
		return fileProgress;
	}
	
	public final JLabel getFileNameLabel() {
		return fileNameLabel;
	}
	

    private javax.swing.JLabel fileNameLabel;
    private javax.swing.JProgressBar fileProgress;
    private javax.swing.JPanel labelPanel;
    private javax.swing.JLabel titleLabel;
    private javax.swing.JProgressBar totalProgress;
}
