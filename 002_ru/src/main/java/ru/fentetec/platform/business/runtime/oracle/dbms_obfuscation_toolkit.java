package ru.fentetec.platform.business.runtime.oracle;

@Deprecated
public class dbms_obfuscation_toolkit extends ru.fentetec.platform.oracle.runtime.dbms_obfuscation_toolkit {

}
