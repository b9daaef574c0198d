/*
 * Base for generators that write a listener implementation and optionally register it. `generate`
 * first calls the subclass's `writeListenerImplementator`. Then, if `needGenerateListener` is
 * true, it writes META-INF/services/`<canonicalNameListener>` naming
 * `<package>.<nameListener>Impl`. Subclasses set the three fields; `needGenerateListener` is a
 * `Boolean`, so it must be non-null before `generate` runs, or unboxing throws
 * `NullPointerException`.
 */
package ru.fentetec.platform.compiler.orm.ddl2hbm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.metamodel.MetaModel;

public abstract class ServiceGenerator extends AbstractGenerator
{
	String                nameListener;
	String                canonicalNameListener;
	Boolean               needGenerateListener;
	
	protected
	ServiceGenerator(Configurator configurator)
	{
		super(configurator);
	}


   @Override
   public 
   void generate(MetaModel model) throws IOException, SQLException, Exception
   {
	   writeListenerImplementator(model);
	   
	   if (needGenerateListener)
		   writeListener();
   }


   protected abstract
   void writeListenerImplementator(MetaModel model) throws IOException, SQLException, Exception;
   

	/**
	 * Opens `<nameListener>Impl.java` in the configured package's sources directory. The caller
	 * owns the returned writer and must close it. The class name matches the one `writeListener`
	 * registers.
	 */
	protected
	PrintWriter createPrintWriter() throws IOException, Exception
	{
		String dbPkgName = getConfigurator().getPackageName().replace('.', File.separatorChar) + File.separatorChar;
		File dbDir = getSourcesDir(dbPkgName);
		FileWriter outFile = new FileWriter(new File(dbDir, nameListener + "Impl.java"));

		return new PrintWriter(outFile);
	}


	protected
	void writeListener() throws Exception
	{
		File servicesDir = getResourcesDir("META-INF" + File.separatorChar + "services");
		FileWriter outFile = new FileWriter(new File(servicesDir, canonicalNameListener));
		PrintWriter out = new PrintWriter(outFile);

		// The services file holds this single line and is overwritten on each run.
		out.println(getConfigurator().getPackageName() + "." + nameListener + "Impl");
		out.close();
	}
	

}
