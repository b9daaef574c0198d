package ru.fentetec.platform.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * Конфигуратор позволяет получить настроечный файл в виде {@link Properties}, {@link File} или {@link URL}.
 * <p>
 * Место хранения файла настроек задаётся системным свойством
 * ibso.container.&lt;имя настроечного файла без расширения в нижнем регистре&gt;
 * или записью JNDI java:comp/env/ibsoContainer&lt;имя настроечного файла без расширения в режиме ProperCase&gt;.
 * Например: system property [-Dibso.container.settings=[&lt;Путь&gt;/]settings.xml], JNDI ibsoContainerSettings.
 * <p>
 * Считывание конфигурационного файла происходит только при первом обращении.
 * <p>
 * Если путь не сконфигурирован с помощью System property или JNDI, то файл ищется в текущей рабочей директории.
 * Если файла там нет, он ищется в директориях ранее найденных файлов настроек, затем в classpath:
 * сначала через {@link Thread#getContextClassLoader()}, затем через {@link Class#getResource(String)}
 * и {@link Class#getClassLoader()}.
 */

public class Configurator {
    
    private static final ILogger LOGGER = Logger.getLogger(Configurator.class);
    
    /**
     * Cache of parsed settings keyed by the exact name passed by the caller, so "settings.xml" and
     * "/settings.xml" are cached separately. The map is unsynchronized, so concurrent first calls
     * may each read the file.
     */
    private static Map<String, Properties> props = new HashMap<String, Properties>();
    
    /**
     * Where each settings name was found. Every successful lookup adds an entry here, and later
     * names are also searched in the directories of these entries.
     */
    private static HashMap<String, ResourceFile> resources = new HashMap<String, ResourceFile>();
    
    private static final String SYSTEM_PROPERTY_CONTAINER_SETTINGS_PREFIX = "ibso.container.";
    
    private static final String JNDI_CONTAINER_SETTINGS_PREFIX = "java:comp/env/ibsoContainer";
    
    /**
     * Location of a settings file, either on disk or as a classpath URL. The isresource flag
     * decides whether getPath and getInputStream use url or file.
     */
    private static class ResourceFile {
        private File file;
        private URL url;
        private boolean isresource;
        
        public ResourceFile(File file) {
            this.file = file;
            try {
                // The file URL is built eagerly so that getSettingsAsUrl works for plain files as
                // well as classpath resources.
                url = new URL(file.toURI().toString());
            } catch (MalformedURLException e) {
                LOGGER.error("Configurator error", e);
            }
            this.isresource = false;
        }
        
        public ResourceFile(URL url) {
            this.file = null;
            this.url = url;
            this.isresource = true;
        }
        
        public String getPath() {
            try {
                // Returns null when the resource URL cannot be turned into a URI; the exception is
                // only logged.
                return isresource ? url.toURI().toString() : file.getAbsolutePath();
            } catch (URISyntaxException e) {
                LOGGER.error("Configurator error", e);
                return null;
            }
        }
        
        public File getFile() {
            return file;
        }
        
        public URL getUrl() {
            return url;
        }
        
        /**
         * The caller owns the returned stream and must close it.
         */
        public InputStream getInputStream() throws Exception {
            return isresource ? this.url.openStream() : new FileInputStream(this.file);
        }
    }
    
    /**
     * Целевой конфигурационный файл считывается в {@link Properties} из второго и последующих обращений возвращается значение этого
     * {@link Properties}.
     * Для пустого имени файла возвращается null
     * 
     * @param settingsFileName Имя конфигурационного файла. Если использовать Unix file system, путь к файлу указывается
     * через прямой слеш "/". Пример "settings.xml" или "/settings.xml"
     * @return Настройки конфигурационного файла в виде {@link Properties}
     */
    public static Properties getPropertySettings(String settingsFileName) {
        // Only a hit in props skips the work. If a file was registered but failed to parse, the
        // next call looks it up and reads it again.
        if (settingsFileName != null && !settingsFileName.isEmpty()) {
            Properties prp = props.get(settingsFileName);
            if (prp != null)
                return prp;
            registerResource(settingsFileName);
            return configurePropertySettings(settingsFileName);
        }
        return null;
    }
    
    /**
     * Возвращает путь конфигурационного файла в виде {@link URL}
     * 
     * @param settingsFileName Имя конфигурационного файла
     * @return Путь конфигурационного файла в виде {@link URL}
     */
    public static URL getSettingsAsUrl(String settingsFileName) {
        if (settingsFileName != null && !settingsFileName.isEmpty()) {
            // A null URL here only means the name is not registered yet. The name is then resolved
            // and the map is read again.
            URL url = resources.get(settingsFileName) == null ? null : resources.get(settingsFileName).getUrl();
            if (url != null)
                return url;
            registerResource(settingsFileName);
            return resources.get(settingsFileName) == null ? null : resources.get(settingsFileName).getUrl();
        }
        return null;
    }
    
    /**
     * Возвращает конфигурационный файл в виде {@link File}
     * 
     * @param settingsFileName Имя конфигурационного файла
     * @return Настроечный файл в виде {@link File}
     */
    public static File getSettingsAsFile(String settingsFileName) {
        if (settingsFileName != null && !settingsFileName.isEmpty()) {
            // A classpath resource inside a jar has no File, so this returns null even after a
            // successful lookup.
            File file = resources.get(settingsFileName) == null ? null : resources.get(settingsFileName).getFile();
            if (file != null)
                return file;
            registerResource(settingsFileName);
            return resources.get(settingsFileName) == null ? null : resources.get(settingsFileName).getFile();
        }
        return null;
    }
    
    /**
     * Удаляет конфигурацию файла и считывает настройки вновь
     * 
     * @param settingsFileName Имя конфигурационного файла
     */
    public static void resetPropertySettings(String settingsFileName) {
        // Only the parsed properties are dropped; the registered location stays until
        // registerResource replaces it. A missing file makes this throw, just as
        // getPropertySettings does.
        props.remove(settingsFileName);
        getPropertySettings(settingsFileName);
    }
    
    /**
     * Resolves a name in this order: system property, JNDI entry, working directory, directories
     * of files found earlier, then the classpath. The result is stored in resources. A file that
     * exists but cannot be read is an error rather than a reason to keep searching. Any exception
     * removes the entry and is rethrown wrapped.
     */
    private static void registerResource(String settingsFileName) {
        try {
            if (settingsFileName == null || settingsFileName.isEmpty())
                return;
            
            // For example, "settings.xml" becomes "Settings". That gives the property
            // "ibso.container.settings" and the JNDI name "java:comp/env/ibsoContainerSettings". A
            // leading dot, as in ".cfg", is not treated as an extension.
            String name = settingsFileName;
            
            /* Отрезаем расширение */
            if (name.lastIndexOf(".") > 0)
                name = name.substring(0, name.lastIndexOf("."));
                
            /* В ProperCase */
            name = toProperCase(name);
            
            // Ищем путь в системном свойстве, затем в JNDI. По умолчанию файл в текущей рабочей директории
            
            String settingsFullFileName =
                    System.getProperty(SYSTEM_PROPERTY_CONTAINER_SETTINGS_PREFIX + name.toLowerCase());
                    
            if (settingsFullFileName == null) {
                LOGGER.info("System property " + SYSTEM_PROPERTY_CONTAINER_SETTINGS_PREFIX + name.toLowerCase()
                        + " is undefined, looking for environment entry " + JNDI_CONTAINER_SETTINGS_PREFIX + name);
                
                settingsFullFileName = getSettingsFileNameViaJNDI(JNDI_CONTAINER_SETTINGS_PREFIX + name);
            }
            
            if (settingsFullFileName == null) {
                // Путь не задан ни системным свойством, ни через JNDI - ищем файл в текущей рабочей директории.
                LOGGER.info(
                        "Environment entry " + JNDI_CONTAINER_SETTINGS_PREFIX + name
                                + " is undefined, looking for " + settingsFileName + " file in current working directory");
                File defaultPath = new File(settingsFileName);
                settingsFullFileName = defaultPath.getAbsolutePath();
            }
            
            LOGGER.info("Try read settings from file: " + settingsFullFileName);
            File settingsFile = new File(settingsFullFileName);
            
            // Файл не найден
            if (!settingsFile.exists()) {
                File foundFile = null;
                
                // Ищем файл в директориях ранее найденных файлов настроек
                
                String path = null;
                for (ResourceFile f : resources.values()) {
                    if (f.getFile() != null) {
                        try {
                            // The filter matches the name ignoring case. A name that contains a
                            // path, such as "/settings.xml", never matches here.
                            File[] files = f.getFile().getParentFile().listFiles(new OnlyFile(settingsFileName));
                            // listFiles returns null when the parent is not a readable directory.
                            // The resulting NullPointerException is caught and logged below, and
                            // the search moves on to the next entry.
                            if (files.length != 0) {
                                foundFile = files[0];
                            }
                        } catch (Exception e) {
                            LOGGER.error("Configurator error", e);
                        }
                    }
                    
                    // Going to the next entry keeps the search going when this entry has no match.
                    if (foundFile == null)
                        continue;
                    
                    // Нашли рядом с ранее найденным файлом настроек
                    path = foundFile.getAbsolutePath();
                    LOGGER.info("Try read settings from file: " + path);
                    if (!foundFile.exists())
                        continue;
                    if (!foundFile.canRead())
                        throw new RuntimeException("Settings file " + path + " is not readable");
                    resources.put(settingsFileName, new ResourceFile(foundFile));
                    break;
                }
                
                // не нашли, значит ищем в classpath - либо как файл, либо как url.
                if (foundFile == null) {
                    URL url = getSettingsFileFromResources(settingsFileName);
                    if (url != null) {
                        // For a resource inside a jar, url.getFile() is not an existing path, so
                        // the URL form is stored instead.
                        foundFile = new File(url.getFile().toString());
                        if (foundFile.exists() && foundFile.canRead()) {
                            resources.put(settingsFileName, new ResourceFile(foundFile));
                            return;
                        } else {
                            resources.put(settingsFileName, new ResourceFile(url));
                            return;
                        }
                    }
                }
                // Not finding the file leaves nothing registered. configurePropertySettings then
                // reports FileNotFoundException.
                return;
            } else {
                // Если все таки файл есть, то проверяем его права доступа
                if (!settingsFile.canRead())
                    throw new RuntimeException("Settings file " + settingsFile.getAbsolutePath() + " is not readable");
                else {
                    resources.put(settingsFileName, new ResourceFile(settingsFile));
                    return;
                }
            }
        } catch (Exception e) {
            resources.remove(settingsFileName);
            throw new RuntimeException("Error reading settings", e);
        }
    }
    
    private static Properties configurePropertySettings(String settingsFileName) {
        ResourceFile rFile = resources.get(settingsFileName);
        // Reached when no search step found the file.
        if (rFile == null) {
            throw new RuntimeException(new FileNotFoundException(settingsFileName));
        }
        LOGGER.info("Configure settings from file " + rFile.getPath());
        InputStream stream = null;
        try {
            stream = rFile.getInputStream();
            Properties properties = new Properties();
            // The settings must be in the Properties XML format; a key=value text file fails here.
            properties.loadFromXML(stream);
            props.put(settingsFileName, properties);
            return properties;
        } catch (Exception e) {
            throw new RuntimeException("Configure settings from file " + rFile.getPath(), e);
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {}
        }
    }
    
    /**
     * Returns null when no JNDI context exists, the entry is absent or any other error occurs, so
     * the search falls back to the working directory. A non-String entry fails the cast and is
     * logged as an error.
     */
    private static String getSettingsFileNameViaJNDI(String name) throws NamingException {
        try {
            // Получаем начальный контекст JNDI
            Context context = new InitialContext();
            return (String)context.lookup(name);
        } catch (NoInitialContextException e) {
            // Не смогли создать начальный контекст JNDI
            // Продолжаем поиск
        } catch (NameNotFoundException e) {
            // environment entry не прописан или имеет иное имя.
            // Продолжаем поиск
        } catch (Throwable e) {
            LOGGER.error("Configurator error", e);
        }
        
        return null;
    }
    
    private static String toProperCase(String name) {
        // Expects a non-empty name; an empty string throws here.
        return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }
    
    public static class OnlyFile implements FilenameFilter {
        String fileName;
        
        public OnlyFile(String fileName) {
            this.fileName = fileName;
        }
        
        public boolean accept(File dir, String name) {
            return name.equalsIgnoreCase(fileName);
        }
    }
    
    private static URL getSettingsFileFromResources(final String resource) {
        
        /* Ищем первым делом с помощью TCCL */
        
        String stripped = resource.startsWith("/") ? resource.substring(1) : resource;
        
        // Получаем класс-лоадер
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL url = null;
        // Если задан класс-лоадер потока, ищем с его помощью, затем с помощью getResource класса Configurator
        // и его класс-лоадера
        if (classLoader != null) {
            url = classLoader.getResource(stripped);
        }
        if (url == null) {
            url = Configurator.class.getResource(resource);
        }
        if (url == null) {
            url = Configurator.class.getClassLoader().getResource(stripped);
        }
        
        return url;
    }
}
