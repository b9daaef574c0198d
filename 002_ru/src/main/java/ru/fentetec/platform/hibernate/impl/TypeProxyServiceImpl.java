/*
 * Converts between raw JDBC LOBs and Hibernate's serializable LOB proxies for Clob, NClob and Blob
 * only. Any other requested class throws.
 */
package ru.fentetec.platform.hibernate.impl;

import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.SerializableBlobProxy;
import org.hibernate.engine.jdbc.SerializableClobProxy;
import org.hibernate.engine.jdbc.SerializableNClobProxy;
import org.hibernate.service.UnknownUnwrapTypeException;

import ru.fentetec.platform.core.runtime.service.TypeProxyService;

public class TypeProxyServiceImpl implements TypeProxyService {

	/**
	 * The proxy must be a java.lang.reflect.Proxy whose handler is the matching serializable proxy
	 * class; otherwise getInvocationHandler or the cast throws.
	 */
	@Override
	public <T> T unwrap(T proxy, Class<T> clasz) {
		
		Object object;
		// Exact class equality is used, so NClob is matched only by its own branch, never by the
		// Clob branch.
		if (clasz.equals(Clob.class)) {
			object = SerializableClobProxy.class.cast(Proxy.getInvocationHandler(proxy)).getWrappedClob();
		}
		else if (clasz.equals(NClob.class)) {
			object = SerializableNClobProxy.class.cast(Proxy.getInvocationHandler(proxy)).getWrappedClob();
		}
		else if (clasz.equals(Blob.class)) {
			object = SerializableBlobProxy.class.cast(Proxy.getInvocationHandler(proxy)).getWrappedBlob();
		}
		else {
			throw new UnknownUnwrapTypeException(clasz);
		}
		

		return clasz.cast(object);
	}

	/**
	 * Unknown types throw HibernateException here, whereas unwrap throws
	 * UnknownUnwrapTypeException.
	 */
	@Override
	public <T> T wrap(T object, Class<T> clasz) {
		Object proxy;
		
		if (clasz.equals(Clob.class)) {
			proxy = SerializableClobProxy.generateProxy((Clob) object);
		}
		else if (clasz.equals(NClob.class)) {
			proxy = SerializableNClobProxy.generateProxy((NClob) object);
		}
		else if (clasz.equals(Blob.class)) {
			proxy = SerializableBlobProxy.generateProxy((Blob) object);
		}
		else {
			throw new HibernateException("Cannot wrap unknown type ["+clasz.getName()+"]");
		}

		return clasz.cast(proxy);
	}

}
