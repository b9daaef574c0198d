package ru.fentetec.platform.core.container;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/***
 * Класс для получения информации из настроечно файла с параметрами для интеграции пользователей с AD
 */
public class ActiveDirectorySettings {
    
    /***
     * Единичный экземпляр
     */
    private static ActiveDirectorySettings instance;
    
    /***
     * Конфигурация:
     * <p>
     * <li>ключ - имя конфигурации LDAP-сервера (часть имени свойства до первой точки)
     * <li>значение - map, где key - имя свойства, value - его значение
     */
    private Map<String, Map<String, String>> configuration;
    
    /***
     * Сообщение о некорректности свойства
     */
    private static final String INVALID_PROPERTY_KEY_FORMAT =
            "Property %s must be of the format <LDAP server config name>.*";
            
    /***
     * Сообщение о том, что у свойства не указано значение
     */
    private static final String PROPERTY_VALUE_IS_NULL = "Value of property %s is null";
    
    /***
     * Сообщение-заголовок для блока вывода настроечной информации
     */
    private static final String CONFIG_MSG = "Configuration:";
    
    /***
     * Сообщение об отсутствии серверов LDAP в конфигурации
     */
    private static final String NO_SERVER_CONFIGURED = "No Active Directory server configured.";
    
    /***
     * Формат для вывода настроечной информации
     */
    private static final String SERVER_CONFIG =
            "Server <%s> config: URL=[%s] SearchBase=[%s] DefaultDomain=[%s] Username=[%s]";
            
    /***
     * Инициализация класса настроечной информации
     * 
     * @param properties настроечный файл (XML)
     */
    public static void initalize(Properties properties) {
        // Only the first call takes effect; later calls with other properties are ignored.
        if (instance == null) {
            instance = new ActiveDirectorySettings(properties);
        }
    }
    
    /***
     * Получение единичного экземпляра класса
     * 
     * @return экземпляр класса
     */
    public static ActiveDirectorySettings get() {
        if (instance == null) {
            // Thrown when initalize has never run. A null properties argument still creates an
            // instance, whose configuration is null.
            throw new AssertionError("No Active Directory settings provided");
        }
        return instance;
    }
    
    /***
     * Конструктор
     * 
     * @param properties настроечный файл
     */
    private ActiveDirectorySettings(Properties properties) {
        if (properties != null) {
            final HashMap<String, Map<String, String>> config = ParseProperties(properties);
            VerifyConfiguration(config);
            LogConfiguration(config);
            configuration = config;
        }
    }
    
    /***
     * Парсинг настроечного файла и заполнение структуры конфигурации
     * 
     * @param properties настроечный файла
     * @return структуру данных
     */
    private HashMap<String, Map<String, String>> ParseProperties(Properties properties) {
        final HashMap<String, Map<String, String>> config = new HashMap<String, Map<String, String>>();
        
        Map<String, String> configItem = null;
        String tag;
        String name;
        String key;
        String value;
        
        final Iterator<?> propertiesIterator = properties.keySet().iterator();
        while (propertiesIterator.hasNext()) {
            key = (String)propertiesIterator.next();
            
            // parse the property key
            final int delimiterIndex = key.indexOf(".");
            if (delimiterIndex == -1) {
                throw new RuntimeException(String.format(INVALID_PROPERTY_KEY_FORMAT, key));
            }
            tag = key.substring(0, delimiterIndex);
            name = key.substring(delimiterIndex + 1);
            if (StringUtils.isBlank(tag) || StringUtils.isBlank(name)) {
                throw new RuntimeException(String.format(INVALID_PROPERTY_KEY_FORMAT, key));
            }
            
            // проверяем наличие значения свойства
            value = properties.getProperty(key);
            if (StringUtils.isBlank(value))
                throw new RuntimeException(String.format(PROPERTY_VALUE_IS_NULL, key));
                
            // проверяем наличие в древовидной структуре конфигурации значения с таким ключом
            configItem = config.get(tag);
            if (configItem == null) {
                configItem = new HashMap<String, String>();
                config.put(tag, configItem);
            }
            
            // add/update the config item
            configItem.put(name, value);
        }
        
        return (config);
    }
    
    /***
     * Проверка обязательных параметров для интеграции с AD
     * 
     * @param config конфигурация
     */
    private void VerifyConfiguration(Map<String, Map<String, String>> config) {
        String tag;
        Map<String, String> configItem;
        Iterator<String> configItemsIterator;
        String serverURL;
        String searchBase;
        String username;
        String password;
        String defaultDomain;
        
        // Remove LDAP server configs with missing required parameters
        configItemsIterator = config.keySet().iterator();
        while (configItemsIterator.hasNext()) {
            tag = configItemsIterator.next();
            configItem = config.get(tag);
            serverURL = configItem.get("active-directory.server");
            searchBase = configItem.get("active-directory.search-base");
            username = configItem.get("active-directory.username");
            password = configItem.get("active-directory.password");
            defaultDomain = configItem.get("active-directory.default-domain");
            
            if (StringUtils.isBlank(serverURL) || StringUtils.isBlank(searchBase) || StringUtils.isBlank(username)
                    || StringUtils.isBlank(password) || StringUtils.isBlank(defaultDomain)) {
                // если задан не весь набор параметров, то такая конфигурация некорректна, убираем ее
                configItemsIterator.remove();
            }
        }
    }
    
    /***
     * Вывод в консоль информации из настроечного файла
     * 
     * @param config конфигурация
     */
    private void LogConfiguration(Map<String, Map<String, String>> config) {
        String tag;
        Map<String, String> configItem;
        Iterator<String> configItemsIterator;
        String serverURL;
        String searchBase;
        String username;
        String defaultDomain;
        
        System.out.println(CONFIG_MSG);
        configItemsIterator = config.keySet().iterator();
        if (!configItemsIterator.hasNext()) {
            System.out.println(NO_SERVER_CONFIGURED);
        }
        while (configItemsIterator.hasNext()) {
            tag = configItemsIterator.next();
            configItem = config.get(tag);
            serverURL = configItem.get("active-directory.server");
            searchBase = configItem.get("active-directory.search-base");
            username = configItem.get("active-directory.username");
            defaultDomain = configItem.get("active-directory.default-domain");
            System.out.println(String.format(SERVER_CONFIG, tag, serverURL, searchBase, defaultDomain, username));
        }
    }
    
    /***
     * Получение конфигурации
     * 
     * @return конфигурация
     */
    public Map<String, Map<String, String>> GetConfiguration() {
        return configuration;
    }
    
}
