package ru.fentetec.platform.core.runtime.util;

/**
 * Загрузка классов по имени.
 */
public class ReflectionUtils {

	/**
	 * Loads the class through the thread context class loader (where the business application
	 * classes live), falling back to the loader of this class.
	 */
	public static Class<?> classForName(String name) throws ClassNotFoundException {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			try {
				// true runs the class's static initialisers on load, as Class.forName(name) does.
				return Class.forName(name, true, cl);
			} catch (ClassNotFoundException e) {
				// tried below with our own loader
			}
		}
		// Also reached when the thread has no context loader. A class missing from both loaders
		// throws ClassNotFoundException from here.
		return Class.forName(name, true, ReflectionUtils.class.getClassLoader());
	}
}
