/*
 * Gives annotations2modelTest one annotated function, add(a, b), returning a.add(b). Both
 * parameters are declared in; the def of "0" on b is what the test expects to see as dir=DEF in
 * the model, while a stays IN.
 */
package dbisample;

import ru.fentetec.platform.core.runtime.annotation.PackageImplFunction;
import ru.fentetec.platform.core.runtime.annotation.PackageImplFunctionParam;
import ru.fentetec.platform.core.runtime.annotation.PackageImplementation;
import ru.fentetec.platform.core.runtime.type.Number;
import ru.fentetec.platform.core.runtime.type.Package;

/**
 * A small annotated package for annotations2modelTest.
 */
@PackageImplementation
public class calc extends Package {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialize() {
	}

	@PackageImplFunction(name = "add", resbase = "number")
	public static Number add(
			@PackageImplFunctionParam(name = "a", dir = "in", base = "number") Number a,
			@PackageImplFunctionParam(name = "b", dir = "in", base = "number", def = "0") Number b) {
		return a.add(b);
	}
}
