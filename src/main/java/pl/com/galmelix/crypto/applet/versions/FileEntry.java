/*
 * Holds one entry of the version list: name, version and size as raw text, plus a data model. All
 * of them are filled from the child elements of one File element.
 */
package pl.com.galmelix.crypto.applet.versions;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.applet.arch.Arch;

public final class FileEntry {
	private String name;
	private String version;
	private String size;
	private Arch dataModel;
	
	public FileEntry() {
		this.name = null;
		this.version = null;
		this.size = null;
		// An entry with no DataModel element fits every data model.
		this.dataModel = Arch.ANY; 
	}

	public final String getName() {
		return this.name; 
	}

	public final String getVersion() {
		return this.version; 
	}
	
	public final String getSize() {
		return this.size; 
	}

	public final Arch getDataModel() {
		return this.dataModel; 
	}

	/**
	 * Null gives ANY, and unrecognised text throws, which aborts parsing the whole list, e.g. "32"
	 * gives X86 while "ARM" throws.
	 */
	private void parseDataModel(String strModel) {
		if (strModel != null) {
			this.dataModel = Arch.fromString(strModel);
		
			if (this.dataModel == Arch.UNKNOWN) {
				throw new IllegalArgumentException(String.format("Nieokre\u015blona warto\u015b\u0107 elementu DataModel: %s", strModel));
			}
		} else {
			this.dataModel = Arch.ANY;
		}
	}
	
	/**
	 * Only direct children are scanned, by local name, and only each element's first child node is
	 * read as its text. An empty element gives null, a repeated element keeps the last value, and
	 * unknown elements are ignored. The parameter is reused as a scratch variable, which is
	 * harmless because the child list is taken first.
	 */
	public static FileEntry fromNode(Node node) {
		FileEntry entry = new FileEntry();
		
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Text and whitespace nodes have no local name and are skipped.
			if (children.item(i).getLocalName() != null) {				
				if (children.item(i).getLocalName().equals("Name")) {
					node = children.item(i).getChildNodes().item(0);
					
					if (node != null) {
						entry.name = node.getNodeValue();
					} else {
						entry.name = null;
					}
				}
				
				if (children.item(i).getLocalName().equals("Size")) {
					node = children.item(i).getChildNodes().item(0);
					
					if (node != null) {
						entry.size = node.getNodeValue();
					} else {
						entry.size = null;
					}
				}
				
				if (children.item(i).getLocalName().equals("Version")) {
					node = children.item(i).getChildNodes().item(0);
					
					if (node != null) {
						entry.version = node.getNodeValue();
					} else {
						entry.version = null;
					}
				}					

				if (children.item(i).getLocalName().equals("DataModel")) {
					node = children.item(i).getChildNodes().item(0);
					
					if (node != null) {
						entry.parseDataModel(node.getNodeValue());
					} else {
						entry.parseDataModel(null);
					}						
				}					
			}
		}
		
		return entry;
    }
}
