/*
 * Stand-in for Java 8's system class loader, which was a URLClassLoader: on later Java the program's
 * classes come from this loader over java.class.path, started with
 * -Djava.system.class.loader=stubs.SystemClassLoader.
 */
package stubs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class SystemClassLoader extends URLClassLoader {

	public SystemClassLoader(ClassLoader parent) throws MalformedURLException {
		super(new URL[0], parent.getParent());
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			addURL(new File(path).toURI().toURL());
		}
	}
}
