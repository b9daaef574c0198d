/*
 * Generates the external identifier class for a mapping whose identifier is a component. The class
 * extends BaseExtId, parameterised by the ExtId and IntId class names, and holds one runtime-typed
 * field per component field. render finds the identifier field, resolves its component mapping,
 * and then emits fields, constructors, assign, equality, null checks, copy, a field map, a toIntId
 * conversion and a nested Table index. It pairs with the IntId class, which converts back through
 * toExtId.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;

public class ClassExtIdRenderer
	extends ClassIdentifierRenderer
	{

		@Override
		public void render(String savedToPackage,String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap,PrintWriter writer) throws Exception
		{
			doPackageHeader(savedToPackage,classMapping,writer);
			wl(writer,0,IMPORT+"java.util.HashMap;");
			wl(writer,0,IMPORT+"java.util.Map;");
			wl(writer,0,IMPORT+"ru.fentetec.platform.business.runtime.type.BaseExtId;");
			wl(writer,0,IMPORT+Constants.CORE_TYPE_VARCHAR2+";");
			wl(writer,0);
			// Passing true makes the declaration use extends, which produces "extends
			// BaseExtId<...ExtIdName, ...IntIdName>".
			doClassDeclaration(writer,savedToClass,classMapping,"BaseExtId",true);
			Optional<Field> identifierField=getIdentifierField(classMapping);
			// Without an identifier field, the class is closed straight away with no members of
			// its own.
			if(!identifierField.isPresent())
			{
				wl(writer, 0, "}");
				return;
			}
			// The component is looked up by the identifier field's type. Every later step uses
			// this component's fields, not the main mapping's fields.
			ClassMapping identifierMapping = ClassMapping.getComponents().get(identifierField.get().getType());

			doFields(writer,identifierMapping,class2classmap);
			doDefaultConstructor(writer,savedToClass,identifierMapping,class2classmap);
			// paramFields is the typed parameter list. listFields joins the escaped field names,
			// so fields a and b give "a, b". The field-parameter constructor uses both to build an
			// IntId.
			String paramFields=BasicRenderer.getParamsIdentifier(class2classmap,identifierMapping);
			String listFields=identifierMapping.getFields().stream().map(Field::getEscapedName).collect(Collectors.joining(", "));
			doConstructors(writer,savedToClass,identifierMapping,class2classmap,getIntIdClassName(classMapping),paramFields,listFields);
			doMethods(writer,savedToClass,identifierMapping,class2classmap,paramFields,listFields,classMapping.getGeneratedName());
			// toIntId and Table take the IntId and Ref names from the main mapping, not from the
			// component.
			doConvertId(writer,identifierMapping,getIntIdClassName(classMapping));
			doClassTable(writer,identifierMapping,savedToClass,classMapping.getGeneratedName());

			wl(writer,0);
			wl(writer,0,"}");
		}

		private void doMethods(PrintWriter writer,String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap,String paramFields,String listFields,String mainClassName)
		{
			// The generated assign(Ref) forwards ref.getId() to whichever assign overload matches
			// that id's type.
			wl(writer,1,PUBLIC+"void assign("+mainClassName+"."+"Ref"+" ref) {");
			wl(writer,2,"this.assign(ref.getId());");
			wl(writer,1,"}");
			wl(writer,0);
			wl(writer,1,PUBLIC+"void assign("+savedToClass+" other) {");
			// A null other resets this instance by assigning from a freshly default-constructed
			// instance, whose fields are all new empty runtime values.
			wl(writer,2,"if (other == null) {");
			wl(writer,3,"assign(new "+savedToClass+"());");
			wl(writer,3,"return;");
			wl(writer,2,"}");
			// Values move through each field's own assign call, so this instance's field
			// references stay in place.
			classMapping.getFields().forEach(fld -> wl(writer,2,"this."+fld.getEscapedName()+".assign(other."+fld.getEscapedName()+");"));
			wl(writer,1,"}");
			wl(writer,0);

			wl(writer,1,PUBLIC+"void assign("+"Varchar2 id) {");
			// A null or null-valued Varchar2 resets the instance like a null other. Otherwise the
			// plain string value is handed to BaseExtId's assign.
			wl(writer,2,"if (id == null || id.isNull_booleanValue()) {");
			wl(writer,3,"assign(new "+savedToClass+"());");
			wl(writer,3,"return;");
			wl(writer,2,"}");
			wl(writer,2,"super.assign(id.getValue());");
			wl(writer,1,"}");
			wl(writer,0);

			wl(writer,1,OVERRIDE);
			wl(writer,1,PUBLIC+"boolean equals("+"Object obj"+") {");
			wl(writer,2,"if (this==obj) return true;");
			wl(writer,2,"if (obj==null || getClass() != obj.getClass()) return false;");
			wl(writer,2,savedToClass+" other = ("+savedToClass+") obj;");
			classMapping.getFields().forEach(fld->{
				// Two fields count as equal when they are the same reference, including both null.
				// Otherwise this field must be non-null and equal to the other. For example, if
				// this field is null and the other's is not, the result is false.
				wl(writer,2,"if ((this."+fld.getEscapedName()+"!=other."+fld.getEscapedName()+") && "+
					"(this."+fld.getEscapedName()+"==null || !this."+fld.getEscapedName()+".equals(other."+fld.getEscapedName()+"))) return false;");
			});
			wl(writer,2,"return true;");
			wl(writer,1,"}");
			wl(writer,0);

			wl(writer,1,OVERRIDE);
			wl(writer,1,PUBLIC+"boolean isNull_booleanValue() " + "{");
			classMapping.getFields().forEach(fld->{
				// The id counts as null as soon as any one field is null or null-valued, so a
				// composite id with one empty part is null as a whole.
				wl(writer,2,"if (this."+fld.getEscapedName()+" == null"+" || this."+fld.getEscapedName()+"."+"isNull_booleanValue()) return true;");
			});
			wl(writer,2,"return false;");
			wl(writer,1,"}");
			wl(writer,0);

			wl(writer,1,OVERRIDE);
			wl(writer,1,PUBLIC+savedToClass+" "+"copy"+"() {");
			// copy relies on the copy constructor, which converts to an IntId and back.
			wl(writer,2,"return new "+savedToClass+"(this);");
			wl(writer,1,"}");
			wl(writer,0);

			wl(writer,1,OVERRIDE);
			wl(writer,1,PUBLIC+"Map<java.lang.String, java.lang.Object> getFields() {");
			wl(writer,2,"Map<java.lang.String, java.lang.Object> res = new HashMap<>();");
			// Map keys are the lowercased column names. Map values are the field objects
			// themselves, not copies.
			classMapping.getFields().forEach(fld-> wl(writer,2,"res.put(\""+fld.getColName(false,"").toLowerCase()+"\", this."+fld.getEscapedName()+");"));
			wl(writer,2,"return res;");
			wl(writer,1,"}");
			wl(writer,0);
		}

		private void doDefaultConstructor(PrintWriter writer,String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap)
		{
			wl(writer,1,PUBLIC+savedToClass+"() {");
			classMapping.getFields().forEach(fld->{
				// Each field starts as a new instance of its runtime type, converted from the meta
				// type. This lets the generated assign and isNull_booleanValue call methods on the
				// fields without hitting null.
				wl(writer,2,"this."+fld.getEscapedName()+" = new " + DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(fld,class2classmap))+"();");
			});
			wl(writer,1,"}");
			wl(writer,0);
		}

		private void doConstructors(PrintWriter writer,String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap,
				String convertedIdClassName,String paramFields,String listFields)
		{
			wl(writer,1,PUBLIC+savedToClass+"("+paramFields+") {");
			// Builds an IntId from the parameters in component field order, then delegates to the
			// IntId constructor.
			wl(writer,2,"this(new "+convertedIdClassName+"("+listFields+"));");
			wl(writer,1,"}");
			wl(writer,0);
			wl(writer,1,PUBLIC+savedToClass+"("+savedToClass+" value) {");
			// The copy constructor goes through value.toIntId(), so value must not be null.
			wl(writer,2,"this(value.toIntId());");
			wl(writer,1,"}");
			wl(writer,0);

			wl(writer,1,PUBLIC+savedToClass+"("+"Varchar2 value) {");
			// this() runs first so every field exists before assign writes into it.
			wl(writer,2,"this();");
			wl(writer,2,"assign(value);");
			wl(writer,1,"}");
			wl(writer,0);
			
			wl(writer,1,PUBLIC+savedToClass+"("+convertedIdClassName+" value) {");
			wl(writer,2,"this();");
			// A null IntId leaves the default-constructed fields in place. Otherwise each field
			// wraps the IntId's field of the same name, which is read directly.
			wl(writer,2,"if (value != null) {");
			classMapping.getFields().forEach(fld-> wl(writer,3,"this."+fld.getEscapedName()+" = new " + DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(fld,class2classmap))+"(value."+fld.getEscapedName()+");"));
			wl(writer,2,"}");
			wl(writer,1,"}");
			wl(writer,0);
		}

		private void doFields(PrintWriter writer,ClassMapping classMapping,Map<String,ClassMapping> class2classmap)
		{
			wl(writer,1,"private static final long serialVersionUID = 1L;");
			wl(writer,1);
			// Fields are private and use the runtime wrapper type, whereas the IntId holds the
			// unconverted type.
			classMapping.getFields().forEach(fld-> wl(writer,1,PRIVATE+ DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(fld,class2classmap))+" "+fld.getEscapedName()+";"));
			wl(writer,1,"");
		}

		private void doClassTable(PrintWriter writer,ClassMapping classMapping,String savedToClass,String mainClassName)
		{
			// Table is an index keyed by Number that holds ExtId values. Its createValue and copy
			// throw at runtime, and set(idx, Ref) stores the ref's id.
			wl(writer,1,"public static final class Table extends "+Constants.CORE_TYPE_INDEX+"<"+Constants.CORE_TYPE_NUMBER+", "+savedToClass+"> {");
			wl(writer,2,"private static final long serialVersionUID = 1L;");
			wl(writer,2,PUBLIC+"Table() {");
			wl(writer,3,"super(new "+Constants.CORE_TYPE_INDEX+".TableTraits<"+Constants.CORE_TYPE_NUMBER+","+savedToClass+">("+Constants.CORE_TYPE_NULL+".toNumber(), "+savedToClass+".class));");
			wl(writer,2,"}");
			wl(writer,0);
			wl(writer,2,OVERRIDE);
			wl(writer,2,"protected "+savedToClass+" createValue() {");
			wl(writer,3,"throw new RuntimeException(\"CompositeId. Not implemented\");");
			wl(writer,2,"}");
			wl(writer,0);
			wl(writer,2,OVERRIDE);
			wl(writer,2,PUBLIC+"Table copy() {");
			wl(writer,3,"throw new RuntimeException(\"CompositeId. Not implemented\");");
			wl(writer,2,"}");
			wl(writer,0);
			wl(writer,2,PUBLIC+"void set("+Constants.CORE_TYPE_NUMBER+" idx, "+mainClassName+"."+"Ref"+" ref) {");
			wl(writer,3,"set(idx, ref.getId());");
			wl(writer,2,"}");
			wl(writer,0);
			wl(writer,1,"}");
		}

		private void doConvertId(PrintWriter writer,ClassMapping identifierMapping,String className)
		{
			// For fields a and b, thisFields is "this.a, this.b". The order matches the parameter
			// list of the IntId constructor generated from the same component.
			String thisFields=identifierMapping.getFields().stream().map(fld->"this."+fld.getEscapedName()).collect(Collectors.joining(", "));
			wl(writer,1,PUBLIC+className+" to"+"IntId"+"() {");
			wl(writer,2,"return new "+className+"("+thisFields+");");
			wl(writer,1,"}");
			wl(writer,0);
		}
	}
