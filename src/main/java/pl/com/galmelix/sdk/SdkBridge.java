/*
 * Wraps an SDK object created by reflection. The constructor resolves the needed methods once, and
 * each instance method forwards to one of them while printing start and end lines to the console.
 * Construction fails if a required method is missing, while setProperty and processCommand are
 * optional and return early when absent. Static helpers set JVM-wide proxy system properties and
 * install a ProxyAuthenticator, convert strings to and from bytes via Charsets.UTF_8, and read a jar's
 * Implementation-Version.
 */
package pl.com.galmelix.sdk;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.validation.SchemaFactory;

import org.apache.commons.codec.Charsets;

public class SdkBridge
{
	  /**
	   * Holds the bridge's own runtime class name, which prefixes every log line.
	   */
	  private String bridgeName = "";
	  private Object sdk = null;
	  /**
	   * Each handle is assigned in the constructor, which throws if a required lookup fails, so
	   * after construction only setPropertyMethod and processCommandMethod can still be null.
	   */
	  private Method isInitiatedMethod = null;
	  private Method setSchemaFactoryMethod = null;
	  private Method initMethod = null;
	  private Method doTaskListMethod = null;
	  private Method doTaskListNoWindowMethod = null;
	  private Method doTaskListNoWindowWithKeyMethod = null;
	  private Method doTaskListNoWindowWithKeysMethod = null;
	  private Method getTaskListMethod = null;
	  private Method getSignatureInfoMethod = null;
	  private Method listCertificatesMethod = null;
	  private Method isCardInReaderMethod = null;
	  private Method setPropertyMethod = null;
	  private Method processCommandMethod = null;
	  private Method setDocumentDependenciesFolderMethod = null;
	  private Method setSeriesAuthorizationMethod = null;
	  
	  /**
	   * Removes all five proxy properties for one protocol; for example, the prefix "https" clears
	   * keys from https.proxyHost through https.nonProxyHosts.
	   */
	  private static void clearProxyProperties(String prefix)
	  {
	    for (String suffix : Arrays.asList(new String[] { ".proxyHost", ".proxyPort", ".proxyUser", ".proxyPassword", ".nonProxyHosts" })) {
	      System.clearProperty(prefix + suffix);
	    }
	  }
	  
	  /**
	   * Synchronized on the class, so concurrent calls to this method apply their settings one at
	   * a time, although system properties remain global to the JVM.
	   */
	  public static synchronized void configureProxy(URL httpProxy, URL httpsProxy, String nonProxyHosts)
	  {
	    // At least one of the two proxies must be given, while nonProxyHosts may be null.
	    if ((httpProxy == null) && (httpsProxy == null)) {
	      throw new IllegalArgumentException("Incomplete proxy configuration: httpProxy == null && httpsProxy == null");
	    }
	    // Clearing java.net.useSystemProxies returns it to the JDK default, so proxy selection is
	    // left to the explicit host and port properties set below.
	    Authenticator.setDefault(null);
	    System.clearProperty("java.net.useSystemProxies");
	    
	    if (httpProxy != null)
	    {
	      setOrClearProperty("http.proxyHost", httpProxy.getHost());
	      setOrClearProperty("http.proxyPort", String.valueOf(httpProxy.getPort() >= 0 ? httpProxy.getPort() : httpProxy.getDefaultPort()));
	      
	      // Splitting with limit 2 keeps later colons in the password, so "user:pa:ss" gives user
	      // "user" and password "pa:ss". With no user info, "" splits to [""], and both keys are
	      // cleared.
	      String userInfo = httpProxy.getUserInfo() != null ? httpProxy.getUserInfo() : "";
	      String[] ui = userInfo.split(":", 2);
	      setOrClearProperty("http.proxyUser", ui[0]);
	      setOrClearProperty("http.proxyPassword", ui.length > 1 ? ui[1] : null);
	    }
	    else
	    {
	      clearProxyProperties("http");
	    }
	    // Written after the http keys are cleared, so it stays with only httpsProxy given. The JDK
	    // reads http.nonProxyHosts for both HTTP and HTTPS connections, which is why no https key is
	    // written; a null or blank value removes it.
	    setOrClearProperty("http.nonProxyHosts", nonProxyHosts);
	    if (httpsProxy != null)
	    {
	      setOrClearProperty("https.proxyHost", httpsProxy.getHost());
	      setOrClearProperty("https.proxyPort", String.valueOf(httpsProxy.getPort() >= 0 ? httpsProxy.getPort() : httpsProxy.getDefaultPort()));
	      
	      String userInfo = httpsProxy.getUserInfo() != null ? httpsProxy.getUserInfo() : "";
	      String[] ui = userInfo.split(":", 2);
	      setOrClearProperty("https.proxyUser", ui[0]);
	      setOrClearProperty("https.proxyPassword", ui.length > 1 ? ui[1] : null);
	    }
	    else
	    {
	      clearProxyProperties("https");
	    }
	    // Installed after the properties are written; ProxyAuthenticator reads the proxyUser and
	    // proxyPassword keys written above when a proxy asks for credentials.
	    Authenticator.setDefault(new ProxyAuthenticator());
	    // Set last, so the marker appears only after configuration has completed without an
	    // exception.
	    System.setProperty("szafirsdk.proxy.alreadyConfigured", "true");
	  }
	  
	  /**
	   * A null, empty or whitespace-only value removes the key. Any other value is stored
	   * untrimmed, so " x" is kept as " x".
	   */
	  private static void setOrClearProperty(String key, String value)
	  {
	    if ((value == null) || (value.trim().length() == 0)) {
	      System.clearProperty(key);
	    } else {
	      System.setProperty(key, value);
	    }
	  }
	  
	  /**
	   * A null input returns null rather than an empty array.
	   */
	  public static byte[] toBytes(String s)
	  {
	    if (s == null) {
	      return null;
	    }
	    return s.getBytes(Charsets.UTF_8);
	  }
	  
	  /**
	   * The mirror of toBytes: a null input gives null, and decoding uses the same Charsets.UTF_8.
	   */
	  public static String toText(byte[] b)
	  {
	    if (b == null) {
	      return null;
	    }
	    return new String(b, Charsets.UTF_8);
	  }

	  /**
	   * Any required method missing here throws NoSuchMethodException, so a bridge never exists in
	   * a half-resolved state.
	   */
	  public SdkBridge(Class<?> sdkToLoad)
	    throws IllegalAccessException, InstantiationException, NoSuchMethodException
	  {
	    this.bridgeName = getClass().getName();
	    // Needs an accessible no-argument constructor on the SDK class.
	    this.sdk = sdkToLoad.newInstance();
	    
	    // getMethod finds public methods, including inherited ones, while the getDeclaredMethod
	    // lookups below accept only methods declared directly by sdkToLoad.
	    this.isInitiatedMethod = sdkToLoad.getMethod("isInitiated", new Class[0]);
	    
	    this.setSchemaFactoryMethod = sdkToLoad.getMethod("setSchemaFactory", new Class[] { SchemaFactory.class });
	    
	    this.initMethod = sdkToLoad.getMethod("init", new Class[] { String.class });
	    
	    // lookups without a stored result only check that the SDK provides the method
	    sdkToLoad.getDeclaredMethod("readData", new Class[] { URI.class });
	    
	    this.doTaskListMethod = sdkToLoad.getDeclaredMethod("doTaskList", new Class[] { String.class });
	    
	    this.doTaskListNoWindowMethod = sdkToLoad.getDeclaredMethod("doTaskListNoWindow", new Class[] { String.class });
	    
	    sdkToLoad.getDeclaredMethod("doTaskListNoWindow", new Class[] { String.class, Boolean.TYPE });
	    
	    this.doTaskListNoWindowWithKeyMethod = sdkToLoad.getDeclaredMethod("doTaskListNoWindow", new Class[] { String.class, char[].class });
	    this.doTaskListNoWindowWithKeysMethod = sdkToLoad.getDeclaredMethod("doTaskListNoWindow", new Class[] { String.class, char[].class, char[].class });
	    
	    this.getTaskListMethod = sdkToLoad.getDeclaredMethod("getTaskList", new Class[] { String.class });
	    
	    this.getSignatureInfoMethod = sdkToLoad.getDeclaredMethod("getSignatureInfo", new Class[] { String.class, Boolean.TYPE });
	    
	    sdkToLoad.getDeclaredMethod("setPreviewMode", new Class[] { Integer.TYPE });
	    
	    sdkToLoad.getDeclaredMethod("stopCrypto", new Class[0]);
	    
	    sdkToLoad.getDeclaredMethod("encodeBase64", new Class[] { String.class });
	    
	    this.listCertificatesMethod = sdkToLoad.getDeclaredMethod("listCertificates", new Class[] { String.class });
	    this.isCardInReaderMethod = sdkToLoad.getDeclaredMethod("isCardInReader", new Class[0]);
	    
	    this.setDocumentDependenciesFolderMethod = sdkToLoad.getMethod("setDocumentDependenciesFolder", new Class[] { String.class });
	    
	    this.setSeriesAuthorizationMethod = sdkToLoad.getDeclaredMethod("setSeriesAuthorization", new Class[] { Boolean.TYPE });
	    
	    sdkToLoad.getDeclaredMethod("setWindowDimension", new Class[] { Dimension.class });
	    // Each optional lookup has its own catch, so a missing setProperty leaves only its own
	    // handle null.
	    try
	    {
	      this.setPropertyMethod = sdkToLoad.getMethod("setProperty", new Class[] { String.class, String.class });
	    }
	    catch (NoSuchMethodException e)
	    {
	      // Only logs the missing method name, so construction still succeeds.
	      System.out.println("Brak obs\u0142ugi metody przez SDK!" + e.getMessage());
	    }
	    try
	    {
	      this.processCommandMethod = sdkToLoad.getMethod("processCommand", new Class[] { String.class });
	    }
	    catch (NoSuchMethodException e)
	    {
	      System.out.println("Brak obs\u0142ugi metody przez SDK!" + e.getMessage());
	    }
	  }
	  
	  /**
	   * Calls made directly on this instance bypass the bridge's logging.
	   */
	  public Object getSdk()
	  {
	    return this.sdk;
	  }
	  
	  /**
	   * Exceptions thrown inside the SDK arrive wrapped in InvocationTargetException, and the end
	   * line is still printed by the finally block.
	   */
	  public Boolean isInitiated()
	    throws IllegalAccessException, InvocationTargetException
	  {
	    Boolean result = null;
	    System.out.println(this.bridgeName + " => IsInitiated => start");
	    try
	    {
	      // The cast passes through a null result, so callers may receive null as well as true or
	      // false.
	      result = (Boolean) this.isInitiatedMethod.invoke(this.sdk, new Object[0]);
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => IsInitiated => end");
	    }
	    return result;
	  }
	  
	  /**
	   * Failures are printed and swallowed, so callers get no signal;
	   * setDocumentDependenciesFolder, setSeriesAuthorization and setProperty follow the same
	   * pattern.
	   */
	  public void setSchemaFactory(SchemaFactory schemaFactory)
	  {
	    System.out.println(this.bridgeName + " => setSchemaFactory => start");
	    try
	    {
	      this.setSchemaFactoryMethod.invoke(this.sdk, new Object[] { schemaFactory });
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => setSchemaFactory => end");
	    }
	  }
	  
	  public void setDocumentDependenciesFolder(String folder)
	  {
	    System.out.println(this.bridgeName + " => setDocumentDependenciesFolder => start");
	    try
	    {
	      this.setDocumentDependenciesFolderMethod.invoke(this.sdk, new Object[] { folder });
	      System.out.println(this.bridgeName + " => DocumentDependenciesFolder:" + folder);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => setDocumentDependenciesFolder => end");
	    }
	  }
	  
	  public void setSeriesAuthorization(boolean seriesAuthorization)
	  {
	    System.out.println(this.bridgeName + " => setSeriesAuthorization => start seriesAuth = " + seriesAuthorization);
	    try
	    {
	      // The primitive is boxed because Method.invoke takes an Object array and unboxes it for
	      // the boolean parameter.
	      this.setSeriesAuthorizationMethod.invoke(this.sdk, new Object[] { Boolean.valueOf(seriesAuthorization) });
	      System.out.println(this.bridgeName + " => setSeriesAuthorization:" + seriesAuthorization);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => setSeriesAuthorization => end");
	    }
	  }
	  
	  /**
	   * Invocation failures propagate to the caller, unlike the setters above.
	   */
	  public void init(String settings)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    System.out.println(this.bridgeName + " => start");
	    try
	    {
	      this.initMethod.invoke(this.sdk, new Object[] { settings });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => init => end");
	    }
	  }
	  
	  /**
	   * The result is the String returned by the SDK, cast unchecked, so a non-String return fails
	   * with ClassCastException.
	   */
	  public String doTaskList(String taskList)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    System.out.println(this.bridgeName + " => doTaskList => start");
	    String result = null;
	    try
	    {
	      result = (String) this.doTaskListMethod.invoke(this.sdk, new Object[] { taskList });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => doTaskList => end");
	    }
	    return result;
	  }
	  
	  public String doTaskListNoWindow(String taskList)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    System.out.println(this.bridgeName + " => doTaskListNoWindow => start");
	    String result = null;
	    try
	    {
	      result = (String) this.doTaskListNoWindowMethod.invoke(this.sdk, new Object[] { taskList });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => doTaskListNoWindow => end");
	    }
	    return result;
	  }
	  
	  /**
	   * The caller's pin array itself is handed to the SDK; this method neither copies nor clears
	   * it.
	   */
	  public String doTaskListNoWindowWithKey(String taskList, char[] pin)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    // The key-taking variants reuse the doTaskListNoWindow log label, so console output does
	    // not tell the three apart.
	    System.out.println(this.bridgeName + " => doTaskListNoWindow => start");
	    String result = null;
	    try
	    {
	      result = (String) this.doTaskListNoWindowWithKeyMethod.invoke(this.sdk, new Object[] { taskList, pin });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => doTaskListNoWindow => end");
	    }
	    return result;
	  }
	  
	  /**
	   * As with the single-key variant, both caller arrays go to the SDK by reference.
	   */
	  public String doTaskListNoWindowWithKeys(String taskList, char[] pin, char[] password)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    System.out.println(this.bridgeName + " => doTaskListNoWindow => start");
	    String result = null;
	    try
	    {
	      result = (String) this.doTaskListNoWindowWithKeysMethod.invoke(this.sdk, new Object[] { taskList, pin, password });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => doTaskListNoWindow => end");
	    }
	    return result;
	  }
	  
	  public String getTaskList(String status)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    System.out.println(this.bridgeName + " => getTaskList => start");
	    String result = null;
	    try
	    {
	      result = (String) this.getTaskListMethod.invoke(this.sdk, new Object[] { status });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => getTaskList => end");
	    }
	    return result;
	  }
	  
	  public String getSignatureInfo(String signature, boolean coreDoc)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    System.out.println(this.bridgeName + " => getSignatureInfo => start");
	    String result = null;
	    try
	    {
	      // coreDoc is boxed for Method.invoke, in the same way as in setSeriesAuthorization.
	      result = (String) this.getSignatureInfoMethod.invoke(this.sdk, new Object[] { signature, Boolean.valueOf(coreDoc) });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => getSignatureInfo => end");
	    }
	    return result;
	  }
	  
	  /**
	   * Reports any failure as false, so an error reads the same as "no card".
	   */
	  public boolean isCardInReader()
	  {
	    System.out.println(this.bridgeName + " => isCardInReader => start");
	    try
	    {
	      Boolean result = (Boolean) this.isCardInReaderMethod.invoke(this.sdk, new Object[0]);
	      // A null result makes booleanValue throw; the catch below turns that into false.
	      return result.booleanValue();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => isCardInReader => end");
	    }
	    return false;
	  }
	  
	  public String listCertificates(String caIds)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    System.out.println(this.bridgeName + " => listCertificates => start");
	    String result = null;
	    try
	    {
	      result = (String) this.listCertificatesMethod.invoke(this.sdk, new Object[] { caIds });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => listCertificates => end");
	    }
	    return result;
	  }
	  
	  /**
	   * Returns after a log line when the SDK lacks setProperty, so callers can call it
	   * unconditionally.
	   */
	  public void setProperty(String key, String value)
	  {
	    if (this.setPropertyMethod == null)
	    {
	      System.out.println(this.bridgeName + " => setProperty => method not available");
	      return;
	    }
	    System.out.println(this.bridgeName + " => setProperty => start");
	    try
	    {
	      this.setPropertyMethod.invoke(this.sdk, new Object[] { key, value });
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => setProperty => end");
	    }
	  }
	  
	  public String processCommand(String input)
	    throws IllegalAccessException, InvocationTargetException
	  {
	    // Returns null when the method is unavailable, which callers cannot tell apart from an SDK
	    // that returned null.
	    if (this.processCommandMethod == null)
	    {
	      System.out.println(this.bridgeName + " => processCommand => method not available");
	      return null;
	    }
	    System.out.println(this.bridgeName + " => processCommand => start");
	    String result = null;
	    try
	    {
	      result = (String) this.processCommandMethod.invoke(this.sdk, new Object[] { input });
	    }
	    finally
	    {
	      System.out.println(this.bridgeName + " => processCommand => end");
	    }
	    return result;
	  }
	  
	  /**
	   * Reads one attribute from the jar manifest and leaves the jar itself unchanged.
	   */
	  public static String readImplementationVersion(File jar)
	    throws IOException
	  {
	    JarFile jf = null;
	    try
	    {
	      jf = new JarFile(jar);
	      Manifest manifest = jf.getManifest();
	      // A jar without a manifest has no version either.
	      if (manifest == null) {
	        return null;
	      }
	      Attributes attributes = manifest.getMainAttributes();
	      // Returns null when the main attributes have no Implementation-Version entry.
	      return attributes.getValue("Implementation-Version");
	    }
	    finally
	    {
	      // The jar is closed whether reading succeeded or threw; if the JarFile constructor
	      // failed, jf is still null and there is nothing to close.
	      if (jf != null) {
	        jf.close();
	      }
	    }
	  }
}
