// Stand-in for the maker's lab.mars.resource (not to be had): opens a file, else a class-path
// resource.
package lab.mars.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class ResourceLoader {
    public static InputStream getResourceAsStream(String name) throws FileNotFoundException {
        if (new File(name).isFile()) return new FileInputStream(name);
        InputStream in = ResourceLoader.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new FileNotFoundException(name);
        return in;
    }
}
