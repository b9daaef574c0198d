package com.valtano.transform.struct;
import com.valtano.base.BaseCounters;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.InvalidNameException;
import com.valtano.base.LoggerSupport;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.utillog.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode {
    private static final Log _log = LoggerSupport.makeLogger();

    private static final Log _logDetail = LoggerSupport.makeLogger("com.valtano.transform.struct.ElemNode.detail");

    // These two members are used to validate XML names.
    public static final char VALID_NAME_START_CHARS[] = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_"
            .toCharArray();

    public static final char VALID_NAME_CHARS[] = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ:_0123456789-."
            .toCharArray();

    private static class ValidationContext {
        /**
         * This per-thread validation state is held in ThreadContext._valContext and is cleared
         * through setValContext(null).
         */
        public Set _validatedElems = new HashSet();

        public Map<ElemNode, StructNode> _importerElemsToHookUp;

        public ExecutionStatusInternal _es;

        public boolean _inConditionalValidate;

    }

    // Pairs of data format name and data format value
    public static final Object[] DF_TYPES_DEFAULT = { ElemNode.DF_NDEFAULT, 0 };

    /**
     * These arrays are flat pairs: even indexes hold format names and odd indexes hold their
     * values. For example, DF_TYPES_INT[3] is 101.
     */
    public static final Object[] DF_TYPES_INT = { ElemNode.DF_NDEFAULT, 0, ElemNode.DF_NINT_CHARACTER, 101,
            ElemNode.DF_NINT_BINARY_LITTLE, 102, ElemNode.DF_NINT_BINARY_BIG, 103, ElemNode.DF_NINT_SAP_IDOC,
            213 };

    public static final Object[] DF_TYPES_STRING = { ElemNode.DF_NDEFAULT, 0, ElemNode.DF_NSTRING_BASE64, 501,
            ElemNode.DF_NSTRING_HEX, 502, ElemNode.DF_NSTRING_NULL_TERM, 503 };

    public static final Object[] DF_TYPES_FLOAT = { ElemNode.DF_NDEFAULT, 0 };

    public static final Object[] DF_TYPES_TIME = { ElemNode.DF_NDEFAULT, 0, ElemNode.DF_NTIME_HHMM, 401,
            ElemNode.DF_NTIME_HHMMSSDD, 402, ElemNode.DF_NTIME_HHMMSS, 403, ElemNode.DF_NTIME_MMMMSS, 404 };

    public static final Object[] DF_TYPES;

    public static Map DF_TYPES_TO_FORMATS;

    static {
        List formats = new ArrayList();

        for (int i = 0; i < DF_TYPES_DEFAULT.length; i++) {
            formats.add(DF_TYPES_DEFAULT[i]);
        }
        for (int i = 0; i < DF_TYPES_INT.length; i++) {
            formats.add(DF_TYPES_INT[i]);
        }
        for (int i = 0; i < DF_TYPES_STRING.length; i++) {
            formats.add(DF_TYPES_STRING[i]);
        }
        for (int i = 0; i < ElemNode.DF_TYPES_DEC.length; i++) {
            formats.add(ElemNode.DF_TYPES_DEC[i]);
        }
        for (int i = 0; i < DF_TYPES_FLOAT.length; i++) {
            formats.add(DF_TYPES_FLOAT[i]);
        }
        for (int i = 0; i < ElemNode.DF_TYPES_DATE.length; i++) {
            formats.add(ElemNode.DF_TYPES_DATE[i]);
        }
        for (int i = 0; i < DF_TYPES_TIME.length; i++) {
            formats.add(DF_TYPES_TIME[i]);
        }
        for (int i = 0; i < ElemNode.DF_TYPES_DATETIME.length; i++) {
            formats.add(ElemNode.DF_TYPES_DATETIME[i]);
        }

        // DF_TYPES is the pair lists joined in the order above. It is still name/value pairs, and
        // the default pair appears once for every list that starts with it.
        DF_TYPES = formats.toArray();

        // The mapping of type to the data formats it can use
        DF_TYPES_TO_FORMATS = new HashMap();
        DF_TYPES_TO_FORMATS.put(2, DF_TYPES_STRING);
        DF_TYPES_TO_FORMATS.put(10, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(11, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(12, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(13, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(14, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(15, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(16, DF_TYPES_INT);
        DF_TYPES_TO_FORMATS.put(20, DF_TYPES_FLOAT);
        DF_TYPES_TO_FORMATS.put(21, DF_TYPES_FLOAT);
        DF_TYPES_TO_FORMATS.put(31, ElemNode.DF_TYPES_DATE);
        DF_TYPES_TO_FORMATS.put(32, DF_TYPES_TIME);
        DF_TYPES_TO_FORMATS.put(30, ElemNode.DF_TYPES_DATETIME);
        DF_TYPES_TO_FORMATS.put(23, ElemNode.DF_TYPES_DURATION);
        DF_TYPES_TO_FORMATS.put(22, ElemNode.DF_TYPES_DEC);
    }

    public static Object[] getDataFormatValues(Integer dataTypeValue) {
        // A null or unmapped type value falls back to DF_TYPES_DEFAULT, so callers never get null.
        Object[] values = (Object[]) DF_TYPES_TO_FORMATS.get(dataTypeValue);
        if (values == null) {
            values = DF_TYPES_DEFAULT;
        }
        return values;
    }

    public static void resetTest() {
        resetTestValidation();
    }

    /**
     * Resets the test validation tracking and the current counters.
     */
    public static void resetTestValidation() {

        // Setting the list to null stops collection until startTrackingTestValidation() is called
        // again.
        _testValidationCount = 0;
        _testValidationList = null;

        BaseCounters.resetCurrent();
    }

    /**
     * Call to start generating the test validation list.
     */
    public static void startTrackingTestValidation() {
        // This replaces any list collected so far.
        _testValidationList = new ArrayList();
    }

    /**
     * Gets the test validation list so test validation can be done.
     */
    public static List<ElemNode> getTestValidationList() {
        return _testValidationList;
    }

    /**
     * Test validation count, reset by resetTestValidation().
     */
    public static int _testValidationCount;

    /**
     * If != null, we are collecting test validation nodes.
     */
    public static List<ElemNode> _testValidationList;

    public static int VAL_GROUP_PARENTS_ONLY = 1;

    private static final int DIFF_TYPE_OVERRIDDEN = 1;

    private static final int DIFF_TYPE_NOT_COPIED = 2;

    private static final int DIFF_NAME_SIZE = 20;

    private static final int DIFF_VALUE_SIZE = 20;

    protected static final boolean ORIG_IS_AT_INHERITS_FROM = true;

    protected static final int COMPARE_NONE = 0;

    protected static final int COMPARE_NAME = 1;

    protected static final int COMPARE_DESCRIPTION = 8;

    protected static final int COMPARE_OCCURS = 2;

    protected static final int COMPARE_SEQUENCEID = 4;

    protected static final int COMPARE_REMAINDER = 16;

    /**
     * COMPARE_ALL is every flag above OR-ed together: 1 + 2 + 4 + 8 + 16 = 31, plus 16777216,
     * gives 16777247. Adding a new flag means updating this sum as well.
     */
    protected static final int COMPARE_INHERITS_FROM = 16777216;

    protected static final int COMPARE_ALL = 16777247;

    protected static final boolean DO_INITIALIZE = true;

    protected static final boolean NODE_ADDED_TO_ORIG_AND_DERIVED = true;

    protected static final boolean ATTRIBUTES = true;

    private static final boolean PARENT_INHERITS = true;

    public static final int CURRENT_VERSION = 21;

    private int _version;

    /**************************************************************************
     * Expressions
     **************************************************************************/

    protected static final String _exprNamesStatic[] = { "loop", "validate", "emit", "ispresent", "null", "io", "value",
            "util" };

    /**
     * The name, display-name and description arrays are parallel by index. For example, index 5 is
     * "io", which getRepRuntime() reads with getExpr(5). A new expression must be added at the
     * same position in all three arrays.
     */
    protected static final String _exprDisplayNamesStatic[] = { Messages.ElemNode_Loop, Messages.ElemNode_Validate,
            Messages.ElemNode_Emit, Messages.ElemNode_IsPresent, Messages.ElemNode_Null, Messages.ElemNode_IODatabase,
            Messages.ElemNode_Value, Messages.ElemNode_Util, };

    protected static final String _exprDisplayDescriptionsStatic[] = { Messages.ElemNode_LoopDesc,
            Messages.ElemNode_ValidationDesc, Messages.ElemNode_EmitDesc, Messages.ElemNode_IsPresentDesc,
            Messages.ElemNode_NullDesc, Messages.ElemNode_IODesc, Messages.ElemNode_ValueDesc, Messages.ElemNode_UtilDesc, };

    static {
        // 0 = names, 1 = display names, 2 = descriptions
        ExprHolderNodeImpl.setExprText(ElemNode.class, 0, _exprNamesStatic);
        ExprHolderNodeImpl.setExprText(ElemNode.class, 1, _exprDisplayNamesStatic);
        ExprHolderNodeImpl.setExprText(ElemNode.class, 2,
                _exprDisplayDescriptionsStatic);
    }

    // Per-thread context, created on demand and released when no longer needed
    private static final ThreadLocal<ThreadContext> _threadContext = new ThreadLocal<ThreadContext>() {
        // Because of initialValue(), get() never returns null; a thread without a context gets a
        // new one.
        @Override
        protected ThreadContext initialValue() {
            return new ThreadContext();
        }
    };

    public static class ThreadContext {
        protected int _conditionalValidateIgnore;
        protected int _conditionalValidateAllow;
        protected int _modificationIgnore;

        protected ValidationContext _valContext;

        /**
         * The context stays bound to the thread while any counter is above zero or a validation
         * context is set. Once none of these hold, the entry is removed, and the next get() builds
         * a new one with zeroed counters.
         */
        private boolean isThreadContextNeeded() {
            if (_conditionalValidateAllow > 0 || _conditionalValidateIgnore > 0 || _modificationIgnore > 0
                    || _valContext != null) {
                return true;
            }
            return false;
        }

        /**
         * After remove(), a caller still holding this object changes a detached copy. The static
         * methods always fetch the thread's current context, so they see a fresh one.
         */
        public void maybeReleaseThreadContext() {
            if (!isThreadContextNeeded()) {
                _threadContext.remove();
            }
        }

        public void startCondValidateIgnore() {
            _conditionalValidateIgnore++;

            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("startCondValidateIgnore: " + _conditionalValidateIgnore);
            }

        }

        public void endCondValidateIgnore() {
            // The decrement must come before the release check, so that the closing end at zero
            // lets the context be dropped. Each start needs a matching end on the same thread.
            _conditionalValidateIgnore--;
            if (_conditionalValidateIgnore < 0) {
                Util.impossible("Conditional validate ignore underflow: " + _conditionalValidateIgnore);
            }
            maybeReleaseThreadContext();

            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("endCondValidateIgnore: " + _conditionalValidateIgnore);
            }
        }

        public void startCondValidateAllow() {
            _conditionalValidateAllow++;

            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("startCondValidateAllow: " + _conditionalValidateAllow);
            }
        }

        public void endCondValidateAllow() {
            _conditionalValidateAllow--;
            if (_conditionalValidateAllow < 0) {
                Util.impossible("Conditional validate allow underflow: " + _conditionalValidateAllow);
            }
            maybeReleaseThreadContext();
            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("endCondValidateAllow: " + _conditionalValidateAllow);
            }

        }

        public void startModificationIgnore() {
            _modificationIgnore++;
            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("startModificationIgnore: " + _modificationIgnore);
            }
        }

        public void endModificationIgnore() {
            _modificationIgnore--;
            if (_modificationIgnore < 0) {
                Util.impossible("Modification ignore underflow: " + _modificationIgnore);
            }
            maybeReleaseThreadContext();
            if (_logDetail.isDebugEnabled()) {
                _logDetail.debug("endModificationIgnore: " + _modificationIgnore);
            }
        }

        public boolean isCondValidateIgnore() {
            if (_conditionalValidateIgnore > 0) {
                return true;
            }
            return false;
        }

        public boolean isCondValidateAllow() {
            if (_conditionalValidateAllow > 0) {
                return true;
            }
            return false;
        }

        public boolean isModificationIgnore() {
            if (_modificationIgnore > 0) {
                return true;
            }
            return false;
        }

        public ValidationContext getValContext() {
            return _valContext;
        }

        public void setValContext(ValidationContext valContext) {
            // Only clearing the validation context can release the thread context. Setting a
            // non-null one keeps it bound.
            _valContext = valContext;
            if (_valContext == null) {
                maybeReleaseThreadContext();
            }
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("cond validate ignore: " + _conditionalValidateIgnore + "\n");
            sb.append("cond validate allow: " + _conditionalValidateAllow + "\n");
            sb.append("modification ignore: " + _modificationIgnore + "\n");
            return sb.toString();
        }
    }

    /**
     * Calls nest: two starts need two ends before isCondValidateIgnore() returns false again.
     */
    public static void startCondValidateIgnore() {
        _threadContext.get().startCondValidateIgnore();
    }

    public static void endCondValidateIgnore() {
        _threadContext.get().endCondValidateIgnore();
    }

    public static void startCondValidateAllow() {
        _threadContext.get().startCondValidateAllow();
    }

    public static void endCondValidateAllow() {
        _threadContext.get().endCondValidateAllow();
    }

    public static void startModificationIgnore() {
        _threadContext.get().startModificationIgnore();
    }

    public static void endModificationIgnore() {
        _threadContext.get().endModificationIgnore();
    }

    /**
     * Like the other static accessors, this calls get(), which creates and binds a context if the
     * thread had none. That context stays bound until a later end or setValContext(null) releases
     * it.
     */
    public static boolean isCondValidateIgnore() {
        return _threadContext.get().isCondValidateIgnore();
    }

    public static boolean isCondValidateAllow() {
        return _threadContext.get().isCondValidateAllow();
    }

    public static boolean isModificationIgnore() {
        return _threadContext.get().isModificationIgnore();
    }

    /**
     * Only the three counters are considered here; a pending validation context does not count.
     */
    public static boolean isAnything() {
        if (isCondValidateAllow() || isCondValidateIgnore() || isModificationIgnore()) {
            return true;
        }
        return false;
    }

    /**
     * Returns a printable form of this thread's context.
     */
    public static String printThreadContext() {
        ThreadContext context = _threadContext.get();
        return context.toString();
    }

    public static String[] getExprNamesStatic() {
        return _exprNamesStatic;
    }

    public static String[] getExprDisplayNamesStatic() {
        return _exprDisplayNamesStatic;
    }

    public static String[] getExprDisplayDescriptionsStatic() {
        return _exprDisplayDescriptionsStatic;
    }

    @Override
    public RuntimeElemNode getRootElem() {
        return getStructNode().getRootElem();
    }

    /**
     * Finds the most specific rep we can: the one named by the IO expression, else the struct's effective rep; without
     * an IO expression, the inherited-from node's effective rep, or null.
     */
    @Override
    public RepRuntime getRepRuntime() {

        // Expression 5 is the IO expression
        ExprNode exprNode = getExpr(5);

        StructNode structNode = IoNode.getStructForExprHolder(this);

        if (exprNode != null) {
            // The IO expression's function is cast to IoNode; any other function type throws
            // ClassCastException.
            IoNode ioNode = (IoNode) exprNode.getFunc();
            // An unknown rep name falls back to the struct's effective rep instead of returning
            // null.
            RepNode repNode = structNode.getRepByName(ioNode.getRepName());
            if (repNode != null) {
                return repNode.getRepRuntime();
            }
            // We didn't find it, use the parent type
            return structNode.getEffectiveRepRuntime();
        }
        else {
            // No IO function, use the parent type
            if (hasInheritsFrom()) {
                return getInheritsFrom().getEffectiveRepRuntime();
            }

            return null;
        }
    }

    /**
     * Returns the effective IO rep if there is one, otherwise the main effective rep.
     */
    @Override
    public RepRuntime getEffectiveRep() {
        RepRuntime rep = getEffectiveIoRep(0);
        if (rep == null) {
            rep = getMainEffectiveRep();
        }

        return rep;
    }

    @Override
    public RepRuntime getMainEffectiveRep() {
        return getStructNode().getEffectiveRepRuntime();
    }

    public ElemNode(BaseTypeNode type) {
        super(type);
        // Creations are counted in the current counters, which resetTestValidation() resets.
        TransformCounters.getCurrent_2()._elemCreation++;
    }

    @Override
    protected void checkForEmptyName(String newName) throws InvalidNameException {
        // An expression holder (type 5) may have an empty name
        if (_elemType == 5 && StringUtils.strip(newName).equals("")) {
            return;
        }
        super.checkForEmptyName(newName);
    }

    @Override
    public void initNodeState() {
        super.initNodeState();

        setIconType(-1);

        _inheritsFromCopyRule = 0;

    }

    @Override
    public void markUsed() {
    }

    public boolean allowShow() {

        // Only type 0 elements are shown, and only when they contain more than attributes or
        // values.
        if (getElemType() != 0) {
            return false;
        }

        if (containsOnlyAttributesOrValues()) {
            return false;
        }

        return true;
    }

    /**
     * Sets the name without checking; does namespace handling only if nsNode != null
     */
    public void setNameAndNamespace(String localname, NamespaceNode nsNode) {
        setNameNoCheck(localname);
        // With a null nsNode, the namespace index is left as it was.
        if (nsNode != null) {
            StructNode st = getStructNode();
            setNamespaceIndex(st.addElemNamespace(nsNode, this));
        }
    }

    /**
     * Sets the name without checking, then checks the name against the namespace unless the namespace is empty.
     *
     * @param localName
     *            - the new local name
     * @param namespaceUri
     *            - the new namespace
     */
    public void setNameAndNamespaceUri(String localName, String namespaceUri) {

        setNameNoCheck(localName);

        // Only the empty string skips the check. A null URI still goes to checkName.
        if (namespaceUri == null || !namespaceUri.equals("")) {
            getStructNode().getNsHolderDelegate(this).checkName(this, localName, namespaceUri,
                    getStructNode().getXmlRepRuntime(null));
        }
    }

    /**
     * Sets the namespace URI through the namespace holder delegate.
     */
    @Override
    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode) {
        getStructNode().getNsHolderDelegate(this).checkNamespaceUri(this, namespaceUri, xmlRepNode);
    }

    public void checkNameChars(String name) {
        // Expression holders skip the character rules, in line with their empty-name allowance in
        // checkForEmptyName().
        if (getElemType() == 5) {
            return;
        }
        checkNameCharsStatic(name);
    }

    public static void checkNameCharsStatic(String name) {
        // An empty name throws StringIndexOutOfBoundsException here, not InvalidNameException.
        // Only ASCII letters, ':' and '_' may start a name. Digits, '-' and '.' are allowed only
        // after the first character.
        char firstChar = name.charAt(0);

        boolean found = false;
        for (int i = 0; i < VALID_NAME_START_CHARS.length; i++) {
            if (VALID_NAME_START_CHARS[i] == firstChar) {
                found = true;
                break;
            }
        }

        String error;

        // The first character is checked before the others, so "1a" fails with code 2 even though
        // every character is in VALID_NAME_CHARS. Code 1 means a character past the first is not
        // allowed.
        if (!found) {

            error = Messages.ElemNode_FirstCharacter + name + Messages.ElemNode_mustBeLetter;

            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }

            throw new InvalidNameException(error, 2);
        }

        if (!StringUtils.containsOnly(name, VALID_NAME_CHARS)) {
            error = Messages.ElemNode_IllegalCharacter + name + "'";

            if (_log.isDebugEnabled()) {
                _log.debug(error);
            }

            throw new InvalidNameException(error, 1);
        }
    }

    public String checkAndFixNameChars(String name) {
        String newName = name;
        // Only InvalidNameException is caught. The exception an empty name raises in
        // checkNameCharsStatic passes through to the caller.
        try {
            checkNameChars(name);
        }
        catch (InvalidNameException e) {
            // Each listed punctuation character and the space become '_', so "a b" gives "a_b".
            // The result is not checked again: "1a" comes back unchanged, and characters outside
            // this list stay in place.
            newName = StringUtils.replaceChars(name, "!@#$%^&*()|\\'\";?/][{}~`+=><, ",
                    "_______________________________");
        }
        return newName;
    }

    public static String checkAndFixNameCharsStatic(String name) {
        String newName = name;
        try {
            checkNameCharsStatic(name);
        }
        catch (InvalidNameException e) {
            newName = StringUtils.replaceChars(name, "!@#$%^&*()|\\'\";?/][{}~`+=><, ",
                    "_______________________________");
        }
        return newName;
    }

    private static final String RECURSIVEINHERITELEM = "recursiveInheritElem";

    private static final String RECURSIVEINHERITELEMSTRUCT = "recursiveInheritElemStruct";

    protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime() {

        // The XML rep is required here. Without one, DesignException 112 is thrown, naming the
        // struct in its message.
        XmlRepRuntimeImpl xmlRep = getStructNode().getXmlRepRuntime(this);
        if (xmlRep == null) {
            throw new DesignException(112, NSCHECK_NO_REP_MSG + getStructNode() + ".");
        }

        return xmlRep;
    }

    public static final String NSCHECK_NO_REP_MSG = Messages.ElemNode_NsCheckNoRep;

    protected String checkNameNamespace(String name) {
        // Unlike setNameAndNamespaceUri(), this path fails with DesignException when the struct
        // has no XML rep.
        return getStructNode().getNsHolderDelegate(this).checkName(this, name, getAndCheckXmlRepRuntime());
    }

}
