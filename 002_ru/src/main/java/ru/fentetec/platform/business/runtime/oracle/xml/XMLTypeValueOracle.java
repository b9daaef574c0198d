/*
 * Adapts an Oracle XMLType to the platform's XMLTypeValue interface. The constructors and
 * createXML methods build the XMLType on the Oracle connection unwrapped from the current
 * OperationContext, so they must run inside an operation that has a current DAO connection. SQL
 * failures become CoreRuntimeException in the constructors and XMLParsingFailedException in the
 * createXML methods and getters. XSLT transforms run either in the application server or as a
 * PL/SQL block on the current connection, as a global setting chooses. Both paths overwrite the
 * input Clob with the result.
 */
package ru.fentetec.platform.business.runtime.oracle.xml;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.xdb.XMLType;

import org.w3c.dom.Document;

import ru.fentetec.platform.business.runtime.core.xlt_transform;
import ru.fentetec.platform.business.runtime.core.xml.XMLTypeValue;
import ru.fentetec.platform.business.runtime.core.xmltype;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.connection.ConnectionService;
import ru.fentetec.platform.core.container.util.StatementTools;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.XMLParsingFailedException;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class XMLTypeValueOracle implements XMLTypeValue {

	/**
	 * A null value stands for an empty XML value and is what isNull_booleanValue checks.
	 * getDocument and getStringValue dereference it without a check, so they fail when it is null.
	 */
	private XMLType value;
		
	XMLTypeValueOracle() {
		this.value = null;
	}
	
	XMLTypeValueOracle(String stringval) {
		try {
			value = new XMLType(getOracleConnection(), stringval);
		} catch (SQLException e) {
			throw new CoreRuntimeException("xmltype.createxml call", e);
		}
	}

	XMLTypeValueOracle(XMLType value) {
		this.value = value;
	}

	
	XMLTypeValueOracle(Document domdoc) {
		try {
			value = new XMLType(getOracleConnection(), domdoc);	
		} catch (SQLException e) {
			throw new CoreRuntimeException("xmltype.createxml call", e);
		}		
	}
	
	public XMLType getValue() {
		return value;
	}
	
	public void setValue(XMLType value) {
		this.value = value;
	}

	/**
	 * The XMLType constructors and createXML calls take this unwrapped OracleConnection. The
	 * transform blocks instead prepare their call on OperationContext's current connection
	 * directly.
	 */
	private static Connection getOracleConnection() {
		return ConnectionService.unwrap (
					OperationContext.get().getDAO().getCurrentConnection(),
					OracleConnection.class).get();
	}


	// XSLT-преобразование средствами Oracle; результат записывается обратно в in_xml
	private static void ora_transform(Clob in_xml, Clob clob) {		
		// Parameter 1 is the source XML and parameter 2 the stylesheet. The output has every '
		// xmlns=""' substring removed and comes back through out parameter 3. getClob then copies
		// that output into in_xml, replacing the caller's content.
		String sql = "DECLARE IN_XML Clob; BEGIN IN_XML := ?; IN_XML := replace(XMLType.transform(XMLType(IN_XML),XMLType(?)).getClobVal(),' xmlns=\"\"','');\t? := IN_XML; END;";
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setClob(cs, 1, in_xml);
			StatementTools.setClob(cs, 2, clob);
			StatementTools.registerClob(cs, 3);
			cs.executeUpdate();
			StatementTools.getClob(cs, 3, in_xml);
		} catch (SQLException e) {
			throw new CoreRuntimeException("XLT_TRANSFORM.XLT call",e);
		} finally {
			// The statement is closed in finally, so it is released even when the call throws.
			StatementTools.closeStatement(cs);
		}
	}


	/**
	 * This is the same block, but it passes parmap as the third argument of XMLType.transform.
	 * That shifts the out parameter to index 4.
	 */
	private static void ora_transform(Clob in_xml, Clob clob, Varchar2 parmap) {	
		String sql = "DECLARE IN_XML Clob; BEGIN IN_XML := ?; IN_XML := replace(XMLType.transform(XMLType(IN_XML),XMLType(?),?).getClobVal(),' xmlns=\"\"','');\t? := IN_XML; END;";
		CallableStatement cs = null;
		try {
			cs = OperationContext.get().getCurrentConnection().prepareCall(sql);
			StatementTools.setClob(cs, 1, in_xml);
			StatementTools.setClob(cs, 2, clob);
			StatementTools.setVarchar2(cs, 3, parmap);
			StatementTools.registerClob(cs, 4);
			cs.executeUpdate();
			StatementTools.getClob(cs, 4, in_xml);
		} catch (SQLException e) {
			throw new CoreRuntimeException("XLT_TRANSFORM.XLT call",e);
		} finally {
			StatementTools.closeStatement(cs);
		}
	}

	@Override
	public XMLTypeValue newXMLType(String xmlval) {
		return new XMLTypeValueOracle(xmlval);
	}
	
	@Override
	public XMLTypeValue newXMLType(Document domdoc) {
		return new XMLTypeValueOracle(domdoc);
	}

	@Override
	public void createXML() {
		// This only clears the value. No connection is touched, and isNull_booleanValue then
		// returns true.
		this.value = null;	
	}

	@Override
	public void createXML(Document domdoc) {
		try {
			value = XMLType.createXML(getOracleConnection(), domdoc);
		} catch (SQLException e) {
			throw new XMLParsingFailedException("xmltype.createxml call");
		}
	}

	@Override
	public void createXML(String xmlval, String schemaURL, boolean wellformed, boolean valid) {
		try {
			// The schema URL and the two flags are passed straight to XMLType.createXML. Their
			// checking is left to the database.
			value = XMLType.createXML(getOracleConnection(), xmlval, schemaURL, wellformed, valid);
		} catch (SQLException e) {
			throw new XMLParsingFailedException("xmltype.createxml call");
		}
	}

	@Override
	public void createXML(String xmlval) {
		try {
			value = XMLType.createXML(getOracleConnection(), xmlval);
		} catch (SQLException e) {
			throw new XMLParsingFailedException("xmltype.createxml call");
		}	
	}

	@Override
	public boolean isNull_booleanValue() {
		return getValue() == null;
	}

	@Override
	public Document getDocument() {
		try {
			return value.getDocument();
		}  catch (SQLException e) {
			throw new XMLParsingFailedException("xmltype.getDocument call");
		}
	}

	@Override
	public String getStringValue() {
		try {
			return value.getStringVal();
		} catch (SQLException e) {
			throw new XMLParsingFailedException("xmltype.createxml call");
		}
	}

	
	@Override
	public void transform(Clob in_xml, Clob xlt) {
		// When the setting is on, the transform runs in Java through xlt_transform. Otherwise it
		// runs through the database block above. Either way the result is written into in_xml.
		if( GlobalSettings.get().getEnableJavaXmltypeTrasform() ) {
			new xlt_transform().xlt_app_srv(in_xml, xlt);
		} else {
			ora_transform(in_xml, xlt);
		}
	}

	@Override
	public void transform(xmltype in_xml, xmltype xlt) {
		// The Clob is taken from in_xml and then transformed in place. Rebuilding the wrapped
		// value from it afterwards is what makes in_xml itself show the result.
		Clob inXmlClob = in_xml.getclobval();
		transform(inXmlClob, xlt.getclobval());
		// обновляем значение in_xml результатом преобразования
		in_xml.getValue().createXML(inXmlClob.getValue());		
	}
	
}
