/*
 * Builds struct definitions from IDoc type metadata: one shared EDI_DC40 control-record struct,
 * one struct per segment, and one IDoc struct that nests all of them. For each IDoc, the header
 * and segment structs are created first and collected in a map keyed by struct name, and the IDoc
 * struct is then assembled from that map. Every struct is written through a StructWriter, whose
 * start and end calls must pair up, and it gets its rep nodes after the writer is closed. Each
 * struct creation is also added to the shared composite action, while the monitor is told when
 * each IDoc starts and finishes and can cancel the run.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.rep.StructWriter;
import com.valtano.transform.rep.StructWriterException;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.resources.IContainer;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPSegment;
import org.talend.sap.model.idoc.ISAPSegmentField;
import org.talend.sap.model.idoc.ISAPSegmentFieldValue;

public class SapIDocsTranslator
{
    public static final String IDOCS_FOLDER_NAME    = "IDocs";
    public static final String SEGMENTS_FOLDER_NAME = "Segments";

    /**
     * Stored as the two characters backslash and n, not as a newline character, and set as the
     * terminator on the header and segment root elements.
     */
    private static final String DELIM_TERMINATOR    = "\\n";

    /**
     * Runtime, target folder, composite action, error reporter and monitor are all given by the
     * caller and used for every IDoc this instance translates.
     */
    private final RuntimeEngineInternal _runtime;
    private final IContainer _parentDir;
    private final TreeActionComposite _createdNodeAction;
    private final StructImportErrorReporter _errorReporter;
    private final SapIDocsTranslateMonitor _monitor;

    public SapIDocsTranslator(
        RuntimeEngineInternal runtime, IContainer parentDir, TreeActionComposite createdNodeAction, StructImportErrorReporter errorReporter,
        SapIDocsTranslateMonitor monitor
    )
    {
        _runtime = runtime;
        _parentDir = parentDir;
        _createdNodeAction = createdNodeAction;
        _errorReporter = errorReporter;
        _monitor = monitor;
    }

    /**
     * Merges the per-IDoc maps into one. A struct name seen again, such as EDI_DC40 for every
     * IDoc, keeps the last value put. If any IDoc fails, the whole result is null and later IDocs
     * are not translated.
     */
    public Map<String, StructNode> translate(List<ISAPIDocTypeMetadata> idocsMeta)
    {
        Map<String, StructNode> nodes = new HashMap<>();
        for (ISAPIDocTypeMetadata idocMeta : idocsMeta)
        {
            // A cancelled monitor yields an empty map, not null, so the loop goes on but each
            // later call also returns empty.
            Map<String, StructNode> structMap = translate(idocMeta);
            if (structMap == null)
                return null;
            nodes.putAll(structMap);
        }
        return nodes;
    }

    /**
     * Returns a map from struct name to struct for one IDoc, or null after reporting error 753 if
     * a StructWriterException escapes. The header and segments must be in the map before the IDoc
     * struct is built, since createIDocStructure reads them back out of it.
     */
    public Map<String, StructNode> translate(ISAPIDocTypeMetadata idocMeta)
    {
        Map<String, StructNode> nodes = new HashMap<>();
        try
        {
            if (_monitor.isCanceled())
                return nodes;

            _monitor.started(idocMeta.getName());

            // Control record
            nodes.put("EDI_DC40", createEDIDC40HeaderStructure("EDI_DC40"));

            // Segments
            for (int i = 0; i < idocMeta.getSegmentCount(); i++)
            {
                ISAPSegment segment = idocMeta.getSegment(i);
                String segmentStructName = SapIDocsUtils.toSegmentStructName(segment);
                nodes.put(segmentStructName, translate(segmentStructName, segment));
            }

            // iDoc structure
            String idocStructName = SapIDocsUtils.toIDocStructName(idocMeta);
            // The IDoc struct name is entered last, so it overwrites a segment or header entry of
            // the same name.
            nodes.put(idocStructName, createIDocStructure(idocStructName, idocMeta, nodes));

            // Skipped when an exception is thrown, so a failed IDoc is started but never reported
            // as done.
            _monitor.done(idocMeta.getName());

            return nodes;
        }
        catch (StructWriterException e)
        {
            _errorReporter.error(753, SapIDocsUtils.toIDocStructName(idocMeta), e);
            return null;
        }
    }

    /**
     * The stack holds every element still open in the IDoc struct: the root first, then any loop
     * elements pushed by attachSegment. Draining it in pop order closes them innermost first,
     * which the writer needs before close().
     */
    private StructNode createIDocStructure(String idocStructName, ISAPIDocTypeMetadata idocMeta, Map<String, StructNode> nodes)
    {
        Stack<String> startedElements = new Stack<>();
        StructNode structIDocNode = createStructNode(IDOCS_FOLDER_NAME, idocStructName);
        StructWriter idocStructWriter = new StructWriter(structIDocNode);

        idocStructWriter.startElement(idocStructName);
        startedElements.push(idocStructName);

        attachEDIDC40Header(idocStructWriter, nodes.get("EDI_DC40"), "EDI_DC40");
        attachSegments(idocMeta, idocStructWriter, startedElements, nodes);

        while (!startedElements.isEmpty())
            idocStructWriter.endElement(startedElements.pop());
        idocStructWriter.close();

        // The description is set on the root element only after the writer is closed and the root
        // exists on the struct.
        ElemNode elemNode = structIDocNode.getRootElem();
        elemNode.setDescription(SapIDocsNamingUtils.normalizeDescription(idocMeta.getDescription()));

        // The returned rep is the first one added in createRepNode; it records the basic type and
        // extension names of the IDoc.
        SapIDocsRepNode rep = createRepNode(structIDocNode);

        rep.setIdoctyp(idocMeta.getName());
        rep.setCimtyp(idocMeta.getExtensionName());

        return structIDocNode;
    }

    /**
     * Reuses a segment struct already present in the Segments folder under this name, so a segment
     * shared by several IDocs is built only once. Otherwise it writes the six fixed header fields
     * and then each segment field as optional, because false gives a minimum occurrence of 0.
     */
    private StructNode translate(String segmentStructName, ISAPSegment segment)
    {
        StructNode structSegmentNode = getSegmentStructNode(segmentStructName);
        if (structSegmentNode != null)
            return structSegmentNode;

        structSegmentNode = createStructNode(SEGMENTS_FOLDER_NAME, segmentStructName);
        StructWriter segmentStructWriter = new StructWriter(structSegmentNode);

        segmentStructWriter.startElement(segmentStructName);

        addSegmentHeaderFields(segment.getDefinitionName(), segmentStructWriter);
        for (int i = 0; i < segment.getFieldCount(); i++)
            addField(segmentStructWriter, segment.getField(i), false);

        segmentStructWriter.endElement(segmentStructName);

        segmentStructWriter.close();

        ElemNode elemNode = structSegmentNode.getRootElem();
        elemNode.setDescription(SapIDocsNamingUtils.normalizeDescription(segment.getDescription()));
        elemNode.setDelimTerminator(DELIM_TERMINATOR);

        createRepNode(structSegmentNode);

        return structSegmentNode;
    }

    /**
     * Each field's last number equals the previous field's last number plus its length, so the
     * fields run back to back. For example TABNAM takes 10 from 0, MANDT takes 3 from 10, DOCNUM
     * takes 16 from 13, and SERIAL takes 20 from 504, ending at 524. Every field is mandatory.
     */
    private StructNode createEDIDC40HeaderStructure(String headerName)
    {
        // An existing EDI_DC40 struct in the Segments folder is returned as is and not rebuilt.
        StructNode structHeaderNode = getSegmentStructNode(headerName);
        if (structHeaderNode != null)
            return structHeaderNode;

        structHeaderNode = createStructNode(SEGMENTS_FOLDER_NAME, headerName);
        StructWriter headerStructWriter = new StructWriter(structHeaderNode);

        headerStructWriter.startElement(headerName);

        // TABNAM gets the header name padded to its 10-character width as a delimiter initiator
        // that is included in the field. For "EDI_DC40" that is 8 characters plus 2 of padding.
        addField(headerStructWriter, SapIDocsFactory.createField("TABNAM", SAPType.STRING, Messages.SapIDocEDIDC40TableName, 10, 0), StringUtils.rightPad(headerName, 10), true);
        addField(headerStructWriter, SapIDocsFactory.createField("MANDT", SAPType.INTEGER, Messages.SapIDocEDIDC40Client, 3, 10), true);
        addField(headerStructWriter, SapIDocsFactory.createField("DOCNUM", SAPType.INTEGER, Messages.SapIDocEDIDC40IDOCNumber, 16, 13), true);
        addField(headerStructWriter, SapIDocsFactory.createField("DOCREL", SAPType.STRING, Messages.SapIDocEDIDC40SAPRelease, 4, 29), true);
        addField(headerStructWriter, SapIDocsFactory.createField("STATUS", SAPType.INTEGER, Messages.SapIDocEDIDC40IDOCStatus, 2, 33), true);
        addField(headerStructWriter, SapIDocsFactory.createField("DIRECT", SAPType.STRING, Messages.SapIDocEDIDC40Direction, 1, 35), true);
        addField(headerStructWriter, SapIDocsFactory.createField("OUTMOD", SAPType.STRING, Messages.SapIDocEDIDC40OutputMode, 1, 36), true);
        addField(headerStructWriter, SapIDocsFactory.createField("EXPRSS", SAPType.STRING, Messages.SapIDocEDIDC40Express, 1, 37), true);
        addField(headerStructWriter, SapIDocsFactory.createField("TEST", SAPType.STRING, Messages.SapIDocEDIDC40TestFlag, 1, 38), true);
        addField(headerStructWriter, SapIDocsFactory.createField("IDOCTYP", SAPType.STRING, Messages.SapIDocEDIDC40EDBASBasicType, 30, 39), true);
        addField(headerStructWriter, SapIDocsFactory.createField("CIMTYP", SAPType.STRING, Messages.SapIDocEDIDC40EDCIMExtension, 30, 69), true);
        addField(headerStructWriter, SapIDocsFactory.createField("MESTYP", SAPType.STRING, Messages.SapIDocEDIDC40EDMSGMessageType, 30, 99), true);
        addField(headerStructWriter, SapIDocsFactory.createField("MESCOD", SAPType.STRING, Messages.SapIDocEDIDC40MessageCode, 3, 129), true);
        addField(headerStructWriter, SapIDocsFactory.createField("MESFCT", SAPType.STRING, Messages.SapIDocEDIDC40MessageFunction, 3, 132), true);
        addField(headerStructWriter, SapIDocsFactory.createField("STD", SAPType.STRING, Messages.SapIDocEDIDC40EDIStandard, 1, 135), true);
        addField(headerStructWriter, SapIDocsFactory.createField("STDVRS", SAPType.STRING, Messages.SapIDocEDIDC40EDIStdVersion, 6, 136), true);
        addField(headerStructWriter, SapIDocsFactory.createField("STDMES", SAPType.STRING, Messages.SapIDocEDIDC40EDIMessageType, 6, 142), true);
        addField(headerStructWriter, SapIDocsFactory.createField("SNDPOR", SAPType.STRING, Messages.SapIDocEDIDC40SenderPort, 10, 148), true);
        addField(headerStructWriter, SapIDocsFactory.createField("SNDPRT", SAPType.STRING, Messages.SapIDocEDIDC40SenderPartnerType, 2, 158), true);
        addField(headerStructWriter, SapIDocsFactory.createField("SNDPFC", SAPType.STRING, Messages.SapIDocEDIDC40SenderFunction, 2, 160), true);
        addField(headerStructWriter, SapIDocsFactory.createField("SNDPRN", SAPType.STRING, Messages.SapIDocEDIDC40SenderPartnerNo, 10, 162), true);
        addField(headerStructWriter, SapIDocsFactory.createField("SNDSAD", SAPType.STRING, Messages.SapIDocEDIDC40SADRSenderAddress, 21, 172), true);
        addField(headerStructWriter, SapIDocsFactory.createField("SNDLAD", SAPType.STRING, "", 70, 193), true);
        addField(headerStructWriter, SapIDocsFactory.createField("RCVPOR", SAPType.STRING, Messages.SapIDocEDIDC40ReceiverPort, 10, 263), true);
        addField(headerStructWriter, SapIDocsFactory.createField("RCVPRT", SAPType.STRING, Messages.SapIDocEDIDC40ReceiverPartnType, 2, 273), true);
        addField(headerStructWriter, SapIDocsFactory.createField("RCVPFC", SAPType.STRING, Messages.SapIDocEDIDC40RecipientPartnFunct, 2, 275), true);
        addField(headerStructWriter, SapIDocsFactory.createField("RCVPRN", SAPType.STRING, Messages.SapIDocEDIDC40ReceivPartnerNo, 10, 277), true);
        addField(headerStructWriter, SapIDocsFactory.createField("RCVSAD", SAPType.STRING, Messages.SapIDocEDIDC40SADRRecipientAddr, 21, 287), true);
        addField(headerStructWriter, SapIDocsFactory.createField("RCVLAD", SAPType.STRING, "", 70, 308), true);
        addField(headerStructWriter, SapIDocsFactory.createField("CREDAT", SAPType.STRING, Messages.SapIDocEDIDC40CreatedOn, 8, 378), true);
        addField(headerStructWriter, SapIDocsFactory.createField("CRETIM", SAPType.STRING, Messages.SapIDocEDIDC40CreatedAt, 6, 386), true);
        addField(headerStructWriter, SapIDocsFactory.createField("REFINT", SAPType.STRING, Messages.SapIDocEDIDC40Transmission, 14, 392), true);
        addField(headerStructWriter, SapIDocsFactory.createField("REFGRP", SAPType.STRING, Messages.SapIDocEDIDC40MessageGroup, 14, 406), true);
        addField(headerStructWriter, SapIDocsFactory.createField("REFMES", SAPType.STRING, Messages.SapIDocEDIDC40EDIMessage, 14, 420), true);
        addField(headerStructWriter, SapIDocsFactory.createField("ARCKEY", SAPType.STRING, Messages.SapIDocEDIDC40ArchiveKey, 70, 434), true);
        addField(headerStructWriter, SapIDocsFactory.createField("SERIAL", SAPType.STRING, Messages.SapIDocEDIDC40Serialization, 20, 504), true);

        headerStructWriter.endElement(headerName);
        headerStructWriter.close();

        ElemNode elemNode = structHeaderNode.getRootElem();
        elemNode.setDescription(Messages.SapIDocEDIDC40ControlRecord);
        elemNode.setDelimTerminator(DELIM_TERMINATOR);

        createRepNode(structHeaderNode);

        return structHeaderNode;
    }

    /**
     * Fields run back to back as in the control record: SEGNAM 30 from 0, MANDT 3 from 30, DOCNUM
     * 16 from 33, SEGNUM 6 from 49, PSGNUM 6 from 55, and HLEVEL 2 from 61, ending at 63.
     */
    private void addSegmentHeaderFields(String segmentName, StructWriter segmentStructWriter)
    {
        // The definition name padded to 30 characters becomes the included initiator of SEGNAM, so
        // it leads each segment record.
        addField(segmentStructWriter, SapIDocsFactory.createField("SEGNAM", SAPType.STRING, Messages.SapIDocSegmentHeaderSegmentName, 30, 0), StringUtils.rightPad(segmentName, 30), true);
        addField(segmentStructWriter, SapIDocsFactory.createField("MANDT", SAPType.INTEGER, Messages.SapIDocSegmentHeaderClient, 3, 30), true);
        addField(segmentStructWriter, SapIDocsFactory.createField("DOCNUM", SAPType.INTEGER, Messages.SapIDocSegmentHeaderIDOCNumber, 16, 33), true);
        addField(segmentStructWriter, SapIDocsFactory.createField("SEGNUM", SAPType.INTEGER, Messages.SapIDocSegmentHeaderRecordNumber, 6, 49), true);
        addField(segmentStructWriter, SapIDocsFactory.createField("PSGNUM", SAPType.INTEGER, Messages.SapIDocSegmentHeaderParentRecordNumber, 6, 55), true);
        addField(segmentStructWriter, SapIDocsFactory.createField("HLEVEL", SAPType.SHORT, Messages.SapIDocSegmentHeaderHierarchyLevel, 2, 61), true);
    }

    /**
     * Adds an element that takes its content from the header struct under copy rule 28 and must
     * occur exactly once.
     */
    private void attachEDIDC40Header(StructWriter idocStructWriter, StructNode headerSegmentNode, String headerName)
    {
        ElemNode elemNode = idocStructWriter.startElement(headerName);
        elemNode.setInheritsFrom(headerSegmentNode);
        elemNode.setInheritsFromCopyRule(28);
        elemNode.setOccurMinTimes(1);
        elemNode.setOccurMaxTimes(1);
        idocStructWriter.endElement(headerName);
    }

    /**
     * Walks the segments in metadata order and keeps curHierarchyLevel as the level of the last
     * segment attached. Moving to a lower level pops one open element per level, and only while
     * the current level is above 2. Example: A at level 2 with children pushes Loop-A, B at level
     * 3 follows, and C at level 2 pops Loop-A, bringing the level back to 2. Elements still open
     * when the loop ends are closed by createIDocStructure.
     */
    private void attachSegments(ISAPIDocTypeMetadata idocMeta, StructWriter idocStructWriter, Stack<String> startedElements, Map<String, StructNode> nodes)
    {
        int curHierarchyLevel = 0;
        for (int i = 0; i < idocMeta.getSegmentCount(); i++)
        {
            ISAPSegment segment = idocMeta.getSegment(i);
            // Close open loop elements when moving back up the hierarchy
            while (segment.getHierarchyLevel() < curHierarchyLevel && curHierarchyLevel > 2)
            {
                idocStructWriter.endElement(startedElements.pop());
                curHierarchyLevel--;
            }

            String segmentStructName = SapIDocsUtils.toSegmentStructName(segment);
            // Relies on translate having put every segment struct into the map under the same name
            // beforehand.
            StructNode segmentStructNode = nodes.get(segmentStructName);
            attachSegment(idocStructWriter, segmentStructNode, segment, startedElements);
            curHierarchyLevel = segment.getHierarchyLevel();
        }
    }

    /**
     * A segment with children gets a Loop- element that carries the segment's occurrence limits
     * and stays open on the stack, so the following child segments nest inside it. The segment
     * element itself is always closed here.
     */
    private void attachSegment(StructWriter idocStructWriter, StructNode structSegmentNode, ISAPSegment segment, Stack<String> startedElements)
    {
        // The segment's name, as its struct is named but without the file's ".xml"
        String segmentName = SapIDocsUtils.toSegmentStructName(segment);
        int occurMin = SapIDocsUtils.toOccurMin(segment.getMinimumOccurrence());
        int occurMax = SapIDocsUtils.toOccurMax(segment.getMaximumOccurrence());

        if (segment.getChildCount() > 0)
        {
            ElemNode loopElemNode = idocStructWriter.startElement("Loop-" + segmentName);
            loopElemNode.setDescription(SapIDocsNamingUtils.normalizeDescription(segment.getDescription()));
            loopElemNode.setOccurMinTimes(occurMin);
            loopElemNode.setOccurMaxTimes(occurMax);
            startedElements.push("Loop-" + segmentName);
        }

        ElemNode elemNode = idocStructWriter.startElement(segmentName);
        elemNode.setInheritsFrom(structSegmentNode);
        elemNode.setInheritsFromCopyRule(28);
        // Inside a loop the segment element occurs exactly once, because the loop already carries
        // the repetition.
        if (segment.getChildCount() <= 0)
        {
            elemNode.setOccurMinTimes(occurMin);
            elemNode.setOccurMaxTimes(occurMax);
        }
        else
        {
            elemNode.setOccurMinTimes(1);
            elemNode.setOccurMaxTimes(1);
        }

        idocStructWriter.endElement(segmentName);
    }

    /**
     * Adds a field with no delimiter initiator, so no initiator is included.
     */
    private void addField(StructWriter structWriter, ISAPSegmentField field, boolean isMandatory)
    {
        addField(structWriter, field, null, isMandatory);
    }

    /**
     * Writes one fixed-size field whose minimum and maximum sizes both equal its length. Its child
     * value elements are written while the field element is still open, and the data type is set
     * from the field's data type string.
     */
    private void addField(StructWriter structWriter, ISAPSegmentField field, String delimInitiator, boolean isMandatory)
    {
        String fieldName = field.getName();

        ElemNode elemNode = structWriter.startElement(fieldName);
        elemNode.setDescription(SapIDocsNamingUtils.normalizeDescription(field.getDescription()));
        elemNode.setMinSize(field.getLength());
        elemNode.setMaxSize(field.getLength());
        elemNode.setOccurMinTimes(isMandatory ? 1 : 0);
        elemNode.setOccurMaxTimes(1);
        elemNode.setDelimInitiator(delimInitiator);
        elemNode.setDelimIncludeInitiator(delimInitiator != null);

        // Each non-empty value becomes a string value element named by that value; values that are
        // null or empty are skipped.
        for (int i = 0; i < field.getValueCount(); i++)
        {
            ISAPSegmentFieldValue value = field.getValue(i);
            if (!StringUtils.isEmpty(value.getValue()))
            {
                ElemNode valueNode = structWriter.startElement(value.getValue());
                valueNode.setElemType(ElemNode.ELEM_VALUE);
                valueNode.setDataType(Types.STRING);
                valueNode.setDescription(SapIDocsNamingUtils.normalizeDescription(value.getDescription()));
                structWriter.endElement(value.getValue());
            }
        }

        elemNode.setGroupType(0);
        if (("CHAR".equals(field.getDataType()))  || ("CLNT".equals(field.getDataType())) || 
            ("CUKY".equals(field.getDataType())) || ("LANG".equals(field.getDataType()))  ||
            ("UNIT".equals(field.getDataType())) || ("LCHR".equals(field.getDataType())))
            elemNode.setDataType(Types.STRING);
        else if ("NUMC".equals(field.getDataType()))
        {
            // The width picks the integer size. For example, length 2 gives SINT16, length 6 gives
            // SINT32 and length 16 gives SINT64.
            if (field.getLength() < 3)
                elemNode.setDataType(Types.SINT16);
            else if (field.getLength() < 10)
                elemNode.setDataType(Types.SINT32);
            else
                elemNode.setDataType(Types.SINT64);
            elemNode.setDataFormat(ElemNode.DF_INT_SAP_IDOC);
        }
        else if (("DEC".equals(field.getDataType())) || ("QUAN".equals(field.getDataType())) ||
                 ("CURR".equals(field.getDataType())))
        {
            elemNode.setDataType(Types.DECIMAL);
            elemNode.setDataFormat(ElemNode.DF_DEC_SAP_IDOC);
        }
        else if ("INT1".equals(field.getDataType()))
            elemNode.setDataType(Types.SINT8);
        else if ("INT2".equals(field.getDataType()))
            elemNode.setDataType(Types.SINT16);
        else if ("INT4".equals(field.getDataType()))
            elemNode.setDataType(Types.SINT32);
        else if ("ACCP".equals(field.getDataType()))
        {
            elemNode.setDataType(Types.DATE);
            elemNode.setDataFormat(ElemNode.DF_DATE_CCYYMM);
        }
        else if ("DATS".equals(field.getDataType()))
        {
            elemNode.setDataType(Types.DATE);
            elemNode.setDataFormat(ElemNode.DF_DATE_CCYYMMDD);
        }
        else if ("TIMS".equals(field.getDataType()))
        {
            elemNode.setDataType(Types.TIME);
            elemNode.setDataFormat(ElemNode.DF_TIME_HHMMSS);
        }
        else if ("FLTP".equals(field.getDataType()))
            elemNode.setDataType(Types.DOUBLE);
        else if ("RAW".equals(field.getDataType()))
            elemNode.setDataType(Types.BINARY);
        else
        {
            // Any data type not listed above raises warning 750 on this element and falls back to
            // a string.
            _errorReporter.warn(elemNode, fieldName, 750);
            elemNode.setDataType(Types.STRING);
        }

        structWriter.endElement(fieldName);
    }

    private StructNode getIDocsStructNode(String name)
    {
        return getStructNode(IDOCS_FOLDER_NAME, name);
    }

    private StructNode getSegmentStructNode(String name)
    {
        return getStructNode(SEGMENTS_FOLDER_NAME, name);
    }

    /**
     * Looks the struct up by the project-relative path of the target folder plus the folder name
     * and struct name, in portable form. The callers treat a null result as not found.
     */
    private StructNode getStructNode(String structType, String structName)
    {
        return findStruct(_parentDir.getProjectRelativePath().append(structType).append(structName).toPortableString());
    }

    private StructNode findStruct(String structName)
    {
        return _runtime.findStruct(_parentDir.getProject(), structName);
    }

    /**
     * Builds the struct through the STRUCT node type's creation action under parentFolderName in
     * the target folder. The action is added to the shared composite before it runs, so each
     * created struct is recorded there even though it is created at once.
     */
    protected StructNode createStructNode(String parentFolderName, String nodeName)
    {
        TreeAction localAction =
            _runtime.getNodeTypeManager().getType(NodeTypeNumbers.STRUCT).createMainNodeAction(
                _parentDir.getProject(), _parentDir.getProjectRelativePath().append(parentFolderName).append(nodeName),
                null, nodeName, null);
        _createdNodeAction.add(localAction);
        localAction.doAction(false);
        return (StructNode)localAction.getNewNode();
    }

    /**
     * Adds rep 181 and then rep 172 to the struct and returns the first of them cast to
     * SapIDocsRepNode. The callers only use the returned rep for IDoc structs.
     */
    protected SapIDocsRepNode createRepNode(StructNode structNode)
    {
        SapIDocsRepNode rep = (SapIDocsRepNode)structNode.addRep(181, null);
        structNode.addRep(172, null);
        return rep;
    }
}
