package com.valtano.transform.runtime;

import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;

import javax.xml.transform.Result;

import org.talend.transform.runtime.api.MapRuntime;

/**
 * Internal interface of a map runtime.
 */
public interface MapRuntimeInternal
    extends MapRuntime, MapOrStructRuntimeInternal
{
    public MapNode getMapNode();

    public void setMapNode(MapNode map);

    public MapElemNode getRunMapElem();

    public void setRunMapElem(MapElemNode mapElem);

    /**
     * Struct and output validation are separate switches.
     */
    public boolean isUseStructValidation();

    /**
     * propagateProperties copies the validation settings to another map runtime.
     */
    public void setUseStructValidation(boolean useStructValidation);

    public boolean isUseOutputValidation();

    public void setUseOutputValidation(boolean useOutputValidation);

    public boolean requiresJavaInput();

    public boolean requiresJavaOutput();

    /**
     * @return a result of the kind the output representation prefers, for the element
     */
    public Result getRequiredResult(String element);

    /**
     * Copies the validation settings of this map to the other one.
     */
    public void propagateProperties(MapRuntimeInternal other);

    public MapRuntime getExecutionStatusMapRuntime();

    public String getExecutionStatusMap();

    public void setExecutionStatusMap(String path);

    public long getCharsProcessed();

    public long getTimeExecuted();

    public String getSampleDocumentPath();
}
