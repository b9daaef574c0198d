/*
 * Base for the ExtId and IntId generators. It holds keyword constants and writes the shared
 * package header and class declaration. Both class names are the mapping's generated name plus the
 * suffix "IntId" or "ExtId". The declaration names both classes as type arguments, so each
 * generated class refers to its counterpart.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;

public abstract class ClassIdentifierRenderer
	extends BasicRenderer
	{
		protected static final String IMPORT = "import ";
		protected static final String OVERRIDE = "@Override";
		protected static final String PUBLIC = "public ";
		protected static final String PRIVATE = "private ";


		protected void doPackageHeader(String savedToPackage,ClassMapping classMapping,PrintWriter writer) {
			// The package rule is the same as in the archive renderer: a non-blank savedToPackage,
			// then the generated package, else a comment.
			if(savedToPackage!=null&&!savedToPackage.trim().equals("")) wl(writer,0,"package "+savedToPackage+";"); else if(classMapping.getGeneratedPackageName()!=null)
				wl(writer,0,"package "+classMapping.getGeneratedPackageName()+";");
			else wl(writer,0,"// default package");
			wl(writer,0);
		}
		
		protected void doClassDeclaration(PrintWriter writer,String savedToClass,ClassMapping classMapping,String className,boolean isExtends) {
			wl(writer,0,"/** @author Core ORM CodeGenerator */");
			String classScope="public";
			// A "scope-class" meta value replaces the default public modifier. It is read only
			// when present, and it is trimmed.
			if(classMapping.getMeta("scope-class")!=null) classScope=classMapping.getMetaAsString("scope-class").trim();
			ws(writer,classScope+" class "+savedToClass);
			// For the generated name Doc with isExtends true, this writes " extends
			// BaseExtId<DocExtId, DocIntId> {".
			ws(writer," "+(isExtends ? "extends" : "implements")+" "+className+"<"+getExtIdClassName(classMapping)+", "+getIntIdClassName(classMapping)+"> {");
			wl(writer,0);
		}
		
		protected String getIntIdClassName(ClassMapping classMapping)
		{
			String ormClassName=classMapping.getGeneratedName();
			return ormClassName+"IntId";
		}
		
		protected String getExtIdClassName(ClassMapping classMapping)
		{
			String ormClassName=classMapping.getGeneratedName();
			return ormClassName+"ExtId";
		}
	}
