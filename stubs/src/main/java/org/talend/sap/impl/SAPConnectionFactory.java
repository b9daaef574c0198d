/*
 * Stand-in for the SAP connector library (not served by any registry; these machines have no SAP system).
 * A "SAP system" here is a local folder of IDoc type definitions in the JSON form that SapIDocsUtils.load reads,
 * named by the connection property "idoc.folder" (in the URL: sap:cimt://user:pw@host/client;idoc.folder=/path).
 */
package org.talend.sap.impl;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import org.talend.sap.ISAPConnection;
import org.talend.sap.ISAPConnectionFactory;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.idoc.SAPIDocTypeMetadata;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;
import org.talend.sap.service.ISAPIDocMetadataService;

import com.google.gson.Gson;

public class SAPConnectionFactory implements ISAPConnectionFactory {

    /** The connection property that names the folder of IDoc type files (*.json). */
    public static final String IDOC_FOLDER = "idoc.folder";

    private static final SAPConnectionFactory INSTANCE = new SAPConnectionFactory();

    public static ISAPConnectionFactory getInstance() {
        return INSTANCE;
    }

    public ISAPConnection createConnection(Properties properties, boolean metadataOnly) throws SAPException {
        String folder = properties.getProperty(IDOC_FOLDER);
        if (folder == null || !new File(folder).isDirectory())
            throw new SAPException("No IDoc type folder at " + IDOC_FOLDER + "=" + folder);
        return new FolderConnection(new File(folder));
    }

    private static class FolderConnection implements ISAPConnection, ISAPIDocMetadataService {

        private final File folder;
        private boolean alive = true;

        FolderConnection(File folder) {
            this.folder = folder;
        }

        public ISAPIDocMetadataService getIDocMetadataService() {
            return this;
        }

        public boolean isAlive() {
            return alive;
        }

        public void close() {
            alive = false;
        }

        List<SAPIDocTypeMetadata> readAll() throws SAPException {
            if (!alive)
                throw new SAPException("Connection closed");
            List<SAPIDocTypeMetadata> types = new ArrayList<SAPIDocTypeMetadata>();
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
            if (files == null)
                throw new SAPException("Cannot list " + folder);
            for (File file : files) {
                try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    SAPIDocTypeMetadata type = new Gson().fromJson(reader, SAPIDocTypeMetadata.class);
                    if (type != null && type.getName() != null) {
                        type.setUpParentChildRelation();
                        types.add(type);
                    }
                } catch (IOException | RuntimeException e) {
                    throw new SAPException("Cannot read IDoc type " + file + ": " + e.getMessage(), e);
                }
            }
            return types;
        }

        public ISAPIDocTypeMetadata getIDocMetadataByName(String name, String extension) throws SAPException {
            for (SAPIDocTypeMetadata type : readAll()) {
                if (type.getName().equals(name) && Objects.equals(emptyToNull(type.getExtensionName()), emptyToNull(extension)))
                    return type;
            }
            throw new SAPException("IDoc type " + name + (extension == null ? "" : "." + extension) + " not found");
        }

        public ISAPIDocTypeQuery createIDocTypeQuery() {
            return new FolderQuery(this);
        }
    }

    private static class FolderQuery implements ISAPIDocTypeQuery, ISAPIDocTypeQuery.Release {

        private final FolderConnection connection;
        private String name;
        private String description;
        private String extension;
        private String release;
        private int releaseOrder;

        FolderQuery(FolderConnection connection) {
            this.connection = connection;
        }

        public ISAPIDocTypeQuery name(String name) {
            this.name = name;
            return this;
        }

        public ISAPIDocTypeQuery description(String description) {
            this.description = description;
            return this;
        }

        public ISAPIDocTypeQuery extension(String extension) {
            this.extension = extension;
            return this;
        }

        public Release release() {
            return this;
        }

        public ISAPIDocTypeQuery before(String release) {
            return release(release, -1);
        }

        public ISAPIDocTypeQuery after(String release) {
            return release(release, 1);
        }

        public ISAPIDocTypeQuery equalTo(String release) {
            return release(release, 0);
        }

        private ISAPIDocTypeQuery release(String release, int order) {
            this.release = release;
            this.releaseOrder = order;
            return this;
        }

        public List<ISAPIDocType> query() throws SAPException {
            List<ISAPIDocType> found = new ArrayList<ISAPIDocType>();
            for (SAPIDocTypeMetadata type : connection.readAll()) {
                if (matches(name, type.getName()) && matches(description, type.getDescription())
                        && matches(extension, type.getExtensionName()) && releaseMatches(type.getRelease()))
                    found.add(type);
            }
            return found;
        }

        private boolean releaseMatches(String typeRelease) {
            if (emptyToNull(release) == null)
                return true;
            if (typeRelease == null)
                return false;
            int cmp = Integer.signum(compareReleases(typeRelease.trim(), release.trim()));
            return cmp == releaseOrder;
        }

        private static int compareReleases(String a, String b) {
            if (a.matches("\\d+") && b.matches("\\d+"))
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            return a.compareToIgnoreCase(b);
        }

        private static boolean matches(String pattern, String value) {
            if (emptyToNull(pattern) == null)
                return true;
            if (value == null)
                return false;
            List<String> parts = new ArrayList<String>();
            for (String part : pattern.trim().split("\\*", -1))
                parts.add(Pattern.quote(part));
            return Pattern.compile(String.join(".*", parts), Pattern.CASE_INSENSITIVE).matcher(value).matches();
        }

        @Override
        public String toString() {
            return "IDoc types name=" + name + " description=" + description + " extension=" + extension
                + (release == null ? "" : " release" + (releaseOrder < 0 ? "<" : releaseOrder > 0 ? ">" : "=") + release);
        }
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
