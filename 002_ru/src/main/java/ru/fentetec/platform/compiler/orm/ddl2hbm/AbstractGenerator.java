/*
 * Base class for code generators that write files under the configured output directory. A
 * subclass implements generate and calls getSourcesDir or getResourcesDir to obtain the folder for
 * a package, creating it if needed, and writeServices to emit a service registration file under
 * META-INF/services. The Configurator passed to the constructor is the only state and supplies
 * both the output directory and the source path. Two static helpers split a dotted class name into
 * its package and its simple name.
 */
package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Collection;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;

public abstract class AbstractGenerator {
	public static final String PATH_SRC = "/java";
	public static final String PATH_RES = "/resources";
	public static final String PKG_METAINF = "META-INF";
	public static final String PKG_SERVICES = "services";
	public static final String FILE_EXTENSION = "java";
	private Configurator configurator;

	protected AbstractGenerator(Configurator configurator){
		this.configurator = configurator;
	}

	public Configurator getConfigurator(){
		return configurator;
	}
	
	public abstract void generate(MetaModel model) throws IOException, SQLException, Exception;
	
	/**
	 * The resulting folder is the absolute output dir plus the source path, then "/java", then the
	 * package as nested subfolders; it is created on first request.
	 */
	public File getSourcesDir(String packageName) throws Exception {
		String sourceFolder = configurator.getSourcePath();
		if (sourceFolder.isEmpty())
			return getDir(sourceFolder + PATH_SRC, packageName);
		else
			return getDir(PATH_SRC, packageName);
	}
	
	public File getResourcesDir(String packageName) throws Exception {
		String sourceFolder = configurator.getSourcePath();
		if (sourceFolder.isEmpty())
			return getDir(sourceFolder + PATH_RES, packageName);
		else
			return getDir(PATH_RES, packageName);
	}

	private File getDir(String basePackageName, String packageName) throws Exception{
		// The output directory and source path are joined with concat rather than as path
		// segments, so the source path must carry its own leading separator: output /out, source
		// path /gen and package ru.x give /out/gen/java/ru/x.
		File baseDir = new File(getBaseDirName().concat(getSourcePath()), basePackageName);
		File dir = null;
		dir = new File(baseDir, packageName.replace('.', File.separatorChar));

		// An existing plain file at that path, or a failed mkdirs, stops generation with an
		// Exception.
		if (dir.exists()) {
			if (!dir.isDirectory())
				throw new Exception("The path: " + dir.getCanonicalPath() + " exists, but is not a directory");
		} else if (!dir.mkdirs())
			throw new Exception("unable to create directory: " + dir.getCanonicalPath());
		
		return dir;
	}
	
	public String getSourcePath(){
		return configurator.getSourcePath();
	}

	public String getBaseDirName(){
		return configurator.getOutputDirectory().getAbsolutePath();
	}
	
    /** Returns the package of the given class name. */
    public static String getClassPackage(String fullPath) throws Exception {
        // Splits at the last dot, so "ru.a.Order" yields "ru.a"; a name without a dot throws.
        int pos = fullPath.lastIndexOf('.');
        if (pos==-1) { throw new Exception("format is not recognized : "+fullPath); }
        String classPackage = "";
        try {
            classPackage = fullPath.substring(0, pos);
        } catch (Exception e) {
            throw new Exception("format is not recognized : " + fullPath, e);
        }
        return classPackage;
    }

    /** Returns the class name, not qualified, of the given class name. */
    public static String getClassName(String fullPath) throws Exception{
    	
        int pos = fullPath.lastIndexOf('.');
        if (pos==-1) { throw new Exception("format is not recognized : " + fullPath); }
        String className = "";
        try {
            // Takes everything after the last dot, so "ru.a.Order" yields "Order" and "ru.a."
            // yields an empty string.
            className = fullPath.substring(pos + 1);
        } catch (Exception e) {
            throw new Exception("format is not recognized : " + fullPath, e);
        }
        return className;
    }
    
	protected void writeServices(String serviceName, Collection<String> services) throws Exception {
		// The package argument contains no dots, so getDir keeps it as the two nested folders
		// META-INF and services under the resources root.
		File servicesDir = getResourcesDir(PKG_METAINF + File.separatorChar + PKG_SERVICES);
		// The file named by serviceName is overwritten, not appended to, and gets one line per
		// collection element in iteration order.
		try(FileWriter fw = new FileWriter(new File(servicesDir, serviceName));
			PrintWriter pw = new PrintWriter(fw)){
			services.forEach(pw::println);
		}
	}	
}
