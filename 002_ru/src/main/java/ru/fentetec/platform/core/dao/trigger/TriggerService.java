package ru.fentetec.platform.core.dao.trigger;

import java.util.Map;
import java.util.function.Predicate;

import ru.fentetec.platform.hibernate.Session;

/**
 * Gives field information for an object, built from old and new value arrays and property names.
 */
public interface TriggerService {

    /**
     * Возвращает информацию о полях объекта.
     *
     * @param session  Сессия.
     * @param object Объект, у которого проверяются поля.
     * @param classFilter Фильтр классов.
     * @param oldValues Старые значения полей.
     * @param newValues Новые значения полей.
     * @param propNames Наименования полей.
     * @throws IllegalAccessException Не удалось обратиться к полю класса.
     * @return Информация о полях объекта по их именам.
     */
    Map<String, FieldInfo> getOjectFieldsInfo(Session session, Object object,
                                   Predicate<Class<?>> classFilter, Object[] oldValues, Object[] newValues, String[] propNames) throws IllegalAccessException;

}
