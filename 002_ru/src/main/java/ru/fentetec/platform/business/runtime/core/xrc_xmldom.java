/*
 * Exposes a DOM-style XML API as a platform package and hands the actual XML work to the session's
 * xmldom and xrc_xml packages. Every record type declared here wraps one handle whose value is an
 * opaque object, and document writers cast that value to org.w3c.dom.Document. The make* and
 * makenode functions retype a record by copying its handle, so all the record types can point at
 * the same payload. Most delegating methods check the input handle for null, call a session
 * package with output handles and an error slot, and then turn a returned message or DOM code into
 * an exception through raise_app_error or raise_dom_exception. Document writers also read the
 * initDoc flag on domdocument, so that flag has to travel with the handle whenever a document
 * record is copied.
 */
package ru.fentetec.platform.business.runtime.core;

import org.w3c.dom.Document;

import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplType;
import ru.fentetec.platform.core.runtime.annotation.PackageImplTypeField;
import ru.fentetec.platform.core.runtime.annotation.PackageImplVariable;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Holds no mutable state of its own. Its instance fields are all final error codes, and each
 * delegating call looks up the session packages afresh through xmldom() or xrc_xml().
 */
public class xrc_xmldom extends ru.fentetec.platform.core.runtime.type.Package {

    private static final long serialVersionUID = 1L;

    public xrc_xmldom() {
    }

    // Pre-defined value types
    static public final class handle {

        /**
         * Opaque payload shared by every record that was assigned from this handle. A null here is
         * what every isnull function and every null-input check treats as an empty record, and
         * writetofile(domdocument) casts it to org.w3c.dom.Document.
         */
        private Object value;

        // Х-код хранит кодировку подключения
        private String CurEncoding = null;

        /**
         * Neither assign overload touches this flag, so assigning from another handle leaves it as
         * it was on the receiving handle.
         */
        private boolean enc = false;

        /**
         * Copied together with the value by assign(handle), and reset to false when that overload
         * receives a null source.
         */
        private boolean declaration = false;

        /**
         * Like enc, this value is never transferred by assign, so a handle filled from another
         * keeps its own encoding string, which starts as null.
         */
        public String getCurEncoding() {
            return this.CurEncoding;
        }

        public void setCurEncoding(String curEncoding) {
            this.CurEncoding = curEncoding;
        }

        public boolean isEnc() {
            return enc;
        }

        public void setDeclaration(boolean declaration) {
            this.declaration = declaration;
        }

        public boolean isDeclaration() {
            return this.declaration;
        }

        public void setEnc(boolean enc) {
            this.enc = enc;
        }

        public handle() {
        }

        /**
         * Binds to assign(Object) because the parameter's static type is Object, even when a
         * handle is passed at run time. The argument itself therefore becomes the payload. For
         * example, new handle(aNumber) stores aNumber as the value.
         */
        public handle(Object other) {
            this();
            assign(other);
        }

        /**
         * Stores the reference as the payload without copying it. Java chooses this overload
         * whenever the argument's static type is not handle, for example a Raw or a Number.
         */
        public void assign(Object other) {
            this.value = other == null ? null : other;
        }

        /**
         * Copies the payload reference, so after the call both handles point at the same object
         * and neither owns a private copy. A null source empties the value and clears declaration.
         * For example, assigning from a handle whose value is a Document and whose declaration is
         * true gives the same Document reference and true.
         */
        public void assign(handle other) {
            this.value = (other != null) ? other.value : null;
            this.declaration = other != null ? other.declaration : false;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Wraps the plain Java null test in the runtime Boolean. Every isnull function and every
         * null_err guard in the package goes through this method.
         */
        public ru.fentetec.platform.core.runtime.type.Boolean isNull() {
            return ru.fentetec.platform.core.runtime.type.Boolean.valueOf(value == null);
        }

        public ru.fentetec.platform.core.runtime.type.Boolean eq(Object other) {
            return new ru.fentetec.platform.core.runtime.type.Boolean(value.equals(other));
        }
    }

    /**
     * Node-type codes 1 to 12 follow the nodeType numbering of the W3C DOM, from element (1) to
     * notation (12). They are the values to compare against the result of getnodetype.
     */
    @PackageImplVariable(name = "element_node", base = "pls_integer", def = "1")
    public static final ru.fentetec.platform.core.runtime.type.Number element_node = new ru.fentetec.platform.core.runtime.type.Number(1);

    @PackageImplVariable(name = "attribute_node", base = "pls_integer", def = "2")
    public static final ru.fentetec.platform.core.runtime.type.Number attribute_node = new ru.fentetec.platform.core.runtime.type.Number(2);

    @PackageImplVariable(name = "text_node", base = "pls_integer", def = "3")
    public static final ru.fentetec.platform.core.runtime.type.Number text_node = new ru.fentetec.platform.core.runtime.type.Number(3);

    @PackageImplVariable(name = "cdata_section_node", base = "pls_integer", def = "4")
    public static final ru.fentetec.platform.core.runtime.type.Number cdata_section_node = new ru.fentetec.platform.core.runtime.type.Number(4);

    @PackageImplVariable(name = "entity_reference_node", base = "pls_integer", def = "5")
    public static final ru.fentetec.platform.core.runtime.type.Number entity_reference_node = new ru.fentetec.platform.core.runtime.type.Number(5);

    @PackageImplVariable(name = "entity_node", base = "pls_integer", def = "6")
    public static final ru.fentetec.platform.core.runtime.type.Number entity_node = new ru.fentetec.platform.core.runtime.type.Number(6);

    @PackageImplVariable(name = "processing_instruction_node", base = "pls_integer", def = "7")
    public static final ru.fentetec.platform.core.runtime.type.Number processing_instruction_node = new ru.fentetec.platform.core.runtime.type.Number(7);

    @PackageImplVariable(name = "comment_node", base = "pls_integer", def = "8")
    public static final ru.fentetec.platform.core.runtime.type.Number comment_node = new ru.fentetec.platform.core.runtime.type.Number(8);

    @PackageImplVariable(name = "document_node", base = "pls_integer", def = "9")
    public static final ru.fentetec.platform.core.runtime.type.Number document_node = new ru.fentetec.platform.core.runtime.type.Number(9);

    @PackageImplVariable(name = "document_type_node", base = "pls_integer", def = "10")
    public static final ru.fentetec.platform.core.runtime.type.Number document_type_node = new ru.fentetec.platform.core.runtime.type.Number(10);

    @PackageImplVariable(name = "document_fragment_node", base = "pls_integer", def = "11")
    public static final ru.fentetec.platform.core.runtime.type.Number document_fragment_node = new ru.fentetec.platform.core.runtime.type.Number(11);

    @PackageImplVariable(name = "notation_node", base = "pls_integer", def = "12")
    public static final ru.fentetec.platform.core.runtime.type.Number notation_node = new ru.fentetec.platform.core.runtime.type.Number(12);

    // Exceptions
    public static class index_size_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * The message key is the package-qualified exception name. raise_dom_exception throws this
         * class for DOM code 1.
         */
        public index_size_err() {
            super("core.xrc_xmldom.index_size_err");
        }
    }

    public static class domstring_size_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 2.
         */
        public domstring_size_err() {
            super("core.xrc_xmldom.domstring_size_err");
        }
    }

    public static class hierarchy_request_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 3.
         */
        public hierarchy_request_err() {
            super("core.xrc_xmldom.hierarchy_request_err");
        }
    }

    public static class wrong_document_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 4.
         */
        public wrong_document_err() {
            super("core.xrc_xmldom.wrong_document_err");
        }
    }

    public static class invalid_character_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 5.
         */
        public invalid_character_err() {
            super("core.xrc_xmldom.invalid_character_err");
        }
    }

    public static class no_data_allowed_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 6.
         */
        public no_data_allowed_err() {
            super("core.xrc_xmldom.no_data_allowed_err");
        }
    }

    public static class no_modification_allowed_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 7, which the infrastructure field
         * names dom_no_mod_allowed_err.
         */
        public no_modification_allowed_err() {
            super("core.xrc_xmldom.no_modification_allowed_err");
        }
    }

    public static class not_found_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 8. removechild and replacechild can
         * reach it through the error slot the session package fills.
         */
        public not_found_err() {
            super("core.xrc_xmldom.not_found_err");
        }
    }

    public static class not_supported_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 9.
         */
        public not_supported_err() {
            super("core.xrc_xmldom.not_supported_err");
        }
    }

    public static class inuse_attribute_err extends CoreRuntimeException {
        private static final long serialVersionUID = 1L;

        /**
         * raise_dom_exception throws this class for DOM code 10, the highest code that maps to a
         * dedicated class. Any other value falls through to an internal application error.
         */
        public inuse_attribute_err() {
            super("core.xrc_xmldom.inuse_attribute_err");
        }
    }

    /**
     * The annotations describe the record to the package runtime as domnode with a single raw
     * field id of size 13. On the Java side that field is the handle ID. Every other record type
     * below follows the same pattern.
     */
    @PackageImplType(name = "domnode", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domnode implements Clonable<domnode> {
        /**
         * Final, so the handle object belongs to this record for its whole life. Copies and casts
         * change only what the handle contains, never which handle the record holds.
         */
        public final handle ID = new handle();

        /**
         * Assigning a fresh empty handle leaves value null and declaration false, which are also
         * the defaults of a new handle.
         */
        public domnode() {
            ID.assign(new handle());
        }

        /**
         * Two steps nest here. new handle(other) stores the Number as its value through
         * assign(Object), and ID.assign then copies that value. For example, new
         * domnode(someNumber) ends up with ID.getValue() == someNumber.
         */
        public domnode(ru.fentetec.platform.core.runtime.type.Number other) {
            ID.assign(new handle(other));
        }

        /**
         * Shares the other record's payload rather than duplicating the underlying node. The
         * encoding fields of this record's handle stay unset.
         */
        public domnode(domnode other) {
            ID.assign(other.ID);
        }

        public void assign(domnode other) {
            ID.assign(other.ID);
        }

        /**
         * The new record's handle points at the same payload object as this one. A change made to
         * the XML node through either record is therefore visible through both.
         */
        @Override
        public domnode copy() {
            domnode cpy = new domnode();
            cpy.assign(this);
            return cpy;
        }
    }

    /**
     * Has no constructor of its own, so a new map record starts with an empty handle until
     * getattributes or item fills it through xrc_xml.
     */
    @PackageImplType(name = "domnamednodemap", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domnamednodemap implements Clonable<domnamednodemap> {
        public final handle ID = new handle();

        public void assign(domnamednodemap other) {
            ID.assign(other.ID);
        }

        @Override
        public domnamednodemap copy() {
            domnamednodemap cpy = new domnamednodemap();
            cpy.assign(this);
            return cpy;
        }
    }

    /**
     * Both a handle record and an index-by table keyed by Number with domnode values. The
     * functions in this class fill only the handle and never add table entries.
     */
    @PackageImplType(name = "domnodelist", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domnodelist extends IndexByTable<ru.fentetec.platform.core.runtime.type.Number, domnode> {
        private static final long serialVersionUID = 1L;

        public final handle ID = new handle();

        public domnodelist() {
            // The traits pass the null Number from Null.toNumber() together with the value class.
            // This table's values are always domnode records.
            super(new TableTraits<>(Null.toNumber(), domnode.class));
            ID.assign(new handle());
        }

        /**
         * Copies the table entries through super.assign first and then the handle. This is the
         * only member of the type that carries entries over.
         */
        public domnodelist(domnodelist other) {
            super(new TableTraits<>(Null.toNumber(), domnode.class));
            super.assign(other);
            ID.assign(other.ID);
        }

        /**
         * Transfers only the handle. Table entries on either side are left untouched.
         */
        public void assign(domnodelist other) {
            ID.assign(other.ID);
        }

        @Override
        protected domnode createValue() {
            return new domnode();
        }

        @Override
        public domnodelist copy() {
            domnodelist tbl = new domnodelist();
            tbl.assign(this);
            return tbl;
        }
    }

    @PackageImplType(name = "domattr", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domattr implements Clonable<domattr> {
        /**
         * Like the other cast-target records without a constructor, the handle starts empty. It is
         * filled by a make* cast or by a create* function.
         */
        public final handle ID = new handle();

        public void assign(domattr other) {
            ID.assign(other.ID);
        }

        @Override
        public domattr copy() {
            domattr cpy = new domattr();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domcdatasection", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domcdatasection implements Clonable<domcdatasection> {
        public final handle ID = new handle();

        public void assign(domcdatasection other) {
            ID.assign(other.ID);
        }

        @Override
        public domcdatasection copy() {
            domcdatasection cpy = new domcdatasection();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domcharacterdata", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domcharacterdata implements Clonable<domcharacterdata> {
        public final handle ID = new handle();

        public void assign(domcharacterdata other) {
            ID.assign(other.ID);
        }

        @Override
        public domcharacterdata copy() {
            domcharacterdata cpy = new domcharacterdata();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domcomment", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domcomment implements Clonable<domcomment> {
        public final handle ID = new handle();

        public void assign(domcomment other) {
            ID.assign(other.ID);
        }

        @Override
        public domcomment copy() {
            domcomment cpy = new domcomment();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domdocumentfragment", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domdocumentfragment implements Clonable<domdocumentfragment> {
        public final handle ID = new handle();

        public void assign(domdocumentfragment other) {
            ID.assign(other.ID);
        }

        @Override
        public domdocumentfragment copy() {
            domdocumentfragment cpy = new domdocumentfragment();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domelement", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domelement implements Clonable<domelement> {
        /**
         * Unlike most cast targets, domelement has explicit constructors that mirror domnode's,
         * including a copy constructor that shares the payload.
         */
        public final handle ID = new handle();

        public domelement() {
            ID.assign(new handle());
        }

        public domelement(domelement other) {
            ID.assign(other.ID);
        }

        public void assign(domelement other) {
            ID.assign(other.ID);
        }

        @Override
        public domelement copy() {
            domelement cpy = new domelement();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domentity", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domentity implements Clonable<domentity> {
        public final handle ID = new handle();

        public void assign(domentity other) {
            ID.assign(other.ID);
        }

        @Override
        public domentity copy() {
            domentity cpy = new domentity();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domentityreference", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domentityreference implements Clonable<domentityreference> {
        public final handle ID = new handle();

        public void assign(domentityreference other) {
            ID.assign(other.ID);
        }

        @Override
        public domentityreference copy() {
            domentityreference cpy = new domentityreference();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domnotation", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domnotation implements Clonable<domnotation> {
        public final handle ID = new handle();

        public void assign(domnotation other) {
            ID.assign(other.ID);
        }

        @Override
        public domnotation copy() {
            domnotation cpy = new domnotation();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domprocessinginstruction", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domprocessinginstruction implements Clonable<domprocessinginstruction> {
        public final handle ID = new handle();

        public void assign(domprocessinginstruction other) {
            ID.assign(other.ID);
        }

        @Override
        public domprocessinginstruction copy() {
            domprocessinginstruction cpy = new domprocessinginstruction();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domtext", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domtext implements Clonable<domtext> {
        public final handle ID = new handle();

        public void assign(domtext other) {
            ID.assign(other.ID);
        }

        @Override
        public domtext copy() {
            domtext cpy = new domtext();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domimplementation", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domimplementation implements Clonable<domimplementation> {
        public final handle ID = new handle();

        public void assign(domimplementation other) {
            ID.assign(other.ID);
        }

        @Override
        public domimplementation copy() {
            domimplementation cpy = new domimplementation();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domdocumenttype", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domdocumenttype implements Clonable<domdocumenttype> {
        public final handle ID = new handle();

        public void assign(domdocumenttype other) {
            ID.assign(other.ID);
        }

        @Override
        public domdocumenttype copy() {
            domdocumenttype cpy = new domdocumenttype();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domdocument", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domdocument implements Clonable<domdocument> {
        public final handle ID = new handle();


        /**
         * writetobuffer and writetobufferr require this flag. When it is false, or the record is
         * null, they throw -31181 if a buffer is given. Inside this class it is only ever set to
         * false or copied, so the code that builds the document has to set it before a buffer
         * write can succeed.
         */
        public boolean initDoc;

        // Используется для определения инициализации базового документа
        public boolean fictialInit;

        /**
         * Both flags start false, and makedocument and the Number constructor also leave them
         * false. A document record obtained that way cannot be written by writetobuffer.
         */
        public domdocument() {
            ID.assign(new handle());
            this.initDoc = false;
            this.fictialInit = false;
        }

        public domdocument(ru.fentetec.platform.core.runtime.type.Number other) {
            ID.assign(new handle(other));
            this.initDoc = false;
            this.fictialInit = false;
        }

        /**
         * Copies both flags along with the handle. If they were dropped, the copy would fail
         * writetobuffer with -31181 even though it points at a usable document.
         */
        public domdocument(domdocument other) {
            ID.assign(other.ID);
            this.initDoc = other.initDoc;
            this.fictialInit = other.fictialInit;
        }

        /**
         * Must stay in step with the copy constructor. copy() relies on this method, so a flag
         * left out here would be lost on every copy.
         */
        public void assign(domdocument other) {
            ID.assign(other.ID);
            this.initDoc = other.initDoc;
            this.fictialInit = other.fictialInit;
        }

        @Override
        public domdocument copy() {
            domdocument cpy = new domdocument();
            cpy.assign(this);
            return cpy;
        }
    }

    @PackageImplType(name = "domstreamhandle", selfcase = "record")
    @PackageImplTypeField(name = "id", base = "raw", size = "13")
    public static class domstreamhandle implements Clonable<domstreamhandle> {
        public final handle ID = new handle();

        public void assign(domstreamhandle other) {
            ID.assign(other.ID);
        }

        @Override
        public domstreamhandle copy() {
            domstreamhandle cpy = new domstreamhandle();
            cpy.assign(this);
            return cpy;
        }
    }

    // Infrastructure
    private final ru.fentetec.platform.core.runtime.type.Number internal_err = new ru.fentetec.platform.core.runtime.type.Number(-20000);
    /**
     * Codes -20101 to -20103 lie in the user range accepted by raise_application_error. Only
     * null_err keeps its own code in raise_app_error, while file_err and conn_err are reported as
     * internal_err (-20000) with the collected message.
     */
    protected final ru.fentetec.platform.core.runtime.type.Number file_err = new ru.fentetec.platform.core.runtime.type.Number(-20101);
    protected final ru.fentetec.platform.core.runtime.type.Number conn_err = new ru.fentetec.platform.core.runtime.type.Number(-20102);
    /**
     * The one code that raise_app_error recognises. A match produces the fixed text about null
     * input instead of the internal-error prefix.
     */
    protected final ru.fentetec.platform.core.runtime.type.Number null_err = new ru.fentetec.platform.core.runtime.type.Number(-20103);
    /**
     * Codes 1 to 10 follow the numbering of W3C DOMException codes. raise_dom_exception compares
     * the error slot of a session call against these fields one by one.
     */
    private final ru.fentetec.platform.core.runtime.type.Number dom_index_size_err = new ru.fentetec.platform.core.runtime.type.Number(1);
    private final ru.fentetec.platform.core.runtime.type.Number dom_domstring_size_err = new ru.fentetec.platform.core.runtime.type.Number(2);
    private final ru.fentetec.platform.core.runtime.type.Number dom_hierarchy_request_err = new ru.fentetec.platform.core.runtime.type.Number(3);
    private final ru.fentetec.platform.core.runtime.type.Number dom_wrong_document_err = new ru.fentetec.platform.core.runtime.type.Number(4);
    private final ru.fentetec.platform.core.runtime.type.Number dom_invalid_character_err = new ru.fentetec.platform.core.runtime.type.Number(5);
    private final ru.fentetec.platform.core.runtime.type.Number dom_no_data_allowed_err = new ru.fentetec.platform.core.runtime.type.Number(6);
    private final ru.fentetec.platform.core.runtime.type.Number dom_no_mod_allowed_err = new ru.fentetec.platform.core.runtime.type.Number(7);
    private final ru.fentetec.platform.core.runtime.type.Number dom_not_found_err = new ru.fentetec.platform.core.runtime.type.Number(8);
    private final ru.fentetec.platform.core.runtime.type.Number dom_not_supported_err = new ru.fentetec.platform.core.runtime.type.Number(9);
    private final ru.fentetec.platform.core.runtime.type.Number dom_inuse_attribute_err = new ru.fentetec.platform.core.runtime.type.Number(10);

    /**
     * Maps every code onto one of two outcomes. null_err is raised as -20103 with a fixed message,
     * and any other code becomes internal_err -20000 with the message appended. For example,
     * (file_err, "disk full") is raised as -20000 "An internal error has occurred: disk full".
     */
    protected void raise_app_error(ru.fentetec.platform.core.runtime.type.Number ecode, Varchar2 emesg) {
        // A null message is replaced by the null Varchar2 so that concat in the else branch always
        // has an operand. Callers pass null for every null_err report.
        Varchar2 emesg_ = emesg != null ? emesg : new Varchar2(Null.toVarchar2());
        if (ecode.eq(this.null_err).booleanValue()) {
            // The incoming emesg is discarded here, so null-input reports carry only this fixed
            // text.
            standard.raise_application_error(ecode, new Varchar2("Null input is not allowed"));
        } else {
            // The prefix ends with a space so the appended text reads naturally. With a null
            // message the result depends on how Varchar2.concat treats null.
            standard.raise_application_error(internal_err, new Varchar2("An internal error has occurred: ").concat(emesg_));
        }
    }

    /**
     * Tests the ten DOM codes in order and throws the first matching exception class. Callers only
     * invoke this when the slot no longer holds -1, so -1 never arrives here.
     */
    protected void raise_dom_exception(ru.fentetec.platform.core.runtime.type.Number err) {

        if (err.eq(this.dom_index_size_err).booleanValue()) {
            throw new index_size_err();
        }
        if (err.eq(this.dom_domstring_size_err).booleanValue()) {
            throw new domstring_size_err();
        }
        if (err.eq(this.dom_hierarchy_request_err).booleanValue()) {
            throw new hierarchy_request_err();
        }
        if (err.eq(this.dom_wrong_document_err).booleanValue()) {
            throw new wrong_document_err();
        }
        if (err.eq(this.dom_invalid_character_err).booleanValue()) {
            throw new invalid_character_err();
        }
        if (err.eq(this.dom_no_data_allowed_err).booleanValue()) {
            throw new no_data_allowed_err();
        }
        if (err.eq(this.dom_no_mod_allowed_err).booleanValue()) {
            throw new no_modification_allowed_err();
        }
        if (err.eq(this.dom_not_found_err).booleanValue()) {
            throw new not_found_err();
        }
        if (err.eq(this.dom_not_supported_err).booleanValue()) {
            throw new not_supported_err();
        }
        if (err.eq(this.dom_inuse_attribute_err).booleanValue()) {
            throw new inuse_attribute_err();
        }
        // Reached for any value outside 1 to 10. For example, err = 11 is reported as internal_err
        // -20000 with the text "An internal error has occurred: 11", built from to_char of the
        // code.
        raise_app_error(this.internal_err, standard.to_char(err));
    }

    /**
     * utils
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domnode n) {
        // Returns the shared TRUE and FALSE constants rather than new objects. Only the payload
        // matters, and the declaration flag is ignored.
        if(n.ID.isNull().booleanValue())
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    /**
     * domnode
     */
    @PackageImplFunction(name = "getnodename", resbase = "varchar2")
    public Varchar2 getnodename(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // The result Varchar2 is created here and filled by xrc_xml as an out parameter. There is
        // no null check, so an empty handle reaches xrc_xml unchanged.
        Varchar2 result = new Varchar2();
        xrc_xml().getnodename(n.ID, result);
        return result;
    }

    @PackageImplFunction(name = "getnodevalue", resbase = "varchar2")
    public Varchar2 getnodevalue(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // Same out-parameter pattern as getnodename, and also without a null check of its own.
        Varchar2 result = new Varchar2();
        xrc_xml().getnodevalue(n.ID, result);
        return result;
    }

    /**
     * Streams the node value into the caller's CLOB instead of returning a string. Both the node
     * and the CLOB must be non-null.
     */
    public void getnodevalue(domnode n, Clob cl) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        // A null node and a null CLOB are reported the same way, as null_err (-20103).
        if (n.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        // err starts as the null Varchar2, and any text xrc_xml leaves in it counts as failure.
        xrc_xml().getnodevalue(n.ID, cl, err);
        // The connection-error code is passed in, but raise_app_error reports it as internal_err
        // -20000 followed by xrc_xml's message.
        if (!err.isNull_booleanValue())
            raise_app_error(this.conn_err, err);
    }

    public void setnodevalue(domnode n, Varchar2 nodevalue) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    @PackageImplFunction(name = "getNodeType", resbase = "pls_integer")
    public ru.fentetec.platform.core.runtime.type.Number getnodetype(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // xrc_xml fills this Number in place. Compare the result against the element_node to
        // notation_node constants.
        ru.fentetec.platform.core.runtime.type.Number nodetype = new ru.fentetec.platform.core.runtime.type.Number();
        xrc_xml().getnodetype(n.ID, nodetype);
        return nodetype;
    }

    @PackageImplFunction(name = "getparentnode", rescase = "udt", resbase = "domnode")
    public domnode getparentnode(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // xrc_xml writes the parent into this record's handle. If it leaves the handle untouched,
        // the caller receives a record that isnull reports as null.
        domnode pnode = new domnode();
        xrc_xml().getparentnode(n.ID, pnode.ID);
        return pnode;
    }

    public domnodelist getchildnodes(domnode n) {
        Raw children = new Raw();
        domnodelist cnl = new domnodelist();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        cnl.ID.assign(children);
        return cnl;
    }

    @PackageImplFunction(name = "getfirstchild", rescase = "udt", resbase = "domnode")
    public domnode getfirstchild(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // The empty result record is created before the null check, and the check runs before the
        // session package is called.
        domnode cnode = new domnode();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // Routed to the xmldom package, while getlastchild, getnextsibling and getparentnode go to
        // xrc_xml. The two packages must agree on the handle payloads they exchange.
        xmldom().getfirstchild(n.ID, cnode.ID);
        return cnode;
    }

    @PackageImplFunction(name = "getlastchild", rescase = "udt", resbase = "domnode")
    public domnode getlastchild(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domnode cnode = new domnode();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // Same pattern as getfirstchild, but served by xrc_xml.
        xrc_xml().getlastchild(n.ID, cnode.ID);
        return cnode;
    }

    public domnode getprevioussibling(domnode n) {
        Raw sibling = new Raw();
        domnode snode = new domnode();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        snode.ID.assign(sibling);
        return snode;
    }

    @PackageImplFunction(name = "getnextsibling", rescase = "udt", resbase = "domnode")
    public domnode getnextsibling(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domnode snode = new domnode();
        // Unlike getfirstchild and getlastchild, there is no null check here. An empty handle is
        // passed straight to xrc_xml.
        xrc_xml().getnextsibling(n.ID, snode.ID);
        return snode;
    }

    @PackageImplFunction(name = "getattributes", rescase = "udt", resbase = "domnamednodemap")
    public domnamednodemap getattributes(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domnamednodemap annm = new domnamednodemap();
        // xrc_xml fills the map's handle. The result can then be read with item and getlength for
        // domnamednodemap.
        xrc_xml().getattributes(n.ID, annm.ID);
        return annm;
    }

    public domdocument getownerdocument(domnode n) {
        Raw doc = new Raw();
        domdocument ddoc = new domdocument();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        ddoc.ID.assign(doc);
        return ddoc;
    }

    public domnode insertbefore(domnode n, domnode newchild, domnode refchild) {
        Raw child = new Raw();
        domnode cnode = new domnode();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        cnode.ID.assign(child);
        return cnode;
    }

    public domnode replacechild(domnode n, domnode newchild, domnode oldchild) {
        // Follows the error-slot pattern used by all mutating calls. The slot starts at -1, the
        // session package overwrites it with a DOM code on failure, and any value other than -1 is
        // mapped by raise_dom_exception. For example, err = 8 throws not_found_err.
        domnode child = new domnode();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        // Only the parent is checked here. newchild and oldchild reach xrc_xml as they are.
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // The replaced child is written into child.ID, and that record is what the caller gets
        // back.
        xrc_xml().replacechild(n.ID, newchild.ID, oldchild.ID, child.ID, err);
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        return child;
    }

    public domnode removechild(domnode n, domnode oldchild) {
        domnode child = new domnode();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        // The parent is checked first, so a null parent together with a null oldchild reports
        // null_err rather than -31020.
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // A missing child is reported with the code -31020 instead of null_err, so callers see a
        // different error for a null child than for a null parent.
        if (oldchild.ID.isNull().booleanValue())
            throw new CoreRuntimeException(-31020);
        // xrc_xml writes the detached child into child.ID and any DOM failure code into err.
        xrc_xml().removechild(n.ID, oldchild.ID, child.ID, err);

        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        return child;
    }

    public domnode appendchild(domnode n, domnode newchild) {
        domnode child = new domnode();
        // Same checks as removechild. The parent is tested for null_err first, then the new child
        // for -31020.
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        if (newchild.ID.isNull().booleanValue())
            throw new CoreRuntimeException(-31020);
        // Served by xmldom rather than xrc_xml. The appended node comes back through child.ID.
        xmldom().appendchild(n.ID, newchild.ID, child.ID, err);
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        return child;
    }

    @PackageImplFunction(name = "importnode", rescase = "udt", resbase = "domnode")
    public domnode importnode(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domdocument")
        domdocument n,
        @PackageImplFunctionParam(name = "srcnode", selfcase = "udt", base = "domnode")
        domnode srcnode,
        @PackageImplFunctionParam(name = "deep", base = "boolean")
        ru.fentetec.platform.core.runtime.type.Boolean deep) {
        // Only the target document is checked. srcnode and deep go to xmldom unchecked, and deep
        // is passed as the runtime Boolean itself rather than as 1 or 0.
        domnode resnode = new domnode();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // The imported copy is written into resnode.ID, and DOM failures arrive through err.
        xmldom().importnode(n.ID, srcnode.ID, resnode.ID, deep, err);
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        return resnode;
    }

    public domnode adoptnode(domdocument n, domnode srcnode) {
        Raw newnode = new Raw();
        domnode resnode = new domnode();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        resnode.ID.assign(newnode);
        return resnode;
    }



    @PackageImplFunction(name = "haschildnodes", resbase = "boolean")
    public ru.fentetec.platform.core.runtime.type.Boolean haschildnodes(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // Tolerates a null record by substituting a fresh empty handle. xrc_xml therefore always
        // receives a handle object and writes its answer into res.
        ru.fentetec.platform.core.runtime.type.Boolean res = new ru.fentetec.platform.core.runtime.type.Boolean();
        handle hdl = new handle();
        if (n != null) {
            hdl = n.ID;
        }
        xrc_xml().haschildnodes(hdl, res);
        return res;
    }

    public domnode clonenode(domnode n, ru.fentetec.platform.core.runtime.type.Boolean deep) {
        Raw clone = new Raw();
        domnode cnode = new domnode();
        ru.fentetec.platform.core.runtime.type.Number dc = new ru.fentetec.platform.core.runtime.type.Number();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        if (deep.eq(true).booleanValue())
            dc.assign(1);
        else
            dc.assign(0);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        cnode.ID.assign(clone);
        return cnode;
    }

    @PackageImplFunction(name = "writetofile")
    public void writetofile(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n,
        @PackageImplFunctionParam(name = "filename", base = "varchar2")
        Varchar2 filename) {
        // Both the node and the file name are required, and either missing input is reported as
        // null_err.
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (n.ID.isNull().booleanValue() || filename.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        // Calls xmldom.writetofilee with a null charset. A message returned in err is reported as
        // internal_err -20000 through the file_err path.
        xmldom().writetofilee(n.ID, filename, Null.toVarchar2(), err);
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writetobuffer(domnode n, Varchar2 buffer) {
        // Has no null check. The node handle and the caller's buffer go straight to xmldom, which
        // writes the text into buffer in place.
        Varchar2 err = new Varchar2(Null.toVarchar2());
        xmldom().writetobuffer(n.ID, buffer, err);
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writetoclob(domnode n, Varchar2 cl) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (n.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writetofile(domnode n, Varchar2 filename, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writetobuffer(domnode n, Varchar2 buffer, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writetoclob(domnode n, Varchar2 cl, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (n.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.conn_err, err);
    }

    /**
     * Node type cast
     */
    @PackageImplFunction(name = "makeattr", rescase = "udt", resbase = "domattr")
    public domattr makeattr(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // The cast only copies the handle. Nothing verifies the node type, and an empty node
        // handle yields an empty domattr rather than an error.
        domattr attr = new domattr();
        attr.ID.assign(n.ID);
        return attr;
    }

    @PackageImplFunction(name = "makecdatasection", rescase = "udt", resbase = "domcdatasection")
    public domcdatasection makecdatasection(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // Unlike makeattr, this cast rejects an empty handle with null_err before copying it.
        domcdatasection cds = new domcdatasection();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        cds.ID.assign(n.ID);
        return cds;
    }

    @PackageImplFunction(name = "makecharacterdata", rescase = "udt", resbase = "domcharacterdata")
    public domcharacterdata makecharacterdata(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // Like makeattr, there is no null check. The handle, empty or not, is copied as it is.
        domcharacterdata cd = new domcharacterdata();
        cd.ID.assign(n.ID);
        return cd;
    }

    @PackageImplFunction(name = "makecomment", rescase = "udt", resbase = "domcomment")
    public domcomment makecomment(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domcomment com = new domcomment();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        com.ID.assign(n.ID);
        return com;
    }

    @PackageImplFunction(name = "makedocumentfragment", rescase = "udt", resbase = "domdocumentfragment")
    public domdocumentfragment makedocumentfragment(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domdocumentfragment df = new domdocumentfragment();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        df.ID.assign(n.ID);
        return df;
    }

    @PackageImplFunction(name = "makedocumenttype", rescase = "udt", resbase = "domdocumenttype")
    public domdocumenttype makedocumenttype(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domdocumenttype dt = new domdocumenttype();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        dt.ID.assign(n.ID);
        return dt;
    }

    @PackageImplFunction(name = "makeelement", rescase = "udt", resbase = "domelement")
    public domelement makeelement(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // Rejects an empty handle with null_err. The element record then shares the node's
        // payload.
        domelement elem = new domelement();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        elem.ID.assign(n.ID);
        return elem;
    }

    @PackageImplFunction(name = "makeentity", rescase = "udt", resbase = "domentity")
    public domentity makeentity(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domentity ent = new domentity();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        ent.ID.assign(n.ID);
        return ent;
    }

    @PackageImplFunction(name = "makeentityreference", rescase = "udt", resbase = "domentityreference")
    public domentityreference makeentityreference(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domentityreference eref = new domentityreference();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        eref.ID.assign(n.ID);
        return eref;
    }

    @PackageImplFunction(name = "makenotation", rescase = "udt", resbase = "domnotation")
    public domnotation makenotation(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domnotation dn = new domnotation();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        dn.ID.assign(n.ID);
        return dn;
    }

    @PackageImplFunction(name = "makeprocessinginstruction", rescase = "udt", resbase = "domprocessinginstruction")
    public domprocessinginstruction makeprocessinginstruction(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        domprocessinginstruction pi = new domprocessinginstruction();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        pi.ID.assign(n.ID);
        return pi;
    }

    @PackageImplFunction(name = "maketext", rescase = "udt", resbase = "domtext")
    public domtext maketext(@PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // There is no null check, so an empty node yields an empty domtext.
        domtext text = new domtext();
        text.ID.assign(n.ID);
        return text;
    }

    @PackageImplFunction(name = "makedocument", rescase = "udt", resbase = "domdocument")
    public domdocument makedocument(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnode")
        domnode n) {
        // The new record comes from the no-argument constructor, so initDoc and fictialInit are
        // both false. A document reached by casting a node is rejected by writetobuffer with
        // -31181 whenever a buffer is passed.
        domdocument doc = new domdocument();
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        doc.ID.assign(n.ID);
        return doc;
    }

    /**
     * domdocument
     */
    public void freedocument(domdocument doc) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
    }

    /**
     * domnamednodemap
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domnamednodemap nnm) {
        // Checks only the handle. A map record is null exactly when its payload is null.
        if (nnm.ID.isNull().booleanValue())
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public domnode getnameditem(domnamednodemap nnm, Varchar2 name) {
        Raw itemRaw = new Raw();
        domnode inode = new domnode();
        if (nnm.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        inode.ID.assign(itemRaw);
        return inode;
    }

    public domnode setnameditem(domnamednodemap nnm, domnode arg) {
        Raw itemRaw = new Raw();
        domnode inode = new domnode();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (nnm.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        inode.ID.assign(itemRaw);
        return inode;
    }

    public domnode removenameditem(domnamednodemap nnm, Varchar2 name) {
        Raw itemRaw = new Raw();
        domnode inode = new domnode();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (nnm.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        inode.ID.assign(itemRaw);
        return inode;
    }

    @PackageImplFunction(name = "item", rescase = "udt", resbase = "domnode")
    public domnode item(
        @PackageImplFunctionParam(name = "nnm", base = "domnamednodemap", selfcase = "UDT")
        domnamednodemap nnm,
        @PackageImplFunctionParam(name = "idx", dir = "in", base = "pls_integer")
        ru.fentetec.platform.core.runtime.type.Number idx) {
        domnode inode = new domnode();
        // The index goes to xrc_xml as given, without a null check of the map. The index range and
        // base are decided by xrc_xml.
        xrc_xml().item_namednodemap(nnm.ID, idx, inode.ID);
        return inode;
    }

    @PackageImplFunction(name = "getlength", resbase = "pls_integer")
    public ru.fentetec.platform.core.runtime.type.Number getlength(
        @PackageImplFunctionParam(name = "num", base = "domnamednodemap")
        domnamednodemap nnm) {
        ru.fentetec.platform.core.runtime.type.Number len = new ru.fentetec.platform.core.runtime.type.Number();
        // An empty map handle gives a length of 0 instead of raising null_err. For example,
        // getlength(new domnamednodemap()) returns 0 without calling xrc_xml.
        if (nnm.ID.isNull().booleanValue())
            return (new ru.fentetec.platform.core.runtime.type.Number(0L));
        xrc_xml().getlength_namednodemap(nnm.ID, len);
        return len;
    }

    /**
     * domnodelist
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domnodelist nl) {
        // Looks only at the handle. A list with a non-null handle but no table entries still
        // reports FALSE.
        if (nl.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public domnode item(domnodelist nl, ru.fentetec.platform.core.runtime.type.Number idx) {
        Raw itemRaw = new Raw();
        domnode inode = new domnode();
        if (nl.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        inode.ID.assign(itemRaw);
        return inode;
    }

    public ru.fentetec.platform.core.runtime.type.Number getlength(domnodelist nl) {
        if (nl.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    /**
     * domattr
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domattr a) {
        if (a.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public domnode makenode(@PackageImplFunctionParam(name = "a", base = "domattr", selfcase = "udt")
        domattr a) {
        domnode anode = new domnode();
        // Converting back to a generic node rejects an empty attribute handle with null_err.
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        anode.ID.assign(a.ID);
        return anode;
    }

    public Varchar2 getname(domattr a) {
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public ru.fentetec.platform.core.runtime.type.Boolean getspecified(domattr a) {
        ru.fentetec.platform.core.runtime.type.Number spec = new ru.fentetec.platform.core.runtime.type.Number();
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (spec.eq(1).booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public Varchar2 getvalue(domattr a) {
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public void setvalue(domattr a, Varchar2 value) {
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
    }

    public Varchar2 getqualifiedname(domattr a) {
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getnamespace(domattr a) {
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getlocalname(domattr a) {
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getexpandedname(domattr a) {
        if (a.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    /**
     * domcdatasection
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domcdatasection cds) {
        if (cds.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "cds", selfcase = "udt", base = "domcdatasection")
        domcdatasection cds) {
        // Has no null check, so an empty CDATA handle becomes an empty domnode.
        domnode cdsnode = new domnode();
        cdsnode.ID.assign(cds.ID);
        return cdsnode;
    }

    /**
     * domcharacterdata
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domcharacterdata cd) {
        if (cd.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public domnode makenode(
        @PackageImplFunctionParam(name = "cd", selfcase = "udt", base = "domcharacterdata")
        domcharacterdata cd) {
        domnode cdnode = new domnode();
        // Rejects an empty handle with null_err before sharing the payload.
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        cdnode.ID.assign(cd.ID);
        return cdnode;
    }

    @PackageImplFunction(name = "getdata", resbase = "varchar2")
    public Varchar2 getdata(
        @PackageImplFunctionParam(name = "cd", selfcase = "udt", base = "domcharacterdata")
        domcharacterdata cd) {
        Varchar2 val = new Varchar2();
        // Uses the same -1 sentinel pattern as the mutators. xmldom writes the text into val and a
        // DOM code into err if reading fails.
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        // No null check precedes this call, so an empty handle is passed to xmldom.
        xmldom().getdata(cd.ID, val, err);
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        return val;
    }

    @PackageImplFunction(name = "setdata")
    public void setdata(
        @PackageImplFunctionParam(name = "cd", selfcase = "udt", base = "domcharacterdata")
        domcharacterdata cd,
        @PackageImplFunctionParam(name = "data", base = "varchar2")
        Varchar2 data) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        // Unlike getdata, setdata rejects an empty handle with null_err before any call is made.
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // xmldom replaces the node's character data. A DOM code left in err is mapped by
        // raise_dom_exception.
        xmldom().setdata(cd.ID, data, err);
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    public ru.fentetec.platform.core.runtime.type.Number getlength(domcharacterdata cd) {
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 substringdata(domcharacterdata cd, ru.fentetec.platform.core.runtime.type.Number offset, ru.fentetec.platform.core.runtime.type.Number cnt) {
        Varchar2 val = new Varchar2();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        return val;
    }

    public void appenddata(domcharacterdata cd, Varchar2 arg) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    public void insertdata(domcharacterdata cd, ru.fentetec.platform.core.runtime.type.Number offset, Varchar2 arg) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    public void deletedata(domcharacterdata cd, ru.fentetec.platform.core.runtime.type.Number offset, ru.fentetec.platform.core.runtime.type.Number cnt) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    public void replacedata(domcharacterdata cd, ru.fentetec.platform.core.runtime.type.Number offset, ru.fentetec.platform.core.runtime.type.Number cnt, Varchar2 arg) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (cd.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    /**
     * domcomment
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domcomment com) {
        if (com.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "com", selfcase = "udt", base = "domcomment")
        domcomment com) {
        domnode comnode = new domnode();
        // Has no null check. The comment's handle, empty or not, becomes the node's handle.
        comnode.ID.assign(com.ID);
        return comnode;
    }

    /**
     * domimplementation
     */
    @PackageImplFunction(name = "isnull", resbase = "boolean")
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(
        @PackageImplFunctionParam(name = "di", selfcase = "udt", base = "domimplementation")
        domimplementation di) {
        // This is the only isnull overload that carries @PackageImplFunction, so it is the one the
        // annotations expose under that name.
        if (di.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public ru.fentetec.platform.core.runtime.type.Boolean hasfeature(domimplementation di, Varchar2 feature, Varchar2 version) {
        ru.fentetec.platform.core.runtime.type.Number hf = new ru.fentetec.platform.core.runtime.type.Number();
        if (di.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (hf.eq(1).booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    /**
     * domdocumentfragment
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domdocumentfragment df) {
        if (df.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "df", selfcase = "udt", base = "domdocumentfragment")
        domdocumentfragment df) {
        domnode dfnode = new domnode();
        // Rejects an empty fragment handle with null_err.
        if (df.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        dfnode.ID.assign(df.ID);
        return dfnode;
    }

    /**
     * domdocumenttype
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domdocumenttype dt) {
        if (dt.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "dt", selfcase = "udt", base = "domdocumenttype")
        domdocumenttype dt) {
        domnode dtnode = new domnode();
        // Rejects an empty doctype handle with null_err.
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        dtnode.ID.assign(dt.ID);
        return dtnode;
    }

    public Varchar2 getname(domdocumenttype dt) {
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public domnamednodemap getentities(domdocumenttype dt) {
        Raw entities = new Raw();
        domnamednodemap ennm = new domnamednodemap();
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        ennm.ID.assign(entities);
        return ennm;
    }

    public domnamednodemap getnotations(domdocumenttype dt) {
        Raw notations = new Raw();
        domnamednodemap nnnm = new domnamednodemap();
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        nnnm.ID.assign(notations);
        return nnnm;
    }

    @PackageImplFunction(name = "findentity", rescase = "udt", resbase = "domentity")
    public domentity findentity(@PackageImplFunctionParam(name = "dt", selfcase = "udt", base = "domdocumenttype")
        domdocumenttype dt,
        @PackageImplFunctionParam(name = "name", base = "varchar2")
        Varchar2 name,
        @PackageImplFunctionParam(name = "par", base = "boolean")
        ru.fentetec.platform.core.runtime.type.Boolean par) {
        domentity entity = new domentity();
        ru.fentetec.platform.core.runtime.type.Number param = new ru.fentetec.platform.core.runtime.type.Number();
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        if (par.eq(true).booleanValue())
            param.assign(1);
        else
            param.assign(0);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        return entity;
    }

    public domnotation findnotation(domdocumenttype dt, Varchar2 name) {
        domnotation notation = new domnotation();
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        return notation;
    }

    public Varchar2 getpublicid(domdocumenttype dt) {
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getsystemid(domdocumenttype dt) {
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public void writeexternaldtdtofile(domdocumenttype dt, Varchar2 filename) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtobuffer(domdocumenttype dt, Varchar2 buffer) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtoclob(domdocumenttype dt, Varchar2 cl) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (dt.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtofile(domdocumenttype dt, Varchar2 filename, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtobuffer(domdocumenttype dt, Varchar2 buffer, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (dt.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtoclob(domdocumenttype dt, Varchar2 cl, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (dt.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.conn_err, err);
    }

    /**
     * domelement
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domelement elem) {
        if (elem.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "elem", selfcase = "udt", base = "domelement")
        domelement elem) {
        domnode elemnode = new domnode();
        // Has no null check, so an empty element handle yields an empty domnode.
        elemnode.ID.assign(elem.ID);
        return elemnode;
    }

    @PackageImplFunction(name = "gettagname", resbase = "varchar2")
    public Varchar2 gettagname(
        @PackageImplFunctionParam(name = "elem", selfcase = "udt", base = "domelement")
        domelement elem) {
        Varchar2 tagName = new Varchar2();
        // Rejects an empty element before asking xmldom, which fills tagName in place.
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        xmldom().gettagname(elem.ID, tagName);
        return tagName;
    }

    public Varchar2 getattribute(domelement elem, Varchar2 name) {
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    @PackageImplFunction(name = "setattribute")
    public void setattribute(
        @PackageImplFunctionParam(name = "elem", selfcase = "udt", base = "domelement")
        domelement elem,
        @PackageImplFunctionParam(name = "name", base = "varchar2")
        Varchar2 name,
        @PackageImplFunctionParam(name = "value", base = "varchar2")
        Varchar2 value) {
        // The -1 sentinel is overwritten by xrc_xml only on failure. For example, a returned 5
        // throws invalid_character_err.
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        // Only the element is checked. A null name or value goes to xrc_xml unchanged.
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        xrc_xml().setattribute(elem.ID, name, value, err);
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    public void removeattribute(domelement elem, Varchar2 name) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    public domattr getattributenode(domelement elem, Varchar2 name) {
        Raw attr = new Raw();
        domattr aattr = new domattr();
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        aattr.ID.assign(attr);
        return aattr;
    }

    public domattr setattributenode(domelement elem, domattr newattr) {
        Raw attr = new Raw();
        domattr aattr = new domattr();
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        aattr.ID.assign(attr);
        return aattr;
    }

    public domattr removeattributenode(domelement elem, domattr oldattr) {
        Raw attr = new Raw();
        domattr aattr = new domattr();
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        aattr.ID.assign(attr);
        return aattr;
    }

    @PackageImplFunction(name = "getelementsbytagname", rescase = "udt", resbase = "domnodelist")
    public domnodelist getelementsbytagname(
        @PackageImplFunctionParam(name = "elem", selfcase = "udt", base = "domelement")
        domelement elem,
        @PackageImplFunctionParam(name = "name", base = "varchar2")
        Varchar2 name) {
        // xmldom fills only the list's handle. The IndexByTable entries of the returned
        // domnodelist stay empty, and the element handle is not null-checked first.
        domnodelist enl = new domnodelist();
        xmldom().getelementsbytagname(elem.ID, name, enl.ID);
        return enl;
    }

    public void normalize(domelement elem) {
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));

    }

    public Varchar2 getqualifiedname(domelement elem) {
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getnamespace(domelement elem) {
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getlocalname(domelement elem) {
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getexpandedname(domelement elem) {
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public domnodelist getchildrenbytagname(domelement elem, Varchar2 name) {
        Raw children = new Raw();
        domnodelist enl = new domnodelist();
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        enl.ID.assign(children);
        return enl;
    }

    public domnodelist getchildrenbytagname(domelement elem, Varchar2 name, Varchar2 ns) {
        Raw children = new Raw();
        domnodelist enl = new domnodelist();
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        enl.ID.assign(children);
        return enl;
    }

    public domnodelist getelementsbytagname(domelement elem, Varchar2 name, Varchar2 ns) {
        Raw elements = new Raw();
        domnodelist enl = new domnodelist();
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        enl.ID.assign(elements);
        return enl;
    }

    public Varchar2 resolvenamespaceprefix(domelement elem, Varchar2 prefix) {
        if (elem.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    /**
     * domentity
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domentity ent) {
        if (ent.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "ent", selfcase = "udt", base = "domentity")
        domentity ent) {
        domnode entnode = new domnode();
        // Rejects an empty entity handle with null_err.
        if (ent.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        entnode.ID.assign(ent.ID);
        return entnode;
    }

    public Varchar2 getpublicid(domentity ent) {
        if (ent.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getsystemid(domentity ent) {
        if (ent.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getnotationname(domentity ent) {
        if (ent.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    /**
     * domentityreference
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domentityreference eref) {
        if (eref.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "eref", selfcase = "udt", base = "domentityreference")
        domentityreference eref) {
        domnode erefnode = new domnode();
        // Rejects an empty entity-reference handle with null_err.
        if (eref.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        erefnode.ID.assign(eref.ID);
        return erefnode;
    }

    /**
     * domnotation
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domnotation n) {
        if (n.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "n", selfcase = "udt", base = "domnotation")
        domnotation n) {
        domnode nnode = new domnode();
        // Rejects an empty notation handle with null_err.
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        nnode.ID.assign(n.ID);
        return nnode;
    }

    public Varchar2 getpublicid(domnotation n) {
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public Varchar2 getsystemid(domnotation n) {
        if (n.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    /**
     * domprocessinginstruction
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domprocessinginstruction pi) {
        if (pi.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    @PackageImplFunction(name = "makenode", rescase = "udt", resbase = "domnode")
    public domnode makenode(
        @PackageImplFunctionParam(name = "pi", selfcase = "udt", base = "domprocessinginstruction")
        domprocessinginstruction pi) {
        domnode pinode = new domnode();
        // Rejects an empty processing-instruction handle with null_err.
        if (pi.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        pinode.ID.assign(pi.ID);
        return pinode;
    }

    public Varchar2 getdata(domprocessinginstruction pi) {
        Varchar2 val = new Varchar2();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (pi.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        return val;
    }

    public Varchar2 gettarget(domprocessinginstruction pi) {
        if (pi.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public void setdata(domprocessinginstruction pi, Varchar2 data) {
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (pi.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
    }

    /**
     * domtext
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domtext t) {
        if (t.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public domnode makenode(
        @PackageImplFunctionParam(name = "t", selfcase = "udt", base = "domtext")
        domtext t) {
        domnode tnode = new domnode();
        // Has no null check, so an empty text handle yields an empty domnode.
        tnode.ID.assign(t.ID);
        return tnode;
    }

    public domtext splittext(domtext t, ru.fentetec.platform.core.runtime.type.Number offset) {
        Raw text = new Raw();
        domtext ttext = new domtext();
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (t.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);
        ttext.ID.assign(text);
        return ttext;
    }

    /**
     * domdocument
     */
    public ru.fentetec.platform.core.runtime.type.Boolean isnull(domdocument doc) {
        // Tests the handle only. initDoc and fictialInit play no part in whether a document counts
        // as null.
        if (doc.ID.isNull().booleanValue()) {
            return ru.fentetec.platform.core.runtime.type.Boolean.TRUE;
        }
        return ru.fentetec.platform.core.runtime.type.Boolean.FALSE;
    }

    public domnode makenode(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc) {
        domnode docnode = new domnode();
        // The node record has no place for initDoc or fictialInit. Going back through makedocument
        // therefore yields a document with both flags false.
        docnode.ID.assign(doc.ID);
        return docnode;
    }

    public domdocument newdomdocument() {
        domdocument doc = new domdocument();
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        return doc;
    }

    public domdocumenttype getdoctype(domdocument doc) {
        Raw dtd = new Raw();
        domdocumenttype ddt = new domdocumenttype();
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        ddt.ID.assign(dtd);
        return ddt;
    }

    public void setdoctype(domdocument doc, Varchar2 root, Varchar2 sysid, Varchar2 pubid) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
    }

    public domimplementation getimplementation(domdocument doc) {
        Raw impl = new Raw();
        domimplementation idi = new domimplementation();
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        idi.ID.assign(impl);
        return idi;
    }

    @PackageImplFunction(name = "getdocumentelement", rescase = "udt", resbase = "domnode")
    public domelement getdocumentelement(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc) {
        domelement docelem = new domelement();
        // There is no null check. xrc_xml writes the root element into docelem.ID, and the method
        // returns the domelement record itself.
        xrc_xml().getdocumentelement(doc.ID, docelem.ID);
        return docelem;
    }

    @PackageImplFunction(name = "createelement", rescase = "udt", resbase = "domelement")
    public domelement createelement(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "tagname", base = "varchar2")
        Varchar2 tagname) {
        domelement elem = new domelement();
        // The -1 sentinel is replaced by a DOM code if xrc_xml cannot create the element. For
        // example, 5 throws invalid_character_err.
        ru.fentetec.platform.core.runtime.type.Number err = new ru.fentetec.platform.core.runtime.type.Number(-1);
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // The new element is written into elem.ID. The tag name is passed unchecked.
        xrc_xml().createelement(doc.ID, tagname, elem.ID, err);
        if (err.ne(ru.fentetec.platform.core.runtime.type.Number.minus(1)).booleanValue())
            raise_dom_exception(err);

        return elem;
    }

    public domdocumentfragment createdocumentfragment(
        domdocument doc) {
        Raw df = new Raw();
        domdocumentfragment ddf = new domdocumentfragment();

        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        ddf.ID.assign(df);
        return ddf;
    }

    @PackageImplFunction(name = "createtextnode", rescase = "udt", resbase = "domtext")
    public domtext createtextnode(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "data", base = "varchar2")
        Varchar2 data) {
        domtext ttext = new domtext();
        // A null document is reported with -31020, unlike the null_err used by most other create
        // functions. The text itself is not checked.
        if (doc.ID.isNull().booleanValue())
            throw new CoreRuntimeException(-31020);
        xrc_xml().createtextnode(doc.ID, data, ttext.ID);
        return ttext;
    }

    public domtext createtextnode(domdocument doc, Clob data) {
        domtext ttext = new domtext();
        Varchar2 err = new Varchar2(Null.toVarchar2());
        // The CLOB overload checks both inputs and reports either one as null_err.
        if (doc.ID.isNull().booleanValue() || data.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        // Uses the separate createtextnode2 entry point of xrc_xml, which reports failure as a
        // message in err rather than as a DOM code.
        xrc_xml().createtextnode2(doc.ID, data, ttext.ID, err);
        // The message is raised through the conn_err path and so surfaces as internal_err -20000.
        if (!err.isNull_booleanValue())
            raise_app_error(this.conn_err, err);
        return ttext;
    }

    @PackageImplFunction(name = "createcomment", rescase = "udt", resbase = "domcomment")
    public domcomment createcomment(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "data", base = "varchar2")
        Varchar2 data) {
        domcomment ccom = new domcomment();
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // Served by xmldom. The comment text is passed unchecked, and the result handle is
        // returned without further checks.
        xmldom().createcomment(doc.ID, data, ccom.ID);
        return ccom;
    }

    @PackageImplFunction(name = "createcdatasection", rescase = "udt", resbase = "domcdatasection")
    public domcdatasection createcdatasection(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "data", base = "varchar2")
        Varchar2 data
    ) {
        domcdatasection ccds = new domcdatasection();
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // Served by xmldom, like createcomment, and no error slot is passed.
        xmldom().createcdatasection(doc.ID, data, ccds.ID);
        return ccds;
    }

    public domprocessinginstruction createprocessinginstruction(domdocument doc, Varchar2 target, Varchar2 data) {
        Raw pi = new Raw();
        domprocessinginstruction ppi = new domprocessinginstruction();
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        ppi.ID.assign(pi);
        return ppi;
    }

    public domattr createattribute(domdocument doc, Varchar2 name) {
        Raw attr = new Raw();
        domattr aattr = new domattr();
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        aattr.ID.assign(attr);
        return aattr;
    }

    @PackageImplFunction(name = "createentityreference", rescase = "udt", resbase = "domentityreference")
    public domentityreference createentityreference(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "name", base = "varchar2")
        Varchar2 name
    ) {
        domentityreference eref = new domentityreference();
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // Served by xrc_xml. There is no error slot, so failures can only surface from inside
        // xrc_xml.
        xrc_xml().createentityreference(doc.ID, name, eref.ID);
        return eref;
    }

    @PackageImplFunction(name = "getelementsbytagname", rescase = "udt", resbase = "domnodelist")
    public domnodelist getelementsbytagname(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "tagname", base = "varchar2")
        Varchar2 tagname) {
        domnodelist enl = new domnodelist();
        // Like the element overload, there is no null check and only the list handle is filled.
        // The document's flags are ignored.
        xmldom().getelementsbytagname(doc.ID, tagname, enl.ID);
        return enl;
    }

    public Varchar2 getversion(domdocument doc) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public void setversion(domdocument doc, Varchar2 version) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
    }

    public Varchar2 getcharset(domdocument doc) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public void setcharset(domdocument doc, Varchar2 charset) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
    }

    public Varchar2 getstandalone(domdocument doc) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        throw OperationContext.get().getException();
    }

    public void setstandalone(domdocument doc, Varchar2 value) {
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
    }

    public void writetofile(domdocument doc, Varchar2 filename) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        // -31181 is raised whenever the handle is empty, whether or not the document was marked
        // initialised.
        if (doc.ID.isNull().booleanValue()) {
            throw new CoreRuntimeException(-31181);
        }
        // Assumes the payload is an org.w3c.dom.Document, so any other payload type fails the cast
        // with ClassCastException. A document without even one child node is rejected with
        // INVALID_ARGVAL before anything is written.
        if (((Document) doc.ID.getValue()).getFirstChild() == null)
            throw new CoreRuntimeException(CoreRuntimeException.INVALID_ARGVAL);
        // The filename is not null-checked here. xmldom.writetofile receives a null charset, and a
        // message in err ends as internal_err -20000.
        xmldom().writetofile(doc.ID, filename, Null.toVarchar2(), err);

        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    @PackageImplFunction(name = "writetobuffer")
    public void writetobuffer(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "buffer", dir = "inout", base = "varchar2")
        Varchar2 buffer) {
        Varchar2 err = new Varchar2();
        // The output goes into a copy first, so the caller's buffer is overwritten only after the
        // error check.
        Varchar2 bufferCopy = new Varchar2(buffer);

        // Writing requires a non-null record with initDoc set. The handle itself is not examined
        // here.
        if (doc != null && doc.initDoc) {
            xmldom().writetobuffer(doc.ID, bufferCopy, Null.toVarchar2(), err);

            if (!err.isNull_booleanValue()) {
                // The error check comes before the copy-back, so a failing write raises before the
                // caller's buffer is touched.
                raise_app_error(this.file_err, err);
            }
            // A null buffer lets the serialization run but discards its result.
            if (buffer != null) {
                buffer.assign(bufferCopy);
            }
        } else if (buffer != null) {
            // A null or uninitialised document with a non-null buffer is rejected with -31181.
            // When both are null, the method returns without doing anything.
            throw new CoreRuntimeException(-31181);
        }
    }

    public void writetobufferr(domdocument doc, Varchar2 buffer) {
        Varchar2 err = new Varchar2();
        // Uses the same copy-then-assign scheme as writetobuffer, so the caller's buffer changes
        // only after a successful write.
        Varchar2 bufferCopy = new Varchar2(buffer);

        if (doc != null && doc.initDoc) {
            // Within the initDoc branch this serializes only when the handle holds a value. An
            // empty handle instead sets the caller's buffer to the null Varchar2.
            if (!(doc.ID.getValue() == null || (doc.fictialInit && !doc.initDoc))) {
                xmldom().writetobuffer(doc.ID, bufferCopy, Null.toVarchar2(), err);

                if (!err.isNull_booleanValue()) {
                    raise_app_error(this.file_err, err);
                }
                if (buffer != null) {
                    buffer.assign(bufferCopy);
                }
            } else {
                buffer.assign(Null.toVarchar2());
            }
        } else if (buffer != null) {
            // Like writetobuffer, a missing or uninitialised document with a non-null buffer is
            // reported with -31181.
            throw new CoreRuntimeException(-31181);
        }
    }

    public void writetoclob(domdocument doc, Clob cl) {
        Varchar2 err = new Varchar2();
        // Both the document and the CLOB must be present. Either one missing gives null_err.
        if (doc.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        // xrc_xml writes into the caller's CLOB with a null charset. A message in err is raised as
        // internal_err -20000 through the file_err path.
        xrc_xml().writetoclob(doc.ID, cl, Null.toVarchar2(), err);
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    @PackageImplFunction(name = "writetofile")
    public void writetofile(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "filename", base = "varchar2")
        Varchar2 filename,
        @PackageImplFunctionParam(name = "charset", base = "varchar2")
        Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        // Unlike the two-argument overload, this one checks the filename and reports a missing
        // handle as null_err rather than -31181. The charset is passed on unchecked.
        if (doc.ID.isNull().booleanValue() || filename.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        xrc_xml().writetofile(doc.ID, filename, charset, err);
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    @PackageImplFunction(name = "writetobuffer")
    public void writetobuffer(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "buffer", dir = "inout", base = "varchar2")
        Varchar2 buffer,
        @PackageImplFunctionParam(name = "charset", base = "varchar2")
        Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        // This overload ignores initDoc and writes straight into the caller's buffer, with no
        // intermediate copy. Only an empty handle is rejected.
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        // The charset goes to xrc_xml as given, so a null charset is decided there.
        xrc_xml().writetobuffer(doc.ID, buffer, charset, err);
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    @PackageImplFunction(name = "writetoclob")
    public void writetoclob(
        @PackageImplFunctionParam(name = "doc", selfcase = "udt", base = "domdocument")
        domdocument doc,
        @PackageImplFunctionParam(name = "cl", dir = "inout", base = "clob")
        Clob cl,
        @PackageImplFunctionParam(name = "charset", base = "varchar2")
        Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        // Both inputs are checked. The charset goes to xrc_xml unchecked, and a message in err
        // surfaces through the conn_err path as internal_err -20000.
        if (doc.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        xrc_xml().writetoclob(doc.ID, cl, charset, err);
        if (!err.isNull_booleanValue())
            raise_app_error(this.conn_err, err);
    }

    public void writeexternaldtdtofile(domdocument doc, Varchar2 filename) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtobuffer(domdocument doc, Varchar2 buffer) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtoclob(domdocument doc, Varchar2 cl) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (doc.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtofile(domdocument doc, Varchar2 filename, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtobuffer(domdocument doc, Varchar2 buffer, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (doc.ID.isNull().booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.file_err, err);
    }

    public void writeexternaldtdtoclob(domdocument doc, Varchar2 cl, Varchar2 charset) {
        Varchar2 err = new Varchar2(Null.toVarchar2());
        if (doc.ID.isNull().booleanValue() || cl.isNull_booleanValue())
            raise_app_error(this.null_err, null);
        raise_app_error(Null.toNumber(), new Varchar2("Not implemented"));
        if (!err.isNull_booleanValue())
            raise_app_error(this.conn_err, err);
    }

    public Varchar2 getDefaultCharset() {

        // Stays as this empty Varchar2 if the query fails, because every Throwable is caught
        // below.
        Varchar2 charset = new Varchar2();
        try {
            String sql = "select value from v$nls_parameters where parameter = 'NLS_CHARACTERSET'";
            // Reads the database character set from v$nls_parameters through the operation's DAO.
            // uniqueResult expects exactly one row for the NLS_CHARACTERSET parameter.
            charset = new Varchar2(OperationContext.get().getDAO().createSQLQuery(sql).uniqueResult());
        } catch (Throwable e) {

        }
        return charset;
    }

    /**
     * Nothing to set up. All instance state is in final fields assigned during construction.
     */
    @Override
    public void initialize() {
    }

    /**
     * The xmldom package is fetched from the current SessionContext on every call rather than
     * cached. Each delegating method therefore works with whichever session is current when it
     * runs.
     */
    private xmldom xmldom() {
        return SessionContext.get().getPackage(xmldom.class);
    }

    /**
     * Fetched the same way as xmldom(). Handles exchanged between the two packages must carry
     * payloads that both of them understand.
     */
    private xrc_xml xrc_xml() {
        return SessionContext.get().getPackage(xrc_xml.class);
    }
}
