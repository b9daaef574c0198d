/*
 * Value object for a method named by id. Equality and hash code use only id, so two operations
 * with the same id but different names count as one set entry.
 */
package ru.fentetec.platform.compiler.orm.recompile;

public class Operation {
  private String id;
  private String class_name;
  private String short_name;
  
  @Override
  public boolean equals(Object o) {
    if (o==null) return false;
    if (!(o instanceof Operation)) return false;
    return id.equals (((Operation)o).id);
  }
  
  @Override
  public int hashCode() {
    return id.hashCode ();	  
  }
  
  @Override
  public String toString () {
    return "METHOD ["+class_name+"].["+short_name+"] "+id;	  
  }
  
  // ctor
  public Operation (String id, String class_name, String short_name) {
	this.id = id;
	this.class_name = class_name;
	this.short_name = short_name;  
  }
}
