/*
 * Accepts the host's numbered log file names, compared after lowercasing so upper-case names match
 * too.
 */
package pl.galmelix.szafirhost;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter
implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {
        return name.toLowerCase().matches("szafirhost_\\d+.(log)");
    }
    
}
