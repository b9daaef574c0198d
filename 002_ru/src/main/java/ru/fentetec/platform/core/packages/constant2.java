/*
 * Declares index-by table types of strings and of LOB column storage records, plus the precision
 * and type-name constants for the NSTRING, NMEMO and NCLOB string kinds. The string tables differ
 * only in key type (Number or Varchar2) and in Java class. Each passes a null key of its key type
 * and the element class to TableTraits, builds blank elements in createValue, and copies by
 * creating a new table of the same class and assigning into it. Because the classes are distinct,
 * an nmemo_table is not an nstring_table, even though both map Number to Varchar2.
 */
package ru.fentetec.platform.core.packages;

import ru.fentetec.platform.core.packages.util.CorePackage;
import ru.fentetec.platform.core.packages.util.CorePackageProvider;
import ru.fentetec.platform.core.runtime.type.IndexByTable;
import ru.fentetec.platform.core.runtime.type.Null;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class constant2 extends CorePackage {

    private static final long serialVersionUID = -9097892607300143901L;

    public constant2(CorePackageProvider packageProvider) {
        super(packageProvider);
    }

    @SuppressWarnings("serial")
    public static class nstring_table extends IndexByTable<Number, Varchar2> {
        private static final long serialVersionUID = 1L;

        public nstring_table() {
            // The null Number given to TableTraits matches the Number key type, just as the
            // Varchar2-keyed tables below pass a null Varchar2.
            super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
        }

        @Override
        public IndexByTable<Number, Varchar2> copy() {
            nstring_table tbl = new nstring_table();
            tbl.assign(this);
            return tbl;
        }

        @Override protected Varchar2 createValue() {return new Varchar2();}
    }

    /** table of nmemo strings */
    public static class nmemo_table extends IndexByTable<Number, Varchar2> {
        private static final long serialVersionUID = 1L;

        public nmemo_table() {
            super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
         }
          
         @Override
         public IndexByTable<Number, Varchar2> copy() {
             nmemo_table tbl = new nmemo_table();
             tbl.assign(this);
             return tbl;
         }  
         
         @Override protected Varchar2 createValue() {return new Varchar2();}
     }
      
     @SuppressWarnings("serial")
     /** index by refstring */
     public static class nstring_table_s extends IndexByTable<Varchar2, Varchar2>{
         private static final long serialVersionUID = 1L;
         public nstring_table_s() {
             // Same element handling as nstring_table, but keyed by a Varchar2 string instead of a
             // Number.
             super(new TableTraits<Varchar2, Varchar2>(Null.toVarchar2(), Varchar2.class));
          }
          
         @Override
         public IndexByTable<Varchar2, Varchar2> copy() {
             nstring_table_s tbl = new nstring_table_s();
             tbl.assign(this);
             return tbl;
         }  
         
         @Override protected Varchar2 createValue() {return new Varchar2();}
     }     
      
     @SuppressWarnings("serial")
     /** index by refmemo */
     public static class nmemo_table_s extends IndexByTable<Varchar2, Varchar2>{
         private static final long serialVersionUID = 1L;
         public nmemo_table_s() {
             super(new TableTraits<Varchar2, Varchar2>(Null.toVarchar2(), Varchar2.class));
          }
          
         @Override
         public IndexByTable<Varchar2, Varchar2> copy() {
             nmemo_table_s tbl = new nmemo_table_s();
             tbl.assign(this);
             return tbl;
         }
         
         @Override protected Varchar2 createValue() {return new Varchar2();}
     }
      
     @SuppressWarnings("serial")
     public static class nclob_table extends IndexByTable<Number, Varchar2> {
         private static final long serialVersionUID = 1L;

         public nclob_table() {
             // NCLOB values are held as Varchar2 elements, like the other string tables.
             super(new TableTraits<Number, Varchar2>(Null.toNumber(), Varchar2.class));
          }
          
         @Override
         public IndexByTable<Number, Varchar2> copy() {
             nclob_table tbl = new nclob_table();
             tbl.assign(this);
             return tbl;
         }
         
         @Override protected Varchar2 createValue() {return new Varchar2();}
     }

     /**
      * nstr_prec (128) and nmemo_prec (2000) pair with the generic_nstring and nmemo type names
      * below. The NCLOB name has no precision constant here.
      */
     public static final Number nstr_prec = new Number(128L);

     public static final Number nmemo_prec = new Number(2000L);
      
     public static final Varchar2 generic_nstring = new Varchar2("NSTRING");

     public static final Varchar2 nmemo = new Varchar2("NMEMO");

     public static final Varchar2 generic_nclob = new Varchar2("NCLOB");
      
    /**
     * Pairs a column name with a tablespace. Both are final holders that change only through
     * assign.
     */
    public static class lob_column_storage_rec{
        public final Varchar2 column_name = new Varchar2();
        public final Varchar2 tablespace  = new Varchar2();
        
            /**
             * Reads the other record's fields directly, so the argument must be non-null. Unlike
             * the id_rec records, there is no reset-on-null branch.
             */
            public void assign(lob_column_storage_rec other) {
                this.column_name.assign(other.column_name);
                this.tablespace.assign(other.tablespace);
            }
    }

    @SuppressWarnings("serial")
    public static class lob_column_storage_tbl extends IndexByTable<Number,lob_column_storage_rec>{

        private static final long serialVersionUID = 1L;

        public lob_column_storage_tbl() {
            // Number-keyed table of storage records. createValue gives a record with fresh name
            // and tablespace holders.
            super(new TableTraits<Number,lob_column_storage_rec>(Null.toNumber(),lob_column_storage_rec.class));
         }
             
            @Override
            public IndexByTable<Number,lob_column_storage_rec> copy() {
                lob_column_storage_tbl tbl = new lob_column_storage_tbl();
                tbl.assign(this);
                return tbl;
            }

            @Override
            protected lob_column_storage_rec createValue() {
                return new lob_column_storage_rec();
            }
    }
}
