/*
 * Builds the console window that shows the host's own diagnostic output and lets the reader thread
 * control it through HostControl. The constructor saves the process's original System.out and
 * System.err. It then points both at a PrintStream that appends to the text area, so every later
 * print lands in the window. redirectOutput(false) puts the saved streams back briefly while a
 * reply is written. The bottom bar holds an input row, hidden at start, and a clear button, each
 * wired to a listener that holds this window. main sets the system look and feel and hands startup
 * to HostStarter on the event thread.
 */
package pl.galmelix.szafirhost;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.text.DefaultCaret;

public class HostWindow
extends JFrame
implements HostControl {

    JTextArea outputArea;
    JTextField inputField;
    
    /**
     * The streams in force when the window is built; redirectOutput(false) restores these, so they
     * must be read before the constructor redirects output.
     */
    private PrintStream stdOut;
    private PrintStream stdErr;
    /**
     * Wraps outputArea, so anything printed while output is redirected is appended to the window.
     */
    private PrintStream logStream;
    
    private JPanel bottomPanel;
    private JPanel inputPanel;

    public HostWindow(String title) {
        super(title);
        
        this.setIconImage((new ImageIcon(getClass().getResource("/pl/galmelix/szafirhost/resources/szafirsdk-icon64.png"))).getImage());
        this.setAutoRequestFocus(false);
        // Closing the window, including the WINDOW_CLOSING event sent by requestClose, ends the
        // whole process.
        this.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        this.addWindowListener(new WindowCloseAdapter(this));
        this.setMinimumSize(new Dimension(400, 350));

        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(16, 16, 16, 16));
        panel.setBackground(Color.WHITE);
        this.getContentPane().add(panel, BorderLayout.NORTH);
        panel.setLayout(new BorderLayout(0, 0));

        JLabel lblLogo = new JLabel("");
        panel.add(lblLogo, BorderLayout.WEST);
        lblLogo.setHorizontalAlignment(SwingConstants.CENTER);
        lblLogo.setIcon(new ImageIcon(HostWindow.class.getResource("/pl/galmelix/szafirhost/resources/KIR_Szafir_logo_small.png")));

        JLabel lblSiteName = new JLabel("esign.example");
        lblSiteName.setVerticalAlignment(SwingConstants.BOTTOM);
        lblSiteName.setForeground(new Color(40, 50, 140));
        lblSiteName.setFont(new Font("Arial", lblSiteName.getFont().getStyle() | Font.BOLD, lblSiteName.getFont().getSize() + 2));
        panel.add(lblSiteName, BorderLayout.EAST);

        bottomPanel = new JPanel();
        bottomPanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        this.getContentPane().add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));

        inputPanel = new JPanel();
        bottomPanel.add(inputPanel);
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));

        inputField = new JTextField();
        inputPanel.add(inputField);

        JButton btnSend = new JButton("Wyślij");
        inputPanel.add(btnSend);
        btnSend.setFont(btnSend.getFont().deriveFont(btnSend.getFont().getSize() + 2.0f));
        btnSend.addActionListener(new SendButtonListener(this));
        
        JButton btnClear = new JButton("Wyczyść");
        btnClear.setFont(btnClear.getFont().deriveFont(btnClear.getFont().getSize() + 2.0f));
        btnClear.addActionListener(new ClearButtonListener(this));
        bottomPanel.add(btnClear);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setBorder(new MatteBorder(1, 0, 1, 0, new Color(192, 192, 192)));
        this.getContentPane().add(scrollPane, BorderLayout.CENTER);

        outputArea = new JTextArea();
        outputArea.setBackground(Color.WHITE);
        outputArea.setBorder(new EmptyBorder(2, 2, 2, 2));

        // ALWAYS_UPDATE moves the caret on every document change, even when text is appended from
        // a thread other than the event thread, which keeps the view scrolled to the newest
        // output.
        outputArea.setEditable(false);
        ((DefaultCaret)outputArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
        
        scrollPane.setViewportView(outputArea);
        
        this.stdOut = System.out;
        this.stdErr = System.err;
        this.logStream = new PrintStream(new TextAreaOutputStream(this.outputArea));

        // Scales the minimum size for screens not at 96 dpi: at 144 dpi zoom is 1.5 and 400x350
        // becomes 600x525.
        final int screenResolution = this.getToolkit().getScreenResolution();
        if (screenResolution != 96) {
            Dimension dim = this.getMinimumSize();
            final float zoom = (float) screenResolution / 96f;
            this.setMinimumSize(new Dimension((int) (dim.getWidth() * zoom), (int) (dim.getHeight() * zoom)));
        }
        
        // From here on System.out and System.err write into the window, and the input row starts
        // hidden.
        redirectOutput(true);
        this.setSendPanelVisible(false);
    }
    
    @Override
    public final void redirectOutput(final boolean isRedirected) {
        // Swaps the process-wide streams, so the choice affects every thread that prints while it
        // is in force.
        if (isRedirected) {
            System.setOut(logStream);
            System.setErr(logStream);
        } else {
            System.setOut(stdOut);
            System.setErr(stdErr);
        }
    }

    public static void main( String[] args )
    throws ClassNotFoundException, IllegalAccessException, InstantiationException, UnsupportedLookAndFeelException {
        // Throws before any window exists if the system look and feel cannot be set.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        EventQueue.invokeLater(new HostStarter());
    }
    
    @Override
    public final void setSendPanelVisible(final boolean isVisible) {
        inputPanel.setVisible(isVisible);
    }
    
    @Override
    public final boolean toggleVisible(final Boolean visible) {
        // A null argument flips the current visibility; otherwise window_visible is set to the
        // opposite of the wanted state, so the setVisible call below yields exactly the requested
        // value.
        boolean window_visible = this.isVisible();
        if (visible != null) { window_visible = !visible; }

        final boolean window_always_on_top = this.isAlwaysOnTop();
        // When showing, the window is made always-on-top for the setVisible call so it appears
        // above other windows, then the earlier setting is restored; for example, TRUE on a hidden
        // window gives window_visible false, raises the flag, shows the window, then restores the
        // flag.
        if (!window_visible) { this.setAlwaysOnTop(true); }

        this.setVisible(!window_visible);
        this.setAlwaysOnTop(window_always_on_top);

        // Returns the visibility actually reached, read back from the frame.
        return this.isVisible();
    }
    
    @Override
    public final void requestClose() {
        // Goes through the frame's normal close handling, so the EXIT_ON_CLOSE operation set in
        // the constructor terminates the JVM.
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

}
