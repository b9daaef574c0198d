/*
 * Runtime settings and factory for flat data, delimited or positional. Settings cover the
 * delimiter, newline choice, encodings, padding, skipped rows and header output. Reading uses a
 * DelimitedReader, after build has run a DelimitedElemBuilder; build does nothing for write
 * runtimes. DelimitedRepNode.isOutputBinary picks both the stream kind and whether the binary or
 * the character writer is used. The resolved newline is cached in _newLineToUse, which both
 * newline setters clear, and unescape expands escaped newlines with it. Import is gated by two
 * stored versions, so older data restores only part of the settings, and an empty delimiter always
 * falls back to a comma.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ElemValueManager;
import com.valtano.transform.rep.delimited.DelimitedBinaryWriter;
import com.valtano.transform.rep.delimited.DelimitedCharWriter;
import com.valtano.transform.rep.delimited.DelimitedElemBuilder;
import com.valtano.transform.rep.delimited.DelimitedElemNode;
import com.valtano.transform.rep.delimited.DelimitedReader;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.HasRowSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringEscapeUtils;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.util.Properties;

import org.xml.sax.XMLReader;

/**
 * This represents a delimited rep node at runtime.
 */
public class DelimitedRepRuntimeImpl extends RepRuntimeImpl implements
   RepRuntime, HasRowSupport
{
   private static final Log _log = LoggerSupport.makeLogger();

   // Number of rows to skip at the start of the input
   protected int            _numRowsSkip;

   // The custom new line string
   protected String         _newLine;

   /**
    * Chooses the newline in getNewLineToUse: 0 is the platform separator, 1 is the custom
    * _newLine, 2 is CRLF, 3 is LF and 4 is CR. Because the field defaults to 0, a new instance
    * uses the platform separator.
    */
   protected int            _newLineType;

   // The delimiter
   protected String         _delimiter;

   // How the data is physically encoded
   protected int            _physicalEncoding;

   // How the numbers are represented
   protected int            _numberEncoding;

   /**
    * Kept as a string and persisted as "padChar".
    */
   protected String         _padChar;

   // Indicates the data is not delimted, but only position instead (like
   // cobol)
   protected boolean        _positional;

   protected boolean        _truncatable;

   protected boolean        _padOccurs;

   private boolean _ignoreAmbiguousInitTerms;

   protected boolean        _outputAsDelimited;

   protected boolean        _outputDelimitedHeader;

   protected boolean        _binaryEncodeDecimals;

   // The name of the struct used for this data
   protected String         _structName;

   // Cached result of getNewLineToUse()
   protected String         _newLineToUse;

   protected DelimitedElemNode _rootDelimElem;

   protected ElemValueManager _elemValueManager;

   /**
    * The flag and the buffer below are only stored and returned by their accessors here; neither
    * is exported or imported.
    */
   protected boolean _recordStopLists;

   protected StringBuffer    _recordedStopLists;

   /**
    * Version tag for REP_RUNTIME_DELIMITED; import treats 1 or higher as the full property set.
    */
   private final static int CURRENT_VERSION = 1;

   public DelimitedRepRuntimeImpl(BaseTypeNode repType)
   {
      super(repType);
      // Narrows to the REP_DELIMITED rep type; a null repType leaves it null.
      setRepType(repType != null
          ? (RepTypeNode)repType.findType(NodeTypeNumbers.REP_DELIMITED) : null);
      // Comma default; doImportProperties restores it whenever an imported delimiter is empty.
      setDelimiter(",");
      // Each instance gets its own manager, which setElemValueManager can replace.
      _elemValueManager = new ElemValueManager();
   }

   @Override
   public String getNamespaceUri()
   {
      return "urn:valtano:rep:flat";
   }

   @Override
   public boolean isUseBinaryStream()
   {
      // Same test as getWriter, so the stream kind always matches the writer chosen.
      return DelimitedRepNode.isOutputBinary(this);
   }

   @Override
   public boolean isProvidesDateConverter()
   {
      return true;
   }

   @Override
   public boolean allowLengthChecking()
   {
      // No length checking for physical encoding 1
      if (_physicalEncoding == 1)
      {
         return false;
      }
      return true;
   }

   public String getStructName()
   {
      return _structName;
   }

   public void setStructName(String structName)
   {
      _structName = structName;
   }

   public DelimitedElemNode getRootDelimElem()
   {
      return _rootDelimElem;
   }

   public void setRootDelimElem(DelimitedElemNode rootDelimElem)
   {
      _rootDelimElem = rootDelimElem;
   }

   public int getNumRowsSkip()
   {
      return _numRowsSkip;
   }

   public void setNumRowsSkip(int numRowsSkip)
   {
      _numRowsSkip = numRowsSkip;
   }

   public String getNewLine()
   {
      return _newLine;
   }

   public void setNewLine(String newLine)
   {
      _newLine = newLine;
      // Clearing the cache makes the next unescape(String) call resolve the newline again;
      // setNewLineType does the same.
      _newLineToUse = null;
   }

   public int getNewLineType()
   {
      return _newLineType;
   }

   public void setNewLineType(int newLineType)
   {
      _newLineType = newLineType;
      _newLineToUse = null;
   }

   public String getDelimiterToUse()
   {
      // Escapes are converted on every call. getDelimiter returns the stored escaped form, and
      // that form is what gets exported.
      return Util.unescape(_delimiter);
   }
   
   public String getDelimiter()
   {
      return _delimiter;
   }

   public void setDelimiter(String delimiter)
   {
      _delimiter = delimiter;
   }

   public int getNumberEncoding()
   {
      return _numberEncoding;
   }

   public void setNumberEncoding(int integerRep)
   {
      _numberEncoding = integerRep;
   }

   public int getPhysicalEncoding()
   {
      return _physicalEncoding;
   }

   public void setPhysicalEncoding(int physicalEncoding)
   {
      _physicalEncoding = physicalEncoding;
   }

   public boolean isBinaryEncodeDecimals()
   {
      return _binaryEncodeDecimals;
   }

   public void setBinaryEncodeDecimals(boolean binaryEncodeDecimals)
   {
      _binaryEncodeDecimals = binaryEncodeDecimals;
   }

   public String getPadChar()
   {
      return _padChar;
   }

   public void setPadChar(String padChar)
   {
      _padChar = padChar;
   }

   public boolean isPositional()
   {
      return _positional;
   }

   public void setPositional(boolean positional)
   {
      _positional = positional;
   }

   public boolean isTruncatable()
   {
      return _truncatable;
   }

   public void setTruncatable(boolean truncatable)
   {
      _truncatable = truncatable;
   }

   public boolean isPadOccurs()
   {
      return _padOccurs;
   }

   public void setPadOccurs(boolean padOccurs)
   {
      _padOccurs = padOccurs;
   }

   public void setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTerms)
   {
      _ignoreAmbiguousInitTerms = ignoreAmbiguousInitTerms;
   }

   public boolean isIgnoreAmbiguousInitTerms()
   {
      return _ignoreAmbiguousInitTerms;
   }

   public boolean isOutputAsDelimited()
   {
      return _outputAsDelimited;
   }

   public void setOutputAsDelimited(boolean output)
   {
      _outputAsDelimited = output;
   }

   public boolean isOutputDelimitedHeader()
   {
      return _outputDelimitedHeader;
   }

   public void setOutputDelimitedHeader(boolean output)
   {
      _outputDelimitedHeader = output;
   }

   public StringBuffer getRecordedStopLists()
   {
      return _recordedStopLists;
   }

   public void setRecordedStopLists(StringBuffer recordedStopLists)
   {
      _recordedStopLists = recordedStopLists;
   }

   public boolean isRecordStopLists()
   {
      return _recordStopLists;
   }

   public void setRecordStopLists(boolean recordStopLists)
   {
      _recordStopLists = recordStopLists;
   }

   public String getNewLineToUse()
   {
      // Computed on every call with no caching here; unescape(String) keeps the cached copy. For
      // example, type 2 always yields CRLF, whatever _newLine holds.
      switch (_newLineType)
      {
         case 0 :
            return System.getProperty("line.separator");
         case 1 :
            return Util.unescapeNewline(getNewLine());
         case 2 :
            return "\r\n";
         case 3 :
            return "\n";
         case 4 :
            return "\r";
         default :
            // An unknown type is reported through Util.impossible; if that call returns, the
            // result is null.
            Util.impossible("Invalid newline type: " + _newLineType);
            return null;
      }
   }
   
   @Override
   public boolean isNeedsRootElem()
   {
      return true;
   }

   public ElemValueManager getElemValueManager()
   {
      return _elemValueManager;
   }

   public void setElemValueManager(ElemValueManager m)
   {
      _elemValueManager = m;
   }

   public String unescape(String str)
   {
      // The newline is resolved lazily on first use, so setters that clear the cache take effect
      // on the next call.
      if (_newLineToUse == null)
         _newLineToUse = getNewLineToUse();

      return unescape(str, _newLineToUse);
   }

   public static String unescape(String str, String newLine)
   {
      // A null input gives a null result without resolving anything.
      if (str == null)
         return null;

      // Escaped newlines are replaced before the general unescape, so they become the configured
      // newline. For example, with type 2 the text a\nb turns into a, CR, LF, b.
      String output = StringUtils.replace(str, "\\n", newLine);

      // The remaining escapes are expanded by the project's StringEscapeUtils.
      output = StringEscapeUtils.unescapeJava(output, true);
      return output;
   }

   @Override
   public XMLReader getReader(ExecutionStatusInternal results,
      MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem)
   {
      return new DelimitedReader(this, ec, runtime, results, rootElem);
   }

   @Override
   public Serializer getWriter(Properties outputProps,
      MapExecutionContextInternal ec, IoRuntime runtime, RuntimeElemNode rootElem)
   {
      // Same decision as isUseBinaryStream, so the writer's stream kind always agrees with what
      // the runtime reports.
      if (DelimitedRepNode.isOutputBinary(this))
      {
         return new DelimitedBinaryWriter(this, runtime, ec, rootElem);
      }
      return new DelimitedCharWriter(this, runtime, ec, rootElem);
   }

   @Override
   public void build(MapExecutionContextInternal ec, RuntimeElemNode rootElem,
      IoRuntime ioRuntime)
   {
      // Nothing to build when writing output
      if (ioRuntime instanceof IoWriteRuntime)
         return;

      // The builder reports problems through the context's execution status.
      DelimitedElemBuilder builder = new DelimitedElemBuilder(this,
         ec.getExecutionStatusInternal(), rootElem);
      builder.build(true);
   }

   @Override
   public void doExport(ImportExportContext context) throws IOException
   {
      int version = CURRENT_VERSION;
      // The version goes first; the properties are written by name and the superclass data comes
      // last.
      context.exportVersion(NodeTypeNumbers.REP_RUNTIME_DELIMITED, version);

      context.exportPropInt(getNewLineType(), "newLineType");
      context.exportPropString(getNewLine(), "newLine");
      context.exportPropString(getDelimiter(), "delimiter");
      context.exportPropInt(getPhysicalEncoding(), "physicalEncoding");
      context.exportPropInt(getNumberEncoding(), "numberEncoding");
      context.exportPropString(getPadChar(), "padChar");
      context.exportPropBoolean(isPositional(), "positional");
      context.exportPropBoolean(isTruncatable(), "truncatable");
      context.exportPropBoolean(isPadOccurs(), "padOccurs");
      context.exportPropInt(getNumRowsSkip(), "numRowsSkip");
      context.exportPropBoolean(isIgnoreAmbiguousInitTerms(),
         "ignoreAmbiguousInitTerms");
      context.exportPropBoolean(isOutputAsDelimited(), "outputAsDelimited");
      context.exportPropBoolean(isOutputDelimitedHeader(), "outputDelimitedHeader");
      context.exportPropBoolean(isBinaryEncodeDecimals(), "binaryEncodeDecimals");
      context.exportPropString(getStructName(), "structName");

      super.doExport(context);
   }

   @Override
   public boolean requiresFullMapValidation()
   {
      return true;
   }

   @Override
   public void doImportProperties(ImportExportContext context) throws IOException
   {
      // Stored runtime version. At 1 or higher it enables every property group below, whatever the
      // rep node version is.
      int version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_DELIMITED, CURRENT_VERSION);

      // Older rep node version, read with 2 as the current value. It gates the first two groups
      // when the runtime version is below 1. For example, a runtime version of 0 with a rep node
      // version of 1 restores only the first group, and the delimiter then falls back to a comma.
      int repNodeVersion = context.importVersion(NodeTypeNumbers.REP_DELIMITED, 2);
      if (repNodeVersion >= 1 || version >= 1)
      {
         setNewLineType(context.importPropInt("newLineType"));
         setNewLine(context.importPropString("newLine"));
         setPhysicalEncoding(context.importPropInt("physicalEncoding"));
         setNumberEncoding(context.importPropInt("numberEncoding"));
         setPadChar(context.importPropString("padChar"));
         setPositional(context.importPropBoolean("positional"));
         setTruncatable(context.importPropBoolean("truncatable"));
         setPadOccurs(context.importPropBoolean("padOccurs"));
         setBinaryEncodeDecimals(context.importPropBoolean("binaryEncodeDecimals"));
      }

      // Rows to skip, ambiguity handling and delimited header output need rep node version 2 or
      // the current runtime version.
      if (repNodeVersion >= 2 || version >= 1) {
         setNumRowsSkip(context.importPropInt("numRowsSkip"));
         setIgnoreAmbiguousInitTerms(context.importPropBoolean("ignoreAmbiguousInitTerms"));
         setOutputAsDelimited(context.importPropBoolean("outputAsDelimited"));
         setOutputDelimitedHeader(context.importPropBoolean("outputDelimitedHeader"));
      }
      
      // Struct name and delimiter exist only in runtime-versioned data; older data keeps the
      // constructor's comma.
      if (version >= 1)
      {
         setStructName(context.importPropString("structName"));
         setDelimiter(context.importPropString("delimiter"));
      }

      // Fall back to the default delimiter
      if (StringUtils.isEmpty(getDelimiter()))
         setDelimiter(",");

      // The superclass properties are read after this class's own, matching the order doExport
      // writes them in.
      super.doImportProperties(context);
   }

   @Override
   public String toString()
   {
      // Appends the struct name and the root delimited element to the superclass text; either may
      // print as null before it is set.
      return super.toString()
         + " Structure: "
         + _structName
         + " root elem: "
         + _rootDelimElem;
   }
}
