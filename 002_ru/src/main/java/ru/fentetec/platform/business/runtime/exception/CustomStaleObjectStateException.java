package ru.fentetec.platform.business.runtime.exception;

/**
 * Исключение, возникающее, если попытка загрузить, найти или сохранить объект,
 * данные которого были удалены или изменены
 *
 */
public class CustomStaleObjectStateException extends RuntimeException {

    private static final long serialVersionUID = 1564591855188806929L;

    /**
     * Сообщение об ошибки
     */
    private static final String MES_ERROR =
            "Экземпляр был изменен или удален другой транзакцией";
    /**
     * Путь к классу
     */
    private final String classId;
    /**
     * Идентификатор экземпляра
     */
    private final Object identifier;

    /**
     * Создает исключение с указанием пути к классу
     * и идентификатора экземпляра
     *
     * @param classId    путь к классу
     * @param identifier Идентификатор экземпляра
     */
    public CustomStaleObjectStateException(String classId, Object identifier) {
        // Only the fixed text goes to the superclass; the class path and identifier are appended
        // later, in getMessage.
        super(MES_ERROR);
        this.classId = classId;
        this.identifier = identifier;
    }

    /**
     * Создает исключение
     * по имеющемуся исключению и с указанием пути к классу
     * и идентификатора экземпляра
     *
     * @param classId    путь к классу
     * @param identifier Идентификатор экземпляра
     */
    public CustomStaleObjectStateException(
            String classId, Object identifier, Throwable e) {
        // Same as the two-argument form, but keeps the cause for the stack trace.
        super(MES_ERROR, e);
        this.classId = classId;
        this.identifier = identifier;
    }

    /**
     * Возвращает путь к классу
     */
    public String getClassId() {
        return this.classId;
    }

    /**
     * Возвращает идентификатор экземпляра
     */
    public Object getIdentifier() {
        return this.identifier;
    }

    /**
     * Создает сообшение об ошибке
     */
    @Override
    public String getMessage() {
        // Built on every call rather than stored. For class "ACC" and id 42 the result is
        // "Экземпляр был изменен или удален другой транзакцией: [ACC].[42]". A null class path or
        // id shows as "null" inside the brackets.
        return super.getMessage()
                + ": [" + this.classId + "]."
                + "[" + this.identifier + "]";
    }
}
