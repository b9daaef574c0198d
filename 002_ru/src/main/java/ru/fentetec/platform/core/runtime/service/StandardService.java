/*
 * Declares database-style built-in functions for time zones, timestamps, GUIDs, empty LOBs, error
 * text and session context, typed with the platform's own value classes. The nested
 * DefaultStandardServiceImpl implements none of them: each method throws NotImplemented, so any
 * call fails unless another implementation is in use.
 */
package ru.fentetec.platform.core.runtime.service;

import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Blob;
import ru.fentetec.platform.core.runtime.type.Clob;
import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.NClob;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public interface StandardService {
	Varchar2 dbtimezone();

	Varchar2 sessiontimezone();

	Varchar2 tz_offset(Varchar2 time_zone);

	Date to_timestamp_tz(Varchar2 left, Varchar2 format);

	Raw sys_guid();

	Blob empty_blob();

	Clob  empty_clob();

	NClob empty_nclob();

	/**
	 * Number here is the platform type, not java.lang.Number; sys_context below uses the same type
	 * for its length.
	 */
	Varchar2 sqlerrm(ru.fentetec.platform.core.runtime.type.Number error_code);

	Varchar2 sys_context(Varchar2 namespace, Varchar2 parameter, ru.fentetec.platform.core.runtime.type.Number length);

	/**
	 * Default implementation in which all ten methods throw NotImplemented whose message is the
	 * fully qualified interface method name, e.g. calling sys_guid() throws with a message ending
	 * in StandardService.sys_guid.
	 */
	class DefaultStandardServiceImpl implements StandardService {
		@Override
		public Varchar2 dbtimezone() {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.dbtimezone");
		}

		@Override
		public Varchar2 sessiontimezone() {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.sessiontimezone");
		}

		@Override
		public Varchar2 tz_offset(Varchar2 time_zone) {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.tz_offset");
		}

		@Override
		public Date to_timestamp_tz(Varchar2 left, Varchar2 format) {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.to_timestamp_tz");
		}

		@Override
		public Raw sys_guid() {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.sys_guid");
		}

		@Override
		public Blob empty_blob() {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.empty_blob");
		}

		@Override
		public Clob empty_clob() {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.empty_clob");
		}

		@Override
		public NClob empty_nclob() {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.empty_nclob");
		}

		@Override
		public Varchar2 sqlerrm(ru.fentetec.platform.core.runtime.type.Number error_code) {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.sqlerrm");
		}

		@Override
		public Varchar2 sys_context(Varchar2 namespace, Varchar2 parameter, ru.fentetec.platform.core.runtime.type.Number length) {
			throw new NotImplemented("ru.fentetec.platform.core.runtime.service.StandardService.sys_context");
		}

	}
}
