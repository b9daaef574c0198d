/*
 * Entity contract exposing its identifier, a needs-refresh flag and a setSu setter.
 */
package ru.fentetec.platform.hibernate;

import java.io.Serializable;

public interface SpecialEntity {

    Serializable getIdentifier();

    void setNeedRefresh$(boolean needRefresh);

    boolean isNeedRefresh$();

    void setSu(Long value);
}
