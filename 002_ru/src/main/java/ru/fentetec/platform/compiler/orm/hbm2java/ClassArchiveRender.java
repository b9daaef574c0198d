/*
 * Generates a standalone archive class for a mapping. render writes, in order, the package line,
 * the imports, and a class that extends the string-id or numeric-id archive instance base type.
 * The class gets a default constructor that calls a private initializer, which sets the inherited
 * info field to an archive table descriptor.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.util.QuoteUtils;

public class ClassArchiveRender
	extends BasicRenderer
	{

		@Override
		public void render(String savedToPackage,String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap,PrintWriter writer) throws Exception
		{
			// The package comes from savedToPackage when it is non-blank, otherwise from the
			// mapping's generated package. If neither exists, a comment is written, so the file
			// has no package line.
			if(savedToPackage!=null&&!savedToPackage.trim().equals("")) wl(writer,0,"package "+savedToPackage+";"); else if(classMapping.getGeneratedPackageName()!=null) wl(writer,0,"package "+classMapping.getGeneratedPackageName()+";");
			else wl(writer,0,"// default package");
			wl(writer,0);
			doImports(classMapping,writer);
			wl(writer,0);
			wl(writer,0,"/** @author Core ORM CodeGenerator */");
			if(classMapping.isStringId()) wl(writer,0,"public class "+savedToClass+" extends "+Constants.CORE_TYPE_ARCHIVEINSTSTR+"{"); else wl(writer,0,"public class "+savedToClass+" extends "+Constants.CORE_TYPE_ARCHIVEINST+"{");
			
			doConstructors(savedToClass,classMapping,class2classmap,writer);
			
			wl(writer,0,"}");
		}

		public void doImports(ClassMapping classMapping,PrintWriter writer)
		{
			// Clearing the mapping's imports drops any collected for earlier output of this
			// mapping. The import lines actually written come from the configurator's list, not
			// from the mapping's list.
			classMapping.getImports().clear();
			classMapping.addImport(Constants.CORE_TYPE_ARCHIVETABLEINFO);
			Iterator<String> imports=this.configurator.getImports().iterator();
			while(imports.hasNext()) wl(writer,0,"import "+imports.next()+";");
			wl(writer,0);
		}

		public void doConstructors(String savedToClass,ClassMapping classMapping,Map<String,ClassMapping> class2classmap,PrintWriter writer)
		{
			wl(writer,1,"/** default constructor */");
			wl(writer,1,"public "+savedToClass+"() {");
			wl(writer,2,"initConstructor$();");
			wl(writer,1,"}");
			wl(writer,1);
			wl(writer,1,"/** init class */");
			wl(writer,1,"private void initConstructor$() {");
			// The descriptor takes four values: the meta-class id, the table name with every
			// "#ARC" removed (for example "DOC#ARC" becomes "DOC"), the full table name, and the
			// canonical name. Both table names are escaped because they are placed inside Java
			// string literals.
			wl(writer,2,"this.info = new "+Constants.CORE_TYPE_ARCHIVETABLEINFO+"(\""+classMapping.getMetaClass().getId()+"\", \""+QuoteUtils.escape(classMapping.getTableName().replace("#ARC",""))+"\", \""+QuoteUtils.escape(classMapping.getTableName())+"\", \""+classMapping.getCanonicalName()+"\");");
			wl(writer,1,"}");
			wl(writer,1);
		}

	}
