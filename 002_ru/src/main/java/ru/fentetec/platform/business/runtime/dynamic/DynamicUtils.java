/*
 * Builds class path strings and picks class loaders for several application servers and an OSGi
 * mode, keeping all state in static fields. initalize looks for osgi-settings.xml; when found, the
 * private constructor fills the web-container name and the OSGi class path list that later calls
 * read. generateClassPath builds and caches a path string by walking a class loader chain, and a
 * container setting can override it. generateClassPathOSGI joins bundle paths with the configured
 * list. convertURL rewrites JBoss bundle URLs into physical file URLs and depends on webContainer
 * having been set by initalize.
 */
package ru.fentetec.platform.business.runtime.dynamic;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VirtualFile;
import org.osgi.framework.Bundle;

import ru.fentetec.platform.configuration.Configurator;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;
import ru.fentetec.platform.vfs.VFSAssistant;

public class DynamicUtils {

	private static final ILogger logger = Logger.getLogger(DynamicUtils.class);
	
    /**
     * Set by initalize when the settings file is found; its constructor is what fills the static
     * OSGi settings.
     */
    private static DynamicUtils instance;
	
	/**
	 * Cache for generateClassPath; stays null until the first call and is then reused for every
	 * class passed.
	 */
	private static String classPath=null;
	private static String webContainer=null;
	/**
	 * Three states: null before initalize decides, true after the settings file was read, false
	 * once it was missing on a first attempt.
	 */
	private static Boolean osgi=null;
	private static Element osgiConfig;
	/**
	 * Paths from dynamic-classpath entries, appended in file order; getOsgiClassPath hands out
	 * this same list.
	 */
	private static ArrayList<String> osgiClassPath = new ArrayList<String>();
	
	/**
	 * Class name fragments matched with contains against a loader's canonical class name to choose
	 * how its class path is queried.
	 */
	private static final String WSAS_CLASS_LOADER = "ws.classloader.CompoundClassLoader";
	private static final String WEBLOGIC_CLASS_LOADER = "weblogic.utils.classloaders.ChangeAwareClassLoader";
	private static final String JBOSS_CLASS_LOADER = "org.jboss.modules.ModuleClassLoader";
	
	private static final String ENV_CLS_PATH = "java.class.path";
	
	//if custom classes are used, these props defines their classpath.
	private static final String CLS_LOADER_ = "runtime.plp.classloader";
	private static final String CLS_LOADER_FUNC_ = "runtime.plp.classloader.func";

	//has to be a method of above class or nothing will be asked.
	private static final String ClS_LOADER_FUNC_DEF_ = "getClassPath";

	private static final String OSGI_SETTINGS_FILE_NAME = "osgi-settings.xml";

	/**
	 * Loader stored by setBAClassloader; while null, getBAClassloader falls back to the loader of
	 * this class.
	 */
	private static ClassLoader baClassLoader;

	private static final String SYSTEM_PROPERTY_OSGI_SETTINGS_PATH = "ibso.container.osgi";
	
	public static void initalize() {
		// Once osgi is false, after a first miss or setOsgi(false), later calls return without
		// looking for the file.
		if (osgi!=null&&!osgi) {
			return;
		}
		logger.info("Initalize DynamicUtils");
		logger.info("Try reading file: " + OSGI_SETTINGS_FILE_NAME);
		if (instance!=null) {
			instance=null;
		}
		File f=null;
		// A directory taken from this system property is prefixed to the file name; otherwise the
		// bare name is resolved by Configurator.
		String pathOSGISettings = System.getProperty(SYSTEM_PROPERTY_OSGI_SETTINGS_PATH);
		if (pathOSGISettings!=null && !pathOSGISettings.isEmpty()) {
			logger.info("Read file from "+pathOSGISettings);
			f = Configurator.getSettingsAsFile(pathOSGISettings+"/"+OSGI_SETTINGS_FILE_NAME);
		}
		else{
			f = Configurator.getSettingsAsFile(OSGI_SETTINGS_FILE_NAME);
		}
		// The constructor parses the file and fills the static fields before osgi is switched on.
		if (f!=null && f.exists()) {
			instance = new DynamicUtils(f);
			osgi=true;
			return;
		}
		// Only a first failed attempt disables OSGi; if osgi was already true, the earlier
		// settings stay and only an error is logged.
		if (osgi==null) {
			osgi=false;
			logger.warn("File not found: " + OSGI_SETTINGS_FILE_NAME);
			logger.warn("OSGI disabled.");
		}
		else{
			logger.error("File not found: " + OSGI_SETTINGS_FILE_NAME);
		}
		
	}
	
	private DynamicUtils(File descriptionFile) {
		
		// Non-validating reader; any parse or settings error is rethrown unchecked, so initalize
		// throws before osgi is set to true.
		SAXReader reader = new SAXReader(false);
		
		try {
			
			osgiConfig = reader.read(descriptionFile).getRootElement();
			initializeSettings();
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String getWebContainer() {
		return webContainer;
	}

	public static ArrayList<String> getOsgiClassPath() {
		return osgiClassPath;
	}

	private void initializeSettings() {
		
		logger.info("initialize settings from " + OSGI_SETTINGS_FILE_NAME);
		
		try {
			// Both container and dynamic-classpath elements are required: a missing one throws and
			// is rethrown as RuntimeException. Each path element's trimmed text is appended to the
			// shared list.
			Element container = osgiConfig.element("container");
			webContainer = container.getTextTrim();
			
			Element dynamicPath = osgiConfig.element("dynamic-classpath");
			for (Iterator<?> i = dynamicPath.elementIterator("path"); i.hasNext();) {
				Element path = (Element) i.next();
				osgiClassPath.add(path.getTextTrim());

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reflectively calls a public no-argument method named methodString on the loader's runtime
	 * class and returns its result's toString. A missing method, a null result or any Throwable
	 * yields an empty string. loaderString only appears in the trace log.
	 */
	private static String getCustomClassPath(ClassLoader loader, String loaderString, String methodString) {
		String s="";
		if (logger.isTraceEnabled()) logger.trace(loaderString + "!!!");
		
		try {
			//invoke custom class method which should return classpath.
			Method mtd=loader.getClass().getMethod(methodString,(Class[]) null);
			
			if (mtd!=null) {
				Object path=mtd.invoke(loader,(Object[]) null);
				if (path != null) {
					if (logger.isTraceEnabled()) logger.trace("path="+path.toString());
					s += path.toString();
				}
			}
		} catch (Throwable e) {
			logger.trace("Get custom class path error",e);
		}
		return s;
	}
	
	/**
	 * Builds the class path a loader contributes, plus its parents' when parent is true. A
	 * non-empty runtime.plp.classpath container setting wins and is returned as is. Next, if
	 * java.class.path already holds the code location given in path, an empty string is returned.
	 * Otherwise the loader type decides the query, and parents' results are appended after the
	 * loader's own.
	 */
	private static String getClassPath(ClassLoader loader, String path, boolean parent) {
		
		String s="";
		
		String plp = GlobalSettings.get().getContainerSetting("runtime.plp.classpath");
		String clsLoader = GlobalSettings.get().getContainerSetting(CLS_LOADER_);
		String clsLoaderFunc = GlobalSettings.get().getContainerSetting(CLS_LOADER_FUNC_);
		
		if (logger.isTraceEnabled()) logger.trace("runtime.plp.classpath" + ": " + plp);
		if (plp!=null&&!plp.isEmpty()) {
			return plp;
		}
		
		String tmp=System.getProperties().getProperty(ENV_CLS_PATH);
		
		if (tmp!=null&&!tmp.isEmpty()) {
			if (logger.isTraceEnabled()) logger.trace(ENV_CLS_PATH + ": " + tmp);
			String f = path;
			String ff = f;
			if (logger.isTraceEnabled()) logger.trace("JAR"+": "+f);
			// Slashes and backslashes are stripped from both strings so separators don't matter:
			// path /opt/lib/a.jar becomes optliba.jar, which is found in class path
			// /opt/lib/a.jar:/x stripped to optliba.jar:x.
			tmp = tmp.replace("/","").replace("\\","");
			if (logger.isTraceEnabled()) logger.trace("ENV_CLS_PATH_ESCAPED"+": "+tmp);
			ff = ff.replace("/","").replace("\\","");
			if (logger.isTraceEnabled()) logger.trace("JAR_ESCAPED"+": "+ff);
			if (ff!=null && tmp.indexOf(ff)>=0) {
				return "";
			}
			// Falls back to matching just the file name, e.g. a.jar, for when the class path lists
			// the jar under another directory.
			if (ff!=null){
				File file = new File(f);
				if (logger.isTraceEnabled()) logger.trace("JAR_NAME"+": "+file.getName());
				if (file!=null && tmp.indexOf(file.getName())>=0) {
					return "";
				}
			}
		}
		
		// A configured loader name fragment is checked first, calling the configured method or
		// getClassPath by default.
		if (clsLoader!=null && !clsLoader.isEmpty() && loader.getClass().getCanonicalName().contains(clsLoader)){
			if (logger.isTraceEnabled()) logger.trace(CLS_LOADER_+"="+clsLoader+", "+CLS_LOADER_FUNC_+"="+clsLoaderFunc);
			s += getCustomClassPath(loader, clsLoader, (clsLoaderFunc!=null&&!clsLoaderFunc.isEmpty()) ? clsLoaderFunc : ClS_LOADER_FUNC_DEF_);
		} else if (loader instanceof URLClassLoader) {
			String separator = getPathSeparator();
			URLClassLoader ldr = (URLClassLoader) loader;
			if (ldr!=null && ldr.getURLs()!=null){
				
				// Each URL becomes an absolute file path followed by the platform separator; a URL
				// that is not a valid URI is logged and skipped.
				for (URL url: ldr.getURLs()){
					if (logger.isTraceEnabled()) logger.trace("file="+URLDecoder.decode(url.getFile()));
					
					try {
						File urlFile = Paths.get(url.toURI()).toFile();
						s += urlFile.getAbsolutePath() + separator;
					} catch (URISyntaxException e) {
						logger.error(e.getMessage());
					}
					
				}
			}

		}else if (loader.getClass().getCanonicalName().contains(WSAS_CLASS_LOADER)) {
			s+=getCustomClassPath(loader, WSAS_CLASS_LOADER, ClS_LOADER_FUNC_DEF_);
		}else if (loader.getClass().getCanonicalName().contains(WEBLOGIC_CLASS_LOADER)) {
			s+=getCustomClassPath(loader, WEBLOGIC_CLASS_LOADER, ClS_LOADER_FUNC_DEF_);
		}else if (loader.getClass().getCanonicalName().contains(JBOSS_CLASS_LOADER)) {
			s+=getCustomClassPath(loader, JBOSS_CLASS_LOADER, ClS_LOADER_FUNC_DEF_);
			
			// On JBoss the WEB-INF/lib directory is sought among the parents of the VFS file
			// holding GlobalSettings.class. Every file in it is appended with
			// File.pathSeparatorChar; any error is printed and the reflective result is kept.
			try {
				URL url = loader.getResource(GlobalSettings.class.getName().replace('.', '/') + ".class");
				VirtualFile vFile = VFS.getChild(url.toURI());
				for (VirtualFile file : vFile.getParentFiles()) {
					if (file.getPathName().endsWith("/WEB-INF/lib")) {
						vFile = file;
						break;
					}
				}
				File libFile = vFile.getPhysicalFile();
				for (String file : libFile.list()) {
					s += libFile.getPath() + "/" + file + File.pathSeparatorChar;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else{
			if (logger.isTraceEnabled()) logger.trace("OTHER CLASS LOADER = " + loader.getClass().getCanonicalName());
			getCustomClassPath(loader, "OTHER CLASS LOADER = " + loader.getClass().getCanonicalName(), ClS_LOADER_FUNC_DEF_);
		}
		
		// Recursion passes parent=true, so the whole parent chain is visited.
		if (loader.getParent() != null && parent){
			s+=getClassPath(loader.getParent(),path,true);
		}
		
		return s;
	}
	
	private static String getPathSeparator() {
		// Falls back to ';' when the system property is absent or empty.
		String separator = System.getProperty("path.separator");
		if (separator != null && !separator.isEmpty()) {
		    return separator;
		}
		return ";";
	}

	public static synchronized String generateClassPath(Class<?> classz){
		
		// The first caller fixes the cached result; later calls return it whatever class they
		// pass. path is the code source location of that class, e.g. a jar's file path.
		if (classPath==null) {
			String path=classz.getProtectionDomain().getCodeSource().getLocation().getPath();		
			// The dump below only logs, runs solely when trace logging is on and does not affect
			// the returned class path.
			if (logger.isTraceEnabled()) {
				getClassloader(classz.getClassLoader(),path);
			}
			classPath = getClassPath(classz.getClassLoader(),path, true);
		}
		
		return classPath;
	}
	
	/**
	 * Trace-only diagnostic: logs every system property, then visits each loader up the chain and
	 * finally the system loader. getClassPath is called without recursion so its trace output
	 * shows what each loader contributes.
	 */
	private static ClassLoader getClassloader(ClassLoader loader,String path){
		
		Properties props = System.getProperties();
		 for (Map.Entry<Object,Object> entry : props.entrySet()) {
			 if (logger.isTraceEnabled()) logger.trace("################ Entry.getKey= "+entry.getKey()+", Entry.getValue= "+entry.getValue());
		 }
		
		while(loader != null){
			
			if (logger.isTraceEnabled()) logger.trace("################ CLS LOADER "+loader.toString());
			try{
				if (logger.isTraceEnabled()) logger.trace("################ CLS LOADER PATH: "+loader.getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
			}catch (Exception e) {
			}
			
			getClassPath(loader,path, false);

			if(loader.getParent() == null) 
				break;
			loader = loader.getParent();
			
			
		 
		}
		
		if (logger.isTraceEnabled()) logger.trace("CLS SYSLOADER: "+ClassLoader.getSystemClassLoader().toString());
		
		getClassPath(ClassLoader.getSystemClassLoader(),path, false);
		
		return loader;
		
	}
	
	/**
	 * Returns physical paths for a bundle, derived by VFSAssistant from the content of its
	 * manifest entry. Returns null when the bundle has no manifest or the content cannot be read
	 * or cast.
	 */
	public static ArrayList<String> getClassPathBundle(Bundle b) {

		try {
			URL url = b.getEntry("/META-INF/MANIFEST.MF");
			if (url==null) {
				return null;
			}
			return VFSAssistant.getPhysicalAbsolutPath(url.getContent());
			
		} catch (ClassCastException | IOException  e) {
			logger.error(e.getMessage(), e);
		}
		return null;
	}
	
	public static String generateClassPathOSGI(Bundle[] bundles){
		
		ArrayList<String> cp = new ArrayList<>();
		
		// Bundle paths come first in array order, then the configured dynamic-classpath entries; a
		// bundle returning null adds nothing.
		for (Bundle bundle : bundles) {
			ArrayList<String> bundleClassPath= getClassPathBundle(bundle);
			if (bundleClassPath!=null) {
				cp.addAll(bundleClassPath);
			}
		}
		cp.addAll(getOsgiClassPath());
		
		return StringUtils.join(cp,File.pathSeparatorChar+"/");
	}
	
	public static ClassLoader getBAClassloader (){
		if (baClassLoader==null) {
			return DynamicUtils.class.getClassLoader();
		}
		else{
			return baClassLoader;
		}
	}
	
	public static ClassLoader setBAClassloader (ClassLoader cls){
		// Returns the loader it stored; passing null restores the fallback to this class's loader.
		return baClassLoader=cls;
	}
	
	
	/**
	 * @return the osgi
	 */
	public static boolean isOsgi() {
		// Reports false until initalize has decided.
		if (osgi==null) {
			return false;
		}return osgi;
	}

	/**
	 * @param osgi the osgi to set
	 */
	public static void setOsgi(boolean osgi) {
		// Setting true makes the next initalize call search for the settings file again, even
		// after an earlier miss.
		DynamicUtils.osgi = osgi;
	}

	public static URL convertURL(URL url){
		
		// Only bundle URLs under a container configured as jboss are rewritten; every other URL is
		// returned unchanged. The URL's file part is resolved through this class's loader, and the
		// content type decides the conversion.
		if ("bundle".equalsIgnoreCase(url.getProtocol()) && "jboss".equalsIgnoreCase(DynamicUtils.getWebContainer())) {
			
	    	try {
	        	Object o = DynamicUtils.class.getClassLoader().getResource(url.getFile()).getContent();
	        	
	        	if(o instanceof VirtualFile){
	        		// A VFS file maps straight to the URL of its physical copy.
	        		url=((VirtualFile)o).getPhysicalFile().toURI().toURL();
	    		}else if (o instanceof BufferedInputStream) {
	    			FileOutputStream fos = null;
	    			BufferedInputStream bis = null;
	    			File file = null;
	    			ZipFile tmpZipFile = null;
	    		
	    			try {
	    				// A stream is treated as an archive and copied to a temporary file so
	    				// ZipFile can list its entries. The first .class entry is then looked up
	    				// as a resource under the URL's file part to reach the VFS directory
	    				// holding the classes.
	    				String tmpDir=System.getProperty("java.io.tmpdir");
						file = new File(tmpDir+"/tmpFile");
						file.createNewFile();

						bis = (BufferedInputStream) o;
						byte[] io = IOUtils.toByteArray(bis);
						fos = new FileOutputStream(file);
						IOUtils.write(io, fos);
						VirtualFile pathVirtualFile = null;
					
						tmpZipFile = new ZipFile(file);
						Enumeration<? extends ZipEntry> f = tmpZipFile.entries();
						while (f.hasMoreElements()) {
							ZipEntry ff = f.nextElement();
							if (ff.getName().endsWith(".class")){
								pathVirtualFile = ((VirtualFile)DynamicUtils.class.getClassLoader().getResource(url.getFile()+ff.getName()).getContent()).getParent();
								break;
							}
							
						}
						if (pathVirtualFile != null && pathVirtualFile.isDirectory()) {
							// forces physical extraction of every child file
							List<VirtualFile> childrenFiles = pathVirtualFile.getChildrenRecursively();
							for (VirtualFile virtualFile : childrenFiles) {
								File tmpFile = virtualFile.getPhysicalFile();
							}

						} 
						// The result points at the physical copy of that directory.
						url = pathVirtualFile.getPhysicalFile().toURI().toURL();
	    			
	    			} catch (IOException e) {
	    				logger.error(e.getMessage(), e);
	    				throw e;
	    				
					} finally {              
						IOUtils.closeQuietly(bis);            
						IOUtils.closeQuietly(fos);
						if (tmpZipFile != null){
							tmpZipFile.close();
						}
	            	
						if (file != null && file.exists()){
							try {    
								FileUtils.forceDelete(file);            
							} catch (IOException e) {                
								logger.error("File was not removed: " + file.getAbsolutePath());
								logger.error(e.getMessage(), e);
							}
						}
					}
	    		}
	        	
	        	
	    	} catch (IOException ex) {
	    		logger.error(ex.getMessage(), ex);
	    		throw new RuntimeException(ex);
			}
		}
    	return url;
	}
	
}
