package pl.com.galmelix.crypto.applet;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.cert.Certificate;
import java.util.Arrays;

public class URLSignedClassLoader extends URLClassLoader {

	public URLSignedClassLoader(URL[] urls) {
		super(urls);
	}
	
    /**
     * All permissions only for code that carries every certificate of this host's own code; other
     * code keeps the class loader's default permissions.
     */
    @Override
    protected PermissionCollection getPermissions(CodeSource codesource) {
        PermissionCollection perms = super.getPermissions(codesource);
        Certificate[] hostCerts = URLSignedClassLoader.class.getProtectionDomain().getCodeSource().getCertificates();
        if ((hostCerts != null) && (codesource.getCertificates() != null)
                && Arrays.asList(codesource.getCertificates()).containsAll(Arrays.asList(hostCerts))) {
            perms.add(new AllPermission());
        }
        return(perms);
    }	
}
