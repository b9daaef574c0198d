/*
 * Holds only a serialization version constant and declares no behaviour.
 */
package ru.fentetec.platform.hibernate.type;

public class OtherType {

	private static final long serialVersionUID = -6154031585473897155L;

}
