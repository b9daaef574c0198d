/*
 * Defines the contract for connecting, searching IDoc types and fetching their metadata. Search
 * results are what fetch takes as input, and an optional listener is called before and after each
 * type is fetched.
 */
package com.valtano.transform.rep.idocs;

import java.util.List;

public interface SapIDocsMetaProvider {

    public boolean connect();

    public boolean isConnected();

    public boolean search();

    public List<SearchResult> getSearchResults();

    public boolean fetch(final List<SearchResult> idocTypes);

    public boolean fetch(final List<SearchResult> idocTypes, final FetchListener listener);

    public interface SearchResult {

        public String getIDocTypeName();

        public String getIDocTypeExtension();

        public String getIDocTypeFriendlyName();

    }

    public interface FetchListener {

        /**
         * In SapIDocsMetaClient, returning false from either callback stops the fetch.
         */
        public boolean fetching(final SearchResult searchResult);

        public boolean fetched(final SearchResult searchResult);

    }

}
