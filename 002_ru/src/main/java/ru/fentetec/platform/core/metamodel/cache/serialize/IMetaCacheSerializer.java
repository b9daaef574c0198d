/*
 * Contract for writing a scheme's metamodel caches to a file and loading them back.
 */
package ru.fentetec.platform.core.metamodel.cache.serialize;

public interface IMetaCacheSerializer
{
    void serialize(String scheme, String cachePath);

    void serializeLocal(String scheme, String metamodelPath);

    void deserialize(String scheme, String cachePath);

    void deserializeLocal(String scheme);
}
