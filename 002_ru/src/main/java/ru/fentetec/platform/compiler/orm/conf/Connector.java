package ru.fentetec.platform.compiler.orm.conf;

/*
 * Параметры соединения с БД из секции <connection> файла config_orm.xml.
 * Если задан <url>, он используется как есть; иначе строка соединения Oracle
 * собирается из protocol/drivertype/server/port/database.
 * Незаданные database/server/user/psw - пустые строки (так они и сохраняются в
 * settings.xml); owner и catalog - null.
 */
public class Connector
{
  /**
   * Defaults: protocol tcp, port 1521, driver type thin.
   */
  private String protocol = "tcp";
  private String url;
  private String database = "";
  private String server = "";
  private int port = 1521;
  private String driverType = "thin";
  private String user = "";
  private String psw = "";
  private String owner;
  private String catalog;

  public Connector() {
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  /**
   * Заданный url, либо null, если строка соединения собирается из частей.
   */
  public String getURL() {
    return url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  /**
   * Строка соединения: заданный url имеет приоритет; иначе
   * jdbc:oracle:thin:@//server:port/database (для drivertype oci -
   * jdbc:oracle:oci:@(DESCRIPTION=...) с протоколом).
   */
  public String getConnectionURL() {
    // A url of blanks only counts as unset; any other url is returned trimmed.
    if (url != null && !url.trim().isEmpty()) {
      return url.trim();
    }
    // Without a url, both server and database are required. Empty strings count as missing, so a
    // Connector left at its defaults fails here.
    if (server == null || server.isEmpty() || database == null || database.isEmpty()) {
      throw new IllegalStateException("Connection is not configured: neither <url> nor <server>/<database> given");
    }
    // An empty or null driver type falls back to thin, and the comparison ignores case.
    String type = (driverType == null || driverType.isEmpty()) ? "thin" : driverType;
    if ("thin".equalsIgnoreCase(type)) {
      // Example: server "db1", port 1521, database "sales" gives
      // jdbc:oracle:thin:@//db1:1521/sales.
      return "jdbc:oracle:thin:@//" + server + ":" + port + "/" + database;
    }
    // The protocol is used only in the descriptor form for types other than thin, and an empty one
    // falls back to tcp. For "oci" the result carries PROTOCOL, HOST, PORT and SERVICE_NAME.
    String proto = (protocol == null || protocol.isEmpty()) ? "tcp" : protocol;
    return "jdbc:oracle:" + type + ":@(DESCRIPTION=(ADDRESS=(PROTOCOL=" + proto + ")(HOST=" + server
        + ")(PORT=" + port + "))(CONNECT_DATA=(SERVICE_NAME=" + database + ")))";
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getDriverType() {
    return driverType;
  }

  public void setDriverType(String driverType) {
    this.driverType = driverType;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPsw() {
    return psw;
  }

  public void setPsw(String psw) {
    this.psw = psw;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getCatalog() {
    return catalog;
  }

  public void setCatalog(String catalog) {
    this.catalog = catalog;
  }
}
