/*
 * Declares a driver contract with three parts. Paired setters and getters cover the character set,
 * database character set, log name, log level, host and port. A begin call takes four of those
 * settings at once. Data, file and signature operations each return a Number, and end, release and
 * connected calls close it out.
 */
package ru.fentetec.platform.crypto.api;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Raw;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public interface CryptoDriver {

	void set_characterset(Varchar2 characterset);

	Varchar2 get_characterset();

	void set_db_characterset(Varchar2 db_characterset);

	Varchar2 get_db_characterset();

	void set_logname(Varchar2 logname);

	Varchar2 get_logname();

	void set_loglevel(Number loglevel);

	Number get_loglevel();

	void set_host(Varchar2 host);

	Varchar2 get_host();

	void set_port(Varchar2 port);

	Varchar2 get_port();

	Number begin(Varchar2 logname, Number loglevel, Varchar2 characterset, Varchar2 db_characterset);

	Number sign_data(Varchar2 alias, Raw data, Raw sign);

	/**
	 * Unlike sign_data, which takes Raw data, this method takes the data as a plain Object.
	 */
	Number verify_data_sign(Varchar2 alias, Object data, Raw cert, Varchar2 sign, Raw sign1);

	Number sign_file(Varchar2 alias, Varchar2 file_name);

	Number verify_file_sign(Varchar2 alias, Varchar2 file_name, Number signNum, Raw sign1);

	Number hash_file(Varchar2 file_name, Raw hash);

	Number check_file_signs(Varchar2 alias, Varchar2 file_name, Number cntSigns, Varchar2 resultcode, Raw cert);

	Number err_msg(Raw codepage);

	void end();

	void release();

	Boolean connected();


}
