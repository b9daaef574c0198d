/*
 * Generates a public static nested Ref class that extends CORE_TYPE_UNIVERSALREF for the enclosing
 * class savedToClass. The isArray flag, set through the constructor or setArray before render,
 * selects between two shapes. In array mode the Ref holds only an id, and assign(Ref) copies that
 * id. In the other mode the Ref also keeps a copy of a savedToClass object in value$, the assign
 * overloads replace that copy, and both newInstance overloads throw. Both shapes get the same
 * constructor set and a copy() that goes through the Ref copy constructor.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.constants.Constants;

public class ComponentRefRenderer extends BasicRenderer {

    /**
     * Defaults to false, so the no-argument constructor produces the object-holding Ref shape.
     */
    private boolean isArray = false;

    public ComponentRefRenderer() {}

    public ComponentRefRenderer(boolean isArray) {
        this.setArray(isArray);
    }

    @Override
    public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) throws Exception {
        setSubClassLevel(1);
        wl(writer, 0);
        wl(writer, 0, "/** @author Core ORM CodeGenerator */");
        wl(writer, 0, "public static class Ref extends " + Constants.CORE_TYPE_UNIVERSALREF + " {");

        wl(writer, 1, "private static final long serialVersionUID = 1L;");
        wl(writer, 0);

        // The value$ field exists only in non-array mode; the code emitted under the else branch
        // below relies on it.
        if (!isArray) {
            wl(writer, 1, "private " + savedToClass + " value$ = null;");
            wl(writer, 0);
        }

        // Constructors come first. Several of them call assign, which is emitted later in the
        // class body, and Java accepts that order.
        doConstructors(savedToClass, classMapping, class2classmap, writer);

        wl(writer, 1, "@Override");
        wl(writer, 1, "public Ref copy() {");
        wl(writer, 2, "return new Ref(this);");
        wl(writer, 1, "}");
        wl(writer, 0);

        if (this.isArray) {
            // массив
            // assign
            wl(writer, 1, "public void assign(" + savedToClass + "." + "Ref" + " ref) {");
            // A null ref leaves the current id unchanged.
            wl(writer, 2, "if (ref != null)");
            wl(writer, 3, "this.setId(ref.getId());");
            wl(writer, 1, "}");
            wl(writer, 0);
        } else {
            // не массив
            // assign
            wl(writer, 1, "protected " + savedToClass + " getValue$() {");
            wl(writer, 2, "return this.value$;");
            wl(writer, 1, "}");
            wl(writer, 0);

            wl(writer, 1, "public void assign(" + savedToClass + " obj) {");
            // A null argument leaves value$ as it was; otherwise value$ holds the result of
            // obj.copy(), not obj itself.
            wl(writer, 2, "if (obj != null)");
            wl(writer, 3, "value$ = obj.copy();");
            wl(writer, 1, "}");
            wl(writer, 0);

            wl(writer, 1, "public void assign(" + savedToClass + "." + "Ref" + " ref) {"); // проверить
            // Both the ref and its value must be non-null; otherwise value$ is not changed.
            wl(writer, 2, "if (ref != null && ref.getValue$() != null)");
            wl(writer, 3, "value$ = ref.getValue$().copy();");
            wl(writer, 1, "}");
            wl(writer, 0);

            // Refs in this mode never create instances: hasNewInstance reports false and both
            // newInstance overloads throw CORE_TYPE_CORE_RUNRIME_EXEPTION.
            wl(writer, 1, "public boolean hasNewInstance() {");
            wl(writer, 2, "return false;");
            wl(writer, 1, "}");
            wl(writer, 0);

            wl(writer, 1, "public " + savedToClass + "." + "Ref" + " newInstance(" + Constants.CORE_TYPE_VARCHAR2 + " classId) {");
            wl(writer, 2, "throw new " + Constants.CORE_TYPE_CORE_RUNRIME_EXEPTION + "(\"Can't create instance.\");");
            wl(writer, 1, "}");
            wl(writer, 0);
            wl(writer, 1, "public " + savedToClass + "." + "Ref" + " newInstance() {");
            wl(writer, 2, "throw new " + Constants.CORE_TYPE_CORE_RUNRIME_EXEPTION + "(\"Can't create instance.\");");
            wl(writer, 1, "}");
            wl(writer, 0);
        }

        wl(writer, 0, "}");

    }

    /**
     * Emits seven constructors. Three start from super() and fill in state through assign. The
     * other four pass an id of type Number, Varchar2, Long or BigDecimal to the base class.
     */
    public void doConstructors(String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter writer) {
        wl(writer, 1, "/** fake constructor */");
        wl(writer, 1, "public Ref() {");
        wl(writer, 2, "super();");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** fake constructor */");
        wl(writer, 1, "public Ref(" + savedToClass + " cls) {");
        wl(writer, 2, "super();");
        // In array mode the generated Ref(cls) ignores its argument and stays empty.
        if (!isArray)
            wl(writer, 2, "assign(cls);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** fake constructor */");
        // The generated ref-copy constructor takes over the id or value of its argument via assign.
        wl(writer, 1, "public Ref(" + savedToClass + "." + "Ref" + " ref) {");
        wl(writer, 2, "super();");
        wl(writer, 2, "assign(ref);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + Constants.CORE_TYPE_NUMBER + " id) {");
        wl(writer, 2, "super(id);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(" + Constants.CORE_TYPE_VARCHAR2 + " id) {");
        // A Varchar2 id is converted with toNumber before it reaches the base constructor.
        wl(writer, 2, "super(id.toNumber());");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(java.lang.Long id) {");
        wl(writer, 2, "super(id);");
        wl(writer, 1, "}");
        wl(writer, 1);

        wl(writer, 1, "/** constructor */");
        wl(writer, 1, "public Ref(java.math.BigDecimal id) {");
        wl(writer, 2, "super(id);");
        wl(writer, 1, "}");
        wl(writer, 1);
    }

    /**
     * Must be called before render, because render and doConstructors read the flag while they
     * write output.
     */
    public void setArray(boolean isArray) {
        this.isArray = isArray;
    }

    public boolean isArray() {
        return isArray;
    }

}
