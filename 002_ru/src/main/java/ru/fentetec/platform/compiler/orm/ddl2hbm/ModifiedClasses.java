/*
 * Keeps a static, process-wide set of class names that limits which classes are generated. The
 * names are read one per line from a text file. `checkClass` accepts every name while the set is
 * empty, so without a call to `input` (or with an empty file) nothing is filtered. Repeated
 * `input` calls add to the set and never clear it.
 */
package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

public class ModifiedClasses {

	private static HashSet<String> classesToGenerate = new HashSet<String>();

	public static
	void input(String modifiedClassesTxtMap) throws Exception
	{
    	String               line = "";
    	RandomAccessFile     raf = null;

    	try
		{
			raf = new RandomAccessFile(modifiedClassesTxtMap,"r");
		}
		catch (FileNotFoundException e)
		{
			throw new Exception("Не найден файл: " + modifiedClassesTxtMap);
		}
    	try
		{
    		// Each line is added as read, so a blank line adds the empty string.
    		// `RandomAccessFile.readLine` turns each byte into one char without charset decoding.
    		while ((line = raf.readLine()) != null)
    			classesToGenerate.add(line);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw new Exception("Ошибка получения содержимого файла: " + modifiedClassesTxtMap);
		}
	}

	/**
	 * Joins names with commas and drops the trailing one: {A, B} gives "A,B" in `HashSet` order,
	 * and an empty set gives "".
	 */
	public static
	String getCommaSeparatedListOfClasses()
	{
		String list = "";
    	for (String clazz : classesToGenerate)
    		list += clazz + ",";
		
		if (!StringUtils.isEmpty(list)) 
			list = list.substring(0, list.length() - 1);
		
		return list;
	}

	public static
	boolean checkClass(String c)
	{
		if (classesToGenerate.isEmpty())
			return true;
		
		if (classesToGenerate.contains(c))
		{
			return true;
		}
		return false;
	}
}
