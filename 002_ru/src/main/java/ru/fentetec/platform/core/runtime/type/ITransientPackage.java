package ru.fentetec.platform.core.runtime.type;

/**
 * Интерфейс не сериализованых пакетов платформы
 *  
 */
public interface ITransientPackage {

}
