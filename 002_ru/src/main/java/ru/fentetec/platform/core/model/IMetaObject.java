package ru.fentetec.platform.core.model;

import java.io.Serializable;

/**
 * Marker of the metamodel beans (classes, tables, indexes, constraints, methods).
 */
public interface IMetaObject extends Serializable {
}
