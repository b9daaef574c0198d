/*
 * Describes one column of a view's print layout, with its print name, position, alias, width and
 * text settings. Identity combines the owner view, print name and alias, so one alias can appear
 * under several print names of the same view.
 */
package ru.fentetec.platform.core.container.orm.metamodel;

import java.io.Serializable;

import ru.fentetec.platform.core.container.orm.CoreObject;
import ru.fentetec.platform.core.container.util.CoreObjectUtils;

/**
 * Колонки печатного образа мета-представления.
 */
public class MetaViewPrintColumn extends CoreObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private MetaView ownerView;
	private String printName;
	private int position;
	private String alias;
	private String oper;
	/**
	 * Primitive int, so an unset width reads as 0.
	 */
	private int width;
	private String quote;
	private String align;

	public MetaView getOwnerView() {
		return ownerView;
	}

	public void setOwnerView(MetaView ownerView) {
		this.ownerView = ownerView;
	}

	public String getPrintName() {
		return printName;
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getOper() {
		return oper;
	}

	public void setOper(String oper) {
		this.oper = oper;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetaViewPrintColumn) {
			MetaViewPrintColumn other = (MetaViewPrintColumn) obj;
			// Position, width, oper, quote and align are left out, so entries differing only in
			// those settings are equal and collapse in a HashSet.
			return CoreObjectUtils.compositeEquals(ownerView, printName, alias, other.ownerView, other.printName, other.alias);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields in the same order that equals compares them.
		return CoreObjectUtils.compositeHashCode(ownerView, printName, alias);
	}
}
