/*
 * Exposes five ERP wrapper operations as static methods that forward their arguments unchanged to
 * a Service implementation found by ServiceUtils.lookup. The only logic of its own is an overload
 * of return2klient_sendrejtoof that takes account numbers as Varchar2, converts them with
 * toNumber() and delegates to the Number form. Callers rely entirely on the looked-up
 * implementation for behaviour and results.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.core.runtime.type.Date;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

public class erp_wrappers extends Package {

	private static final long serialVersionUID = 4710711460276595238L;

	/**
	 * The contract the looked-up implementation must provide. Argument order and types here must
	 * match the static forwarders below, which pass values positionally.
	 */
	public interface Service {
		void return2klient_sendrejtoof(Number p_document_num, Date p_date_doc, Varchar2 p_pd_type, Number p_payer_acc, Number p_recip_acc, Number p_summa, Varchar2 p_pay_purpose, Number p_num_ibso, Varchar2 p_notes, Number p_result);

		void ofin_check_docum(Number p_document_num,Date p_date_doc,Varchar2 p_pd_type,Varchar2 p_payer_bank_bik,Varchar2 p_payer_acc,Varchar2 p_payer_name,Varchar2 p_payer_inn,Varchar2 p_payer_kpp,Varchar2 p_payer_coracc,Varchar2 p_recip_bank_bik,Varchar2 p_recip_acc,Varchar2 p_recip_coracc,Varchar2 p_recip_name,Varchar2 p_recip_inn,Varchar2 p_recip_kpp,Varchar2 p_cash_symb,Varchar2 p_sbp_serv,Number p_summa,Varchar2 p_pay_purpose,Varchar2 p_result,Varchar2 p_str);

		Varchar2 ofin_get_client_accounts();

		Varchar2 ofin_check_new_accounts(Varchar2 p_abs_code);

		void ofin_set_docum_state(Number p_document_num, Date p_date_doc, Varchar2 p_pd_type, Varchar2 p_payer_bank_bik, Varchar2 p_payer_acc, Varchar2 p_payer_name, Varchar2 p_payer_inn, Varchar2 p_payer_kpp, Varchar2 p_payer_coracc, Varchar2 p_recip_bank_bik, Varchar2 p_recip_acc, Varchar2 p_recip_coracc, Varchar2 p_recip_name, Varchar2 p_recip_inn, Varchar2 p_recip_kpp, Varchar2 p_sbp_serv, Number p_summa, Varchar2 p_pay_purpose, Varchar2 p_num_ibso, Number p_result);
	}
	
	/**
	 * The lookup runs on the first read of INSTANCE, when the holder class is initialized, and its
	 * result is then reused by every forwarder.
	 */
	private static class ServiceHolder {
		static final Service INSTANCE = ServiceUtils.lookup(Service.class);		
	}

	public static void return2klient_sendrejtoof(final Number p_document_num, final Date p_date_doc, final Varchar2 p_pd_type, final Number p_payer_acc, final Number p_recip_acc, final Number p_summa, final Varchar2 p_pay_purpose, final Number p_num_ibso, final Varchar2 p_notes, final Number p_result) {
		ServiceHolder.INSTANCE.return2klient_sendrejtoof(p_document_num, p_date_doc, p_pd_type, p_payer_acc, p_recip_acc, p_summa, p_pay_purpose, p_num_ibso, p_notes, p_result);
	}
	
	/**
	 * Differs from the method above only in taking the payer and recipient accounts as Varchar2.
	 * Both are converted with toNumber(), so the account text must be numeric for that conversion.
	 */
	public static void return2klient_sendrejtoof(final Number p_document_num, final Date p_date_doc, final Varchar2 p_pd_type, final Varchar2 p_payer_acc, final Varchar2 p_recip_acc, final Number p_summa, final Varchar2 p_pay_purpose, final Number p_num_ibso, final Varchar2 p_notes, final Number p_result) {
		return2klient_sendrejtoof(p_document_num, p_date_doc, p_pd_type, p_payer_acc.toNumber(), p_recip_acc.toNumber(), p_summa, p_pay_purpose, p_num_ibso, p_notes, p_result);
	}
	
	/**
	 * Passes all twenty-one arguments in the interface's order. Reordering either side would
	 * silently swap same-typed Varchar2 values.
	 */
	public static void ofin_check_docum(final Number p_document_num, final Date p_date_doc, final Varchar2 p_pd_type, final Varchar2 p_payer_bank_bik, final Varchar2 p_payer_acc, final Varchar2 p_payer_name, final Varchar2 p_payer_inn, final Varchar2 p_payer_kpp, final Varchar2 p_payer_coracc, final Varchar2 p_recip_bank_bik, final Varchar2 p_recip_acc, final Varchar2 p_recip_coracc, final Varchar2 p_recip_name, final Varchar2 p_recip_inn, final Varchar2 p_recip_kpp, final Varchar2 p_cash_symb, final Varchar2 p_sbp_serv, final Number p_summa, final Varchar2 p_pay_purpose, final Varchar2 p_result, final Varchar2 p_str) {
		ServiceHolder.INSTANCE.ofin_check_docum(p_document_num, p_date_doc, p_pd_type, p_payer_bank_bik, p_payer_acc, p_payer_name, p_payer_inn, p_payer_kpp, p_payer_coracc, p_recip_bank_bik, p_recip_acc, p_recip_coracc, p_recip_name, p_recip_inn, p_recip_kpp, p_cash_symb, p_sbp_serv, p_summa, p_pay_purpose, p_result, p_str);
	}

	public static Varchar2 ofin_get_client_accounts() {
		return ServiceHolder.INSTANCE.ofin_get_client_accounts();
	}

	public static Varchar2 ofin_check_new_accounts(final Varchar2 p_abs_code) {
		return ServiceHolder.INSTANCE.ofin_check_new_accounts(p_abs_code);
	}

	/**
	 * Passes all twenty arguments positionally, like ofin_check_docum. Here p_num_ibso is a
	 * Varchar2, unlike the Number form used in return2klient_sendrejtoof.
	 */
	public static void ofin_set_docum_state(final Number p_document_num,final Date p_date_doc,final Varchar2 p_pd_type,final Varchar2 p_payer_bank_bik,final Varchar2 p_payer_acc,final Varchar2 p_payer_name,final Varchar2 p_payer_inn,final Varchar2 p_payer_kpp,final Varchar2 p_payer_coracc,final Varchar2 p_recip_bank_bik,final Varchar2 p_recip_acc,final Varchar2 p_recip_coracc,final Varchar2 p_recip_name,final Varchar2 p_recip_inn,final Varchar2 p_recip_kpp,final Varchar2 p_sbp_serv,final Number p_summa,final Varchar2 p_pay_purpose,final Varchar2 p_num_ibso,final Number p_result) {
		ServiceHolder.INSTANCE.ofin_set_docum_state(p_document_num, p_date_doc, p_pd_type, p_payer_bank_bik, p_payer_acc, p_payer_name, p_payer_inn, p_payer_kpp, p_payer_coracc, p_recip_bank_bik, p_recip_acc, p_recip_coracc, p_recip_name, p_recip_inn, p_recip_kpp, p_sbp_serv, p_summa, p_pay_purpose, p_num_ibso, p_result);
	}

	/**
	 * The package needs no setup. All state lives behind ServiceHolder.
	 */
	@Override
	public void initialize() {
        // empty
	}
}
