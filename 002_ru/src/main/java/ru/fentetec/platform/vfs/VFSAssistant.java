package ru.fentetec.platform.vfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.Manifest;

import org.jboss.vfs.VirtualFile;

/**
 * Работа с виртуальной файловой системой JBoss (VFS).
 */
public class VFSAssistant {

	/**
	 * The class path of an OSGi bundle deployed under JBoss, as physical absolute paths.
	 * <p>
	 * content is the content of the bundle's META-INF/MANIFEST.MF entry, which under JBoss is a
	 * VirtualFile (anything else throws ClassCastException). The result lists the bundle root
	 * for "." (or when there is no Bundle-ClassPath) and every other Bundle-ClassPath entry inside
	 * the bundle, in manifest order.
	 */
	public static ArrayList<String> getPhysicalAbsolutPath(Object content) throws IOException {
		VirtualFile manifestFile = (VirtualFile) content;
		// Two levels up from META-INF/MANIFEST.MF is the bundle root.
		VirtualFile root = manifestFile.getParent().getParent();
		String bundleClassPath = null;
		try (InputStream in = manifestFile.openStream()) {
			bundleClassPath = new Manifest(in).getMainAttributes().getValue("Bundle-ClassPath");
		}
		ArrayList<String> result = new ArrayList<String>();
		if (bundleClassPath == null || bundleClassPath.trim().isEmpty()) {
			result.add(physical(root));
			return result;
		}
		for (String entry : bundleClassPath.split(",")) {
			String e = entry.trim();
			// Header parameters after ';' are dropped. For example, "lib/a.jar;x=y" gives
			// "lib/a.jar".
			int semi = e.indexOf(';');
			if (semi >= 0) {
				e = e.substring(0, semi).trim();
			}
			if (e.isEmpty()) {
				continue;
			}
			// Both "." and "/" stand for the bundle root.
			String path = ".".equals(e) || "/".equals(e) ? physical(root) : physical(root.getChild(e));
			// A path that is already listed is skipped, so "." next to "/" gives one entry, kept
			// at its first position.
			if (!result.contains(path)) {
				result.add(path);
			}
		}
		return result;
	}

	private static String physical(VirtualFile f) throws IOException {
		File file = f.getPhysicalFile();
		return file.getAbsolutePath();
	}
}
