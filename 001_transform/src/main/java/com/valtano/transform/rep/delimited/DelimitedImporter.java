/*
 * Imports a sample delimited text file into a struct. initializeRepNode sets the new rep node's
 * import defaults and detects the input's line-ending style. doImportSubclass then adds a rep to
 * the struct and connects a CsvReader to a CsvStructReader content handler. It parses the input to
 * build the struct and finally sets up the sample document. The CsvReader is given a
 * single-character delimiter taken from the delimited rep.
 */
package com.valtano.transform.rep.delimited;

import com.valtano.base.LoggerSupport;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

public class DelimitedImporter extends Importer
{
    private static final Log _log = LoggerSupport.makeLogger();

    @Override
    protected RepNode createRepNode(StructNode structNodeL)
    {
        // The cast requires the base class to have created a DelimitedRepNode; any other rep type
        // throws ClassCastException here.
        DelimitedRepNode repNodeL = (DelimitedRepNode) super
                .createRepNode(structNodeL);
        return repNodeL;
    }

    /**
     * By default we set certain parameters based on the style of the document that is imported.
     */
    @Override
    protected void initializeRepNode()
    {
        DelimitedRepNode repNodeL = (DelimitedRepNode) _repNode;

        // Import defaults: one leading row is skipped, ambiguous initiators and terminators are
        // ignored, and output is written as delimited.
        repNodeL.setNumRowsSkip(1);

        repNodeL.setIgnoreAmbiguousInitTerms(true);
        repNodeL.setOutputAsDelimited(true);

        if (_inputSource == null)
        {
            // No input to examine
            return;
        }

        try
        {
            Reader readerL = ResourceHelper.bufferedReaderFromInputSource(
                    _inputSource, false);
            // The whole input is read into memory. "\r\n" is tested before "\n" because every
            // Windows line ending also contains "\n". Because the test is indexOf > 0, a line
            // ending at the very first character is not counted. If neither is found, the newline
            // type is left as it was.
            String contentL = Util.getStringFromReader(readerL);
            // Look for newlines

            if (contentL.indexOf("\r\n") > 0)
            {
                repNodeL.setNewLineType(DelimitedRepNode.NL_WINDOWS);
            }
            else if (contentL.indexOf("\n") > 0)
            {
                repNodeL.setNewLineType(DelimitedRepNode.NL_UNIX);
            }
        }
        catch (FileNotFoundException e)
        {
            // Not possible!
            Util.impossible(e);
        }
        catch (IOException e)
        {

        }
        catch (SAXException e)
        {

        }
        catch (CoreException e)
        {

        }
    }

    @Override
    public void setDirPath(String dirPath)
    {
        setupStructDirPath(dirPath);
    }

    /**
     * Handle doing the actually import, based on the type of the Rep
     */
    @Override
    public void doImportSubclass(IProgressMonitor progress)
            throws java.lang.Exception
    {
        // Order matters here: the path is committed, a rep is added so that getRepByType can find
        // the delimited rep, the readers are connected, and only then is the input parsed and the
        // sample document set up.
        commitNodePathWithoutWizard();
        StructNode structNodeL = (StructNode) _importReposNode;

        // Add a rep to the struct
        structNodeL.addRep(structNodeL.findType(172), null);

        // Construct just enough of the machinery for construction
        // of the struct
        StructReader structReaderL = new StructReader(structNodeL,
                structNodeL.getProjectNode(), _editorApi.getRuntime());
        // CsvStructReader is the SAX content handler for the parse; it is given the rep node and
        // the StructReader built just above.
        CsvStructReader csvSructReaderL = new CsvStructReader(structNodeL,
                _repNode, structReaderL);

        DelimitedRepNode delimitedRepNodeL = (DelimitedRepNode) structNodeL
                .getRepByType(173);

        // CsvReader holds a char delimiter, so the rep's getDelimiterToUse string is narrowed to
        // one character.
        _xmlReader = new CsvReader();
        ((CsvReader) _xmlReader)._delimiter = toCharDelimiter(delimitedRepNodeL
                .getDelimiterToUse());
        _xmlReader.setContentHandler(csvSructReaderL);

        doImportParse(_inputSource);
        setupSampleDocument();
    }

    /**
     * The two-character text backslash-t becomes a real tab, null or empty becomes a space, and
     * any other string gives its first character, so "||" yields '|'.
     */
    private char toCharDelimiter(String delimiter)
    {
        if ("\\t".equals(delimiter))
        {
            return '\t';
        }

        if (delimiter == null || "".equals(delimiter))
        {
            return ' ';
        }
        return delimiter.charAt(0);
    }
}
