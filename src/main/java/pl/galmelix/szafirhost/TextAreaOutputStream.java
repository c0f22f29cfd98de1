/*
 * OutputStream that appends written bytes to a text area and moves the caret to the end after each
 * write, keeping the newest text in view.
 */
package pl.galmelix.szafirhost;

import java.io.OutputStream;

import javax.swing.JTextArea;

final class TextAreaOutputStream
extends OutputStream {

    private JTextArea textArea;

    public TextAreaOutputStream(JTextArea textArea) {
        this.textArea = textArea;
    }

    @Override
    public final void write(int b) {
        // A single byte becomes one char of the same numeric value.
        textArea.append(String.valueOf((char)b));
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    @Override
    public final void write(byte b[], int off, int len) {
        // The slice is decoded with the platform default charset.
        String s = new String(b, off, len);
        textArea.append(s);
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

}
