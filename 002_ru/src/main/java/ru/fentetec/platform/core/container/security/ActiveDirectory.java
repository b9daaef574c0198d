/*
 * Finds a user account in Active Directory over LDAP and returns the names of the groups it
 * belongs to. getAccountGroups calls findAccount, which walks each server configuration whose
 * default domain matches the requested domain. For each one it asks searchAccount to bind with
 * that server's service credentials and search for the account by sAMAccountName. The first server
 * yielding exactly one match wins, and errors from the others are gathered into one message. The
 * settings given to the constructor are the only instance state, and failures surface as
 * RuntimeException.
 */
package ru.fentetec.platform.core.container.security;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import ru.fentetec.platform.core.container.ActiveDirectorySettings;
import ru.fentetec.platform.core.container.util.PasswordDecryptor;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ActiveDirectory {

    private static final ILogger logger = Logger.getLogger(ActiveDirectory.class);
    private ActiveDirectorySettings settings;

    private static final String SETTINGS_IS_NULL = "Не заданы настройки";
    private static final String SETTINGS_FOR_DOMAIN_IS_NULL = "Не задана настройки для домена %s";
    private static final String ACCOUNT_NOT_FOUND = "Не найден аккаунт %s";
    private static final String MULTIPLE_ACCOUNT_FOUND = "Найдено несколько аккаунтов с именем %s";
    private static final String FIND_ACCOUNT_ERROR = "Ошибка поиска аккаунта %s: %s";
    private static final String GET_ACCOUNT_GROUPS_ERROR = "Ошибка получения групп аккаунта %s: %s";
    private static final String PASSWORD_DECRYPT_ERROR = "Ошибка декодирования пароля пользователя %s: %s";

    private static final String FIND_ACCOUNT_INFO = "findAccount USER=[%s] OS_DOMAIN=[%s]";
    private static final String FIND_ACCOUNT_SERVER_INFO = "findAccount. Active Directory server=[%s] default-domain==[%s]";
    private static final String FIND_ACCOUNT_SEARCH_RESULT_NULL = "findAccount. SearchResult is null";
    private static final String SEARCH_ACCOUNT_INFO = "searchAccount USER=[%s] URL=[%s] SearchBase=[%s] Username=[%s]";
    private static final String SEARCH_ACCOUNT_INIT_CONTEXT_SUCCESS = "searchAccount InitialDirContext success";
    private static final String SEARCH_ACCOUNT_SEARCH_SUCCESS = "searchAccount search success";
    private static final String USER_GROUP = "user %s is member of %s";

    /**
     * Servers are tried in the map's iteration order. A null result moves on to the next server. A
     * RuntimeException is logged and its message appended, newline-separated, to errors so the
     * remaining servers still get a try. After the loop it throws one of three messages: no server
     * configured for the domain, account not found, or the collected error text.
     */
    private SearchResult findAccount(String domain, String username) throws RuntimeException {
        logger.debug(String.format(FIND_ACCOUNT_INFO, username, domain));
        Map<String, Map<String, String>> config = settings.GetConfiguration();

        if (config == null)
            throw new RuntimeException(SETTINGS_IS_NULL);

        boolean configExists = false;
        String errors = "";

        Iterator<String> configItemsIterator = config.keySet().iterator();
        while (configItemsIterator.hasNext()) {
            String tag = configItemsIterator.next();
            Map<String, String> serverConfig = config.get(tag);
            String defaultDomain = serverConfig.get("active-directory.default-domain");

            logger.debug(String.format(FIND_ACCOUNT_SERVER_INFO, tag, defaultDomain));
            // The comparison ignores case, so "corp" matches a default-domain of "CORP". The
            // requested domain is the receiver here and so must not be null.
            if (domain.equalsIgnoreCase(defaultDomain)) {
                try {
                    configExists = true;
                    SearchResult account = searchAccount(username, serverConfig);
                    if (account == null) {
                        logger.debug(FIND_ACCOUNT_SEARCH_RESULT_NULL);
                        continue; //переходим к следующему AD серверу
                    } else {
                        return account;
                    }
                } catch (RuntimeException e) {
                    logger.error(e.getMessage(), e);
                    if (!errors.equals(""))
                        errors += "\n";
                    errors += e.getMessage();
                }
            }
        }
        if (configExists)
            if (errors.equals(""))
                throw new RuntimeException(String.format(ACCOUNT_NOT_FOUND, username));
            else
                throw new RuntimeException(errors);
        else
            throw new RuntimeException(String.format(SETTINGS_FOR_DOMAIN_IS_NULL, domain));
    }

    /**
     * Binds as the service account from serverConfig, not as the looked-up user, and searches the
     * whole subtree under search-base. It returns the single match. No match and more than one
     * match both throw, and the directory objects are closed on each path.
     */
    private SearchResult searchAccount(String username, Map<String, String> serverConfig) throws RuntimeException {
        String serverURL = serverConfig.get("active-directory.server");
        String searchBase = serverConfig.get("active-directory.search-base");
        String user = serverConfig.get("active-directory.username");
        logger.debug(String.format(SEARCH_ACCOUNT_INFO, username, serverURL, searchBase, user));
        String password = serverConfig.get("active-directory.password");

        try {
            // A decryption failure is rethrown with the service user name and the cause's message.
            password = PasswordDecryptor.decrypt(password);
        } catch (Exception e) {
            throw new RuntimeException(String.format(PASSWORD_DECRYPT_ERROR, user, e.getMessage()));
        }

        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put(Context.SECURITY_CREDENTIALS, password);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, serverURL);
        env.put("java.naming.ldap.attributes.binary", "objectSID"); //objectSID возвращается в двоичном виде

        // The user name is escaped before it goes into the filter, so characters such as * or ( in
        // it are matched literally instead of changing the query.
        String searchFilter = "(&(objectClass=user)(sAMAccountName=" + escapeLdapFilter(username) + "))";

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = null;
        InitialDirContext ctx = null;

        try {
            ctx = new InitialDirContext(env);
            logger.debug(SEARCH_ACCOUNT_INIT_CONTEXT_SUCCESS);
            results = ctx.search(searchBase, searchFilter, searchControls);
            logger.debug(SEARCH_ACCOUNT_SEARCH_SUCCESS);
        } catch (NamingException e) {
            // Closing here covers a context that opened but whose search then failed.
            closeQuietly(results, ctx);
            throw new RuntimeException(String.format(FIND_ACCOUNT_ERROR, username, e.getMessage()));
        }

        try {
            SearchResult searchResult = null;

            if (results != null && results.hasMoreElements()) {
                searchResult = results.nextElement();

                //make sure there is a single object match
                if (results.hasMoreElements()) {
                    throw new RuntimeException(String.format(MULTIPLE_ACCOUNT_FOUND, username));

                } else
                    return searchResult;
            } else {
                // A null enumeration and an empty result are both reported as account not found.
                // findAccount then records this as that server's error.
                throw new RuntimeException(String.format(ACCOUNT_NOT_FOUND, username));
            }
        } finally {
            closeQuietly(results, ctx);
        }
    }

    /**
     * Closes the enumeration, then the context, each in its own try, so a failure on the first
     * still lets the second close. Failures are only logged at debug level, and either argument
     * may be null.
     */
    private static void closeQuietly(NamingEnumeration<?> results, InitialDirContext ctx) {
        try {
            if (results != null)
                results.close();
        } catch (NamingException e) {
            logger.debug(e.getMessage());
        }
        try {
            if (ctx != null)
                ctx.close();
        } catch (NamingException e) {
            logger.debug(e.getMessage());
        }
    }

    // экранирование спецсимволов значения в LDAP-фильтре
    private static String escapeLdapFilter(String value) {
        // Each LDAP filter special character becomes a backslash plus its two-digit hex code, and
        // other characters pass unchanged. For example, "a*b(" becomes "a\2ab\28". Null stays
        // null.
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns an empty list when the account has no memberOf attribute. Values that are not
     * strings are skipped.
     */
    public List<String> getAccountGroups(String domain, String username) throws RuntimeException {
        List<String> accountGroups = new ArrayList<String>();
        SearchResult account = findAccount(domain, username);
        if (account != null) {
            Attributes attrs = account.getAttributes();
            if (attrs != null) {
                Attribute memberAttr = attrs.get("memberOf");
                if (memberAttr != null) {
                    try {
                        NamingEnumeration<?> groups = memberAttr.getAll();
                        while (groups.hasMore()) {
                            Object groupObj = groups.next();
                            if (groupObj instanceof String) {
                                String group = (String) groupObj;
                                // Keeps only the first comma-separated part of the group's
                                // distinguished name and strips a leading CN= in any letter case.
                                // For example, "CN=Staff,OU=Groups,DC=example" yields "Staff".
                                String[] groupParams = group.split(",");
                                String groupName = groupParams[0];
                                if ( groupName != null && groupName.toUpperCase().startsWith("CN="))
                                    groupName = groupName.substring(3);
                                accountGroups.add(groupName);
                                logger.debug(String.format(USER_GROUP, domain + "\\" + username, groupName));
                            }
                        }
                    } catch (NamingException e) {
                        throw new RuntimeException(String.format(GET_ACCOUNT_GROUPS_ERROR, username, e.getMessage()));
                    }
                }
            }
        }
        return accountGroups;
    }

    /**
     * Nothing is checked here; a null settings only fails once findAccount reads its
     * configuration.
     */
    public ActiveDirectory(ActiveDirectorySettings settings) {
        this.settings = settings;
    }
}
