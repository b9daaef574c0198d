/*
 * Holds the record and index-by table types used to pass lists of classifier ids with their names,
 * levels and reference counts, plus the table of reference strings that the topological sort takes
 * alongside them. Records copy field by field through assign, and each table's copy builds a new
 * table of its own class and assigns into it. The ordering, sorting and package-error entry points
 * raise NotImplemented. Their shorter overloads supply the trailing defaults: a null maximum
 * level, a FALSE pipe flag, a TRUE title flag and a null owner.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

@SuppressWarnings("serial")
public class class_utils extends CorePackage {
    private static final long serialVersionUID = -72870180771934317L;

    public class_utils(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    /**
     * One entry of an id list. Every field is a final holder, so values change through assign and
     * the fields themselves are never replaced.
     */
    public static class id_rec implements Clonable<id_rec>
    {
        public final Varchar2 id = new Varchar2();
        public final Varchar2 name = new Varchar2();
        public final Number clevel = new Number();
        public final Number refs = new Number();

        public id_rec() {
        }

        public id_rec(id_rec other) {
            this();
            assign(other);
        }

        public void assign(id_rec other)
        {
            // A null source resets this record by copying from a freshly constructed instance
            // instead of throwing.
            if (other == null) {
                assign(new id_rec());
            } else {
                id.assign(other.id);
                name.assign(other.name);
                clevel.assign(other.clevel);
                refs.assign(other.refs);
            }
        }

        @Override
        public id_rec copy() {
            // The new record has its own field holders, filled through assign from this one.
            id_rec cpy = new id_rec();
            cpy.assign(this);
            return cpy;
        }
    }

    public static class id_tab
        extends IndexByTable<Number,id_rec>
    {
        private static final long serialVersionUID = 1L;

        public id_tab()
        {
          // Keyed by Number, with a null Number and the element class handed to TableTraits.
          // createValue returns a blank id_rec for the base table to use.
          super(new TableTraits<Number,id_rec>(Null.toNumber(),id_rec.class));
        }

        @Override
        public IndexByTable<Number, id_rec> copy() {
            id_tab tbl = new id_tab();
            tbl.assign(this);
            return tbl;
        }

        @Override protected id_rec createValue() {return new id_rec();}
    }

    @SuppressWarnings("serial")
    public static class ref_tab_ex 
        extends IndexByTable<Number, constant.refstring_table>
    {
        private static final long serialVersionUID = 1L;

        /**
         * A separate nested id_rec and id_tab with the same fields as the outer ones. They are
         * distinct Java types, so class_utils.id_tab and ref_tab_ex.id_tab cannot be passed in
         * place of each other.
         */
        public static class id_rec implements Clonable<id_rec>
        {
            public final Varchar2 id = new Varchar2();
            public final Varchar2 name = new Varchar2();
            public final Number clevel = new Number();
            public final Number refs = new Number();

            public id_rec()
            {
            }

            public id_rec(id_rec other)
            {
                this();
                assign(other);
            }

            public void assign(id_rec other)
            {
                if (other == null) {
                    assign(new id_rec());
                } else {
                    id.assign(other.id);
                    name.assign(other.name);
                    clevel.assign(other.clevel);
                    refs.assign(other.refs);
                }
            }

            @Override
            public id_rec copy()
            {
                id_rec cpy = new id_rec();
                cpy.assign(this);
                return cpy;
            }
        }

        public static class id_tab
            extends IndexByTable<Number, id_rec>
        {
            private static final long serialVersionUID = 1L;

            public id_tab()
            {
              super(new TableTraits<Number, id_rec>(Null.toNumber(), id_rec.class));
            }

            @Override
            public IndexByTable<Number, id_rec> copy() {
                id_tab tbl = new id_tab();
                tbl.assign(this);
                return tbl;
            }

            @Override protected id_rec createValue() {return new id_rec();}
        }

        public ref_tab_ex()
        {
            // Elements are constant.refstring_table values indexed by Number, giving one
            // reference-string table per numeric key. This is the type of the rtab argument of
            // sort_scan_ex.
            super(new TableTraits<Number, constant.refstring_table>(Null.toNumber(), constant.refstring_table.class));
        }

        @Override
        public IndexByTable<Number, constant.refstring_table> copy() {
            ref_tab_ex tbl = new ref_tab_ex();
            tbl.assign(this);
            return tbl;
        }

        @Override
        protected constant.refstring_table createValue() {
            return new constant.refstring_table();
        }
    }

    /**
     * Упорядочивает зависимые объекты
     */
    public void arrange_id_list(id_tab p_tbl, Number p_max_level){
        throw new NotImplemented(getClass().getName());
    }
    public void arrange_id_list(id_tab p_tbl){
        // The maximum level defaults to a null Number.
        arrange_id_list(p_tbl,Null.toNumber());
    }

    /**
     * Топологическая сортировка классов
     */
    public Number sort_scan_ex(id_tab ctab, ref_tab_ex rtab, ru.fentetec.platform.core.runtime.type.Boolean _p_pipe){
        throw new NotImplemented(getClass().getName());
    }
    public Number sort_scan_ex(id_tab ctab, ref_tab_ex rtab){
        // The pipe flag defaults to FALSE.
        return sort_scan_ex(ctab,rtab,ru.fentetec.platform.core.runtime.type.Boolean.FALSE);
    }

    public Varchar2 package_errors(Varchar2 p_package, ru.fentetec.platform.core.runtime.type.Boolean _p_title, Varchar2 _p_owner){
        throw new NotImplemented(getClass().getName());
    }
    public Varchar2 package_errors(Varchar2 p_package, ru.fentetec.platform.core.runtime.type.Boolean _p_title){
        return package_errors(p_package,_p_title,Null.toVarchar2());
    }
    public Varchar2 package_errors(Varchar2 p_package){
        // The title flag defaults to TRUE, and the two-argument form then adds a null owner.
        return package_errors(p_package,ru.fentetec.platform.core.runtime.type.Boolean.TRUE);
    }
}
