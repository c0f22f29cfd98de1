/*
 * Maps text such as "32", "64" or a label onto JVM data models, and detects the running JVM's
 * model once, caching it for later calls. Components are matched against the detected model, and
 * ANY marks entries that fit every model.
 */
package pl.com.galmelix.crypto.applet.arch;

public enum Arch {
	ANY("ANY"),
	X86("x86"),
	X64("x64"),
	UNKNOWN("UNKNOWN");
	
	private String label = null;
	private static Arch cachedArch = null;
	
	private Arch(String label) {
		this.label = label;
	}
	
	@Override
	public final String toString() {
		return this.label;
	}

	/**
	 * "32" and "64" are compared after trimming, labels case-insensitively but untrimmed, e.g.
	 * "X64" gives X64 while " x64 " gives UNKNOWN.
	 */
	public static Arch fromString(String strModel) {
		if (strModel.trim().equalsIgnoreCase("32")) {
			return X86;
		}

		if (strModel.trim().equalsIgnoreCase("64")) {
			return X64;
		}
		
		for (Arch model : Arch.values()) {
			if (model.label.equalsIgnoreCase(strModel)) {
				return model;
			}
		}
		
		return UNKNOWN;
	}
	
	/**
	 * Synchronized so concurrent first calls set the cache once; a missing property matches no
	 * label and so ends as X86.
	 */
	public static synchronized Arch detect() {
		if (cachedArch == null) {
			String javaDataModel = System.getProperty("sun.arch.data.model");
			if (javaDataModel == null) {
				javaDataModel = "";
			}
			
			cachedArch = Arch.fromString(javaDataModel);
			
			// fall back to 32 bit when the JVM data model can't be recognised
			if (cachedArch.equals(UNKNOWN)) {
				System.out.printf("WARNING: nieznany model danych JAVA VM [System.getProperty(\"sun.arch.data.model\") = '%s']\n", javaDataModel);
				cachedArch = X86;
			}
		}
		
		return cachedArch;		
	}
	
	public static boolean isCurrent(Arch dataModel) {
		if (detect() == dataModel) {
			return true;
		} 
		
		return false;
	}

	public final String getDisplayName() {
		// Every model except X64, ANY and UNKNOWN included, shows " (32 bit)".
		return this.toString() + (this.equals(X64) ? " (64 bit)" : " (32 bit)");
	}
}
