/*
 * Records selected classes by id with a qualifier and answers two queries: `checkClass` by exact
 * id, and `checkClassMapping` by whether a name appears as a whole dot-separated segment of any
 * qualifier. Calling `input` again with the same id replaces the earlier descriptor.
 */
package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.util.HashMap;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.hbm2java.ClassDescriptor;

public class SelectedClasses {

	private Map<String, ClassDescriptor> generateSelectedMap = new HashMap<String, ClassDescriptor>();

	public
	void input(String id, String qualifier)
	{
		createClassDescriptor(id, qualifier);
	}

	public
	boolean checkClass(String id)
	{
		return generateSelectedMap.containsKey(id);
	}

	private
	ClassDescriptor createClassDescriptor(String id, String qualifier)
	{
	   ClassDescriptor classHolder = new ClassDescriptor();
	   
	   classHolder.setId(id);
	   classHolder.setQualifier(qualifier);
	   
	   generateSelectedMap.put(id, classHolder);
	   
	   return classHolder;
	}

	public
	boolean checkClassMapping(String className)
	{
		if (className == null)
			return false;
		
		for (ClassDescriptor descriptor : generateSelectedMap.values())
		{
			// Wrapping both sides in dots matches whole segments only: qualifier "a.Foo.b" becomes
			// ".a.Foo.b.", which matches "Foo" but not "Fo".
			String qualifier = "." + descriptor.getQualifier() + ".";
			if (qualifier.indexOf("." + className + ".") >= 0)
				return true;
		}
		
		return false;
	}
}
