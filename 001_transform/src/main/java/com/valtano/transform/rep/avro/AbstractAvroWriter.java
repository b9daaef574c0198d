/*
 * Turns SAX element events into Avro GenericData records and passes each finished top-level record
 * either to a datum writer supplied by a subclass or to a JavaObjectResult. The first element that
 * has a current node starts writing: it fetches the AvroRecord for that node, chooses the output
 * target and creates the stack of open records. Record elements push a new record onto the stack,
 * characters buffers text, and endElement turns the text into a field value, closes records, fills
 * defaults and attaches each record to its parent. endDocument then closes the writer. The output
 * target is fixed when writing starts, so setResult or setOutputByteStream has to come before the
 * first mapped element.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.util.NullOutputStream;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Writes Avro records built from SAX input.
 * 
 */
public abstract class AbstractAvroWriter extends ElemLookupFilter implements Serializer {
	
	/**
	 * Maps an element node to its AvroRecord, which holds the schema, the named types and the Avro
	 * names of the nodes.
	 */
	protected final AvroRepRuntimeImpl _repRuntime;
	
	protected IoRuntime _ioRuntime;	
	
	protected ExecutionStatusInternal _results;
	
	/**
	 * When non-null, this takes precedence over _objectResult in startWriting, endWriting and
	 * writeGenericRecord.
	 */
	protected OutputStream _output;
	
	protected JavaObjectResult _objectResult;
	
	protected RuntimeElemNode _currentElem;	
	
	protected DatumWriter<GenericRecord> _datumWriter;
	  
	/**
	 * Records that are still open, with the innermost on top; null means writing has not started
	 * or has already ended, which is what isWritingStarted tests.
	 */
	protected Stack<GenericData.Record> _genericRecords;

	private static final Log _log = LoggerSupport.makeLogger();
	
	/**
	 * Set once from the first mapped element and used for every name and type lookup until the
	 * document ends.
	 */
	private AvroRecord _avroRecord;

	/** The text of the current element so far */
	private StringBuilder _text;
	
	public AbstractAvroWriter(ExecutionStatusInternal results, AvroRepRuntimeImpl avroRepRuntimeImpl, IoRuntime ioRuntime,
		MapExecutionContextInternal ec, OutputStream output, RuntimeElemNode topnode) {
		super(topnode, ec, false);
		_results = ec.getExecutionStatusInternal();
		_repRuntime = avroRepRuntimeImpl;
		_ioRuntime = ioRuntime;
		_output = output;
	}

	/**
	 * When neither a stream nor an object result is set, a NullOutputStream is installed, so
	 * records still pass through the datum writer and are then discarded; in object mode the
	 * result is cleared so that writeGenericRecord starts from null.
	 */
	private void startWriting(RuntimeElemNode currentElem) throws SAXException {
		_avroRecord = _repRuntime.getRecord(currentElem);

		if (_output == null && _objectResult == null) {
			_output = new NullOutputStream();
		}

		if (_output != null) {
			try {
				_datumWriter = createDatumWriter(_avroRecord.getAvroSchema(), _output);
			} catch(IOException e) {
				throw new SAXException(e);
			}
		} else if (_objectResult != null) {
			_objectResult.setObject(null);
		}

		_genericRecords = new Stack<GenericData.Record>();
	}
	
	/**
	 * With a stream, the subclass closes its writer. In object mode, if nothing has been written
	 * yet, the record left on top of the stack (if any) becomes the result. Clearing the stack
	 * then makes isWritingStarted false again.
	 */
	private void endWriting() throws SAXException {
		if (_output != null) {
			try {
				closeDatumWriter(_output);
			} catch(IOException e) {
				throw new SAXException(e);
			}
		} else if (_objectResult != null && _objectResult.getObject() == null) {
			if (_genericRecords != null && !_genericRecords.isEmpty()) {
				_objectResult.setObject(_genericRecords.pop());
			} 
		}
		_genericRecords = null;
	}

	private boolean isWritingStarted() {
		if (_genericRecords != null) {
			return true;
		}
		
		return false;
	}
	

	@Override
	public void endDocument() throws SAXException {
		if (isWritingStarted()) {
			endWriting();
		}

		super.endDocument();
	}
	
	public abstract DatumWriter<GenericRecord> createDatumWriter(Schema schema, OutputStream output) throws IOException;
	
	public abstract void closeDatumWriter(OutputStream output) throws IOException;
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// super runs first so that getCurrentElem returns the element just entered.
		super.startElement(uri, localName, qName, attributes);
		
		_currentElem = getCurrentElem();
		if (_currentElem == null) {
			return;
		}

		if (!isWritingStarted()) {
			startWriting(_currentElem);
		}
		
		// Elements without Avro names take no part in building records.
		AvroNamingContext.AvroNames avroNames = getAvroNames(_currentElem);
		if (avroNames == null) {
			return;
		}
		
		// A record element pushes an empty record whose schema is looked up by full type name; an
		// unknown type records a fatal status and pushes nothing.
		if (isAvroGenericRecord(_currentElem)) {
			String fullTypeName = avroNames.getFullTypeName(); 
			Schema recordSchema = _avroRecord.getAvroTypes().get(fullTypeName);
			if (null == recordSchema) {
				reportFatal(_currentElem, NLS.bind(Messages.AvroWriter_RecordMismatch, _currentElem.getName(), recordSchema));	
				return;
			} 
			
			_genericRecords.push(createGenericRecord(recordSchema));
		}
	}

	/**
	 * Every array field starts as an empty array, so a record with zero occurrences of that field
	 * still holds an empty list rather than null.
	 */
	private GenericData.Record createGenericRecord(Schema recordSchema) {
		GenericData.Record avroRecord = new GenericData.Record(recordSchema);
		for(Schema.Field field : recordSchema.getFields()) {
			if (field.schema().getType() == Schema.Type.ARRAY) {
				GenericData.Array array = new GenericData.Array(0, field.schema());
				avroRecord.put(field.name(), array);
			}
		}
		return avroRecord;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Read before super.endElement, so this is still the element being closed; every early
		// return still calls super so the filter's element tracking stays balanced.
		_currentElem = getCurrentElem();
		if (_currentElem == null) {
			super.endElement(uri, localName, qName);
			return;
		}

		if (_genericRecords.isEmpty()) {
			// no open record to add to
			super.endElement(uri, localName, qName);
			return;
		}
		
		AvroNamingContext.AvroNames avroNames = getAvroNames(_currentElem);
		if (avroNames == null) {
			super.endElement(uri, localName, qName);
			return;
		}

		// The buffered text is converted only once the target field schema is known, so the same
		// characters can become an int or a string depending on the field; _text is cleared so the
		// next element starts empty.
		if (_text != null) {
			final char[] text = _text.toString().toCharArray();
			_text = null;
			addCurrentToParent(_genericRecords.peek(), 
				new ValueProvider() {			
					@Override
					public Object getValue(Schema fieldSchema) {
						return AvroUtils.toAvroValue(fieldSchema, text, 0, text.length);
					}
				});
		}

		if (isAvroGenericRecord(_currentElem)) {
			// The closed record is popped, gets its defaults and is then added to its parent
			// through a provider that returns the record whatever schema is passed.
			final GenericData.Record avroRecord = _genericRecords.pop();
			setDefaultValues(avroRecord);
			
			if (!_genericRecords.isEmpty()) {
				GenericData.Record parentAvroRecord = _genericRecords.peek();
				addCurrentToParent(parentAvroRecord, new ValueProvider() {
							@Override
							public Object getValue(Schema schema) {
								return avroRecord;
							}
						});
			}
			
			// write when it's the top generic record
			if (_currentElem == _avroRecord.getRecordElem()) {
				// Only the record element itself is written; nested records reach the output only
				// inside their parent.
				writeGenericRecord(avroRecord);	
			}
		}
		
		super.endElement(uri, localName, qName);
	}

	/**
	 * Write failures, including NullPointerException and AppendWriteException, are recorded as
	 * fatal status rather than thrown, so parsing goes on. In object mode, records A, B and C give
	 * A, then the list [A, B], then [A, B, C].
	 */
	private void writeGenericRecord(GenericData.Record avroRecord) {
		if (_output != null) {
			try {
				write(_datumWriter, avroRecord);
			} catch (IOException e) {
				reportFatal(_currentElem, e);
			} catch (NullPointerException e) {
				reportFatal(_currentElem, e);
			} catch (DataFileWriter.AppendWriteException e) {
				reportFatal(_currentElem, e);
			}
		} else if (_objectResult != null) {
			if (_objectResult.getObject() == null) {
				_objectResult.setObject(avroRecord);
			} else if (_objectResult.getObject() instanceof Collection<?>) {
				((Collection<Object>)_objectResult.getObject()).add(avroRecord);
			} else {
				Collection<Object> collection = new ArrayList<Object>(); 
				collection.add(_objectResult.getObject());
				collection.add(avroRecord);
				_objectResult.setObject(collection);
			}
		}
	}

	/**
	 * Only null fields of primitive types get defaults; null record, array, map, union and fixed
	 * fields stay null.
	 */
	private void setDefaultValues(GenericData.Record parentRecord) {
		for (Schema.Field field : parentRecord.getSchema().getFields()) {
			if (parentRecord.get(field.name()) != null) {
				continue;
			}
			
			switch (field.schema().getType()) {
				case RECORD:
				case ARRAY:
				case MAP:
				case UNION:
				case FIXED:
					continue;
				default:
					setPrimitiveDefaultValue(parentRecord, field);
					break;
			}					
		}
	}

	private void setPrimitiveDefaultValue(GenericData.Record parentRecord, Schema.Field field) {
		Object defaultValue = AvroUtils.getPrimitiveDefaultValue(field.schema());
		// When AvroUtils has no default for the type, a warning is recorded and the field stays
		// null.
		if (defaultValue == null) {
			reportWarning(_currentElem, NLS.bind(Messages.AvroWriter_MissingDefault, field.name(), parentRecord));
		} else {
			parentRecord.put(field.name(), defaultValue);
		}
	}

	public abstract void write(DatumWriter<GenericRecord> writer, GenericData.Record avroRecord) throws IOException;
	
	private boolean isAvroGenericRecord(RuntimeElemNode currentElem) {
		if (currentElem == null) {
			return false;
		}
		
		if (!AvroUtils.isRecord(currentElem)) {
			return false;
		}
		
		// Record nodes above the AvroRecord's record element act as wrappers and are not built;
		// the record element and record nodes below it are built.
		if (currentElem.isAncestorOf(_avroRecord.getRecordElem()) && currentElem != _avroRecord.getRecordElem()) {
			return false;
		}
		
		return true;
	}

	private boolean isMandatoryPrimitive(RuntimeElemNode currentElem) {
		if (currentElem == null) {
			return false;
		}
		
		if (!currentElem.isGroupContainer() && !currentElem.canIter() 
				&& currentElem.getOccurMinTimes() > 0) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void characters(final char[] ch, final int start, final int len) throws SAXException {
		_currentElem = getCurrentElem();
		// Group containers carry no value text of their own.
		if (_currentElem == null || _currentElem.isGroupContainer()) {
			return;
		}
		
		if (_genericRecords.isEmpty()) {
			// no open record to add to
			return;
		}
		
		AvroNamingContext.AvroNames avroNames = getAvroNames(_currentElem);
		if (avroNames == null) {
			return;
		}

		// The pieces of one text make one value; endElement adds it
		if (_text == null) {
			// SAX may split one text node over several calls, so the pieces are joined here until
			// endElement.
			_text = new StringBuilder();
		}
		_text.append(ch, start, len);
	}

	@Override
	public void setOutputByteStream(OutputStream ostream) {
		// The datum writer is built from _output in startWriting, so a stream set after the first
		// mapped element is not where the records go.
		_output = ostream;
	}

	@Override
	public void setOutputCharStream(Writer writer) {
		// not supported
	}

	@Override
	public ContentHandler asContentHandler() throws IOException {
		return this;
	}

	@Override
	public void setResult(Result result) {
		// A non-null _output still takes precedence over an object result set here.
		if (result instanceof JavaObjectResult) {
			_objectResult = (JavaObjectResult) result;
		} else if (result instanceof StreamResult) {
			StreamResult sr = (StreamResult)result;
			if (sr.getOutputStream() != null) {
				setOutputByteStream(sr.getOutputStream());
			} else {
				// Only byte-stream results are handled; a StreamResult built on a Writer or a
				// file, and any other Result type, ends in Util.impossible.
				Util.impossible("Only an OutputStream is supported here");
			}
		} else {
			Util.impossible("Result of type " + result.getClass() + " is not supported");
		}
	}

	@Override
	public OutputStream getOutputByteStream() {
		return _output;
	}

	@Override
	public Writer getOutputCharStream() {
		// Not supported
		return null;
	}
	
	private void addCurrentToParent(GenericData.Record parentRecord, ValueProvider valueProvider) {
		// When getCurrentField finds no field it has already reported a fatal status, and the
		// value is dropped.
		Schema.Field field = getCurrentField(parentRecord);
		if (null == field) {
			return;
		}
		
		addCurrentToParent(parentRecord, field.name(), field.schema(), valueProvider);
	}

	private void addCurrentToParent(GenericData.Record parentRecord, String fieldName, Schema fieldSchema, ValueProvider valueProvider) {
		// A union resolves to one branch and recurses, so a union whose branch is an array is
		// handled by the array case.
		switch (fieldSchema.getType()) {
		case ARRAY:
			addCurrentArrayToParent(parentRecord, fieldName, fieldSchema, valueProvider);
			break;
		case UNION:
			addCurrentUnionToParent(parentRecord, fieldName, fieldSchema, valueProvider);
			break;
		default:
			parentRecord.put(fieldName, valueProvider.getValue(fieldSchema));
			break;
		}
	}
	
	private void addCurrentArrayToParent(GenericData.Record parentRecord, String fieldName, 
		Schema arraySchema, ValueProvider valueProvider) {
		// The array is normally created in createGenericRecord; each occurrence appends one item
		// converted with the element type.
		GenericData.Array target = (GenericData.Array)parentRecord.get(fieldName);
		if (null == target) {
			target = new GenericData.Array(_currentElem.getOccurMinTimes(), arraySchema);
			parentRecord.put(fieldName, target);
		}
		target.add(valueProvider.getValue(arraySchema.getElementType()));
	}

	private void addCurrentUnionToParent(GenericData.Record parentRecord, String fieldName, 
		Schema fieldSchema, ValueProvider valueProvider) {
		RuntimeElemNode parentNode = (RuntimeElemNode) _currentElem.getParentBaseNode();
		Schema altSchema = null;
		// group type 2: choice, the alternative is picked by position
		if (parentNode.getGroupType() == 2) {
			// For example, the third child of the choice takes getTypes().get(2).
			altSchema = fieldSchema.getTypes().get(_currentElem.getPositionInParent()); 
		} else {
			// Outside a choice, the first non-null branch is used, so ["null","string"] gives
			// string; a union made only of null records a fatal status.
			for (Schema schema : fieldSchema.getTypes()) {
				if (schema.getType() != Schema.Type.NULL) {
					altSchema = schema;
					break;
				}
			}
		}
		if (null == altSchema) {
			reportFatal(_currentElem, NLS.bind(Messages.AvroWriter_MissingAlternativeSchema, fieldName, fieldSchema));
			return;
		}
		
		addCurrentToParent(parentRecord, fieldName, altSchema, valueProvider);
	}

	private Schema.Field getCurrentField(GenericData.Record parentRecord) {
		AvroNamingContext.AvroNames avroNames = null;
		
		// if parent element is a choice, take the avro name of the choice
		// instead of the current node
		RuntimeElemNode parentNode = (RuntimeElemNode) _currentElem.getParentBaseNode();
		if (null != parentNode && parentNode.getGroupType() == 2) {
			avroNames = getAvroNames(parentNode);
		} else {
			avroNames = getAvroNames(_currentElem);
		}
		if (avroNames == null) {
			reportFatal(_currentElem, NLS.bind(Messages.AvroWriter_FieldNotFound, 
							_currentElem.getFullIdentifyingPath(), parentRecord.getSchema()));
			return null;
		}
		
		// The field is matched by uniqueFieldName; this miss and the one above both record a fatal
		// status and return null.
		Schema.Field field = parentRecord.getSchema().getField(avroNames.uniqueFieldName);
		if (field == null) {
			reportFatal(_currentElem, NLS.bind(Messages.AvroWriter_FieldNotFound, 
							avroNames.uniqueFieldName, parentRecord.getSchema()));
		}
		
		return field;
	}

	private AvroNamingContext.AvroNames getAvroNames(RuntimeElemNode node) {
		return _avroRecord.getAvroNames(node);
	}

	private void reportFatal(RuntimeElemNode curElem, String errMsg) {
		// Errors go into the execution status of the context, attached to the node, rather than
		// being thrown.
		StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, 2400);
		re.addNode(curElem);
		re.setText(errMsg);
	}
	
	private void reportFatal(RuntimeElemNode curElem, Throwable t) {
		reportFatal(curElem, 2400, t);
	}
	
	private void reportFatal(RuntimeElemNode curElem, int err, Throwable t) {
		StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(ExecutionStatus.FATAL, err);
		re.addNode(curElem);
		re.setException(t);
	}

	private void reportWarning(RuntimeElemNode curElem, String errMsg) {
		StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(IStatus.WARNING, 2400);
		re.addNode(curElem);
		re.setText(errMsg);
	}	
	
	/**
	 * Delays making the value until the branch or element schema it must fit is known.
	 */
	private interface ValueProvider {
		Object getValue(Schema fieldSchema);
	} 
}
