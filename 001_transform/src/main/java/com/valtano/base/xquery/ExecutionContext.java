package com.valtano.base.xquery;

import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * The input, output and settings of one run of a query.
 */
public interface ExecutionContext
{
    /**
     * The input that the adaptor's storeInput reads. The query's output goes to the result.
     */
    public Source getSource();

    public void setSource(Source source);

    public Result getResult();

    public void setResult(Result result);

    public Map<String, Object> getExecutionProperties();

    public void setExecutionProperties(Map<String, Object> executionProperties);
}
