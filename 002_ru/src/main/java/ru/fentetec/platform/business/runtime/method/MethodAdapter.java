/*
 * Runs one metamodel operation through its generated interface package by reflectively calling the
 * package's VALIDATE and EXECUTE functions. The shared state is the argument array stored under
 * "_VALIDATE". Slot 0 holds THIS, slot 1 the class id, slots 2 and 3 the message and info, and the
 * parameters follow; EXECUTE gets the same objects without slots 2 and 3. Form controls reach
 * arguments, package fields or THIS through qualifier strings, and controlValues keeps a string
 * snapshot of them for change detection. init must run first, and validation sets the lock state
 * that execution checks.
 */
package ru.fentetec.platform.business.runtime.method;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javassist.util.proxy.ProxyFactory;

import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.bindings;
import ru.fentetec.platform.business.runtime.core.cache_mgr;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.business.runtime.core.executor;
import ru.fentetec.platform.business.runtime.core.message;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.rtlobj;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.dao.DataSourceService;
import ru.fentetec.platform.business.runtime.exception.BusinessObjectNotFoundException;
import ru.fentetec.platform.business.runtime.exception.CustomStaleObjectStateException;
import ru.fentetec.platform.business.runtime.lock.LockManager;
import ru.fentetec.platform.business.runtime.method.binding.BindingManager;
import ru.fentetec.platform.business.runtime.type.BaseInstance;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.BaseRef;
import ru.fentetec.platform.business.runtime.type.Component;
import ru.fentetec.platform.business.runtime.type.Instance;
import ru.fentetec.platform.business.runtime.type.InstanceRef;
import ru.fentetec.platform.business.runtime.type.InstanceWithStringId;
import ru.fentetec.platform.business.runtime.type.JavaName;
import ru.fentetec.platform.business.runtime.type.Ref;
import ru.fentetec.platform.business.runtime.type.RefWithCompositeId;
import ru.fentetec.platform.business.runtime.type.RefWithStringId;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.OperationContext;
import ru.fentetec.platform.core.container.SavepointNeverEstablishedException;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodControl;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodFeature;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodParameter;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethodVariable;
import ru.fentetec.platform.core.container.orm.metamodel.MethodType;
import ru.fentetec.platform.core.container.util.ThreadSafeDateParser;
import ru.fentetec.platform.core.container.util.TimingListener;
import ru.fentetec.platform.core.packages.rtl.cannot_lock;
import ru.fentetec.platform.core.runtime.exception.ApplicationErrorException;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.DateInterval;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.core.runtime.util.StringLibrary;
import ru.fentetec.platform.hibernate.PropertyAccessorService;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class MethodAdapter extends MethodInterface implements IMethodAdapter {
	private static final long serialVersionUID = 1L;

	private static final ILogger logger = Logger.getLogger(MethodAdapter.class);
	private static final ILogger TIMING_LOG = Logger.getLogger(TimingListener.class);
	/**
	 * Used by setFeatureValue2 to turn each doubled single quote in an incoming Varchar2 back into
	 * one quote, so it''s becomes it's.
	 */
	private static final Varchar2 SINGLE_QUOTES = new Varchar2("'");
	private static final Varchar2 DOUBLE_QUOTES = new Varchar2("''");

	/**
	 * Resolves getters and setters by class and member name for the static path walkers
	 * getObjectValue and setObjectValue; it is looked up once, when the class loads.
	 */
	private static PropertyAccessorService propertyAccessorService =
		ServiceUtils.lookup(PropertyAccessorService.class);

	/**
	 * Resolved from the metamethod in init. methodObj is the package instance taken from Context:
	 * its declared functions are called and its fields hold the operation's variables.
	 */
	private Class<? extends Package> methodClass = null;
	private Object methodObj = null;

	/**
	 * Copied into VALIDATE slots 2 and 3 before each call and read back afterwards. "DEFAULT" in
	 * message_2 marks the first validation after init and changes the rules for locking, the
	 * control snapshot and instance creation. info carries the qualifier of the control that
	 * triggered validation, or values such as "NEXT" and "CANCEL" that are tested below.
	 */
	private String message_2 = null;
	private String info = null;
	/**
	 * Holds the former object id when setClassId sees a $$$-prefixed class, so saveNewInstance
	 * creates the new object in that collection. result keeps the last EXECUTE return value; it is
	 * cleared before each execution and on every failure.
	 */
	private String collectionId = null;
	private Object result = null;

	/**
	 * Caches the two reflective package functions under "_EXECUTE" and "_VALIDATE". The field is
	 * transient, so getMethods rebuilds it lazily after deserialization, and initParams clears it.
	 */
	private transient Map<String, Method> methods;
	/**
	 * Only the key "_VALIDATE" is used. Its array is created by initParams and changed in place by
	 * every setter, so argument objects handed out by getArgBy... stay live.
	 */
	private Map<String, Object[]> methodParams = new HashMap<String, Object[]>();
	/**
	 * Snapshot of each valid control's value. getChangedControlsValues and
	 * updateChangedControlsValues compare fresh reads against it and set the changed flags.
	 */
	private Map<MetaMethodControl, ControlChange> controlValues =
		new HashMap<MetaMethodControl, ControlChange>();
	/**
	 * Filled by saveVariables with copies taken just before a VALIDATE or EXECUTE call;
	 * restoreVariables writes them back into the live objects when the call fails.
	 */
	private Map<String, Object> savedVariables = new HashMap<String, Object>();
	/**
	 * Caches the default display qualifier of a referenced class, keyed by the id of the control
	 * another control depends on, so valmgr is normally asked once per control.
	 */
	private Map<String, String> defControlsQuals = new HashMap<String, String>();

	/**
	 * doCreateNewInstance is set when a $$$ class id arrives after init and is consumed by
	 * checkInstance. errorOnInit reports that class resolution in init failed.
	 */
	private boolean doCreateNewInstance = false;
	private boolean inited = false;
	private boolean errorOnInit = false;
	/**
	 * readOnly lets the first locking request in set_locks pass without a lock and then clears
	 * itself. It also lets init tolerate a missing business object.
	 */
	private boolean readOnly = false;
	private boolean doLock = true;
	/**
	 * True while the class id carries the $$$ prefix; it suppresses lock calls in validate and
	 * execute, and a successful validation clears it.
	 */
	private boolean $$$LockMode = false;
	/**
	 * Records that validation reached the locking path. doExecute re-checks the lock only when
	 * this is set. It is reset after a direct successful execute or a cannot_lock failure.
	 */
	private boolean lockChecked = false;
	private Boolean calledFromAnotherMethod = new Boolean();
	private String lockObjectClassId = null;
	/**
	 * self stays true while the lock is taken on the operation's own class; a non-null
	 * setLockObjectClassId turns it off and setClassId turns it back on. checkActive pairs the
	 * critical-section markers rtl.lock_del '+' and '-' around one EXECUTE call.
	 */
	private boolean self = true;
	private boolean checkActive = false;

	public static final String METHOD_GET$INSTANCE = "get$Instance";
	public static final String METHOD_NEWINSTANCE = "newInstance";
	public static final String METHOD_NEWINSTANCEINCOLL = "newInstanceInCollection";
	public static final String METHOD_CREATEVALUE = "createValue";

	public static final String PROP_IS = "is";
	public static final String PROP_GET = "get";
	public static final String PROP_SET = "set";

	public static final String OBJ_ID_KEY = "$$$OBJID$$$";

	/**
	 * The four leading VALIDATE slots are THIS, class id, message and info. The shift of three
	 * therefore puts parameter position 1 at index 4.
	 */
	private final int POSITION_SHIFT = 3;
	private final int POSITION_MESSAGE = 2;
	private final int POSITION_INFO = 3;

	public MethodAdapter()
	{
	}

	public MethodAdapter(String method_id)
	{
		setMethodId(method_id);
		if (logger.isDebugEnabled() && getMethod() != null)
			logger.debug(this);
	}

	@Override
	public void init(MetaMethod method, String objectId, String classId, boolean validate,
					 boolean initVariables)
		throws Exception
	{
		init(method, objectId, classId, null, validate, initVariables, null);
	}

	@Override
	public void init(MetaMethod method, String objectId, String classId, String lockClassId,
					 boolean validate, boolean initVariables)
		throws Exception
	{
		init(method, objectId, classId, lockClassId, validate, initVariables, null);
	}

	/**
	 * Full initialisation. The shorter overloads pass null for the lock class or for the preset
	 * THIS object, and refresh calls it again with the current state.
	 */
	public void init(MetaMethod method, String objectId, String classId, String lockClassId,
					 boolean validate, boolean initVariables, Object obj)
		throws Exception
	{
		// A class-lookup failure returned through the Hibernate handler is kept here. It is thrown
		// only after the class id, lock class and THIS have been set.
		Exception delayedException = null;
		// Kept false while init runs, so setClassId, called below, does not schedule a new
		// instance for a $$$ class id during the first initialisation.
		inited = false;
		setObjectId(objectId);
		setMethod(method);
		try {
			// A missing interface package is reported as application error -20999, naming the
			// owner class, the method short name and the method id.
			methodClass = MethodUtils.getMethodClass(method);
		} catch (ClassNotFoundException e) {
			standard.raise_application_error(-20999,
						"Не найден интерфейсный пакет операции " + getMethod().getOwnerClass().getId() +
						"." + getMethod().getShortName() +
						" [" + getMethod().getId() + "] ");
		}
		methodObj = Context.getPackage(methodClass);

		// initVariables rebuilds the arguments and clears the package variables. Otherwise the
		// arguments are built only the first time, so a re-init keeps values already entered.
		if (initVariables) {
			initParams();
			cleanVariables();
		} else if (methodParams.isEmpty()) {
			initParams();
		}

		// The class id is derived from the object only when none was passed, either none is stored
		// yet or the method is an object method, and an object id exists.
		if (((getClassId() == null &&
			  (classId == null || classId.length() == 0)) ||
			  getMethod().isMethodObj()) &&
			 (classId == null || classId.length() == 0) &&
			  objectId != null)
		{
			// Several ids may arrive comma-separated; only the first decides the class, so "15,16"
			// uses 15.
			String[] objArr = objectId.split(",");
			try {
				classId = getMethod().getOwnerClass().getId();
				// A reference of the owner class is created, given the id and asked for its class,
				// which gives the object's actual class. If that fails, rtlobj.get_class is asked
				// directly.
				Object refTmp = valmgr.getObjectRef$(new Varchar2(classId));
				if (refTmp instanceof Ref) {
					((Ref)refTmp).setId(new Number(objArr[0]));
					classId = ((Ref)refTmp).getClassId().getValue();
				} else {
					((RefWithStringId)refTmp).setId(new Varchar2(objArr[0]));
					classId = ((RefWithStringId)refTmp).getClassId().getValue();
				}
			} catch (Exception ex) {
				logger.warn("get class_id from Ref object failed.", ex);
				try {
					Varchar2 cls_ = new Varchar2(rtlobj.get_class(new Varchar2(objArr[0])));
					classId = cls_.getValue();
				} catch (RuntimeException e) {
					delayedException = HibernateExceptionHandleService.handle(e,
						HibernateException.HibernateException, () -> {
							errorOnInit = true;
							return e;
					});
				}
			}
		}

		// setClassId strips a $$$ prefix, fills an empty id from the owner class, loads the meta
		// class, and resets self and the lock class.
		setClassId(classId);

		// setLockObjectClassId clears self for any non-null id, so a changed lock class also
		// switches the operation context DAO to that class's data source.
		if (lockClassId != null && !lockClassId.equals(getLockObjectClassId())) {
			setLockObjectClassId(lockClassId);
			if (!self) {
				OperationContext.get().setDAO(DataSourceService.getClassDAO(lockObjectClassId));
			}
		}

		// refresh passes the current THIS here, so it survives the re-init; a plain init passes
		// null and initTHIS builds a new one.
		setClassObj(obj);

		if (getObjectId() != null)
			initTHIS();

		if (delayedException != null)
			throw delayedException;

		// The class is initialised in valmgr and the cache is flushed before validation reads any
		// values.
		Packages.valmgr().init_class(new Varchar2(getClassId()));
		cache_mgr.cache_flush();

		// Only the validation started from init uses "DEFAULT", which marks it as the first one.
		if (validate) {
			message_2 = "DEFAULT";
			try {
				checkAndValidate();
			} catch (BusinessObjectNotFoundException e) {
				// A missing business object is fatal unless the adapter is read-only.
				if (!readOnly) {
					throw new CoreRuntimeException(message.INFO_ERROR_NUMBER.intValue(), e);
				}
			}
		}
		inited = true;
	}

	/**
	 * Builds a new snapshot from the current argument values. skipGrids and skipControls select
	 * grid or plain controls. Grid column controls are never entered on their own, because they
	 * live inside grid rows.
	 */
	private Map<MetaMethodControl, ControlChange> fillControlValues(boolean skipGrids, boolean skipControls)
		throws Exception
	{
		Map<MetaMethodControl, ControlChange> values = new HashMap<MetaMethodControl, ControlChange>();

		for (MetaMethodControl control : getMethod().getControlsWithSourceMethod()) {
			if (!MetaMethodControl.isValidControl(control))
				continue;
			ControlChange change = null;
			if (control.isGridControl()) {
				if (!skipGrids)
					change = getGridControlValue(control);
			} else if (!control.isGridColControl() && !skipControls)
				change = new ControlValueChange(control, getControlValue(control));
			if (change != null)
				values.put(control, change);
		}
		return values;
	}

	public void clearControlsState()
	{
		for (ControlChange change : controlValues.values())
			change.setChanged(false);
	}

	/**
	 * Applies a client's changes. Grid changes rebuild the bound tables and plain changes are
	 * written as strings; grid column entries and invalid controls are ignored, and null input
	 * does nothing.
	 */
	@Override
	public void setChangedControlsValues(Collection<ControlChange> controls)
		throws Exception
	{
		if (controls == null)
			return;
		for (ControlChange control : controls) {
			if (!MetaMethodControl.isValidControl(control.getControl()))
				continue;
			if (control.getControl().isGridControl())
				setGridControlValue((ControlGridChange)control, false);
			else if (!control.getControl().isGridColControl())
				setControlValue(control.getControl(), ((ControlValueChange)control).getValueToString());
		}
	}

	/**
	 * On the first validation only controls with content are returned: grids with at least one row
	 * and plain controls with a non-empty string. On later validations every snapshot entry is
	 * returned.
	 */
	@Override
	public Set<ControlChange> getAllControlsValues()
	{
		Set<ControlChange> changedValues = new HashSet<ControlChange>();
		for (ControlChange oldValue : controlValues.values())
			if ("DEFAULT".equals(message_2)) {
				if (oldValue instanceof ControlGridChange) {
					if (((ControlGridChange)oldValue).getSize()>0)
						changedValues.add(oldValue);
				} else if (oldValue.getControl().isLOBControl()) {
					// LOB controls are skipped
				} else {
					String val = ((ControlValueChange)oldValue).getValueToString();
					if (!val.isEmpty())
						changedValues.add(oldValue);
				}
			} else {
				changedValues.add(oldValue);
			}
		return changedValues;
	}

	/**
	 * Returns the live map, so a caller's changes affect later comparisons.
	 */
	public Map<MetaMethodControl, ControlChange> getControlsValues()
	{
		return controlValues;
	}

	/**
	 * Keyed by getNullSafePosition; when two controls share a position, only the one iterated last
	 * stays.
	 */
	@Override
	public SortedMap<Integer, ControlChange> getControlsValuesSortedByPos()
	{
		SortedMap<Integer, ControlChange> ctls = new TreeMap<Integer, ControlChange>();
		for (Map.Entry<MetaMethodControl, ControlChange> entry : controlValues.entrySet())
			ctls.put(entry.getKey().getNullSafePosition(), entry.getValue());
		return ctls;
	}

	/**
	 * Grids are read fresh and diffed with their snapshot. The diff is kept only if it has rows,
	 * and the snapshot grid is replaced by the fresh one. Plain controls are not re-read here: the
	 * flags set by updateChangedControlsValues decide.
	 */
	@Override
	public Set<ControlChange> getChangedControlsValues()
		throws Exception
	{
		ControlGridChange grid;
		ControlValueChange oldStringValue;

		Set<ControlChange> changes = new HashSet<ControlChange>();
		Map<MetaMethodControl, ControlChange> newValues = fillControlValues(false, true);

		for (ControlChange oldValue : controlValues.values()) {
			ControlChange newValue = newValues.get(oldValue.getControl());

			if (oldValue.getControl().isGridControl()) {
				grid = getChangedControlGridValue((ControlGridChange)oldValue, (ControlGridChange)newValue);
				if (grid != null && grid.getSize()>0)
					changes.add(grid);
				controlValues.put(newValue.getControl(), newValue);
			} else if (!oldValue.getControl().isGridColControl()) {
				oldStringValue = (ControlValueChange)oldValue;
				if (oldStringValue.isChanged())
					changes.add(oldStringValue);
			}
		}
		return changes;
	}

	/**
	 * Writes every stored value back into its argument, undoing edits made since the snapshot was
	 * taken.
	 */
	public void resetControlsValues()
		throws Exception
	{
		for (ControlChange oldValue : controlValues.values())
			if (!oldValue.getControl().isGridColControl())
				setControlValue(oldValue.getControl(), ((ControlValueChange)oldValue).getValueToString());
	}

	/**
	 * Re-reads plain controls. A differing value replaces the snapshot entry and is marked
	 * changed. An equal value clears an old flag unless skipAlreadyChangedControls is set;
	 * doValidate sets it after binds, so flags from the VALIDATE call survive.
	 */
	@Override
	public void updateChangedControlsValues(boolean skipAlreadyChangedControls)
		throws Exception
	{
		ControlValueChange oldStringValue;
		ControlValueChange newStringValue;

		Map<MetaMethodControl, ControlChange> newValues = fillControlValues(true, false);
		for (ControlChange oldValue : controlValues.values()) {
			ControlChange newValue = newValues.get(oldValue.getControl());
			if (oldValue.getControl().isGridControl() || oldValue.getControl().isGridColControl())
				continue;

			oldStringValue = (ControlValueChange)oldValue;
			newStringValue = (ControlValueChange)newValue;

			if (oldStringValue.compareTo(newStringValue) != 0) {
				newStringValue.setChanged(true);
				controlValues.put(newStringValue.getControl(), newStringValue);
			} else if (oldValue.isChanged() && !skipAlreadyChangedControls) {
				oldValue.setChanged(false);
			}
		}
	}

	private ControlGridChange getChangedControlGridValue(ControlGridChange oldValue, ControlGridChange newValue)
	{
		return oldValue.compare(newValue);
	}

	/**
	 * Merges the change into the stored grid, empties the bound table and refills it row by row
	 * under the same indices. Rows without an object get a new element of createValue's return
	 * type. Columns of dependent controls are written only when setDependents is true.
	 */
	@SuppressWarnings("unchecked")
	private void setGridControlValue(ControlGridChange grid, boolean setDependents)
			throws Exception
	{
		if (grid == null)
			return;

		if (!MetaMethodControl.isValidControl(grid.getControl()))
			return;

		Method method;
		Object obj;
		String propName;
		Object table = getArgByQual(grid.getControl().getQualifier());
		if (table == null || !(table instanceof IndexByTable))
			return;

		IndexByTable<Number, Object> tbl = (IndexByTable<Number, Object>)table;
		ControlGridChange oldGrid = (ControlGridChange)controlValues.get(grid.getControl());
		oldGrid.acceptChanges(grid);
		// Deleting first drops the rows that the change removed; the loop below re-adds every row
		// still in the merged grid.
		tbl.delete();

		Long idx = oldGrid.getFirstIndex();
		while (idx != null) {
			obj = null;
			if (oldGrid.getRow(idx).getObj() == null) {
				method = tbl.getClass().getDeclaredMethod(METHOD_CREATEVALUE);
				obj = method.getReturnType().newInstance();
			} else
				obj = oldGrid.getRow(idx).getObj();

			for (ControlValueChange column : oldGrid.getRow(idx).getColumns()) {
				if (!setDependents && column.getControl().getDepend() != null)
					continue;
				propName = getParamName(column.getControl().getQualifier(), true);
				setObjectValue(obj, propName, column.getValueToString(), 0, false);
			}

			tbl.set(new Number(idx), obj);
			idx = oldGrid.getNextIndex(idx);
		}
	}

	/**
	 * Walks the table from first to next and turns each element into a row of column strings. Each
	 * row keeps the element as its row object and the table key as its index; a missing or
	 * non-table argument gives null.
	 */
	@SuppressWarnings("unchecked")
	private ControlGridChange getGridControlValue(MetaMethodControl control)
			throws Exception
	{
		ControlValueChange column;

		if (control == null || !control.isGridControl() || !MetaMethodControl.isValidControl(control))
			return null;

		String propName;
		Object table = getArgByQual(control.getQualifier());
		if (table == null || !(table instanceof IndexByTable))
			return null;

		ControlGridChange grid = new ControlGridChange(control);
		IndexByTable<Number, Object> tbl = (IndexByTable<Number, Object>)table;
		List<MetaMethodControl> gridControls = control.getGridControls();
		Number idx = new Number();

		idx.assign(tbl.first());
		while (!idx.isNull_booleanValue()) {
			Object obj = tbl.get(idx);
			ControlGridRow row = new ControlGridRow();
			for (MetaMethodControl gridControl : gridControls) {
				propName = getParamName(gridControl.getQualifier(), true);
				String gridControlValue = MethodUtils.valueToString(getValueFromObject(getObjectValue(obj,
						propName, true)));
				column = new ControlValueChange(gridControl, gridControlValue);
				row.getColumns().add(column);
			}
			row.setObj(obj);
			grid.addRow(row, idx.getLongValue());
			idx.assign(tbl.next(idx));
		}

		return grid;
	}

	/**
	 * getGridItemValue uses this as isFirstTime: for a scalar element the element itself is the
	 * value, while for an object the qualifier names a property.
	 */
	private boolean isSimpleObjectType(Object obj)
	{
		return (obj instanceof Date) || (obj instanceof Number) || (obj instanceof Varchar2) ||
				(obj instanceof Boolean);
	}

	/**
	 * Dropping the current THIS makes initTHIS build a new reference for the new id; a null id is
	 * ignored.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void changeObject(String objectId)
		throws Exception
	{
		if (objectId == null)
			return;
		setObjectId(objectId);
		setClassObj(null);
		initTHIS();
	}

	/**
	 * Builds a fresh object of the VALIDATE function's first parameter type on each call. With no
	 * current THIS, the object gets the object id and becomes THIS. An existing table or reference
	 * stays THIS, and any other object is wrapped into the reference type through
	 * getRefForInstance. Slot 0 of the stored arguments then points at THIS.
	 */
	private Object initTHIS()
			throws Exception
	{
		Method m = getMethods().get("_VALIDATE");
		Object[] params = new Object[m.getParameterTypes().length];
		params[0] = m.getParameterTypes()[0].newInstance();

		if (getClassObj() == null) {
			if (getObjectId() != null && getObjectId() .toString().length() != 0)
				setParamObjValue(params[0], getObjectId());
			setClassObj(params[0]);
		} else {
			if (getClassObj() instanceof IndexByTable) {
				params[0] = getClassObj();
			} else if (getClassObj() instanceof BaseRef) {
				if (getClassObj() instanceof RefWithStringId)
					((RefWithStringId)params[0]).setId(((RefWithStringId)getClassObj()).getId());
				else
					((BaseRef)params[0]).setId((Number)((BaseRef)getClassObj()).getId());
			} else {
				params[0] = getRefForInstance(m.getParameterTypes()[0], getClassObj());
				setClassObj(params[0]);
			}
		}

		if (methodParams.get("_VALIDATE")!=null) {
			methodParams.get("_VALIDATE")[0] = getClassObj();
		}
		return getClassObj();
	}

	/**
	 * Clears the function cache so methods of the current package are found, then creates slots 1
	 * onward with no-arg constructors. Slot 0 stays null until initTHIS, and slot 1 gets the meta
	 * class id.
	 */
	private void initParams()
			throws Exception
	{
		methods = null;
		Method m = getMethods().get("_VALIDATE");
		Object[] params = new Object[m.getParameterTypes().length];

		for (int k = 1; k < m.getParameterTypes().length; k++) {
			params[k] = m.getParameterTypes()[k].newInstance();
			if (k == 1 && getMetaClass()!=null)
				((Varchar2)params[k]).assign(getMetaClass().getId());
		}

		methodParams.put("_VALIDATE",params);
	}

	/**
	 * Picks the first public one-argument constructor that accepts the instance, and returns null
	 * when none fits.
	 */
	static public Object getRefForInstance(Class<?> refClass, Object instance)
		throws IllegalArgumentException,
			   InstantiationException,
			   IllegalAccessException,
			   InvocationTargetException
	{
		for (Constructor<?> constructor : refClass.getConstructors()) {
			if (constructor.getParameterTypes().length == 1 &&
				constructor.getParameterTypes()[0].isInstance(instance))
			{
				return  constructor.newInstance(instance);
			}
		}
		return null;
	}

 	public void setControlValueById(String cntrlId, String value)
			throws Exception
	{
		setControlValue(getMethod().getControlById(cntrlId), value);
	}

	/**
	 * Unknown or invalid qualifiers are only logged at debug level.
	 */
	@Override
	public void setControlValueByQual(String qual, String value)
			throws Exception
	{
		MetaMethodControl c = getMethod().getValidControlByQualifier(qual);
		if (c!=null)
			setControlValue(c, value);
		else
			logger.debug(String.format("Control '%s' not valid.", qual));
	}

	/**
	 * A parameter reads its argument, while a variable reads a copy of the package field, so
	 * changing a returned variable value does not touch the package. A qualifier names a property
	 * inside the value, and an index picks a grid row.
	 */
	@Override
	public Object getFeatureValue(MetaMethodFeature feature, Integer arrayIndex,
								  String qualifier)
		throws Exception
	{
		if (feature == null)
			return null;

		String fullParamName = feature.getShortName();
		Object arg = null;
		boolean isFirstTime = false;

		if (feature instanceof MetaMethodParameter) {
			arg = getArgByMethodParameter((MetaMethodParameter)feature);
		} else {
			arg = ((Clonable)getObjectValue((Field)null, fullParamName)).copy();
		}

		// getObjectValue with true takes the first name segment as the argument itself, so "P"
		// returns arg and "P.X" returns its X property.
		if (arrayIndex == null && qualifier == null) {
			return getObjectValue(arg, fullParamName, true);
		} else if (arrayIndex == null) {
			return getObjectValue(arg, getParamName(qualifier.trim(), true), isFirstTime);
		}

		return getGridItemValue(arg, qualifier.trim(), arrayIndex.longValue());
	}

	/**
	 * With no index or qualifier, a parameter value of exactly the argument's class goes through
	 * setArgByMethodParameter. Otherwise a simple name is assigned into the existing object and a
	 * dotted name is walked with setObjectValue. A qualifier sets a property and an index sets a
	 * grid cell.
	 */
	@Override
	public void setFeatureValue(MetaMethodFeature feature, Integer arrayIndex, String qualifier,
				    Object value)
		throws Exception
	{
		if (feature == null)
			return;

		String fullParamName = feature.getShortName();
		Object arg = null;

		if (feature instanceof MetaMethodParameter) {
			arg = getArgByMethodParameter((MetaMethodParameter)feature);
		} else {
			arg = getObjectValue((Field)null, fullParamName);
		}

		if (arrayIndex == null && qualifier == null) {
			if (feature instanceof MetaMethodParameter &&
				value != null && (arg.getClass().equals(value.getClass())))
				setArgByMethodParameter((MetaMethodParameter)feature, value);
			else {
				if (fullParamName.indexOf(".") == -1)
					setParamObjValue(arg, value);
				else
					setObjectValue(arg, fullParamName, value, 0, false);
			}
		} else if (arrayIndex == null) {
			setObjectValue(arg, getParamName(qualifier.trim(), true), value, 0);
		} else {
			setGridItemValue(arg, qualifier.trim(), arrayIndex.longValue(), value);
		}
	}

	@Override
	public void setFeatureValue2(MetaMethodFeature feature, Integer arrayIndex, String qualifier,
								 Object value)
			throws Exception
	{
		if (value instanceof Varchar2)
			value = ((Varchar2)value).replace(DOUBLE_QUOTES, SINGLE_QUOTES);
		setFeatureValue(feature, arrayIndex, qualifier, value);
	}

	/**
	 * The object id is passed as text without a date format; the bindings package resolves the
	 * value for that qualifier, method and class.
	 */
	@Override
	public Object getBindingValue(Object objectId, String objectQual, String methodId, String classId)
	{
		return
			Context.getPackage(bindings.class)
				.get_value_ext(getVarchar2ValueFromObject(objectId),
						   new Varchar2(objectQual),
                           new Varchar2(methodId),
                           new Varchar2(classId));
	}

	/**
	 * The class needs a public no-arg constructor. A Date is parsed from "YYYY-MM-DD HH24:MI:SS"
	 * text, and other types take the string through setParamObjValue. Instantiation failures
	 * become CoreRuntimeException.
	 */
	@Override
	public Object getRemoteObject(Class<?> cls, String remoteValue)
	{
		Object instance = null;
		try {
			instance = cls.newInstance();
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
		setParamObjValue(instance,
				( instance instanceof Date) ? new Date(remoteValue, "YYYY-MM-DD HH24:MI:SS") :remoteValue);
		return instance;
	}

	/**
	 * The row is looked up by its table key; a missing row raises -25997.
	 */
	@SuppressWarnings("unchecked")
	private Object getGridItemValue(Object grid, String qualifier, Long position)
			throws Exception
	{
		IndexByTable<Number, Object> tbl = (IndexByTable<Number, Object>)grid;
		Number idx = new Number(position);
		Object obj = tbl.get(idx);
		if (obj == null)
			throw new CoreRuntimeException("MethodAdapter.getGridItemValue", -25997,
					"Unknown grid item: " + position);
		String propName = getParamName(qualifier, true);
		return getObjectValue(obj, propName, isSimpleObjectType(obj));
	}

	@SuppressWarnings("unchecked")
	private void setGridItemValue(Object grid, String qualifier, Long position, Object value)
			throws Exception
	{
		IndexByTable<Number, Object> tbl = (IndexByTable<Number, Object>)grid;
		Number idx = new Number(position);
		// The target row is the one at position, matching getGridItemValue.
		Object obj = tbl.get(idx);
		if (obj == null)
			throw new CoreRuntimeException("MethodAdapter.setGridItemValue", -25997,
					"Unknown grid item: " + position);
		String propName = getParamName(qualifier, true);
		setObjectValue(obj, propName, value, 0, true);
	}

	/**
	 * The parameter's exact position plus three gives its slot, so position 2 reads index 5.
	 */
	public Object getArgByMethodParameter(MetaMethodParameter param)
	{
		Object[] args = methodParams.get("_VALIDATE");
		int pos = getMethod().getExactParamPosition(param);

		return args[pos+POSITION_SHIFT];
	}

	/**
	 * Scalar values are assigned into the existing slot object, so others holding that object see
	 * the change. Any other value replaces the slot object.
	 */
	@Override
	public void setArgByMethodParameter(MetaMethodParameter param, Object value)
	{
		Object[] args = methodParams.get("_VALIDATE");
		int pos = param.getPosition();

		if (value instanceof Boolean || value instanceof Date || value instanceof Number ||
			value instanceof Varchar2)
		{
			setParamObjValue(args[pos+POSITION_SHIFT], value);
		}
		else
		{
			args[pos+POSITION_SHIFT] = value;
		}
	}

	public Object getArgByMethodPosition(int position)
	{
		Object[] args = methodParams.get("_VALIDATE");
		return args[position+POSITION_SHIFT];
	}

	/**
	 * Dispatches on the kind of qualifier. A parameter is found by short name and walked; a
	 * variable is read from the package field; a system qualifier is read through valmgr with the
	 * SYSTEM object; an attribute is read from THIS. Unknown parameters and unknown kinds give
	 * null.
	 */
	public Object getArgByQual(String qual)
		throws Exception
	{
		String fullParamName = getParamName(qual.trim(), true);
		String paramName = getParamName(qual.trim(), false);
		if (MetaMethodControl.isQualParameter(qual)) {
			MetaMethodParameter param = getMethod().getParameterByShortName(paramName);
			if (param == null)
				return null;
			return getObjectValue(getArgByMethodParameter(param), fullParamName, true);
		} else if (MetaMethodControl.isQualVariable(qual)) {
			return getObjectValue((Field)null, fullParamName);
		} else if (MetaMethodControl.isQualSystem(qual)) {
			Object obj = valmgr.getObject(Context.getPackage(bindings.class).get_system_id(), new Varchar2("SYSTEM"));
			return valmgr.get_value2(obj, new Varchar2(qual), new Varchar2("SYSTEM"));
		} else if (MetaMethodControl.isQualAttribute(qual)) {
			// The bare "%THIS%." qualifier reads THIS's value property instead of an attribute.
			if ("%THIS%.".equals(qual.trim()))
				return getObjectValue(getClassObj(), "value", false);
			return getObjectValue(getClassObj(), fullParamName, false);
		}
		return null;
	}

	/**
	 * A dependent control whose own qualifier is empty, or only a bare parameter or variable
	 * prefix, reads the object named by the control it depends on. It then returns that object's
	 * property at the default qualifier, or the object itself when the default qualifier is null
	 * or blank. Other controls read their own qualifier.
	 */
	public Object getControlObjectValue(MetaMethodControl cntrl)
		throws Exception
	{
		if (!MetaMethodControl.isValidControl(cntrl))
			return null;

		String qual = (cntrl.getQualifier()==null ? null : cntrl.getQualifier().trim());
		if (cntrl.isDependControl()
			&& (qual == null || qual.startsWith("%PARAM%.") || qual.startsWith("%VAR%.")))
		{
			MetaMethodControl depCntrl = getMethod().getControlById(cntrl.getDepend());
			if (depCntrl != null &&
				depCntrl.getAttributeClass()!=null) {
				String defQualStr = defControlsQuals.get(depCntrl.getId());
				Varchar2 defQual = new Varchar2(defQualStr);
				if (defQualStr == null) {
					defQual.assign(valmgr.get_def_qual(new Varchar2(depCntrl.getAttributeClass().getTargetClassId())));
					defControlsQuals.put(depCntrl.getId(), defQual.getValue());
				}

				Object obj = getArgByQual(cntrl.getQualifier()!=null && !"%PARAM%.".equals(qual.trim()) && !"%VAR%.".equals(qual.trim())
															? cntrl.getQualifier()
															: depCntrl.getQualifier());

				if (obj != null) {
					if (defQual.eq(" ").booleanValue() ||
						defQual.isNull_booleanValue())
						return getValueFromObject(obj);
					else
						return getValueFromObject(getObjectValue(obj, defQual.getValue(), false));
				}
			}
			return null;
		}
		return getValueFromObject(getArgByQual(cntrl.getQualifier()));
    }

	@Override
    public String getArgByQualString(String qual)
		throws Exception
    {
    	return MethodUtils.valueToString(getValueFromObject(getArgByQual(qual)));
    }

	/**
	 * The snapshot entry is updated before the argument, so the stored value changes even if the
	 * parameter or variable is not found. Grid controls, grid columns, invalid controls and
	 * controls without a qualifier are ignored, and an unknown kind raises -25998.
	 */
	@Override
	public void setControlValue(MetaMethodControl cntrl, String value)
			throws Exception
	{
		if (cntrl == null || cntrl.getQualifier() == null)
			return;
		if (cntrl.isGridColControl() || cntrl.isGridControl())
			return;
		if (!MetaMethodControl.isValidControl(cntrl))
			return;

		String paramName = getParamName(cntrl.getQualifier().trim(), false);
		String fullParamName = getParamName(cntrl.getQualifier().trim(), true);

		ControlValueChange oldValue = (ControlValueChange)controlValues.get(cntrl);
		if (oldValue != null)
			oldValue.setValue(value);

		if (MetaMethodControl.isControlParameter(cntrl)) {
			MetaMethodParameter param = getMethod().getParameterByShortName(paramName);
			if (param != null)
				setObjectValue(getArgByMethodParameter(param), fullParamName, value, 0);
		} else if (MetaMethodControl.isControlVariable(cntrl)) {
			MetaMethodVariable var = getMethod().getVariableByShortName(paramName);
			if (var != null)
				setObjectValue((Field)null, fullParamName, value);
		} else if (MetaMethodControl.isQualSystem(cntrl.getQualifier())) { // nothing to set for system qualifiers
		} else if (MetaMethodControl.isQualAttribute(cntrl.getQualifier())) {
			setObjectValue(getClassObj(), fullParamName, value, 0);
		} else {
			throw new CoreRuntimeException("MethodAdapter.setControlValue", -25998,
					String.format("Unknown control: %s %s", cntrl.getId(), cntrl.getQualifier()));
		}
	}

	public String getControlValue(String cntrlId)
		throws Exception
	{
		return getControlValue(getMethod().getControlById(cntrlId));
	}

	public String getControlValue(MetaMethodControl cntrl)
		throws Exception
	{
		return controlValueToString(getControlObjectValue(cntrl));
	}

	/**
	 * Timestamps use "dd/MM/yyyy HH:mm:ss", the same pattern setParamObjValue parses, so a date
	 * survives a round trip. BigDecimal uses plain notation, so 1E+3 becomes "1000".
	 */
	private static String controlValueToString(Object value)
	{
		if (value == null)
			return null;

		if (value instanceof Timestamp) {
			return ThreadSafeDateParser.format(((Timestamp)value).getTime(), "dd/MM/yyyy HH:mm:ss");
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal)value).toPlainString();
		} else {
			return value.toString();
		}
	}

	/**
	 * Finds the package field named by the first segment and walks the rest of the path from its
	 * value. A missing field or package gives null rather than an error.
	 */
	private Object getObjectValue(Field fld, String propName)
		throws Exception
	{
		if (methodObj == null)
			return null;

		String first = null;
		String prop = MethodUtils.escapeMethodShortName(propName.trim());
		int pos = prop.indexOf(".");

		if (pos != -1) {
			first = prop.substring(0, pos);
		} else
			first = prop;

		if (fld == null)
			try {
				fld = findField(getAllDeclaredFields(methodObj), first);
			} catch (Exception e) {
				// do nothing
			}

		if (fld == null)
			return null;

		return getObjectValue(fld.get(methodObj), propName, true);
	}

	/**
	 * Walks a dotted path, splitting at the first dot. With isFirstTime the current object stands
	 * for the first segment; otherwise that segment's getter is invoked. For example, "B.C" with
	 * false on object A returns A.getB().getC(). A null along the way ends the walk with null.
	 */
	public static Object getObjectValue(Object mtd, String propName, boolean isFirstTime)
		throws Exception
	{
		Object res = null;

		String first = null;
		String next = null;
		String prop = MethodUtils.escapeMethodShortName(propName.trim());
		int pos = prop.indexOf(".");

		if (pos != -1) {
			first = prop.substring(0, pos);
			next = prop.substring(pos + 1);
		} else {
			first = prop;
		}

		Object mtdcls = mtd;

		if (isFirstTime)
			res = mtdcls;
		else {
			Method m;
			Supplier<Method> getter;
			try {
				// JavaName objects translate the qualifier into a Java name, and a missing
				// translation raises QUALRT-1. Other classes derive the member name and log a
				// warning when a getter exists. Any lookup failure becomes QUALRT-2.
				if (mtdcls instanceof JavaName) {
					String javaName;
					if ( (javaName = ((JavaName) mtdcls).getJavaName(first)) == null)
						throw new NotImplemented("QUALRT-1: cl=["+ mtdcls.getClass().getName() +
								"] qual=["+first+"]");
					getter = propertyAccessorService.getGetter(mtdcls.getClass(), javaName);
				} else {
					getter = propertyAccessorService.getGetter(mtdcls.getClass(),
							StringLibrary.makeMemberName(first, true, false));
					if (getter != null)
						logger.warn("QUALRT: cl=["+mtdcls.getClass().getName()+"] qual=["+first+"]");
				}
			} catch (Throwable ex) {
				throw new NotImplemented("QUALRT-2: cl=["+mtdcls.getClass().getName()+
						"] qual=["+first+"]");
			}

			// Without a getter, the current object is returned unchanged rather than null.
			if (getter == null) {
				return mtdcls;
			}
			m = getter.get();
			if (m != null) {
				try {
					// Failures inside the getter are swallowed, which leaves null.
					res = m.invoke(mtdcls, (Object[])null);
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		if (res == null)
			return res;

		if (next!=null && next.length()>0) {
			res = getObjectValue(res, next, false);
		}
		return res;
	}

	/**
	 * Assigns a value into an existing platform object in place, converting it by target type.
	 * Null or an empty string generally clears the target, and text is parsed for numbers, dates
	 * and ids. Unsupported targets raise -25997, and wrong values for LOBs raise -382.
	 */
	public static void setParamObjValue(Object paramObj, Object value)
	{
		// Text is trimmed before BigDecimal parses it, so " 42 " gives 42; text that is not
		// numeric throws NumberFormatException.
		if (paramObj instanceof Number) {
			if (value == null || value.toString().isEmpty()) {
				((Number)paramObj).assign(Null.toNumber());
			} else {
				if (value instanceof Number)
					((Number)paramObj).assign((Number)value);
				else
					((Number)paramObj).assign(new Number(
							new BigDecimal(value.toString().trim())));
			}
		}
		else if (paramObj instanceof Varchar2) {
			if (value instanceof Varchar2)
				((Varchar2)paramObj).assign((Varchar2)value);
			else
				((Varchar2)paramObj).assign(value);
		}
		else if (paramObj instanceof Boolean) {
			// "0" and "1" go through rtl.char_bool, an empty string gives an empty Boolean, and
			// other values go to assign unchanged.
			if (value instanceof Boolean)
				((Boolean)paramObj).assign((Boolean)value);
			else if (value != null && value.toString().isEmpty())
				((Boolean)paramObj).assign(new Boolean());
			else if (value != null && (value.toString().equals("0") || value.toString().equals("1")))
				((Boolean)paramObj).assign(rtl.char_bool(new Varchar2(value.toString())));
			else
				((Boolean)paramObj).assign(value);
		}
		else if (paramObj instanceof Date) {
			// Text must follow the pattern "dd/MM/yyyy HH:mm:ss", and a parse failure is wrapped
			// in CoreRuntimeException.
			if (value instanceof Date || value == null) {
				((Date) paramObj).assign((Date) value);
			} else {
				boolean parseDate = false;
				if (value.toString().isEmpty())
					((Date) paramObj).assign((Date) null);
				else
					parseDate = true;
				if (parseDate)
					try {
						((Date) paramObj).assign(
							new java.sql.Timestamp(
								ThreadSafeDateParser
									.parse(value.toString(), "dd/MM/yyyy HH:mm:ss").getTime()));
					} catch (ParseException e) {
						throw new CoreRuntimeException(e);
					}
			}
		}
		else if (paramObj instanceof BaseRef) {
			// A value that is not a business object sets the reference id from its text, as a
			// string or a number depending on the reference kind. A business object is copied
			// through the reference's assign method.
			if (!(value instanceof BaseObject)) {
				if (paramObj instanceof RefWithStringId)
					((RefWithStringId)paramObj).setId(value==null ? null : new Varchar2(value.toString()));
				else
					((BaseRef)paramObj).setId(value==null ? null : new Number(value.toString()));
			} else {
				invokeMethodForObj(paramObj, value, false);
			}
		}
		else if (paramObj instanceof Instance) {
			// The id is taken from text or from another instance's id, and the value is then also
			// passed to the instance's own assign method.
			if (!(value instanceof BaseObject)) {
				((Instance)paramObj).setId(value==null || value.toString().isEmpty()
												? new Number()
												: new Number(value.toString()));
			} else if (value instanceof Instance) {
				((Instance)paramObj).setId(value==null
												? new Number()
												: ((Instance)value).getId());
			}
			invokeMethodForObj(paramObj, value, false);
		}
		else if (paramObj instanceof InstanceWithStringId) {
			if (!(value instanceof BaseObject)) {
				((InstanceWithStringId)paramObj).setId(value==null || value.toString().isEmpty()
														? new Varchar2()
														: new Varchar2(value.toString()));
			} else if (value instanceof InstanceWithStringId) {
				((InstanceWithStringId)paramObj).setId(
						value==null
							? new Varchar2()
							: ((InstanceWithStringId)value).getId());
			}
			invokeMethodForObj(paramObj, value, false);
		}
		else if (paramObj instanceof IndexByTable<?,?>) {
			// A table value is copied key by key; anything else is read as a comma-separated id
			// list.
			if (value != null && value instanceof IndexByTable<?,?>) {
				copyTables(paramObj, value);
			} else {
				setTableValues(paramObj, value);
			}
		}
		else if (paramObj instanceof Component) {
			invokeMethodForObj(paramObj, value, true);
		}
		else if (paramObj instanceof Blob) {
			if (value == null)
				((Blob)paramObj).assign(Null.toBlob());
			else if (value instanceof Blob)
				((Blob)paramObj).assign((Blob)value);
			else
				throw new CoreRuntimeException("MethodAdapter.setParamObjValue", -382,
						"expression is of wrong type");
		}
		else if (paramObj instanceof Clob) {
			if (value == null)
				((Clob)paramObj).assign(Null.toClob());
			else if (value instanceof Clob)
				((Clob)paramObj).assign((Clob)value);
			else if (value instanceof Varchar2)
				((Clob)paramObj).assign((Varchar2)value);
			else
				throw new CoreRuntimeException("MethodAdapter.setParamObjValue", -382,
						"expression is of wrong type");
		}
		else
			throw new CoreRuntimeException("MethodAdapter.setParamObjValue", -25997,
					"Property not found");
	}

	/**
	 * Looks up assign declared on the exact runtime class with a parameter of that same class. Any
	 * failure, including a value of the wrong type, becomes -25998; for components, a
	 * non-component value is passed as null.
	 */
	private static void invokeMethodForObj(Object paramObj, Object value,
										   boolean component)
	{
		try {
			Method method = paramObj.getClass().getDeclaredMethod("assign", paramObj.getClass());
			if (component)
				method.invoke(paramObj, value instanceof Component ? value : (Component)null);
			else
				method.invoke(paramObj, value);
		} catch (Exception e) {
			throw new CoreRuntimeException("MethodAdapter.setParamObjValue", -25998,
					"Property set exception");
		}
	}

	/**
	 * The target is emptied first, so a null or empty source leaves it empty. Each source key is
	 * then set to the source element.
	 */
	@SuppressWarnings("unchecked")
	private static void copyTables(Object table, Object fromTable)
	{
		IndexByTable<Number, Object> tbl;
		IndexByTable<Number, Object> fromTbl;

		if (table == null || !(table instanceof IndexByTable))
			return;

		tbl = (IndexByTable<Number, Object>)table;

		tbl.delete();
		if (fromTable == null)
			return;

		fromTbl = (IndexByTable<Number,Object>)fromTable;

		if (fromTbl.count().eq(0).booleanValue())
			return;
		Number idx = new Number(fromTbl.first());
		while (!idx.isNull_booleanValue()) {
			tbl.set(idx, fromTbl.get(idx));
			idx.assign(fromTbl.next(idx));
		}
	}

	/**
	 * Creates one new element per comma-separated id and stores them under keys 1 to n, so "5,7"
	 * gives {1: 5, 2: 7}. The key is incremented inside set, which is what advances the loop.
	 */
	@SuppressWarnings("unchecked")
	private static void setTableValues(Object table, Object values)
		throws CoreRuntimeException
	{
		IndexByTable<Number, Object> tbl;

		if (table == null || !(table instanceof IndexByTable))
			return;

		tbl = (IndexByTable<Number, Object>)table;

		tbl.delete();
		if (values == null || values.toString().isEmpty())
			return;

		String[] ids = values.toString().split(",");

		for (int i = 0; i < ids.length; ) {
			Object obj = null;
			try {
				Method method = tbl.getClass().getDeclaredMethod(METHOD_CREATEVALUE);
				obj = method.getReturnType().newInstance();
				setParamObjValue(obj, ids[i]);
				tbl.set(new Number(++i), obj);
			} catch (Exception e) {
				throw new CoreRuntimeException(e);
			}
		}
	}

	/**
	 * Joins element values with a trailing comma, so {1: 5, 2: 7} gives "5,7,". String.split drops
	 * the trailing empty piece, so setTableValues reads it back as two ids. An empty table gives
	 * null.
	 */
	@SuppressWarnings("unchecked")
	private static String getTableValues(Object table)
		throws CoreRuntimeException
	{
		IndexByTable<Number, Object> tbl;

		if (table == null || !(table instanceof IndexByTable))
			return null;

		tbl = (IndexByTable<Number, Object>)table;

		if (tbl.count().eq(0).booleanValue())
			return null;
		String res = "";
		Number idx = new Number(tbl.first());
		while (!idx.isNull_booleanValue()) {
			res += MethodUtils.valueToString(getValueFromObject(tbl.get(idx))) + ",";
			idx.assign(tbl.next(idx));
		}
		if (res.length() == 0)
			res = null;
		return res;
	}

	public static void setObjectValue(Object mtd, String propName, Object value, int level)
		throws Exception
	{
		setObjectValue(mtd, propName, value, level, false);
	}

	/**
	 * Walks a dotted path and sets the last segment. At level 0 the first segment stands for mtd
	 * itself; deeper levels call its getter. For example, (arg, "P.NAME", "x", 0) recurses to
	 * (arg, "NAME", "x", 1, true), which calls arg's NAME setter with a new parameter object
	 * holding "x".
	 */
	public static void setObjectValue(Object mtd, String propName, Object value, int level,
									  boolean isInstance)
		throws Exception
	{
		String first = null;
		String next = null;
		String prop = MethodUtils.escapeMethodShortName(propName.trim());
		int pos = prop.indexOf(".");

		if(pos == -1) {
			first = prop;
		} else {
			first = prop.substring(0, pos);
			next = prop.substring(pos + 1);
		}

		Object mtdcls = mtd;
		if (next!=null && next.length() > 0) {
			if (level > 0) {
				mtdcls = getObjectValue(mtdcls, first, false);
			}
			if (level < 0) {
				level = 0;
			}
			level = level + 1;
			setObjectValue(mtdcls, next, value, level, level == 1 || isInstance);
		} else {
			try {
				// Setters are used for components and, once isInstance is set, for instances and
				// references. Any other final target gets the value assigned in place.
				if (mtdcls instanceof Component || (isInstance && (isInstance(mtdcls) || isReference(mtdcls)))) {
					Supplier<Method> setter;
					try {
						if (mtdcls instanceof JavaName) {
							String javaName;
							if ( (javaName = ((JavaName) mtdcls).getJavaName(first)) == null)
								throw new NotImplemented("QUALRT-1: cl=["+ mtdcls.getClass().getName() +
										"] qual=["+first+"]");
							setter = propertyAccessorService.getSetter(mtdcls.getClass(), javaName);
						} else {
							logger.warn("QUALRT: cl=["+mtdcls.getClass().getName()+"] qual=["+first+"]");
							setter = propertyAccessorService.getSetter(mtdcls.getClass(),
									StringLibrary.makeMemberName(first, true, false));
						}
					} catch (Throwable ex) {
						throw new NotImplemented("QUALRT-2: cl=["+mtdcls.getClass().getName()+
								"] qual=["+first+"]");
					}
					Method m = null;
					if (setter != null)
						m = setter.get();
					if(m != null) {
						Class<?> paramClass = m.getParameterTypes()[0];
						Object paramObj = null;
						// BigDecimal setters receive a BigDecimal built from the value's text.
						// Other setters get a new instance of their parameter type filled by
						// setParamObjValue.
						if (paramClass.getName().indexOf("java.math.BigDecimal")>-1) {
							paramObj = new BigDecimal(value.toString());
						} else {
							paramObj = paramClass.newInstance();
							setParamObjValue(paramObj, value);
						}
						m.invoke(mtd, paramObj);
					}
				} else {
					setParamObjValue(mtdcls, value);
				}
			} catch(Exception e) {
				// CoreRuntimeException passes through unchanged, and other failures are wrapped.
				if (e instanceof CoreRuntimeException)
					throw (CoreRuntimeException)e;
				throw new CoreRuntimeException(e);
			}
		}
	}

	/**
	 * Writes into a package variable: the field named by the first segment is found and the whole
	 * path is handed to setObjectValue at level 0. A dotted path on a reference variable is only
	 * logged as an error, and nothing is set.
	 */
	public void setObjectValue(Field fld, String propName, Object value)
		throws Exception
	{
		if (methodObj == null)
			return;

		String first = null;
		String prop = MethodUtils.escapeMethodShortName(propName.trim());
		int pos = prop.indexOf(".");
		if(pos != -1) {
			first = prop.substring(0, pos);
		} else {
			first = prop;
		}

		// A missing field raises NoSuchFieldException here, unlike the getter variant, which
		// returns null.
		if (fld == null)
			fld = findField(getAllDeclaredFields(methodObj), first);
		else
			fld = findField(getAllDeclaredFields(fld), StringLibrary.makeMemberName(first, true, false));

        if (fld != null) {
        	Object variable = fld.get(methodObj);
            if (isReference(variable) && pos != -1) {
            	logger.error(String.format("Ошибка на форме операции %s. Нельзя присваивать значение атрибуту переменной-ссылки. Устанавливаемое значение %s := '%s'", this, propName, value));
            } else {
                setObjectValue(variable, propName, value, 0, false);
            }
        }
	}

	public static boolean isReference(Object o)
	{
	    return (o instanceof BaseRef);
	}

	public static boolean isInstance(Object o)
	{
	    return (o instanceof BaseInstance);
	}

    /**
     * EXECUTE positions skip message and info, so any position above 1 moves up by two. EXECUTE
     * position 2, the first parameter, writes VALIDATE index 4, while positions 0 and 1 map
     * unchanged. Other method types index the VALIDATE array directly.
     */
    @Override
	public void setArgByPosition(int pos,
                                 Object value,
                                 String method_type)
	{
		int pos_ = pos;

		if ("_EXECUTE".equals(method_type)) {
			if (pos_ > 1)
				pos_ = pos_ + 2;
		}
		Object[] argsV = methodParams.get("_VALIDATE");
		setParamObjValue(argsV[pos_], value);
	}

	/**
	 * Only an empty object is replaced; otherwise null is returned. With a collection id,
	 * newInstanceInCollection is called, adding the class id only when it differs from the
	 * object's class; without one, newInstance(classId) is called. The target is found by name and
	 * argument count among public methods.
	 */
	public static Object saveNewInstance(Object obj, String collectionId, String classId, boolean save)
	{
		BaseObject bobj = (BaseObject)obj;
		if (!bobj.isNull_booleanValue())
			return null;

		Object[] args = null;
		String methodInvoke = null;

		if (collectionId != null) {
			if (classId != null && !bobj.getClassId().eq(classId).booleanValue())
				args = new Object[] {new Number(collectionId), new Varchar2(classId)};
			else
				args = new Object[] {new Number(collectionId)};
			methodInvoke = METHOD_NEWINSTANCEINCOLL;
		} else {
			args = new Object[] {new Varchar2(classId)};
			methodInvoke = METHOD_NEWINSTANCE;
		}

		try {
			Object obj_ = MethodUtils.getMethodWithParameters(obj.getClass().getMethods(), methodInvoke,
					   									args.length).invoke(obj, args);
			if (save)
				((BaseObject)obj_).save();
			return obj_;
		} catch (Exception e) {
			throw new CoreRuntimeException(e);
		}
	}

	/**
	 * Creates a new object when forced, or for a constructor on its first validation when a THIS
	 * object exists.
	 */
	private Object createNewInstance(Object obj, boolean force)
		throws Exception
	{
		if (force || (getMethod().getMethodType() == MethodType.CONSTRUCTOR &&
					  obj != null &&
					  "DEFAULT".equals(message_2)))
		{
			return saveNewInstance(obj, collectionId, getMetaClass().getId(), false);
		}
		return null;
	}

	/**
	 * Drops cached target values from reference arguments and public package fields, so the next
	 * read fetches current data. Errors on a single field are printed and skipped.
	 */
	private void refreshParams()
	{
		// remove cached valueRef for ValueRef instances
        for (Object obj : methodParams.get("_VALIDATE")) {
            if (obj instanceof InstanceRef)
                ((InstanceRef)obj).remove$ValueRef();
        }
        for (Field fld: getAllDeclaredFields(methodObj)) {
            try {
                if (Modifier.isPublic(fld.getModifiers())) {
                    Object obj = fld.get(methodObj);
                    if (obj instanceof InstanceRef)
                        ((InstanceRef)obj).remove$ValueRef();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * Clears each variable by assigning null into it. The upper-cased short name must match the
	 * field, and failures for single variables are ignored.
	 */
	private void cleanVariables()
		throws Exception
	{
		if (getMethod() == null)
			return;

		for (MetaMethodVariable variable : getMethod().getVariables()) {
			try {
				setParamObjValue(getObjectValue((Field)null, variable.getShortName().toUpperCase()),
							null);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Copies are taken so that later in-place changes do not alter the snapshot. With saveObject,
	 * THIS is stored under OBJ_ID_KEY too, and each call replaces the previous snapshot.
	 */
	private void saveVariables(boolean saveObject)
		throws Exception
	{
		if (getMethod() == null)
			return;

		savedVariables = new HashMap<String, Object>();

		for (MetaMethodVariable variable : getMethod().getVariables()) {
			try {
				Object obj = getObjectValue((Field)null, variable.getShortName());
				if (obj != null)
					savedVariables.put(variable.getShortName(), ((Clonable)obj).copy());
			} catch (Exception e) {
				// do nothing
			}
		}
		if (saveObject) {
			Object[] args = methodParams.get("_VALIDATE");
			if (args[0] != null)
				savedVariables.put(OBJ_ID_KEY, ((Clonable)args[0]).copy());
		}
	}

	/**
	 * Values are assigned into the live objects rather than replacing them. THIS is restored only
	 * when restoreObject is set, so failed executions keep their current THIS.
	 */
	private void restoreVariables(boolean restoreObject)
		throws Exception
	{
		if (getMethod() == null)
			return;

		for (Map.Entry<String, Object> set : savedVariables.entrySet()) {
			try {
				if (OBJ_ID_KEY.equals(set.getKey())) {
					if (restoreObject) {
						Object[] args = methodParams.get("_VALIDATE");
						setParamObjValue(args[0], set.getValue());
					}
					continue;
				}
				Object obj = getObjectValue((Field)null, set.getKey());
				if (obj != null)
					setParamObjValue(obj, set.getValue());
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	public void checkAndValidate()
			throws Exception
	{
		checkAndValidate(null);
	}

	@Override
	public void checkMethodPriority()
	{
			Packages.valmgr().check_priority(new Number(getMethodPriority()));
	}

	/**
	 * An explicit PRIORITY property wins; otherwise report methods get 1000 and all other methods
	 * get 100.
	 */
	private int getMethodPriority ()
	{
		if (getMethod().hasProperty("PRIORITY"))
		{
			return getMethod().getPropertyInt("PRIORITY");
		}
		else if (constant.method_report.eq(getMethod().getMethodType().getMappingValue()).booleanValue())
		{
			return 1000;
		}
		else
		{
			return 100;
		}
	}

	/**
	 * set_ FALSE only checks the existing lock on the object and returns, while TRUE or null goes
	 * on to take or renew the lock through relock. Without a lock class, the class is the object's
	 * own, falling back to cls_.
	 */
	private void set_locks(Object obj_, Varchar2 cls_, Boolean set_)
	{
		Varchar2 cls = null;

		if (lockObjectClassId == null || lockObjectClassId.isEmpty()) {
			try {
				cls = rtlobj.get_class(new Varchar2(MethodUtils.valueToString(getValueFromObject(obj_))));
			} catch(NotImplemented e) {
				cls = new Varchar2(cls_.getValue());
			}
		}

		if (!set_.isNull_booleanValue() && !set_.booleanValue()) {
			if (cls == null)
				cls = new Varchar2(getCurrentClassId());
			LockManager.getService().checkLock(new Varchar2(MethodUtils.valueToString(getValueFromObject(obj_))), cls);
			return;
		}

		// Set before the read-only exit, so execution still checks the lock after a skipped lock.
		lockChecked = true;
		if (readOnly) {
			readOnly = false;
			return;
		}

		// For the operation's own class, the lock is taken on the owner class and cls_ becomes the
		// lock class. Otherwise the derived class or the stored lock class is used.
		if (self) {
			lockObjectClassId = cls_.getValue();
			cls = new Varchar2(getMethod().getOwnerClass().getId());
		} else if (cls == null) {
			cls = new Varchar2(lockObjectClassId);
		}

		// The lock note names the class and method, for example "RUN: [C]::[M]" for class C and
		// method M.
		LockManager.getService()
			.relock(new Varchar2(MethodUtils.valueToString(getValueFromObject(obj_))),
			 		   cls,
					   Boolean.valueOf(self),
					   set_,
					   new Varchar2("RUN: ".concat("[").concat(cls_.getValue()).concat("]::[")
					   					   .concat(getMethod().getShortName()).concat("]")),
					   false);
	}

	public void checkAndValidate(String controlQual)
		throws Exception
	{
		// The "VALIDATE" check applies only to the first validation.
		MethodChecker.check(this, true, "DEFAULT".equals(message_2) ? "VALIDATE" : null);
		doValidate(controlQual);
	}

	@Override
	public void validate()
			throws Exception
	{
		doValidate(null);
	}

	/**
	 * Runs the VALIDATE function once. It fills message and info, takes or checks locks, calls the
	 * function under a savepoint, renews locks, refreshes the control snapshot, processes binds
	 * and commits. On failure it rolls back, restores variables and THIS, and rethrows the
	 * unwrapped cause.
	 */
	@SuppressWarnings("deprecation")
	private void doValidate(String controlQual)
		throws Exception
	{
		// A control qualifier overrides info and loses its "%PARAM%." prefix, so "%PARAM%.SUM"
		// becomes "SUM".
		if (controlQual != null)
			info = controlQual;
		if (info != null && info.length()>0)
			info = info.replace("%PARAM%.", "");

		Object[] args = methodParams.get("_VALIDATE");
		fillValues(args, "_VALIDATE");
		String clsId = getExactClassId();

		try {
			OperationContext.get().getObjectLockManager().enterFormExecuteValidate();

			// There is no locking while compilerCheckObj is negative, while locking is off, or
			// while the $$$ collection mode is active.
			if (getMethod().getCompilerCheckObj() >= 0 && doLock && !$$$LockMode) {
				if (getMethod().isMethodObj()) {
					// The first validation of an object method takes the lock, with a null request
					// for silent methods. Later validations with compilerCheckObj above zero only
					// check it, unless info is CANCEL.
					if ("DEFAULT".equals(message_2)) {
						set_locks(args[0], new Varchar2(clsId),
								getMethod().isSilentMethodObj() ? Boolean.NULL : Boolean.TRUE);
					} else if (getMethod().getCompilerCheckObj() > 0 && !"CANCEL".equals(info)) {
						set_locks(args[0], new Varchar2(clsId), Boolean.FALSE);
					}
				} else if (getMethod().isGroup() && "DEFAULT".equals(message_2)) {
					set_locks(args[0], new Varchar2(clsId), Boolean.TRUE);
				}
			}

			// Later validations drop cached reference targets, so values changed elsewhere are
			// re-read.
			if (!"DEFAULT".equals(message_2))
				refreshParams();

			if (!isExternalControl())
				Context.clearExceptions();

			try {
				// The savepoint is named after the method id, so a failed call can be undone
				// without touching earlier work.
				OperationContext.get().setSavePoint("VALIDATE_" + getMethod().getId());

				compareVersions(args[0]);
				createNewInstance(false);
				// The snapshot is taken after instance creation, so a restore brings back the new
				// THIS.
				saveVariables(true);

				DateInterval interval = new DateInterval();

				Varchar2 methodClassId = new Varchar2(getMethod().getOwnerClass().getId());
				Varchar2 methodShortName = new Varchar2(getMethod().getShortName());

				// For e-document methods, signing is enabled only around the call and is disabled
				// in finally even when the call throws.
				boolean isAsMeth = Packages.edoc_mgr().is_as_meth(methodClassId, methodShortName).booleanValue();
				try {
					if (isAsMeth)
						Packages.edoc_mgr().enable_as_sign(methodClassId, methodShortName);
					getMethods().get("_VALIDATE").invoke(methodObj, args);
				} finally {
					if (isAsMeth)
						Packages.edoc_mgr().disable_as_sign();
				}

				if (TIMING_LOG.isDebugEnabled()) {
					interval.putEndDate();
					TIMING_LOG.debug("validation time (secs): " + interval.getIntervalInSecNano());
				}

				// VALIDATE may replace slot 0, so THIS is taken from it.
				setClassObj(args[0]);
				$$$LockMode = false;

				if (getMethod().isMethodObj() && getMethod().getCompilerCheckObj() > 0 &&
						doLock &&
						getClassId() != null)
				{
					// Bit 2 of compilerCheckObj limits relocking. With the bit clear (for example
					// 1) the lock is always renewed. With it set (for example 2 or 3), only
					// constructors, or a present THIS without CANCEL, renew it.
					if ((getMethod().getCompilerCheckObj() & 2) == 0) {
						set_locks(args[0], new Varchar2(getClassId()), Null.toBoolean());
					} else if (getMethod().isConstructor()) {
						set_locks(args[0], new Varchar2(getClassId()), Null.toBoolean());
					} else if (getClassObj() != null && !"CANCEL".equals(info)) {
						set_locks(args[0], new Varchar2(getClassId()), Null.toBoolean());
					}
				}

				// The first validation (unless info is NEXT) or an empty snapshot rebuilds the
				// snapshot; later validations flag the controls the function changed.
				if (("DEFAULT".equals(message_2) && !"NEXT".equals(info)) ||
					controlValues.isEmpty())
				{
					controlValues = fillControlValues(false, false);
				} else {
					updateChangedControlsValues(false);
				}

				// Binds run after the snapshot update; the second pass keeps the earlier flags and
				// adds those set by binds.
				new BindingManager(this).processBinds("4");

				updateChangedControlsValues(true);
				if (!isExternalControl()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Transaction commit");
					}
					Context.getPackage(cache_mgr.class).cache_commit(false, true);
				}

			} catch (Exception e) {
				// When the savepoint cannot be rolled back to because it was never set, the whole
				// cache is rolled back instead; any other rollback error replaces the original
				// one.
				if (!isExternalControl()) {
					try {
						OperationContext.get().rollbackSavePoint("VALIDATE_" + getMethod().getId());
					} catch (SavepointNeverEstablishedException ex) {
						Context.getPackage(cache_mgr.class).cache_rollback((String)null, false, true);
					} catch (CoreRuntimeException ex) {
						// ignore ORA-01086 savepoint never established
						if (ex.getCause() instanceof SQLException &&
							((SQLException)ex.getCause()).getErrorCode() == 1086) {
							Context.getPackage(cache_mgr.class).cache_rollback((String)null, false, true);
						} else {
							throw ex;
						}
					}
				}
				Throwable ex = e.getCause();
				// Restores variables and THIS to their state before the call.
				restoreVariables(true);
				if (("DEFAULT".equals(message_2) && !"NEXT".equals(info)))
					controlValues = fillControlValues(false, false);
				// Reflective calls wrap failures, so the cause is rethrown when it is an
				// application or core error.
				if (ex != null && ex instanceof ApplicationErrorException)
					throw (ApplicationErrorException)ex;
				else if (ex != null && ex instanceof CoreRuntimeException)
					throw (CoreRuntimeException)ex;
				else
					throw e;
			} finally {
				// Runs on both success and failure, so the message and info written by VALIDATE
				// always reach the adapter.
				valuesToControls(args, "_VALIDATE");
				if (!isExternalControl())
					Context.clearExceptions();
			}
		} finally {
			OperationContext.get().getObjectLockManager().leaveFormExecuteValidate();
		}
	}

	private void createNewInstance(boolean force)
		throws Exception
	{
		Object[] args = methodParams.get("_VALIDATE");
		Object newInstance = createNewInstance(args[0], force);

		if (newInstance != null)
			args[0] = newInstance;
	}

	private void compareVersions(Object obj)
		throws Exception
	{
	}

	/**
	 * Reads message and info back from slots 2 and 3.
	 */
	private void valuesToControls(Object[] args, String type)
		throws Exception
	{
		if (type == "_VALIDATE") {
			message_2 = ((Varchar2)args[POSITION_MESSAGE]).getValue();
			info = ((Varchar2)args[POSITION_INFO]).getValue();
		}
	}

	/**
	 * Slot 1 always gets the meta class id; only the VALIDATE array has message and info slots.
	 */
	private void fillValues(Object[] args, String type)
		throws Exception
	{
		if (getMetaClass() != null)
			((Varchar2)args[1]).assign(getMetaClass().getId());
		if (type.equals("_VALIDATE")) {
			((Varchar2)args[POSITION_MESSAGE]).assign(message_2);
			((Varchar2)args[POSITION_INFO]).assign(info);
		}
	}

	public void checkAndExecute(Object[] args)
		throws Exception
	{
		MethodChecker.check(this, false, "EXECUTE");
		doExecute(args);
	}

	@Override
	public void execute()
		throws Exception
	{
		doExecute(null);
	}

	/**
	 * Runs EXECUTE, retrying on stale-object errors when object version checking is on. Message
	 * and info are cleared first. Without args, an array is built from the VALIDATE one minus
	 * slots 2 and 3, sharing its objects, so values set during validation reach EXECUTE.
	 */
	@SuppressWarnings("deprecation")
	private void doExecute(Object[] args)
		throws Exception
	{
		fillResult(null);

		message_2 = null;
		info = null;

		if (args == null) {
			Object[] argsV = methodParams.get("_VALIDATE");
			// For example, [THIS, class, msg, info, p1, p2] becomes [THIS, class, p1, p2].
			args = new Object[argsV.length - 2];
			for (int i = 0; i < argsV.length; i++) {
				if (i < POSITION_MESSAGE)
					args[i] = argsV[i];
				else if (i > POSITION_INFO)
					args[i-2] = argsV[i];
			}
			fillValues(args, "_EXECUTE");
		}

        try {
            OperationContext.get().getObjectLockManager().enterFormExecuteValidate();

            // Only a lock taken by an earlier validation (lockChecked) is re-checked, without
            // renewing it.
            if (getMethod().isMethodObj() && doLock &&
                    !$$$LockMode && lockChecked && getMethod().getCompilerCheckObj() > 0)
            {
                String clsId = getExactClassId();

                set_locks(args[0], new Varchar2(clsId), Boolean.FALSE);
            }

            int repeats = 1;
            int count = 1;

            // With "object.version.check" set to "1", the repeat count comes from
            // "object.version.repeats". A non-numeric value throws, and zero or less means a
            // single try.
            if ("1".equals(GlobalSettings.get().getContainerSettings().getProperty("object.version.check"))) {
                repeats = Integer.parseInt(GlobalSettings.get().getContainerSettings().getProperty("object.version.repeats"));
                if (repeats <= 0) {
                    repeats = 1;
                }
            }

            for (; count <= repeats; count++) {
                // A destructor receives a null class id.
                if (getMethod().getMethodType() == MethodType.DESTRUCTOR) {
                    args[1] = Null.toVarchar2();
                }
                // Each attempt re-reads reference targets, so a retry after a stale-object error
                // sees current data.
                refreshParams();
                if (logger.isDebugEnabled()) {
                    logger.debug("_EXECUTE obj_id: [" + getObjectId() + "], form_id:" + getMethod().getId());
                }
                Object res = null;
                if (!isExternalControl()) {
                    Context.clearExceptions();
                }
                try {
                    OperationContext.get().setSavePoint("EXECUTE_" + getMethod().getId());
                    if (getMethod().getMethodType() != MethodType.CONSTRUCTOR) {
                        compareVersions(args[0]);
                    }

                    saveVariables(false);

                    DateInterval interval = new DateInterval();

                    Varchar2 methodClassId = new Varchar2(getMethod().getOwnerClass().getId());
                    Varchar2 methodShortName = new Varchar2(getMethod().getShortName());

                    boolean isAsMeth = Packages.edoc_mgr().is_as_meth(methodClassId, methodShortName).booleanValue();

                    // The function receives a copy of THIS made by Clonable.copy, and the original
                    // object is put back in finally, on success and failure alike.
                    Object copyObj = args[0] == null ? null : ((Clonable) args[0]).copy();
                    Object saveObj = args[0];
                    args[0] = copyObj;

                    try {
                        // For methods with critical sections, the '+' and '-' markers are set once
                        // per outer call; checkActive stops a nested call from setting or clearing
                        // them again.
                        if (getMethod().hasCritical() && !checkActive) {
                            rtl.lock_del(new Varchar2('1'), new Varchar2('+'));
                            checkActive = true;
                        }
                        if (isAsMeth)
                            Packages.edoc_mgr().enable_as_sign(methodClassId, methodShortName);

                        if (logger.isDebugEnabled()) {
                            logger.debug("EXECUTERUN_" + getMethod().getId());
                        }

                        res = getMethods().get("_EXECUTE").invoke(methodObj, args);

                        if (logger.isDebugEnabled()) {
                            logger.debug("EXECUTERESULT_" + res);
                            logger.debug("EXECUTEDONE_" + getMethod().getId());
                        }

                    } finally {
                        args[0] = saveObj;
                        if (isAsMeth)
                            Packages.edoc_mgr().disable_as_sign();
                        if (getMethod().hasCritical() && checkActive) {
                            checkActive = false;
                            rtl.lock_del(new Varchar2('1'), new Varchar2('-'));
                        }
                    }

                    // An object method executed directly, not from another method, needs a new
                    // validation lock next time.
                    if (getMethod().isMethodObj() && getMethod().getCompilerCheckObj() > 0 && Boolean.not(calledFromAnotherMethod).booleanValue())
                        lockChecked = false;
                    if (TIMING_LOG.isDebugEnabled()) {
                        interval.putEndDate();
                        TIMING_LOG.debug("execution time (secs): " + interval.getIntervalInSecNano());
                    }

                    setClassObj(args[0]);

                    if (!isExternalControl()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Transaction commit");
                        }
                        Context.getPackage(cache_mgr.class).cache_commit(false, true);
                    }

                    fillResult(res);

                    count = repeats;

                    // Locks are cleared after success unless locking is off or the collection mode
                    // is active.
                    if (doLock && !$$$LockMode)
                        rtl.lock_clear(Boolean.not(calledFromAnotherMethod));

                } catch (Exception e) {
                    // Stale-state errors are recognised both as the custom exception and through
                    // the Hibernate exception handler.
                    boolean hibernateStateException = e instanceof RuntimeException && (
                            HibernateExceptionHandleService.INSTANCE.match((RuntimeException) e, HibernateException.StaleObjectStateException) ||
                                    HibernateExceptionHandleService.INSTANCE.match((RuntimeException) e, HibernateException.StaleStateException));

                    // Stale errors roll back and retry; on the last attempt they are raised as
                    // "StateStateException".
                    if (e instanceof CustomStaleObjectStateException || hibernateStateException) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(e.getClass().getSimpleName() + " [" + count + "/" + repeats + "] " + e);
                        }
                        if (!isExternalControl()) {
                            OperationContext.get().rollbackSavePoint("EXECUTE_" + getMethod().getId());
                        }
                        fillResult(null);
                        if (count == repeats) { // last iteration
                            throw new CoreRuntimeException("StateStateException", e);
                        }

                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("EXECUTEEXCEPTION_" + count);
                            logger.debug("EXECUTEEXCEPTION_" + e);
                        }
                        count = repeats;
                        if (!isExternalControl()) {
                            try {
                                OperationContext.get().rollbackSavePoint("EXECUTE_" + getMethod().getId());
                            } catch (SavepointNeverEstablishedException ex) {
                                Context.getPackage(cache_mgr.class).cache_rollback((String) null, false, true);
                            } catch (CoreRuntimeException ex) {
                                // ignore ORA-01086 savepoint never established
                                if (ex.getCause() instanceof SQLException &&
                                        ((SQLException) ex.getCause()).getErrorCode() == 1086) {
                                    Context.getPackage(cache_mgr.class).cache_rollback((String) null, false, true);
                                } else {
                                    throw ex;
                                }
                            }
                        }
                        fillResult(null);
                        Throwable ex = e.getCause();

                        // A failed non-simple constructor gets a new instance in slot 0 when the
                        // object there is still empty.
                        if (getMethod().isConstructor() && !getMethod().isSimpleConstuctor()) {
                            createNewInstance(true);
                        }
                        // Only the variables are restored here; THIS is not.
                        restoreVariables(false);
                        // A cannot_lock cause clears lockChecked and rethrows the original
                        // exception. Other causes are unwrapped, and an Error is wrapped in
                        // CoreRuntimeException.
                        if (ex != null && ex instanceof cannot_lock) {
                            lockChecked = false;
                            throw e;
                        } else if (ex != null && ex instanceof ApplicationErrorException) {
                            throw (ApplicationErrorException) ex;
                        } else if (ex != null && ex instanceof CoreRuntimeException) {
                            throw (CoreRuntimeException) ex;
                        } else if (ex != null && (ex instanceof Error)) {
                            throw new CoreRuntimeException("java.lang.Error", ex);
                        } else {
                            throw e;
                        }
                    }
                } finally {
                    if (!isExternalControl()) {
                        Context.clearExceptions();
                    }
                }
			}
		} finally {
			OperationContext.get().getObjectLockManager().leaveFormExecuteValidate();
		}
	}

	/**
	 * Writes a diary entry: a new id from the sequence, then THIS, the class, and each parameter
	 * and variable as name, text value and base type. Failing single entries are skipped, and any
	 * other failure is only logged.
	 */
	public void write_log()
	{
		Number v = new Number();

		try {
			v.assign(rtl.getDiaryIdSequenceNextValue());
			String type = "REFERENCE";
			// Group methods log THIS with type TABLE; all other methods use REFERENCE.
			if (constant.method_group.eq(getMethod().getMethodType().getMappingValue()).booleanValue())
				type = "TABLE";

			rtl.write_log(new Varchar2("P"), null, v, new Varchar2(getMethodId()));
			rtl.log_param(v, new Varchar2("%THIS%"), new Varchar2(getObjectId()), new Varchar2(type));
			rtl.log_param(v, new Varchar2("%CLASS%"), new Varchar2(getClassId()), new Varchar2("STRING"));
			for (MetaMethodParameter params : getMethod().getParameters()) {
				try {
					String name = params.getShortName();
					String value = MethodUtils.valueToString(getValueFromObject(
										getArgByMethodParameter(params)));
					rtl.log_param(v, new Varchar2(name), new Varchar2(value),
							new Varchar2(params.getTypeClass().getBaseClass()));
				} catch (Exception e) {
					// do nothing
				}
			}
			for (MetaMethodVariable variable : getMethod().getVariables()) {
				try {
					String name = variable.getShortName();
					String value = MethodUtils.valueToString(getValueFromObject(
										getObjectValue((Field)null, name)));
					rtl.log_param(v, new Varchar2(name), new Varchar2(value),
							new Varchar2(variable.getTypeClass().getBaseClass()));
				} catch (Exception e) {
					// do nothing
				}
			}
		} catch (Exception e) {
            logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Converts a platform value into a plain Java value. Numeric ids become Long when they are
	 * integral: 12 gives 12L, while 12.5 stays a BigDecimal. Booleans become their rtl.bool_char
	 * text, tables a comma list, and Clobs their text, or "" when empty. Components and Blobs give
	 * null, and unknown types are returned as they are.
	 */
	public static Object getValueFromObject(Object obj)
	{
		Object res = null;

		if (obj == null)
			res = null;
		else if (obj instanceof BaseRef) {
			if (obj instanceof RefWithStringId) {
				res = ((RefWithStringId)obj).getId().getValue();
			} else if (obj instanceof RefWithCompositeId) {
				// composite ids are not converted
			} else {
				res = ((Number)((BaseRef)obj).getId()).getValue();
				if (res != null) {
					try {
						res = ((BigDecimal)res).longValueExact();
					} catch (ArithmeticException e) {
						// do nothing
					}
				}
			}
		} else if (obj instanceof Varchar2) {
			res = ((Varchar2)obj).getValue();
		} else if (obj instanceof Boolean) {
			res = rtl.bool_char(((Boolean)obj)).getValue();
        } else if (obj instanceof Number) {
            res = ((Number)obj).getValue();
		} else if (obj instanceof Date) {
			res = ((Date)obj).getValue();
		} else if (obj instanceof Instance) {
			res = ((Instance)obj).getId().getValue();
			if (res != null) {
				try {
					res = ((BigDecimal)res).longValueExact();
				} catch (ArithmeticException e) {
					// do nothing
				}
			}
        } else if (obj instanceof InstanceWithStringId) {
			res = (((InstanceWithStringId)obj)).getId().getValue();
		} else if (obj instanceof IndexByTable) {
			res = getTableValues(obj);
		} else if (obj instanceof Component) {
			res = null;
		} else if (obj instanceof Blob) {
			res = null;
		} else if (obj instanceof Clob) {
			Clob clobObj = (Clob)obj;
			if (clobObj.isNull().booleanValue())
				res = null;
			else if (clobObj.isEmpty().booleanValue())
				res = "";
			else
				res = clobObj.getValue();
		} else {
			res = obj;
		}
		return res;
	}

	/**
	 * Dates use "YYYY-MM-DD HH24:MI:SS", the format getRemoteObject parses, so a date can travel
	 * as text and back.
	 */
	@Override
	public String getStringValueFromObject(Object obj)
	{
		return getVarchar2ValueFromObject(obj, "YYYY-MM-DD HH24:MI:SS").toString();
	}

	/**
	 * Returns the very same Varchar2 for Varchar2 values and for string-id references and
	 * instances, so changing the result changes the source. A null dateFormat uses the date's
	 * default text, and unsupported types give an empty Varchar2.
	 */
	public static Varchar2 getVarchar2ValueFromObject(Object obj, String dateFormat)
	{
		Varchar2 res = new Varchar2();

		if (obj == null) {
			return res;
		}

		if (obj instanceof BaseRef) {
			if (obj instanceof RefWithStringId) {
				res = ((RefWithStringId)obj).getId();
			} else {
				res = ((Number)((BaseRef)obj).getId()).toVarchar2();
			}
		} else if (obj instanceof Varchar2) {
			res = (Varchar2)obj;
		} else if (obj instanceof Boolean) {
			res = ((Boolean)obj).toVarchar2();
        } else if (obj instanceof Number) {
            res = ((Number)obj).toVarchar2();
		} else if (obj instanceof Date) {
			if (dateFormat == null) {
				res = ((Date)obj).toVarchar2();
            } else {
            	res = ((Date)obj).to_char(dateFormat);
			}
		} else if (obj instanceof Instance) {
			res = ((Instance)obj).getId().toVarchar2();
        } else if (obj instanceof InstanceWithStringId) {
			res = (((InstanceWithStringId)obj)).getId();
		} else if (obj instanceof IndexByTable) {
			res = new Varchar2(getTableValues(obj));
		} else if (obj instanceof Clob) {
			res = ((Clob)obj).toVarchar2();
		}

		return res;
	}

	public static Varchar2 getVarchar2ValueFromObject(Object obj)
	{
		return getVarchar2ValueFromObject(obj, null);
	}

	private void fillResult(Object res)
    {
		result = res;
	}

	public void checkAndExecute()
			throws Exception
	{
		checkAndExecute(null);
	}

	@Override
	public void setMessage(String message)
	{
		message_2 = message;
	}

	@Override
	public String getMessage()
	{
		return message_2;
	}

	@Override
	public void setInfo(String info)
	{
		this.info = info;
	}

	@Override
	public String getInfo()
	{
		return info;
	}

	/**
	 * Converted the way getValueFromObject does, so a reference result gives its id as text.
	 */
	@Override
	public String getResult()
	{
		return MethodUtils.valueToString(getValueFromObject(result));
	}

	@Override
	public Object getResultAsObject()
	{
		return result;
	}

	/**
	 * Looks up the functions derived from the method's short name: "_EXECUTE" with n+2 parameters
	 * and "_VALIDATE" with n+4, where n is the metamethod's parameter count. With 2 parameters,
	 * that means 4 and 6.
	 */
	private Map<String, Method> getMethods()
	{
		Method m;

		if (methods == null) {
			methods = new HashMap<String, Method>();
			int count = getMethod().getParameters().size();

			m = MethodUtils.getMethodWithParameters(methodObj.getClass().getDeclaredMethods(),
				getMethodShortName() + "_" + "EXECUTE", count + 2);
			methods.put("_EXECUTE", m);

			m = MethodUtils.getMethodWithParameters(methodObj.getClass().getDeclaredMethods(),
				getMethodShortName() + "_" + "VALIDATE", count + 4);
			methods.put("_VALIDATE", m);
		}

		return methods;
	}

	@Override
	public boolean isInited()
	{
		return inited;
	}

	private String getMethodShortName()
	{
		return MethodUtils.getMethodShortName(getMethod().getShortName());
	}

	/**
	 * A $$$ prefix switches to collection mode. The current object id becomes the collection id,
	 * the object id and THIS are cleared, and after init checkInstance is asked to create a new
	 * object. The four-character prefix is stripped, so "$$$_X" becomes "X".
	 */
	@Override
	public void setClassId(String class_id)
	    throws Exception
	{
		if (MethodUtils.isClassIdHas$$$(class_id)) {
			$$$LockMode = true;
			collectionId = getExactObjectId();
			setObjectId("");
			setClassObj(null);
			class_id = class_id.substring("$$$_".length());
			if (isInited())
				doCreateNewInstance = true;
		} else {
			$$$LockMode = false;
		}

		// An empty id falls back to the owner class, refined to the object's actual class when the
		// object loads; load failures keep the owner class.
		if ((class_id == null || class_id.isEmpty()) && getMethod() != null) {
			class_id = getMethod().getOwnerClass().getId();
			String objectId = getExactObjectId();
			if (objectId != null) {
				try {
					BaseObject objTmp = (BaseObject) valmgr.getObject(new Varchar2(objectId),
							new Varchar2(class_id));
					class_id = objTmp.getClassId().getValue();
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		if (class_id != null)
			setMetaClass(MetamodelDataAccess.getInstance().getClassById(class_id));

		self = true;

		// THIS is dropped when the previous lock class differs, ignoring case, from the class id
		// now set, and the lock class then follows that class.
		if (lockObjectClassId != null && !lockObjectClassId.equalsIgnoreCase(getClassId()))
		    setClassObj(null);
		lockObjectClassId = getClassId();
	}

	/**
	 * Falls back to the class of THIS; a THIS that is not a business object yields null.
	 */
	public String getExactClassId()
		throws Exception
	{
		String clsId = getClassId();

		if (clsId == null) {
			try {
				BaseObject obj = (BaseObject)getClassObj();
				if (obj != null) {
					clsId = obj.getClassId().getValue();
				}
			} catch (Exception e) {
				// do nothing
			}
		}

		return clsId;
	}

	/**
	 * Calls a declared function of the metamethod's package by name and exact argument classes;
	 * null argClasses means a no-argument function.
	 */
	public static Object invokeMethod(MetaMethod metaMethod, String funcName,
								Class<?>[] argClasses, Object[] argValues)
		throws Exception
	{
		Class<? extends Package> javaClass = MethodUtils.getMethodClass(metaMethod);
		Object javaClassObject = Context.getPackage(javaClass);

		if (argClasses == null) {
			Method javaMethod = javaClass.getDeclaredMethod(funcName);
			return javaMethod.invoke(javaClassObject);
		}
		Method javaMethod = javaClass.getDeclaredMethod(funcName, argClasses);
		return javaMethod.invoke(javaClassObject, argValues);
	}

	public static Object invokeMethod(MetaMethod metaMethod, String funcName)
		throws Exception
	{
		return invokeMethod(metaMethod, funcName, null, null);
	}

	/**
	 * Only names starting with "Z$" are resolved. The text after the first dot goes to funcName,
	 * and each underscore before that dot is tried as the class/method split, from left to right.
	 * For example, "Z$A_B_C.F" sets "F", then tries class A with method B_C and class A_B with
	 * method C; the first one found wins.
	 */
	public static MetaMethod getMethodByFunctionName(String initFunction, Varchar2 funcName)
	{
		MetaMethod method = null;
		if (initFunction.startsWith("Z$")) {
			initFunction = initFunction.substring(2);
			int i = initFunction.indexOf(".");
			int j = initFunction.indexOf("_");
			funcName.assign(initFunction.substring(i+1));
			while (j > 0 && j < i) {
				String cls = initFunction.substring(0,j);
				String mth = initFunction.substring(j+1,i);
				method = MetamodelDataAccess.getInstance().getMethodByShortName(mth, cls);
				if (method != null)
					return method;
				j = initFunction.indexOf("_", j + 1);
			}
		}
		else {
			return method;
		}
		return method;
	}

	/**
	 * Reloads the method and the meta class from the metamodel by id; a NonUniqueObjectException
	 * is passed to the handler with an empty action.
	 */
	@Override
	protected void prepareOperationInternal()
	{
		try {
			if (getMethod()!=null)
				setMethodId(getMethodId());
			if (getMetaClass()!=null)
				setMetaClass(MetamodelDataAccess.getInstance().getClassById(getMetaClass().getId()));
		} catch (RuntimeException e) {
			HibernateExceptionHandleService.handle(e,
				HibernateException.NonUniqueObjectException, () -> { });
		}
	}

	@Override
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	@Override
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * The BUF property gives the buffer size in kilobytes. Without it, the size is 16384 + 8192 ×
	 * level, so level 2 gives 32768.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setDebugLevel(String debugLevel)
	{
		if (debugLevel!=null) {
			String buf_size = getMethod().getMethod().getPropertyStr("BUF");
			Number dLevel = new Number(debugLevel);
			if (buf_size!=null && !buf_size.isEmpty())
				executor.set_debug(dLevel,
					executor.debug2buf,
					new Number(buf_size).multiply(1024));
			else
				executor.set_debug(dLevel,
					executor.debug2buf,
					new Number(16384 + 8192*dLevel.getIntValue()));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setCalledFromAnotherMethod(java.lang.Boolean calledFromAnotherMethod)
	{
		this.calledFromAnotherMethod.assign(calledFromAnotherMethod);
	}

	/**
	 * A non-null id switches to a foreign lock class; ids ending in "rowtype" store null, so
	 * set_locks derives the class from the object. Null resets the lock class to the current class
	 * id without changing self.
	 */
	@Override
	public void setLockObjectClassId(String lockObjectClassId)
	{
		if (lockObjectClassId != null) {
			self = false;
			if (lockObjectClassId.endsWith("rowtype"))
				this.lockObjectClassId = null;
			else
				this.lockObjectClassId = lockObjectClassId;
		} else {
			this.lockObjectClassId = getClassId();
		}
	}

	@Override
	public String getLockObjectClassId()
	{
		return lockObjectClassId;
	}

	@Override
	public void refreshInterfacePackage()
		throws Exception
	{
		refresh(false, true);
	}

	public void refresh(boolean validate, boolean initVariables)
		throws Exception
	{
		init(getMethod().getMethod(), getObjectId(), getClassId(), getLockObjectClassId(), validate,
			initVariables, getClassObj());
	}

	@Override
	public void setDoLock(boolean doLock)
	{
		this.doLock = doLock;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void insureClearLocks()
	{
		if (doLock)
			rtl.lock_clear(Boolean.not(calledFromAnotherMethod));
	}

	/**
	 * Runs the instance creation that setClassId scheduled for a $$$ class, then clears the
	 * request.
	 */
	public void checkInstance()
			throws Exception
	{
		if (doCreateNewInstance) {
			initTHIS();
			createNewInstance(true);
			doCreateNewInstance = false;
		}
	}

	public boolean isErrorOnInit()
	{
		return errorOnInit;
	}

	@Override
	public void setObjectId(String objectId)
	{
		super.setObjectId(objectId);
	}

	@Override
	public String getObjectId()
	{
		return super.getObjectId();
	}

	/**
	 * After init, a non-empty id switches THIS through changeObject. Otherwise the id is only
	 * stored, and an empty one also clears the id in the current reference. Null counts as empty.
	 */
	public void setThis(String object_id)
	    throws Exception
	{
		if (object_id == null)
			object_id = "";
		if (isInited() && !object_id.isEmpty())
			changeObject(object_id);
		else {
			setObjectId(object_id);
			if (object_id.isEmpty()) {
				Object classObj = getClassObj();
				if (classObj instanceof Ref)
					((Ref)classObj).setId(Null.toNumber());
				else if (classObj instanceof RefWithStringId)
					((RefWithStringId)classObj).setId(Null.toVarchar2());
			}
		}
	}

	/**
	 * Reads the grid fresh from its table; a missing row is first added with an Add change and the
	 * grid is re-read. The cell's string is then set and the whole grid written back, skipping
	 * dependent columns.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setGridCommandColumnValue(String qual, Integer row_num, String value)
			throws Exception
	{
		ControlGridRow gridRow;
		ControlValueChange change;

		MetaMethodControl control = getMethod().getValidControlGridColByQualifier(qual);
		if (control != null) {
			if (logger.isDebugEnabled())
				logger.debug("setGridColumnValue: " + control.getQualifier() + "[" + row_num +
					"]:='" + value + "'");
			ControlGridChange grid = getGridControlValue(control.getParentControl());
			gridRow = grid.getRow(row_num.longValue());
			if (gridRow == null) {
				ControlGridChange gridChange = grid;
				gridRow = new ControlGridRow();
				gridRow.setAction(ControlGridRow.ChangeAction.Add);
				gridRow.setIndex(row_num.longValue());
				gridChange.addRow(gridRow);
				setGridControlValue(gridChange, false);
				grid = getGridControlValue(control.getParentControl());
				gridRow = grid.getRow(row_num.longValue());
			}
			if (gridRow != null) {
				change = gridRow.getItemByControl(control);
				change.setValue(value);
				setGridControlValue(grid, false);
			} else {
				logger.debug("Ошибка установки значения контрола! Param set:[" +
						control.getQualifier() + "]:[" + value + "]");
			}
		}
	}

	/**
	 * New rows follow the snapshot grid's size, so with 3 rows and a count of 2, rows 4 and 5 are
	 * added. A null count adds one row.
	 */
	@Override
	public void setGridCommandRowAppend(String qual, Integer count)
		throws Exception
	{
		Long i;
		ControlGridRow gridRow;

		MetaMethodControl control = getMethod().getValidControlGridByQualifier(qual);
		if (control != null) {
			if (logger.isDebugEnabled())
				logger.debug("setGridCommandRowAppend: " + control.getQualifier() + " COUNT='" +
					count + "'");
			long cnt = (count == null ? 1 : count.longValue());
			ControlGridChange gridChange = new ControlGridChange(control);
			ControlGridChange grid = (ControlGridChange)controlValues.get(control);
			for (i = 1L; i <= cnt; i++) {
				gridRow = new ControlGridRow();
				gridRow.setAction(ControlGridRow.ChangeAction.Add);
				gridRow.setIndex(grid.getSize() + i);
				gridChange.addRow(gridRow);
			}
			setGridControlValue(gridChange, false);
		}
	}

	@Override
	@Deprecated
	public void setGridCommandColumnAppend(String qual, Integer count)
		throws Exception
	{
		setGridCommandRowAppend(qual, count);
	}

	/**
	 * Without start the first row is used, and without end only the start row. Start 2 and end 4
	 * delete rows 2, 3 and 4, because to becomes the row count 4 - 2 + 1 = 3.
	 */
	@Override
	public void setGridCommandRowDelete(String qual, Integer start, Integer end)
		throws Exception
	{
		Long i;
		Long from;
		Long to;
		ControlGridRow gridRow;

		MetaMethodControl control = getMethod().getValidControlGridByQualifier(qual);
		if (control != null) {
			if (logger.isDebugEnabled())
				logger.debug("setGridCommandRowDelete: " + control.getQualifier() +
					" START='" + start + "' END='" + end + "'");
			ControlGridChange gridChange = new ControlGridChange(control);
			from = (start == null ? 1L : start.longValue()); // the same as first row index
			to = (end == null ?
				(from == null ?
					gridChange.getLastIndex().longValue() - 1 : // last row index - 1
					from) :
				end.longValue()
				);
			to = to - from + 1;
			for (i = 0L; i < to; i++) {
				gridRow = new ControlGridRow();
				gridRow.setAction(ControlGridRow.ChangeAction.Delete);
				gridRow.setIndex(from + i);
				gridChange.addRow(gridRow);
			}
			setGridControlValue(gridChange, false);
		}
	}

	@Override
	@Deprecated
	public void setGridCommandColumnDelete(String qual, Integer start, Integer end)
		throws Exception
	{
		setGridCommandRowDelete(qual, start, end);
	}

	/**
	 * Start 3 and count 2 give from = 2, so rows with indices 3 and 4 are added; a null count adds
	 * one row.
	 */
	@Override
	public void setGridCommandRowInsert(String qual, Integer start, Integer count)
		throws Exception
	{
		Long i;
		Long from;
		Long to;
		ControlGridRow gridRow;

		MetaMethodControl control = getMethod().getValidControlGridByQualifier(qual);
		if (control != null) {
			if (logger.isDebugEnabled())
				logger.debug("setGridCommandRowInsert: " + control.getQualifier() +
					" START='" + start + "' COUNT='" + count + "'");
			ControlGridChange gridChange = new ControlGridChange(control);
			from = (start == null ?
				gridChange.getLastIndex().longValue() : // last row index
				start.longValue() - 1); // the same as before row index
			to = (count == null ? 1L : count.longValue()); // rows count for inserting
			for (i = 1L; i <= to; i++) {
				gridRow = new ControlGridRow();
				gridRow.setAction(ControlGridRow.ChangeAction.Add);
				gridRow.setIndex(from + i);
				gridChange.addRow(gridRow);
			}
			setGridControlValue(gridChange, false);
		}
	}

	@Override
	@Deprecated
	public void setGridCommandColumnInsert(String qual, Integer start, Integer count)
		throws Exception
	{
		setGridCommandRowInsert(qual, start, count);
	}

	@Override
	public void setGridCommandRowMove(String qual, Integer start, Integer new_pos)
		throws Exception
	{
		if (logger.isDebugEnabled())
			logger.debug("setGridCommandRowMove: " + qual + " START='" + start +
				"' NEW_POS='" + new_pos + "'");
	}

	@Override
	@Deprecated
	public void setGridCommandColumnMove(String qual, Integer start, Integer new_pos)
		throws Exception
	{
		setGridCommandRowMove(qual, start, new_pos);
	}

	/**
	 * When self is set this returns the owner class; otherwise it returns the lock class, or the
	 * owner class when the lock class is null.
	 */
	@Override
	public String getCurrentClassId()
	{
		if (self)
			return getMethod().getOwnerClass().getId();
		return lockObjectClassId==null?getMethod().getOwnerClass().getId():lockObjectClassId;
	}


	/**
	 * Collects the fields of the runtime class, unless it is a javassist proxy, and of each
	 * superclass below BusinessPackage; BusinessPackage's own fields are left out.
	 */
	private static Set<Field> getAllDeclaredFields(Object obj)
	{
		final Set<Field> res = new HashSet<>();
		Class<?> clz = obj.getClass();
		if (!ProxyFactory.isProxyClass(clz))
			Collections.addAll(res, clz.getDeclaredFields());
		while (clz.getSuperclass() != BusinessPackage.class) {
			clz = clz.getSuperclass();
			if (clz != null) {
				Collections.addAll(res, clz.getDeclaredFields());
			}
		}
		return res;
	}

	/**
	 * Matches the exact name and returns the first hit. Because the set has no defined order, a
	 * name declared in two classes of the hierarchy may give either field. No match throws
	 * NoSuchFieldException.
	 */
	private static Field findField(Set<Field> fields, String fieldName)
		throws NoSuchFieldException
	{
		List<Field> collect = fields.stream()
				.filter(field -> field.getName().equals(fieldName))
				.collect(Collectors.toList());
		if (collect.isEmpty())
			throw new NoSuchFieldException(fieldName);
		return collect.get(0);
	}

	@Override
	protected ISubMethod createSubMethod(String subMethodId) throws RuntimeException
	{
		return new SubMethodAdapter(subMethodId);
	}
}
