/*
 * ORM record that links a collection ID to the metaclass of that collection. getId returns
 * collectionId, so the object has no identifier until setCollectionId is called.
 */
package ru.fentetec.platform.core.container.orm;

import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;

public class CollectionMetaClass extends StandardCoreObject {

  private static final long serialVersionUID = 1L;

  private Long collectionId;
  private MetaClass collectionMetaClass;

  @Override
  public Object getId() {
    return collectionId;
  }

  public Long getCollectionId() {
    return collectionId;
  }

  public void setCollectionId(Long collectionId) {
    this.collectionId = collectionId;
  }

  public MetaClass getCollectionMetaClass() {
    return collectionMetaClass;
  }

  public void setCollectionMetaClass(MetaClass collectionMetaClass) {
    this.collectionMetaClass = collectionMetaClass;
  }

}
