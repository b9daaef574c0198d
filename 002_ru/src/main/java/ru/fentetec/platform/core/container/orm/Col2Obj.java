package ru.fentetec.platform.core.container.orm;

import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;

/**
 * Представляет запись таблицы связи между объектом и его коллекцией.
 * 
 */
public class Col2Obj extends StandardCoreObject {

  private static final long serialVersionUID = 1L;

  /**
   * ID коллекции.
   */
  private Long collectionId;

  /**
   * Класс владельца коллекции.
   */
  private MetaClass ownerClass;

  /**
   * ID владельца коллекции.
   */
  private String objectId;

  /**
   * ID позиции в коллекции.
   */
  private String targetId;

  /**
   * Ограничение.
   */
  private String qual;

  /**
   * Отладочная информация.
   */
  private String logging;

  /**
   * Устанавливает ID коллекции.
   * 
   * @param collectionId ID коллекции.
   */
  public void setCollectionId(Long collectionId) {
    // The collection ID also serves as the object identifier returned by getId.
    this.collectionId = collectionId;
  }

  /**
   * @return ID коллекции.
   */
  public Long getCollectionId() {
    return collectionId;
  }

  @Override
  public Object getId() {
    // Identity comes from the collection ID alone, so records that differ only in owner or target
    // share an ID.
    return collectionId;
  }

  /**
   * Устанавливает класс владельца коллекции.
   * 
   * @param ownerClass Класс владельца коллекции.
   */
  public void setOwnerClass(MetaClass ownerClass) {
    this.ownerClass = ownerClass;
  }

  /**
   * @return Класс владельца коллекции.
   */
  public MetaClass getOwnerClass() {
    return ownerClass;
  }

  /**
   * Устанавливает ID объекта.
   * 
   * @param objectId ID объекта,
   */
  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  /**
   * @return ID объекта.
   */
  public String getObjectId() {
    return objectId;
  }

  /**
   * Устанавливает ID позиции коллекции.
   * 
   * @param targetId ID позиции коллекции.
   */
  public void setTargetId(String targetId) {
    this.targetId = targetId;
  }

  /**
   * @return ID позиции коллекции.
   */
  public String getTargetId() {
    return targetId;
  }

  /**
   * Устанавливает ограничение.
   * 
   * @param qual Ограничение.
   */
  public void setQual(String qual) {
    this.qual = qual;
  }

  /**
   * @return Ограничение.
   */
  public String getQual() {
    return qual;
  }

  /**
   * Устанавливает отладочную информацию.
   * 
   * @param logging Отладочная информация.
   */
  public void setLogging(String logging) {
    this.logging = logging;
  }

  /**
   * @return Отладочная информация.
   */
  public String getLogging() {
    return logging;
  }
}
