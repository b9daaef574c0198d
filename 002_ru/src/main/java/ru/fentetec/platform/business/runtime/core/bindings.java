/*
 * Resolves attribute qualifiers and reference values for the business runtime. split_qual walks a
 * dotted qualifier through structure attributes until it meets a non-structure class. It splits
 * the qualifier into the part inside the starting class and the remainder past a reference.
 * qual2host calls it repeatedly to rewrite such a qualifier as a chain joined by "->".
 * get_value_ext dispatches on the qualifier prefix: object and system qualifiers go to
 * valmgr.get_value, and parameter or variable qualifiers go to par_var_value_ext, which reads them
 * from a method adapter; the system object id for %SYSTEM% qualifiers is package state filled by
 * initialize.
 */
package ru.fentetec.platform.business.runtime.core;

import ru.fentetec.platform.business.runtime.Packages;
import ru.fentetec.platform.business.runtime.method.MethodAdapter;
import ru.fentetec.platform.business.runtime.method.MethodStack;
import ru.fentetec.platform.core.container.dao.MetamodelDataAccess;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.packages.lib.CLASS_INFO_T;
import ru.fentetec.platform.core.runtime.exception.StatementIgnoredException;
import ru.fentetec.platform.core.runtime.standard;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

/**
 * Бизнес-пакет <code>bindings</code>.
 */
public class bindings
    extends ru.fentetec.platform.core.runtime.type.Package {

    /** Константы. */

    private static final long serialVersionUID = 1L;

    /** Переменные пакета. */

    private final Varchar2         system_id = new Varchar2();

    /** Аксессор к переменным пакета. */

    public  Varchar2  get_system_id()       { return this.system_id; }

    /**
     * Функция разбора квалификатора.
     * <p>Возвращает ссылку на класс, если квалификатор содержит ссылочные операции, иначе null.</p>
     */

    public  Varchar2 
    split_qual(  Varchar2    p_class_id      // начальный класс
               , Varchar2    p_qual          // квалификатор для разбора
               , Varchar2    p_self_qual     // (output) часть квалификатора принадлежащая классу начальному классу
               , Varchar2    p_ref_qual      // (output) часть квалификатора выходящая за пределы класса
               )
    {
        // The inputs are copied before any output is written because a caller may pass one object
        // as both the qualifier and an output, as qual2host does with ref_qual; the outputs are
        // assigned from these copies just before each return.
        Varchar2    plp$p_class_id  = new Varchar2(p_class_id);
        Varchar2    plp$p_qual      = new Varchar2(p_qual);
        Varchar2    plp$p_self_qual = new Varchar2(p_self_qual);
        Varchar2    plp$p_ref_qual  = new Varchar2(p_ref_qual);
        CLASS_INFO_T    v_class         = 
            new CLASS_INFO_T();
        Varchar2    v_class_id      = 
            new Varchar2();
        Varchar2    v_qual          = 
            new Varchar2();
        Varchar2    v_elem_sn       = 
            new Varchar2();
        Number  p1              = 
            new Number();
        Number  p2              = 
            new Number();

        plp$p_self_qual.assign(plp$p_qual);
        plp$p_ref_qual.assign(Null.toVarchar2());

        // A null or all-blank qualifier ends here, before any class check: the caller gets the
        // qualifier back as the self part, a null reference part and a null result.
        if (standard.rtrim(plp$p_qual).isNull_booleanValue())
        {
            p_self_qual.assign(plp$p_self_qual);
            p_ref_qual.assign(plp$p_ref_qual);
            return Null.toVarchar2();
        } 
        

        /* Проверяем и запоминаем имя класса */
        v_class_id.assign(plp$p_class_id);

        // v_class is passed to class_exist and is what the loop later reads for the current class,
        // so the starting class is checked before any qualifier element.
        if (!Packages.lib().class_exist(v_class_id, v_class)
                .booleanValue()) {
            Packages.message().err(
                    Integer.valueOf(-20999), "KRNL", "CLASS_NOT_FOUND",
                    v_class_id.getValue(), "SPLIT_QUAL");
        }

        /* 
        ** Цикл по элементам квалификатора
        */

        v_qual.assign(plp$p_qual.concat("."));
        // A trailing dot was appended so that the last element also ends at a dot that instr can
        // find; p1 is the 1-based start of the current element.
        p1.assign(1);

        while(true)
        {
            // p2 is the position of the dot ending the current element; instr gives 0 once p1 is
            // past the last dot, which means every element was consumed as a structure attribute.
            p2.assign(standard.instr(v_qual, new Varchar2("."), p1));

            /* Выход из функции (ссылок нет) */
            if (p2.eq(0).booleanValue())
            {
                // No reference was crossed, so the whole qualifier stays in the self part.
                // Example: qualifier A on a STRUCTURE class, where the first pass consumes A and
                // sets p1 to 3; instr on "A." from 3 gives 0, so null is returned whatever A's
                // class is.
                plp$p_self_qual.assign(plp$p_qual);
                plp$p_ref_qual.assign(Null.toVarchar2());
                p_self_qual.assign(plp$p_self_qual);
                p_ref_qual.assign(plp$p_ref_qual);
                return Null.toVarchar2();
            }

            /* Выход из цикла (текущий класс не является структурой) */
            if(!v_class.BASE_CLASS_ID.eq("STRUCTURE").booleanValue()) {
                // A class that is neither STRUCTURE nor REFERENCE, with qualifier text still left
                // at p1, is reported as BAD_QUALIFIER together with that remaining text.
                if (v_class.BASE_CLASS_ID.ne("REFERENCE").booleanValue() &&
                        p1.le(standard.length(plp$p_qual)).booleanValue()) {
                    Packages.message().err(
                            Integer.valueOf(-20999), "CLS", "BAD_QUALIFIER",
                            standard.substr(plp$p_qual, p1).getValue(),
                            v_class_id.getValue());
                }
                // The self part ends before the dot preceding p1 (length p1-2), and the reference
                // part starts at p1. Example: on a STRUCTURE class, "A.B" with A of base REFERENCE
                // leaves p1 at 3 after A, giving self part "A" and reference part "B".
                plp$p_self_qual.assign(standard.substr(plp$p_qual, new Number(1), p1.subtract(new Number(2))));
                plp$p_ref_qual.assign(standard.substr(plp$p_qual, p1));
                break;
            }

            /* Проверяем элемент квалификатора и запоминаем имя его класса */
            v_elem_sn.assign(standard.substr(v_qual, p1, p2.subtract(p1)));

            // attr_exist receives the element name, v_class and v_class_id; the next step reads
            // the class id from v_class, so the walk advances only through what this call leaves
            // in v_class.
            if (!Packages.lib().attr_exist(v_elem_sn, v_class, v_class_id)
                    .booleanValue()) {
                Packages.message().err(
                        Integer.valueOf(-20999), "CLS", "BAD_QUALIFIER",
                        v_elem_sn.getValue(), v_class_id.getValue());
            }

            v_class_id.assign(v_class.CLASS_ID);

            /* Продолжаем разбор */
            p1.assign(p2.add(1));
        }

        p_self_qual.assign(plp$p_self_qual);
        p_ref_qual.assign(plp$p_ref_qual);
        // Reached only through the break; returns the CLASS_REF of the class where the walk
        // stopped, which qual2host uses as the start class for the reference part.
        return new Varchar2(v_class.CLASS_REF);

    }

    /**
     *  Функция вычисления значения гиперквалификатора.
     */

    public  Varchar2 
    attr_value_ext(   Varchar2   p_obj_id        // идентификатор объекта
                    , Varchar2   p_qual          // квалификатор атрибута
                    , Varchar2   _p_class_id      // точка входа в класс
                    )
    {
        // A missing class id is replaced by a null Varchar2, so valmgr.get_value always receives
        // an object.
        Varchar2 p_class_id = (_p_class_id != null) ? _p_class_id : Null.toVarchar2();
        return valmgr.get_value(
            p_obj_id, p_qual, p_class_id);
    }

    /**
     * Значение параметра/переменной.
     */

    public  Varchar2
    par_var_value_ext( Varchar2    p_meth_id 
                     , Varchar2    p_qual)
    {
        // Delegates with a null index, which the three-argument form turns into a null Number.
        return par_var_value_ext(p_meth_id, p_qual, null);
    }
    
    public  Varchar2
    par_var_value_ext( Varchar2    p_meth_id 
                     , Varchar2    p_qual
                     , Number      _p_idx
                     )
    {
        Number p_idx = (_p_idx != null)? _p_idx: Null.toNumber();
        Varchar2       value          = Null.toVarchar2();
        // With no method id there is no method context to read from, so the statement is abandoned
        // with StatementIgnoredException; an unknown method id or a failed adapter init ends the
        // same way.
        if((p_meth_id == null) || (p_meth_id.isNull_booleanValue()))
            throw new StatementIgnoredException();
        MetaMethod method = MetamodelDataAccess.getInstance().getMethodById(p_meth_id.getValue());
        if(method == null) {
            throw new StatementIgnoredException();
        }
        MethodAdapter adapter = null;
        // Inside a running method call the adapter is taken from the method stack by method id;
        // with an empty stack a fresh adapter is built and initialized from the metamodel method
        // and its owner class.
        if(!MethodStack.get().isEmpty()) {
            adapter = (MethodAdapter) MethodStack.get().getMethodAdapter(p_meth_id.getValue());
        } else {
            adapter = new MethodAdapter(method.getId());
            try {
                adapter.init(method, null, method.getOwnerClass().getId(), false, false);
            } catch (Exception e) {
                throw new StatementIgnoredException();
            }
        }

        if(p_qual != null && !p_qual.isNull_booleanValue()) {
            Object obj = null;
            // Only the exact qualifier %PARAM%.<RESULT> reads the method result, and only when the
            // method has a result class; otherwise obj stays null and is converted without an
            // error.
            if(p_qual.eq("%PARAM%.<RESULT>").booleanValue()) {
                if(method.getResultClass() != null) {
                    obj = adapter.getResultAsObject();
                }
            } else {
                try {
                    // Any other qualifier, including the %PARAM%. or %VAR%. prefix that
                    // get_value_ext passes through, goes to getArgByQual; an exception there
                    // leaves obj null, which is then reported as VAR_NOT_FOUND.
                    obj = adapter.getArgByQual(p_qual.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(obj == null)
                    Packages.message().err(
                        Integer.valueOf(-20999), "PLP", "VAR_NOT_FOUND",
                            p_qual.getValue());
            }
            value.assign(MethodAdapter.getVarchar2ValueFromObject(obj));
        } else {
            // A null or empty qualifier is reported as VAR_NOT_FOUND, with null text when the
            // qualifier object itself is null.
            Packages.message().err(
                Integer.valueOf(-20999), "PLP", "VAR_NOT_FOUND",
                    p_qual != null ? p_qual.getValue() : null);
        }
        return value;
    }

    /*
     * Функция получения значения ссылки.
     * Ссылка может быть на объект, атрибут объекта, локальную переменную, системную константу.
     */

    public  Varchar2 
    get_value_ext(Varchar2        p_obj_id     // идентификатор элемента
               ,  Varchar2        p_xqual         // квалификатор элемента
                , Varchar2        _p_meth_id   // идентификатор метода в контексте  которого вычисляется значение
                , Varchar2        _p_class_id
                )
    {
        // Missing method and class ids become null Varchar2 values, so a %PARAM% or %VAR%
        // qualifier without a method id ends in StatementIgnoredException inside
        // par_var_value_ext.
        Varchar2 p_meth_id = (_p_meth_id != null) ? _p_meth_id : new Varchar2(Null.toVarchar2());
        Varchar2 p_class_id = (_p_class_id != null) ? _p_class_id : new Varchar2(Null.toVarchar2());

        Varchar2    v_qual          = 
            new Varchar2();
        Varchar2    v_obj_id        = 
            new Varchar2();
        Varchar2    v_class_id      = 
            new Varchar2();

        // Prefixes are matched by fixed-length substr, and each tail starts right after its
        // prefix: at 8 for the 7-character %THIS%. and at 10 for the 9-character %SYSTEM%.
        if(standard.substr(p_xqual, new Number(1) , new Number(7)).eq("%THIS%.").booleanValue()) {
            /* Это квалификатор с ссылкой на объект внутри которого мы сидим */
            /* В этом случае в качестве объекта используем входной параметр p_obj_id */
            v_obj_id.assign(p_obj_id);
            /* Для получения значения используем хвост оставшийся от квалификатора после %THIS%. */
            v_qual.assign(standard.substr(p_xqual, new Number(8)));
            v_class_id.assign(p_class_id);
        
        } else if(standard.substr(p_xqual, new Number(1) , new Number(9)).eq("%SYSTEM%.").booleanValue()) {
            /* Это квалификатор с ссылкой на системный объект 
            ** или одну из системных констант
            */

            /* В этом случае в качестве объекта используем ID системных переменных */
            v_obj_id.assign(this.get_system_id());
            /* Для получения значения используем хвост оставшийся от квалификатора после %SYSTEM%. */
            v_qual.assign(standard.substr(p_xqual, new Number(10)));
            /* В этом случае в качестве объекта используем идентификатор класса системных переменных */
            v_class_id.assign("SYSTEM");
        
        } else if(standard.substr(p_xqual, new Number(1) , new Number(8)).eq("%PARAM%.").booleanValue()) {
            // Parameter and variable qualifiers are passed on whole, prefix included, and p_obj_id
            // and p_class_id play no part.
            return this.par_var_value_ext(p_meth_id, p_xqual);
            
        } else if(standard.substr(p_xqual, new Number(1) , new Number(6)).eq("%VAR%.").booleanValue()) {
            return this.par_var_value_ext(p_meth_id, p_xqual);
            
        } else if(standard.substr(p_xqual, new Number(1) , new Number(6)).eq("%RTF%.").booleanValue()) {
            // An %RTF% qualifier yields null without any lookup.
            return Null.toVarchar2();
        } else {
            /* Это квалификатор с ссылкой на обычный объект
            ** Используем аргумент p_obj_id.
            */
            v_obj_id.assign(p_obj_id);
            // Any other qualifier is resolved unchanged against the given object and class.
            v_qual.assign(p_xqual);
            v_class_id.assign(p_class_id);
        }

        /* Вызываем valmgr.get_value для получения значения ссылки */
        return valmgr.get_value(v_obj_id, v_qual, v_class_id);
    }

    /** 
     * Процедура верификации объекта.
     */

    public  void
    validate(  Varchar2     p_meth_id        // идентификатор метода
               , Number       p_obj_id         // идентификатор проверяемого объекта
               )
    {
        // проверки не выполняются
    }

    @Override
    public void initialize() {
        // Fills system_id from valmgr._static for class SYSTEM; get_value_ext uses it as the
        // object id for %SYSTEM% qualifiers, so this must run before those are resolved.
        this.system_id.assign(valmgr._static(
            new Varchar2("SYSTEM"), null));
        
    }

    public  Varchar2
    qual2host(  Varchar2    p_class_id      // начальный класс  
               , Varchar2    p_qual          // хвостовой квалификатор 
               )
    {
        Varchar2    qual_class_id   = 
            new Varchar2();
        Varchar2    ref_class_id    = 
            new Varchar2();
        Varchar2    host_qual       = 
            new Varchar2();
        Varchar2    ref_qual        = 
            new Varchar2();
        Varchar2    self_qual       = 
            new Varchar2();
    


        /* Вырожденный случай, уже хостовый */
        if(standard.instr(p_qual, new Varchar2("->")).gt(0).booleanValue()) {
            // A qualifier that already contains "->" is returned unchanged, without class checks.
            return p_qual;
        }

        /* Выделяем часть квалификатора, задающую ссылочную операцию */
        ref_class_id.assign(this.split_qual(p_class_id, p_qual, self_qual, ref_qual));

        // host_qual starts with the part lying inside p_class_id; each reference part then appends
        // "->" and its own self part.
        host_qual.assign(self_qual);
        qual_class_id.assign(p_class_id);

        // Each pass uses the previous reference's target class as the new start and splits what
        // remains. ref_qual is both input and output of split_qual, so it shrinks each time, and
        // the loop ends once no reference part is left. Example: for "A.B.X", where A refers to
        // class D and B is a structure attribute of D, the result is "A->B.X".
        while(!ref_qual.isNull_booleanValue()) {
            qual_class_id.assign(ref_class_id);
            ref_class_id.assign(this.split_qual(qual_class_id, ref_qual, self_qual, ref_qual));
            host_qual.assign(host_qual.concat("->").concat(self_qual));
        }

        return host_qual;

    }
}
