/*
 * Finds metamodel host sources that changed after the running build, and reports that build's
 * time. The build time comes from app.buildTimestamp in version.info, inside the jar that holds
 * the business package's runtime.STDLIB class, and is read once into a static field. Each
 * getExpired variant fetches MetaHostSource records through MetamodelDataAccess and keeps those
 * that isExpired accepts.
 */
package ru.fentetec.platform.core.container.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaHostSource;

public class PackageUtils {

    /**
     * Null when the class or its jar entry cannot be read; isExpired may fill it later from a host
     * source's module.
     */
    private static Date buildDate = getBuildTimestamp(GlobalSettings.get().getBusinessPackage() + ".runtime.STDLIB");

    public static Set<MetaHostSource> getExpired(final File file) throws Exception {
        final Set<MetaHostSource> oldPackages = new HashSet<MetaHostSource>();

        if(file == null || !file.exists())
          throw new NullPointerException("File is null or not to exist.");

        final FileReader fr = new FileReader(file);
        final BufferedReader br = new BufferedReader(fr);
        String line;

        // Only lines that start with METH in any case count; runs of spaces collapse, so "meth  C1
        // M2" gives class C1 and method M2, and lines with any other word count are skipped.
        while ((line = br.readLine()) != null) {
          if(!line.toUpperCase().startsWith("METH"))
            continue;
          line = line.replaceAll(" +", " ").trim();
          final String[] array = line.split(" ");

          if(array.length == 3) {
            final String classId = array[1];
            final String methodId = array[2];

            final MetaHostSource hs = MetamodelDataAccess.getInstance().getHostSource(classId, methodId);
            if(hs != null && isExpired(hs))
              oldPackages.add(hs);
          }
        }

        fr.close();
        br.close();

        return oldPackages;
    }

    public static Set<MetaHostSource> getExpired(String classId, String methodId)
    {
        final Set<MetaHostSource> oldPackages = new HashSet<MetaHostSource>();

        final MetaHostSource hs = MetamodelDataAccess.getInstance().getHostSource(classId, methodId);
        if(hs != null && isExpired(hs))
            oldPackages.add(hs);

        return oldPackages;
    }

    public static Set<MetaHostSource> getExpired()
    {
      final Set<MetaHostSource> oldPackages = new HashSet<MetaHostSource>();

      // Only packages the current session has used that start with the business package prefix are
      // checked.
      for(String s : SessionContext.get().getUsedPackageNames()) {
        if(!s.startsWith(GlobalSettings.get().getBusinessPackage()))
          continue;

        MetaHostSource hs = MetamodelDataAccess.getInstance().getHostSource(s);
        if(hs != null && isExpired(hs))
          oldPackages.add(hs);
      }

      return oldPackages;
    }



    public static boolean isExpired(MetaHostSource hs) throws NullPointerException
    {
      if(hs == null)
        throw new NullPointerException("MetaHostSource is null.");
      // The first lookup that finds a date is kept in the static field for later calls; with no
      // date nothing counts as expired, and a timestamp equal to the build time is not expired.
      if(buildDate == null)
        buildDate = getBuildTimestamp(hs.getModule());
      if(hs != null && buildDate != null && hs.getModified().after(buildDate))
        return true;

      return false;
    }

    public static Date getBuildTimestamp(String className)
    {
      ZipFile zipFile = null;
      Date dateVersion = null;
      try {
        Class<?> cls = Class.forName(className);
        URL url = cls.getClassLoader().getResource(className.replace('.', '/') + ".class");
        String name = url.getPath();

        if(name != null) {
          // A class inside a jar has a resource path like file:/lib/app.jar!/x/Y.class, so the
          // part before '!', without file: and with %20 as spaces, names the jar; without '!' the
          // substring throws and null is returned.
          name = name.substring(0, name.indexOf('!')).replace("%20"," ").replace("file:", "");
          zipFile = new ZipFile(name);
          ZipEntry ver = zipFile.getEntry("version.info");
          if(ver != null) {
            java.util.Properties versionInfo = new java.util.Properties();
            versionInfo.load(zipFile.getInputStream(ver));
            // Parses text in the form Date.toString produces, with English day and month names.
            SimpleDateFormat fromFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ROOT);
            dateVersion = fromFormat.parse(versionInfo.getProperty("app.buildTimestamp"));
          }
          zipFile.close();
        }

        return dateVersion;
      }
      catch (Exception e) {
        return null;
      }
    }

    public static Date getBuildDate() {
        return buildDate;
    }

    public static String getBuildDateStr() {
        if(buildDate == null)
            return "";
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return format.format(buildDate);
    }


}
