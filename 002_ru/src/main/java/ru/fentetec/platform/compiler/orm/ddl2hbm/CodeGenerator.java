/*
 * Generates one Java source file per class mapping in a MetaModel, extra id classes for composite
 * keys, and separate files for components not otherwise written. generate first links each mapping
 * and its direct subclasses to their superclass mapping. It then walks every mapping and its
 * subclasses depth-first through writeRecur, which calls write; write filters by the configuration
 * and passes each file to saveToFile, which renders it and registers a dependency node with the
 * configurator's sorter. The classes map records each generated name visited so the component pass
 * can skip it. Service entries in the map shared with the renderer are written last as
 * META-INF/services files.
 */
package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.hbm2java.ClassExtIdRenderer;
import ru.fentetec.platform.compiler.orm.hbm2java.ClassIntIdRenderer;
import ru.fentetec.platform.compiler.orm.hbm2java.ClassMapping;
import ru.fentetec.platform.compiler.orm.hbm2java.ClassRenderer;
import ru.fentetec.platform.compiler.orm.hbm2java.Renderer;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;
import ru.fentetec.platform.compiler.orm.sort.DepNode;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

/**
 * DAO-generator.
 */
public class CodeGenerator extends AbstractGenerator {
	private ILogger log = Logger.getLogger("ru.fentetec.platform.compiler.orm");

	/**
	 * suffix and lowerFirstLetter only shape the names built by getName; nothing in this class
	 * changes them, so names stay as generated.
	 */
	private String suffix = "";
	private boolean lowerFirstLetter = false;
	/**
	 * Keys and values both hold the generated class name; only the keys are read, as a visited
	 * set.
	 */
	private Map<String, String> classes = new HashMap<>();

	public CodeGenerator(Configurator configurator) {
		super(configurator);
	}

	@Override
	public void generate(MetaModel model) throws Exception {
		
		Map<String, ClassMapping> classMappingsCol = model.getClassMappingsCol();
		Map<String, Collection<String>> services = new HashMap<>();
		Renderer renderer = new ClassRenderer(services);
		renderer.setConfigurator(getConfigurator());

		// Reset on every call so that names from an earlier model do not hide components of this
		// one.
		classes = new HashMap<>();
		for (ClassMapping classMapping : classMappingsCol.values()) {
			List<ClassMapping> subClasses = classMapping.getSubclasses();
			for (ClassMapping cls : subClasses) {
				// Subclasses are linked before their parent so each already has its superclass
				// mapping when writeRecur later renders it.
				checkSuperClass(classMappingsCol, cls);
			}
			checkSuperClass(classMappingsCol, classMapping);
		}

		for (ClassMapping classMapping : classMappingsCol.values()) {
			try {
				writeRecur(classMapping, classMappingsCol, renderer);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		// Components come from a static registry on ClassMapping rather than from the model; only
		// those whose generated name was not visited above are marked separate, along with all
		// their sub-components, and each is written once.
		Set<ClassMapping> componentsMapping = new HashSet<>();
		ClassMapping.getComponents().values().stream()
				.filter(m -> !classes.containsKey(m.getGeneratedName())).forEach(m -> {
					m.setSeparateComponent(true);
					m.getAllSubComponents().values()
							.forEach(subComp -> subComp.setSeparateComponent(true));
					componentsMapping.add(m);
					classes.put(m.getGeneratedName(), m.getGeneratedName());
				});

		for (ClassMapping mapping : componentsMapping) {
			write(mapping, classMappingsCol, renderer);
		}

		// The services map was handed to the ClassRenderer; each entry left in it becomes one
		// service file named by its key.
		if (!services.isEmpty()) {
			for (Map.Entry<String, Collection<String>> e : services.entrySet()) {
				writeServices(e.getKey(), e.getValue());
			}
		}
	}

	private void checkSuperClass(Map<String, ClassMapping> classMappingsCol, ClassMapping classMapping) {
		// Links only when a superclass name is set and no mapping is linked yet; a name missing
		// from the map links null.
		if (classMapping.getSuperClass() != null && classMapping.getSuperClassMapping() == null) {
			ClassMapping cls = classMappingsCol.get(classMapping.getSuperClass());
			classMapping.setSuperClassMapping(cls);
		}
	}

	private void writeRecur(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, Renderer renderer) 
			throws Exception {
		write(classMapping, class2classmap, renderer);
		// The name is recorded even when write returned early, so a filtered-out class is still
		// excluded from the component pass.
		classes.put(classMapping.getGeneratedName(), classMapping.getGeneratedName());
		
		if (!classMapping.getSubclasses().isEmpty()) {
			for (Iterator<ClassMapping> it = classMapping.getSubclasses().iterator(); it.hasNext();) {
				writeRecur(it.next(), class2classmap, renderer);
			}
		}
	}

	private void write(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, Renderer renderer)
			throws Exception {
		// A mapping without a meta class produces no file.
		if (classMapping.getMetaClass() == null) {
			return;
		}
		
		String classId = classMapping.getMetaClass().getId();
		if (ModifiedClasses.checkClass(classId)) {
			String packageName = "";
			// A package configured globally overrides the per-mapping generated package; a null
			// result becomes the default package "".
			if (getConfigurator().getPackageName() == null) {
				packageName = classMapping.getGeneratedPackageName();
			} else {
				packageName = getConfigurator().getPackageName();
			}
			if(packageName == null)
				packageName = "";

			// In incremental or selective mode, a class not in the selection is skipped.
			if (getConfigurator().isOnlyGenerateChangedArtifacts() ||
					getConfigurator().isOnlyGenerateSelectedClasses()) {
				if (!getConfigurator().getSelectedClasses().checkClass(classId)) {
					return;
				}
			}

			// With external DAO generation on, kernel classes are skipped, except USERS, which is
			// still generated here.
			if (getConfigurator().isExternalGenDAO_booleanValue() && !"USERS".equalsIgnoreCase(classId)) {
				if (getConfigurator().getKernelClasses().containsKey(classId)) {
					return;
				}
			}

			saveToFile(classMapping, class2classmap, renderer, packageName, classMapping.getGeneratedName());

			// A composite id adds two more sources rendered from the same mapping, e.g. Order
			// gives OrderIntId.java and OrderExtId.java.
			if (classMapping.isWithCompositeId()) {
				saveIdClass(classMapping, class2classmap, renderer, packageName, new ClassIntIdRenderer(),
						classMapping.getGeneratedName() + "IntId");
				saveIdClass(classMapping, class2classmap, renderer, packageName, new ClassExtIdRenderer(),
						classMapping.getGeneratedName() + "ExtId");
			}
		}
	}

	private void saveIdClass(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, Renderer renderer,
			String packageName, Renderer addRenderer, String fileName) throws Exception {
		// The id renderers are created fresh, so they get the main renderer's configurator before
		// use.
		addRenderer.setConfigurator(renderer.getConfigurator());
		saveToFile(classMapping, class2classmap, addRenderer, packageName, fileName);
	}

	private void saveToFile(ClassMapping classMapping, Map<String, ClassMapping> class2classmap, Renderer renderer,
			String packageName, String className) throws Exception {
		File dir = getSourcesDir(packageName);
		File file = new File(dir, getFileName(className));
		// Any existing file is overwritten, and the writer is closed before the dependency node is
		// registered.
		try (PrintWriter writer = new PrintWriter(new FileOutputStream(file))) {
			log.debug("Writing source file " + file);
			renderer.render(getConfigurator().getPackageName(), getName(className), classMapping, class2classmap, writer);
		}
		// The node is keyed by package plus class name and records the file path and the mapping's
		// dependency names for the sorter.
		DepNode node = new DepNode(packageName + "." + getName(className), file.getPath());
		classMapping.getDependencyNames().forEach(node::addDependency);
		getConfigurator().getSorter().putNode(node);
	}

	private String getFileName(String className) {
		return new StringBuilder().append(getName(className)).append(".").append(FILE_EXTENSION).toString();

	}

	private String getName(String className) {
		String name = null;

		if (lowerFirstLetter) {
			// With lowerFirstLetter set, "Order" becomes "order" before the suffix is appended.
			name = className.substring(0, 1).toLowerCase() + className.substring(1, className.length());
		} else {
			name = className;
		}
		return name + suffix;
	}
}
