/*
 * Compares two qual_table attribute lists, matching entries by QUAL. composeQualsInfo pairs the
 * old and new qual_info for each qualifier and records every qualifier it sees. diff then keeps
 * the new entry wherever the NEWV text of the pair differs, and it caches that result so that
 * later calls return the same map.
 */
package ru.fentetec.platform.business.runtime.type;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ru.fentetec.platform.business.runtime.core.valmgr;
import ru.fentetec.platform.core.runtime.type.Number;

public class AttrsMap {
    private final valmgr.qual_table oldAttrsList;
    private final valmgr.qual_table newAttrsList;		


    private class AttrPair {
    	private valmgr.qual_info oldQualInfo;
    	private valmgr.qual_info newQualInfo;
			
    	public valmgr.qual_info getOld() {
    		return oldQualInfo;
    	}
    	public void setOld(valmgr.qual_info value) {
    		oldQualInfo = value;
    	}
    	public valmgr.qual_info getNew() {
    		return newQualInfo;
    	}
    	public void setNew(valmgr.qual_info value) {
    		newQualInfo = value;
    	}
    }		

    /**
     * Filled by composeQualsInfo, so it stays empty until diff is first called.
     */
    private Set<String> allQuals = new HashSet<String>();
    private Map<String,valmgr.qual_info> diffMap;

    public AttrsMap(valmgr.qual_table oldAttrsList, valmgr.qual_table newAttrsList){
			
    	this.oldAttrsList=oldAttrsList;
    	this.newAttrsList=newAttrsList;
		
    }		

    /**
     * Keys are the QUAL text of the new entry. For example, old NEWV 5 and new NEWV 7 put the new
     * entry in the map, while equal NEWV text leaves it out; Objects.equals treats two null texts
     * as equal.
     */
    public Map<String,valmgr.qual_info> diff(){
			
    	if(diffMap!=null) {
    		return diffMap;
    	}
			
    	Map<String, AttrPair> map = composeQualsInfo();
    	diffMap = new HashMap<String,  valmgr.qual_info>();
    	for(Map.Entry<String, AttrPair> entry : map.entrySet()) {
    		AttrPair attrPair = entry.getValue();
    		String oldNew = attrPair.getOld().NEWV.toString();
    		String newNew = attrPair.getNew().NEWV.toString();
    		if (!Objects.equals(oldNew, newNew)) {
    			diffMap.put(attrPair.getNew().QUAL.toString(), attrPair.getNew());
    		}
    	}
			
    	return diffMap;
    }		

    public Set<String> getAllQuals(){
    	return allQuals;
    }
			
    private Map<String, AttrPair> composeQualsInfo(){
			
    	Map<String, AttrPair> map = new HashMap<>();
    	// Cleared so a rebuild never keeps qualifiers from an earlier pass.
    	allQuals.clear();
			
    	Number i;
		// Indexes come from first and next, and a null index ends the walk.
		for(i=oldAttrsList.first(); !i.isNull_booleanValue(); i=oldAttrsList.next(i)) {
			valmgr.qual_info cur =  oldAttrsList.get(i);
    		String qual =  cur.QUAL.toString();

    		// Entries without a qualifier cannot be paired and are skipped; a repeated qualifier
    		// within one list overwrites the earlier entry in its slot.
    		if(qual == null || qual.isEmpty())
    			continue;

    		if(!map.containsKey(qual))
    			map.put(qual, new AttrPair());

    		map.get(qual).setOld(cur);

    		allQuals.add(qual);
    	}
			
    	for (i = newAttrsList.first(); !i.isNull_booleanValue(); i = newAttrsList.next(i)) {
			valmgr.qual_info cur = newAttrsList.get(i);
    		String qual = cur.QUAL.toString();

    		if(qual == null || qual.isEmpty())
    			continue;

    		if(!map.containsKey(qual))
    			map.put(qual, new AttrPair());

    		map.get(qual).setNew(cur);

    		allQuals.add(qual);
    	}
			
    	return map;
    }
}
