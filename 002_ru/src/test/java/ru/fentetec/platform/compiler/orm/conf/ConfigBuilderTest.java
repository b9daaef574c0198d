/*
 * Copies the config_orm.xml test resource into a temporary folder so saving never writes to the
 * resource itself. Each test runs ConfigBuilder through load, save and load again on that copy.
 * The reloaded configurator must show the values that were saved.
 */
package ru.fentetec.platform.compiler.orm.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigBuilderTest {

    @Test
    void generationSavedAsOffStaysOffWhenReloaded(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config_orm.xml");
        try (InputStream in = getClass().getResourceAsStream("/repository/config_orm.xml")) {
            Files.copy(in, config);
        }
        ConfigBuilder builder = new ConfigBuilder(config.toString());
        assertTrue(builder.loadConfig());
        // Only HBM generation is switched off; isGenerateSource is asserted true after reload to
        // show the save did not clear the other flag along with it.
        builder.getConfigurator().setGenerateHBM(false);
        assertTrue(builder.saveConfig());

        assertTrue(builder.loadConfig());
        assertFalse(builder.getConfigurator().isGenerateHBM());
        assertTrue(builder.getConfigurator().isGenerateSource());
    }

    @Test
    void connectionGivenByUrlKeepsItsUrlWhenSaved(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config_orm.xml");
        try (InputStream in = getClass().getResourceAsStream("/repository/config_orm.xml")) {
            Files.copy(in, config);
        }
        ConfigBuilder builder = new ConfigBuilder(config.toString());
        assertTrue(builder.loadConfig());
        // Saved without changes, then reloaded: the URL must come back exactly, including the MODE
        // option after the database path.
        assertTrue(builder.saveConfig());

        assertTrue(builder.loadConfig());
        assertEquals("jdbc:h2:./sample-repository;MODE=Oracle", builder.getConfigurator().getConnector().getConnectionURL());
    }
}
