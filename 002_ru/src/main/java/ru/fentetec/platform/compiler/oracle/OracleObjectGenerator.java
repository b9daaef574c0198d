/*
 * Contract for writing the Java source of one Oracle type to a given file.
 */
package ru.fentetec.platform.compiler.oracle;

import java.io.File;

import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleType;

public interface OracleObjectGenerator {

	void writeType(File file, MetaOracleType oraType) throws Exception;

}
