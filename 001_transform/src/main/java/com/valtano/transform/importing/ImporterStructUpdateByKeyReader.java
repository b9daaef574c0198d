/*
 * Consumes an XML description of updates as SAX events and applies them to elements of a structure
 * found by path. Each Update element gathers key maps, property values to set and child
 * descriptions to add, and updates with equal key lists are merged into one entry of _updates.
 * When a StructurePath names a different structure, and again at endDocument, processStruct walks
 * the current structure's element tree and applies each pending update to the first element whose
 * ancestor path matches its keys. It then clears the pending set, so updates must follow the
 * StructurePath they belong to. Updates never matched in the last structure are reported as
 * errors.
 */
package com.valtano.transform.importing;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.utillog.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads update descriptions and applies them to the elements of a structure
 * that match the given keys.
 */
public class ImporterStructUpdateByKeyReader extends ImporterStructReader
{
    /** Class level logging. */
    private static final Log _log = LoggerSupport.makeLogger();

    /**
     * Set by the Import element; doAddValues reads it, so an Import element must have been seen
     * before add values are applied.
     */
    protected ImporterStructOptions _options;
    
    protected ElemNode             _keyElem;
    protected ElemNode             _updateElem;
    protected ElemNode             _addElem;
    /**
     * Structure that receives the pending updates; it is replaced when a StructurePath names
     * another structure.
     */
    protected StructNode           _structNode;

    /**
     * Pending updates keyed by their list of key maps; list and map equality let two Update
     * elements with the same keys share one entry.
     */
    protected Map<List,Update>             _updates;
    
    /**
     * The Update being read; KeyElement, UpdateElement and AddElement expect an enclosing Update
     * element to have set it.
     */
    protected Update  _currentUpdates;

    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    protected class Update
    {
        protected List<Map> _keys;
        
        protected Map<String,Object> _updateValues;
        protected List<Map> _addValuesList;

        /**
         * Merges another update with the same keys into this one. Text properties present in both
         * are joined with a blank line, so existing A and new B give A, blank line, B. Other
         * properties take the new value, and add lists are adopted or appended.
         */
        protected void addUpdate(Update update)
        {
            if (update._updateValues != null) {
                for (String key: update._updateValues.keySet()) {
                    String value;
                    if (ElemNode.isTextElemProp(key) &&
                            _updateValues != null &&
                            _updateValues.containsKey(key)) {
                        value = (String) _updateValues.get(key) + "\n\n" +
                            update._updateValues.get(key);
                    } else {
                        value = (String) update._updateValues.get(key);
                    }
                    
                    if (_updateValues == null) {
                        _updateValues = new HashMap<String,Object>();
                    }
                    _updateValues.put(key, value);
                }
            }
            
            if (update._addValuesList != null) {
                if (_addValuesList == null) {
                    // Adopts the other update's list object itself rather than a copy.
                    _addValuesList = update._addValuesList;
                } else {
                    _addValuesList.addAll(update._addValuesList);
                }
            }
        }

        
        public String toString()
        {
            return "Update: keys: " + _keys + " update: " + _updateValues +
                " add: " + _addValuesList;
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////

    public ImporterStructUpdateByKeyReader(MapExecutionContextInternal ec)
    {
        // Passes true to the base reader, as the UPDATE import type does.
        super(ec,true);
        _ec = ec;
        _updates = new HashMap<List,Update>();
    }
    
    protected void updateMap(Map map, Attributes attributes)
    {
        // Copies each attribute into the map under its local name, using the value returned by
        // fixupAttrValue and skipping attributes for which it returns null.
        int len = attributes.getLength();
        
        for (int i = 0; i < len; i++) {
            String attrName = attributes.getLocalName(i);
            String attrValue = fixupAttrValue(attrName, attributes.getValue(i));
            if (attrValue != null) {
                map.put(attrName, attrValue);
            }
        }
    }

    public void endDocument()
        throws SAXException
    {
        // The map is captured before processStruct, which removes matched updates from it and then
        // installs a fresh map. What is left are the unmatched updates of the last structure, each
        // reported as error 2202.
        Map<List,Update> remaining = _updates;
        processStruct();
        for (Update update: remaining.values()) {
            StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(
                    IStatus.ERROR, 2202);
            re.setText(update.toString());
        }
        
        super.endDocument();
    }

    public void startElement(String namespace, String localname,
            String qname, Attributes attributes)
        throws SAXException
    {
        // Each Update element starts a new Update, which the nested elements fill until endElement
        // files it in _updates.
        if (localname.equals("Update")) {
            _currentUpdates = new Update();
        } else if (localname.equals("KeyElement")) {
            if (_currentUpdates._keys == null) {
                _currentUpdates._keys = new ArrayList<Map>();
            }
            Map keyMap = new HashMap<String,Object>();
            updateMap(keyMap, attributes);
            
            if (_log.isInfoEnabled()) _log.info("Keys: " + keyMap);
            
            // Key maps are appended in document order, so the last KeyElement describes the target
            // element and earlier ones describe its ancestors, as matchKeys expects.
            _currentUpdates._keys.add(keyMap);
        } else if (localname.equals("UpdateElement")) {
            // A second UpdateElement in the same Update replaces the earlier values instead of
            // merging with them.
            _currentUpdates._updateValues = new HashMap<String,Object>();
            updateMap(_currentUpdates._updateValues, attributes);
            if (_log.isInfoEnabled()) _log.info("UpdateValues: " + _currentUpdates._updateValues);
        } else if (localname.equals("AddElement")) {
            if (_currentUpdates._addValuesList == null) {
                _currentUpdates._addValuesList = new ArrayList<Map>();
            }
            Map values = new HashMap<String,Object>();
            updateMap(values, attributes);
            // An AddElement with no surviving attribute is dropped.
            if (values.size() > 0) {
                _currentUpdates._addValuesList.add(values);
                if (_log.isInfoEnabled()) _log.info("AddValues: " + values);
            }
        } else if (localname.equals("StructurePath")) {
            // Starts collecting text; characters appends only while this buffer exists.
            _sb = new StringBuffer();
        } else if (localname.equals("Import")) {
            _options = new ImporterStructOptions(attributes);
        }
    }

    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        if (_sb != null)
            _sb.append(ch, start, length);
    }

    public void endElement(String namespace, String localname, String type)
        throws SAXException
    {
        if (localname.equals("StructurePath")) {
            String structPath = _sb.toString();
            _sb = null;

            if (structPath == null) {
                _ec.getExecutionStatusInternal().addItem(
                        IStatus.ERROR, 2100,
                        null);
                return;
            }
            // The trimmed path chooses the lookup: an absolute path uses findStructFullPath, a
            // relative one uses findStruct.
            structPath = structPath.trim();
            
            IPath structIPath = new Path(structPath);
            StructNode foundStruct;
            if (structIPath.isAbsolute()) {
                foundStruct = _ec.getRuntime().findStructFullPath(structPath);
            } else {
                foundStruct = _ec.getRuntime().findStruct(structPath);
            }

            // An unknown structure is reported as error 2102 with the path as description, leaving
            // the current structure and the pending updates unchanged.
            if (foundStruct == null) {
                StatusItemInternal si = (StatusItemInternal) _ec
                        .getExecutionStatusInternal().addItem(
                                IStatus.ERROR,
                                2102, null);
                si.addDescription(201, null,
                        structPath);
                return;
            }

            // Switching structures first applies the updates pending for the previous one; on the
            // first StructurePath, processStruct only clears whatever was read before it.
            if (foundStruct != _structNode) {
                processStruct();
                _structNode = foundStruct;
                _structNode.setDirty(true);
            }
        } else if (localname.equals("Update")) {
            // Merges into an existing entry with equal keys or stores this Update. An Update
            // without any KeyElement is stored under a null key and makes processElem throw when
            // the structure is processed.
            Update update = _updates.get(_currentUpdates._keys);
            if (update != null) {
                update.addUpdate(_currentUpdates);
            } else {
                _updates.put(_currentUpdates._keys, _currentUpdates);
            }
        }
    }

    /**
     * elemType value that matchKeys skips when value nodes are not considered.
     */
    protected static final String ELEM_VALUE_STR = Integer.toString(5);
    protected static final boolean CONSIDER_VALUE = true; 
    
    /**
     * Determines if the path (going toward the root) specified by the keys in
     * keyList matches the given elemNode
     */
    protected boolean
            matchKeys(ElemNode elemNode, List<Map> _keys, boolean considerValue)
    {
        // Start from the last one since they are built from the last to the
        // first and we want the more specific ones first
        for (int i = _keys.size() - 1; i >= 0; i--) {
            // Keys are consumed from last to first, moving up one parent per consumed key. Running
            // out of ancestors before the keys are used up means no match; ancestors beyond the
            // keys are ignored.
            if (elemNode == null)
                return false;
            
            Map<String,Object> keyMap = _keys.get(i);
            
            // With considerValue false, a key whose elemType equals ELEM_VALUE_STR is skipped
            // without moving up a level, so the same element is compared with the next key.
            if (!considerValue) {
                // Don't process the value nodes
                String elemTypeKey;
                if (StringUtils.equals(elemTypeKey = (String) keyMap.get("elemType"), ELEM_VALUE_STR)) {
                    continue;
                }
            }

            for (String key: keyMap.keySet()) {
                Object keyVal = keyMap.get(key);
                Object elemKeyVal = elemNode.getProperty(key);
                // A property the element lacks does not rule out the match.
                if (elemKeyVal == null) {
                    continue;
                }
                String elemKeyValStr = elemKeyVal.toString();
                // First we look for an exact match, but if not, we can also
                // match for something that starts with the same thing
                if (!elemKeyValStr.equals(keyVal)) {
                    // Besides an exact match, the element value may start with the key value: key
                    // Ord matches element value OrderLine, while key Line does not.
                    String keyValStr = (String) keyVal;
                    if (!elemKeyValStr.startsWith(keyValStr)) {
                        return false;
                    }
                }
            }
            // Go to the next level in the element path
            elemNode = (ElemNode) elemNode.getParentBaseNode();
        }

        // Example: keys [{name Root}, {name Order}] match an Order element whose parent is Root,
        // since index 1 is checked against Order and index 0 against its parent.
        return true;
    }

    protected void setPropertiesFromMap(ElemNode elemNode, Map values)
    {
        // Appends to an existing text property after a blank line and to existing ediSyntaxRules
        // after a semicolon, so r1 plus r2 gives r1;r2. saveOrigCopy runs only after every value
        // is set.
        String key = null;
        Object keyVal = null;
        
        try {
            Iterator it = values.keySet().iterator();
            while (it.hasNext()) {
                key = (String) it.next();
                keyVal = values.get(key);
                for (int i = 0; i < ElemNode.TEXT_PROP_NAMES.length; i++) {
                    if (key.equals(ElemNode.TEXT_PROP_NAMES[i])) {
                        String currentVal = (String) elemNode.getProperty(key);
                        if (currentVal != null) {
                            keyVal = currentVal + "\n\n" + keyVal;
                        }
                        break;
                    }
                }
                
                if (key.equals("ediSyntaxRules")) {
                    String currentVal = (String) elemNode.getProperty(key);
                    if (currentVal != null) {
                        keyVal = currentVal + ";" + keyVal;
                    }
                }
                
                elemNode.setProperty(key,keyVal);
                elemNode.modified(0);
                if (_log.isInfoEnabled()) _log.info("setProperty: " + elemNode.getIdentifyingPath() + ": " + key + ": " + keyVal);
            }
            elemNode.saveOrigCopy();
        } catch (Exception ex) {
            // A failing property is reported as error 2200 naming the key, value and node;
            // properties set before it stay set and saveOrigCopy is not reached.
            StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(
                    IStatus.ERROR,
                    2200);
            re.setException(ex);
            re
                    .setText(com.valtano.transform.struct.Messages.StructReader_Property
                            + key
                            + com.valtano.transform.struct.Messages.StructReader_value
                            + keyVal);
            re.addNode(elemNode);
        }
    }

    /**
     * Remove all the existing children and create new ones based on the added
     * info; with _deleteAllButAdded, only the children not named in the added
     * info are removed and the others are updated
     */
    protected void doAddValues(ElemNode elemNode, Update update)
    {
        // Here children are paired with add descriptions by name. A name given twice keeps the
        // last description, and a description naming no existing child creates nothing.
        if (_options._deleteAllButAdded) {
            Map valuesMap = new HashMap();
            for (Map addValues: update._addValuesList) {
                valuesMap.put(addValues.get("name"), addValues);
            }

            // Walks backwards so removing a child does not shift the indices still to be visited.
            for (int i = elemNode.getChildCount()-1; i >= 0; i--) {
                ElemNode childElem = (ElemNode)elemNode.getChildAt(i);
                Map addValues = (Map) valuesMap.get(childElem.getName());
                if (addValues == null) {
                    childElem.removeFromParent();
                } else {
                    setPropertiesFromMap(childElem, addValues);
                }
            }
        } else {

            // Otherwise every child is removed and one new element is created from each add
            // description, in list order, using the ELEM node type of the structure's runtime.
            for (int i = elemNode.getAllChildCount()-1; i >= 0; i--) {
                elemNode.allRemove(i);
            }
            for (Map addValues: update._addValuesList) {
                ElemNode updateNode = (ElemNode) (_structNode.getRuntime())
                        .getType(NodeTypeNumbers.ELEM).createNode();
                setPropertiesFromMap(updateNode, addValues);
                updateNode.nodeInsert(elemNode, null, -1);
                if (_log.isInfoEnabled()) _log.info("Added: " + updateNode.getIdentifyingPath());
            }
        }
    }
    
    protected void processElem(ElemNode elemNode)
    {
        boolean doChildren = false;
        for (Update update: _updates.values()) {
            if (update._keys == null) {
                // Every Update needs at least one KeyElement.
                throw new IllegalStateException("Please specify some keys");
            }
            // Cancelling the runtime's progress monitor stops this element and its subtree.
            if (_ec.getRuntime().getModalProgressMonitor().isCanceled()) {
                return;
            }
            // Only the first matching update is applied to an element. The break right after
            // removing it from _updates ends the loop before the changed map is iterated further.
            if (matchKeys(elemNode, update._keys, CONSIDER_VALUE)) {
                if (_log.isInfoEnabled()) _log.info("Matched: " + elemNode.getIdentifyingPath());

                if (update._updateValues != null &&
                        update._updateValues.keySet().size() > 0) {
                    setPropertiesFromMap(elemNode, update._updateValues);
                    if (_log.isInfoEnabled()) _log.info("Updated: " + elemNode.getIdentifyingPath());
                }
                if (update._addValuesList != null &&
                        update._addValuesList.size() > 0) {
                    doAddValues(elemNode, update);
                }
                // Because the update is removed, each update changes at most one element: the
                // first match in depth-first order.
                _updates.remove(update._keys);
                if (elemNode.getGroupType() == 0) {
                    doChildren = true;
                }
                break;
            } else if (elemNode.getGroupType() == 0) {
                if (matchKeys(elemNode, update._keys, !CONSIDER_VALUE)) {
                    // Keep going deeper
                    doChildren = true;
                }
            } else {
                // Always search below group nodes
                doChildren = true;
            }
        }

        if (doChildren) {
            int len = elemNode.getChildCount();
            for (int i = 0; i < len; i++) {
                ElemNode childElem = (ElemNode)elemNode.getChildAt(i);
                processElem(childElem);
            }
        }
    }

    protected void processStruct()
    {
        if (_structNode != null) {
            try {
                // Processing runs in deferred save mode with conditional validation allowed, and
                // the finally block ends both in reverse order even if processing throws.
                _ec.getRuntime().startDeferredSaveMode(0);

                ElemNode.startCondValidateAllow();
                
                processElem(_structNode.getRootElem());
            } finally {
                ElemNode.endCondValidateAllow();
                _ec.getRuntime().endDeferredSaveMode(null);
                System.gc();
            }
        }
        // The pending set is replaced even when no structure is set, so updates read before the
        // first structure are dropped.
        _updates = new HashMap<List,Update>();
    }
}
