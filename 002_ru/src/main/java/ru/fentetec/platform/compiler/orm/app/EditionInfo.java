/*
 * Writes two files to the configured output directory, under src/main/java/ when the configurator
 * reports isRoot. One is a settings file saved through ConfigBuilder. The other is a key=value
 * version file holding build time and values read from the database. createFiles runs the two
 * writers independently, so a failure in one prints its stack trace and the other still runs.
 */
package ru.fentetec.platform.compiler.orm.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;

import ru.fentetec.platform.compiler.orm.conf.ConfigBuilder;
import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.conf.Connector;
import ru.fentetec.platform.compiler.orm.jdbc.JDBCUtil;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class EditionInfo {
    /**
     * Written verbatim as app.version in the version file.
     */
    private static final String VERSION = "14.0.1";
    private static final String VERSION_NAME = "version.info";
    private static final String SETTINGS_NAME = "settings.xml";

    private static ILogger logger = ru.fentetec.platform.logging.Logger.getLogger(EditionInfo.class);

    public static void createFiles(Configurator configurator, Connection connection) {
        try {
            createSettingInfo(configurator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            createFileInfo(configurator, connection);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Temporarily swaps the configurator's connector for one that carries only the database value,
     * so the saved settings hold no other connector fields. The original is put back only when
     * saveConfig returns normally.
     */
    public static void createSettingInfo(Configurator configurator) {
        File file = new File(configurator.getOutputDirectory(), (configurator.isRoot() ?
                "src/main/java/" : "") + SETTINGS_NAME);
        logger.info("Writing settings file " + file);
        ConfigBuilder builder = new ConfigBuilder(file.getAbsolutePath());
        Connector connector = configurator.getConnector();
        Connector databaseOnlyConnector = new Connector();
        databaseOnlyConnector.setDatabase(connector.getDatabase());
        configurator.setConnector(databaseOnlyConnector);
        builder.setConfigurator(configurator);
        builder.saveConfig();
        configurator.setConnector(connector);
    }

    /**
     * Lookups that fail print a stack trace and return null, so their line becomes the literal
     * text "null". A missing output directory makes FileOutputStream throw, which createFiles
     * catches. The timestamp uses Date.toString in the local time zone.
     */
    public static void createFileInfo(Configurator configurator, Connection connection) throws Exception {
        File file = new File(configurator.getOutputDirectory(), (configurator.isRoot() ?
                "src/main/java/" : "") + VERSION_NAME);
        logger.info("Writing version file " + file);
        PrintWriter writer = new PrintWriter(new FileOutputStream(file));
        Date dt = new Date();
        writer.println("app.version=" + VERSION);
        writer.println("app.buildTimestamp=" + dt);
        writer.println("lic.installationId=" + getInstallationId(connection));
        writer.println("pl+.version=" + getTransaltorVersion(connection));
        writer.println("pl+.revision=" + getTransaltorRevision(connection));
        writer.close();
    }

    /**
     * Turns any exception into null after printing its stack trace. The two translator wrappers
     * below behave the same way.
     */
    private static String getInstallationId(Connection connection) {
        try {
            return JDBCUtil.getInstallationId(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getTransaltorVersion (Connection connection) {
        try {
            return JDBCUtil.getTraslatorVersion(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getTransaltorRevision (Connection connection) {
        try {
            return JDBCUtil.getTraslatorRevision(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
