/*
 * Builds runtime package instances. create looks up the class's MetaMethod and instantiates the
 * class; for BusinessPackage instances it then passes the object through a ProxyHandler via
 * chainProxy, which may replace it with a javassist proxy. ChainHandler is the base for such
 * handlers. A subclass says whether it applies and may produce a replacement package, and it
 * receives the proxy's intercepted calls as its MethodHandler. For BusinessPackage instances,
 * create writes the negation of the handler's isExtensionUnionAccepted into the caller's init
 * flag.
 */
package ru.fentetec.platform.business.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import ru.fentetec.platform.business.runtime.annotation.CompilerInfo;
import ru.fentetec.platform.business.runtime.method.BusinessPackage;
import ru.fentetec.platform.business.runtime.proxies.ProxyHandler;
import ru.fentetec.platform.core.container.IPackageFactory;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class PackageFactory implements IPackageFactory {
	private static final ILogger	LOG	= Logger.getLogger(PackageFactory.class);

	public static abstract class ChainHandler<T extends Package> implements MethodHandler {
		private MetaMethod method;
		private Class<T> packageClass;
		private Class<T> baseUnionExtentionClass;
		@Deprecated
		private T base;

		public ChainHandler(MetaMethod method, Class<T> packageClass) {
			this.method = method;
			this.packageClass = packageClass;
		}
				
		@Deprecated
		public ChainHandler(MetaMethod method, Class<T> packageClass, T base) {
			this.method = method;
			this.packageClass = packageClass;
			this.base = base;
		}

		public Class<T> getPackageClass() {
			return packageClass;
		}

		/**
		 * Null until createProxy2UnionExtention has run.
		 */
		public Class<T> getBaseUnionExtentionClass() {
			return baseUnionExtentionClass;
		}
		
		@Deprecated
		public T getBase() {
			return base;
		}

		public MetaMethod getMethod() {
			return method;
		}

		public abstract boolean accepted();

		/**
		 * Если вся методика проксирования до этого не сработала, то указанная здесь реализация применяется
		 * для создания проксированного пакета.
		 */
		public T createPackage() {
			return null;
		}

		/**
		 * Создает прокси для указанного класса пакета, запоминая прежний класс пакета
		 * как базовый класс объединения расширения.
		 */
		@SuppressWarnings("unchecked")
		protected T createProxy2UnionExtention(Class<T> packageClass) {
			ProxyFactory factory = new ProxyFactory();
			// Order matters: the current packageClass is saved before being replaced, so the
			// handler keeps the previous class while reporting the new one. A second call would
			// overwrite it with the intermediate class.
			baseUnionExtentionClass = this.packageClass;

			this.packageClass = packageClass;
			factory.setSuperclass(packageClass);
			try {
				T pack = (T) factory.create(null, null, this);
				return pack;
			} catch (NoSuchMethodException | IllegalArgumentException
					| InstantiationException | IllegalAccessException
					| InvocationTargetException e) {
				// Reflective failures are rethrown unchecked, with a message naming the package
				// class.
				throw new CoreRuntimeException(new Error(
						"Ошибка создания прокси для пакета "
								+ packageClass.getName()));
			}
		}

		protected T createProxy() {
			ProxyFactory factory = new ProxyFactory();
			// Generates a subclass of packageClass, builds it with its no-argument constructor and
			// routes its method calls to this handler's invoke.
			factory.setSuperclass(packageClass);
			try {
				@SuppressWarnings("unchecked")
				T pack = (T) factory.create(null, null, this);
				return pack;
			} catch (NoSuchMethodException | IllegalArgumentException
					| InstantiationException | IllegalAccessException
					| InvocationTargetException e) {
				throw new CoreRuntimeException(new Error(
						"Ошибка создания прокси для пакета "
								+ packageClass.getName()));
			}
		}
	}

	/**
	 * Falls back to base when the handler does not apply or createPackage returns null, so the
	 * result is non-null whenever base is.
	 */
	private <T extends Package> T chainProxy(ChainHandler<T> mh, T base) {
		if (!mh.accepted())
			return base;
		else {
			T pck = mh.createPackage();
			return (pck == null) ? base : pck;
		}
	}


	public static class DumpProxyHandler<T extends Package> extends ChainHandler<T>{

		public DumpProxyHandler(MetaMethod method, Class<T> packageClass,
				T base, String packName) {
			super(method, packageClass, base);
		}

		@Override
		public Object invoke(Object self, Method overridden, Method forwarder,
				Object[] args) throws Throwable {
			try {
				// Only methods whose name ends in _execute in any letter case, or is exactly
				// markNoProxy, are logged along with each argument. Every call is then forwarded
				// to the superclass implementation.
				if (overridden.getName().toLowerCase().endsWith("_execute")
						|| (overridden.getName().equals("markNoProxy") )) {
					LOG.info("Intercepted call " + overridden.getName());
					for (Object o : args) {
						LOG.info("ARG " + o);
					}
				}
				return forwarder.invoke(self, args);
			} catch (InvocationTargetException invException) {
				// Unwraps the reflective wrapper so the caller sees the exception the package
				// method itself threw.
				throw invException.getTargetException();
			}
		}

		@Override
		public boolean accepted() {
			return true;
		}
	}

	public static <T extends Package> boolean checkCompat(
			Class<T> packageClass, int minVersion) {
		CompilerInfo ci = packageClass.getAnnotation(CompilerInfo.class);
		// A class without CompilerInfo counts as version 0, so it passes only when minVersion is 0
		// or below.
		int ver = 0;
		if (ci != null)
			ver = ci.version();
		return ver >= minVersion;
	}

	@Override
	@Deprecated
	public <T extends Package> T create(Class<T> packageClass) {
		// The init result is discarded.
		return create(packageClass, new AtomicBoolean(true));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Package> T create(Class<T> packageClass, AtomicBoolean init) { 
		// A class with no MetaMethod gets no instance, and null is returned.
		MetaMethod mm = MetaMethod.getMethodByJavaClass(packageClass);
		if (mm == null)
			return null;
		T base;
		try {
			// Requires an accessible no-argument constructor; failure becomes a
			// CoreRuntimeException.
			base = packageClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new CoreRuntimeException(new Error(
					"Ошибка создания пакета " + packageClass.getName()
							+ " для перевызова"));
		}
		if (base instanceof BusinessPackage) {
			ProxyHandler<T> proxyHandler = new ProxyHandler<T>(mm,
					packageClass);
			base = chainProxy(proxyHandler, base);
			// init is written only for BusinessPackage instances; otherwise it keeps the caller's
			// value.
			init.set(!proxyHandler.isExtensionUnionAccepted());
		}
		return base;
	}
}
