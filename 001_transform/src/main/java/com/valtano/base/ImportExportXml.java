/*
 * Turns ImportExportObject trees into a tree of XElem elements and writes that tree as indented
 * XML, and parses XML back into XElem elements from which objects are rebuilt. On export,
 * exportObject with an empty stack starts the outermost element, and writeObject pushes a Frame
 * and calls doExport, whose calls back into exportProp* and export* write into the element of the
 * top frame. On import, setInput (or setRootElem) must come first; importInto pushes a Frame and
 * runs doImportProperties then doImportObjects, whose import* calls read attributes of the top
 * frame or step through its children with next. Once the outermost importInto returns, doImportEnd
 * runs for every object read, in the order they finished. The stack, the root, the depth counter,
 * the finished-frame list and the copy and upper-case flags are shared by all calls on one
 * context.
 */
package com.valtano.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML form of {@link ImportExportContext}; it is the form in which main objects are stored
 * in their files.
 * <p>
 * Every object is one element. Its versions and properties are the attributes of the element
 * (versions as <code>_v&lt;typeNumber&gt;</code>), its contained values the child elements, in
 * the order they were written. Bookkeeping attributes start with an underscore:
 * <code>_type</code> (node type number), <code>_class</code> (Java class, written when there
 * is no node type or the node type asks for it), <code>_ref</code> (path of a main object held
 * in another file) and <code>_kind</code> (list, map, array, null, or the kind of a boxed
 * value). A string is an element holding the text; null values are not written.
 * <p>
 * What is exported is what is imported: {@link #exportMainNode(ImportExportObject, OutputStream)}
 * followed by {@link #importMainNode(InputStream, ImportExportObject)} gives the same object,
 * and exporting an object twice gives the same text.
 */
public class ImportExportXml implements ImportExportContext
{
    /** Root element of a stored main object. */
    public static final String MAIN_NODE_ELEM = "mainNode";

    /**
     * Attribute names that begin with an underscore are bookkeeping and are left out by emit;
     * ATTR_VERSION is a prefix to which the type number is appended, so type 12 is stored as
     * "_v12".
     */
    public static final String ATTR_TYPE    = "_type";
    public static final String ATTR_CLASS   = "_class";
    public static final String ATTR_REF     = "_ref";
    public static final String ATTR_KIND    = "_kind";
    public static final String ATTR_VERSION = "_v";
    /**
     * Element name of list and array entries, and also the name makeName gives to a null or empty
     * name.
     */
    public static final String ITEM         = "item";
    /**
     * A map entry is stored as an "entry" element whose "key" attribute holds the key and whose
     * text holds the value.
     */
    public static final String ENTRY        = "entry";
    public static final String ENTRY_KEY    = "key";

    /**
     * Values of the _kind attribute; readValue dispatches on them and fails on any other value. An
     * array is marked as such but is read back as a List, the same as a list.
     */
    protected static final String KIND_LIST    = "list";
    protected static final String KIND_MAP     = "map";
    protected static final String KIND_ARRAY   = "array";
    protected static final String KIND_NULL    = "null";
    protected static final String KIND_INT     = "int";
    protected static final String KIND_LONG    = "long";
    protected static final String KIND_BOOLEAN = "boolean";
    protected static final String KIND_DOUBLE  = "double";

    /** One element of the stored form. */
    public static class XElem
    {
        /**
         * Can be renamed by writeObject after the object's content is written, when upper-case
         * names are asked for.
         */
        public String                    _name;
        /**
         * Insertion order is kept, so attributes are written in the order they were exported and
         * the same object gives the same text each time.
         */
        public LinkedHashMap<String, String> _attrs = new LinkedHashMap<String, String>();
        /**
         * Order of the values as written; next walks this list in that order when importing.
         */
        public List<XElem>               _children  = new ArrayList<XElem>();
        /**
         * Text of a leaf element; parse keeps text only for elements without children, and write
         * ignores it when there are children.
         */
        public String                    _text;

        public XElem(String name)
        {
            _name = name;
        }

        public String getAttr(String name)
        {
            return _attrs.get(name);
        }

        public void add(XElem child)
        {
            _children.add(child);
        }

        public String toString()
        {
            // Short one-line form, used in exception messages such as the one in
            // createStoredObject.
            return "<" + _name + " " + _attrs + (_text != null ? ">" + _text : ">");
        }
    }

    /** Where the import or export stands in one object. */
    protected static class Frame
    {
        /**
         * The element being written or read for the object of this frame.
         */
        XElem  _elem;
        /**
         * Index into the element's children from which next starts its search; it only moves
         * forward, and importInto sets it back to 0 before the end step.
         */
        int    _cursor;
        /**
         * The object whose element this is; importInto casts it back to ImportExportObject for the
         * end step.
         */
        Object _object;

        Frame(XElem elem, Object object)
        {
            _elem = elem;
            _object = object;
        }
    }

    /**
     * Used by resolveRef to find main nodes and by createObject to look up node types; without it
     * references resolve to null and type-only elements cannot be made.
     */
    protected AppRuntime        _runtime;
    /**
     * Project against which reference paths are made relative on export and resolved on import.
     */
    protected IProject          _project;
    /**
     * Only reported through isPrintable; write indents its output either way.
     */
    protected boolean           _printable;
    /**
     * Read in writeObject after each object's doExport; it is not reset there, so once set it
     * stays on for every object finished afterwards.
     */
    protected boolean           _exportAsCopy;
    protected boolean           _makeFirstCharUppercase;
    /**
     * When set, the outermost export is also written here as text; without it the export only
     * builds the element tree in _root.
     */
    protected Writer            _writer;

    /**
     * The top frame is the object being exported or imported; an empty stack means the next value
     * is the outermost one.
     */
    protected Deque<Frame>      _stack          = new ArrayDeque<Frame>();
    protected XElem             _root;
    /**
     * Number of importInto calls under way; the end steps run when it falls back to 0.
     */
    protected int               _objectImportDepth;
    /**
     * Frames of objects whose properties and contained objects are read, in the order they
     * finished.
     */
    protected List<Frame>       _importedObjects = new ArrayList<Frame>();
    /**
     * Keyed by identity, so owners whose equals methods would match each other still get maps of
     * their own.
     */
    protected Map<Object, Map>  _tempStorage    = new IdentityHashMap<Object, Map>();
    /**
     * Made on first use by getState; resolveRef adds its warnings to its status.
     */
    protected State             _state;

    public ImportExportXml(AppRuntime runtime, IProject project)
    {
        // The text form from this constructor is not marked printable.
        this(runtime, project, false);
    }

    public ImportExportXml(AppRuntime runtime, IProject project, boolean printable)
    {
        _runtime = runtime;
        _project = project;
        _printable = printable;
    }

    // ================================================================== whole objects

    /** Writes a main object in its stored form. */
    public void exportMainNode(ImportExportObject node, OutputStream os) throws IOException
    {
        // UTF-8 matches the encoding named in the declaration that write puts first.
        Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
        setWriter(w);
        // The stack must be empty here, so that exportObject treats the node as outermost and
        // writes the document to the writer.
        exportObject(node, MAIN_NODE_ELEM);
        // The writer is flushed so its buffered characters reach the stream; the stream itself is
        // left open for the caller.
        w.flush();
    }

    /**
     * Reads a main object from its stored form. When node is given the stored content is read
     * into it, otherwise the object is made from the class or type stored.
     */
    public ImportExportObject importMainNode(InputStream is, ImportExportObject node)
        throws IOException
    {
        InputSource source = new InputSource(is);
        setInput(source);
        // Without a node, importObject reads the outermost element and makes the object from its
        // _class or _type; the name given is not used there.
        if (node == null)
        {
            return (ImportExportObject)importObject(MAIN_NODE_ELEM);
        }
        // A given node is filled from the root element whatever class or type the element records.
        importInto(_root, node);
        return node;
    }

    /** The object in its exported form, as a string. */
    public static String exportToXmlString(AppRuntime runtime, ImportExportObject obj,
        String name, boolean printable) throws IOException
    {
        // A fresh context has an empty stack, so the object is written as the outermost value, and
        // its own project is used to make reference paths relative.
        ImportExportXml context = new ImportExportXml(runtime, obj.getProjectNode(), printable);
        StringWriter sw = new StringWriter();
        context.setWriter(sw);
        // The writer receives the whole document, declaration included.
        context.exportObject(obj, name);
        return sw.toString();
    }

    /** Reads the stored form from the source; importObject then reads its outermost object. */
    public void setInput(InputSource source) throws IOException
    {
        // Replaces any earlier root; clearing the stack makes the next importObject read this root
        // as the outermost value.
        _root = parse(source);
        _stack.clear();
    }

    /**
     * True if the input read by setInput is a stored object (an element with its class or node
     * type); false for files of other forms, such as objects stored as their raw text.
     */
    public boolean isStoredObject()
    {
        // A root holding only text or a _kind gives false, as does no root at all.
        return _root != null
            && (_root.getAttr(ATTR_CLASS) != null || _root.getAttr(ATTR_TYPE) != null);
    }

    /**
     * Makes the outermost object of the input read by setInput, without reading its content, so
     * that the caller can set it up (its file, say) before {@link #importStoredObject}.
     */
    public ImportExportObject createStoredObject() throws IOException
    {
        if (!isStoredObject())
        {
            throw new IOException("Not a stored object: " + _root);
        }
        // Only the object is made here; its content is read later by importStoredObject from the
        // same root.
        return createObject(_root);
    }

    /** Reads the content of the outermost object of the input into the object. */
    public void importStoredObject(ImportExportObject obj) throws IOException
    {
        // Requires setInput or setRootElem first; runs the full import, end steps included, on the
        // outermost element.
        importInto(_root, obj);
    }

    /** The outermost element of the last export or of the input. */
    public XElem getRootElem()
    {
        // After an export this is the element written, even when no writer was set, so a tree
        // built in memory can be handed to setRootElem of another context.
        return _root;
    }

    public void setRootElem(XElem root)
    {
        _root = root;
        _stack.clear();
    }

    // ================================================================== export

    protected XElem current() throws IOException
    {
        // An empty deque gives null here, which turns into an IOException instead of a
        // NullPointerException.
        Frame f = _stack.peek();
        if (f == null)
        {
            throw new IOException("Nothing is being exported: a property needs an object");
        }
        return f._elem;
    }

    public void exportVersion(int typeNumber, int version) throws IOException
    {
        // Versions are kept per type number, so an object whose types each write a version keeps
        // them all; exportVersion(7, 3) stores _v7="3", and a second call for type 7 overwrites
        // it.
        current()._attrs.put(ATTR_VERSION + typeNumber, Integer.toString(version));
    }

    public void exportPropString(String value, String name) throws IOException
    {
        // A null string writes nothing, and importPropString then reads null back for that name.
        if (value == null)
        {
            return;
        }
        // Properties become attributes of the current element, so writing the same name twice
        // keeps only the last value.
        current()._attrs.put(makeName(name), checkChars(value));
    }

    public void exportPropInt(int value, String name) throws IOException
    {
        // A stored 0 and a missing attribute both import as 0.
        current()._attrs.put(makeName(name), Integer.toString(value));
    }

    public void exportPropLong(long value, String name) throws IOException
    {
        current()._attrs.put(makeName(name), Long.toString(value));
    }

    public void exportPropBoolean(boolean value, String name) throws IOException
    {
        current()._attrs.put(makeName(name), Boolean.toString(value));
    }

    public void exportPropByRef(Object mainNode, String name) throws IOException
    {
        // refPath gives null for anything that is not a main node with a resource; then nothing is
        // written and the import gives null.
        String path = refPath(mainNode);
        if (path != null)
        {
            current()._attrs.put(makeName(name), path);
        }
    }

    public void exportString(String value, String name) throws IOException
    {
        // Strings, lists, arrays and maps become child elements, not attributes, so they must be
        // read back with importString, importList and so on, not with importPropString.
        exportObject(value, name);
    }

    public void exportList(List list, String name) throws IOException
    {
        exportObject(list, name);
    }

    public void exportListOfStrings(List<String> list, String name) throws IOException
    {
        exportObject(list, name);
    }

    public void exportArray(Object[] array, String name) throws IOException
    {
        exportObject(array, name);
    }

    public void exportMapOfStrings(Map<String, String> map, String name) throws IOException
    {
        exportObject(map, name);
    }

    public void exportChildren(ImportExportObject parent, String name) throws IOException
    {
        // The children go into one list element; unlike writeItems, a null child writes nothing,
        // so positions are not kept for null children.
        XElem list = new XElem(makeName(name));
        list._attrs.put(ATTR_KIND, KIND_LIST);
        current().add(list);
        int len = parent.getChildCount();
        for (int i = 0; i < len; i++)
        {
            // Each child goes through writeValue, so a child that is a main node is written as a
            // _ref and not in full.
            writeValue(list, parent.getChildAtIE(i), ITEM);
        }
    }

    public void exportObject(Object obj, String name) throws IOException
    {
        // The outermost value gets a temporary holder so that writeObject and writeValue have a
        // parent to add to; the holder's single child becomes _root.
        if (_stack.isEmpty())
        {
            // The outermost object: a document of its own
            XElem holder = new XElem("holder");
            // The outermost object is written with its content even when it is a main object
            if (obj instanceof ImportExportObject)
            {
                // writeObject is called directly instead of writeValue, so a main node at the top
                // is written with its content rather than as a reference.
                writeObject(holder, (ImportExportObject)obj, makeName(name));
            }
            else
            {
                writeValue(holder, obj, name);
            }
            // A null value, or a main node without a path, adds nothing; then _root is null and
            // nothing is written.
            _root = holder._children.isEmpty() ? null : holder._children.get(0);
            if (_writer != null && _root != null)
            {
                write(_root, _writer);
                _writer.flush();
            }
            return;
        }
        // Values inside an object are added to the element of the object being exported.
        writeValue(current(), obj, name);
    }

    /** Adds the element for the value to the parent; null adds nothing. */
    protected void writeValue(XElem parent, Object value, String name) throws IOException
    {
        if (value == null)
        {
            return;
        }
        // Main nodes are tested before other ImportExportObjects so that they are written as
        // references to their files.
        String elemName = makeName(name);
        if (value instanceof BaseMainNode)
        {
            String path = refPath(value);
            // A main node without a resource has no path and is left out, so it reads back as
            // null.
            if (path != null)
            {
                XElem e = new XElem(elemName);
                e._attrs.put(ATTR_REF, path);
                parent.add(e);
            }
            return;
        }
        if (value instanceof ImportExportObject)
        {
            writeObject(parent, (ImportExportObject)value, elemName);
            return;
        }

        // Every other value gets an element of its own, whose content depends on its type.
        XElem e = new XElem(elemName);
        parent.add(e);
        if (value instanceof String)
        {
            e._text = checkChars((String)value);
        }
        else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            e._attrs.put(ATTR_KIND, KIND_INT);
            e._text = value.toString();
        }
        else if (value instanceof Long)
        {
            e._attrs.put(ATTR_KIND, KIND_LONG);
            e._text = value.toString();
        }
        else if (value instanceof Boolean)
        {
            e._attrs.put(ATTR_KIND, KIND_BOOLEAN);
            e._text = value.toString();
        }
        else if (value instanceof Double || value instanceof Float)
        {
            e._attrs.put(ATTR_KIND, KIND_DOUBLE);
            e._text = value.toString();
        }
        else if (value instanceof List)
        {
            e._attrs.put(ATTR_KIND, KIND_LIST);
            // List entries keep their positions, nulls included.
            writeItems(e, ((List)value).iterator());
        }
        else if (value instanceof Object[])
        {
            e._attrs.put(ATTR_KIND, KIND_ARRAY);
            // Written like a list; importArray turns the list read back into an array.
            writeItems(e, java.util.Arrays.asList((Object[])value).iterator());
        }
        else if (value instanceof Map)
        {
            e._attrs.put(ATTR_KIND, KIND_MAP);
            // Keys pass through String.valueOf and values through toString, so any map reads back
            // as a Map of strings; a null key is stored as the text "null".
            for (Iterator it = ((Map)value).entrySet().iterator(); it.hasNext();)
            {
                Map.Entry me = (Map.Entry)it.next();
                XElem entry = new XElem(ENTRY);
                entry._attrs.put(ENTRY_KEY, checkChars(String.valueOf(me.getKey())));
                if (me.getValue() == null)
                {
                    // A null value is marked so that it reads back as null and not as an empty
                    // string.
                    entry._attrs.put(ATTR_KIND, KIND_NULL);
                }
                else
                {
                    entry._text = checkChars(me.getValue().toString());
                }
                e.add(entry);
            }
        }
        else
        {
            // Values of any other type cannot be stored.
            throw new IOException("Cannot export a value of " + value.getClass().getName()
                + " as " + name);
        }
    }

    /** List and array entries keep their positions, so a null entry is written as such. */
    protected void writeItems(XElem list, Iterator it) throws IOException
    {
        while (it.hasNext())
        {
            Object item = it.next();
            // A null item gets an element of kind null, so [a, null, b] is written as three items
            // and reads back as a list of three with null in the middle.
            if (item == null)
            {
                XElem e = new XElem(ITEM);
                e._attrs.put(ATTR_KIND, KIND_NULL);
                list.add(e);
            }
            else
            {
                writeValue(list, item, ITEM);
            }
        }
    }

    protected void writeObject(XElem parent, ImportExportObject obj, String elemName)
        throws IOException
    {
        // The element is added before the content is written, so its place among the parent's
        // children follows the order of the calls.
        XElem e = new XElem(elemName);
        parent.add(e);
        BaseTypeNode type = obj.getBaseTypeNode(this);
        if (type != null)
        {
            // The type number lets createObject make the object through its node type on import.
            e._attrs.put(ATTR_TYPE, Integer.toString(type.getTypeNumber()));
        }
        if (type == null || type.isExportClassName())
        {
            e._attrs.put(ATTR_CLASS, obj.getClass().getName());
        }
        // Pushed so that the exportProp* and export* calls made by doExport write into this
        // element; the finally keeps the stack balanced if doExport throws.
        _stack.push(new Frame(e, obj));
        try
        {
            obj.doExport(this);
        }
        finally
        {
            _stack.pop();
        }
        // The object may have asked for a copy, or for upper case names, while exporting
        if (_exportAsCopy)
        {
            e._attrs.remove(ATTR_TYPE);
            e._attrs.remove(ATTR_CLASS);
        }
        if (_makeFirstCharUppercase)
        {
            // The name is upper-cased after the content, which names its own parts through
            // makeName as it goes.
            e._name = makeName(e._name);
        }
    }

    /** The stored path of a main object: relative to the project when in the same project. */
    protected String refPath(Object mainNode)
    {
        // Only main nodes have a stored path.
        if (!(mainNode instanceof BaseMainNode))
        {
            return null;
        }
        IResource res = ((BaseMainNode)mainNode).getResource();
        if (res == null)
        {
            return null;
        }
        // In the same project the path is project-relative, such as "models/a.xml"; otherwise it
        // is the full workspace path, such as "/Other/models/a.xml", whose leading slash refFile
        // uses to tell the two apart.
        if (_project != null && _project.equals(res.getProject()))
        {
            return res.getProjectRelativePath().toPortableString();
        }
        return res.getFullPath().toPortableString();
    }

    protected IFile refFile(String path)
    {
        // A null or empty path names no file.
        if (path == null || path.length() == 0)
        {
            return null;
        }
        // A relative path is resolved in this context's project; without a project it is resolved
        // from the workspace root.
        if (!path.startsWith("/") && _project != null)
        {
            return _project.getFile(new Path(path));
        }
        return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(path));
    }

    /** Names as stored: first character upper case on request, XML name characters only. */
    protected String makeName(String name)
    {
        if (name == null || name.length() == 0)
        {
            return ITEM;
        }
        if (_makeFirstCharUppercase)
        {
            // Upper-casing is done before the character check, so the same name must be used with
            // the same setting on export and import.
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        StringBuilder sb = null;
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Letters and '_' are allowed anywhere, digits, '-' and '.' only after the first
            // character; any other character becomes _xHHHH_ with its code in four hex digits, so
            // "2nd" becomes "_x0032_nd" and "a b" becomes "a_x0020_b".
            boolean ok = Character.isLetter(c) || c == '_'
                || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
            if (!ok && sb == null)
            {
                // The builder is made only at the first character that needs replacing, so a name
                // that needs no change is returned as it is.
                sb = new StringBuilder(name.substring(0, i));
            }
            if (sb != null)
            {
                if (ok)
                {
                    sb.append(c);
                }
                else
                {
                    sb.append("_x").append(String.format("%04X", (int)c)).append('_');
                }
            }
        }
        return sb == null ? name : sb.toString();
    }

    /** Characters XML 1.0 cannot hold are left out. */
    protected static String checkChars(String s)
    {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            boolean ok = c >= 0x20 || c == '\t' || c == '\n' || c == '\r';
            if (c == 0xFFFE || c == 0xFFFF)
            {
                ok = false;
            }
            if (!ok && sb == null)
            {
                sb = new StringBuilder(s.substring(0, i));
            }
            if (sb != null && ok)
            {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }

    // ================================================================== import

    protected Frame frame()
    {
        // Null when no object is being imported.
        return _stack.peek();
    }

    protected String attr(String name)
    {
        Frame f = frame();
        if (f == null)
        {
            return null;
        }
        // The name goes through makeName as it did on export, so "2nd" is looked up as
        // "_x0032_nd".
        return f._elem.getAttr(makeName(name));
    }

    public int importVersion(int typeNumber, int currentVersion) throws IOException
    {
        Frame f = frame();
        if (f == null)
        {
            // No object being read, or no version stored for this type, gives 0.
            return 0;
        }
        String v = f._elem.getAttr(ATTR_VERSION + typeNumber);
        if (v == null)
        {
            return 0;
        }
        int version = parseInt(v);
        // A version newer than this code reads stops the import; an older or equal one is returned
        // for the caller to handle, so stored _v7="4" with currentVersion 3 throws.
        if (version > currentVersion)
        {
            throw new IOException("Stored object " + f._elem._name + " has version " + version
                + " of type " + typeNumber + "; this program reads up to version "
                + currentVersion);
        }
        return version;
    }

    public String importPropString(String name) throws IOException
    {
        return attr(name);
    }

    public int importPropInt(String name) throws IOException
    {
        String v = attr(name);
        // A missing attribute reads as 0; a text that is not a number throws.
        return v == null ? 0 : parseInt(v);
    }

    public long importPropLong(String name) throws IOException
    {
        String v = attr(name);
        if (v == null)
        {
            return 0;
        }
        try
        {
            // Surrounding whitespace is allowed.
            return Long.parseLong(v.trim());
        }
        catch (NumberFormatException ex)
        {
            throw new IOException("Not a number: " + name + "=" + v);
        }
    }

    public boolean importPropBoolean(String name) throws IOException
    {
        // A missing attribute and any text other than "true", in any case, read as false.
        return Boolean.parseBoolean(attr(name));
    }

    public Object importPropByRef(String name, int typeNumber) throws IOException
    {
        // Resolved as a main node of the given type; 0 accepts any type.
        return resolveRef(attr(name), typeNumber);
    }

    public IFile importPropByRefAsFile(String name) throws IOException
    {
        // Only the file is returned; no main node is looked up.
        return refFile(attr(name));
    }

    protected Object resolveRef(String path, int typeNumber)
    {
        IFile file = refFile(path);
        // Without a runtime, references resolve to null without a warning.
        if (file == null || _runtime == null)
        {
            return null;
        }
        BaseMainNode node = _runtime.findMainNode(file);
        if (node == null)
        {
            // A missing target is recorded as a warning in the state and read as null, so the
            // import goes on.
            getState().getStatus().add(new Status(IStatus.WARNING, "com.valtano.base", 0,
                "Referenced object not found: " + path, null));
            return null;
        }
        // A type number of 0 accepts any node, and a node without a type passes the check.
        if (typeNumber != 0 && node.getBaseTypeNode() != null
            && node.getBaseTypeNode().getTypeNumber() != typeNumber)
        {
            getState().getStatus().add(new Status(IStatus.WARNING, "com.valtano.base", 0,
                "Referenced object " + path + " is not of type " + typeNumber, null));
            return null;
        }
        return node;
    }

    public String importString(String name) throws IOException
    {
        // A plain element reads as its text; a value of another kind reads as its toString, and an
        // empty string written as an empty element reads back as "".
        Object o = importObject(name);
        return o == null ? null : o.toString();
    }

    public Object importObject(String name) throws IOException
    {
        // With no object being read, the outermost element is the value and the name is not used.
        if (_stack.isEmpty())
        {
            if (_root == null)
            {
                return null;
            }
            return readValue(_root);
        }
        // Inside an object, the next child with this name after the cursor is read.
        XElem e = next(name);
        return e == null ? null : readValue(e);
    }

    public List importList(String name) throws IOException
    {
        Object o = importObject(name);
        // A single value that is not a list is put in a list of one; an absent value stays null.
        if (o == null || o instanceof List)
        {
            return (List)o;
        }
        List l = new ArrayList();
        l.add(o);
        return l;
    }

    public List<String> importListOfStrings(String name) throws IOException
    {
        List l = importList(name);
        if (l == null)
        {
            return null;
        }
        List<String> result = new ArrayList<String>(l.size());
        for (Object o : l)
        {
            // Each entry becomes its toString; null entries stay null.
            result.add(o == null ? null : o.toString());
        }
        return result;
    }

    public Object[] importArray(String name, Object[] array) throws IOException
    {
        List l = importList(name);
        if (l == null)
        {
            return null;
        }
        // A given array is filled when it is long enough, otherwise a new one of its component
        // type is made; with a given array of 5 and 3 items, entries 0 to 2 are set, entry 3
        // becomes null and entry 4 is left as it was.
        Object[] result = array;
        if (result == null)
        {
            result = new Object[l.size()];
        }
        else if (result.length < l.size())
        {
            result = (Object[])Array.newInstance(array.getClass().getComponentType(), l.size());
        }
        for (int i = 0; i < l.size(); i++)
        {
            result[i] = l.get(i);
        }
        if (result.length > l.size())
        {
            result[l.size()] = null;
        }
        return result;
    }

    public Map<String, String> importMapOfStrings(String name, Map<String, String> map)
        throws IOException
    {
        // Map entries are read directly into the given map, so its other entries stay and entries
        // with the same keys are overwritten.
        XElem e = _stack.isEmpty() ? _root : next(name);
        if (e == null)
        {
            return null;
        }
        if (map == null)
        {
            map = new LinkedHashMap<String, String>();
        }
        for (XElem entry : e._children)
        {
            // An entry of kind null reads as null, and an entry without text as "", since an empty
            // value is written as an empty element.
            String value = KIND_NULL.equals(entry.getAttr(ATTR_KIND)) ? null
                : (entry._text == null ? "" : entry._text);
            map.put(entry.getAttr(ENTRY_KEY), value);
        }
        return map;
    }

    /** The next contained value of the current object with the name, or null. */
    protected XElem next(String name)
    {
        // Callers handle the empty stack before calling, so a frame is present here.
        Frame f = frame();
        String elemName = makeName(name);
        List<XElem> children = f._elem._children;
        // The search starts at the cursor and the cursor moves past the match, so values must be
        // read in export order: with children a, b, a, next("b") takes index 1 and a later
        // next("a") finds only the last a.
        for (int i = f._cursor; i < children.size(); i++)
        {
            if (children.get(i)._name.equals(elemName))
            {
                f._cursor = i + 1;
                return children.get(i);
            }
        }
        return null;
    }

    protected Object readValue(XElem e) throws IOException
    {
        // A reference is resolved before anything else, with type 0, so any type is accepted.
        String ref = e.getAttr(ATTR_REF);
        if (ref != null)
        {
            return resolveRef(ref, 0);
        }
        String kind = e.getAttr(ATTR_KIND);
        if (kind != null)
        {
            // Number texts are trimmed before parsing.
            String text = e._text == null ? "" : e._text.trim();
            try
            {
                if (kind.equals(KIND_NULL))
                {
                    return null;
                }
                if (kind.equals(KIND_LIST) || kind.equals(KIND_ARRAY))
                {
                    // Lists and arrays both read back as ArrayList, with null entries kept in
                    // place.
                    List l = new ArrayList(e._children.size());
                    for (XElem child : e._children)
                    {
                        l.add(readValue(child));
                    }
                    return l;
                }
                if (kind.equals(KIND_MAP))
                {
                    Map<String, String> m = new LinkedHashMap<String, String>();
                    for (XElem entry : e._children)
                    {
                        // Map values always read back as strings, as importMapOfStrings reads
                        // them.
                        m.put(entry.getAttr(ENTRY_KEY), KIND_NULL.equals(entry.getAttr(ATTR_KIND))
                            ? null : (entry._text == null ? "" : entry._text));
                    }
                    return m;
                }
                if (kind.equals(KIND_INT))
                {
                    return Integer.valueOf(text);
                }
                if (kind.equals(KIND_LONG))
                {
                    return Long.valueOf(text);
                }
                if (kind.equals(KIND_BOOLEAN))
                {
                    return Boolean.valueOf(text);
                }
                if (kind.equals(KIND_DOUBLE))
                {
                    return Double.valueOf(text);
                }
            }
            catch (NumberFormatException ex)
            {
                throw new IOException("Bad " + kind + " value in " + e._name + ": " + text);
            }
            // Reached for a kind that matches none of the known values.
            throw new IOException("Unknown kind " + kind + " of " + e._name);
        }
        if (e.getAttr(ATTR_CLASS) != null || e.getAttr(ATTR_TYPE) != null)
        {
            // A nested object is made and read here; its importInto runs inside the outer one, so
            // its end step waits for the outermost object.
            ImportExportObject obj = createObject(e);
            importInto(e, obj);
            return obj;
        }
        // An element without a reference, kind, class or type is a string; an empty one reads as
        // "".
        return e._text == null ? "" : e._text;
    }

    /** Makes the object stored in the element again: from its class, else from its node type. */
    protected ImportExportObject createObject(XElem e) throws IOException
    {
        String className = e.getAttr(ATTR_CLASS);
        String typeStr = e.getAttr(ATTR_TYPE);
        BaseTypeNode type = null;
        // The type is looked up only with a runtime; an unknown type number stops the import.
        if (typeStr != null && _runtime != null)
        {
            type = _runtime.getType(parseInt(typeStr));
            if (type == null)
            {
                throw new IOException("Unknown node type " + typeStr + " of " + e._name);
            }
        }
        // Without a class name the node type makes the object; without a runtime no type is found
        // and the import fails.
        if (className == null)
        {
            if (type == null)
            {
                throw new IOException("No runtime to make node type " + typeStr + " of " + e._name);
            }
            return type.createNode();
        }
        try
        {
            Class<?> cls = loadClass(className);
            // With both a class and a type, the type makes an object of that class.
            if (type != null)
            {
                // Made as the node type makes its nodes
                return type.createNode(cls);
            }
            // Without a type, the no-argument constructor is used, even when it is not public.
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return (ImportExportObject)c.newInstance();
        }
        catch (Exception ex)
        {
            // Any failure to load or make the class is reported as an IOException naming the class
            // and element.
            throw new IOException("Cannot make " + className + " for " + e._name + ": " + ex, ex);
        }
    }

    protected Class<?> loadClass(String className) throws ClassNotFoundException
    {
        // The thread's context class loader is tried first, then the loader of this class.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null)
        {
            try
            {
                return Class.forName(className, true, cl);
            }
            catch (ClassNotFoundException ex)
            {
                // Tried below with the loader of this class
            }
        }
        return Class.forName(className, true, ImportExportXml.class.getClassLoader());
    }

    /**
     * Reads the element into the object: properties, then contained objects; when the outermost
     * object is done, every object read gets its end step, innermost first.
     */
    protected void importInto(XElem e, ImportExportObject obj) throws IOException
    {
        // The frame is pushed so that import* calls made by the object read this element;
        // modification recording is stopped while the content is set, and the finally restores it
        // and the stack if the object throws.
        Frame f = new Frame(e, obj);
        _stack.push(f);
        _objectImportDepth++;
        boolean prevIgnore = obj.startIgnoreSetDirty();
        try
        {
            // Properties are read before contained objects, as ImportExportObject describes.
            obj.doImportProperties(this);
            obj.doImportObjects(this);
        }
        finally
        {
            obj.endIgnoreSetDirty(prevIgnore);
            _stack.pop();
            _objectImportDepth--;
        }
        // A frame is added only after its own contained objects finished, so for A containing B
        // and C the list holds B, C, A.
        _importedObjects.add(f);
        // Only the outermost import runs the end steps.
        if (_objectImportDepth == 0)
        {
            // The list is copied and cleared first, so an import started inside a doImportEnd
            // collects its frames in a fresh list.
            List<Frame> done = new ArrayList<Frame>(_importedObjects);
            _importedObjects.clear();
            for (Frame d : done)
            {
                ImportExportObject o = (ImportExportObject)d._object;
                // The cursor goes back to 0 so that an end step can read the contained values
                // again from the start.
                d._cursor = 0;
                // Pushed again so that import* calls made in doImportEnd read this object's
                // element.
                _stack.push(d);
                boolean prev = o.startIgnoreSetDirty();
                try
                {
                    o.doImportEnd(this);
                }
                finally
                {
                    o.endIgnoreSetDirty(prev);
                    _stack.pop();
                }
            }
        }
    }

    /**
     * Surrounding whitespace is allowed; any other bad text becomes an IOException.
     */
    protected static int parseInt(String v) throws IOException
    {
        try
        {
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException ex)
        {
            throw new IOException("Not a number: " + v);
        }
    }

    // ================================================================== state

    public AppRuntime getRuntime()
    {
        return _runtime;
    }

    public IProject getProjectNode()
    {
        return _project;
    }

    public boolean isPrintable()
    {
        return _printable;
    }

    /**
     * Can be set before an export or from inside doExport; writeObject reads it after each
     * object's content.
     */
    public void setExportAsCopy(boolean asCopy)
    {
        _exportAsCopy = asCopy;
    }

    public boolean isExportAsCopy()
    {
        return _exportAsCopy;
    }

    /**
     * Affects every name passed through makeName afterwards, on export and on import alike.
     */
    public void setMakeFirstCharUppercase(boolean uppercase)
    {
        _makeFirstCharUppercase = uppercase;
    }

    public void setWriter(Writer writer)
    {
        _writer = writer;
    }

    /**
     * Any map held before for the same owner is replaced.
     */
    public Map createTempStorageMap(Object owner)
    {
        Map m = new HashMap();
        _tempStorage.put(owner, m);
        return m;
    }

    public Map getTempStorageMap(Object owner)
    {
        return _tempStorage.get(owner);
    }

    public void destroyTempStorageMap(Object owner)
    {
        _tempStorage.remove(owner);
    }

    public State getState()
    {
        if (_state == null)
        {
            // Made on first use, so a context that raises no warnings never makes one.
            _state = new State(null);
        }
        return _state;
    }

    // ================================================================== text form

    /** Writes the element as an XML document: two spaces a level, one element a line. */
    public static void write(XElem root, Writer w) throws IOException
    {
        // The declaration names UTF-8, so a byte stream under the given writer must use that
        // encoding, as exportMainNode does.
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write(root, w, 0);
    }

    protected static void write(XElem e, Writer w, int depth) throws IOException
    {
        // Two spaces for each level of depth.
        for (int i = 0; i < depth; i++)
        {
            w.write("  ");
        }
        w.write('<');
        w.write(e._name);
        for (Map.Entry<String, String> a : e._attrs.entrySet())
        {
            w.write(' ');
            w.write(a.getKey());
            w.write("=\"");
            // Attribute values are escaped as attributes, quote and line breaks included.
            escape(a.getValue(), w, true);
            w.write('"');
        }
        // An element with children never writes its text, and an element with empty text is
        // written as an empty tag, the same as one with no text.
        if (!e._children.isEmpty())
        {
            w.write(">\n");
            for (XElem child : e._children)
            {
                write(child, w, depth + 1);
            }
            for (int i = 0; i < depth; i++)
            {
                w.write("  ");
            }
            w.write("</");
            w.write(e._name);
            w.write(">\n");
        }
        else if (e._text != null && e._text.length() > 0)
        {
            w.write('>');
            escape(e._text, w, false);
            w.write("</");
            w.write(e._name);
            w.write(">\n");
        }
        else
        {
            w.write("/>\n");
        }
    }

    protected static void escape(String s, Writer w, boolean attr) throws IOException
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // In attributes, quote, newline and tab are written as references because XML parsers
            // turn literal line breaks and tabs in attributes into spaces; carriage return is
            // always a reference because parsers turn a literal one into a newline.
            switch (c)
            {
            case '&':
                w.write("&amp;");
                break;
            case '<':
                w.write("&lt;");
                break;
            case '>':
                w.write("&gt;");
                break;
            case '"':
                w.write(attr ? "&quot;" : "\"");
                break;
            case '\r':
                w.write("&#13;");
                break;
            case '\n':
                w.write(attr ? "&#10;" : "\n");
                break;
            case '\t':
                w.write(attr ? "&#9;" : "\t");
                break;
            default:
                w.write(c);
            }
        }
    }

    /** Reads an XML document into elements; whitespace between elements is dropped. */
    public static XElem parse(InputSource source) throws IOException
    {
        // Open elements and their collected text, pushed and popped together.
        final Deque<XElem> stack = new ArrayDeque<XElem>();
        final Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        // A one-element array lets the anonymous handler set the root.
        final XElem[] root = new XElem[1];
        DefaultHandler handler = new DefaultHandler()
        {
            public void startElement(String uri, String localName, String qName,
                Attributes atts)
            {
                // With namespaces off, the qualified name is the whole element name as written.
                XElem e = new XElem(qName);
                for (int i = 0; i < atts.getLength(); i++)
                {
                    e._attrs.put(atts.getQName(i), atts.getValue(i));
                }
                if (stack.isEmpty())
                {
                    root[0] = e;
                }
                else
                {
                    stack.peek().add(e);
                }
                stack.push(e);
                texts.push(new StringBuilder());
            }

            public void endElement(String uri, String localName, String qName)
            {
                XElem e = stack.pop();
                StringBuilder sb = texts.pop();
                // Text is kept only for elements without children, which drops the whitespace that
                // write puts between child elements.
                if (e._children.isEmpty() && sb.length() > 0)
                {
                    e._text = sb.toString();
                }
            }

            public void characters(char[] ch, int start, int length)
            {
                // A parser may deliver one text in several pieces, so each piece is appended.
                if (!texts.isEmpty())
                {
                    texts.peek().append(ch, start, length);
                }
            }

            public InputSource resolveEntity(String publicId, String systemId)
            {
                // The stored form has no document type; nothing is fetched
                return new InputSource(new java.io.StringReader(""));
            }
        };
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace handling is off, so names containing colons are read as they stand.
            factory.setNamespaceAware(false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(source, handler);
        }
        catch (ParserConfigurationException ex)
        {
            throw new IOException(ex);
        }
        catch (SAXException ex)
        {
            throw new IOException("Stored form cannot be read: " + ex.getMessage(), ex);
        }
        return root[0];
    }

    /**
     * Sends the element as SAX events (no document start or end); bookkeeping attributes are
     * left out.
     */
    public static void emit(XElem e, ContentHandler ch) throws SAXException
    {
        // Attributes whose names begin with an underscore are left out; this also drops _type,
        // _class, _ref, _kind and every _v version, and any property whose stored name starts with
        // an underscore, such as "_x0032_nd".
        AttributesImpl atts = new AttributesImpl();
        for (Map.Entry<String, String> a : e._attrs.entrySet())
        {
            if (!a.getKey().startsWith("_"))
            {
                // No namespace URI; local and qualified name are both the stored name, with type
                // CDATA.
                atts.addAttribute("", a.getKey(), a.getKey(), "CDATA", a.getValue());
            }
        }
        ch.startElement("", e._name, e._name, atts);
        for (XElem child : e._children)
        {
            emit(child, ch);
        }
        // Text is sent only for leaf elements, after any children would have been sent.
        if (e._children.isEmpty() && e._text != null && e._text.length() > 0)
        {
            char[] chars = e._text.toCharArray();
            ch.characters(chars, 0, chars.length);
        }
        ch.endElement("", e._name, e._name);
    }
}
