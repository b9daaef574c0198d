/*
 * ORM record that links an instance ID to the metaclass of that instance. getId returns
 * instanceId, so the object has no identifier until setInstanceId is called.
 */
package ru.fentetec.platform.core.container.orm;

import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;

public class InstanceMetaClass extends StandardCoreObject {

  private static final long serialVersionUID = -2671264633454410859L;

  private Long instanceId;
  private MetaClass instanceMetaClass;

  @Override
  public Object getId() {
    return instanceId;
  }

  public Long getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(Long instanceId) {
    this.instanceId = instanceId;
  }

  public MetaClass getInstanceMetaClass() {
    return instanceMetaClass;
  }

  public void setInstanceMetaClass(MetaClass instanceMetaClass) {
    this.instanceMetaClass = instanceMetaClass;
  }

}
