/*
 * Looks up NLS parameter values by name; the built-in implementation reads the
 * DefaultNlsParameters singleton and treats a missing entry as unsupported.
 */
package ru.fentetec.platform.core.runtime.service;

import ru.fentetec.platform.core.runtime.DefaultNlsParameters;
import ru.fentetec.platform.core.runtime.exception.NotImplemented;

public interface NlsService {
	String getNlsParameter(String param);

	class DefaultNlsServiceImpl implements NlsService {
		@Override
		public String getNlsParameter(String name) {
			String params = DefaultNlsParameters.getInstance().getParams(name);
			// A null lookup throws NotImplemented naming DefaultNlsParameters and the requested
			// name, so this implementation never returns null.
			if (params == null)
				throw new NotImplemented("ru.fentetec.platform.core.runtime.DefaultNlsParameters: " + name);

			return params;
		}
	}
}
