/*
 * Generates a Java source file for each Oracle type in a MetaModel. It rejects a model with no
 * Oracle types, then publishes the model to OracleTypeMapper. Each type is written into the
 * sources directory for TYPES_PACKAGE by a collection or object generator, chosen by isCollection.
 */
package ru.fentetec.platform.compiler.oracle;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.ddl2hbm.AbstractGenerator;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.metamodel.MetaOracleType;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class OracleTypesGenerator extends AbstractGenerator {
	private static ILogger logger = Logger
			.getLogger(OracleTypesGenerator.class);

	public OracleTypesGenerator(Configurator configurator) {
		super(configurator);
	}

	@Override
	public void generate(MetaModel model) throws IOException, SQLException,
			Exception {
		// A null or empty type map is treated as an error, not as nothing to do.
		if (model.getOracleTypes() == null
				|| model.getOracleTypes().size() == 0)
			throw new Exception("No Oracle Types found");
		writeTypes(model);
	}

	private void writeTypes(MetaModel model) throws Exception {
		// The package name becomes a relative path by turning its dots into the platform's
		// separator.
		File typeDir = getSourcesDir(OracleTypeMapper.TYPES_PACKAGE.replace(
				'.', File.separatorChar));

		// This must precede any writing, because the collection generator resolves element names
		// through OracleTypeMapper, which reads this model.
		OracleTypeMapper.model = model;
		
		for (MetaOracleType oraType : model.getOracleTypes().values()) {
			writeType(typeDir, oraType);
		}
	}

	private void writeType(File dir, MetaOracleType oraType) throws Exception {
		// The name must be one or more word characters, $ or #; for example, PERSON_T passes,
		// while a name containing a space or a dot is skipped with a warning and gets no file.
		if (!oraType.getJavaName().matches("^([\\w$#])+$")) {
			logger.warn("!!!Oracle type " + oraType.getName()
					+ " has invalid name. This type will not be generated.");
			return;
		}

		File oraFile = new File(dir, oraType.getJavaName() + ".java");
		// A new generator per type keeps the per-type fields of one write from leaking into the
		// next.
		OracleObjectGenerator generator = oraType.isCollection() ? new OracleCollectionGenerator()
				: new OracleTypeGenerator();
		generator.writeType(oraFile, oraType);
	}
}
