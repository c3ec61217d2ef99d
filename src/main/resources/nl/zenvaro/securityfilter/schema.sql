-- The tables and database functions that Security reads and writes, in their plainest form for H2.
-- Every statement may run again on a database that has them already.

-- SecurityFilterJDBC's user table; its name and column names are the UserTable settings.
CREATE TABLE IF NOT EXISTS USERS (
  USERNAME VARCHAR(100) PRIMARY KEY,
  PASSWORD VARCHAR(100) NOT NULL,
  ACTIVE_FROM DATE,
  ACTIVE_UNTIL DATE,
  FAILED_LOGIN_DATE TIMESTAMP,
  FAILED_LOGIN_COUNT INT DEFAULT 0 NOT NULL,
  LAST_LOGIN TIMESTAMP,
  CURRENT_LOGIN TIMESTAMP
);

-- The access log that accessLogSql writes: user name, session id, role, referer, then the logParameters.
CREATE TABLE IF NOT EXISTS ACCESS_LOG (
  ID BIGINT AUTO_INCREMENT PRIMARY KEY,
  LOGGED_AT TIMESTAMP DEFAULT LOCALTIMESTAMP,
  USERNAME VARCHAR(100),
  SESSION_ID VARCHAR(100),
  USER_ROLE VARCHAR(100),
  REFERER VARCHAR(1000),
  ACTION VARCHAR(1000)
);

-- SecurityFilterJDBCScore: store_login records a failed login (not its password); check_login
-- answers 1 (blocked) when that user from that remote host has three or more attempts for that
-- application in the last 15 minutes, else 0.
CREATE TABLE IF NOT EXISTS LOGIN_ATTEMPT (
  REMOTE_HOST VARCHAR(255),
  APPLICATION VARCHAR(255),
  USERNAME VARCHAR(100),
  URI VARCHAR(1000),
  ATTEMPTED_AT TIMESTAMP DEFAULT LOCALTIMESTAMP
);

CREATE ALIAS IF NOT EXISTS STORE_LOGIN AS $$
int storeLogin(java.sql.Connection pConnection, String pRemoteHost, String pApplication, String pUsername,
    String pPassword, String pUri) throws java.sql.SQLException {
  try (java.sql.PreparedStatement lStatement = pConnection.prepareStatement(
      "INSERT INTO LOGIN_ATTEMPT (REMOTE_HOST, APPLICATION, USERNAME, URI) VALUES (?, ?, ?, ?)")) {
    lStatement.setString(1, pRemoteHost);
    lStatement.setString(2, pApplication);
    lStatement.setString(3, pUsername);
    lStatement.setString(4, pUri);
    lStatement.executeUpdate();
  }
  return 0;
}
$$;

CREATE ALIAS IF NOT EXISTS CHECK_LOGIN AS $$
int checkLogin(java.sql.Connection pConnection, String pRemoteHost, String pApplication, String pUsername,
    String pPassword, String pUri) throws java.sql.SQLException {
  try (java.sql.PreparedStatement lStatement = pConnection.prepareStatement(
      "SELECT COUNT(*) FROM LOGIN_ATTEMPT WHERE REMOTE_HOST = ? AND APPLICATION = ? AND USERNAME = ?"
      + " AND ATTEMPTED_AT > DATEADD(MINUTE, -15, LOCALTIMESTAMP)")) {
    lStatement.setString(1, pRemoteHost);
    lStatement.setString(2, pApplication);
    lStatement.setString(3, pUsername);
    try (java.sql.ResultSet lResult = lStatement.executeQuery()) {
      lResult.next();
      return lResult.getInt(1) >= 3 ? 1 : 0;
    }
  }
}
$$;
