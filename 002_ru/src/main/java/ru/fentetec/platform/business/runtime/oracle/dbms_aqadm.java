package ru.fentetec.platform.business.runtime.oracle;

/*
 *  Вспомогательный пакет для поддержки бизнес-логики и совместимости с Oracle.
 */
@Deprecated
public class dbms_aqadm extends ru.fentetec.platform.oracle.runtime.dbms_aqadm {
}
