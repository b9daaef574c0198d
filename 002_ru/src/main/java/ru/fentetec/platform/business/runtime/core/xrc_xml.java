package ru.fentetec.platform.business.runtime.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import ru.fentetec.platform.business.runtime.core.xrc_xmldom.handle;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.DbmsLob;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.crpwd.util.Base64;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class xrc_xml extends Package 
{
	private static final long serialVersionUID = 1L;

	private static final ILogger log = Logger.getLogger(xrc_xml.class);
	
	 
    /**
     * Constants defining max message length
     */    
	public static final Number MAX_MSG_LEN = new Number(256);

    /**
     * Constants to define Success or error conditions for DOM operations
     */
    
  public static final Number DOM_SUCCESS  = new Number(-1);
  
  /**
   * The INDEX_SIZE_ERR is thrown if an index or size is negative, or greater than the allowed value.
   */
  public static final Number DOM_INDEX_SIZE_ERR  = new Number(1);

  /**
   *  The DOMSTRING_SIZE_ERR is thrown if the specified range
   *  of text does not fit into a DOMString
   */
  public static final Number DOM_DOMSTRING_SIZE_ERR = new Number(2);

  /**
   * The HIERARCHY_REQUEST_ERR is thrown if any node is inserted somewhere in the DOM tree
   * where it doesn't belong.
   */
  public static final Number DOM_HIERARCHY_REQUEST_ERR=new Number(3);

  /**
   *  WRONG_DOCUMENT_ERR is thrown if a node is used in a different
   *  document than the one that created it. Attempt
   *  to use an attribute in an element where it has not been created
   */
  public static final Number DOM_WRONG_DOCUMENT_ERR=new Number(4);

  /**
   *  INVALID_CHARACTER error
   */
  public static final Number DOM_INVALID_CHARACTER_ERR=new Number(5);

  /**
   * NO_DATA_ALLOWED_ERR=6
   */
  public static final Number DOM_NO_DATA_ALLOWED_ERR=new Number(6);

  /**
   *  The NO_MOD_ALLOWED_ERR is raised if an attempt is
   *  made to modify an object where modifications are not allowed.
   */
  public static final Number DOM_NO_MOD_ALLOWED_ERR=new Number(7);

  /**
   * The NOT_FOUND_ERR is raised when a node is accessed that does not exist in the tree.
   */
  public static final Number DOM_NOT_FOUND_ERR=new Number(8);

  /**
   *  The NOT_SUPPORTED_ERR is raised if the implementation does
   *  not support the type of object requested.
   */
  public static final Number DOM_NOT_SUPPORTED_ERR=new Number(9);

  /**
   * INUSE_ATTRIBUTE_ERR is raised if an attempt is made to a attribute
   * that is already in use elsewhere
   */
  public static final Number DOM_INUSE_ATTRIBUTE_ERR = new Number(10);

  /**
   * INVALID_STATE_ERR is raised if an attempt is made to use an object that is
   * no longer usable.
   */
  public static final Number DOM_INVALID_STATE_ERR = new Number(11);

  /**
   * SYNTAX_ERR is raised if an invalid or illegal String is specified.
   */
  public static final Number DOM_SYNTAX_ERR = new Number(12);

  /**
   * INVALID_MODIFICATION_ERR is raised if an attempt is made to modify the
   * type of the underlying object.
   */
  public static final Number DOM_INVALID_MODIFICATION_ERR = new Number(13);

  /**
   * NAMESPACE_ERR is raised if an attempt is made to create or change an object
   * in a way which is incorrect with requard to namespaces.
   */
  public static final Number DOM_NAMESPACE_ERR = new Number(14);

  /**
   * INVALID_ACCESS_ERR is raised if a parameter or an operation is not
   * supported by the underlying object.
   */
  public static final Number DOM_INVALID_ACCESS_ERR = new Number(15);
  
  // external entities are resolved to empty content
  private static final EntityResolver EMPTY_ENTITIES = new EntityResolver()
	{
	  @Override
	  public InputSource resolveEntity(String publicId, String systemId) throws SAXException
          {
              InputSource  source = new InputSource();
              source.setCharacterStream(new StringReader("")); 
	      return source;
         }
	};

  public final class Locals {
    private DocumentBuilderFactory factory = null;
    private DocumentBuilder parser = null;
    private Document doc = null;

    public Locals(DocumentBuilderFactory factory, DocumentBuilder parser) {
    		super();
    	    setFactory(factory);
		    setParser(parser);
	    }

		public DocumentBuilderFactory getFactory() {
			return factory;
		}

		public void setFactory(DocumentBuilderFactory factory) {
			this.factory = factory;
		}

		public DocumentBuilder getParser() {
			return parser;
		}

		public void setParser(DocumentBuilder parser) {
			this.parser = parser;
		}

		public Document getDoc() {
			return doc;
		}

		public void setDoc(Document doc) {
			this.doc = doc;
		}
        
		public Document newDoc() {
			return parser.newDocument();
		}

	}

    
  /**
   * Collects parser warnings and errors into one message. Each added piece is kept only while the
   * total stays under MAX_MSG_LEN (256); longer pieces are dropped, but the separator prefix and
   * line break are always appended.
   */
  public class XrcErrorHandler implements ErrorHandler
  {
    private boolean	    fSawErrors;
    private Varchar2	nl = new Varchar2();
    private Varchar2    msg = new Varchar2();
    
    public XrcErrorHandler(){
        fSawErrors = false;
        msg.assign(Null.toVarchar2());
        nl.assign("\n");
    }

    
    public boolean getSawErrors()
    {
        return fSawErrors;
    }


    public void error(SAXParseException exception) throws SAXException
    {
      msg.assign(msg.concat(new Varchar2("\nError at file ")));
      handleError(exception);        
    }
    

    public void fatalError(SAXParseException exception) throws SAXException
    {
      msg.assign(msg.concat(new Varchar2("\nFatal Error at file ")));
      handleError(exception);              
    }


    public void warning(SAXParseException exception) throws SAXException
    {
      msg.assign(msg.concat(new Varchar2("\nWarning at file ")));
      handleError(exception);                          
    }

    public boolean handleError(SAXParseException exception)
    {
    	Varchar2 tmp = new Varchar2();
        fSawErrors = true;
        tmp.assign(", line " + exception.getLineNumber() + ", char " + exception.getColumnNumber() + "\n");
        // The position and the message are checked separately, so a long message can be dropped
        // while its line and column are still kept.
        if(msg.length().add(tmp.length()).lt(MAX_MSG_LEN).booleanValue())
          msg.assign(msg.concat(tmp));   
        tmp.assign(exception.getMessage());
        if(msg.length().add(tmp.length()).lt(MAX_MSG_LEN).booleanValue())
          msg.assign(msg.concat(tmp)); 
        return true;
    }

    public void handleError(SAXException toCatch) 
    {
      handleError(new Varchar2(toCatch.getMessage()));
    }

	public void handleError(Varchar2 err) {
		fSawErrors = true;
		// The line break is added before the length check, so the message grows even when err
		// itself is dropped.
		msg.assign(msg.concat(nl));
		if (msg.length().add(err.length()).lt(MAX_MSG_LEN).booleanValue()) {
			msg.assign(msg.concat(err));
		}
	}
	
	public Varchar2 getErrors() {
		return msg;
	}

  }

  public void initialize(Varchar2 err)
  {  }
  
  public static final Varchar2 toUnicode(Varchar2 str)
  {
    return new Varchar2(str);
  }


  /**
   * Builds a parser with external entities resolved to empty text and validation off. On any
   * failure the handle is cleared, so callers must test it for null.
   */
  public void newparser(final handle id)
  {
    try	{
      DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
      
      // setIgnoringElementContentWhitespace only takes effect for validated documents that have a
      // DTD content model.
      factory.setIgnoringElementContentWhitespace(true);
      factory.setExpandEntityReferences(false);

      id.assign(new Locals(factory, factory.newDocumentBuilder()));
      
      ((Locals) id.getValue()).getParser().setEntityResolver(EMPTY_ENTITIES);

      // Validation is switched off explicitly. setvalidationmode rebuilds the parser from the
      // factory, so later calls take effect on this handle.
      setvalidationmode(id, new Number(0));
	
    } catch (Exception e)
      {
	id.assign(null);
      }
  }

  
  public void freeparser(handle id)
  {
    if(Boolean.not(id.isNull()).booleanValue())
      {
 	id.assign(null);
      }
  }


  /**
   * Sets the validation mode of parser to be used
   */
  public void setvalidationmode(handle id, Number yes)
  {
      if((id.isNull()).booleanValue())
          return;

      Locals locals;
      locals = (Locals) id.getValue();
      
      // Any value greater than 0 turns validation on; zero or a negative value turns it off.
      locals.getFactory().setValidating(yes.gt(0).booleanValue());
      try {
        DocumentBuilder parser = locals.getFactory().newDocumentBuilder();
        parser.setEntityResolver(EMPTY_ENTITIES);
        locals.setParser(parser);
      } catch (ParserConfigurationException e) {
        // the current parser is kept
      }
  }


  public void getvalidationmode(handle id, Number yes)
  {
      if((id.isNull()).booleanValue())
          return;

      Locals locals;
      locals = (Locals) id.getValue();
      
      yes.assign(locals.getFactory().isValidating() ? new Number(1) : new Number(0));
  }
  
  /**
   * Parses the given document
   */
   public void parse(handle id, Varchar2 url, Varchar2 err)
   {
       if((id.isNull()).booleanValue())
       {
	   err.assign("Invalid parser handle");
	   return;
       }

       Locals locals = (Locals) id.getValue();
      XrcErrorHandler errorHandler = new XrcErrorHandler();

      Document doc;
      locals.getParser().setErrorHandler(errorHandler);
      try
      {
        try
        {
					Class<?> cls = Class.forName(
							"ru.fentetec.platform.business.runtime.core.stdio");
					Method method = cls.getDeclaredMethod("getFile", Varchar2.class);
					method.setAccessible(true);

					Object file = method.invoke(cls.newInstance(), url);

					if (file == null) {
						throw new FileNotFoundException("File " + url + " not found.");
					}

					url.assign(file);
        } catch (Throwable t) {
	    throw new CoreRuntimeException(t);
        }
        // The locator lookup above must run first: url is overwritten with the resolved file
        // value, and any failure there, including a null result, is rethrown as
        // CoreRuntimeException rather than reported through err.
        doc = locals.getParser().parse(url.getValue());
        doc.normalize();
        locals.setDoc(doc);
      }
      catch (SAXException toCatch) {
	  errorHandler.handleError(toCatch);
      } catch (Exception e)
        {
	    Varchar2 tmp = new Varchar2();
	    tmp.assign(e.getMessage());
	    errorHandler.handleError(new Varchar2("\nUnexpected exception: ").concat(tmp));
        }
      if (errorHandler.getSawErrors())
        {
            err.assign(errorHandler.getErrors());
        }
      else
	  err.assign(Null.toVarchar2());
    }
    
    
  /**    
   * Picks the charset from the encoding attribute of the XML declaration.
   */    
  private String getCharset(String charset) {

    // Matches encoding= followed by quotes or spaces, case-insensitive; for example
    // encoding="UTF-8" yields "UTF8". Only the four listed names are mapped, and any other or
    // absent encoding falls back to ISO-8859-5.
    String regExpEnc = "encoding *=[ \"']+(.*?)[ \"']+";
    Pattern patternEnc = Pattern.compile(regExpEnc, Pattern.CASE_INSENSITIVE);
    Matcher matcher = patternEnc.matcher(charset);

    if (matcher.find()) {
      String cset=(matcher.group(1));
      switch (cset.toLowerCase() ) {
        case "windows-1251" : return "WINDOWS-1251";
        case "koi8-r"       : return "KOI8_R";
        case "utf-8"        : return "UTF8";
        case "utf-16"       : return "UTF-16";
      }
    }
    return "ISO-8859-5"; //default charset
  }

    
  private boolean getDeclaration(String charset) {

    String regExpEnc = "<\\?xml version *=[ \"']+(.*?)[ \"']+";
    Pattern patternEnc = Pattern.compile(regExpEnc, Pattern.CASE_INSENSITIVE);
    Matcher matcher = patternEnc.matcher(charset);

    if (matcher.find()) {
      return true;
    }
    return false;
  }

  public void parsebuffer(handle id, Varchar2 doc, Varchar2 err) {
    byte[] vl = new byte[0];
    if (doc!=null && !doc.isNull_booleanValue()) {
      // The charset and declaration flag are stored on the handle before encoding, so the byte
      // conversion and the later InputSource encoding both use the same name taken from the text's
      // own XML declaration.
      id.setCurEncoding(getCharset(doc.getValue()));
      id.setDeclaration(getDeclaration(doc.getValue()));
      try {
         // If the encoding name is rejected, the exception is only printed and vl stays empty, so
         // the parse below runs on zero bytes and reports the parser's error through err.
         vl = doc.getValue().getBytes(id.getCurEncoding());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
            
    parsebuffer(id, vl, err);
  }
    
  private void parsebuffer(handle id, byte[] doc, Varchar2 err)
  {
    if((id.isNull()).booleanValue())
      {
	err.assign("Invalid parser handle");
	return;
      }

    Document doc1;

    Locals locals = (Locals) id.getValue();

    XrcErrorHandler errorHandler = new XrcErrorHandler();
    DocumentBuilder docBuilder = locals.getParser();
    
    docBuilder.setErrorHandler(errorHandler);
    
    try
      {
        InputSource is = new InputSource(new ByteArrayInputStream(doc));
        is.setEncoding(id.getCurEncoding());
	    doc1 = docBuilder.parse(is);
	    locals.setDoc(doc1);
      }
    catch (SAXException toCatch) 
      {
	    errorHandler.handleError(toCatch);
      }
    catch (Exception e)
    {
	    Varchar2 tmp = new Varchar2();
	    tmp.assign(e.getMessage());
	    errorHandler.handleError(new Varchar2("\nUnexpected exception: ").concat(tmp));
    }


      if (errorHandler.getSawErrors())
        {
            err.assign(errorHandler.getErrors());
        }
      else
        err.assign(Null.toVarchar2());
    }

  /**
   * Parses the given document clob field.
   */
  public void parseclob(handle id, Clob cl, Varchar2 err)
  {
      parsebuffer(id,cl.toVarchar2(),err);
  }
    
    
  /**
   * Parses the given document blob field.
   */
  public void parseblob(handle id, Blob bl, Varchar2 err)
  {
      parsebuffer(id, bl.getValue(), err);
  }
    

  /**
   * Returns instance of document representing document
   */
  public void getdocument(handle id, handle doc)
  {
      if((id.isNull()).booleanValue())
	return;

      Locals locals = (Locals) id.getValue();
    
      Node node = locals.getDoc();
      doc.assign(node);
  }

  /**
   * Returns document element of the given document
   */
    public void getdocumentelement(handle id, handle id2)
    { 
	if((id.isNull()).booleanValue()){
	    id2.assign(null);
	    return;
	}
        // Despite its name, id here must already hold a Document, not a parser handle.
        Node node = (Node)id.getValue();        
        id2.assign(((Document)node).getDocumentElement());        
    }

  /**
   * Returns the owner document of the given node
   */
    public void getownerdocument(handle nodeId, handle docId)
    { 
	if((nodeId.isNull()).booleanValue()){
	    docId.assign(null);
	    return;
	}
    	docId.assign(((Node)nodeId.getValue()).getOwnerDocument());        
    }
    
  /**
   * Returns node's name
   */
  public void getlocalname(handle id, Varchar2 str)
  {
      Varchar2 tmp = new Varchar2();
      
      if((id.isNull()).booleanValue())
      {
	  str.assign(Null.toVarchar2());
	  return;
      }

      Node node = (Node) id.getValue();
      tmp.assign(node.getLocalName());
      
      if (tmp.isNull_booleanValue())
	  str.assign(Null.toVarchar2());
      else
	  str.assign(tmp);
  }
  
  
  public void getnamespace(handle id, Varchar2 str)
  {
      Varchar2 tmp = new Varchar2();
      
      if((id.isNull()).booleanValue())
      {
	  str.assign(Null.toVarchar2());
	  return;
      }

      Node node = (Node) id.getValue();
      tmp.assign(node.getNamespaceURI());
      
      if (tmp.isNull_booleanValue())
	  str.assign(Null.toVarchar2());
      else
	  str.assign(tmp);
  }
  

    /**
     * Returns a duplicate node
     */    
    public void clonenode(handle id, Boolean deep, handle nodeId)
    {
	if((id.isNull()).booleanValue())
	    {
		nodeId.assign(null);;
		return;
	    }
	else
	    nodeId.assign(((Node)id.getValue()).cloneNode(deep.booleanValue()));
    }

    /**
     * Sets node's value
     */    
    public void setnodevalue(handle id, Varchar2 nodevalue)
    {
	if((id.isNull()).booleanValue())
	    return;

	((Node)id.getValue()).setNodeValue(nodevalue.toString());        
    }
  /**
   * Returns attribute node
   */
  public void getattributenode(handle elemId, Varchar2 name, handle attrId)
  {
      if((elemId.isNull()).booleanValue() || name.isNull_booleanValue())
      {
	  attrId.assign(null);
	  return;
      }
    
    attrId.assign(((Element) elemId.getValue()).getAttributeNode(name.getValue()));
  }



  /**
   * Returns attribute 
   */
  public void getattribute(handle elemId, Varchar2 name, Varchar2 attr)
  {
      if((elemId.isNull()).booleanValue() || name.isNull_booleanValue())
      {
	  attr.assign(Null.toVarchar2());
          return;
      }
    
    attr.assign(((Element) elemId.getValue()).getAttribute(name.getValue()));
  }


  /**
   *Returns a node list of children by the given tagname
   */
  public void getchildrenbytagname(handle elemId, Varchar2 name, handle nodeListId)
  {
      if((elemId.isNull()).booleanValue() || name.isNull_booleanValue())
      {
	  nodeListId.assign(null);
	  return;
      }
    
    nodeListId.assign(((Element) elemId.getValue()).getElementsByTagName(name.getValue()));
  }


  /**
   *Returns all children of the given node
   */
  public void getchildnodes(handle nodeId, handle nodeListId)
  {
      if((nodeId.isNull()).booleanValue())
      {
	  nodeListId.assign(null);
	  return;
      }
      else
          nodeListId.assign(((Node) nodeId.getValue()).getChildNodes());
  }


  /**
   * Returns name of the given node 
   */ 
  public void getnodename(handle id, Varchar2 str)
  {
      Varchar2 tmp = new Varchar2();
    
      if( (id.isNull()).booleanValue() )
      {
	  str.assign(Null.toVarchar2());
	  return;
      }
        
      Node node = (Node) id.getValue();
    
      tmp.assign(node.getNodeName());
      if (tmp.isNull_booleanValue())
	  str.assign(Null.toVarchar2());
      else
	  str.assign(tmp);
  }


  /**
   * Returns value of the given node
   */
  public void getnodevalue(handle id, Varchar2 str)
  {
      Varchar2 tmp = new Varchar2();
      
      if((id.isNull()).booleanValue())
      {
	  str.assign(Null.toVarchar2());
	  return;
      }

      Node node = (Node) id.getValue();
      tmp.assign(node.getNodeValue());
      
      if (tmp.isNull_booleanValue())
	  str.assign(Null.toVarchar2());
      else
	  str.assign(tmp);
  }

  /**
   * Returns value of the given node
   */
  public void getnodevalue(handle id, Clob cl, Varchar2 err)
{
	Varchar2 str = new Varchar2();
	err.assign(Null.toVarchar2());
      
	if((id.isNull()).booleanValue()) {
		str.assign(Null.toVarchar2());
		return;
	}
	
	getnodevalue(id, str);
      
	// The clob is emptied first and then fully rewritten with the node value starting at offset 1.
	DbmsLob.trim(cl, Number.ZERO());
	DbmsLob.write(cl, str.length(), Number.ONE(), str);
}


  /**
   * Returns type of the given node
   */
  public void getnodetype(handle id, Number type)
  {
      if((id.isNull()).booleanValue())
      {
	  type.assign(Null.toNumber());
	  return;
      }

      Node node = (Node) id.getValue();
      short stype = node.getNodeType();
      type.assign(stype);
  }


  /**
   * Returns the father node
   */
  public void getparentnode(handle id, handle id2)
  {
      if((id.isNull()).booleanValue())
      {
	  id2.assign(null);
	  return;
      }

    id2.assign(((Node) id.getValue()).getParentNode());
  }


  /**
   * Checks if the given node has atleast one child
   */
  public void haschildnodes(handle id, Boolean res)
  {
      if((id.isNull()).booleanValue())
      {
	  res.assign(Null.toBoolean());
	  return;
      }

    res.assign(((Node) id.getValue()).hasChildNodes());
  }


  /**
   * Returns the first non-text child
   */
  public void getfirstchild(handle id, handle id2)
  {
      if((id.isNull()).booleanValue())
      {
	  id2.assign(null);
	  return;
      }

    // A text child is skipped unless it is the last child, so a node whose only children are text
    // nodes returns its last text node, not null.
    NodeList nodeList = ((Node) id.getValue()).getChildNodes();
    if (nodeList != null && nodeList.getLength() > 0) {
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node child = nodeList.item(i);

        if (!(child instanceof Text)) {
          id2.assign(child);
          return;
        }
        if (child.getNextSibling()==null) {
          id2.assign(child);
          return;
        }
      }
    }
    id2.assign(null);
  }



  /**
   * Returns the last non-text child
   */
  public void getlastchild(handle id, handle id2)
  {
      if((id.isNull()).booleanValue())
      {
	  id2.assign(null);
	  return;
      }

    NodeList nodeList = ((Node) id.getValue()).getChildNodes();
    if (nodeList != null && nodeList.getLength() > 0) {
      // Mirrors getfirstchild: text children are skipped unless the text node is the first child.
      for (int i=nodeList.getLength()-1; i>=0; i--) {
        Node child = nodeList.item(i);
        if (!(child instanceof Text)) {
          id2.assign(child);
          return;
        }
        if (child.getPreviousSibling()==null) {
          id2.assign(child);
          return;
        }
      }
    }
    id2.assign(null);
  }



  /**
   * Gets the next sibling of the given node
   */
  public void getnextsibling(handle id, handle id2)
  {
      if((id.isNull()).booleanValue())
      {
	  id2.assign(null);
	  return;
      }

    // If there is no next sibling, child is null, fails the instanceof test, and null is assigned
    // on the first pass, so the loop never dereferences null.
    Node child = ((Node) id.getValue()).getNextSibling();
    do {
      if (!(child instanceof Text)) {
        id2.assign(child);
        return;
      }
      child = child.getNextSibling();
    } while (child!=null);
    id2.assign(null);
  }


  /**
   * Returns all the attributes of the given node
   */
  public void getattributes(handle id, handle id2)
  {
      if((id.isNull()).booleanValue())
      {
	  id2.assign(null);
	  return;
      }

    id2.assign(((Node) id.getValue()).getAttributes());
  }

  
  /**
   * item for named node maps
   */
  public void item_namednodemap(handle id, Number idx, handle id2)
  {
      if((id.isNull()).booleanValue() || idx.isNull_booleanValue())
      {
	  id2.assign(null);
	  return;
      }
    
    id2.assign(((NamedNodeMap) id.getValue()).item(idx.getIntValue()));
  }

  
  /**
   * Inserts the new node
   */    
  public void insertbefore(handle nId, handle newChildId, handle refChildId, handle nodeId)
  {
      if((nId.isNull()).booleanValue() || newChildId.isNull().booleanValue() || refChildId.isNull().booleanValue())
      {
	  nodeId.assign(null);
	  return;
      }
      nodeId.assign(((Node) nId.getValue()).insertBefore(((Node) newChildId.getValue()),((Node) refChildId.getValue())));
    
  }
  
  /**
   * Adopt new node
   */    
  public void adoptnode(handle docId, handle srcnodeId, handle nodeId)
  {
      if((docId.isNull()).booleanValue() || srcnodeId.isNull().booleanValue())
      {
	  nodeId.assign(null);
	  return;
      }
      nodeId.assign(((Document) docId.getValue()).adoptNode(((Node) srcnodeId.getValue())));
    
  }


  /**
   * Item for node list
   */
  public void item_nodelist(handle nodeListId, Number idx, handle nodeId)
  {
      if((nodeListId.isNull()).booleanValue() || idx.isNull_booleanValue())
      {
	  nodeId.assign(null);
	  return;
      }
        
    nodeId.assign(((NodeList) nodeListId.getValue()).item(idx.getIntValue()));
  }


  /**
   * Returns the number of nodes from the given named node map
   */
  public void getlength_namednodemap(handle id, Number length)
  {
      if((id.isNull()).booleanValue())
      {
	  length.assign(Null.toNumber());
	  return;
      }

    int res;
    res = ((NamedNodeMap) id.getValue()).getLength();
    length.assign(res);
  }

  
  /**
   * Returns the number of nodes from the given node list
   */
  public void getlength_nodelist(handle id, Number length)
  {
      if((id.isNull()).booleanValue())
      {
	  length.assign(Null.toNumber());
	  return;
      }

    int res;
    res = ((NodeList) id.getValue()).getLength();
    length.assign(res);
  }


  /**
   * Returns the number of characters in the given string
   */
  public void getlength_characterdata(handle id, Number length)
  {
      if((id.isNull()).booleanValue())
      {
	  length.assign(Null.toNumber());
	  return;
      }
    
        int res;
        res = ((CharacterData) id.getValue()).getLength();
        length.assign(res);
  }


  /**
   * Extracts a range of data from the node.
   */
  public void substringdata(handle id, Number offset, Number cnt, Varchar2 data)
  {
      if((id.isNull()).booleanValue())
      {
	  data.assign(Null.toVarchar2());
	  return;
      }
        
    data.assign(((CharacterData) id.getValue()).substringData(offset.getIntValue(),cnt.getIntValue()));
    
  }


  /**
   * Create element
   */
    public void createelement(handle id, Varchar2 str, handle id2, Number err)
    {
	if((id.isNull()).booleanValue())
	{
	    // A null document handle yields -2, a code outside the DOM_* constants; a null element
	    // from the factory yields -5.
	    err.assign(-2);
	    id2.assign(null);
	    return;
	}

    Varchar2 tmp;
	
	tmp = toUnicode(str);

	try
	{     
          id2.assign(((Document) id.getValue()).createElement(tmp.getValue()));
          if(Boolean.not(id2.isNull()).booleanValue()){
            err.assign(DOM_SUCCESS);
          }
          else
          {
            id2.assign(null);
            err.assign(-5);
          }
	}
	catch(DOMException e) 
	{
	    id2.assign(null);
	    err.assign(e.code);
          
	}
    }


  /**
   * Set attribute for the specified element
   */
  public void setattribute(handle id, Varchar2 str, Varchar2 str2, Number err)
  {
      if((id.isNull()).booleanValue())
      {
	  // 11 matches DOM_INVALID_STATE_ERR and is used across these methods for a null handle or a
	  // null result.
	  err.assign(DOM_INVALID_STATE_ERR);
	  return;
      }

    Varchar2 tmp;
    Varchar2 tmp2;

    tmp = toUnicode(str);
    tmp2 = toUnicode(str2);

    try
      {
    ((Element) id.getValue()).setAttribute(tmp.getValue(),tmp2.getValue());
    err.assign(DOM_SUCCESS);
      }
    catch (DOMException e)
    {
	err.assign(e.code);
    }
  }


  /**
   * Create text node
   */
  public void createtextnode(handle id, Varchar2 str, handle id2)
  {
      if((id.isNull()).booleanValue())
      {
	  id2.assign(null);
          return;
      }

    Varchar2 tmp;

    tmp = toUnicode(str);

    try
      {
          if (tmp.isNull_booleanValue()){
              // A null string becomes an empty text node rather than a failure.
              id2.assign(((Document) id.getValue()).createTextNode(""));
          }
          else
              id2.assign(((Document) id.getValue()).createTextNode(tmp.getValue()));
      
      } 
    catch (DOMException e)
    {
      id2.assign(null);
    }
      
  }


  /**
   * Create text node
   */
  public void createtextnode2(handle id, Clob data, handle id2, Varchar2 err)
  {
        err.assign(Null.toVarchar2());
    
	  if((id.isNull()).booleanValue())
	  {
	      id2.assign(null);
	      return;
	  }
        
	Varchar2 tmp = toUnicode(new Varchar2(data.toString()));
	try
	{
		id2.assign(((Document) id.getValue()).createTextNode(tmp.getValue()));
	} 
	catch (DOMException e)
	{
	id2.assign(null);
        err.assign(e.getMessage());
	}
}
   /**
   * Create entity reference
   */
  public void createentityreference(handle id, Varchar2 str, handle id2)
  {
      if((id.isNull()).booleanValue())
      {
	  id2.assign(null);
          return;
      }

    Varchar2 tmp;

    tmp = toUnicode(str);

    try
      {
      id2.assign(((Document) id.getValue()).createEntityReference(tmp.getValue()));
      } 
    catch (DOMException e)
    {
      id2.assign(null);
    }
      
  }


  /**
   * Appends the new node
   */
  public void appendchild(handle id, handle id2, handle id3, Number err)
  {
      if((id.isNull()).booleanValue() || id2.isNull().booleanValue())
      {
	  err.assign(DOM_INVALID_STATE_ERR);
	  id3.assign(null);
	  return;
      }
    
    try
      {
        // appendChild runs inside the try block, so a DOMException from it is turned into an
        // error code.
        id3.assign(((Node) id.getValue()).appendChild((Node) id2.getValue()));
	  if(Boolean.not(id3.isNull()).booleanValue())
	    err.assign(DOM_SUCCESS);
      else
        {
          err.assign(DOM_INVALID_STATE_ERR);
          id3.assign(null);
        }
      }
    catch(DOMException e)
    {
        err.assign(e.code);
        id3.assign(null);
    }
  }

  /**
   * Replaces the old node with the new node
   */
  public void replacechild(handle id, handle id2, handle id3, handle id4,
                           Number err)
  {
      if((id.isNull()).booleanValue() || id2.isNull().booleanValue() || id3.isNull().booleanValue())
      {
          err.assign(DOM_INVALID_STATE_ERR);
          id4.assign(null);
          return;
      }
      
      try
      {
        id4.assign(((Node) id.getValue()).replaceChild((Node)id2.getValue(),(Node)id3.getValue()));

        if(Boolean.not(id4.isNull()).booleanValue())
          err.assign(DOM_SUCCESS);
        else
          {
            err.assign(DOM_INVALID_STATE_ERR);
            id4.assign(null);
          }
      }
      
      catch(DOMException e)
      {
      
          err.assign(e.code);
          id4.assign(null);
      }
  }
  
  /**
   * Removes node
   */
  public void removechild(handle id, handle id2, handle id3, Number err)
  {
      if((id.isNull()).booleanValue() || id2.isNull().booleanValue())
      {
          err.assign(DOM_INVALID_STATE_ERR);
          id3.assign(null);
          return;
      }
      
      try
      {
        id3.assign(((Node) id.getValue()).removeChild((Node)id2.getValue()));

        if(Boolean.not(id3.isNull()).booleanValue())
          err.assign(DOM_SUCCESS);
        else
          {
            err.assign(DOM_INVALID_STATE_ERR);
            id3.assign(null);
          }
      }
      
      catch(DOMException e)
      {
      
          err.assign(e.code);
          id3.assign(null);
      }
  }

  /**
   * Given the handle of a parsed xml document, 
   * this method writes the xml to a blob field
   */
  public void writetoblob(handle id, Blob buf, Varchar2 charset, Varchar2 err) {
    if (log.isDebugEnabled()) {
      log.debug("writetoblob call");
    }
    // The output blob is cleared before the handle check, so a failed call never leaves the old
    // content in place.
    buf.assign(new byte[0]);
    err.assign(Null.toVarchar2());
    
    if((id.isNull()).booleanValue())
    {
      err.assign("Invalid parser handle");
      return;
    }
    
    try
    {
      Document doc = (Document) id.getValue();    
      Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
      try {
     // Vendor-specific property; transformers that don't know it throw IllegalArgumentException,
     // which is ignored.
     t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
     } catch (IllegalArgumentException e) {
         // если парсер не сможет распознать свойство "is-standalone", то просто проигнорируем
     }            
     
     // Records on the handle whether the source declared its encoding; writetobuffer reads this
     // flag after the call, so it must be set before any failure can occur.
     if (doc.getXmlEncoding()!=null)  // если исходный xml в документе явно указал используемую кодировку
       id.setEnc(true);
     else
       id.setEnc(false);
        
        if(charset != null && !charset.isNull_booleanValue()) {
          if (log.isDebugEnabled()) {
            log.debug("encoding: " + StringLibrary.convertCharsetName(charset.getValue()));
          }
          t.setOutputProperty(OutputKeys.ENCODING, StringLibrary.convertCharsetName(charset.getValue()));
        }
        else {
          if (log.isDebugEnabled()) {
            log.debug("encoding: " + (id.isEnc() ? doc.getXmlEncoding() : "ISO-8859-5"));
          }  
          t.setOutputProperty(OutputKeys.ENCODING, (id.isEnc()) ? doc.getXmlEncoding() : "ISO-8859-5");
        }
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
	StreamResult sr = new StreamResult(out);
	// Only the document element is serialized, so prolog nodes such as comments or a DOCTYPE
	// before the root are not written.
	t.transform(new DOMSource((doc).getDocumentElement()), sr);
        if (log.isTraceEnabled()) {
          log.trace("out:" + bytesToString(out.toByteArray()));
        }  

        buf.assign(out.toByteArray());

    if (log.isTraceEnabled()) {
      log.trace("buf:" + bytesToString(buf.getValue()));
    }      
        
      }
    catch (Exception e)
    {
      err.assign(new Varchar2(e.getMessage()));
    }
  }
    
    
  /**
   * Given the handle of a parsed xml document, 
   * this method writes the xml to a varchar buffer
   */
  public void writetobuffer(handle id, Varchar2 buf, Varchar2 charset, Varchar2 err)
  {
    String tmp;
    Blob buf2 = new Blob();

    writetoblob(id, buf2, charset, err);
    String cs = "ISO-8859-5";
    if (charset != null && !charset.isNull_booleanValue())
      cs = StringLibrary.convertCharsetName(charset.getValue());
    else if (err.isNull_booleanValue() && id.isEnc())
      cs = ((Document) id.getValue()).getXmlEncoding();

    try {
      // The bytes are read back in the same charset that writetoblob used.
      tmp = new String(buf2.getValue(), cs);
    } catch (UnsupportedEncodingException e) {
      throw new CoreRuntimeException(e);
    }

    // When the source document declared no encoding, the encoding attribute that the transformer
    // writes is stripped again, so the text carries no charset claim.
    if (!id.isEnc()) {
      tmp = tmp.replaceFirst(" encoding=\".*?\"", "");
    }    
        
    if (tmp.trim().isEmpty())
      buf.assign("");
    else
      buf.assign(tmp);
        
    if (log.isTraceEnabled())
      log.trace("xml:\n" + buf.getValue());
  }

  private String bytesToString(byte[] inData) {
    String res = "";
    for (int i=0; i<inData.length; i++) {
      res=res + inData[i];
    }
    return res;
  }

  /**
   * Given the handle of a parsed xml document, 
   * this method writes the xml to a file
   */
    public void writetofile(handle id, Varchar2 str, Varchar2 charset, Varchar2 err)
    {
        err.assign(Null.toVarchar2());

	if((id.isNull()).booleanValue())
	{
	    err.assign("Invalid parser handle");
	    return;
	}

	try
	    {
		Document doc = (Document) id.getValue();
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		try {
		   t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
	    } catch (IllegalArgumentException e) {
             // если парсер не сможет распознать свойство "is-standalone", то просто проигнорируем
      }            
			if (doc.getXmlEncoding()!=null)  // если исходный xml в документе явно указал используемую кодировку
      id.setEnc(true);
    else
      id.setEnc(false);
        
        if(charset != null &&  !charset.isNull_booleanValue() )
          t.setOutputProperty(OutputKeys.ENCODING, StringLibrary.convertCharsetName(charset.getValue()));
        else
          t.setOutputProperty(OutputKeys.ENCODING, (id.isEnc()) ? doc.getXmlEncoding() : "ISO-8859-5");

        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource((doc).getDocumentElement()), new StreamResult(new File(str.getValue())));
	    }
	catch (Exception e)
	    {
		err.assign(new Varchar2(e.getMessage()));
	    }
    }
    

    /**
     * Given the handle of a parsed xml document, 
     * this method writes the xml to a clob field
     */
    public void writetoclob(handle id, Clob cl, Varchar2 charset, Varchar2 err)
    {
        err.assign(Null.toVarchar2());
	// The clob is emptied even if the handle turns out to be null, so callers see an empty result
	// together with the error.
	DbmsLob.trim(cl,Number.ZERO());
	
	if((id.isNull()).booleanValue())
	{
	    err.assign("Invalid parser handle");
	    return;
	}

	try
	    {
		Document doc = (Document) id.getValue();
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		try {
			t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
	    } catch (IllegalArgumentException e) {
             // если парсер не сможет распознать свойство "is-standalone", то просто проигнорируем
      }            
      if (doc.getXmlEncoding()!=null)  // если исходный xml в документе явно указал используемую кодировку
        id.setEnc(true);
      else
        id.setEnc(false);
        
        if(charset != null && !charset.isNull_booleanValue())
          t.setOutputProperty(OutputKeys.ENCODING, StringLibrary.convertCharsetName(charset.getValue()));
        else
          t.setOutputProperty(OutputKeys.ENCODING, (id.isEnc())?((Document)id.getValue()).getXmlEncoding() : "ISO-8859-5");
        
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        
                 
		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);
		t.transform(new DOMSource((doc).getDocumentElement()), sr);
		String stringResult = new String(sw.getBuffer());
		DbmsLob.trim(cl,Number.ZERO());
        DbmsLob.write(cl, new Number(stringResult.length()), Number.ONE(), new Varchar2(stringResult));
	    }
	catch (Exception e)
	    {
		err.assign(new Varchar2(e.getMessage()));
	    }
    }

    /**
     * Given the handle of a parsed xml document node, 
     * this method writes the xmlnode xml to a clob field
     */
    public void writenodetoclob(handle id, Clob cl, Varchar2 charset, Varchar2 err)
    {
        err.assign(Null.toVarchar2());
        DbmsLob.trim(cl,Number.ZERO());
	
	if((id.isNull()).booleanValue())
	{
	    err.assign("Invalid parser handle");
	    return;
	}

	try
	    {
		Node node = (Node) id.getValue();
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		try {
		   t.setOutputProperty("http://www.oracle.com/xml/is-standalone", "yes");
	    } catch (IllegalArgumentException e) {
             // если парсер не сможет распознать свойство "is-standalone", то просто проигнорируем
      }            
        // Unlike writetoclob, no default applies here: charset must be non-null, or the resulting
        // exception is reported through err.
        t.setOutputProperty(OutputKeys.ENCODING, StringLibrary.convertCharsetName(charset.getValue()));
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        
                 
		StringWriter sw = new StringWriter();
		StreamResult sr = new StreamResult(sw);
		t.transform(new DOMSource(node), sr);
		String stringResult = new String(sw.getBuffer());
		DbmsLob.trim(cl,Number.ZERO());
        DbmsLob.write(cl, new Number(stringResult.length()), Number.ONE(), new Varchar2(stringResult));
	    }
	catch (Exception e)
	    {
		err.assign(new Varchar2(e.getMessage()));
	    }
    }
    
    private String getCharSet()    {
        
        String charset = standard.getNlsParameter("NLS_CHARACTERSET");
        charset = StringLibrary.convertCharsetName(charset);
        return (charset);
    }
    
    
    public void encodebase64(Clob cl, Number overwrite, Varchar2 err)    {
        err.assign(Null.toVarchar2());
        try {
            // The clob text is converted to bytes in the database charset read from
            // NLS_CHARACTERSET before it is Base64-encoded; decodebase64 reverses this using the
            // same charset.
            String encodeString = Base64.encode((new String(cl.toString())).getBytes(getCharSet()));
            write2Clob(cl,encodeString,encodeString.length(),overwrite);
        } catch (Exception e) {
            err.assign(e.getMessage());
        } 
     }

    public void decodebase64(Clob cl,Number overwrite, Varchar2 err) {
        err.assign(Null.toVarchar2());
        try {
            String decodeString = new String(Base64.decode(new String(cl.toString())),getCharSet());
            write2Clob(cl,decodeString,decodeString.length(),overwrite);
        } catch (Exception e) {
            err.assign(e.getMessage());
        }
    }
    
    private void write2Clob( Clob cl, String str, int length, Number overwrite ){
         // A positive overwrite replaces the clob content; zero or a negative value appends to it.
         if (overwrite.gt(0).booleanValue() ) {
             DbmsLob.trim(cl,Number.ZERO());
             DbmsLob.write(cl, new Number(length), Number.ONE(), new Varchar2(str));
         }
         else 
             cl.writeappend(new Number(length), new Varchar2(str));
    }
    

    public void initialize()
    { }

  
  public static void main(String[] args) throws Exception
    {
	DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newDefaultInstance();
	DocumentBuilder docBuilder;
	      
	try
	    {
		docBuilder = docBuilderFactory.newDocumentBuilder();
		  
		docBuilder.setEntityResolver(new EntityResolver()
		    {
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException
			{
			    InputSource  source = new InputSource();
			    source.setCharacterStream(new StringReader("")); 
			    return source;
			}
		    } );
		  
		Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
		String data = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>" +
		    "<!DOCTYPE package SYSTEM \"http://registry.example/dtds/package.dtd\">" +
		    "<begin>" + 
		    "    <data>" +
		    "        <first0>Первый элемент</first0>" +
		    "        <first1>Второй элемент</first1>" +
		    "        <first2>Третий элемент</first2>" +
		    "    </data>" +
                    "</begin>";
		      
		InputSource is = new InputSource();
		is.setByteStream(new ByteArrayInputStream(data.getBytes("windows-1251")));
		org.w3c.dom.Document doc = docBuilder.parse(is);
		      
	
		t.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-5");
		StreamResult sr = new StreamResult(new FileOutputStream(new File("c:\\TestXml.xml")));
		t.transform(new DOMSource(doc.getDocumentElement()), sr);
	    }
	catch (Exception e)
	    {
		e.printStackTrace();
	    }
    }
    /**    
     * Sets the parser schema built from the given DTD text.
     */
    public void parsedtdclob(handle id, Varchar2 dtd, Varchar2 root, Varchar2 err) {

        if ((id.isNull()).booleanValue()) {
            return;
        }
        Locals locals = (Locals) id.getValue();
        
        // Builds a schema from DTD text using the XML DTD schema language. It is set on the
        // factory, so builders that already exist, including this handle's parser, are not
        // affected. When no schema factory for that language is installed (the JDK has none),
        // the failure is reported through err like an error in the DTD.
        SchemaFactory sf;
        Schema schema;
        try {
          sf = SchemaFactory.newInstance("http://www.w3.org/TR/REC-xml");
          schema = sf.newSchema(new SAXSource(new InputSource(new StringReader(dtd.getValue()))));
          
          locals.getFactory().setSchema(schema);
      } catch (SAXException | IllegalArgumentException e) {
        err.assign(new Varchar2(e.getMessage()));
      }        
    }    
}
