/*
 * Runs a single background thread that takes request payloads from a queue one at a time, parses
 * and runs each against an SDK adapter, and writes each HostResponse to the HostControl sink through
 * RequestReaderThread.send. LOAD must come first, because it builds the class loader and the
 * SdkBridge adapter. START_COMPONENT must come next, because it sets the session that the other
 * SDK commands check for. Multi-part responses are sent one chunk at a time: after the first
 * chunk, each PART_ACK taken from the queue releases the next one. Every command produces exactly
 * one response or chunk, and failures become error responses, so the loop keeps running.
 */
package pl.galmelix.szafirhost;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import pl.com.galmelix.crypto.applet.AppletUpdater;
import pl.com.galmelix.crypto.applet.URLSignedClassLoader;
import pl.com.galmelix.proxy.ProxyConfig;
import pl.com.galmelix.sdk.SdkBridge;

public final class CommandThread extends Thread {
	/**
	 * Lazily created in getInstance and kept for the whole process.
	 */
	private static CommandThread instance = null;
	
	/**
	 * Only the first call uses queue and sink; later calls return the existing thread and ignore
	 * their arguments. The first call also creates the shared W3C XML schema factory and turns on
	 * system proxy lookup for java.net.
	 */
	public static synchronized CommandThread getInstance(BlockingQueue queue, HostControl sink) {
		if (CommandThread.instance == null) {
			CommandThread.instance = new CommandThread(queue, sink);
			
			System.out.println("SzafirSDK thread started");
			System.out.println("Java Version: " + System.getProperties().getProperty("java.version"));
			
			CommandThread.instance.schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			System.out.println("SchemaFactory: " + CommandThread.instance.schemaFactory.getClass().getName());
			System.setProperty("java.net.useSystemProxies", "true");
			System.out.println("java.net.useSystemProxies: " + System.getProperty("java.net.useSystemProxies"));
		}
		
		return CommandThread.instance;
	}
	
	private BlockingQueue queue;
	private HostControl sink;
	
	/**
	 * Directory of the hosting document, set by LOAD; signature URIs are resolved against it.
	 */
	private URL baseUrl;
	private URL sdkUrl;
	private String dependenciesFolder = null;
	private boolean seriesAuthorization = false;
	
	private URLSignedClassLoader classLoader;
	private SchemaFactory schemaFactory;
	private SdkBridge adapter;
	/**
	 * Stays null until START_COMPONENT runs; requireStarted uses it to tell whether the component
	 * has been started.
	 */
	private Object session = null;
	
	private CommandThread(BlockingQueue queue, HostControl sink) {
		this.queue = queue;
		this.sink = sink;
	}
	
	@Override
	public final void run() {
		// Holds the multi-part response whose chunks are still being acknowledged; partIndex
		// counts the chunks already sent.
		HostResponse lastResponse = null;
		int partIndex = 0;
		
		while (true) {
			try {
				Command command = Command.parse((String)this.queue.take());
				
				// For example, with 3 chunks: the first send uses chunk 0 and sets partIndex to 1,
				// then two acks send chunks 1 and 2. Any later ack is ignored because partIndex
				// equals the chunk count.
				if (command == Command.PART_ACK) {
					if ((lastResponse != null) && (partIndex < lastResponse.getChunkCount())) {
						MessageLog.logResponse(lastResponse.getCommand(), lastResponse.getStatus(), "part " + ++partIndex);
						RequestReaderThread.send(this.sink, lastResponse.toPartBytes(partIndex - 1));
					}
					
					continue;
				}
				
				HostResponse response = this.execute(command);
				
				if (response.isMultiPart()) {
					lastResponse = response;
					partIndex = 0;
					MessageLog.logResponse(lastResponse.getCommand(), lastResponse.getStatus(), "part " + ++partIndex);
					RequestReaderThread.send(this.sink, lastResponse.toPartBytes(partIndex - 1));
				} else {
					// Clearing this makes a stray PART_ACK after a single-part reply do nothing.
					lastResponse = null;
					MessageLog.logResponse(response.getCommand(), response.getStatus(), null);
					RequestReaderThread.send(this.sink, response.toBytes());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Turns every failure into an error response for the same command instead of letting it
	 * escape. An IllegalArgumentException keeps its own message; any other Throwable reports the
	 * message of its innermost cause.
	 */
	private HostResponse execute(Command command) {
		HostResponse result;
		
		try {
			System.out.println("\nSzafirSDK.runCommand(command: " + command.toString() + ") -> BEGIN");
			
			switch (command) {
				case LOAD:
					// The finally block still logs END for LOAD, and any exception from initialize
					// lands in the catch blocks below.
					return this.initialize(command);
					
				case START_COMPONENT: {
					String settingsXml = command.getParam("settings_xml");
					// The adapter exists only after LOAD; without it this line throws, and the
					// caller gets an error response. The session is fetched again on every
					// START_COMPONENT.
					this.session = adapter.getSdk();
					
					// The adapter is initialised only once, so settings_xml from a later
					// START_COMPONENT has no effect.
					if (!this.adapter.isInitiated()) {
						this.adapter.setSchemaFactory(this.schemaFactory);
						this.adapter.init(settingsXml);
						
						this.adapter.setDocumentDependenciesFolder(this.dependenciesFolder);
						this.adapter.setSeriesAuthorization(this.seriesAuthorization);
					}
					
					result = HostResponse.ofOk(command, "STARTED");
					break;
				}
				
				case GET_TASK_LIST:
					this.requireStarted();
					
					String makeTaskListXml = command.getParam("maketasklist_xml");
					result = HostResponse.ofOk(command, adapter.getTaskList(makeTaskListXml));
					break;
					
				case DO_TASK_LIST:
					this.requireStarted();
					
					String tasklistXml = command.getParam("tasklist_xml");
					result = HostResponse.ofOk(command, adapter.doTaskList(tasklistXml));
					break;
					
				case DO_TASK_LIST_NO_WINDOW: {
					this.requireStarted();
					
					String tasklistXmlNW = command.getParam("tasklist_xml");
					String sigPassword = command.getParam("sig_pass");
					String tssPassword = command.getParam("tss_pass");
					String l_result;
					
					// The call is chosen by which passwords are present: both keys when tss_pass
					// is given, the signature key alone when only sig_pass is given, and no key
					// otherwise.
					if (tssPassword != null) {
						System.out.println("TSS password passed");
						l_result = adapter.doTaskListNoWindowWithKeys(tasklistXmlNW, sigPassword.toCharArray(), tssPassword.toCharArray());
					} else {
						if (sigPassword != null) {
							System.out.println("Sig password passed");
							l_result = adapter.doTaskListNoWindowWithKey(tasklistXmlNW, sigPassword.toCharArray());
						} else {
							l_result = adapter.doTaskListNoWindow(tasklistXmlNW);
						}
					}
					
					result = HostResponse.ofOk(command, l_result);
					break;
				}
				
				case IS_CARD_IN_READER:
					this.requireStarted();
					result = HostResponse.ofOk(command, String.valueOf(adapter.isCardInReader())); 
					break;
				
				case GET_SIGNATURE_INFO: {
					this.requireStarted();
					
					String signatureName = command.getParam("signature_uri");
					// A missing export_data reads as false.
					boolean exportData = Boolean.TRUE.equals(command.getBooleanParam("export_data"));
					
					System.out.println("Params:");
					System.out.println("-> signature_uri: " + signatureName);
					
					if ((signatureName != null) && (signatureName.trim().length() > 0)) {
						signatureName = new URL(this.baseUrl, signatureName).toString();
					}
					
					System.out.println("-> evaluated signature_uri: " + signatureName);
					System.out.println("-> export_data: " + exportData);
					
					result = HostResponse.ofOk(command, adapter.getSignatureInfo(signatureName, exportData));
					break;
				}
				
				case LIST_CERTIFICATES: {
					this.requireStarted();
					String type = command.getParam("type");
					result = HostResponse.ofOk(command, adapter.listCertificates(type));
					break;
				}
				
				case TEST: {
					String data = command.getParam("data");
					
					if (data != null) {
						result = HostResponse.ofOk(command, "TEST OK: " + data);
					} else {
						result = HostResponse.ofError(command, "data not found");
					}
					break;
				}
				
				case PROCESS_COMMAND: {
					this.requireStarted();
					
					System.out.println("-> processCommand: " + command.getRawPayload());
					result = HostResponse.ofOk(command, adapter.processCommand(command.getRawPayload()));
					break;
				}
				
				default: {
					String message = "[" + command.toString() + "] COMMAND NOT RECOGNIZED";
					System.err.println(message);
					// This reaches the general catch below, so an unknown command also gets an
					// error response.
					throw new UnsupportedOperationException(message);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = HostResponse.ofError(command, e.getMessage());
		} catch (Throwable e) {
			e.printStackTrace();
			Throwable cause = e;
			
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			
			result = HostResponse.ofError(command, cause.getMessage());
		} finally {
			System.out.println("SzafirSDK.runCommand(command: " + command.toString() + ") -> END");
		}
		
		return result;
	}
	
	/**
	 * The exception is a checked Exception that is not declared here; execute still catches it
	 * through its Throwable branch, so its message becomes the error text.
	 */
	private void requireStarted() {
		if (this.session == null) {
			throw CommandThread.<RuntimeException>rethrow(new Exception("TaskProcessor nie został zaincjalizowany. Wywołaj metodę startComponent"));
		}
	}
	
	@SuppressWarnings("unchecked")
	private HostResponse initialize(Command command) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, URISyntaxException {
		// Sprawdź wersje bibliotek
		String jsVersion = command.hasParam("js_version") ? command.getParam("js_version") : "brak danych";
		System.out.println("Wersja bibliotek javascript: " + jsVersion);
		
		System.out.println("Konfiguracja:");
		
		if (command.hasParam("debug")) {
			// The debug flag both sets the default log visibility and updates the sink's panel
			// right away.
			MessageLog.startVisible = command.getBooleanParam("debug");
			System.out.println("-> debug: " + MessageLog.startVisible);
			this.sink.setSendPanelVisible(MessageLog.startVisible);
			this.sink.toggleVisible(Boolean.valueOf(MessageLog.startVisible));
		}
		
		String document_base_url = command.getParam("document_base_url");
		this.baseUrl = new URI(document_base_url).resolve("").toURL();
		
		String sdk_location_url = command.getParam("sdk_location_url");
		// URLs are nested: the SDK location is relative to the document directory, and the
		// versions file is relative to the SDK location.
		this.sdkUrl = new URL(this.baseUrl, sdk_location_url);
		
		String versionsFile = command.getParam("versions_file");
		URL versionFileURL = new URL(this.sdkUrl, versionsFile);
		
		this.dependenciesFolder = command.getParam("document_dependencies_folder");
		// Only the exact string "true" turns this on; a missing parameter leaves it false.
		this.seriesAuthorization = "true".equals(command.getParam("series_authorization"));
		
		System.out.println("-> document_base_url: " + this.baseUrl.toString());
		System.out.println("-> sdk_location_url: " + this.sdkUrl.toString());
		System.out.println("-> versions_file: " + versionsFile);
		System.out.println("-> versions_file_url: " + versionFileURL.toString());
		System.out.println("-> document_dependencies_folder: " + this.dependenciesFolder);
		System.out.println("-> series_authorization: " + this.seriesAuthorization);
		
		// Proxy parameters are applied before the class loader is created from sdkUrl, and the
		// adapter is not needed for this.
		for (String key : (Set<String>) command.getParams().keySet()) {
			if (key.startsWith("szafirsdk.proxy")) {
				String proxyParam = command.getParam(key);
				ProxyConfig.configure(key, proxyParam);
				System.out.println("-> " + key + ": " + proxyParam);
			}
		}
		
		if ((ProxyConfig.getHttpProxy() != null) || (ProxyConfig.getHttpsProxy() != null)) {
			if (ProxyConfig.getHttpProxy() != null) {
				System.out.println("HTTP_PROXY: " + ProxyConfig.getHttpProxy().toString());
			}
			
			if (ProxyConfig.getHttpsProxy() != null) {
				System.out.println("HTTPS_PROXY: " + ProxyConfig.getHttpsProxy().toString());
			}
			
			System.out.println("NON_PROXY_HOSTS: " + ProxyConfig.getNonProxyHosts());
			// Runs only when at least one of the HTTP and HTTPS proxies ended up configured.
			SdkBridge.configureProxy(ProxyConfig.getHttpProxy(), ProxyConfig.getHttpsProxy(), ProxyConfig.getNonProxyHosts());
		}
		
		this.classLoader = new AppletUpdater(this.sdkUrl).loadClassLoader(versionsFile);
		// The adapter class comes from the class loader built for the SDK location, not from this
		// host's own class path.
		Class adapterClass = this.classLoader.loadClass("pl.com.galmelix.crypto.library.TaskProcessorAdapter");
		this.adapter = new SdkBridge(adapterClass);
		
		// This second pass needs the adapter just created; it forwards every other "szafirsdk."
		// parameter and skips the proxy keys handled above.
		for (String key : (Set<String>) command.getParams().keySet()) {
			if (!key.startsWith("szafirsdk.proxy")) {
				if (key.startsWith("szafirsdk.")) {
					String configParam = command.getParam(key);
					System.out.println("-> " + key + ": " + configParam);
					this.adapter.setProperty(key, configParam);
				}
			}
		}
		
		System.out.println("TaskProcessorAdapter...loaded");
		return HostResponse.ofOk(command, "VERSION:1.0.7");
	}
	
	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		this.classLoader = null;
	}
	
	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
