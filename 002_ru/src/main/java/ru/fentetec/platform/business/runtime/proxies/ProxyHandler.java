/*
 * Intercepts calls on a generated business package and reroutes them to one of three targets: an
 * extension class loaded by name, an overlapping child package chosen by the class id of the
 * call's object, or an external Service found through ServiceUtils. accepted() must run first,
 * since it sets the strategy flags and fills extClass, extensionMethod and overlappedMetaMethods,
 * which createPackage() and invoke() then read. invoke() tries extension, then overlap, then
 * external, and each path falls back to the plain forwarder or parent method. The markNoProxy and
 * markExecValidExt marker calls set handler state that the next _EXECUTE or _VALIDATE call
 * consumes.
 */
package ru.fentetec.platform.business.runtime.proxies;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.business.api.BusinessApplicationFactory;
import ru.fentetec.platform.business.runtime.Context;
import ru.fentetec.platform.business.runtime.PackageFactory;
import ru.fentetec.platform.business.runtime.annotation.Redirect;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodUtils;
import ru.fentetec.platform.business.runtime.method.OverlappedMethods;
import ru.fentetec.platform.business.runtime.type.BaseObject;
import ru.fentetec.platform.business.runtime.type.BaseRef;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.SessionContext;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MethodType;
import ru.fentetec.platform.core.container.osgi.ServicesFactory;
import ru.fentetec.platform.core.runtime.type.Array;
import ru.fentetec.platform.core.runtime.type.IConstant;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class ProxyHandler<T extends ru.fentetec.platform.core.runtime.type.Package> extends PackageFactory.ChainHandler<T> {
	private static final ILogger LOG = Logger.getLogger(ProxyHandler.class);

	/**
	 * Looked up once, when the class loads; when it is null, acceptedExternal() is false and
	 * invokeExternal() returns null without calling anything.
	 */
	private static final Service SERVICE = ServiceUtils.lookup(Service.class, null, false);

	private Class<T> extClass;
	private T p_ext;
	private MetaMethod extensionMethod;
	/**
	 * Set by a markNoProxy call; any later intercepted call of the package class resets it, so it
	 * affects one call only.
	 */
	private boolean bypassProxy = false;
	/**
	 * Set by markExecValidExt and cleared only when a _VALIDATE call is actually redirected to the
	 * extension package.
	 */
	private boolean execValidationExt = false;

	private boolean extensionAccepted = false;
	private boolean extensionUnionAccepted = false;
	private boolean overlapAccepted = false;
	private boolean externalAccepted = false;

	/**
	 * Maps "lowercased class id.java short name" to the child package class that overlaps this
	 * method; null when no overlap was found.
	 */
	private HashMap<String, Class<?>> overlappedMetaMethods;

	public ProxyHandler(MetaMethod method, Class<T> packageClass) {
		super(method, packageClass);
	}

	public boolean isExtensionUnionAccepted() {
		return extensionUnionAccepted;
	}

	/**
	 * Builds the extension class name from the owner class id and the extension's short name: for
	 * id "ACC" and short name "calc" the name is "ru.fentetec.platform.business.app.acc.CALC"
	 * before escaping. It returns true only if one of the two loaders yields the class.
	 */
	private boolean acceptedExtension() {
		if (GlobalSettings.get().isPlpJavaGenExt()) {
			extensionMethod = getMethod().getExtensionMethod();
			if (extensionMethod != null) {
				String cid = getMethod().getOwnerClass().getId();
				String childAbsName = "ru.fentetec.platform.business.app." + cid.toLowerCase() + "."
						+ extensionMethod.getShortName().toUpperCase();
				childAbsName = MethodUtils.escapeMethodShortName(childAbsName);
				try {
					// Пытаемся считать класс текущим лоадером,
					// если не получается то через BusinessApplication factory
					extClass = (Class<T>) Class.forName(childAbsName);
				} catch (Throwable e) {
					try {
						BusinessApplicationFactory baf = ServicesFactory.getBusinessApplicationFactory();
						extClass = (Class<T>) baf.getJavaClass(childAbsName);
					} catch (Exception ex) {
						LOG.debug("Не загружается расширение " + cid + "." + extensionMethod.getShortName(), e);
						return false;
					}
				}
				return true;
			}

		}
		return false;
	}

	/**
	 * Besides returning the flag, this fills overlappedMetaMethods, which canInvokeOverridden()
	 * and invokeOverlap() later read without a null check.
	 */
	private boolean acceptedOverlap() {
		OverlappedMethods ovr = new OverlappedMethods();
		overlappedMetaMethods = ovr.getOverlappedMetaMethods(getPackageClass(), getMethod());
		if (overlappedMetaMethods != null) {
			LOG.debug("Обнаружено перекрытие метода " + getPackageClass().getName());
			return true;
		}
		return false;
	}

	private boolean acceptedExternal() {
		return SERVICE == null ? false : SERVICE.needExternalInvocation(getMethod());
	}

	/**
	 * All three probes run every time, so each flag reflects this call. The union flag needs no
	 * external handling, a source method and the STANDALONE_EXTENSION property together.
	 */
	@Override
	public boolean accepted() {

		extensionAccepted = acceptedExtension();
		overlapAccepted = acceptedOverlap();
		externalAccepted = acceptedExternal();
		MetaMethod mm = getMethod();

		// Once set to true, extensionUnionAccepted is not reset by a later call of accepted().
		if (!externalAccepted && mm.getSourceMethod() != null && mm.hasProperty("STANDALONE_EXTENSION")) {
			extensionUnionAccepted = true;
		}

		return extensionAccepted || overlapAccepted || externalAccepted || extensionUnionAccepted;
	}

	/**
	 * Returns a plain proxy when no extension applies. In the union case it returns the session
	 * package of the package class's superclass and skips setProxyType. When the extension has no
	 * package name, the proxy is built over extClass itself and p_ext is that same object.
	 * Otherwise p_ext is a separate session package of extClass.
	 */
	@Override
	public T createPackage() {
		T result;
		if (!extensionAccepted && !extensionUnionAccepted) {
			result = createProxy();
		} else {
			if (extensionUnionAccepted) {
				return (T) SessionContext.get().getPackage(getPackageClass().getSuperclass().asSubclass(ru.fentetec.platform.core.runtime.type.Package.class));
			}
			if (extensionMethod.getPackageName() == null) {
				result = createProxy2UnionExtention(extClass);
				p_ext = result;
			} else {
				result = createProxy();
				p_ext = SessionContext.get().getPackage(extClass);
			}
		}
		((BusinessPackage) result).setProxyType(getClass().getSimpleName());
		return result;
	}

	/**
	 * Fills args2, a clone of args, in place and records each argument's runtime class in
	 * argClasses so that a MethodType can be built. An IConstant reports its superclass, and a
	 * null argument reports the parent's declared type.
	 */
	private void setArgs(String thisClassName, Class<?>[] childParamTypes, Class<?>[] parentParamTypes, Object[] args,
			Object[] args2, Class<?>[] argClasses) throws InstantiationException, IllegalAccessException {
		for (int i = 0; i < args2.length; i++) {
			Object arg = args2[i];
			// A reference argument is rebuilt as an instance of the target parameter type when the
			// declared types differ or the runtime class is not the declared one; its value is
			// taken from args[i].
			if (arg != null && arg instanceof BaseRef
					&& (childParamTypes[i] != parentParamTypes[i] || arg.getClass() != parentParamTypes[i])) {
				Object obj = childParamTypes[i].newInstance();
				MethodAdapter.setParamObjValue(obj, MethodAdapter.getValueFromObject(args[i]));
				args2[i] = obj;
			}
			// Slot 1 carries the resolved class name to the target, except for destructors.
			if (i == 1 && getMethod().getMethodType().compareTo(MethodType.DESTRUCTOR) != 0)
				args2[i] = new Varchar2(thisClassName);
			if (argClasses != null) {
				if (args2[i] != null) {
					Object argObject = args2[i];
					if (argObject instanceof IConstant)
						argClasses[i] = argObject.getClass().getSuperclass();
					else
						argClasses[i] = argObject.getClass();
				} else
					argClasses[i] = parentParamTypes[i];
			}
		}
	}

	/**
	 * The extension path wins even if overlap or external were also accepted, because it calls
	 * those paths itself.
	 */
	@Override
	public Object invoke(Object self, Method overridden, Method forwarder, Object[] args) throws Throwable {
		if (extensionAccepted)
			return invokeExtension(self, overridden, forwarder, args);
		if (overlapAccepted)
			return invokeOverlap(self, overridden, forwarder, args);
		return invokeExternal(self, overridden, forwarder, args);
	}

	/**
	 * Calls whose method is declared neither on the package class nor on the base union extension
	 * class go straight to forwarder.invoke at the end.
	 */
	public Object invokeExtension(Object self, Method overridden, Method forwarder, Object[] args) throws Throwable {
		try {
			if (overridden.getName().equals("markNoProxy")) {
				bypassProxy = true;
				return null;
			} else if (overridden.getName().equals("markExecValidExt")) {
				execValidationExt = true;
				return null;
			} else {
				if (overridden.getDeclaringClass() == getPackageClass()
						|| overridden.getDeclaringClass() == getBaseUnionExtentionClass()) {
					// After markNoProxy, the next _EXECUTE or _VALIDATE skips the @Redirect
					// redirection. It tries overlap, then external, then the superclass body of
					// the extension class.
					if (bypassProxy && (overridden.getName().endsWith("_EXECUTE")
							|| overridden.getName().endsWith("_VALIDATE"))) {
						bypassProxy = false;
						if (overlapAccepted && canInvokeOverridden(overridden, args))
							return invokeOverlap(self, overridden, forwarder, args);
						if (externalAccepted)
							return invokeExternal(self, overridden, forwarder, args);
						if (extensionMethod.getPackageName() == null) {
							String procName = overridden.getName();
							// The class name comes from argument 1 if it holds a non-empty value,
							// otherwise from the class id of a BaseObject in argument 0.
							String thisClassName = args[1] == null ? null
									: (String) MethodAdapter.getValueFromObject(args[1]);
							if ((thisClassName == null || thisClassName.isEmpty()) && args[0] != null
									&& args[0] instanceof BaseObject) {
								BaseObject this_obj = (BaseObject) args[0];
								if (!this_obj.isNull_booleanValue() || !this_obj.getClassId().isNull_booleanValue())
									thisClassName = this_obj.getClassId().getValue();
							}
							Class<?> baseClazz;
							// Without a class name, the superclass call happens only when argument
							// 0 is an Array; otherwise control falls through to the forwarder.
							if (thisClassName != null || args[0] instanceof Array) {
								baseClazz = extClass.getSuperclass();
								// The JDK's internal full-privilege lookup allows findSpecial with
								// extClass as caller, which runs the superclass body
								// non-virtually, so the extension override is not entered again.
								// This needs the runtime to permit reflection into
								// java.lang.invoke.
								Field IMPL_LOOKUP = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
								IMPL_LOOKUP.setAccessible(true);
								MethodHandles.Lookup lkp = (MethodHandles.Lookup) IMPL_LOOKUP.get(null);
								Method superClassmthd = null;
								// The first declared method with a case-insensitive name match and
								// the same number of parameters wins; if none matches, the
								// forwarder handles the call.
								for (Method m : baseClazz.getDeclaredMethods()) {
									if (m.getName().equalsIgnoreCase(procName)
											&& m.getParameterTypes().length == args.length) {
										superClassmthd = m;
										break;
									}
								}
								if (superClassmthd != null) {
									Object[] args2 = args.clone();
									Class<?>[] argClasses = new Class[args.length];
									setArgs(thisClassName, superClassmthd.getParameterTypes(),
											overridden.getParameterTypes(), args, args2, argClasses);
									java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType
											.methodType(superClassmthd.getReturnType(), argClasses);
									MethodHandle baseMethidHandle = lkp.findSpecial(baseClazz, procName, methodType,
											extClass);
									return baseMethidHandle.bindTo(self).invokeWithArguments(args2);
								}
							}
						}
					} else {
						// Any other intercepted call also consumes the markNoProxy flag.
						bypassProxy = false;
						String prc = overridden.getName();
						// Процедура инициализации обрабатывается в пакетном режиме
						if (!prc.equalsIgnoreCase("INITIALIZE") && !prc.equalsIgnoreCase("DEINITIALIZE")
								&& (getMethod().getMethodType() != MethodType.ATTRIBUTE)) {
							// Only methods with @Redirect are rerouted, and the annotation's proc
							// name replaces the Java name from here on.
							Redirect orig = overridden.getAnnotation(Redirect.class);
							if (orig != null) {
								prc = orig.proc();
								if (extensionMethod.getPackageName() != null
										|| (overridden.getDeclaringClass() == getBaseUnionExtentionClass())) {
									LOG.debug("Вызов поцедуры/функции " + prc);
									String baseMethodShortName = MethodUtils
									    .escapeMethodShortName(getMethod()
									    .getShortName().toUpperCase());
									// Only the base method's own pair is redirected: for short
									// name "CALC", only "CALC_EXECUTE" and "CALC_VALIDATE".
									if (prc.equals(baseMethodShortName + "_EXECUTE")
											|| prc.equals(baseMethodShortName + "_VALIDATE")) {
										Class<?>[] ptypes = overridden.getParameterTypes();
										Method mredir = null;
										String methodShortName = MethodUtils.escapeMethodShortName(extensionMethod
											.getShortName().toUpperCase());
										// _EXECUTE always goes to the extension. _VALIDATE goes
										// there only for a union extension or after
										// markExecValidExt, and that flag is consumed here.
										if (prc.endsWith("_EXECUTE")) {
											mredir = p_ext.getClass().getDeclaredMethod(methodShortName + "_EXECUTE",
													ptypes);
										} else if (extensionMethod.getPackageName() == null || execValidationExt) {
											execValidationExt = false;
											mredir = p_ext.getClass().getDeclaredMethod(methodShortName + "_VALIDATE",
													ptypes);
										}
										if (mredir != null) {
											// A union extension's proxy is itself an extClass
											// instance, so the method runs on self; a packaged
											// extension runs on the separate p_ext.
											if (extensionMethod.getPackageName() == null)
												return mredir.invoke(self, args);
											return mredir.invoke(p_ext, args);
										}
									}
								}
								// When no redirect was taken, overlap and then external handling
								// get the call before the forwarder.
								if (overlapAccepted)
									return invokeOverlap(self, overridden, forwarder, args);
								if (externalAccepted)
									return invokeExternal(self, overridden, forwarder, args);
							}
						}
					}
				}
			}
			// Вызов методов, не помеченных аннотацией @Redirect, в пакетном режиме
			return forwarder.invoke(self, args);
		} catch (InvocationTargetException invException) { // Исключение возникло при представлении отраженного метода
			// The reflected method's own exception is rethrown, so callers see it instead of the
			// reflection wrapper.
			Throwable cause = invException.getTargetException();
			throw cause;
		}
	}

	/**
	 * Repeats invokeOverlap's selection checks without invoking anything. It returns true only
	 * when a child package is registered for the call's class id.
	 */
	private boolean canInvokeOverridden(Method overridden, Object[] args) {
		String procName = overridden.getName();
		String methodShortName = getMethod().getJavaShortName();
		if (overridden.getDeclaringClass() != getPackageClass())
			return false;
		if (!((procName.equalsIgnoreCase(methodShortName + "_EXECUTE")
				|| procName.equalsIgnoreCase(methodShortName + "_VALIDATE"))))
			return false;
		// Methods that have a source method id never use overlap.
		if (getMethod().getSourceMethodId() != null)
			return false;
		String thisClassName = args[1] == null ? null : (String) MethodAdapter.getValueFromObject(args[1]);
		if (thisClassName == null || thisClassName.isEmpty()) {
			if (args[0] == null || !(args[0] instanceof BaseObject))
				return false;
			BaseObject this_obj = (BaseObject) args[0];
			if (!this_obj.isNull_booleanValue() || !this_obj.getClassId().isNull_booleanValue())
				thisClassName = this_obj.getClassId().getValue();
		}
		if (thisClassName == null)
			return false;
		// For class id "ACC_CHILD" and short name "CALC" the key is "acc_child.CALC".
		Class<?> childPackageClass = overlappedMetaMethods.get(thisClassName.toLowerCase() + "." + methodShortName);
		if (childPackageClass == null)
			return false;
		return true;
	}

	/**
	 * For methods declared on the package class, external handling takes precedence; everything
	 * else, and any case without a matching child, runs parentMethod on self.
	 */
	public Object invokeOverlap(Object self, Method overridden, Method parentMethod, Object[] args) throws Throwable {
		try {
			String procName = overridden.getName();
			String methodShortName = getMethod().getJavaShortName();
			if (overridden.getDeclaringClass() == getPackageClass()) {
				if (externalAccepted)
					return invokeExternal(self, overridden, parentMethod, args);
				if ((procName.equalsIgnoreCase(methodShortName + "_EXECUTE")
						|| procName.equalsIgnoreCase(methodShortName + "_VALIDATE"))
						&& getMethod().getSourceMethodId() == null) {
					String thisClassName = args[1] == null ? null
							: (String) MethodAdapter.getValueFromObject(args[1]);
					if (thisClassName == null || thisClassName.isEmpty()) {
						// Without a class name in argument 1 and no BaseObject in argument 0 there
						// is nothing to choose a child by, so the parent runs.
						if (args[0] == null || !(args[0] instanceof BaseObject))
							return parentMethod.invoke(self, args);
						BaseObject this_obj = (BaseObject) args[0];
						if (!this_obj.isNull_booleanValue() || !this_obj.getClassId().isNull_booleanValue())
							thisClassName = this_obj.getClassId().getValue();
					}
					if (thisClassName != null) {
						Class<?> childPackageClass = overlappedMetaMethods
								.get(thisClassName.toLowerCase() + "." + methodShortName);
						if (childPackageClass != null) {
							T childPackage = null;
							// For _VALIDATE the child package is marked so that its own handler
							// redirects that validation to its extension.
							childPackage = (T) Context.getPackage(childPackageClass.asSubclass(ru.fentetec.platform.core.runtime.type.Package.class));
							if ((methodShortName + "_VALIDATE").equalsIgnoreCase(procName)
									&& childPackage instanceof BusinessPackage)
								((BusinessPackage) childPackage).markExecValidExt();
							// If the child class declares no method with this name and arity,
							// parentMethod is invoked on the child package instead.
							Method childMethod = parentMethod;
							for (Method m : childPackageClass.getDeclaredMethods()) {
								if (m.getName().equalsIgnoreCase(procName)
										&& m.getParameterTypes().length == args.length) {
									childMethod = m;
									break;
								}
							}
							Class<?>[] childParamTypes = childMethod.getParameterTypes();
							Class<?>[] parentParamTypes = parentMethod.getParameterTypes();
							Object[] args2 = args.clone();
							for (int i = 0; i < args2.length; i++) {
								Object arg = args2[i];
								// Unlike setArgs, a reference is rebuilt here only when the
								// declared parameter types differ, using the child's type and the
								// original value.
								if (arg != null && arg instanceof BaseRef && childParamTypes[i] != parentParamTypes[i]) {
									Object obj = childParamTypes[i].newInstance();
									MethodAdapter.setParamObjValue(obj, MethodAdapter.getValueFromObject(args[i]));
									args2[i] = obj;
								}
								if (i == 1 && getMethod().getMethodType().compareTo(MethodType.DESTRUCTOR) != 0)
									args2[i] = new Varchar2(thisClassName);
							}
							// Argument 1 now holds the resolved class name, so the child sees
							// which class the call was routed for.
							return childMethod.invoke(childPackage, args2);
						}
					}
				}
			}
			return parentMethod.invoke(self, args);
		} catch (InvocationTargetException invException) { // Исключение возникло при представлении отраженного метода
			Throwable cause = invException.getTargetException();
			throw cause;
		}
	}

	/**
	 * Returns null without calling the forwarder when no service exists, and also for INITIALIZE
	 * and DEINITIALIZE. It intercepts methods of the package class, or of a class whose simple
	 * name equals the source method's java short name.
	 */
	public Object invokeExternal(Object self, Method overridden, Method forwarder, Object[] args) throws Throwable {
		if (SERVICE == null)
			return null;
		try {
			MetaMethod method = getMethod();
			if (overridden.getDeclaringClass() == getPackageClass() ||
					(method.getSourceMethod() != null &&
					 method.getSourceMethod().getJavaShortName().equals(overridden.getDeclaringClass().getSimpleName()))) {
				String prc = overridden.getName();
				// Процедура инициализации обрабатывается в пакетном режиме
				if (prc.equalsIgnoreCase("INITIALIZE") || prc.equalsIgnoreCase("DEINITIALIZE"))
					return null;
				// Attribute methods are only logged and then run through the forwarder.
				if (method.getMethodType() == MethodType.ATTRIBUTE) {
					LOG.warn("Функциональный реквизит " + method.getShortName() + " - не перевызываем");
				} else {
					Redirect orig = overridden.getAnnotation(Redirect.class);
					// The service receives the metamethod, the reflected method and the raw
					// arguments, and its result is returned unchanged.
					if (orig != null)
						return SERVICE.invokeExternal(method, overridden, args);
				}
			}
			return forwarder.invoke(self, args);
		} catch (InvocationTargetException invException) { // Исключение возникло при представлении отраженного метода
			Throwable cause = invException.getTargetException();
			throw cause;
		}
	}

	public static interface Service {
		boolean needExternalInvocation(MetaMethod method);

		Object invokeExternal(MetaMethod method, Method overridden, Object[] args) throws Throwable;
	}

	/**
	 * One static map shared by all handlers; the key joins dir and cid with an underscore, for
	 * example "in" and "ACC" give "in_ACC", and a later put replaces the value.
	 */
	public static Map<String, String> convMap = new HashMap<String, String>();

	public static String getConv(String dir, String cid) {
		return convMap.get(dir + "_" + cid);
	}

	public static void putConv(String dir, String cid, String def) {
		convMap.put(dir + "_" + cid, def);
	}

}
