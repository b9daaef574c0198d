package com.valtano.base.xquery;

/**
 * What an XQuery adaptor keeps of one compiled query: the query text and the engine's compiled
 * form, for running it as often as needed.
 */
public class CompileContext
{
    protected String _queryString;
    protected Object _compiledQuery;
    protected Object _executionContext;

    public CompileContext()
    {
    }

    public CompileContext(Object executionContext)
    {
        // The execution context is fixed when the context is made. The query text and compiled
        // form are set later.
        _executionContext = executionContext;
    }

    public Object getExecutionContext()
    {
        return _executionContext;
    }

    public String getQueryString()
    {
        return _queryString;
    }

    public void setQueryString(String queryString)
    {
        _queryString = queryString;
    }

    public Object getCompiledQuery()
    {
        return _compiledQuery;
    }

    public void setCompiledQuery(Object compiledQuery)
    {
        _compiledQuery = compiledQuery;
    }

    public boolean isCompiled()
    {
        // True once the compiled form is set, whether or not the query text is.
        return _compiledQuery != null;
    }

    /** The query text, to show where a run failed. */
    public String toString()
    {
        // Shows "(no query)" until a query text is set.
        return _queryString == null ? "(no query)" : _queryString;
    }
}
