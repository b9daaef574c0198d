package ru.fentetec.platform.core.model;

import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.core.model.util.Strings;

/**
 * Фрагмент (часть) метакласса
 */


//<B>MetaClassPart</B> содержит данные о логическом фрагменте (части) метакласса, описанного в MetaClass.
//Поля фрагмента добавляются методом [MetaClassPart.addAttribute (ru.fentetec.platform.core.model.MetaClassAttribute)].
//Фрагменты ссылаются на метакласс как по идентификатору, так и на сам метакласс.

public class MetaClassPart implements BaseMetaClass, IMetaDisplayName {
    private static final long serialVersionUID = 1L;

    private String id;
    private Map<String, MetaClassAttribute> attributes;
    private Map<String, MetaClassTableColumn> classTabColumns;
    private MetaClass baseClass;
    private String baseClassId;


    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        // Ids are stored upper-cased, so attribute and identifier lookups by id must use upper
        // case too.
        this.id = Strings.toUpperCase(id);
    }

    @Override
    public Map<String, MetaClassAttribute> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributes(Map<String, MetaClassAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * The attribute map stays null until the first add; getAttributes itself may still return
     * null.
     */
    private Map<String, MetaClassAttribute> getAttributesWithInitialization() {
        if (attributes == null) {
            setAttributes(new HashMap<>());
        }
        return getAttributes();
    }

    /**
     * добавляет поле во фрагмент метакласса, если поля с таким идентификатором ещё нет
     * @param attribute добавляемое поле
     * @return MetaClassAttribute переданное поле
     */
    @Override
    public MetaClassAttribute addAttribute(MetaClassAttribute attribute) {
        // The first attribute with a given id wins; a later one with the same id is returned but
        // not stored and its links are left untouched.
        if (!getAttributesWithInitialization().containsKey(attribute.getAttrId())) {
            attribute.setClassPart(this);
            // The attribute takes the part's current base class, so set the base class before
            // adding attributes or they keep a null class.
            attribute.setMetaClass(baseClass);
            getAttributes().put(attribute.getAttrId(), attribute);
        }
        return attribute;
    }

    /**
     * удаляет поле из фрагмента (части) метакласса
     * @param attribute - удаляемое поле
     * @return MetaClassAttribute удаляемое поле
     */
    public MetaClassAttribute removeAttribute(MetaClassAttribute attribute) {
        // Throws NullPointerException if nothing was ever added, because the map is not
        // initialized here. The class link set on add is not cleared.
        getAttributes().remove(attribute.getAttrId());
        attribute.setClassPart(null);
        return attribute;
    }

    /**
     * Колонки таблиц фрагмента
     * @return Map<String, MetaClassTableColumn> Коллекция колонок с ключом - квалификатором
     */
    public Map<String, MetaClassTableColumn> getClassTabColumns() {
        return classTabColumns;
    }

    private Map<String, MetaClassTableColumn> getClassTabColumnsWithInitialization() {
        if (classTabColumns == null) {
            setClassTabColumns(new HashMap<>());
        }
        return getClassTabColumns();
    }

    /**
     * устанавливает коллекцию колонок таблиц
     * @param tableColumns Map с ключом - квалификатор, значение объект колонки
     */
    public void setClassTabColumns(Map<String, MetaClassTableColumn> tableColumns) {
        this.classTabColumns = tableColumns;
    }

    /**
     * добавляет колонку таблицы во фрагмент метакласса
     * @param tableColumn добавляемая колонка
     * @return MetaClassTableColumn метод возвращает добавленную колонку
     */
    public MetaClassTableColumn addTableColumn(MetaClassTableColumn tableColumn) {
        // Keyed by qualifier, so a column with an existing qualifier replaces the previous one.
        getClassTabColumnsWithInitialization().put(tableColumn.getQual(), tableColumn);
        // Copies the current base class id; columns added before setBaseClassId keep a null class
        // id.
        tableColumn.setClassId(baseClassId);
        return tableColumn;
    }

    public MetaClass getBaseClass() {
        return baseClass;
    }

    public void setBaseClass(MetaClass metaClass) {
        this.baseClass = metaClass;
    }

    public String getBaseClassId() {
        return baseClassId;
    }

    public void setBaseClassId(String baseClassId) {
        this.baseClassId = Strings.toUpperCase(baseClassId);
    }

    @Override
    public String getDeployClass() {
        // The explicit id wins over the linked class, so the two can disagree without notice.
        String id = getBaseClassId();
        if (id == null){
            MetaClass metaClass = getBaseClass();
            id = metaClass == null ? null : metaClass.getId();
        }
        return id;
    }

    @Override
    public Identifier getIdentifier() {
        return new Identifier(MetaClassPart.class, getId());
    }


    @Override
    public String getDisplayName() {
        return new StringBuilder("[").append(getId()).append("]").toString();
    }
}
