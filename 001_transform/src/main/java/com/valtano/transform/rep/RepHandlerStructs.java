/*
 * Builds two quote-handling structs in the current project, under the Representation Handlers
 * folder: one where a value may optionally be wrapped in double quotes, and one where the quotes
 * are required. execute deletes any struct already at each path and creates a fresh one from an
 * element-tree string. It then sets group types, minimum occurrences and quote delimiters through
 * findElem paths, and saves the struct. Running it again therefore replaces the two structs rather
 * than adding copies.
 */
package com.valtano.transform.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.IOException;

import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

public class RepHandlerStructs implements ExecutableInRuntime
    {
    
    public static final String REP_HANDLERS = "Representation Handlers";
    public static final String FREP_HANDLERS = REP_HANDLERS;
    
    public static final String OPTIONAL_QUOTES = "OptionalQuotes";
    /**
     * Full path of the optional-quotes struct, which works out to Representation
     * Handlers/OptionalQuotes; FREQUIRED_QUOTES is built the same way and gives Representation
     * Handlers/RequiredQuotes.
     */
    public static final String FOPTIONAL_QUOTES = FREP_HANDLERS
    + "/" + OPTIONAL_QUOTES;
    
    public static final String REQUIRED_QUOTES = "RequiredQuotes";
    public static final String FREQUIRED_QUOTES = FREP_HANDLERS
    + "/" + REQUIRED_QUOTES;
    
    /**
     * Element tree for the optional case: a choice between a bare value and a quoted group of
     * quoteOpen, value and quoteClose. The findElem paths in execute, such as
     * /choice/quoted/value, mirror this nesting and must change whenever it changes.
     */
    protected static final String ELEMS_OPTIONAL_QUOTES = "<choice><value/>"
    + "<quoted><quoteOpen/><value/><quoteClose/></quoted></choice>";
    
    protected static final String ELEMS_REQUIRED_QUOTES = 
        "<quoted><quoteOpen/><value/><quoteClose/></quoted>";
    
    public void execute(RuntimeEngineInternal runtime)
        {
        // Create the representation handler optional quotes struct
        // (type 150 is the structure node type)
        BaseTypeNode nodeType = runtime
        .getType(NodeTypeNumbers.STRUCT);
        try
            {
            StructNode sn;
            
            sn = runtime.findStruct(FOPTIONAL_QUOTES);
            
            // Delete the old if there
            if (sn != null)
                sn.uiDelete();
            
            // The new struct is created at the same path that was just searched and cleared, so
            // each path holds at most one struct.
            sn = (StructNode)nodeType.createMainNode(runtime.getCurrentProject(), new Path(FOPTIONAL_QUOTES), false);
            
            // Build up the struct
            sn.setName(OPTIONAL_QUOTES);
            
            sn.setDescription("Optional Quotes");
            
            sn.setElemsFromString(ELEMS_OPTIONAL_QUOTES);
            
            sn.addRep(173, null);
            
            // Group type 2 is a choice, 1 a sequence
            sn.findElem("/choice").setGroupType(2);
            
            sn.findElem("/choice").setOccurMinTimes(1);
            sn.findElem("/choice/value").setOccurMinTimes(1);
            sn.findElem("/choice/quoted").setGroupType(1);
            sn.findElem("/choice/quoted").setOccurMinTimes(1);
            sn.findElem("/choice/quoted/quoteOpen").setDelimInitiator("\"");
            sn.findElem("/choice/quoted/quoteOpen").setOccurMinTimes(1);
            // quoteOpen and quoteClose are both given a maximum size of zero, while neither value
            // element has a size limit set here.
            sn.findElem("/choice/quoted/quoteOpen").setMaxSize(0);
            sn.findElem("/choice/quoted/value").setOccurMinTimes(1);
            sn.findElem("/choice/quoted/quoteClose").setDelimRelease("\"");
            sn.findElem("/choice/quoted/quoteClose").setDelimInitiator("\"");
            sn.findElem("/choice/quoted/quoteClose").setOccurMinTimes(1);
            sn.findElem("/choice/quoted/quoteClose").setMaxSize(0);
            
            sn.modified(0);
            
            sn.uiSave();
            
            // Now do the required quotes
            sn = runtime.findStruct(FREQUIRED_QUOTES);
            
            // Delete the old if there
            if (sn != null)
                sn.uiDelete();
            
            sn = (StructNode)nodeType.createMainNode(runtime.getCurrentProject(), new Path(FREQUIRED_QUOTES), false);
            
            // Build up the struct
            sn.setName(REQUIRED_QUOTES);
            
            sn.setDescription("Required Quotes");
            
            sn.setElemsFromString(ELEMS_REQUIRED_QUOTES);
            
            sn.addRep(173, null);
            
            // Without the choice wrapper, the quoted sequence is the root group, so every path
            // here starts at /quoted instead of /choice/quoted.
            sn.findElem("/quoted").setGroupType(1);
            sn.findElem("/quoted").setOccurMinTimes(1);
            sn.findElem("/quoted/quoteOpen").setDelimInitiator("\"");
            sn.findElem("/quoted/quoteOpen").setOccurMinTimes(1);
            sn.findElem("/quoted/quoteOpen").setMaxSize(0);
            sn.findElem("/quoted/value").setOccurMinTimes(1);
            sn.findElem("/quoted/quoteClose").setDelimRelease("\"");
            sn.findElem("/quoted/quoteClose").setDelimInitiator("\"");
            sn.findElem("/quoted/quoteClose").setOccurMinTimes(1);
            sn.findElem("/quoted/quoteClose").setMaxSize(0);
            
            sn.modified(0);
            
            sn.uiSave();

            }
        catch (SAXException e)
            {
            // Both exception types are passed to Util.impossible instead of being rethrown, so
            // execute declares no checked exceptions. A failure while building the optional struct
            // skips the rest of the try block, and the required-quotes struct is then never built.
            Util.impossible(e);
            }
        catch (IOException e)
            {
            Util.impossible(e);
            }
        }
    }
