package pl.com.galmelix.crypto.applet;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;

public class URLSignedClassLoader extends URLClassLoader {

	public URLSignedClassLoader(URL[] urls) {
		super(urls);
	}
	
    @Override
    protected PermissionCollection getPermissions(CodeSource codesource) {
        Permissions perms = new Permissions();
        perms.add(new AllPermission());
        return(perms);
    }	
}
