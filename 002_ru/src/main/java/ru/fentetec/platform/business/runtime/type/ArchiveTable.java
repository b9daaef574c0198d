/*
 * Persistent archive row (qualifier, username, base id, value, timestamp) plus static archive
 * logic shared by ArchiveInstance and ArchiveInstanceWithString. A class initializer picks one
 * SpecificDBService through ServiceLoader and keeps it in the static service field that the
 * archive calls delegate to. get_arch$ reads the record for an object and qualifier at a given
 * time. When that record has a null ID it falls back to the object's current value, and it returns
 * one chosen field as text. The SpecialEntity and Clonable methods return null or false, or do
 * nothing.
 */
package ru.fentetec.platform.business.runtime.type;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.core.rtl;
import ru.fentetec.platform.core.packages.constant;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.hibernate.SpecialEntity;

public class ArchiveTable implements Serializable, Clonable<BaseObject>, SpecialEntity {
	@Override
	public Serializable getIdentifier() {
		return null;
	}

	@Override
	public void setSu(Long su) {

	}
	
	@Override
	public boolean isNeedRefresh$() {
		return false;
	}
	
	@Override
	public void setNeedRefresh$(boolean needRefresh$) {

	}
	@Override
	public BaseObject copy() {
		return null;
	}
	
	
	private static final long serialVersionUID = 1L;
	/**
	 * Table metadata for this row; get_arch$ takes its own ArchiveTableInfo argument rather than
	 * reading this field.
	 */
	protected ArchiveTableInfo info;
	
	public ArchiveTableInfo getInfo() {
		return info;
	}

	public void setInfo(ArchiveTableInfo info) {
		this.info = info;
	}

	private String qual;
	private String username;
    private String baseId;
    private String value;
    private Timestamp time;    

	/**
	 * Returns an empty Varchar2 when objId or qual is null; the qualifier is upper-cased for the
	 * lookup and stored upper-cased in a filled-in record.
	 */
	public static Varchar2 get_arch$(Number objId, Varchar2 qual,
			Date time, Varchar2 field, ArchiveTableInfo info) {

		if (objId.isNull_booleanValue() || qual.isNull_booleanValue() ) {
			return new Varchar2();
		}
		// i becomes 1 unless the service returned a record with a null ID, so it marks a value
		// that came from the archive rather than from the current object.
		Number i = new Number();
		Varchar2 f = new Varchar2();
		constant.archive_rec_t rec = service.get$arch(objId, qual.upper(), time, info);
		if (rec != null && rec.ID.isNull_booleanValue())
			;
		else {
			i.assign(1);
		}
		if (rec != null && rec.ID.isNull_booleanValue()) {
			rec.ID.assign(objId);
			rec.QUAL.assign(qual.upper());
			Varchar2 strObjId = new Varchar2(objId);
            try {
			  rec.VALUE.assign(
					rtl.get_value(strObjId, qual, new Varchar2(info.getOwnerClassId())));
            }catch(CoreRuntimeException ex) {
            	// Error -20100 from the current-value lookup is reported as -20999
            	// OBJECT_NOT_FOUND with the object id and owner class id; any other error is
            	// rethrown.
            	if(ex.getErrorCode() == -20100)
            	    Packages.message().err(-20999,
	        		ru.fentetec.platform.business.runtime.core.constant.class_error.getValue(),
	        		"OBJECT_NOT_FOUND", 
	        		strObjId.getValue(), info.getOwnerClassId());
           		else
           			throw ex;
            }
			rec.BASE_ID.assign(Packages.lib().qual_base(new Varchar2(info.getOwnerClassId()), rec.QUAL));
		}
		Varchar2 field_ = new Varchar2(field);
		f.assign(field_.upper().trim());
		// Unrecognized field names fall through and return VALUE just as VALUE itself does; TIME
		// is formatted with the core timestamp format.
		if (f.ne("VALUE").booleanValue()) {
			if (f.eq("TIME").booleanValue()) {
				return standard.to_char(rec.TIME,
						ru.fentetec.platform.business.runtime.core.constant.timestamp_format);
			} else if (f.eq("ID").booleanValue()) {
				return new Varchar2(rec.ID);
			} else if (f.eq("QUAL").booleanValue()) {
				return new Varchar2(rec.QUAL);
			} else if (f.eq("BASE_ID").booleanValue()) {
				return new Varchar2(rec.BASE_ID);
			} else if (f.eq("USERNAME").booleanValue()) {
				return new Varchar2(rec.USERNAME);
			}
		}

		// For archived REFERENCE values only the text before the first dot is returned: VALUE
		// 123.ABC gives instr 4, so substr(VALUE, 1, 3) yields 123.
		if (i.gt(0).booleanValue() && (rec.BASE_ID.eq("REFERENCE").booleanValue())) {
			i.assign(standard.instr(rec.VALUE, new Varchar2(".")));
			if (i.gt(0).booleanValue()) {
				return standard.substr(rec.VALUE, new Number(1), i.subtract(1));
			}
		}
		return new Varchar2(rec.VALUE);
	}

	/**
	 * Null until the class initializer finds a suitable implementation, and stays null if none
	 * reports isSuitableFor as true.
	 */
	static SpecificDBService service = null;

    public interface SpecificDBService{
    	public boolean isSuitableFor();
    	public void log_vals$(Number obj, Varchar2 qual, Varchar2 base_id, Varchar2
    			value, Date time, Varchar2 username, ArchiveTableInfo info);
    	public Number get$vals(Number obj, Varchar2 qual, constant.archive_rec_tbl_t vals, Date time1, Date time2, ArchiveTableInfo info);
    	public void del_vals$(Number obj, Varchar2 qual, Date time1, Date time2, ArchiveTableInfo info);
    	public constant.archive_rec_t get$arch(Number obj, Varchar2 qual, Date time, ArchiveTableInfo info);
    }
    // Use the first registered implementation that suits the current database
    static {
    	try {
            // Implementations are tried in the loader's order; an Exception raised while iterating
            // or inside isSuitableFor becomes a ServiceConfigurationError, which makes
            // initialization of the class fail.
            ServiceLoader<SpecificDBService> serviceLoader = ServiceLoader.load(SpecificDBService.class);
            
            for (SpecificDBService implClass: serviceLoader) {
            	if(implClass.isSuitableFor()) {
            		service = implClass;
            		break;
            	}
            }
    	} catch (Exception e) {
            throw new ServiceConfigurationError("No one "+SpecificDBService.class.getCanonicalName()+" found");
    	}
    }
    public Timestamp getTime() {
		return time;
	}
	
	public void setTime(Timestamp time) {
		this.time=time; 
	}
	
	public void setTime(Date time) {
		if (time==null)
			this.time=null;
		else
			this.time=time.getValue();
	}
	
	public void setValue(String value) {
		this.value=value; 
	}
	
	public String getValue() {
		return value;
	}
	
	public void setBaseId(String baseId) {
		this.baseId=baseId; 
	}
	public void setUsername(String username) {
		this.username=username; 
	}
	public String getBaseId() {
		return baseId;
	}
	public String getUsername() {
		return username;
	}
	public void setQual(String qual) {
		this.qual=qual; 
	}
	
	public String getQual() {
		return qual;
	}
}
