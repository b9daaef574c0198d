/*
 * Creates the SAX handler that receives a map's output and returns it wrapped in a SAXResult. The
 * reader variant is chosen from the type code passed to the constructor.
 */
package com.valtano.transform.importing;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.struct.StructWithMapRuntime;
import com.valtano.utillog.Log;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sends the output of a map to a structure reader selected by the import type.
 */
public class ImporterStructRuntimeImpl implements StructWithMapRuntime
{
    private static final Log _log = LoggerSupport
            .makeLogger();

    protected DefaultHandler      _structReader;
    public static final int IMPORT = 0;
    public static final int UPDATE = 1;
    public static final int UPDATE_BY_KEY = 2;
    /**
     * Holds IMPORT, UPDATE or UPDATE_BY_KEY and decides which reader getOutputResult creates.
     */
    protected int _type;
    
    public ImporterStructRuntimeImpl(int type)
    {
        _type = type;
    }
    
    /**
     * Response will be a struct
     */
    public Result getOutputResult(MapExecutionContextInternal ec)
    {
        try {
            // IMPORT and UPDATE differ only in the boolean passed to ImporterStructReader; any
            // other code leaves _structReader as it was.
            switch (_type) {
                case IMPORT:
                    _structReader = new ImporterStructReader(ec,false);
                    break;
                    
                    
                case UPDATE:
                    _structReader = new ImporterStructReader(ec,true);
                    break;
                    
                case UPDATE_BY_KEY:
                    _structReader = new ImporterStructUpdateByKeyReader(ec);
                    break;
                    
            }
            
            SAXResult result = new SAXResult();
            result.setHandler(_structReader);

            return (result);
        } catch (Exception ex) {
            ec.getExecutionStatusInternal().addItem(
                    ExecutionStatus.FATAL,
                    306, ex);
        }
        return (null);
    }
}
