/*
 * Parses the version-list XML text into FileEntry objects, in document order. The root element
 * must be Versions, and each direct File child becomes one entry. Every failure, checked or not,
 * is rethrown unwrapped through sneakyThrow, so callers see the original exception without a
 * throws clause.
 */
package pl.com.galmelix.crypto.applet.versions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VersionList {
	private ArrayList entries = null;
	
	public VersionList() {
		this.entries = new ArrayList();
	}

	/**
	 * A new array is built on every call, so changing it leaves the list unchanged.
	 */
	public final FileEntry[] getEntries() {
		FileEntry[] array = new FileEntry[this.entries.size()];
		
		return (FileEntry[]) this.entries.toArray(array);
	}
	
	
	public static VersionList parse(String fileContents) {
		try {
			VersionList versionList = null;
			
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
	        // Namespace awareness is needed because DOM gives null local names for elements parsed
	        // without it, and every check below relies on getLocalName.
	        factory.setNamespaceAware(true);
	        factory.setIgnoringElementContentWhitespace(true);
	        factory.setValidating(false);
	        // the downloaded file must not pull in external entities or DTDs
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // The string is encoded back to UTF-8 bytes for the parser.
	        Document doc = builder.parse(new ByteArrayInputStream(fileContents.getBytes("UTF-8")));
	        NodeList children = doc.getChildNodes();

	        // Only top-level nodes are checked, case-sensitively, so Versions must be the root
	        // element; it cannot be nested deeper.
	        for (int n = 0; n < doc.getChildNodes().getLength(); n++) {
	        	Node node = children.item(n);
	        	
	        	if (node.getLocalName() != null) {
					if (node.getLocalName().equals("Versions")) {						
			        	versionList = new VersionList();
			        	
			        	NodeList innerChildren = node.getChildNodes();
			        	
			        	for (int i = 0; i < innerChildren.getLength(); i++) {
			        		if (innerChildren.item(i).getLocalName() != null) {
			        			if (innerChildren.item(i).getLocalName().equals("File")) {
				        			FileEntry entry = FileEntry.fromNode(innerChildren.item(i));
				        			versionList.entries.add(entry);
				        		}
			        		}
			        	}			        	
					}
	        	}	        	
	        }
 
	        if (versionList == null) {
	        	throw new Exception("Invalid XML file");
	        }
	        
	        return versionList;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
    }
	
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
	    throw (T) t;
	}	
}
