/*
 * Stores data sources by key and replaces every value passed to put with a wrapper. On
 * construction the wrapper opens one connection and asks each ConnectionWrappingService found by
 * ServiceLoader whether it can wrap it. It keeps the services that answer yes and closes the probe
 * connection. Every connection it later hands out is passed through the kept services in that
 * order.
 */
package ru.fentetec.platform.core.dao.datasource.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import ru.fentetec.platform.core.dao.datasource.ConnectionWrappingService;
import ru.fentetec.platform.core.dao.sql.AbstractDataSourceWrapper;

//Карта источников данных, оборачивающая каждый добавляемый источник
public class DataSourceMap extends HashMap<String, DataSource> {
	private static final long serialVersionUID = -6234023346005675621L;

	//Обертка источника данных: к каждому выдаваемому соединению применяются
	//подходящие сервисы ConnectionWrappingService
	private static class DataSourceWrapper extends AbstractDataSourceWrapper<DataSource> {
		private Collection<ConnectionWrappingService> services = new ArrayList<>();

		/**
		 * Probing needs a live connection, so putting a source whose getConnection fails throws a
		 * RuntimeException wrapping the cause, and nothing is stored.
		 */
		public DataSourceWrapper(DataSource inner) {
			super(inner, DataSource.class);
			Connection cn = null;
			try {
				try {
					cn = inner.getConnection();
					//Отбор сервисов, умеющих оборачивать соединения этого источника
					for (ConnectionWrappingService svc : ServiceLoader.load(ConnectionWrappingService.class)) {
						if (svc.canWrap(cn)) {
							services.add(svc);
						}
					}
				} finally {
					if (cn != null) {
						cn.close();
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Connection getConnection() throws SQLException {
			return wrapConnection(super.getConnection());
		}

		@Override
		public Connection getConnection(String username, String password) throws SQLException {
			return wrapConnection(super.getConnection(username, password));
		}

		private Connection wrapConnection(Connection cn) {
			for (ConnectionWrappingService svc : services) {
				// Each service wraps the result of the previous one, so the first selected service
				// ends up innermost and the last outermost.
				cn = svc.wrap(cn);
			}
			return cn;
		}
	}

	@Override
	public DataSource put(String key, DataSource value) {
		return super.put(key, new DataSourceWrapper(value));
	}
}
