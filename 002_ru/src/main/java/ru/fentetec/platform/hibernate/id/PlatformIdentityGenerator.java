/*
 * Inherits all behaviour unchanged from Hibernate's IdentityGenerator and adds no members.
 */
package ru.fentetec.platform.hibernate.id;

import org.hibernate.id.IdentityGenerator;

public class PlatformIdentityGenerator extends IdentityGenerator {}
