/*
 * Wraps a component file entry with checks on its name, its platform and its on-disk copy. It also
 * holds static JSON helpers used by the messaging classes. parseParams turns an incoming request
 * into a flat key-value table for Command.parse. buildResponse writes the reply object that
 * HostResponse sends. toUrls turns component files into URLs for class loading and prints each
 * one.
 */
package pl.galmelix.szafirhost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.json.spi.JsonProvider;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;
import javax.json.stream.JsonParserFactory;

import pl.com.galmelix.crypto.applet.versions.FileEntry;
import pl.com.galmelix.crypto.applet.arch.Arch;
import pl.com.galmelix.sdk.SdkBridge;

public class SignedComponent {
	private FileEntry component = null;

	/**
	 * Walks the parser events and keeps scalar values only. A key name is remembered until the
	 * next value uses it, so keys from nested objects land in the same flat table and a repeated
	 * key keeps its last value. Number values and values with no key left to use (array elements
	 * after the first, a top-level scalar) add no entry, and a null value removes its key.
	 */
	public static Hashtable parseParams(final String s) {
		Hashtable res = new Hashtable();
		JsonParserFactory factory = JsonProvider.provider().createParserFactory(null);
		JsonParser parser = null;
		String key = null;
		try {
			parser = factory.createParser(new StringReader(s));
			while (parser.hasNext()) {
				JsonParser.Event ev = parser.next();
				if ((key == null) && (ev != JsonParser.Event.KEY_NAME)) { continue; }
				switch (ev) {
					case KEY_NAME:
						key = parser.getString();
						break;
					case VALUE_STRING:{
						String value = parser.getString();
						// For keys containing b64, the string is base64-decoded by commons-codec, the
						// bytes are read as UTF-8 and the result is URL-decoded before storing.
						if (key.contains("b64")) {
							value = new String(org.apache.commons.codec.binary.Base64.decodeBase64(value), Charset.forName("UTF-8"));
							value = URLDecoder.decode(value, "UTF-8");
						}
						res.put(key, value);
						key = null;
						break;
					}
					// Booleans are stored as the strings true and false, which
					// Command.getBooleanParam turns back into Boolean.
					case VALUE_TRUE:
						res.put(key, Boolean.toString(true));
						key = null;
						break;
					case VALUE_FALSE:
						res.put(key, Boolean.toString(false));
						key = null;
						break;
					case VALUE_NULL:
						res.remove(key);
						key = null;
						break;
				}
			}
		} catch (UnsupportedEncodingException ueex) {
			res = null;
			ueex.printStackTrace();
		} finally {
			parser.close();
		}
		return res;
	}

	/**
	 * Writes one JSON object with command (the wire name), status (the enum name), part only when
	 * remainingParts is given, and result, using an empty string for a null result; returns null if
	 * writing throws an IOException.
	 */
	public static byte[] buildResponse(Command command, Status status, String result, Integer remainingParts) {
		byte[] res = null;
		try {
			try (ByteArrayOutputStream w = new ByteArrayOutputStream()) {
				JsonGenerator jsonObj = JsonProvider.provider().createGenerator(w);
				jsonObj.writeStartObject().write("command", command.toString()).write("status", status.name());
				if (remainingParts != null)
					jsonObj.write("part", remainingParts.intValue());
				jsonObj.write("result", result == null? "" : result).writeEnd().close();
				res = w.toByteArray();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * One wrapper per entry, in the same order.
	 */
	public static SignedComponent[] wrapComponents(FileEntry[] components) {
		SignedComponent[] result = new SignedComponent[components.length];
		for (int i = 0; i < components.length; i++) {
			result[i] = new SignedComponent(components[i]);
		}
		return result;
	}

	/**
	 * Each element must be a File; the URLs keep the list's order.
	 */
	public static URL[] toUrls(ArrayList componentFiles)
	throws MalformedURLException {
		List<URL> urlsList = new ArrayList<URL>();
		URL u = null;
		for (Iterator i = componentFiles.iterator(); i.hasNext();) {
			u = ((File) i.next()).toURI().toURL();
			System.out.println(" -> Wczytuje klasy z pliku: " + u.toString());
			urlsList.add(u);
		}
		return urlsList.toArray(new URL[urlsList.size()]);
	}

	private SignedComponent(FileEntry component) {
		this.component = component;
	}

	public FileEntry getComponent() {
		return this.component;
	}

	/**
	 * For a platform-specific entry, removes the architecture tag between dots from the file name,
	 * so base.<arch>.jar becomes base.jar; ANY entries keep their name.
	 */
	public String getBaseName() {
		Arch arch = this.component.getDataModel();
		String baseName = this.getFileName();
		return (arch.equals(Arch.ANY)) ? baseName : baseName.replace("." + arch.toString() + ".", ".");
	}

	public String getFileName() {
		return this.component.getName();
	}

	/**
	 * True for entries built for any architecture or for the one Arch reports as current.
	 */
	public boolean matchesPlatform() {
		return this.component.getDataModel().equals(Arch.ANY) || Arch.isCurrent(this.component.getDataModel());
	}

	/**
	 * Case-insensitive, so both .jar and .JAR count.
	 */
	public boolean isJar() {
		return this.component.getName().toUpperCase().endsWith(".JAR");
	}

	/**
	 * Returns false for a missing file. Without an expected version, the file length must equal
	 * the entry's size string exactly. With one, the JAR's implementation version must match,
	 * ignoring case.
	 */
	public boolean verifyFile(final File file) {
		boolean res = false;
		if (file.exists()) {
			if (this.component.getVersion() == null) {
				res = this.component.getSize().equals(String.valueOf(file.length()));
				System.out.printf(" -> rozmiar pliku na dysku lokalnym [%d bajtów] jest %s\n",
						file.length(),
						(res) ? "prawidłowy" : "nieprawidłowy");
			} else {
				String fileVersion = "";
				try {
					fileVersion = SdkBridge.readImplementationVersion(file);
				} catch (IOException ioex) {
					System.out.println(" -> plik na dysku lokalnym uszkodzony, nie można zweryfikować wersji pliku JAR");
					ioex.printStackTrace();
				}
				res = this.component.getVersion().equalsIgnoreCase(fileVersion);
				System.out.printf(" -> wersja pliku na dysku lokalnym [%s][%d bajtów] jest %s\n",
						fileVersion,
						file.length(),
						(res) ? "prawidłowa" : "nieprawidłowa");
			}
		} else {
			System.out.println(" -> brak pliku na dysku lokalnym");
		}
		return res;
	}

}
