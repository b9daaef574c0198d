/*
 * Holds a reference id in an internal form INT and exposes it in an external form EXT, using the
 * subclass-supplied conversions toIntId and toExtId. Setting an EXT id converts it to INT, except
 * that a null or null-valued EXT stores no internal id. All comparison operations convert back to
 * EXT through getId() and delegate to the external type, so they return its three-valued Boolean.
 * equals, hashCode and toString also go through getId().
 */
package ru.fentetec.platform.business.runtime.type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import ru.fentetec.platform.core.runtime.type.Boolean;
import ru.fentetec.platform.core.runtime.type.Clonable;
import ru.fentetec.platform.core.runtime.type.Element;
import ru.fentetec.platform.core.runtime.type.Nullable;
import ru.fentetec.platform.core.runtime.type.Number;

public abstract class BaseRef<EXT extends Comparable<EXT> & Nullable & Element<EXT>,INT> extends BaseObject implements Comparable<BaseRef<EXT,INT>>, Clonable<BaseRef<EXT,INT>>, JavaName {
	protected INT id;
	/**
	 * Set by setId(INT) to whether the stored internal id is null; starts true because a new ref
	 * has no id.
	 */
	protected boolean isEmpty = true;
	
	
	protected BaseRef() {
		
	}
	
	
	protected BaseRef(EXT id) {
		setId( id );
	}
	
	protected BaseRef(INT id) {
		setId( id );
	}
	
	
	
	public EXT getId() {
		return toExtId( id );
	}
	
	
	public void setId(EXT id) {
		// A null reference, or an external id that reports itself null, stores a null internal id;
		// any other id is converted with toIntId and passed to setId(INT).
		if ( id == null || id.isNull_booleanValue() )
			this.id = null;
		else setId( toIntId(id) );		
	}
	
	
	public void setId(INT id) {
		this.id = id;
		isEmpty = (id == null);
	}
	
	
	public String toString() {
		return new ToStringBuilder(this)
			.append("id", getId())
			.toString();
	}
	
	
	public boolean equals(final Object other) {
		if ( other instanceof BaseRef ) {
			Object thisId = getId();
			Object otherId = BaseRef.class.cast(other).getId();
			
			// The two external ids must have the same runtime class before their values are
			// compared, so refs whose id types differ are never equal.
			return thisId.getClass().equals( otherId.getClass() ) && 
					new EqualsBuilder()
						.append(thisId, otherId)
						.isEquals();
		} else
			return false;
	}

	
	 public int hashCode() {
		return new HashCodeBuilder()
          .append( getId() )
          .toHashCode();
	 }
	 
	
	 public abstract Number get$Key();

	
	/**
	 * Both eq and ne compare external ids, so a null id on either side gives the external type's
	 * null-aware result rather than false.
	 */
	public Boolean eq(BaseRef<EXT,INT> other) {
		return getId().eq( other.getId() );
	}	

	
	public Boolean ne(BaseRef<EXT,INT> other) {
		return getId().ne( other.getId() );
	}
	
	
	public Boolean eq(EXT id) {
		return getId().eq(id);
	}	
	
	public Boolean ne(EXT id) {
		return getId().ne(id);
	}
	
	
	/**
	 * The INT argument is first converted with toExtId, so it is compared in the same form as this
	 * ref's id.
	 */
	public Boolean eq(INT other) {
		return getId().eq( toExtId(other) );
	}	
	
	public Boolean ne(INT id) {
		return getId().ne( toExtId(id) );
	}
	
	
	public Boolean isNull() {
		return getId().isNull();
	}


	public boolean isNull_booleanValue() {
		return getId().isNull_booleanValue();
	}


	public Boolean in(EXT[] ids) {
		return getId().in(ids);
	}
	
	
	public Boolean in(BaseRef<EXT,INT>[] ids) {
		// A null id makes membership unknown, so NULL is returned before the array is read.
		if ( getId().isNull_booleanValue() )
			return Boolean.NULL;
		
		// Stops at the first element whose id is eq to this one; e.g. for this id 5 and refs with
		// ids 3 and 5, the second pass returns TRUE, while ids 3 and 4 give FALSE.
		for ( int i = 0; i < ids.length; ++i )
			if ( getId().eq(ids[i].getId()).booleanValue() )
				return Boolean.TRUE;
		
		return Boolean.FALSE;
	}
	

	@Override
	public int compareTo(BaseRef<EXT, INT> o) {
		// A null other ref counts as equal only when this ref's id is null as well; otherwise the
		// external ids decide the order.
		if ( o == null && isNull_booleanValue() )
			return 0;

		return getId().compareTo(o.getId());
	}
	

	@Override
	public String getJavaName(String qual) {
		return null;
	}
	
	
	/**
	 * Метод для безопасного приведения внешнего идентификатора к внутреннему
	 */
	protected abstract INT toIntId(EXT id);
	
	/**
	 * Метод для безопасного приведения внутреннего идентификатора к внешнему
	 */
	protected abstract EXT toExtId(INT id); 
}
