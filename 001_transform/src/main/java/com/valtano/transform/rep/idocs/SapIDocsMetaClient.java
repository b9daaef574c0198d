/*
 * Connects to an SAP system through the Talend SAP connection factory, searches IDoc types using
 * the query fields held on this object, and fetches IDoc type metadata for chosen search results.
 * Connection settings come from the setters or from a parsed URL, and each connect turns them into
 * JCo client properties. Search and both fetch methods first call connect when isConnected is
 * false. Each new search or list fetch replaces its results field, and every failure goes to the
 * error reporter with a numeric code instead of being thrown.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;
import org.talend.sap.ISAPConnection;
import org.talend.sap.ISAPConnectionFactory;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;
import org.talend.sap.service.ISAPIDocMetadataService;

/**
 * A thin wrapper around the SAP IDocs meta data service component
 */
public class SapIDocsMetaClient
    implements SapIDocsMetaConnectionParms, SapIDocsMetaQueryParms,
    SapIDocsMetaProvider
{

    /**
     * Passed as the second argument of createConnection on every connect.
     */
    private static final boolean METADATA_ONLY_SAP_CONNECTION = true;

    /**
     * Shown in the error report when a URL does not match URL_PATTERN. The angle-bracket parts are
     * placeholders.
     */
    public static final String URL_MODEL
        = "sap:cimt://<user>:<password>@<host>:<sysnr>/<client>?lang=<language><;property=value><;property=value>";

    /**
     * Groups: 1 user, 2 password, 3 host, 4 sysnr, 5 client, 6 language,
     * 7 optional ';' separated property=value pairs.
     */
    public static final Pattern URL_PATTERN = Pattern.compile(
        "sap:cimt://(.*?):(.*?)@(.*?)(?:\\:(.*?))?(?:/(.*?))?(?:\\?lang=([^;]*?))?(?:;(.*?))?", Pattern.CASE_INSENSITIVE);

    /**
     * Defaults that getConnectionProperties uses until a setter or setConnectionProperties
     * replaces them. A URL part that is left out keeps the current value.
     */
    private String _sapClient = "800";
    private String _sapUser = DEFAULT_SAP_USER;
    private String _sapPassword = DEFAULT_SAP_PASSWORD;
    private String _sapLanguage = "EN";
    private String _sapHost = DEFAULT_SAP_HOST;
    private String _sapSysnr = "00";
    /**
     * Extra JCo properties, null until set. getConnectionProperties adds them after the required
     * keys, so an entry with the same key replaces the required value.
     */
    private Map<String, String> _sapOptionConnectionProperties;

    private String _queryName;
    private String _queryDescription;
    private String _queryExtension;
    private String _queryRelease;

    private ReleaseOperator _queryReleaseOperator = ReleaseOperator.EQ;

    /**
     * Static, so all instances share it. It is taken from SAPConnectionFactory.getInstance on the
     * first connect unless setFactory has already set it.
     */
    private static ISAPConnectionFactory _factory;
    private ISAPConnection _connection;
    private ISAPIDocMetadataService _metadataService;

    private List<SapIDocsMetaProvider.SearchResult> _searchResults;
    private List<ISAPIDocTypeMetadata> _fetchResults;

    private final StructImportErrorReporter _errorReporter;

    /**
     * Every failure in this class is reported through errorReporter with a code from 751 to 755.
     */
    public SapIDocsMetaClient(final StructImportErrorReporter errorReporter)
    {
        _errorReporter = errorReporter;
    }    

    @Override
    public boolean connect() {

        Properties props = getConnectionProperties();
        boolean successful = false;
        try {
            if(_factory == null) {
                _factory = SAPConnectionFactory.getInstance();
            }
            // Each call creates a new connection and replaces both _connection and
            // _metadataService with the new one.
            _connection = _factory.createConnection(props, METADATA_ONLY_SAP_CONNECTION);
            _metadataService = _connection.getIDocMetadataService();
            successful = true;
        } catch (SAPException ex) {
            // SAP failures report code 751, with the SAP error message bound into the localized
            // text.
            _errorReporter.error(751, 
                NLS.bind(Messages.SapIDocsClientConnectError_message, ex.getErrorMessage()), ex);
        } catch (LinkageError ex) {
            // A LinkageError, such as NoClassDefFoundError when the SAP classes cannot be loaded,
            // reports code 754.
            _errorReporter.error(754, Messages.SapLibraryNotFound_instructions, ex);
        }
        return successful;
    }

    @Override
    public boolean isConnected() {
        // This is false before the first successful connect or once the connection is no longer
        // alive, which makes search and fetch reconnect.
        return _connection != null && _connection.isAlive();
    }

    @Override
    public boolean search() {
        // The query uses this object's own name, description, extension and release settings.
        return search(this);
    }

    private boolean search(final SapIDocsMetaQueryParms queryParms) {

        // attempt to connect if not connected
        if(!isConnected() && !connect()) {
            return false;
        }
        final ISAPIDocTypeQuery query = _metadataService.createIDocTypeQuery();
        // Name, description and extension are passed on as they are, null included.
        query.name(queryParms.getQueryName())
             .description(queryParms.getQueryDescription())
             .extension(queryParms.getQueryExtension());
        // A release filter is added only for a non-blank release. For example, operator LT with
        // release "700" calls release().before("700").
        if(StringUtils.isNotBlank(queryParms.getQueryRelease()))
            switch (queryParms.getQueryReleaseOperator()) {
            case LT:
                query.release().before(queryParms.getQueryRelease());
                break;
            case GT:
                query.release().after(queryParms.getQueryRelease());
                break;
            case EQ:
                query.release().equalTo(queryParms.getQueryRelease());
                break;
            }
        try {
            // The list is replaced before the query runs, so after an SAPException
            // getSearchResults returns an empty list, not the earlier results.
            _searchResults = new ArrayList<SapIDocsMetaProvider.SearchResult>();
            // Results come in the order SapIDocsUtils.sort returns. Each one is copied into an
            // IDocTypeSearchResult holding name, extension and friendly name.
            for (final ISAPIDocType idocType : SapIDocsUtils.sort(query.query()))
                _searchResults.add(new IDocTypeSearchResult(idocType));
        } catch (SAPException ex) {
            // Code 752, with the query text and the SAP message.
            _errorReporter.error(752, 
                NLS.bind(Messages.SapIDocsClientSearchError_message, query.toString(), ex.getErrorMessage()), ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean fetch(final List<SapIDocsMetaProvider.SearchResult> idocTypes) {
        return fetch(idocTypes, null);
    }

    @Override
    public boolean fetch(final List<SapIDocsMetaProvider.SearchResult> idocTypes, final SapIDocsMetaProvider.FetchListener listener) {

        // attempt to connect if not connected
        if(!isConnected() && !connect())
            return false;

        // Reset on each call. After an early return, the list holds only the metadata fetched
        // before the stop.
        _fetchResults = new ArrayList<ISAPIDocTypeMetadata>();
        boolean successful = true;
        for (final SapIDocsMetaProvider.SearchResult searchResult : idocTypes) {
            try {
                // A listener that returns false from fetching cancels the fetch before this type
                // is requested.
                if(listener != null && !listener.fetching(searchResult))
                    return false;
                final ISAPIDocTypeMetadata idocMeta = _metadataService.getIDocMetadataByName(searchResult.getIDocTypeName(), searchResult.getIDocTypeExtension());
                _fetchResults.add(idocMeta);
                if(listener != null) {
                    // A listener that returns false from fetched stops the loop, but this type's
                    // metadata has already been added.
                    successful = listener.fetched(searchResult);
                    if(!successful)
                        return false;
                }
            } catch (SAPException ex) {
                // Code 753. The loop stops at the first failing type.
                _errorReporter.error(753, 
                    NLS.bind(Messages.SapIDocsClientFetchError_message, searchResult.getIDocTypeFriendlyName(), ex.getErrorMessage()), ex);
                return false;
            }
        }
        // An empty input list gives true and empty fetch results.
        return true;
    }

    public ISAPIDocTypeMetadata fetch(final String idocTypeResourceName) {

        // attempt to connect if not connected
        if(!isConnected() && !connect())
            return null;

        // The name is split at its last '.'. For example, "ORDERS05.ZEXT" gives name "ORDERS05"
        // and extension "ZEXT", and a name without a dot gives a null extension.
        final String [] idocId = SapIDocsNamingUtils.toIDocId(idocTypeResourceName);
        try {
            return _metadataService.getIDocMetadataByName(idocId[0], idocId[1]);
        } catch (SAPException ex) {
            // Unlike the list fetch, the message here is only the resource name. _fetchResults is
            // not touched.
            _errorReporter.error(753, idocTypeResourceName, ex);
            return null;
        }
    }

    /**
     * Closes the current connection if one was opened. The field itself is left as is.
     */
    public void disconnect() {
        if (_connection != null) {
            _connection.close();
        }
    }

    /**
     * This replaces the factory for all instances. Call it before the first connect so that the
     * default instance is not fetched.
     */
    public static void setFactory(final ISAPConnectionFactory factory)
    {
        _factory = factory;
    }

    public Properties getConnectionProperties() {
        // The required keys are filled first. Option properties are added last, so an option
        // "jco.client.user=x" overrides the user.
        final Properties props = new Properties();
        // required / overriden properties
        putProperty(props, "jco.client.client", _sapClient);
        putProperty(props, "jco.client.user", _sapUser);
        putProperty(props, "jco.client.passwd", _sapPassword);
        putProperty(props, "jco.client.lang", _sapLanguage);
        putProperty(props, "jco.client.ashost", _sapHost);
        putProperty(props, "jco.client.sysnr", _sapSysnr);
        // advanced / option properties
        if(_sapOptionConnectionProperties != null)
            props.putAll(_sapOptionConnectionProperties);
        return props;
    }

    private void putProperty(final Properties props,
                             final String key,
                             final String value) {
        // A null field is left out, because Properties, being a Hashtable, rejects null values.
        if(value == null)
            return;
        props.put(key, value);
    }

    /**
     * Parse an SAP system URL into the connection properties.
     */
    public SapIDocsMetaClient setConnectionProperties(final String url)
    {
        // parse URL into parts        
        final Matcher matcher = URL_PATTERN.matcher(url);
        if(!matcher.matches()) {
            _errorReporter.error(755, 
                "[" + URL_MODEL + "]");
            return this;
        }
        setSapUser(matcher.group(1) == null ? _sapUser : matcher.group(1));
        setSapPassword(matcher.group(2) == null ? _sapPassword : matcher.group(2));
        setSapHost(matcher.group(3) == null ? _sapHost : matcher.group(3));
        setSapSysnr(matcher.group(4) == null ? _sapSysnr : matcher.group(4));
        setSapClient(matcher.group(5) == null ? _sapClient : matcher.group(5));
        setSapLanguage(matcher.group(6) == null ? _sapLanguage : matcher.group(6));
        if(matcher.groupCount() > 6 && matcher.group(7) != null) {
            final Map<String, String> optionProperties = new HashMap<String, String>();
            // For "a=1;b=", this yields a→"1" and b→"".
            final String [] keyValues = matcher.group(7).split(";");
            for (int i = 0; i < keyValues.length; i++) {
                // Each option must hold '='; the text after the first one is the value, which may
                // be empty. An option without one is reported, and the earlier options stay.
                final String [] parts = keyValues[i].split("=", 2);
                if(parts.length < 2) {
                    _errorReporter.error(755, 
                        "[" + URL_MODEL + "]");
                    return this;
                }
                optionProperties.put(parts[0], parts[1]);
            }
            // The field is assigned only after every option has parsed, so a bad option leaves the
            // previously set map unchanged.
            _sapOptionConnectionProperties = optionProperties;
        }
        return this;
    }    

    @Override
    public void copyTo(final SapIDocsMetaConnectionParms connProps) {
        // The option map is passed on as the same object; it is not copied here.
        connProps.setSapClient(getSapClient());
        connProps.setSapHost(getSapHost());
        connProps.setSapLanguage(getSapLanguage());
        connProps.setSapPassword(getSapPassword());
        connProps.setSapSysnr(getSapSysnr());
        connProps.setSapUser(getSapUser());
        connProps.setSapOptionConnectionProperties(getSapOptionConnectionProperties());
    }

    /**
     * Connection setters return this client for chaining. A null value is accepted and then left
     * out of getConnectionProperties.
     */
    @Override
    public SapIDocsMetaClient setSapClient(final String sapClient)
    {
        _sapClient = sapClient;
        return this;
    }

    @Override
    public SapIDocsMetaClient setSapUser(final String sapUser)
    {
        _sapUser = sapUser;
        return this;
    }

    @Override
    public SapIDocsMetaClient setSapPassword(final String sapPassword)
    {
        _sapPassword = sapPassword;
        return this;
    }

    @Override
    public SapIDocsMetaClient setSapLanguage(final String sapLanguage)
    {
        _sapLanguage = sapLanguage;
        return this;
    }

    @Override
    public SapIDocsMetaClient setSapHost(final String sapHost)
    {
        _sapHost = sapHost;
        return this;
    }

    @Override
    public SapIDocsMetaClient setSapSysnr(final String sapSysnr)
    {
        _sapSysnr = sapSysnr;
        return this;
    }

    @Override
    public SapIDocsMetaClient setSapOptionConnectionProperties(final Map<String, String> sapOptionConnectionProperties) {
        _sapOptionConnectionProperties = sapOptionConnectionProperties;
        return this;
    }

    @Override
    public String getSapClient()
    {
        return _sapClient;
    }

    @Override
    public String getSapUser()
    {
        return _sapUser;
    }

    @Override
    public String getSapPassword()
    {
        return _sapPassword;
    }

    @Override
    public String getSapLanguage()
    {
        return _sapLanguage;
    }

    @Override
    public String getSapHost()
    {
        return _sapHost;
    }

    @Override
    public String getSapSysnr()
    {
        return _sapSysnr;
    }

    @Override
    public Map<String, String> getSapOptionConnectionProperties()
    {
        return _sapOptionConnectionProperties;
    }

    @Override
    public String getQueryName()
    {
        return _queryName;
    }

    /**
     * Query setters only store values. search() reads them when it builds the query.
     */
    @Override
    public SapIDocsMetaQueryParms setQueryName(final String name)
    {
        _queryName = name;
        return this;
    }

    @Override
    public String getQueryDescription()
    {
        return _queryDescription;
    }

    @Override
    public SapIDocsMetaQueryParms setQueryDescription(final String description)
    {
        _queryDescription = description;
        return this;
    }

    @Override
    public String getQueryExtension()
    {
        return _queryExtension;
    }

    @Override
    public SapIDocsMetaQueryParms setQueryExtension(final String extension)
    {
        _queryExtension = extension;
        return this;
    }

    @Override
    public String getQueryRelease()
    {
        return _queryRelease;
    }

    @Override
    public SapIDocsMetaQueryParms setQueryRelease(final String release)
    {
        _queryRelease = release;
        return this;
    }

    @Override
    public SapIDocsMetaQueryParms.ReleaseOperator getQueryReleaseOperator()
    {
        return _queryReleaseOperator;
    }

    /**
     * The operator is used only when the query release is non-blank.
     */
    @Override
    public SapIDocsMetaQueryParms setQueryReleaseOperator(final ReleaseOperator releaseOperator)
    {
        _queryReleaseOperator = releaseOperator;
        return this;
    }

    @Override
    public List<SapIDocsMetaProvider.SearchResult> getSearchResults()
    {
        return _searchResults;
    }

    /**
     * The metadata from the last list fetch, in input order, or null before any such fetch.
     */
    public List<ISAPIDocTypeMetadata> getFetchResults() {
        return _fetchResults;
    }

    public void setFetchResults(final List<ISAPIDocTypeMetadata> fetchResults)
    {
        _fetchResults = fetchResults;
    }

    /**
     * Copies the type's name, extension and friendly name when it is constructed, so a result does
     * not keep the ISAPIDocType it came from.
     */
    private class IDocTypeSearchResult implements SapIDocsMetaProvider.SearchResult {

        private final String name;
        private final String extension;
        private final String friendlyName;

        public IDocTypeSearchResult(final ISAPIDocType idocType) {
            this.name = idocType.getName();
            this.extension = idocType.getExtensionName();
            this.friendlyName = SapIDocsUtils.toDocString(idocType);
        }

        @Override
        public String getIDocTypeName() {
            return name;
        }

        @Override
        public String getIDocTypeExtension() {
            return extension;
        }

        @Override
        public String getIDocTypeFriendlyName() {
            return friendlyName;
        }

        public Object getIDocType() {
            return null;
        }
    }
}
