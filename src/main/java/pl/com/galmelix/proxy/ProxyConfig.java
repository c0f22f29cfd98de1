/*
 * Parses named proxy settings into static fields and records each accepted pair in a shared
 * Properties object. configure matches four names case-insensitively. Any other name, or a
 * malformed URL, ends in an exception that escapes without being declared. The getters return
 * whatever the last matching call stored, or null before any such call.
 */
package pl.com.galmelix.proxy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

public final class ProxyConfig
{
	  private static Properties properties = new Properties();
	  private static URL httpProxy = null;
	  private static URL httpsProxy = null;
	  private static String nonProxyHosts = null;
	  public static void configure(String name, String value)
	  {
	    try
	    {
	      try
	      {
	        if ("szafirsdk.proxy.useSystemProxies".equalsIgnoreCase(name)) {
	          // The parsed boolean is discarded, so this name is only accepted and then recorded
	          // below.
	          Boolean.valueOf(value).booleanValue();
	        } else if ("szafirsdk.proxy.httpProxy".equalsIgnoreCase(name)) {
	          httpProxy = new URL(value);
	        } else if ("szafirsdk.proxy.httpsProxy".equalsIgnoreCase(name)) {
	          httpsProxy = new URL(value);
	        } else if ("szafirsdk.proxy.nonProxyHosts".equalsIgnoreCase(name)) {
	          nonProxyHosts = value;
	        } else {
	          // Unknown names throw before the value is recorded, so the properties object holds
	          // only accepted names.
	          throw new Exception("Unknown property: " + name);
	        }
	        properties.setProperty(name, value);
	      }
	      catch (MalformedURLException e)
	      {
	        // Wraps the URL parse failure with the property name, e.g. "Error in property
	        // ...httpsProxy", before the outer catch rethrows it.
	        throw new Exception("Error in property " + name, e);
	      }
	    }
	    catch (Throwable t)
	    {
	      // The throw keyword only satisfies the compiler: sneakyThrow itself throws the caught
	      // throwable, checked or not, so nothing is ever returned.
	      throw ProxyConfig.<RuntimeException>sneakyThrow(t);
	    }
	  }
	  public static URL getHttpProxy()
	  {
	    return httpProxy;
	  }
	  public static URL getHttpsProxy()
	  {
	    return httpsProxy;
	  }
	  public static String getNonProxyHosts()
	  {
	    return nonProxyHosts;
	  }
	  // rethrows checked exceptions without declaring them
	  @SuppressWarnings("unchecked")
	  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
	    throws T
	  {
	    throw (T) thrown;
	  }
}
