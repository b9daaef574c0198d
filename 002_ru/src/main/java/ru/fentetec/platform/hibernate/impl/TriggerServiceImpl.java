/*
 * Builds a map from "qual" meta-attribute names to FieldInfo records that hold the old and new
 * values of an entity's mapped properties. It looks up the entity's PersistentClass in the
 * configuration reached through the session wrapper. It walks the parallel arrays of property
 * names and states, and matches each property to a Java field through its field-name meta
 * attribute. Embedded components are read by reflection and recursed into, with the same
 * classFilter bounding which classes in the hierarchy contribute fields.
 */
package ru.fentetec.platform.hibernate.impl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.hibernate.mapping.Component;
import org.hibernate.mapping.MetaAttribute;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.type.ComponentType;

import ru.fentetec.platform.core.dao.trigger.FieldInfo;
import ru.fentetec.platform.core.dao.trigger.TriggerService;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.hibernate.Session;
import ru.fentetec.platform.hibernate.cfg.CommonConfiguration;

public class TriggerServiceImpl implements TriggerService {

	/**
	 * Exception identifier used when a mapped field name cannot be resolved.
	 */
	private static final String EXCEPTION_ID = "TRIGGER_EXCEPTION";

	/**
	 * Names of meta attributes read from the Hibernate mapping of each property.
	 */
	private static final String HBM_QUAL = "qual";
	private static final String HBM_FIELD_NAME = "field-name";
	private static final String HBM_BASE_CLASSID = "base-class-id";
	private static final String HBM_SELF_CLASSID = "self-class-id";
	private static final String HBM_TARGET_CLASSID = "target-class-id";


	@Override
	public Map<String, FieldInfo> getOjectFieldsInfo(Session session, Object object, Predicate<Class<?>> classFilter,
			Object[] state, Object[] oldState, String[] propertyNames) throws IllegalAccessException {

		// Requires the session to be a SessionImpl; any other implementation fails the cast.
		CommonConfiguration cfg = ((SessionImpl) session).getHibernateSessionWrapper().getSessionFactoryImpl()
				.getConfiguration();
		PersistentClass persistentClass = cfg.getClassMapping(object.getClass().getName());
		

		Class<?> cls = object.getClass();
		List<Field> fields = getAllClassFields(cls, classFilter);

		Map<String, FieldInfo> fieldsInfoLocal = new HashMap<>();

		// Index i aligns propertyNames with state and oldState; a null array yields null values
		// for every property.
		for (int i = 0; i < propertyNames.length; i++) {
			String propName = propertyNames[i];
			Property property = persistentClass.getProperty(propName);
			Field field = findField(cls, fields, property);
			// Properties without a field-name attribute are skipped here, including any component
			// they hold.
			if (field != null) {
				Object oldFieldValue = oldState == null ? null : oldState[i];
				Object newFieldValue = state == null ? null : state[i];

				fillFieldsInfo(property, field, classFilter, oldFieldValue, newFieldValue, fieldsInfoLocal, null);
			}

		}
		return fieldsInfoLocal;
	}

	/**
	 * Returns null when the property has no field-name attribute, and throws when the attribute
	 * names a field not found in the collected fields.
	 */
	private static Field findField (Class<?> cls, List<Field> fields, Property property) {
		Field field = null;
		MetaAttribute maFieldName = property.getMetaAttribute(HBM_FIELD_NAME);
		
		if (maFieldName != null) {
			String fieldName = maFieldName.getValue() == null ? "" : maFieldName.getValue();
			// Fields are listed subclass first, so a subclass field shadowing a superclass field
			// of the same name wins.
			field = fields.stream().filter(fld -> fieldName.equals(fld.getName())).findFirst().orElse(null);

			if (field == null) {
				throw new CoreRuntimeException(EXCEPTION_ID, CoreRuntimeException.OTHER_EXCEPTION_ERROR_CODE,
						String.format("Not found field [%s] for class [%s]", fieldName, cls.getName()));
			}
		}
		
		return field;
	}
	
	/**
	 * Values are read reflectively from the old and new component objects; the new component
	 * object is passed down as the owner of nested FieldInfo records.
	 */
	private static void getComponentFieldInfo(Component component, Class<?> cls, Predicate<Class<?>> classFilter,
			Object oldObj, Object newObj, Map<String, FieldInfo> fieldsInfoLocal) throws IllegalAccessException {
		
		List<Field> fields = getAllClassFields(cls, classFilter);
		
		Iterator<Property> itr = component.getPropertyIterator();
		while (itr.hasNext()) {
			Property property = itr.next();

			Field field = findField (cls, fields, property);
			
			if (field != null) {
				// Needed because the matched fields may be private.
				field.setAccessible(true);
				Object oldFieldValue = oldObj == null ? null : field.get(oldObj);
				Object newFieldValue = newObj == null ? null : field.get(newObj);
				fillFieldsInfo(property, field, classFilter, oldFieldValue, newFieldValue, fieldsInfoLocal, newObj);
			}
		}
	}

	/**
	 * Only properties with a qual attribute are recorded, and a later property with the same key
	 * overwrites an earlier one. Components are recursed into whether or not they carry qual.
	 */
	private static void fillFieldsInfo(Property property, Field field, Predicate<Class<?>> classFilter,
			Object oldFieldValue, Object newFieldValue, Map<String, FieldInfo> fieldsInfoLocal, Object newParentValue)
			throws IllegalAccessException {

		MetaAttribute metaAttributeQual = property.getMetaAttribute(HBM_QUAL);
		if (metaAttributeQual != null) {
			String propName = property.getName();
			// Example: a value "\"amount\"" becomes the key AMOUNT.
			String qualName = metaAttributeQual.getValue().toUpperCase().replace("\"", "");

			FieldInfo fieldInfo = createFieldInfo(property, field, oldFieldValue, newFieldValue, qualName, propName, newParentValue);

			fieldsInfoLocal.put(qualName, fieldInfo);
		}

		//field of embeddable class
		if (property.getType() instanceof ComponentType) {
			// The field's declared type is the class searched for the component's own fields.
			getComponentFieldInfo((Component) property.getValue(), field.getType(), classFilter, oldFieldValue,
					newFieldValue, fieldsInfoLocal);
		}
	}

	/**
	 * Missing class-id attributes default to empty strings; owner is null for top-level
	 * properties.
	 */
	private static FieldInfo createFieldInfo (Property property, Field field,
			Object oldFieldValue, Object newFieldValue, String qualName, String propName, Object owner) {
		String baseClassId = "";
		String selfClassId = "";
		String targetClassId = "";

		MetaAttribute metaAttributeBaseClassId = property.getMetaAttribute(HBM_BASE_CLASSID);
		if (metaAttributeBaseClassId != null) {
			baseClassId = metaAttributeBaseClassId.getValue();
		}

		MetaAttribute metaAttributeClassId = property.getMetaAttribute(HBM_SELF_CLASSID);
		if (metaAttributeClassId != null) {
			selfClassId = metaAttributeClassId.getValue();
		}

		MetaAttribute metaAttributeRefClass = property.getMetaAttribute(HBM_TARGET_CLASSID);
		if (metaAttributeRefClass != null) {
			targetClassId = metaAttributeRefClass.getValue();
		}

		return new FieldInfo(field, oldFieldValue, newFieldValue, qualName, propName, baseClassId, selfClassId,
				targetClassId, owner);
	}
	
	private static List<Field> getAllClassFields(Class<?> cls, Predicate<Class<?>> classFilter) {
		List<Field> fields = new ArrayList<>();
		// The predicate must reject some class before the walk passes Object, since getSuperclass
		// then returns null.
		while (classFilter.test(cls)) {
			fields.addAll(Arrays.asList(cls.getDeclaredFields()).stream().collect(Collectors.toList()));
			cls = cls.getSuperclass();
		}
		return fields;
	}


}
