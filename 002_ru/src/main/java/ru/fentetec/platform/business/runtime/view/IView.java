package ru.fentetec.platform.business.runtime.view;

import ru.fentetec.platform.hibernate.SQLQuery;
import ru.fentetec.platform.hibernate.SQLTransformer;

public interface IView {
    /**
     * Функция Получения текста запроса
     * 
     * @return Строка запроса
     * */
    String getSql();

    /**
     * Заполнение запроса параметрами
     * */
    void setBindings( SQLQuery query );

    /**
     * @return Есть ли в запросе where clause
     */
    boolean isWhereClauseExists();

    /**
     * Получить секцию других условий (не содержащие алиас t.).
     * 
     * @return Секция других условий
     */
    String getOthersClause();

    /**
     * Получить секцию where.
     * 
     * @return Секция where
     */
    String getWhereClause();

    /**
     * Получить секцию настройки выборки строк.
     * 
     * @return Секция настройки выборки строк
     */
    String getNextClause();

    /**
     * @return Секция select запроса
     */
    String getSelectClause();

    /**
     * @return Класс dao для запроса
     */
    default String getClassDaoName() {
        return null;
    }

    /**
     * @return sql трансформаторы для вьюшки
     */
    default SQLTransformer[] getSqlTransformers() {
        return null;
    }

    /**
     * Преобразование строки по вычисляемым полям для конкретной вью реализуется в наследниках
     * 
     * @param currentRow - исходная строка
     * @return Преобразованую строку
     */
    default Object[] transformRow( Object[] currentRow ) {
        return currentRow;
    }

    /**
     * Список полей для оптимизированной выборки по вью, с заменой вычисляемых полей на поля с коллекциями. Актуально
     * только для некоторых вьюшек
     * 
     * @return Список полей без вычисляемых полей
     */
    default String getColumnsList() {
        return null;
    }

    /**
     * Возможна ли сортировка по запрашиваемым полям. При true используется стандартное поведение
     * 
     * @param orderBy - список полей по которым выполняется сортировка
     * @return Возможность использования order by
     */
    default boolean canUseOrderBy( String orderBy ) {
        return true;
    }

    /**
     * Вычисляемое ли это поле
     * 
     * @param columnName - имя колонки
     * @return Вычисляемое ли это поле
     */
    default boolean isCalculatedColumn( String columnName ) {
        return false;
    }

    /**
     * Имена полей для передаваемых в запрос параметров через запятую. Используется в тех случаях, когда параметром для
     * запроса является вычисляемое поле. Тогда параметрами должны выступать поля из основного запроса по которым
     * вычисляется параметр
     * 
     * @param columnName - имя вычисляемого поля
     * @return Имена полей через запятую
     */
    default String getParamAliases( String columnName ) {
        return columnName;
    }

    /**
     * Вычисляет значение для вычисляемого поля. Используется в тех случаях, когда значение нельзя получить запросом в
     * базу.
     * 
     * @param alias - имя вычисляемого поля
     * @param params - параметры для вычисления
     * @return Результат вычисления
     */
    default Object getValue( String alias, Object[] params ) {
        return null;
    }
}
