/*
 * Finds classes under a package on the context class loader's classpath that can be assigned to a
 * given type, and returns them keyed by upper-cased fully qualified name. getClassesInPackage
 * resolves each classpath URL for the package path and passes it to findClasses. findClasses walks
 * a directory tree recursively or, when the path is not an existing file, scans the enclosing
 * jar's entries. Both branches load candidates through getClass, and its null result on failure
 * makes the scan skip that class. Results from all URLs are merged into one map, so a later class
 * with the same upper-cased name replaces an earlier one.
 */
package ru.fentetec.platform.business.runtime.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class PackageTools {

    protected static final ILogger LOGGER = Logger.getLogger(PackageTools.class);

    private static final char DOT = '.';

    private static final char SLASH = '/';

    private static final char BACK_SLASH = '\\';

    private static final String CLASS_SUFFIX = ".class";

    /**
     * Marker cut from class file names when inner classes are ignored, so a nested holder class
     * resolves to its outer class.
     */
    private static final String INNER_CLASS = "$ServiceHolder";

    private PackageTools() {
        // no code
    }

    public static final < T > Map< String, Class< T >> getClassesInPackage( String packageName,
            Class< T > type,
            boolean ignoreInnerClasses ) {

        LOGGER.trace( "Loading classes for " + packageName + " ..." );
        HashMap< String, Class< T >> classes = new HashMap< String, Class< T >>();

        // Resource lookups use slash paths, so "a.b.c" becomes "a/b/c".
        String packagePath = packageName.replace( DOT, SLASH );
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        Enumeration< URL > resources;
        try {
            resources = classLoader.getResources( packagePath );
        } catch ( IOException e ) {
            // A failed resource lookup is logged and yields an empty map rather than an exception.
            LOGGER.error( "Error. Could not retrieve URL resource: " + packagePath, e );
            return classes;
        }
        while ( resources.hasMoreElements() ) {
            // URL.getFile keeps percent-encoding; only %20 is decoded here, so paths with spaces
            // map to real files while other escaped characters stay encoded.
            File file = new File( resources.nextElement().getFile().replace( "%20", " " ) );
            classes.putAll( findClasses( file, packageName, type, ignoreInnerClasses ) );
        }
        return classes;
    }

    /**
     * Returns matching classes under one directory or jar; packageName must be the package this
     * file corresponds to, because class names are built by appending file names to it.
     */
    private static final < T > Map< String, Class< T >> findClasses( File file,
            String packageName,
            Class< T > type,
            boolean ignoreInnerClasses ) {

        Class< ? > clasz = null;
        HashMap< String, Class< T >> classes = new HashMap< String, Class< T >>();

        String packagePath = packageName.replace( DOT, SLASH );

        if ( file.exists() ) {
            for ( File child : file.listFiles() ) {
                String fileName = child.getName();
                if ( child.isDirectory() ) {
                    // Each subdirectory is a subpackage, so its name is appended to the package
                    // before recursing, and nested packages are included in the result.
                    classes.putAll( findClasses( child, packageName + DOT + fileName, type, ignoreInnerClasses ) );
                } else if ( fileName.endsWith( CLASS_SUFFIX ) ) {
                    fileName = fileName.substring( 0, fileName.length() - CLASS_SUFFIX.length() );
                    // Example: "Foo$ServiceHolder" becomes "Foo", so Foo is loaded in place of the
                    // holder; the jar branch does no such trimming.
                    if ( ignoreInnerClasses && fileName.contains( INNER_CLASS ) ) {
                        fileName = fileName.substring( 0, fileName.indexOf( INNER_CLASS ) );
                    }
                    clasz = getClass( packageName + DOT + fileName );
                    // Classes that failed to load (null) or are not subtypes of type are skipped,
                    // which is what makes the unchecked cast on the next line hold.
                    if ( clasz != null && type.isAssignableFrom( clasz ) ) {
                        classes.put( clasz.getName().toUpperCase(), ( Class< T > ) clasz );
                        LOGGER.trace( "Loading class " + packageName + "." + fileName );
                    }
                }
            }
        } else {
            // A resource inside a jar has a path such as "file:/opt/app/lib.jar!/a/b"; everything
            // after ".jar" is cut and "file:" dropped, giving "/opt/app/lib.jar".
            String jarPath = file.getPath().replaceFirst( "[.]jar[!].*", ".jar" )
                    .replaceFirst( "file:", "" );
            // try-with-resources closes the jar even when reading its entries fails.
            try ( JarFile jarFile = new JarFile( jarPath ); ) {
                final Enumeration< JarEntry > entries = jarFile.entries(); // gives ALL entries in jar
                while ( entries.hasMoreElements() ) {
                    final JarEntry entry = entries.nextElement();
                    final String entryName = entry.getName();
                    // Entries are matched by path prefix, so nested packages are scanned too; at
                    // least one character must follow the package path and its separator.
                    if ( !entry.isDirectory()
                            && entryName.startsWith( packagePath ) && entryName.length() > ( packagePath.length() + 1 ) ) {

                        // Entry names use slashes, so "a/b/C.class" becomes "a.b.C" once the
                        // suffix is cut on the next line.
                        String className = entryName.replace( SLASH, DOT ).replace( BACK_SLASH, DOT );
                        className = className.substring( 0, className.length() - CLASS_SUFFIX.length() );

                        clasz = getClass( className );
                        if ( clasz != null && type.isAssignableFrom( clasz ) ) {
                            classes.put( clasz.getName().toUpperCase(), ( Class< T > ) clasz );
                            LOGGER.trace( "Loading class " + packageName + "." + className );
                        }
                    }
                }
            } catch ( IOException e ) {
                LOGGER.error( "IOException loading " + packageName + " (" + file + ")", e );
            }
        }
        return classes;
    }

    /**
     * Loads and initializes a class through Class.forName; any Exception or Error, including
     * linkage errors from static initializers, is logged and becomes null, so one bad class does
     * not abort the scan.
     */
    private static final Class< ? > getClass( String className ) {
        try {
            LOGGER.trace( "Loading class " + className );
            return Class.forName( className );
        } catch ( Exception e ) {
            LOGGER.error( "Error loading class " + className + " : " + e.getMessage(), e );
        } catch ( Error e ) {
            LOGGER.error( "Error loading class " + className + " : " + e.getMessage(), e );
        }
        return null;
    }
}
