/*
 * Looks up the reflective getter or setter Method of a bean property through Hibernate's basic
 * property access strategy. Where the property or accessor is missing it returns null instead of
 * throwing. Each call builds a fresh PropertyAccess through the shared private helper.
 */
package ru.fentetec.platform.hibernate.impl;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import org.hibernate.property.access.spi.BuiltInPropertyAccessStrategies;
import org.hibernate.property.access.spi.PropertyAccess;

import ru.fentetec.platform.hibernate.PropertyAccessorService;

public class PropertyAccessorServiceImpl implements PropertyAccessorService {

	@Override
	public Supplier<Method> getSetter(Class<?> cls, String propertyName) {
		PropertyAccess propertyAccess = getPropertyAccesor(cls, propertyName);
		if (propertyAccess == null) {
			return null;
		}
		try {
			// The method reference evaluates getSetter() now, so a null or failing setter is
			// caught here and gives null. getMethod itself runs only when the Supplier's get is
			// called.
			return propertyAccess.getSetter()::getMethod;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public Supplier<Method> getGetter(Class<?> cls, String propertyName) {
		PropertyAccess propertyAccess = getPropertyAccesor(cls, propertyName);
		if (propertyAccess == null) {
			return null;
		}
		try {
			return propertyAccess.getGetter()::getMethod;
		} catch (Exception e) {
			return null;
		}
	}

	private PropertyAccess getPropertyAccesor(Class<?> cls, String propertyName) {
		PropertyAccess propertyAccess = null;
		try {
			// Any failure, such as an unknown property name, leaves propertyAccess null, which
			// both public methods turn into a null Supplier.
			propertyAccess = BuiltInPropertyAccessStrategies.BASIC.getStrategy().buildPropertyAccess(cls,
					propertyName, true);
		} catch (Exception e) {
			// ignore propertyAccess existence
		}
		return propertyAccess;
	}

}
