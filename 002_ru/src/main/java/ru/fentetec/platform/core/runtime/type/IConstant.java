package ru.fentetec.platform.core.runtime.type;

/**
 * Интерфейс констант платформы (переменных со значением по умолчанию,
 * не доступных на запись и чтение)
 * 
 */
public interface IConstant {

}
