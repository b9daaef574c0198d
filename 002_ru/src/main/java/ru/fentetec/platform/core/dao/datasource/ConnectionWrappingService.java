package ru.fentetec.platform.core.dao.datasource;

import java.sql.Connection;

/**
 * Сервис обертывания Connection в дополнительный "враппер"
 */
public interface ConnectionWrappingService {
	/**
	 * Определяет, можно ли этот тип Connection обернуть в собственный "враппер"
	 * @param cn  инстанс настоящего подключения к базе
	 * @return    {@code true} в случае если подключение можно враппить
	 */
	boolean canWrap(Connection cn);

	/**
	 * Обертывает переданное подключение в "враппер",
	 * на момент вызова гарантирована валидность аргумента относительно существующего метода canWrap
	 */
	Connection wrap(Connection cn);

}
