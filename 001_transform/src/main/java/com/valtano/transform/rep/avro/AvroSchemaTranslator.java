/*
 * Builds a StructNode element tree from an Avro schema. The public translate parses the schema
 * from the InputSource and requires a record at the top level. A first pass, detectReusedRecords,
 * collects the names of records that appear more than once. A second pass walks the schema through
 * the private translate dispatcher and writes elements with a StructWriter. Each reused record is
 * built once into its own StructNode and referenced from every place it is used by inheritance.
 * The two reuse collections are instance state that is cleared at the start of each top-level
 * translate, so one translator should run one translation at a time.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.rep.StructWriter;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.xml.sax.InputSource;

public class AvroSchemaTranslator
{
    private final RuntimeEngineInternal _runtime;
    private final IContainer _parentDir;
    /**
     * Each struct created for a reused record adds its creating action here, which lets the caller
     * track nodes made during import.
     */
    private final TreeActionComposite _createdNodeAction;

    // These are used for handling schemas with record sharing
    private final Set<String> _reusedRecordNames;
    /**
     * Maps a record name to the StructNode that holds its elements. The top-level record maps to
     * the caller's node, so a nested reference back to the top-level record inherits from it
     * instead of creating a new struct.
     */
    private final Map<String, StructNode> _reusedRecordStructs;
    private final StructImportErrorReporter _errorReporter;

    public AvroSchemaTranslator(RuntimeEngineInternal runtime, IContainer parentDir,
        TreeActionComposite createdNodeAction,
        StructImportErrorReporter errorReporter)
    {
        _runtime = runtime;
        _parentDir = parentDir;
        _createdNodeAction = createdNodeAction;
        _errorReporter = errorReporter;

        _reusedRecordNames = new HashSet<>();
        _reusedRecordStructs = new HashMap<>();
    }

    public StructNode translate(StructNode structNode,
        InputSource schemaSource) throws IOException
    {
        Schema.Parser parser = new Schema.Parser();
        Schema schema = null;

        // The byte stream is used first, then the character stream, then the system id, which is
        // opened as a URL. If none of the three is set, schema stays null.
        if (schemaSource.getByteStream() != null)
        {
            schema = parser.parse(
                schemaSource.getByteStream());
        }
        else if (schemaSource.getCharacterStream() != null)
        {
            schema = parser.parse(
                Util.getStringFromReader(
                    schemaSource.getCharacterStream()));
        }
        else if (schemaSource.getSystemId() != null)
        {
            schema = parser.parse(
                (new URL(schemaSource.getSystemId()))
                    .openStream());
        }

        return translate(structNode, schema);
    }

    public StructNode translate(StructNode structNode,
        Schema avroSchema)
    {
        String name = avroSchema.getName();

        Schema.Type type = avroSchema.getType();
        // Only a record can become the root element. Any other top-level type is reported with the
        // compact JSON text of the schema, and null is returned.
        if (type != Schema.Type.RECORD)
        {
            // We need to have a struct node with a record node in it
            _errorReporter.error(760, avroSchema.toString(false));
            return null;
        }

        // These sets live on the translator, so leftovers from an earlier call would wrongly mark
        // records as reused.
        _reusedRecordNames.clear();
        _reusedRecordStructs.clear();
        // For example, record A with fields x of type B and y of type B visits B twice, so B goes
        // into the reused set and A does not. If A has a field of type A, the second visit finds
        // A, marks it reused and stops recursing.
        detectReusedRecords(avroSchema, new HashSet<>());

        // This one is already created
        _reusedRecordStructs.put(avroSchema.getName(), structNode);

        return createRecordStructure(
            structNode, name, avroSchema);
    }

    // Walk the schema tree detecting the names of records that are used more
    // than once. These are records that will have to be
    // converted to hierarchical structures and used in mix ins.
    private void detectReusedRecords(Schema avroSchema,
        Set<String> recordNames)
    {
        switch (avroSchema.getType())
        {
            // recordNames is shared across the whole walk, not kept per path. A record used in two
            // sibling fields therefore counts as reused, and so does one that refers back to an
            // ancestor.
            case RECORD:
                // A record name seen before marks a reused record
                if (recordNames.contains(avroSchema.getName()))
                    _reusedRecordNames.add(avroSchema.getName());
                else
                {
                    recordNames.add(avroSchema.getName());

                    for (Schema.Field field : avroSchema.getFields())
                    {
                        // Fields are followed only the first time a record is seen, which is what
                        // stops the walk from looping on recursive schemas.
                        detectReusedRecords(field.schema(), recordNames);
                    }
                }
                break;

            case ARRAY:
                Schema itemType = avroSchema.getElementType();
                detectReusedRecords(itemType, recordNames);
                break;

            case UNION:
                for (Schema altType : avroSchema.getTypes())
                {
                    detectReusedRecords(altType, recordNames);
                }
                break;

            // Ignore the other types
            case ENUM:
            // MAP is not listed, and the switch has no default, so MAP schemas are also skipped
            // here.
            case FIXED:
            case STRING:
            case BYTES:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BOOLEAN:
            case NULL:
                break;
        }
    }// detectReusedRecords

    private StructNode createRecordStructure(
        StructNode structNode,
        String name,
        Schema avroSchema)
    {
        // The writer stays open through representation creation and is closed last.
        StructWriter structWriter = new StructWriter(structNode);

        translateRecord(name, avroSchema, structWriter);

        // The representation takes its namespace from the record schema, which may be null.
        createRepNode(structNode, avroSchema.getNamespace());

        structWriter.close();

        return structNode;
    }

    private ElemNode translate(String name,
        Schema schema,
        StructWriter avroStructWriter)
    {
        ElemNode elemNode = null;

        // NULL and MAP reach the default case. That case reports the schema and returns null,
        // which translateArray and translateUnion check for.
        switch (schema.getType())
        {
            case RECORD:
                elemNode = translateSubRecord(name, schema, avroStructWriter);
                break;

            case ENUM:
                elemNode = translateEnum(name, schema, avroStructWriter);
                break;

            case ARRAY:
                elemNode = translateArray(name, schema, avroStructWriter);
                break;

            case UNION:
                elemNode = translateUnion(name, schema, avroStructWriter);
                break;

            case FIXED:
            case STRING:
            case BYTES:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case BOOLEAN:
                elemNode = translatePrimitive(name, schema, avroStructWriter);
                break;

            default:
                _errorReporter.error(761, schema.toString(false));
                break;
        }// switch

        return elemNode;
    }// translate

    private ElemNode translateSubRecord(String name, Schema recordSchema,
        StructWriter structWriter)
    {
        // Records found by the first pass go down the inheritance path; all others are expanded
        // inline.
        if (_reusedRecordNames.contains(recordSchema.getName()))
            return translateSubRecordReuse(name, recordSchema, structWriter);
        else
            return translateRecord(name, recordSchema, structWriter);
    }// translateSubRecord

    private ElemNode translateSubRecordReuse(String name, Schema recordSchema,
        StructWriter structWriter)
    {
        // This is an inherited record

        ElemNode recordNode = startNewNode(name, recordSchema, structWriter);

        if (!_reusedRecordStructs.containsKey(recordSchema.getName()))
        {
            StructNode structNode = createStructNode(recordSchema.getName());
            // The struct is registered before it is filled. A record that refers to itself
            // therefore finds the key on the nested visit and does not recurse without end.
            _reusedRecordStructs.put(recordSchema.getName(), structNode);

            // The element name, not the record name, is passed here, so the new struct's root
            // element is named after the first field that uses the record.
            createRecordStructure(structNode, name, recordSchema);
        }

        StructNode fromStruct = _reusedRecordStructs.get(recordSchema.getName());
        recordNode.setInheritsFrom(fromStruct);

        recordNode.setInheritsFromCopyRule(28);

        // The element occurs exactly once, but translateArray or translateUnion may overwrite
        // these limits afterward.
        recordNode.setOccurMinTimes(1);
        recordNode.setOccurMaxTimes(1);

        // The inherited content is initialized later
        recordNode.setNeedInheritInit(true);

        // The element is closed without children, because its content comes from the struct it
        // inherits from.
        structWriter.endElement(recordNode.getName());

        return recordNode;
    }// translateSubRecordReuse

    private ElemNode translateRecord(String name, Schema recordSchema,
        StructWriter structWriter)
    {
        ElemNode recordNode = startNewNode(name, recordSchema, structWriter);
        // Fields are written between startNewNode and endElement, so each field becomes a child of
        // this record element, in schema order.
        recordNode.setGroupType(1);
        recordNode.setOccurMinTimes(1);
        recordNode.setOccurMaxTimes(1);

        saveNamedTypeSchemaAttributes(recordNode, recordSchema);

        for (Schema.Field field : recordSchema.getFields())
        {
            // The result is ignored. A field of an unsupported type is only reported and leaves no
            // child.
            translate(field.name(), field.schema(), structWriter);
        }

        structWriter.endElement(recordNode.getName());

        return recordNode;
    }

    private ElemNode translateArray(String name, Schema arraySchema,
        StructWriter structWriter)
    {
        Schema itemType = arraySchema.getElementType();
        // An array adds no element of its own: the item element takes the field name and gets min
        // 0, max -1. For example, tags: array<string> gives one string element named tags. Nested
        // arrays collapse to that one element.
        ElemNode itemNode = translate(name, itemType, structWriter);
        if (itemNode == null)
            return null;
        itemNode.setOccurMinTimes(0);
        itemNode.setOccurMaxTimes(-1);

        return itemNode;
    }

    private ElemNode translateUnion(String name, Schema schema,
        StructWriter structWriter)
    {
        // Do some optimization
        List<Schema> nonNullSchemas = new LinkedList<Schema>();

        // Union with one non-null type, e.g. ["null","string"]: it becomes a plain string element
        // with min 0. Union ["int","string"]: it becomes a group element with one child per
        // alternative.
        for (Schema alternativeSchema : schema.getTypes())
        {
            if (alternativeSchema.getType() != Schema.Type.NULL)
                nonNullSchemas.add(alternativeSchema);
        }

        ElemNode unionNode = null;

        if (nonNullSchemas.size() == 1)
        {
            unionNode = translate(name, nonNullSchemas.get(0), structWriter);
            if (unionNode == null)
                return null;
        }
        else
        {
            unionNode = startNewNode(name, schema, structWriter);
            unionNode.setGroupType(2);

            for (Schema alternativeSchema : nonNullSchemas)
            {
                // Each child is named from the alternative's schema name, which for a primitive is
                // its type name, such as int.
                ElemNode altNode = translate(
                    alternativeSchema.getName(),
                    alternativeSchema,
                    structWriter);
                if (altNode == null)
                    continue;
                altNode.setOccurMinTimes(0);
                altNode.setOccurMaxTimes(-1);
            }

            structWriter.endElement(unionNode.getName());
        }

        // Min is 1 only when no NULL alternative was removed. For example, with ["null","string"]
        // the sizes are 1 against 2, so min is 0.
        unionNode.setOccurMinTimes(
            nonNullSchemas.size() == schema.getTypes().size() ? 1
                : 0);
        // A max still at 0 is raised to 1. A max already set by the single-type translation, such
        // as 1 or the array's -1, is kept.
        if (unionNode.getOccurMaxTimes() == 0)
            unionNode.setOccurMaxTimes(1);

        return unionNode;
    }

    private ElemNode translateEnum(String name, Schema schema,
        StructWriter structWriter)
    {
        ElemNode node = startNewNode(name, schema, structWriter);
        node.setGroupType(0);
        node.setOccurMinTimes(1);
        node.setOccurMaxTimes(1);
        node.setDataType(Types.STRING);
        saveNamedTypeSchemaAttributes(node, schema);

        // Each symbol becomes a value child inside the enum element, with the symbol as its
        // description.
        for (String symbol : schema.getEnumSymbols())
        {
            ElemNode condElem = structWriter.startElement(symbol);
            condElem.setDescription(symbol);
            condElem.setElemType(ElemNode.ELEM_VALUE);
            structWriter.endElement(symbol);
        }

        structWriter.endElement(node.getName());

        return node;
    }

    private ElemNode translatePrimitive(String name, Schema schema,
        StructWriter structWriter)
    {
        ElemNode node = startNewNode(name, schema, structWriter);
        node.setGroupType(0);
        node.setOccurMinTimes(1);
        node.setOccurMaxTimes(1);

        switch (schema.getType())
        {
            case FIXED:
                if (isDecimal(schema))
                {
                    LogicalTypes.Decimal dec = getDecimalProps(schema);

                    // Decimal held in the fixed number of bytes
                    node.setDataType(Types.DECIMAL);
                    node.setDecimalPositions(dec.getScale());
                    node.setMinSize(dec.getPrecision());
                    node.setMaxSize(schema.getFixedSize());
                    node.setDataFormat(ElemNode.DF_DEC_AVRO_FIXED);
                }
                else
                {
                    // One byte element occurring the fixed number of times
                    node.setDataType(Types.SINT8);
                    // For example, a non-decimal fixed of size 16 becomes one SINT8 element
                    // occurring exactly 16 times.
                    node.setOccurMinTimes(schema.getFixedSize());
                    node.setOccurMaxTimes(schema.getFixedSize());
                }
                break;

            case BYTES:
                if (isDecimal(schema))
                {
                    LogicalTypes.Decimal dec = getDecimalProps(schema);
                    node.setDataType(Types.DECIMAL);
                    node.setDecimalPositions(dec.getScale());
                    node.setMinSize(dec.getPrecision());
                    // Bytes carry no length of their own, so the precision is used for both min
                    // and max size.
                    node.setMaxSize(dec.getPrecision());
                    node.setDataFormat(ElemNode.DF_DEC_AVRO_BYTES);
                }
                else
                {
                    node.setDataType(Types.BINARY);
                    node.setMinSize(0);
                    node.setMaxSize(-1);
                }
                break;

            case INT:
                node.setDataType(Types.SINT32);
                break;

            case LONG:
                node.setDataType(Types.SINT64);
                break;

            case FLOAT:
                node.setDataType(Types.FLOAT);
                break;

            case DOUBLE:
                node.setDataType(Types.DOUBLE);
                break;

            case BOOLEAN:
                node.setDataType(Types.BOOLEAN);
                break;

            default:
                // This is string
                node.setDataType(Types.STRING);
                break;
        }// switch

        // Set the type to override the above based on some known java classes
        String javaClass = schema.getProp("java-class");
        // The java-class property runs after the base mapping so it can override it; for example,
        // an int marked java.lang.Short becomes SINT16.
        if (StringUtils.isNotBlank(javaClass))
            setTypeDependingOnJavaClass(node, schema, javaClass);

        structWriter.endElement(node.getName());

        return node;
    }

    private void saveNamedTypeSchemaAttributes(ElemNode node, Schema schema)
    {
        // Save off the name only when it differs
        if (!AvroUtils.toTypeName(node).equals(schema.getName()))
            node.setAvroName(schema.getName());
        else
            node.setAvroName(null);

        // Save for all time
        node.setAvroNamespace(schema.getNamespace());
    }

    private void setTypeDependingOnJavaClass(ElemNode node, Schema schema,
        String javaClass)
    {
        // Character and BigDecimal map to STRING and Date to DATE_TIME. Any other class keeps the
        // type from the base mapping, but its name is still stored.
        if ("java.lang.Character".equals(javaClass))
            node.setDataType(Types.STRING);
        else if ("java.util.Date".equals(javaClass))
            node.setDataType(Types.DATE_TIME);
        else if ("java.math.BigDecimal".equals(javaClass))
            node.setDataType(Types.STRING);
        else if ("java.lang.Short".equals(javaClass))
            node.setDataType(Types.SINT16);
        else if ("java.lang.Byte".equals(javaClass))
            node.setDataType(Types.SINT8);

        node.setAvroJavaClass(javaClass);
    }

    private boolean isDecimal(Schema schema)
    {
        if (schema.getLogicalType() != null &&
            schema.getLogicalType() instanceof LogicalTypes.Decimal)
            return true;

        return false;
    }

    private LogicalTypes.Decimal getDecimalProps(Schema schema)
    {
        // This cast holds only after isDecimal returned true, and both callers check that first.
        return (LogicalTypes.Decimal) schema.getLogicalType();
    }

    /**
     * Start a new node with the common properties set.
     */
    private ElemNode startNewNode(String name, Schema schema,
        StructWriter avroStructWriter)
    {
        ElemNode node = avroStructWriter.startElement(name);
        // getDoc returns null when the schema has no doc, so the description may be null.
        node.setDescription(schema.getDoc());

        return node;
    }

    /**
     * Create an AVRO representation for this node
     */
    protected AvroRepNode createRepNode(StructNode structNode,
        String avroNamespace)
    {
        // The added representation is cast to AvroRepNode, becomes the default, and gets the
        // record namespace. The second representation added below gets no settings here.
        AvroRepNode rep = (AvroRepNode) structNode.addRep(
            179, null);

        rep.setAvroNamespace(avroNamespace);

        // Make this the default representation
        structNode.setDefaultRep(rep);

        // Add a further representation
        structNode.addRep(172, null);

        return rep;
    }// createRepNode

    protected StructNode createStructNode(String nodeName)
    {
        // The new struct is placed in the parent directory under the record name, and the node
        // type manager builds the action that creates it.
        TreeAction localAction = _runtime.getNodeTypeManager()
            .getType(NodeTypeNumbers.STRUCT).createMainNodeAction(
                _parentDir.getProject(),
                _parentDir.getProjectRelativePath()
                    .append(nodeName),
                null, nodeName, null);

        // The action is added to the composite before it runs, so the caller's created-node action
        // also covers this node.
        _createdNodeAction.add(localAction);
        localAction.doAction(false);

        StructNode structNode = (StructNode) localAction.getNewNode();

        return structNode;
    }// createStructNode

}
