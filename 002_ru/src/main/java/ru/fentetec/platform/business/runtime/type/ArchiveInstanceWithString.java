/*
 * Archive entity keyed by a String identifier, for objects referenced through RefWithStringId. The
 * static entry points follow the Number-keyed ones. Each takes the Varchar2 id of the reference,
 * or a null Varchar2 when the reference is null. It converts that id with toNumber, because the
 * service methods accept only Number, and then delegates to the service or, for get_arch$, to
 * ArchiveTable.get_arch$.
 */
package ru.fentetec.platform.business.runtime.type;

import ru.fentetec.platform.core.packages.constant;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class ArchiveInstanceWithString extends ArchiveTable {
	
	
	
	private static final long serialVersionUID = 1L;

	@Override
	public String getIdentifier() {
		return identifier;
	}
	
	public void setIdentifier(String identifier) {
		this.identifier=identifier; 
	}
	
	public void setId(String id) {
		this.identifier=id;
	}
	
	/**
	 * A null Varchar2 clears the identifier; otherwise its string value is stored.
	 */
	public void setId(Varchar2 id) {
		if(id == null)
			this.identifier=null;
		else
			this.identifier=id.getValue();
	}
	
	
	public String identifier;
	
	
	public static void log_vals$(RefWithStringId obj, Varchar2 qual, Varchar2 base_id, Varchar2 value,
			Date time, Varchar2 username, ArchiveTableInfo info) {
		// toNumber runs on this value before every call in this class, so the id text is always
		// handed on as a Number; a null reference becomes a null Varchar2 first.
		Varchar2 obj_ = obj != null ? obj.getId() : new Varchar2(Null.toVarchar2());

		service.log_vals$(obj_.toNumber(), qual, base_id, value, time, username, info);
	}

	public static Number get$vals(RefWithStringId obj, Varchar2 qual, constant.archive_rec_tbl_t vals, Date time1, Date time2,
			ArchiveTableInfo info) {
		Varchar2 obj_ = obj != null ? obj.getId() : new Varchar2(Null.toVarchar2());

		return service.get$vals(obj_.toNumber(), qual, vals, time1, time2, info);
	}

	public static void del_vals$(RefWithStringId obj, Varchar2 qual, Date time1, Date time2,
			ArchiveTableInfo info) {
		Varchar2 obj_ = obj != null ? obj.getId() : new Varchar2(Null.toVarchar2());

		service.del_vals$(obj_.toNumber(), qual, time1, time2, info);

	}

	public static constant.archive_rec_t get$arch(RefWithStringId obj, Varchar2 qual, Date time,
			ArchiveTableInfo info) {
		Varchar2 obj_ = obj != null ? obj.getId() : new Varchar2(Null.toVarchar2());

		return service.get$arch(obj_.toNumber(), qual, time, info);
	}
	
	public static Varchar2 get_arch$(RefWithStringId obj, Varchar2 qual, Date time,
			Varchar2 field, ArchiveTableInfo info) {
		Varchar2 obj_ = obj != null ? obj.getId() : new Varchar2(Null.toVarchar2());

		return get_arch$(obj_.toNumber(), qual, time, field, info);
	}
	
	
}
