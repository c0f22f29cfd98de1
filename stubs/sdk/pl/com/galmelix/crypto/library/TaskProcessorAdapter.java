/*
 * Stand-in for the signing SDK and its card reader, not the SDK itself. The build puts it in a jar
 * of its own beside stubs/page/versions.xml; the host downloads that jar at load time and calls
 * it by reflection, as it calls the real one. Every answer is computed from what it is given: task
 * lists and commands are answered with a SHA-256 digest of their input and the settings in force,
 * signatures are read from their URI, and with no card reader there is never a card or a
 * certificate.
 */
package pl.com.galmelix.crypto.library;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.xml.validation.SchemaFactory;

public class TaskProcessorAdapter {

    private final Properties properties = new Properties();
    private String settings = null;
    private SchemaFactory schemaFactory = null;
    private String dependenciesFolder = null;
    private boolean seriesAuthorization = false;
    private int previewMode = 0;
    private Dimension windowDimension = null;

    public Boolean isInitiated() {
        return Boolean.valueOf(this.settings != null);
    }

    public void setSchemaFactory(SchemaFactory schemaFactory) {
        this.schemaFactory = schemaFactory;
    }

    public void init(String settings) {
        this.settings = (settings == null) ? "" : settings;
    }

    public byte[] readData(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    public String doTaskList(String taskList) {
        return result("doTaskList", taskList, "");
    }

    public String doTaskListNoWindow(String taskList) {
        return doTaskListNoWindow(taskList, new char[0], new char[0]);
    }

    public String doTaskListNoWindow(String taskList, boolean preview) {
        return result("doTaskListNoWindow", taskList, " preview=\"" + preview + "\"");
    }

    public String doTaskListNoWindow(String taskList, char[] pin) {
        return doTaskListNoWindow(taskList, pin, new char[0]);
    }

    public String doTaskListNoWindow(String taskList, char[] pin, char[] password) {
        return result("doTaskListNoWindow", taskList, " pinLength=\"" + pin.length + "\" passwordLength=\"" + password.length + "\"");
    }

    public String getTaskList(String makeTaskList) {
        return result("getTaskList", makeTaskList, "");
    }

    public String getSignatureInfo(String signatureUri, boolean exportData) throws IOException {
        byte[] signature = readData(URI.create(signatureUri));
        return "<SignatureInfo uri=\"" + signatureUri + "\" size=\"" + signature.length + "\" sha256=\"" + sha256(signature) + "\""
                + (exportData ? " data=\"" + Base64.getEncoder().encodeToString(signature) + "\"" : "") + "/>";
    }

    public void setPreviewMode(int previewMode) {
        this.previewMode = previewMode;
    }

    public void stopCrypto() {
        this.settings = null;
    }

    public String encodeBase64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public String listCertificates(String type) {
        return "<Certificates type=\"" + type + "\" count=\"0\"/>";
    }

    public Boolean isCardInReader() {
        return Boolean.FALSE;
    }

    public void setDocumentDependenciesFolder(String folder) {
        this.dependenciesFolder = folder;
    }

    public void setSeriesAuthorization(boolean seriesAuthorization) {
        this.seriesAuthorization = seriesAuthorization;
    }

    public void setWindowDimension(Dimension windowDimension) {
        this.windowDimension = windowDimension;
    }

    public void setProperty(String key, String value) {
        this.properties.setProperty(key, value);
    }

    public String processCommand(String command) {
        return result("processCommand", command, "");
    }

    private String result(String task, String input, String extra) {
        if (this.settings == null) {
            throw new IllegalStateException("SDK stand-in not initiated: init was not called");
        }
        byte[] data = (input == null ? "" : input).getBytes(StandardCharsets.UTF_8);
        return "<Result task=\"" + task + "\" sha256=\"" + sha256(data) + "\" settingsSha256=\""
                + sha256(this.settings.getBytes(StandardCharsets.UTF_8)) + "\" seriesAuthorization=\"" + this.seriesAuthorization
                + "\" dependenciesFolder=\"" + this.dependenciesFolder + "\" properties=\"" + this.properties + "\"" + extra + "/>";
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
