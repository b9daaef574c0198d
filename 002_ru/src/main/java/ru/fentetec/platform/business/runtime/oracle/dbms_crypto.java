package ru.fentetec.platform.business.runtime.oracle;

/*
 *  Вспомогательный пакет для поддержки бизнес-логики и совместимости с Oracle.
 */
@Deprecated
public final class dbms_crypto extends ru.fentetec.platform.oracle.runtime.dbms_crypto {
}
