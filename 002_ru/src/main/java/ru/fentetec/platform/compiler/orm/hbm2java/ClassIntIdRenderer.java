/*
 * Generates the internal identifier class, which implements IIntId parameterised by the ExtId and
 * IntId names. Its fields use the type from getTrueTypeName, while its accessors use the runtime
 * type. render resolves the identifier component the same way as the ExtId generator. It then
 * emits fields, constructors, accessors, a null check and toExtId, which wraps each field back
 * into its runtime type. Without an identifier field, the class is closed empty.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.fentetec.platform.compiler.orm.datatype.DataTypeMapper;

public class ClassIntIdRenderer
	extends ClassIdentifierRenderer
	{

		@Override
		public void render(String savedToPackage,String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap,PrintWriter writer) throws Exception
		{
			doPackageHeader(savedToPackage,classMapping,writer);
			wl(writer,0,IMPORT+"ru.fentetec.platform.business.runtime.type.IIntId;");
			wl(writer,0);
			doClassDeclaration(writer,savedToClass,classMapping,"IIntId",false);
			Optional<Field> identifierField=getIdentifierField(classMapping);
			if(!identifierField.isPresent())
			{
				wl(writer, 0, "}");
				return;
			}
			ClassMapping identifierMapping = ClassMapping.getComponents().get(identifierField.get().getType());
			doFields(writer,identifierMapping,class2classmap);
			// The empty constructor leaves every field null, which isNull_booleanValue reports as
			// a null id.
			doDefaultConstructor(writer,savedToClass);
			doConstructors(writer,savedToClass,identifierMapping,class2classmap);
			doFieldAccessors(writer,identifierMapping,class2classmap);
			wl(writer,1,OVERRIDE);
			wl(writer,1,PUBLIC+"boolean isNull_booleanValue() {");
			// Because the fields are not runtime wrappers, this check only looks for null
			// references. It does not ask each value whether it is null, as the ExtId check does.
			identifierMapping.getFields().forEach(fld-> wl(writer,2,"if (this."+fld.getEscapedName()+" == null) return true;"));
			wl(writer,2,"return false;");
			wl(writer,1,"}");
			wl(writer,0);
			doConvertId(writer,identifierMapping,class2classmap,getExtIdClassName(classMapping));
			wl(writer,0,"}");
		}

		private void doDefaultConstructor(PrintWriter writer,String savedToClass)
		{
			wl(writer,1,PUBLIC+savedToClass+"() {}");
			wl(writer,0);
		}

		private void doConstructors(PrintWriter writer,String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap)
		{
			// Parameters are runtime-typed and unwrapped with getValue() before storing. The
			// ExtId's toIntId passes its runtime fields here in this order.
			wl(writer,1,PUBLIC+savedToClass+"("+BasicRenderer.getParamsIdentifier(class2classmap,classMapping)+") {");
			classMapping.getFields().forEach(fld-> wl(writer,2,"this."+fld.getEscapedName()+" = "+fld.getEscapedName()+".getValue();"));
			wl(writer,1,"}");
			wl(writer,0);
		}

		private void doFields(PrintWriter writer,ClassMapping classMapping,Map<String,ClassMapping> class2classmap)
		{
			wl(writer,1,"private static final long serialVersionUID = 1L;");
			wl(writer,1);
			classMapping.getFields().forEach(field->{
				// The fields have no access modifier, so they are package-private. The ExtId
				// constructor reads them directly as value.name.
				wl(writer,1,getTrueTypeName(field,class2classmap)+" "+field.getEscapedName()+";");
				wl(writer,1,"");
			});
		}

		private void doFieldAccessors(PrintWriter writer,ClassMapping classMapping,Map<String,ClassMapping> class2classmap)
		{
			classMapping.getFields().forEach(field->{
				// Accessors are typed with the runtime type converted through DataTypeMapper,
				// while the fields themselves keep the type from getTrueTypeName.
				String tp= DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(field,class2classmap));
				this.doGetter(classMapping,class2classmap,writer,field,tp,false);
				this.doSetter("",classMapping,class2classmap,writer,field,tp,false);
			});
		}

		private void doConvertId(PrintWriter writer,ClassMapping identifierMapping,Map<String,ClassMapping> class2classmap,String className)
		{
			// For fields a and b of runtime type T, thisFields is "new T(this.a), new T(this.b)".
			// These arguments feed the ExtId's field-parameter constructor.
			String thisFields=identifierMapping.getFields().stream().map(fld->"new "+ DataTypeMapper.convertSimpleMetaType2RTType(getTrueTypeName(fld,class2classmap))+"(this."+fld.getEscapedName()+")").collect(Collectors.joining(
					", "));
			wl(writer,1,PUBLIC+className+" to"+"ExtId"+"() {");
			wl(writer,2,"return new "+className+"("+thisFields+");");
			wl(writer,1,"}");
			wl(writer,0);
		}
	}
