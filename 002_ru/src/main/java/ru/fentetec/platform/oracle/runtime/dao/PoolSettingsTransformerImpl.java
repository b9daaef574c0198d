/*
 * Rewrites connection-pool Properties in place, replacing shorthand encryption and checksum keys
 * with Oracle Net client properties. handle removes each matched key through its iterator. It
 * collects the replacement in a separate Properties, named by the key's text up to the first dot
 * plus an oracle.net name. That collection is merged only after the loop, since writing to the map
 * during keySet iteration would break the iterator.
 */
package ru.fentetec.platform.oracle.runtime.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import ru.fentetec.platform.core.dao.datasource.impl.PoolSettingsTransformer;

public class PoolSettingsTransformerImpl implements PoolSettingsTransformer{
	
	public Properties handle(Properties properties){
		
		
		Iterator<?> allPropertyKeysIterator = properties.keySet().iterator(); // Получаем и итерируем все ключи
		Properties encryptionList= new Properties();
		
		while (allPropertyKeysIterator.hasNext()) {
			
			String key = (String) allPropertyKeysIterator.next();			
			String value = properties.getProperty(key);
			
			// checkLevel records the translated level and returns true only for level keys, which
			// are then removed here.
			if(checkLevel(key,value,encryptionList))
				allPropertyKeysIterator.remove();
		
			if (key.contains("encryption-types")) {
				String encryptionTypes = getEncryptionTypes(value);
				if(!encryptionTypes.isEmpty())
					encryptionList.put(key.substring(0,key.indexOf(".")+1)+"oracle.net.encryption_types_client", encryptionTypes);
				allPropertyKeysIterator.remove();
			}
			
			if (key.contains("checksum-types")) {
				String checkSumTypes = getCheckSumTypes(value);
				if(!checkSumTypes.isEmpty())
					encryptionList.put(key.substring(0,key.indexOf(".")+1)+"oracle.net.crypto_checksum_types_client", checkSumTypes);
				allPropertyKeysIterator.remove();
			}
		}
	
		properties.putAll(encryptionList);
		return properties;
	}
	
	/**
	 * Returns the input untrimmed and in its own case when it names REQUIRED, ACCEPTED or
	 * REQUESTED in any case, otherwise "REJECTED"; a null value lands in the catch and also gives
	 * "REJECTED".
	 */
	private static String getlevel(String level) {
		try {
			 
			switch(level.trim().toUpperCase()) {
			 case "REQUIRED":
			 case "ACCEPTED":
			 case "REQUESTED":
			  return level;
			 }
			 return "REJECTED";
			 }
			 catch(Exception e) { 
			 	 return "REJECTED";
			 }
	}
	
	/**
	 * Example: "aes256, foo,RC4_40" keeps the trimmed known names and builds ", aes256, RC4_40",
	 * and substring(2) drops the leading separator, giving "(aes256, RC4_40)"; with no match the
	 * result stays empty.
	 */
	private static String getEncryptionTypes(String types) {
		
		List<String> encryptionTypes = new ArrayList<>(Arrays.asList(types.split(",")));
		
		String result= new String();
		
		for(int i=0;i<encryptionTypes.size();i++ ) {
			try {
			 
			 switch(encryptionTypes.get(i).trim().toUpperCase()) {
			 case "3DES168":
			 case "3DES112":
			 case "RC4_40":
			 case "RC4_56":
			 case "RC4_128":
			 case "RC4_256":
			 case "AES256":
			 case "AES192":
			 case "AES128":
			 case "DES40C":
			 case "DES56C":
			  result += ", " + encryptionTypes.get(i).trim();
			 }
			}
				catch(Exception e) { }
			 
				
		}
		if(!result.isEmpty())
			result="(" + result.substring(2) +")";
		return result;
		}
	
	
	private static String getCheckSumTypes(String types) {
		
		List<String> checkSumTypes = new ArrayList<>(Arrays.asList(types.split(",")));
		
		String result= new String();
		
		for(int i=0;i<checkSumTypes.size();i++ ) {
			try {
			 switch(checkSumTypes.get(i).trim().toUpperCase()) {
			 case "SHA1":
			 case "MD5":
			  result += ", " + checkSumTypes.get(i).trim();
			 }
			}
			catch(Exception e) { } 
		}
		
		if(!result.isEmpty())
			result="(" + result.substring(2) +")";
		
		return result;
	}
	
	private static boolean checkLevel(String key, String value,Properties encList) {

		
		if (key.contains("encryption-level") || key.contains("checksum-level")) {
			String level = getlevel(value);

			if(!level.isEmpty()) {
				String prop= new String();
				if(key.contains("encryption-level"))
					prop = "oracle.net.encryption_client";
				else
					prop = "oracle.net.crypto_checksum_client";
				
				encList.put(key.substring(0,key.indexOf(".")+1)+prop, level);
			}
			return true;			
		}
		return false;
	}
}
