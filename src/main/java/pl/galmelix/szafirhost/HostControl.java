/*
 * Operations the message-reading code calls to show or hide the console, switch output streams and
 * close the host.
 */
package pl.galmelix.szafirhost;

public interface HostControl {
    
    public abstract boolean toggleVisible(final Boolean visible);
    public abstract void setSendPanelVisible(final boolean isVisible);
    public abstract void redirectOutput(boolean isRedirected);
    public abstract void requestClose();

}
