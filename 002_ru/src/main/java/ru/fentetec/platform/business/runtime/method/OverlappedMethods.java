/*
 * For a method of a package class, finds the overriding implementation generated for each
 * descendant meta class. It keys each one as "<lower-case child id>.<java short name>" and maps it
 * to the child's Java class. Results are cached per package class in a static map guarded by a
 * read-write lock: first a lookup under the read lock, then the computation without any lock, then
 * a put under the write lock. Static, attribute, library, trigger, group and criterion method
 * types are never resolved or cached, and for them the method returns null.
 */
package ru.fentetec.platform.business.runtime.method;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.fentetec.platform.business.api.BusinessApplicationFactory;
import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.constant;
import ru.fentetec.platform.core.container.GlobalSettings;
import ru.fentetec.platform.core.container.orm.metamodel.MetaClass;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.osgi.ServicesFactory;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class OverlappedMethods {
	/**
	 * A null value is a valid cached result meaning "no overrides", which is why containsKey is
	 * checked rather than get.
	 */
	private static HashMap<Class<?>,HashMap<String, Class<?>>> overlappedMetaMethods = new HashMap<Class<?>,HashMap<String, Class<?>>>(); //кэш перекрытых методов
	private static ReentrantReadWriteLock overlappedMetaMethodsLock=new ReentrantReadWriteLock();

	public HashMap<String, Class<?>> getOverlappedMetaMethods(
			Class<?> packageClass,
			MetaMethod parentMetaMethod) {
		HashMap<String, Class<?>> childrenMetaMethods = null;
		String methodType="";
			methodType=parentMetaMethod.getMethodType().getMappingValue();
		if (methodType!=null&&!methodType.isEmpty()&&
			!methodType.contains(constant.method_static.getValue())&&
			!methodType.contains(constant.method_attribute.getValue())&&
			!methodType.contains(constant.method_library.getValue())&&
			!methodType.contains(constant.method_trigger.getValue())&&
			!methodType.contains(constant.method_group.getValue())&&
			!methodType.contains(constant.method_criterion.getValue())
			)
		{
		overlappedMetaMethodsLock.readLock().lock();
		boolean existInMap=false;
		try {
			existInMap = overlappedMetaMethods.containsKey(packageClass); //есть ли такой пакет уже в кэше ?
			if (existInMap) {
				childrenMetaMethods = overlappedMetaMethods.get(packageClass);
			}
		}
		finally {
			overlappedMetaMethodsLock.readLock().unlock();
		}
		if (existInMap)  return childrenMetaMethods;       
		MetaClass parentMetaClass=parentMetaMethod.getOwnerClass();
		Collection<MetaClass> childMetaClasses = parentMetaClass.getAllChildren();
		if (childMetaClasses.size() > 0) {
			String javaAbsName,methodShortName,nameSpace;
			methodShortName = parentMetaMethod.getJavaShortName();
			nameSpace = GlobalSettings.get().getBusinessPackage();
			Class<?> childPackageClass = packageClass;
			// The parent's signature is computed on the first candidate that needs it and reused
			// for every later child.
			Varchar2 parentSignature = Null.toVarchar2();
			for (final MetaClass childClass : childMetaClasses) {
				childPackageClass = packageClass;
				MetaClass tempMetaClass = childClass;
				String javaChildClassName = childClass.getId().toLowerCase();
				javaAbsName = nameSpace + "." + javaChildClassName + "."
						+ methodShortName;
				// A child without a generated class of its own falls back to the factory. If that
				// also fails, the child inherits the override of its nearest ancestor already
				// recorded in the map, which only works for ancestors that getAllChildren returned
				// earlier.
				try {
					childPackageClass = Class.forName(javaAbsName);
				}
				catch (ClassNotFoundException e) {
					try {
						BusinessApplicationFactory baf=ServicesFactory.getBusinessApplicationFactory();
						childPackageClass = baf.getJavaClass(javaAbsName);
					}
					catch (Exception ex) {
				    	if (childrenMetaMethods == null)
				    	 	tempMetaClass = parentMetaClass;
				    	else 
				    	 	tempMetaClass=childClass.getParentClass();
				    	  
				    	  if (childrenMetaMethods!=null&&tempMetaClass!=null&&tempMetaClass.getId()!=null) //если класс родительский есть
				    		  while (tempMetaClass!=null&&tempMetaClass!=parentMetaClass) { //ищу перекрытый метод среди уже найденных у классов-предков
				    			  childPackageClass=childrenMetaMethods.get(tempMetaClass.getId().toLowerCase()+"."+methodShortName);
				    			  
				    			  if (childPackageClass!=null) {
				    				  childrenMetaMethods.put(javaChildClassName + "."
				    								+ methodShortName, childPackageClass); 
								      // Setting tempMetaClass to the parent marks this child as
								      // handled, so the signature check below is skipped.
								      tempMetaClass = parentMetaClass;
				    				  break;
				    			  }
				    			  tempMetaClass=tempMetaClass.getParentClass();
				    		  }
					}
				} 
		    	  
				// Only a child whose own class was loaded gets here. Inherited, unresolved and
				// not-yet-filled cases leave tempMetaClass as the parent or as null.
				if (tempMetaClass!=null && tempMetaClass!= parentMetaClass)
				{
					MetaMethod ovrMetaMethod = MetaMethod.getMethodByJavaClass(
							childPackageClass);
					if (ovrMetaMethod == null) {
						continue;
					}
					else { // перекрытый метод делаю только если совпадает сигнатура
						if (parentSignature.isNull_booleanValue()) {
							parentSignature = Packages.method().method_signature(
									new Varchar2(parentMetaMethod.getId()),
									Null.toVarchar2(),
									Null.toVarchar2(),
									ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
									ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
							
						}
						Varchar2 childSignature = Packages.method()
								.method_signature(
										new Varchar2(ovrMetaMethod.getId()),
										Null.toVarchar2(),
										Null.toVarchar2(),
										ru.fentetec.platform.core.runtime.type.Boolean.FALSE,
										ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
						// Only an exact signature match counts as an override. The map is created
						// on the first match, so it stays null when nothing matches.
						if (parentSignature.eq(childSignature).booleanValue()) {
							if (childrenMetaMethods == null)
								childrenMetaMethods =  
									new HashMap<String, Class<?>>();
							childrenMetaMethods.put(javaChildClassName + "."
									+ methodShortName, childPackageClass);
						}
					}

				}

			}
		}
		// Concurrent first calls for the same class may each compute the map; the last put is the
		// one kept.
		overlappedMetaMethodsLock.writeLock().lock();
		try {
			overlappedMetaMethods.put(packageClass, childrenMetaMethods);
		} finally {
			overlappedMetaMethodsLock.writeLock().unlock();
		}		
		}
		return childrenMetaMethods;
	}
}
