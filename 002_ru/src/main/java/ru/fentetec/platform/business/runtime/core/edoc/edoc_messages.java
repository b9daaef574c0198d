/*
 * Holds the fixed reason names, their numeric codes and the error-parameter names that the
 * e-document code writes into and reads from error messages, grouped in two nested holder types
 * whose fields get constant values when an instance is built. Callers create their own holder
 * instances, as edoc_utils does for its reason and params fields, and read the fields directly.
 * The enclosing package class keeps no state of its own and its initialize does nothing, so no
 * call order is needed before the holders are used. Each holder has an assign that overwrites
 * every field of one instance from the matching field of another.
 */
package ru.fentetec.platform.business.runtime.core.edoc;

import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Пакет с часто используемыми сообщениями подсистемы "ЭД".
 */
public class edoc_messages extends ru.fentetec.platform.core.runtime.type.Package {

    /**
     * Fixed serial version for Java serialization of this package object; changing it breaks
     * reading of instances serialized with the earlier value.
     */
    private static final long serialVersionUID = 1L;
    
    /** Расшифровка причин ошибок (атрибут REASON) и их коды. */
    public static class reason_error_t {

        /** SIGN_DAT_IS_ABSENT */
        public final Varchar2 sign_dat_is_absent = new Varchar2("SIGN_DAT_IS_ABSENT");

        /** Код SIGN_DAT_IS_ABSENT */
        public final ru.fentetec.platform.core.runtime.type.Number sign_dat_is_absent_err = new ru.fentetec.platform.core.runtime.type.Number(-100);

        /** NOT_IN_AS_MODE */
        public final Varchar2 not_in_as_mode = new Varchar2("NOT_IN_AS_MODE");

        /** Код NOT_IN_AS_MODE */
        public final ru.fentetec.platform.core.runtime.type.Number not_in_as_mode_err = new ru.fentetec.platform.core.runtime.type.Number(-101);

        /** SIGNED_TWICE */
        public final Varchar2 signed_twice = new Varchar2("SIGNED_TWICE");

        /** Код SIGNED_TWICE */
        public final ru.fentetec.platform.core.runtime.type.Number signed_twice_err = new ru.fentetec.platform.core.runtime.type.Number(-102);

        /** REGLAMENT_IS_ABSENT */
        public final Varchar2 reglament_is_absent = new Varchar2("REGLAMENT_IS_ABSENT");

        /** Код REGLAMENT_IS_ABSENT */
        public final ru.fentetec.platform.core.runtime.type.Number reglament_is_absent_err = new ru.fentetec.platform.core.runtime.type.Number(-103);

        /** EMPTY_CLS_FRM_MAP_METH */
        public final Varchar2 empty_cls_frm_map_meth = new Varchar2("EMPTY_CLS_FRM_MAP_METH");

        /** Код EMPTY_CLS_FRM_MAP_METH */
        public final ru.fentetec.platform.core.runtime.type.Number empty_cls_frm_map_meth_err = new ru.fentetec.platform.core.runtime.type.Number(-104);

        /** NOT_ENOUGH_SIGNS */
        public final Varchar2 not_enough_signs = new Varchar2("NOT_ENOUGH_SIGNS");

        /** Код NOT_ENOUGH_SIGNS */
        public final ru.fentetec.platform.core.runtime.type.Number not_enough_signs_err = new ru.fentetec.platform.core.runtime.type.Number(-105);

        /** ROLE_NOT_FOUND */
        public final Varchar2 role_not_found = new Varchar2("ROLE_NOT_FOUND");

        /** Код ROLE_NOT_FOUND */
        public final ru.fentetec.platform.core.runtime.type.Number role_not_found_err = new ru.fentetec.platform.core.runtime.type.Number(-106);

        /** CERTIFICATE_NOT_FOUND */
        public final Varchar2 certificate_not_found = new Varchar2("CERTIFICATE_NOT_FOUND");

        /** Код CERTIFICATE_NOT_FOUND */
        public final ru.fentetec.platform.core.runtime.type.Number certificate_not_found_err = new ru.fentetec.platform.core.runtime.type.Number(-107);

        /** CERTIFICATE_IS_LOCKED */
        public final Varchar2 certificate_is_locked = new Varchar2("CERTIFICATE_IS_LOCKED");

        /** Код CERTIFICATE_IS_LOCKED */
        public final ru.fentetec.platform.core.runtime.type.Number certificate_is_locked_err = new ru.fentetec.platform.core.runtime.type.Number(-108);

        /** CHECK_DATE_ERROR */
        public final Varchar2 check_date_error = new Varchar2("CHECK_DATE_ERROR");

        /** Код CHECK_DATE_ERROR */
        public final ru.fentetec.platform.core.runtime.type.Number check_date_error_err = new ru.fentetec.platform.core.runtime.type.Number(-109);

        /** UNKNOWN_SIGNER */
        public final Varchar2 unknown_signer = new Varchar2("UNKNOWN_SIGNER");

        /** Код UNKNOWN_SIGNER */
        public final ru.fentetec.platform.core.runtime.type.Number unknown_signer_err = new ru.fentetec.platform.core.runtime.type.Number(-110);

        /** BAD_SIGNATURE */
        public final Varchar2 bad_signature = new Varchar2("BAD_SIGNATURE");

        /** NOT_VERIFIED */
        public final Varchar2 not_verified = new Varchar2("NOT_VERIFIED");

        /** NOT_SIGNED */
        public final Varchar2 not_signed = new Varchar2("NOT_SIGNED");

        /** EXTPROC_LIB */
        public final Varchar2 extproc_lib = new Varchar2("EXTPROC_LIB");

        /** METH_NOT_IN_JOB */
        public final Varchar2 meth_not_in_job = new Varchar2("METH_NOT_IN_JOB");

        /** METH_NOT_FOUND */
        public final Varchar2 meth_not_found = new Varchar2("METH_NOT_FOUND");

        /** METH_NOT_IN_PROC */
        public final Varchar2 meth_not_in_proc = new Varchar2("METH_NOT_IN_PROC");

        /** USER_NOT_DELETED */
        public final Varchar2 user_not_deleted = new Varchar2("USER_NOT_DELETED");

        /** ROLE_NOT_TYPED */
        public final Varchar2 role_not_typed = new Varchar2("ROLE_NOT_TYPED");

        /** ROLE_NOT_UNTYPED */
        public final Varchar2 role_not_untyped = new Varchar2("ROLE_NOT_UNTYPED");

        /** TYPE_NOT_LOCKED */
        public final Varchar2 type_not_locked = new Varchar2("TYPE_NOT_LOCKED");

        /** TYPE_NOT_UNLOCKED */
        public final Varchar2 type_not_unlocked = new Varchar2("TYPE_NOT_UNLOCKED");

        /** CERTIFICATE_NOT_LOCKED */
        public final Varchar2 certificate_not_locked = new Varchar2("CERTIFICATE_NOT_LOCKED");

        /** CERTIFICATE_NOT_UNLOCKED */
        public final Varchar2 certificate_not_unlocked = new Varchar2("CERTIFICATE_NOT_UNLOCKED");

        /** CERTIFICATE_NOT_DELETED */
        public final Varchar2 certificate_not_deleted = new Varchar2("CERTIFICATE_NOT_DELETED");

        /** CERTIFICATE_IS_EXPIRED */
        public final Varchar2 certificate_is_expired = new Varchar2("CERTIFICATE_IS_EXPIRED");

        /** MEMBER_NOT_LOCKED */
        public final Varchar2 member_not_locked = new Varchar2("MEMBER_NOT_LOCKED");

        /** MEMBER_NOT_UNLOCKED */
        public final Varchar2 member_not_unlocked = new Varchar2("MEMBER_NOT_UNLOCKED");

        /** ROLE_NOT_DELETED */
        public final Varchar2 role_not_deleted = new Varchar2("ROLE_NOT_DELETED");

        /** USER_HOLD_CERTIFICATE */
        public final Varchar2 user_hold_cert = new Varchar2("USER_HOLD_CERTIFICATE");

        /** USER_HOLD_CERTIFICATE_AH */
        public final Varchar2 user_hold_cert_ah = new Varchar2("USER_HOLD_CERTIFICATE_AH");

        /** PROCESS_HOLD_CERTIFICATE */
        public final Varchar2 process_hold_cert = new Varchar2("PROCESS_HOLD_CERTIFICATE");

        /** PROCESS_HOLD_CERTIFICATE_AH */
        public final Varchar2 process_hold_cert_ah = new Varchar2("PROCESS_HOLD_CERTIFICATE_AH");
        
        /**
         * Overwrites every field of this instance with the matching field of other, one call per
         * field in declaration order. The fields are final, so the copy goes through each Varchar2
         * or Number object's own assign instead of replacing references. A field added to the
         * class needs its own line here, or assign leaves that field at its initial value.
         */
        public void assign(reason_error_t other) {
            // Names and codes are copied as pairs for the eleven reasons from SIGN_DAT_IS_ABSENT
            // (-100) to UNKNOWN_SIGNER (-110). Each code is one below the previous one, so
            // CERTIFICATE_NOT_FOUND, the eighth, is -107.
            this.sign_dat_is_absent.assign(other.sign_dat_is_absent);
            this.sign_dat_is_absent_err.assign(other.sign_dat_is_absent_err);
            this.not_in_as_mode.assign(other.not_in_as_mode);
            this.not_in_as_mode_err.assign(other.not_in_as_mode_err);
            this.signed_twice.assign(other.signed_twice);
            this.signed_twice_err.assign(other.signed_twice_err);
            this.reglament_is_absent.assign(other.reglament_is_absent);
            this.reglament_is_absent_err.assign(other.reglament_is_absent_err);
            this.empty_cls_frm_map_meth.assign(other.empty_cls_frm_map_meth);
            this.empty_cls_frm_map_meth_err.assign(other.empty_cls_frm_map_meth_err);
            this.not_enough_signs.assign(other.not_enough_signs);
            this.not_enough_signs_err.assign(other.not_enough_signs_err);
            this.role_not_found.assign(other.role_not_found);
            this.role_not_found_err.assign(other.role_not_found_err);
            this.certificate_not_found.assign(other.certificate_not_found);
            this.certificate_not_found_err.assign(other.certificate_not_found_err);
            // CERTIFICATE_IS_LOCKED carries code -108, while CERTIFICATE_IS_EXPIRED further down
            // has only a name; copying one of them does not touch the other.
            this.certificate_is_locked.assign(other.certificate_is_locked);
            this.certificate_is_locked_err.assign(other.certificate_is_locked_err);
            this.check_date_error.assign(other.check_date_error);
            this.check_date_error_err.assign(other.check_date_error_err);
            this.unknown_signer.assign(other.unknown_signer);
            this.unknown_signer_err.assign(other.unknown_signer_err);
            // From BAD_SIGNATURE on, the reasons have names only and no _err code field, so a
            // single Varchar2 is copied for each.
            this.bad_signature.assign(other.bad_signature);
            this.not_verified.assign(other.not_verified);
            this.not_signed.assign(other.not_signed);
            this.extproc_lib.assign(other.extproc_lib);
            this.meth_not_in_job.assign(other.meth_not_in_job);
            this.meth_not_found.assign(other.meth_not_found);
            this.meth_not_in_proc.assign(other.meth_not_in_proc);
            // The lock, unlock, delete and type reasons that follow are copied the same way; none
            // of them has a numeric code in this class.
            this.user_not_deleted.assign(other.user_not_deleted);
            this.role_not_typed.assign(other.role_not_typed);
            this.role_not_untyped.assign(other.role_not_untyped);
            this.type_not_locked.assign(other.type_not_locked);
            this.type_not_unlocked.assign(other.type_not_unlocked);
            this.certificate_not_locked.assign(other.certificate_not_locked);
            this.certificate_not_unlocked.assign(other.certificate_not_unlocked);
            this.certificate_not_deleted.assign(other.certificate_not_deleted);
            this.certificate_is_expired.assign(other.certificate_is_expired);
            this.member_not_locked.assign(other.member_not_locked);
            this.member_not_unlocked.assign(other.member_not_unlocked);
            this.role_not_deleted.assign(other.role_not_deleted);
            // The field names here are shortened (user_hold_cert, process_hold_cert) while their
            // strings keep the full USER_HOLD_CERTIFICATE form, so search by the string when
            // tracing where a reason is raised.
            this.user_hold_cert.assign(other.user_hold_cert);
            this.user_hold_cert_ah.assign(other.user_hold_cert_ah);
            this.process_hold_cert.assign(other.process_hold_cert);
            this.process_hold_cert_ah.assign(other.process_hold_cert_ah);
        }
    }

    /** 
     * Имена параметров сообщений об ошибках.
     */
    public static class error_params_t {
        /** ERROR_CODE */
        public final Varchar2 error_code = new Varchar2("ERROR_CODE");

        /** ERROR_MSG */
        public final Varchar2 error_msg = new Varchar2("ERROR_MSG");

        /** REASON */
        public final Varchar2 reason = new Varchar2("REASON");

        /** CLASS_ID */
        public final Varchar2 class_id = new Varchar2("CLASS_ID");

        /** EDOC_TYPE_ID */
        public final Varchar2 edoc_type_id = new Varchar2("EDOC_TYPE_ID");

        /** OBJECT_ID */
        public final Varchar2 object_id = new Varchar2("OBJECT_ID");

        /** REQUIRED_SIGNS */
        public final Varchar2 required_signs = new Varchar2("REQUIRED_SIGNS");

        /** HAVE_SIGNS */
        public final Varchar2 have_signs = new Varchar2("HAVE_SIGNS");

        /** REMOVE_SIGN */
        public final Varchar2 remove_sign = new Varchar2("REMOVE_SIGN");

        /** CLS_FRM_MAP_METH */
        public final Varchar2 cls_frm_map_meth = new Varchar2("CLS_FRM_MAP_METH");

        /** STATE_ID */
        public final Varchar2 state_id = new Varchar2("STATE_ID");

        /** PROCEDURE */
        public final Varchar2 proc = new Varchar2("PROCEDURE");

        /** FILE_PATH */
        public final Varchar2 file_path = new Varchar2("FILE_PATH");

        /** KEY_ID */
        public final Varchar2 key_id = new Varchar2("KEY_ID");
        
        /**
         * Copies each of the fourteen parameter names from other into this instance through each
         * field's own assign, the same way reason_error_t.assign does; a new parameter needs a
         * matching line here.
         */
        public void assign(error_params_t other) {
            // ERROR_CODE, ERROR_MSG and REASON are the property names that
            // edoc_utils.format_err_msg writes and that extract_err_num and extract_err_mes read
            // back, so changing these strings changes the keys inside built error strings.
            this.error_code.assign(other.error_code);
            this.error_msg.assign(other.error_msg);
            this.reason.assign(other.reason);
            this.class_id.assign(other.class_id);
            this.edoc_type_id.assign(other.edoc_type_id);
            this.object_id.assign(other.object_id);
            this.required_signs.assign(other.required_signs);
            this.have_signs.assign(other.have_signs);
            this.remove_sign.assign(other.remove_sign);
            this.cls_frm_map_meth.assign(other.cls_frm_map_meth);
            this.state_id.assign(other.state_id);
            // The field is named proc, but its string is PROCEDURE.
            this.proc.assign(other.proc);
            this.file_path.assign(other.file_path);
            this.key_id.assign(other.key_id);
        }
    }

    /**
     * Empty because the nested holder types carry their own constants, so the package object has
     * nothing to load when the platform initializes it.
     */
    @Override
    public void initialize() {
    
    }

}
