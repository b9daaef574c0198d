/*
 * Renderers write generated Java source for one mapped class to a PrintWriter, with an attached
 * Configurator that can be set and read back.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import java.io.PrintWriter;
import java.util.Map;

import ru.fentetec.platform.compiler.orm.conf.Configurator;

public interface Renderer {
	public void render(String savedToPackage, String savedToClass, ClassMapping classMapping, Map<String, ClassMapping> class2classmap, PrintWriter mainWriter) throws Exception; 
	public void setConfigurator(Configurator config);
	public Configurator getConfigurator();
}
