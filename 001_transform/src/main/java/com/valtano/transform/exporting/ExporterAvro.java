package com.valtano.transform.exporting;

import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.rep.avro.AvroNamingContext;
import com.valtano.transform.rep.avro.AvroRepNode;
import com.valtano.transform.rep.avro.AvroUtils;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import org.apache.avro.Schema;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;
import org.eclipse.osgi.util.NLS;

/**
 * Class to create a schema description of a node and all it's children.
 * 
 */
public class ExporterAvro
{
    /**
     * Shared mapper used only as a factory for JSON nodes; no reading or writing goes through it.
     */
    private final static ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Replaced on every exportRecord call, so getNamingContext reports the names from the most
     * recent export only.
     */
    private AvroNamingContext _namingContext;

    /**
     * When true, every non-root node that is not a choose node is made nullable, even if the node
     * itself is not optional.
     */
    private boolean _alwaysOptional;

    public ExporterAvro()
    {

    }

    /**
     * Returns the schema for the entire structure. If the structure has a rep,
     * the schema derives the names based on the rep.
     * 
     * @param structNode
     * 
     */
    public String exportStructure(StructNode structNode)
    {
        // If there is a rep, use the document structure in that
        RuntimeElemNode tdmNode = null;
        String namespace = null;
        // With an Avro rep, the record node and namespace come from the rep. Without one, the row
        // element is used, then the root element as a last resort.
        AvroRepNode repNode =
            (AvroRepNode)structNode.getRepByType(179);
        if (repNode == null)
        {
            if (structNode.getRowElem() != null)
            {
                tdmNode = structNode.getRowElem();
            }
        }
        else
        {
            tdmNode = repNode.calcRecord(structNode.getRootElem());
            namespace = repNode.getAvroNamespace();
        }

        if (tdmNode == null)
        {
            tdmNode = structNode.getRootElem();
        }

        return exportRecord(tdmNode, namespace);
    }

    /**
     * Returns the schema for a single element node regardless of whether this
     * structure has a rep.
     * 
     * @param tdmNode
     * 
     */
    public String exportRecord(RuntimeElemNode tdmNode, String namespace)
    {
        try
        {
            // Start and end must use the same class. Both pick it by the same instanceof test, and
            // the finally block runs endValidation even when the export throws.
            startValidation(tdmNode);

            // A fresh context per export keeps names from earlier exports out. Inherited-type
            // lookups in buildAvroRecordType only see names derived during this run.
            _namingContext =
                new AvroNamingContext(namespace, true);
            AvroNamingContext.AvroNames names = _namingContext.deriveAvroNames(tdmNode);
            JsonNode avroSchema = buildRecordAvroType(tdmNode, names);
            return avroSchema.toString();
        }
        finally
        {
            endValidation(tdmNode);
        }
    }

    private void startValidation(RuntimeElemNode tdmNode)
    {
        if (tdmNode instanceof MapElemNode)
            MapElemNode.startCondValidateAllow();
        else
            ElemNode.startCondValidateAllow();
    }

    private void endValidation(RuntimeElemNode tdmNode)
    {
        if (tdmNode instanceof MapElemNode)
            MapElemNode.endCondValidateAllow();
        else
            ElemNode.endCondValidateAllow();
    }

    private JsonNode buildRecordAvroType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names)
    {
        JsonNode avroType = null;
        // Unlike buildAvroType, the result is never wrapped as an array or made optional.
        switch (tdmNode.getGroupType())
        {
            case 0: // simple
                avroType = buildAvroSimpleType(tdmNode, names);
                break;

            case 1: // record
                avroType = buildAvroRecordType(tdmNode, names, false);
                break;

            case 2: // union
                avroType = buildAvroUnionType(tdmNode, names);
                break;

            case 3: // record with all fields optional
                avroType = buildAvroRecordType(tdmNode, names, true);
                break;

            default:
        }

        return avroType;
    }

    protected JsonNode buildAvroRecordType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names, boolean makeAllFieldsOptional)
    {
        // If we inherit from something else, just return the name of that
        if (tdmNode.hasInheritsFrom() && !tdmNode.isRoot())
        {
            // The inherited type is emitted as a bare name reference only if its names were
            // already derived earlier in this run. Otherwise a full record is built in place.
            String key =
                AvroNamingContext.getKey(tdmNode.getInheritsFrom().getRootElem());
            AvroNamingContext.AvroNames inheritednames =
                _namingContext.getAvroNamesByElemPath().get(key);
            if (inheritednames != null)
            {
                return new TextNode(inheritednames.getFullTypeName());
            }
        }

        if (AvroUtils.isEnum(tdmNode))
        {
            return buildAvroEnumType(tdmNode, names);
        }

        ObjectNode avroRecordSchema =
            createAvroNode(names.typeName, "record", tdmNode.getDescription());
        if (StringUtils.isNotBlank(names.namespace))
            avroRecordSchema.put("namespace", names.namespace);

        // Add fields array of children
        ArrayNode fields = JSON_MAPPER.createArrayNode();
        addChildrenToParentFields(tdmNode, fields, makeAllFieldsOptional);
        avroRecordSchema.put("fields", fields);

        return avroRecordSchema;
    }

    private void addChildrenToParentFields(RuntimeElemNode tdmParentNode,
        ArrayNode fields, boolean makeAllFieldsOptional)
    {
        // Value and attribute children are dropped. Invisible non-union children are flattened, so
        // their own children become fields of this record, recursively.
        for (int i = 0; i < tdmParentNode.getChildCount(); i++)
        {
            RuntimeElemNode tdmChildNode =
                (RuntimeElemNode)tdmParentNode.getChildAt(i);

            // Value and attribute nodes are skipped
            if (ElemNode.isValue(tdmChildNode)
                || ElemNode.isAttributes(tdmChildNode))
                continue;

            // Unions and visible children become fields; the children of
            // other invisible nodes are pushed up to the parent.
            if (tdmChildNode.getGroupType() == 2
                || tdmChildNode.isVisible())
            {
                // The child becomes a field in the parent
                addChildToParentFields(tdmChildNode, fields,
                    makeAllFieldsOptional);
            }
            else
            {
                // Re-resolve the children of the tdmChildNode
                addChildrenToParentFields(tdmChildNode, fields,
                    makeAllFieldsOptional);
            }
        }
    }

    private void addChildToParentFields(RuntimeElemNode tdmChildNode,
        ArrayNode fields, boolean makeAllFieldsOptional)
    {
        AvroNamingContext.AvroNames names =
            _namingContext.deriveAvroNames(tdmChildNode);
        JsonNode fieldType = buildAvroType(tdmChildNode, names);
        // Already-nullable types are not wrapped again, because a second "null" member would be a
        // duplicate type in the union.
        if (makeAllFieldsOptional && !isAvroOptional(fieldType))
        {
            fieldType = wrapOptionalType(fieldType);
        }
        ObjectNode avroField =
            createAvroNode(names.uniqueFieldName, fieldType, null);
        fields.add(avroField);
    }

    protected ObjectNode buildAvroEnumType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names)
    {
        ObjectNode avroEnumType =
            createAvroNode(names.typeName, "enum", tdmNode.getDescription());
        if (StringUtils.isNotBlank(names.namespace))
            avroEnumType.put("namespace", names.namespace);

        ArrayNode symbols = JSON_MAPPER.createArrayNode();
        for (int i = 0; i < tdmNode.getChildCount(); i++)
        {
            RuntimeElemNode tdmChildNode =
                (RuntimeElemNode)tdmNode.getChildAt(i);

            if ((tdmChildNode.getName() != null)
                && (tdmChildNode.getElemType() == ElemNode.ELEM_VALUE))
            {
                // Make sure the name is valid
                String symbol = AvroUtils.toSymbolName(tdmChildNode.getName());
                // TextNode equality compares the text, so two child names that convert to the same
                // symbol yield one symbol.
                if (!contains(symbols, new TextNode(symbol)))
                {
                    // Converted names can collide, so don't add them more
                    // than once
                    symbols.add(symbol);
                }
            }
        }

        // If there is an explicit set of code values, we set them as the full
        // set of values if the node has no children
        if ((tdmNode instanceof MapElemNode) && tdmNode.getChildCount() == 0)
        {
            // Code values are added without the duplicate check used for child symbols.
            for (Object codeValue : tdmNode.getCodeValues())
            {
                symbols.add(AvroUtils.toSymbolName((String)codeValue));
            }
        }
        avroEnumType.put("symbols", symbols);

        return avroEnumType;
    }

    /**
     * Build the Avro Java description packaged in an object, based on the
     * already calculated names.
     * 
     * @param tdmNode
     * 
     */
    public JsonNode buildAvroType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names)
    {
        JsonNode avroType = null;
        switch (tdmNode.getGroupType())
        {
            case 0: // simple
                avroType = buildAvroSimpleType(tdmNode, names);
                break;

            case 1: // record
                avroType = buildAvroRecordType(tdmNode, names, false);
                break;

            case 2: // union
                avroType = buildAvroUnionType(tdmNode, names);
                break;

            case 3: // record with all fields optional
                avroType = buildAvroRecordType(tdmNode, names, true);
                break;

            default:
        }

        // Wrap as array and/or optional as the node requires
        avroType = makeAvroArrayIfNeeded(tdmNode, avroType);
        avroType = makeAvroOptionalIfNeeded(tdmNode, avroType);

        return avroType;
    }

    /**
     * If the node can repeat, make into an avro repeated element
     * 
     * @param tdmNode
     * @param avroType
     */
    private JsonNode makeAvroArrayIfNeeded(RuntimeElemNode tdmNode,
        JsonNode avroType)
    {
        // An already-array type is returned as is, so it is never nested inside a second array.
        if (isAvroArray(avroType))
            return avroType;

        if (!tdmNode.canIterNotRoot())
            return avroType;

        avroType = wrapArrayType(avroType);
        return avroType;
    }

    /**
     * If the node is optional (or all nodes are to be optional), wrap it as an
     * optional type. Root and choose nodes are left as they are.
     * 
     * @param tdmNode
     * @param avroType
     */
    private JsonNode makeAvroOptionalIfNeeded(RuntimeElemNode tdmNode,
        JsonNode avroType)
    {
        // A type that already contains "null" is left unchanged, so "null" appears only once.
        if (isAvroOptional(avroType))
            return avroType;

        if (tdmNode.isRoot())
            return avroType;

        // In case we are already a union or additional nullability is not needed
        if (tdmNode.canChoose())
            return avroType;

        if (!tdmNode.isOptional() && !_alwaysOptional)
            return avroType;

        // This type is optional
        return wrapOptionalType(avroType);
    }

    protected JsonNode buildAvroUnionType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names)
    {
        ArrayNode alternatives = JSON_MAPPER.createArrayNode();
        for (int i = 0; i < tdmNode.getChildCount(); i++)
        {
            RuntimeElemNode tdmChildNode =
                (RuntimeElemNode)tdmNode.getChildAt(i);
            AvroNamingContext.AvroNames altNames =
                _namingContext.deriveAvroNames(tdmChildNode);
            JsonNode altType = buildAvroType(tdmChildNode, altNames);
            // A union can't hold a union, so an alternative made optional goes in without its
            // "null"
            if (isAvroOptional(altType))
                altType = altType.get(0);

            // Check for "type already in set" - this is an Avro requirement for
            // unions
            if (containsSchemaType(alternatives, altType))
            {
                // Can't do a union of these types, it would cause a
                // schema validation error
                throw new ExporterAvroException(NLS.bind(
                    Messages.ExporterAvro_DuplicateAvroTypeInUnion,
                    tdmChildNode.getName(), tdmNode.getName()));
            }
            alternatives.add(altType);
        }

        // With two or more members the array is the union. A single member is returned on its own
        // rather than as a one-element union.
        if (alternatives.size() > 1)
        {
            return alternatives;
        }

        if (alternatives.size() == 0)
        {
            // An empty union is not valid Avro, fall back to null
            return new TextNode("null");
        }

        // Well if there is only 1 alternative use it directly
        return alternatives.get(0);
    }

    protected boolean containsSchemaType(ArrayNode arrayNode, JsonNode jsonNode)
    {
        // Each member's key comes from getSchemaType, which throws IllegalArgumentException for
        // object types other than record, enum, fixed or array.
        String nodeType = getSchemaType(jsonNode);

        for (int i = 0; i < arrayNode.size(); i++)
        {
            if (getSchemaType(arrayNode.get(i)).equals(nodeType))
                return true;
        }
        return false;
    }

    private String getSchemaType(JsonNode jsonNode)
    {
        if (jsonNode instanceof TextNode)
        {
            // Primitive types are identified by their text
            return jsonNode.getTextValue();
        }

        // Object nodes are expected to carry a textual "type" field, as all nodes built by this
        // class do.
        String avroType = jsonNode.get("type").getTextValue();
        if ("record".equals(avroType) || "enum".equals(avroType)
            || "fixed".equals(avroType))
        {
            return getNamespacedName(jsonNode);
        }
        if ("array".equals(avroType))
        {
            // All arrays are treated as the same type
            return "array";
        }
        throw new IllegalArgumentException("Unrecognized schema type "
            + jsonNode.toString());
    }

    private String getNamespacedName(JsonNode jsonNode)
    {
        String name = jsonNode.get("name").getTextValue();
        if (jsonNode.get("namespace") == null)
            return name;

        String namespace = jsonNode.get("namespace").getTextValue();
        if (StringUtils.isBlank(namespace))
            return name;

        // Example: namespace "a.b" and name "C" give "a.b.C". With a blank or absent namespace the
        // name alone is used.
        return namespace + "." + name;
    }

    protected boolean contains(ArrayNode arrayNode, JsonNode jsonNode)
    {
        for (int i = 0; i < arrayNode.size(); i++)
        {
            if (arrayNode.get(i).equals(jsonNode))
                return true;
        }
        return false;
    }

    protected JsonNode buildAvroSimpleType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names)
    {
        Schema.Type avroType = AvroUtils.toAvroType(tdmNode);
        switch (avroType)
        {
            case ENUM:
                return buildAvroEnumType(tdmNode, names);

            case FIXED:
                return buildAvroFixedType(tdmNode, names);

            default:
                break;
        }

        return buildAvroSimpleType(tdmNode, names, avroType);
    }

    protected JsonNode buildAvroFixedType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names)
    {
        ObjectNode avroFixedType =
            createAvroNode(names.typeName, "fixed", tdmNode.getDescription());
        if (StringUtils.isNotBlank(names.namespace))
            avroFixedType.put("namespace", names.namespace);
        // The element's maximum size becomes the fixed byte length.
        avroFixedType.put("size", tdmNode.getMaxSize());

        return avroFixedType;
    }

    protected JsonNode buildAvroSimpleType(RuntimeElemNode tdmNode,
        AvroNamingContext.AvroNames names, Schema.Type avroType)
    {
        // A Java class name forces a string type whatever avroType is. The result looks like
        // {"type":"string","java-class":...,"avro.java.string":"String"}.
        if (StringUtils.isNotBlank(names.javaClass))
        {
            ObjectNode avroTypeNode =
                createAvroTypeNode(Schema.Type.STRING.getName());
            // We use an extension so that the java class can override string
            // types
            avroTypeNode.put("java-class", names.javaClass);
            // Asks the Avro Java generator to use java.lang.String for this field.
            avroTypeNode.put("avro.java.string", String.class.getSimpleName());
            return avroTypeNode;
        }
        return new TextNode(avroType.getName());
    }

    protected JsonNode getAvroDecimalType(ElemNode tdmNode)
    {
        return new TextNode(Schema.Type.STRING.getName());
    }

    /**
     * Given a simple type, wrap it in avro as an optional type avroType This
     * will be a JSON ArrayNode containing 2 elements: the type and the string
     * "null". If there are already multiple types, add "null" as a possible
     * value.
     * 
     * @param optionalType
     *            an existing array node or a node for a simple type
     */
    protected ArrayNode wrapOptionalType(JsonNode optionalType)
    {
        ArrayNode compositeType = null;
        // An existing array is modified in place and returned, so the caller's node gains the
        // "null" member.
        if (optionalType instanceof ArrayNode)
        {
            compositeType = (ArrayNode)optionalType;
        }
        else
        {
            compositeType = JSON_MAPPER.createArrayNode();
            compositeType.add(optionalType);
        }
        compositeType.add(Schema.Type.NULL.getName());

        return compositeType;
    }

    /**
     * Return whether we already have the given avroType as being wrapped in an
     * optional record already.
     * 
     * @param avroType
     */
    protected boolean isAvroOptional(JsonNode avroType)
    {
        if (avroType == null)
            return false;

        if (!(avroType instanceof ArrayNode))
            return false;

        ArrayNode types = (ArrayNode)avroType;
        // Only a top-level "null" member counts. A nullable type nested deeper, or a plain "null"
        // text node, is not seen as optional.
        JsonNode nullNode = new TextNode(Schema.Type.NULL.getName());
        for (int i = 0; i < types.size(); i++)
        {
            if (types.get(i).equals(nullNode))
                return true;
        }
        return false;
    }

    /**
     * Build an array of the given itemType.
     * 
     * @param itemType
     */
    protected ObjectNode wrapArrayType(JsonNode itemType)
    {
        ObjectNode arrayTypeType = JSON_MAPPER.createObjectNode();
        arrayTypeType.put("type", Schema.Type.ARRAY.getName());
        arrayTypeType.put("items", itemType);
        return arrayTypeType;
    }

    protected boolean isAvroArray(JsonNode avroType)
    {
        if (avroType == null)
            return false;

        if (!(avroType instanceof ObjectNode))
            return false;

        ObjectNode arrayType = (ObjectNode)avroType;
        // Matches only object nodes whose "type" is the text "array". Arrays placed inside a union
        // array are not recognized.
        return new TextNode(Schema.Type.ARRAY.getName()).equals(arrayType.get("type"));
    }

    public AvroNamingContext getNamingContext()
    {
        return _namingContext;
    }

    private ObjectNode createAvroNode(String name, JsonNode type, String doc)
    {
        ObjectNode avroNode = createAvroNode(name, doc);
        avroNode.put("type", type);
        return avroNode;
    }

    private ObjectNode createAvroNode(String name, String type, String doc)
    {
        ObjectNode avroNode = createAvroNode(name, doc);
        avroNode.put("type", type);
        return avroNode;
    }

    /**
     * A blank name or doc is left out entirely rather than written as an empty string.
     */
    private ObjectNode createAvroNode(String name, String doc)
    {
        ObjectNode avroNode = JSON_MAPPER.createObjectNode();
        if (StringUtils.isNotBlank(name))
            avroNode.put("name", name);

        if (StringUtils.isNotBlank(doc))
            avroNode.put("doc", doc);

        return avroNode;
    }

    private ObjectNode createAvroTypeNode(String type)
    {
        return createAvroNode(null, type, null);
    }

    public boolean isAlwaysOptional()
    {
        return _alwaysOptional;
    }

    public void setAlwaysOptional(boolean alwaysOptional)
    {
        this._alwaysOptional = alwaysOptional;
    }

}
