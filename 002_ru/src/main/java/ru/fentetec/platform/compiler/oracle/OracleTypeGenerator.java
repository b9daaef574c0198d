/*
 * Writes the Java source of one Oracle object type into TYPES_PACKAGE as a class implementing
 * Clonable<Object>. The class has a private inited flag and one public field per attribute, each
 * created eagerly as an instance of its Java type. It also gets constructors, init overloads,
 * assign, isNull and copy. The null state rests only on the inited flag: init sets it, and assign
 * copies it from the other instance. Custom Oracle methods get no code and are only logged.
 * writeType stores the type in a field that every helper reads, so the helpers are only valid
 * during writeType.
 */
package ru.fentetec.platform.compiler.oracle;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import ru.fentetec.platform.compiler.orm.constants.Constants;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleType;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleTypeAttribute;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleTypeMethod;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class OracleTypeGenerator implements OracleObjectGenerator {

	private static ILogger logger = Logger.getLogger(OracleTypeGenerator.class);
	
	private MetaOracleType oraType = null;

	@Override
	public void writeType(File file, MetaOracleType oraType) throws Exception {
		this.oraType = oraType;
		FileWriter outFile = new FileWriter(file);
		PrintWriter out = new PrintWriter(outFile);

		try {
			out.println("package " + OracleTypeMapper.TYPES_PACKAGE + ";");
			out.println("");

			doImports(out);

			out.println("");

			// Clonable is named by its simple name, which compiles because doImports imports
			// CORE_TYPE_CLONABLE; the type argument is Object, so the generated copy returns
			// Object.
			out.println("public class " + oraType.getJavaName() + " implements " + Clonable.class.getSimpleName() + "<" + Object.class.getSimpleName() + "> {");  
			
        	// The call order only sets the member layout of the output, since Java accepts members
        	// in any order.
        	doDeclareFields(out); 
            doConstructor(out);         	
        	doInit(out);
            doAssign(out);
            doIsNull(out);
            doCopy(out);
            doMethods(out);
        	
			out.println("}");

		} finally {
			if (out != null)
				out.close();
		}

	}

    private void doConstructor(PrintWriter out) {
        out.println(""); //NOI18N
        out.println("  public " + oraType.getJavaName() + "() {}"); //NOI18N
        out.println(""); //NOI18N
        // The copy constructor goes through the generated assign, which returns at once on null,
        // so passing null gives an uninitialised instance.
        out.println("  public " + oraType.getJavaName() + "(" + oraType.getJavaName() + " other) {"); //NOI18N
        out.println("    this.assign(other);"); //NOI18N
        out.println("  }"); //NOI18N
	}

    private void doMethods(PrintWriter out) {
        for (MetaOracleTypeMethod mtd : oraType.getMethods()) {
            // Each custom method is only logged; the generated class has no member for it.
            logger.warn("!!!Oracle type " + oraType.getName() + " has custom method " + mtd.getName() + ". Code for this method will not be generated.");
        }
    } //doMethods

    /**
     * Emits up to three init overloads. The first takes every attribute in attribute order, typed
     * by its Java type name. The second repeats it with each CLOB parameter typed as VARCHAR2, and
     * is emitted only when some attribute is a CLOB. The third takes no parameters and fills the
     * attributes with fresh defaults, and is emitted only when there is at least one attribute.
     * For example, attributes NAME of type VARCHAR2 and BODY of type CLOB give init(VARCHAR2,
     * CLOB), init(VARCHAR2, VARCHAR2) and init().
     */
    private void doInit(PrintWriter out) {
    	
        out.println(""); //NOI18N
        out.println("  public " + oraType.getJavaName() + " init("); //NOI18N
        
        // doComma puts ", " before every parameter except the first, so each parameter sits on its
        // own line.
        boolean doComma = false;
        boolean clobAsVarchar2 = false;
        
        for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
            out.println("      " + (doComma ? ", " : "") + attr.getJavaTypeName() + " " + attr.getJavaName());  //NOI18N
            if (Constants.CORE_TYPE_CLOB.equals(attr.getJavaTypeName())) {
                clobAsVarchar2 = true;
            }
            doComma = true;
        }
        
        out.println("      ) {");
        // Setting inited makes isNull report false once any init overload has run.
        out.println("    inited = true;"); 
    	for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
            out.println("    this." + attr.getJavaName() + ".assign(" + attr.getJavaName() + ");");  //NOI18N
        }
        out.println("    return this;");
        out.println("  }");

        
        /**
         * Добавляем перегруженный метод init() для String        
        */
        if (clobAsVarchar2) {
            doComma = false;
            out.println("");
            out.println("  public " + oraType.getJavaName() + " init(");
            
            for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
                out.println("      " + (doComma ? ", " : "") + (Constants.CORE_TYPE_CLOB.equals(attr.getJavaTypeName()) ? Constants.CORE_TYPE_VARCHAR2 : attr.getJavaTypeName()) + " " + attr.getJavaName()); //NOI18N
                doComma = true;
            }
            
            out.println("      ) {"); //NOI18N
            out.println("    inited = true;"); //NOI18N
        	for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
                out.println("    this." + attr.getJavaName() + ".assign(" + attr.getJavaName() + ");");  //NOI18N
            }
            out.println("    return this;"); //NOI18N
            out.println("  }"); //NOI18N
        }
        
        // With no attributes, the first overload is already a parameterless init(), so emitting
        // another would declare init() twice and the generated class would not compile.
        if (oraType.getAttributeCount() == 0)
            return;
        
        out.println("");
        out.println("  public " + oraType.getJavaName() + " init() {");  
        out.println("    inited = true;"); 
        for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
            // A positive length is passed to the attribute's constructor and anything else gives
            // the no-argument constructor; for example, length 100 emits new T(100) and length 0
            // emits new T(); getLength() must not be null, because intValue is called on it.
            out.println("    this." + attr.getJavaName() + ".assign(new " + attr.getJavaTypeName() + "(" + (attr.getLength().intValue() > 0 ? attr.getLength() : "") + "));");  //NOI18N
        }
        out.println("    return this;");
        out.println("  }");
    } //doInit    	

    private void doIsNull(PrintWriter out) {
        out.println(""); //NOI18N
        // Both methods return true until init runs or assign copies a true inited flag; the first
        // returns a primitive, the second a boxed Boolean.
        out.println("  public boolean isNull_booleanValue() {"); //NOI18N
        out.println("    return " + "!" + "inited;"); //NOI18N
        out.println("  }"); //NOI18N
        out.println(""); //NOI18N
        out.println("  public Boolean isNull() {"); //NOI18N
        out.println("    return new Boolean(" + "!" + "inited);"); //NOI18N
        out.println("  }"); //NOI18N
    }

    /**
    * Операпция созданяет копию экземпляра класа со всеми аттрибутами со значениями.
    */
    private void doCopy(PrintWriter out) {
        out.println(""); //NOI18N

        out.println("  @Override");
        out.println("  public " + Object.class.getSimpleName() + " copy() {");  
        // An uninitialised source copies to a fresh uninitialised instance; otherwise the copy is
        // initialised and each attribute is assigned from this one.
        out.println("    " + oraType.getJavaName() + " value = new " + oraType.getJavaName() + "();"); //NOI18N
        out.println("    if (!inited)"); //NOI18N
        out.println("      return value;"); //NOI18N
        // value.init() resolves to the parameterless overload, which exists in both cases: as the
        // third overload when there are attributes, and as the first, empty-parameter overload
        // when there are none.
        out.println("    value.init();"); //NOI18N

        for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
            out.println("    value." + attr.getJavaName() + ".assign(this." + attr.getJavaName() + ");");  //NOI18N
        }
            out.println("    return value;");  
            out.println("  }");  
    }

    /**
    * Операпция выполняет присваивание значений аттрибутев из другого экземпляра класа.
    */
    private void doAssign(PrintWriter out) {
        out.println(""); //NOI18N
        out.println("  public void assign(" + oraType.getJavaName() + " other) {"); //NOI18N
        // Only the flag is copied directly; each attribute goes through its own assign, so this
        // instance keeps its own field objects instead of sharing the other's.
        out.println("    if (other == null) return;");
        out.println("    this.inited = other.inited;"); //NOI18N

        for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
            out.println("    this." + attr.getJavaName() + ".assign(other." + attr.getJavaName() + ");");  //NOI18N
        }
        out.println("  }"); //NOI18N

    }
    

    private void doDeclareFields(PrintWriter out) {
        out.println(""); //NOI18N
        // The flag is private, but assign can still read other.inited because both instances are
        // of the same generated class.
        out.println("private" + " " + "boolean inited = false;"); //NOI18N

        for (MetaOracleTypeAttribute attr : oraType.getAttributes()) {
            // The fields are public and created at declaration, so they are never null and every
            // other generated method writes into them with assign.
            out.println("  public " + attr.getJavaTypeName() + " " + attr.getJavaName() + " = new " + attr.getJavaTypeName() + "(" + (attr.getLength().intValue() > 0 ? attr.getLength() : "") + ");");  //NOI18N
        }
    }


    private void doImports(PrintWriter out) { 
        out.println(""); //NOI18N
        // Only these two core types are imported; attribute types appear in the code exactly as
        // getJavaTypeName returns them.
        out.println("import " + Constants.CORE_TYPE_BOOLEAN + ";"); //NOI18N
        out.println("import " + Constants.CORE_TYPE_CLONABLE + ";"); //NOI18N
    }	

}
