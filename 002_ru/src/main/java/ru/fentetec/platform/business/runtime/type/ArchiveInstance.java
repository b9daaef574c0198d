/*
 * Archive entity keyed by a Long identifier, with static entry points that take a Ref to an
 * archived object. Each entry point turns the Ref into its Number id, or a null Number when the
 * Ref is null, and passes it with the other arguments to the service chosen in ArchiveTable.
 * get_arch$ instead goes through ArchiveTable.get_arch$, which adds the current-value fallback and
 * the field selection.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.packages.constant;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class ArchiveInstance extends ArchiveTable {

	
	private static final long serialVersionUID = 1L;

	@Override
	public Long getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(Long identifier) {
		this.identifier=identifier; 
	}
	
	public void setId(Long id) {
		this.identifier=id;
	}
	
	/**
	 * A null Number clears the identifier; otherwise its long value is stored.
	 */
	public void setId(Number id) {
		if(id==null)
			this.identifier=null;
		else
			this.identifier=id.getLongValue();
	}
	
	
	/**
	 * Public and returned by getIdentifier; setIdentifier and both setId overloads write here.
	 */
	public Long identifier;
    
	
	public static void log_vals$(Ref obj, Varchar2 qual,
			Varchar2 base_id, Varchar2 value,
			Date time, Varchar2 username, ArchiveTableInfo info) {
		// A null Ref still yields a Number object, so the service receives a null-valued Number
		// rather than a Java null.
		Number obj_ = (obj != null ? obj.getId() : new Number(Null.toNumber()));

		service.log_vals$(obj_, qual, base_id, value, time, username, info);
	}

	public static Number get$vals(Ref obj, Varchar2 qual,
			constant.archive_rec_tbl_t vals, Date time1,
			Date time2, ArchiveTableInfo info) {
		Number obj_ = (obj != null ? obj.getId() : new Number(Null.toNumber()));

		return service.get$vals(obj_, qual, vals, time1, time2, info);
	}

	public static void del_vals$(Ref obj, Varchar2 qual, Date time1,
			Date time2, ArchiveTableInfo info) {
		Number obj_ = (obj != null ? obj.getId() : new Number(Null.toNumber()));

		service.del_vals$(obj_, qual, time1, time2, info);

	}

	public static constant.archive_rec_t get$arch(Ref obj, Varchar2 qual, Date time,
			Varchar2 field, ArchiveTableInfo info) {
		Number obj_ = (obj != null ? obj.getId() : new Number(Null.toNumber()));

		return service.get$arch(obj_, qual, time, info);
	}
 
	public static Varchar2 get_arch$(Ref obj, Varchar2 qual, Date time,
			Varchar2 field, ArchiveTableInfo info) {
		Number obj_ = obj != null ? obj.getId() : new Number(Null.toNumber());

		return get_arch$(obj_, qual, time, field, info);
	}
	
	public static constant.archive_rec_t get$arch(Ref obj, Varchar2 qual, Date time,
			ArchiveTableInfo info) {
		Number obj_ = (obj != null ? obj.getId() : new Number(Null.toNumber()));

		return service.get$arch(obj_, qual, time, info);
	}
}
