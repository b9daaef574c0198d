package ru.fentetec.platform.jaas;

import java.util.List;

/**
 * Расширение JAAS конфигурации.
 * 
 * 
 */
public interface IJAASConfiguration {
	/**
	 * Создает список имен JAAS конфигурации для AutoLogon.
	 * 
	 * @param jaasConfigNameList Список имен JAAS конфигурации.
	 * @return Список имен JAAS конфигурации.
	 */
	public List<String> createAutoLogonJAASConfigNameList(List<String> jaasConfigNameList);
}
