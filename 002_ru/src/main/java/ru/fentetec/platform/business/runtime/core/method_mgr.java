package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.core.util.CorePackageProviderImpl;
import ru.fentetec.platform.core.runtime.exception.CoreRuntimeException;
import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;

/**
 * ********************************************************************************** Package method_mgr
 * 
 * ----------------------------------------------------------------------------------
 * Method management utilities.
 * ***********************************************************************************
 */
public final class method_mgr extends ru.fentetec.platform.core.packages.method_mgr {

	private static final long serialVersionUID = 3042350271676313021L;

	/**
	 * Contract for the implementation found through ServiceUtils.lookup. The public methods below
	 * only delegate to it and add no logic of their own.
	 */
	public interface Service {
		void delete_collection(Number collection_id, Varchar2 class_id);
		
		void clear_object_refcing(Varchar2 obj_id, Varchar2 class_id, Varchar2 new_id);
		
		Varchar2 create_method(Varchar2 class_id, Varchar2 method_type, Varchar2 meth_sn, Varchar2 meth_nm, Varchar2 use_new);
		
		Varchar2 copy_method(Varchar2 method_id, Varchar2 class_id, 	Varchar2 short_name, Varchar2 name, Varchar2 compile, Varchar2 copy_form, Varchar2 copy_bindings, Varchar2 id);

		void get_def_qual(Varchar2 p_class, Varchar2 p_qual, Varchar2 p_self, Varchar2 p_base, Varchar2 p_targ, Varchar2 p_kern, Varchar2 p_owner);
		
		Number check_bnd(Varchar2 class_id, Varchar2 method_id, Varchar2 qual, Varchar2 base);
		
	}
	
	/**
	 * Holder idiom: INSTANCE is looked up when a delegating method first touches ServiceHolder,
	 * not when method_mgr is constructed. The JVM's class-initialisation rules make this lookup
	 * happen once, even under concurrent first calls. If lookup throws, that first call fails with
	 * ExceptionInInitializerError and later ones with NoClassDefFoundError.
	 */
	private static class ServiceHolder {
		static final Service INSTANCE = ServiceUtils.lookup(Service.class);
	}
	
	public method_mgr(){
		super(new CorePackageProviderImpl());
	}
	
		/**
     * Delete specified methods from collection.
     * @param collection_id id of collection
     * @param class_id qualifier for class
     */
    public void delete_collection(Number collection_id, Varchar2 class_id) {
        
    	ServiceHolder.INSTANCE.delete_collection(collection_id, class_id);
    }
    
    @Override
    public Varchar2 interface_package_name(Varchar2 method_id_) {
        // The name is the fixed prefix plus the id, e.g. method id "123" gives "Z$U$123".
        return new Varchar2("Z$U$").concat(method_id_);
    }

    /**
     * The procedure returns a profile - attribute mapping for the specificied method.
     * @param p_class OUTPUT profile metaclass (super-metaclass for the class lacking the method
     *    if there are several type)
     * @param p_qual OUTPUT qualifier of the underlying attribute 
     * @param p_self OUTPUT qualifier in the case when the method refers to the object itself
     * @param p_base OUTPUT flag specifying whether the method should be interpreted as a basic one
     */
    public void get_def_attr(Varchar2 p_class, Varchar2 p_qual, Varchar2 p_self,
            Varchar2 p_base) {
        // Throwaway holders for the three extra outputs of get_def_qual. Whatever is written into
        // them is dropped, so callers see only p_class, p_qual, p_self and p_base.
        Varchar2 v_targ = Null.toVarchar2();
    	Varchar2 v_own = Null.toVarchar2(); 
    	Varchar2 v_kern = Null.toVarchar2();

    	get_def_qual(p_class, p_qual, p_self, p_base, v_targ, v_kern, v_own);       
    }
    
    /**
     * The procedure returns a profile - attribute mapping for the specificied method.
     * @param p_class OUTPUT profile metaclass (super-metaclass for the class lacking the method
     *    if there are several type)
     * @param p_qual OUTPUT qualifier of the underlying attribute 
     * @param p_self OUTPUT qualifier in the case when the method refers to the object itself
     * @param p_base OUTPUT flag specifying whether the method should be interpreted as a basic one
     * @param p_targ OUTPUT profile qualifier of the attribute targeted by the method
     * @param p_kern OUTPUT qualifier of the underlying attribute of the blank relative of the profile
     * @param p_owner OUTPUT profile (super-metaclass for the class lacking the method
     *    if there are several type), to which the underlying cursor is attributed in the
     *    default header profile template
     */

    public void get_def_qual(Varchar2 p_class, Varchar2 p_qual, Varchar2 p_self,
            Varchar2 p_base, Varchar2 p_targ, Varchar2 p_kern, Varchar2 p_owner) {
		ServiceHolder.INSTANCE.get_def_qual(p_class, p_qual, p_self, p_base, p_targ, p_kern, p_owner);
	}

    /**
     * Replace references to the object by references to a new object for
     * all methods of class class_id and its subclasses.
     * @param obj_id identifier of the deleted object
     * @param class_id metaclass qualifier for the class the object belongs to
     * @param new_id id of the object to replace deleted object
     */
    public void clear_object_refcing(Varchar2 obj_id, Varchar2 class_id,
            Varchar2 new_id) {
        
    	ServiceHolder.INSTANCE.clear_object_refcing(obj_id, class_id, new_id);
    }

    public void clear_object_refcing(Varchar2 obj_id, Varchar2 class_id) {
	  // The omitted new_id is passed as a freshly constructed Varchar2, not as Null.toVarchar2().
	  clear_object_refcing(obj_id, class_id, new Varchar2());
    }

    public void clear_object_refcing(Varchar2 obj_id) {
	  // Both class_id and new_id are passed as freshly constructed Varchar2 values.
	  clear_object_refcing(obj_id, new Varchar2(), new Varchar2()); 
    }

    
    /**
     * Create a new method in the business package for the given class.
     * @param class_id class of the new method
     * @param method_type type of the newly created method (LM - logical method,
     *    PA - parameterized attribute,  MM - macromethod, AM - attribute method etc.)
     * @param meth_sn working qualifier (short name) of the method
     * @param meth_nm meaningful name of he new method
     * @param use_new flag signifying whether a new method should be created if the 
     *   user has only access to a method from superclass.
     * @return id of the created method. 
     */
    public Varchar2 create_method(Varchar2 class_id, Varchar2 method_type,
            Varchar2 meth_sn, Varchar2 meth_nm, Varchar2 use_new) {
        
    	return ServiceHolder.INSTANCE.create_method(class_id, method_type, meth_sn, meth_nm, use_new);
    }

    public Varchar2 create_method(Varchar2 class_id, Varchar2 method_type,
            Varchar2 meth_sn, Varchar2 meth_nm) {
	  // The omitted use_new is passed as a freshly constructed Varchar2.
	  return create_method(class_id, method_type,	meth_sn, meth_nm, new Varchar2());	
    }

    /**
     * A new method equivalent to this method is created.
     * @param method_id object identifier
     * @param class_id identifier of the new class
     * @param short_name short name of the new method
     * @param name name of the new method
     * @param compile compile flag (default "0")
     * @param copy_form form copy flag (default "1")
     * @param copy_bindings bindings copy flag (default "1")
     * @param id identifier for the created method
     * @return identifier of the created method
     */
    public Varchar2 copy_method(Varchar2 method_id, Varchar2 class_id,
            Varchar2 short_name, Varchar2 name, Varchar2 compile,
            Varchar2 copy_form, Varchar2 copy_bindings, Varchar2 id) {
        
    	return ServiceHolder.INSTANCE.copy_method(method_id, class_id, short_name, name, compile, copy_form, copy_bindings, id);
    }
    
    public Varchar2 copy_method(Varchar2 method_id, Varchar2 class_id,
            Varchar2 short_name, Varchar2 name, Varchar2 compile,
            Varchar2 copy_form, Varchar2 copy_bindings) {
    	// The overloads below fill defaults from the right. For example, copy_method(m, c, sn, nm)
    	// ends up as compile "0", copy_form "1", copy_bindings "1", with id as a new Varchar2.
    	return copy_method(method_id, class_id, short_name, name, compile, copy_form, copy_bindings, new Varchar2());	
    }

    public Varchar2 copy_method(Varchar2 method_id, Varchar2 class_id,
            Varchar2 short_name, Varchar2 name, Varchar2 compile,
            Varchar2 copy_form) {
    	return copy_method(method_id, class_id, short_name, name, compile, copy_form, new Varchar2("1"));	
    }

    public Varchar2 copy_method(Varchar2 method_id, Varchar2 class_id,
            Varchar2 short_name, Varchar2 name, Varchar2 compile) {
    	return copy_method(method_id, class_id, short_name, name, compile, new Varchar2("1"));	
    }

    public Varchar2 copy_method(Varchar2 method_id, Varchar2 class_id,
            Varchar2 short_name, Varchar2 name) {
    	return copy_method(method_id, class_id, short_name, name, new Varchar2("0"));	
    }

    
    /**
     * Create an interface package for a business package method (not supported).
     * @param method_id id of method
     */
    public void create_method_interface(Varchar2 method_id) {
      // Passes Java null, not platform Null, for both flags; every variant ends in the throwing
      // overload.
      create_method_interface(method_id, null, null);
    }

    /**
     * Create an interface package for a business package method (not supported).
     * @param method_id id of method
     */
    public void create_method_interface(Varchar2 method_id, Boolean p_error) {
      create_method_interface(method_id, p_error, null);
    }

    /**
     * Create an interface package for a business package method (not supported).
     * @param method_id id of method
     */
    public void create_method_interface(Varchar2 method_id, Boolean p_error, Boolean p_refcing) {
    	// All create_method_interface overloads reach this line, so each call always throws
    	// CoreRuntimeException whatever the arguments.
    	throw new CoreRuntimeException("NOT IMPLEMENTED");
    }
    
}
