/*
 * Forwards hashing and time queries to static methods on the runtime core utils class, passing
 * arguments and results through unchanged. Its constructor gives the superclass a new provider.
 */
package ru.fentetec.platform.business.runtime.core.util;

import ru.fentetec.platform.core.packages.utils;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Varchar2;

public class utilsImpl extends utils implements utils.Interface{

    private static final long serialVersionUID = -1341763688773334944L;

    public utilsImpl() {
        super(new CorePackageProviderImpl());
    }

    @Override
    public Number hash_value(Varchar2 name, Number base, Number hash_size) {
        // All three arguments are passed on unchanged, and this method adds no range checks of its
        // own.
        return ru.fentetec.platform.business.runtime.core.utils.hash_value(name, base, hash_size);
    }

    @Override
    public Number get_time() {
        return ru.fentetec.platform.business.runtime.core.utils.get_time();
    }

}
