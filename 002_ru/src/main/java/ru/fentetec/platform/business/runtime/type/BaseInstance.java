/*
 * Base for persistent business objects whose id has type T, adding class id, state id, row key and
 * before-trigger support on top of BaseObject. The save$ variants fill in the state, class id and
 * id, run the init and preSave hooks, write attributes, insert through the DAO and then log the
 * initial state, turning runtime failures into converted exceptions. Before-trigger classes are
 * found once per class by scanning a package named after ownClassId and are kept through the
 * overridable getter/setter pair. The collections map holds per-index query results that
 * fillCollections loads through rtl.next_value; initCollections must run before putInCollections.
 */
package ru.fentetec.platform.business.runtime.type;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.annotation.BeforeTrigger;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.business.runtime.triggers.TriggerEvent;
import ru.fentetec.platform.business.runtime.triggers.TriggerRunner;
import ru.fentetec.platform.business.runtime.util.PackageTools;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.util.ExceptionHelper;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.exception.HibernateException;
import ru.fentetec.platform.hibernate.exception.HibernateExceptionHandleService;

/**
 * @see ru.fentetec.platform.core.runtime.type.Nullable
 */
public abstract class BaseInstance<T extends Nullable> extends BaseObject
		implements FunctionalAttributes, IBaseInstance<T> {
	private static final long serialVersionUID = 1L;

	public String classId;

	/**
	 * id класса, к которому принадлежит объект. Параметр может быть не установлен для базового класса.
	 */
	protected String ownClassId;

	public String stateId;

	/**
	 * id исходного состояния класса, к которому
	 * принадлежит объект. Параметр заполняется при наличии состояний в классе.
	 */
	protected String initialStateId;

	/**
	 * Database row key, exposed by get$Key as a Number; it stays null until setKey is called.
	 */
	protected Long key$; // row key

	// флаг того, что пользователь явно задал состояние:
	// если в Java-property записан не null, то невозможно
	// отличить явный null от того, что состояние еще не инициализировалось
	private boolean userSetState = false;

	/**
	 * Null until initCollections runs and again after clearCollections; putInCollections needs it
	 * non-null, while fillCollections skips a null map.
	 */
	private Map<Integer, CollectionValue> collections;

	public BaseInstance() {
	}

	@Override
	public Number get$Key() {
		// Reloads the object first if it is flagged for refresh, so the key read below is current.
		checkRefresh$();
		return new Number(key$);
	}

	@Override
	public abstract T getId();

	@Override
	public abstract void setId(T id);

	@Override
	public Varchar2 getClassId() {
		checkRefresh$();
		return new Varchar2(classId);
	}

	@Override
	public void setClassId(Varchar2 classId) {
		checkRefresh$();
		setClassId(classId.getValue());
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	@Override
	public Varchar2 getStateId() {
		// если не подгружен и не было явного присвоения, то null
		checkRefresh$();
		// The state shows only when the Varchar2 setter was called or the object has an
		// identifier; the String setter does not raise the flag, so a state set that way on an
		// object without an identifier reads as Null.
		return (userSetState || getIdentifier() != null) ? new Varchar2(this.stateId) : Null.toVarchar2();
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	@Override
	public void setStateId(Varchar2 stateId) {
		checkRefresh$();
		// A null argument stores a null state but still raises the flag, so later reads return a
		// Varchar2 holding null rather than Null.toVarchar2().
		setStateId(stateId == null ? null : stateId.getValue());
		userSetState = true;
	}

	public void setKey(Long key) {
		this.key$ = key;
	}

	/**
	 * Заглушка. Метод переопределяется в наследниках для действий перед сохранением.
	 */
	public void preSave() {
	}

	/**
	 * Full save path: the order state, class id, id, init, preSave, writeAttrs, DAO save, state
	 * log matters because init and preSave see the ids and state already set, and logInitState
	 * reads the stored identifier.
	 */
	protected void save$(T id, Boolean stat_, Varchar2 stateId, Boolean seq_) {
		Boolean boolStat_ = stat_;
		// An explicit, non-null state wins; otherwise initialStateId is set through the String
		// overload, which leaves userSetState unchanged.
		if (stateId != null && !stateId.isNull_booleanValue()) {
			setStateId(stateId);
		} else {
			setStateId(this.initialStateId);
		}
		// Null flags default to stat_ TRUE and seq_ FALSE before they reach init.
		if (boolStat_ == null) {
			boolStat_ = Boolean.TRUE;
		}
		if (seq_ == null) {
			seq_ = Boolean.FALSE;
		}
		// When the object's own class id is known, it replaces whatever classId holds.
		if (this.ownClassId != null) {
			this.setClassId(this.ownClassId);
		}
		// A null or null-valued id leaves the current id untouched, so init can generate one.
		if (id != null && !id.isNull_booleanValue()) {
			this.setId(id);
		}
		try {
			init(boolStat_, seq_);
			preSave();
			writeAttrs();
			// Insert instance into DB
			getDAO().save(this);
			logInitState();
		}
		catch (RuntimeException e) {
			// Runtime failures go to the Hibernate exception handler as a JDBC kind, with a
			// fallback that converts e through ExceptionHelper; the result is thrown.
			throw HibernateExceptionHandleService.handle(e, HibernateException.JDBCException,
					() -> {
						return ExceptionHelper.convert(e);
					});
		}
	}

	public void save(T id, Boolean stat_, Varchar2 stateId, Boolean seq_) {
		this.save$(id, stat_, stateId, seq_);
	}

	@Override
	public void save() {
		// Defaults: no id, stat_ TRUE, initial state, seq_ FALSE.
		this.save(null, Boolean.TRUE, null, Boolean.FALSE);
	}

	public void save(T id) {
		this.save(id, Boolean.TRUE, null, Boolean.FALSE);
	}

	public void save(T id, Boolean stat_) {
		this.save(id, stat_, null, Boolean.FALSE);
	}

	public void save(T id, Boolean stat_, Varchar2 stateId) {
		this.save(id, stat_, stateId, Boolean.FALSE);
	}

	/**
	 * Переопределяется при наличии разделов на этапе before для класса, к которому принадлежит объект.
	 *
	 * @return описание разделов для объекта
	 */
	protected Collection<Class<? extends BusinessPackage>> getBeforeTriggers() {
		// The empty list means no before-triggers; an override returning null makes
		// getBeforeTriggers_ scan the package instead.
		return Collections.emptyList();
	}

	/**
	 * Сеттер для коллекции разделов. Должен переопределяться вместе с getBeforeTriggers().
	 */
	protected void setBeforeTriggers(Collection<Class<? extends BusinessPackage>> triggers) {
	};

	/**
	 * Получение разделов для этапа before. Если getBeforeTriggers() возвращает null, разделы ищутся
	 * в пакете класса объекта и запоминаются через setBeforeTriggers().
	 */
	private Collection<Class<? extends BusinessPackage>> getBeforeTriggers_() {
		// Double-checked on the runtime class's monitor, so concurrent instances of one class run
		// the package scan at most once while the setter keeps its result.
		if (getBeforeTriggers() == null) {
			synchronized (getClass()) {
				if (getBeforeTriggers() == null) {
					// The scan uses ownClassId, so it must be set for classes that rely on the
					// scan.
					setBeforeTriggers(getBeforeTriggersInPackage(this.ownClassId));
				}
			}
		}
		return getBeforeTriggers();
	}

	/**
	 * Проверяет наличие разделов на этапе before
	 *
	 * @return true при наличии разделов
	 */
	public boolean hasBeforeTriggers() {
		Collection<Class<? extends BusinessPackage>> triggers = getBeforeTriggers_();
		return triggers != null && !triggers.isEmpty();
	}

	/**
	 * Выполняет разделы этапа before для указанного события.
	 */
	public void callBeforeTriggerMethod(TriggerEvent event, Object state[], Object[] oldState, String[] changedProps) {
		Collection<Class<? extends BusinessPackage>> triggers = getBeforeTriggers_();
		if (triggers == null || triggers.isEmpty()) {
			return;
		}
		// One runner shares the session, this object and the state arrays, and each trigger class
		// is invoked in the collection's order.
		TriggerRunner triggerRunner = new TriggerRunner(getDAO().getCurrentSession(), this, ownClassId, state,
				oldState, changedProps);
		for (Class<? extends BusinessPackage> trigger : triggers) {
			triggerRunner.invoke(trigger, event);
		}
	}

	private static Collection<Class<? extends BusinessPackage>> getBeforeTriggersInPackage(String classId) {
		// For business package "a.b" and class id "CLIENT" the scanned package is "a.b.client";
		// only classes annotated with BeforeTrigger are kept.
		String packageName = GlobalSettings.get().getBusinessPackage() + "." + classId.toLowerCase();
		Map<String, Class<BusinessPackage>> classes = PackageTools.getClassesInPackage(packageName,
				BusinessPackage.class, false);
		return classes.values().stream()
				.filter(cls -> cls.getAnnotation(BeforeTrigger.class) != null)
				.collect(Collectors.toList());
	}

	/**
	 * Simplified save: it always resets to the initial state, never sets an id, runs init and
	 * writeAttrs only when withInit is true, and still runs preSave.
	 */
	protected void save$(boolean withInit) {
		this.setStateId(this.initialStateId);
		if (this.ownClassId != null) {
			this.setClassId(this.ownClassId);
		}
		try {
			if (withInit) {
				this.init(Boolean.TRUE, Boolean.FALSE);
				this.writeAttrs();
			}
			this.preSave();
			// Insert instance into DB
			getDAO().save(this);
			logInitState();
		}
		catch (RuntimeException e) {
			throw HibernateExceptionHandleService.handle(e, HibernateException.JDBCException,
					() -> {
						return ExceptionHelper.convert(e);
					});
		}
	}

	protected List<String> get$TableNames() {
		// Subclasses that need table names must override this; the base version fails with
		// AssertionError.
		throw new AssertionError("The method must be overridden.");
	}

	/**
	 * A second query for the same index replaces the earlier entry.
	 */
	protected void putInCollections(String query, Integer index) {
		CollectionValue col = new CollectionValue();
		col.index = index;
		col.query = query;
		collections.put(index, col);
	}

	protected Long collectionValue(Integer index) {
		// Returns null if fillCollections has not run or its query yielded null; an index that was
		// never added fails with NullPointerException.
		return collections.get(index).value;
	}

	protected void clearCollections() {
		collections = null;
	}

	protected void initCollections() {
		collections = new HashMap<Integer, CollectionValue>();
	}

	/**
	 * Each query is run through rtl.next_value; a null result keeps the previous value.
	 */
	protected void fillCollections() {
		if (collections == null || collections.size() == 0) {
			return;
		}
		for (CollectionValue col : collections.values()) {
			Number num = rtl.next_value(col.query, getDAO());
			if (!num.isNull_booleanValue()) {
				col.value = num.getLongValue();
			}
		}
	};

	private void logInitState() {
		// The state is logged only when the class has an initial state, its own state and state
		// logging, and the valmgr log trigger flag is disabled; the database trigger flag for the
		// class is switched off before rtl.log_state records identifier, state and class id.
		MetaClass cls = MetamodelDataAccess.getInstance().getClassById(this.classId);
		if (cls.getInitialState() != null && cls.hasSelfState() && cls.hasStateLogging() && valmgr
				.hasLogTriggerFlagDisabled()) {
			Packages.valmgr().setDatabaseTriggerFlag(classId, false);
			Packages.rtl().log_state(new Varchar2(this.getIdentifier()), new Varchar2(this.stateId),
					new Varchar2(this.classId));
		}
	}

}
