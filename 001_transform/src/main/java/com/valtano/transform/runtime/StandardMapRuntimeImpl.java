package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.base.AppEditorHelper;
import com.valtano.base.LoggerSupport;
import com.valtano.base.xquery.CompileContext;
import com.valtano.base.xquery.RuntimeAdaptorStorage;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoWriteRuntime;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.eclipse.core.runtime.IStatus;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.StatusItem;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Runtime for a single mapping.
 */
public class StandardMapRuntimeImpl extends MapRuntimeImpl implements
    MapRuntime
{
  private static final Log       _log = LoggerSupport.makeLogger();

  // The CodeGen instance (or tree), released once compilation finishes
  protected CodeGen              _codeGen;

  // The compile context for validating the output document
  protected CompileContext       _outValidateCompileContext;

  protected int                  _codeGenType;

  protected ExecutionStatus      _compileStatus;

  public StandardMapRuntimeImpl( RuntimeEngineInternal runtime, MapNode map,
      RuntimeAdaptor adaptor )
  {
    super( runtime, map );
    _codeGenType = runtime.getCodeGenFactory().getCodeGenType();
    _adaptor = adaptor;
    // A supplied adaptor is used as given; only a null one is created from the code generator
    // factory.
    if ( _adaptor == null ) {
      _adaptor = runtime.getCodeGenFactory().createAdaptor( this );
    }
    if ( _adaptor == null ) {
      Util.impossible( "null adaptor: " + this );
    }
  }

  @Override
protected int getRuntimeValidateOptions()
  {
    return 2048;
  }

  public void setCodeGen( CodeGen root )
  {
    _codeGen = root;
  }

  /**
   * Specifies whether the input document is validated with the structure
   * validation rules. Can't be changed once the map is compiled.
   */
  @Override
public void setUseStructValidation( boolean useStructValidation )
  {
    // Setting the same value again after compiling is allowed; only a change throws.
    if ( _compiled && ( useStructValidation != _useStructValidation ) ) {
      throw new IllegalStateException(
          Messages.StandardMapRuntimeImpl_CantChangeStructValidationAfterCompiled );
    }
    super.setUseStructValidation( useStructValidation );
  }

  /**
   * Specifies whether the output document is validated with the structure
   * validation rules. Can't be changed once the map is compiled.
   */
  @Override
public void setUseOutputValidation( boolean useOutputValidation )
  {
    if ( _compiled && ( useOutputValidation != _useOutputValidation ) ) {
      throw new IllegalStateException(
          Messages.StandardMapRuntimeImpl_CantChangeOutputValidationAfterCompiled );
    }
    super.setUseOutputValidation( useOutputValidation );
  }

  private boolean createCodeGenTree( MapExecutionContextInternal ec )
  {
    // An existing tree means generation already happened, so it is not redone; the tree is
    // released after each compile, so a compile that was cancelled generates it again.
    if ( _codeGen != null ) {
      // Already generated
      return true;
    }

    if ( _log.isDebugEnabled() ) {
      _log.debug( "Generating query: " + this );
    }

    try {
      // Create the logical query tree
      ( ( StandardMapNode ) _map ).createCodeGenTree( this, ec
          .getExecutionStatusInternal(), _runMapElem, _adaptor.getRootExpr() );

    }
    catch ( Exception ex ) {
      ec.getExecutionStatusInternal().addItem( ExecutionStatus.FATAL,
          200, ex );
      return false;
    }

    // Errors added while building the tree stop compilation even when no exception was thrown.
    if ( ec.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR ) {
      return false;
    }

    return true;
  }

  // @overridable
  void compile( MapExecutionContextInternal ec )
  {
    try {
      // The runtime lock makes compilation run only once across threads; _compiled is checked
      // after taking the lock.
      _runtime.lock();

      if ( _compiled ) {
        return;
      }

      // A compile that failed is not tried again: its errors and warnings (not its info items,
      // such as the 328 of the run it failed in) are copied into this execution status.
      if ( _compileStatus != null ) {
        if ( ec.getExecutionStatus() != _compileStatus ) {
          for ( StatusItem item : _compileStatus.getItems() ) {
            if ( item.getSeverity() > IStatus.INFO ) {
              ec.getExecutionStatusInternal().addItem( item );
            }
          }
        }
        return;
      }

      validateInternal( ec );

      // After validation, each stage checks for cancel and severity 4 or above and returns early,
      // leaving _compiled false; a later call tries again only after a cancel.
      if ( _runtime.getModalProgressMonitor().isCanceled() ) {
        return;
      }

      if ( ec.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR ) {
        return;
      }

      AppEditorHelper.reportProgress( Messages.StandardMapRuntimeImpl_Generating
          + CodeGenFactory.CODEGEN_NAMES[ _codeGenType ]
          + Messages.StandardMapRuntimeImpl_code );

      if ( !createCodeGenTree( ec ) ) {
        return;
      }

      if ( _runtime.getModalProgressMonitor().isCanceled() ) {
        return;
      }

      AppEditorHelper.reportProgress( Messages.StandardMapRuntimeImpl_Compiling
          + CodeGenFactory.CODEGEN_NAMES[ _codeGenType ] );

      _queryCompileContext = _adaptor.compile( ec, _codeGen, _codeGen
          .getInValidateRoot(), _codeGen.getOutResultRoot() );

      if ( ec.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR ) {
        return;
      }

      if ( _runtime.getModalProgressMonitor().isCanceled() ) {
        return;
      }

      setNamespaceMap( _codeGen.getNamespaceMap() );

      // If output validation was desired, then compile the expression
      if ( ( _codeGen != null ) && ( _codeGen.getOutValidateRoot() != null )
          && ( _useOutputValidation ) ) {

        // With more than one output write, output validation is only possible
        // when an override write runtime is present
        if ( ( _map.getOutputMapElem() != null )
            && ( _map.getOutputMapElem().getExprCount( 5 ) > 1 )
            && ( getOverrideIoWriteRuntime() == null ) ) {
          ec.getExecutionStatusInternal().addItem( ExecutionStatus.FATAL,
              341 );
          return;
        }

        _outValidateCompileContext = _adaptor.compile( ec, _codeGen, _codeGen
            .getOutValidateRoot(), null );
        if ( ec.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR ) {
          return;
        }

      }

      _compiled = true;
    }
    finally {
      // Only the first failing status is kept; later calls report its errors without compiling
      // again.
      if ( ( _compileStatus == null )
          && ( ec.getExecutionStatus().getOverallSeverity() >= IStatus.ERROR ) ) {
        _compileStatus = ec.getExecutionStatus();
      }
      if ( _codeGen != null ) {
        // The code generator is released on every exit, successful or not, so _codeGen is null
        // after compile and cannot be reused.
        _codeGen.finishedWithCodegen();
      }
      _codeGen = null;
      _runtime.unlock();
    }

  }

  public ExecutionStatus prepare( MapExecutionContext ec )
  {
    if ( ec == null ) {
      // With no context given, the runtime's shared context and its status are used.
      ec = _runtime.getMapExecutionContext();
    }
      
    compile( ( MapExecutionContextInternal ) ec );
    return ec.getExecutionStatus();
  }

  /**
   * Import the input file to be mapped according to the mapping formula.
   * 
   * @param ec
   *          execution context containing an execution status
   */
  // @overridable
  protected void runSubclass( MapExecutionContextInternal ec )
  {
    super.runSubclass( ec );

    // Compile the XQuery tree
    compile( ec );

    if ( ( _compileStatus != null )
        && ( _compileStatus.getOverallSeverity() >= IStatus.ERROR ) ) {
      return;
    }

    if ( _runtime.getModalProgressMonitor().isCanceled() ) {
      return;
    }

    // Since we might have to recursively call the map execution, save
    // the old context and set this one as the thread's context
    MapExecutionContextInternal oldEc = getThreadExecutionContext();
    // The previous context is always restored in the finally block, so nested map runs see their
    // own context.
    setThreadExecutionContext( ec );

    try {
      if ( _log.isDebugEnabled() ) {
        _log.debug( "Executing map: " + getName() ); //$NON-NLS-1$
      }

      AppEditorHelper.reportProgress( Messages.StandardMapRuntimeImpl_ExecutingMap );

      // Run the compiled query, this will read the input data and produce the
      // output data
      // There will either be one or two queries: one to input validate and
      // perform output result, and one (optionally) to verify that the output
      // result is valid

      _log.debug( "Executing input validation/output results - start" );

      RuntimeAdaptorStorage storage = null;

      // This source connects the raw input to the SAX processor
      SAXSource saxSource = new SAXSource();
      MapInputReader reader = new MapInputReader( ec, this, saxSource );
      saxSource.setXMLReader( reader );
      ec.setAdaptorSource( saxSource );

      // This handler receives the SAX data (as the output of the
      // mapping)
      MapOutputContentHandler mapOutputHandler = new MapOutputContentHandler(
          ec, this );
      reader.setMapOutputContentHandler( mapOutputHandler );

      SAXResult adaptorResult = new SAXResult( mapOutputHandler );

      // Do the complete process of validation and reading & writing
      ec.setOutputValidating( false );
      if ( _outValidateCompileContext != null ) {
        // If the output validator is in use, then this output will be used as
        // an input
        ec.setRecordOutputStream( true );
      }

      ec.setAdaptorResult( adaptorResult );

      runQuery( ec, _queryCompileContext, storage, reader );

      // Only severity 64 or above stops here; lower errors still allow output validation to run.
      if ( ec.getExecutionStatus().getOverallSeverity() >= ExecutionStatus.FATAL ) {
        return;
      }
      // The run stops early when the context asks to exit so a callback can be made.
      if ( ec.isExitToAllowCallback() ) {
        return;
      }
      ec.setRecordOutputStream( false );

      _log.debug( "Executing input validation/output results - complete" );

      if ( ( _outValidateCompileContext != null ) && ( adaptorResult != null ) ) {
        // Output validation is only possible if the writer supports
        // documents
        IoWriteRuntime ioWriteRuntime = ( IoWriteRuntime ) mapOutputHandler
            .getTopLevelIoRuntime();
        // Output validation is skipped quietly when the top-level writer does not support
        // documents.
        if ( ( ioWriteRuntime != null )
            && ioWriteRuntime.getRepRuntime().isSupportsDocuments() ) {
          _log.debug( "Executing output validation - start" );

          IoReadRuntime ioReadRuntime = IoReadNode.createDefaultRuntime( this,
              ec, ioWriteRuntime.getElemNode() );
          ioReadRuntime.setAndValidateRepRuntime( ec,
              ioWriteRuntime.getElemNode(), ioWriteRuntime.getRepRuntime() );
          ioReadRuntime.setMapRuntime( this );

          // This reader takes the recorded output and delivers it to the
          // validator query
          XMLReader outputReader = ioWriteRuntime.getRepRuntime().getReader(
              ec.getExecutionStatusInternal(), ec, ioReadRuntime,
              ioWriteRuntime.getElemNode() );

          saxSource = new SAXSource();
          saxSource.setXMLReader( outputReader );
          ec.setAdaptorSource( saxSource );
          ec.setSource( ec.getRecordedOutputStream() );
          // The adaptorResult does nothing in this case
          ec.setAdaptorResult( new SAXResult( new XMLFilterImpl() ) );

          // The output-validating flag is set only for this second query, and cleared after it.
          ec.setOutputValidating( true );
          runQuery( ec, _outValidateCompileContext, storage, null );
          ec.setOutputValidating( false );

          _log.debug( "Executing output validation - complete" );
        }
      }
    }
    catch ( Exception ex ) {
      ec.getExecutionStatusInternal().addItem( ExecutionStatus.FATAL,
          202, ex );
    }
    finally {
      setThreadExecutionContext( oldEc );
    }
  }

  private void runQuery( MapExecutionContextInternal ec,
      CompileContext compileContext, RuntimeAdaptorStorage storage,
      MapInputReader reader )
  {
    setQueryTextReported( false );
    try {
      storage = _adaptor.storeInput( ec, compileContext, storage );

      // Only run the query here if there is no input reader
      if ( ( reader == null ) && ( storage != null ) ) {
        getRuntimeAdaptor().executeQuery( ec, compileContext, storage );
      }
    }
    catch ( Exception ex ) {
      String errorString = null;
      // The query text is attached to the first failure only, to avoid repeating it.
      if ( ( !isQueryTextReported() ) && ( compileContext != null ) ) {
        // Report the query text with line numbers
        errorString = Util.lineNumberString( compileContext.toString() );
        setQueryTextReported( true );
      }

      ec.getExecutionStatusInternal().addItem( ExecutionStatus.FATAL,
          202, ex, errorString );
    }
  }

  @Override
public String getRuntimeCodeString( MapExecutionContext ecxx )
  {
    MapExecutionContextInternal ec = ( MapExecutionContextInternal ) ecxx;
    if ( _log.isDebugEnabled() ) {
      _log.debug( "getXQuery: " + this ); //$NON-NLS-1$
    }

    // A fresh status is used so this call's errors do not mix with the caller's.
    ec.setExecutionStatus( new ExecutionStatusImpl( _runtime ) );
    // Compile without the editor
    AppEditor e = _runtime.getEditor();
    // The editor is set back in the finally block even if compilation throws.
    _runtime.setEditor( null );
    try {
      compile( ec );
    }
    finally {
      _runtime.setEditor( e );
    }

    // Null is returned when compilation failed or was cancelled before the query context was
    // built.
    if ( _queryCompileContext != null ) {
      return _queryCompileContext.toString();
    }
    return null;
  }

}
