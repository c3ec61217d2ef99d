/*
 * Authenticates web users against a database table reached over JDBC, comparing the submitted
 * credentials with the stored password in memory. initialize reads the connection, table and
 * column settings once. authenticate then gets a connection through getConnection and looks up the
 * user row, either with a query built from the column names or with a configured SQL template. On
 * that same row it runs the failed-login lock check and the active-period check, then updates the
 * login timestamps and the failure counter; getPassword does the lookup alone. Each path hands its
 * connection to releaseConnection, which uses the shared iConnectionToPool map to decide whether
 * to return it to a pool or close it.
 */
package nl.zenvaro.securityfilter;

import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactoryServletUtils;
import nl.zenvaro.util.pool.ObjectPool;

import org.apache.log4j.Logger;

/**
 * This filter gets the password from a JDBC database. The password
 *   will be compared locally.
 */

public class SecurityFilterJDBC extends SecurityFilter {
    public static final String SOURCECODE_VERSION = "$Revision: 1.24 $";

    static Logger cLog4J = Logger.getLogger(SecurityFilterJDBC.class);

    /**
     * When non-null, getConnection borrows connections from this named pool instead of opening a
     * dedicated one through DriverManager with the four fields below.
     */
    private String iJdbcPoolName=null; //The name of the JDBC pool
    /**
     * Loaded by name with Class.forName each time a dedicated connection is needed; if it cannot
     * be found, getConnection returns null and the login fails.
     */
    private String iJdbcClassName=null;
    private String iJdbcUrl=null;
    private String iJdbcUsername=null;
    private String iJdbcPassword=null;

    //SQL statement, with optional %parameter%s :
    //  %username% : to produce the username
    //  %password% : to produce the password
    //  %context%  : to produce the context
    private String iSql = null;

    //Elements of the $sql statement, when not specified : if any cannot be specified, you may specify $sql instead
    private String iUserTable=null;
    private String iUserTableNameCol=null;
    private String iUserTablePasswordCol=null;
    /**
     * When null, no context condition appears in any statement and the context is left out of the
     * log messages.
     */
    private String iUserTableContextCol=null;
    private String iUserTableLastLoginCol=null; //Optional: table is updated only when a login is valid and used like this:
						//update <iUserTable>
						//   set <iUserTableLastLoginCol> = <iUserTableCurrentLoginCol>
						// where <iUserTableNameCol> = <username>
						//	and <iUserTableContextCol> = <context>
    private String iUserTableCurrentLoginCol=null;	//Optional: table is updated only when a login is valid and used like this:
						//update <iUserTable>
						//   set <iUserTableCurrentLoginCol> = <now()>
						// where <iUserTableNameCol> = <username>
						//	and <iUserTableContextCol> = <context>
    private String iUserTableActiveFromCol=null;    //Optional: when the current date is not within the ActiveFrom/ActiveUntil, authentication fails
    private String iUserTableActiveUntilCol=null;   //Idem.
    private String iUserTableFailedLoginDateCol=null;    //When a login fails.
    /**
     * Zero means not set; the lock applies only when this field, the failed-login date column, the
     * count column and the max retries are all set.
     */
    private int iUserTableFailedLoginLockedPeriod=0; //Number of seconds a user remains locked after failing to login for x times.
    private String iUserTableFailedLoginCountCol=null;    //When a login fails.
    /**
     * Zero means not set. With 3, a user may fail three times in a row; the fourth failure starts
     * the lock period, as traced in processFailedLogin.
     */
    private int iUserTableFailedLoginMaxRetries=0; //Maximum number of authentication retries.


    /**
     * Initialize the session by getting some configuration properties.
     */
    public void initialize() throws ServletException {
        super.initialize();

        iJdbcPoolName =iConfigurationProperties.get2(this, "JdbcPoolName" );
        iJdbcClassName=iConfigurationProperties.get2(this, "JdbcClassName");
        iJdbcUrl      =iConfigurationProperties.get2(this, "JdbcUrl");
        iJdbcUsername =iConfigurationProperties.get2(this, "JdbcUsername");
        iJdbcPassword =iConfigurationProperties.get2(this, "JdbcPassword");

        iSql=iConfigurationProperties.get2(this, "sql");

        iUserTable=iConfigurationProperties.get2(this, "UserTable");
        iUserTableNameCol=iConfigurationProperties.get2(this, "UserTableNameCol");
        iUserTablePasswordCol=iConfigurationProperties.get2(this, "UserTablePasswordCol");
        iUserTableContextCol=iConfigurationProperties.get2(this, "UserTableContextCol");
        iUserTableLastLoginCol=iConfigurationProperties.get2(this, "UserTableLastLoginCol");
        iUserTableCurrentLoginCol=iConfigurationProperties.get2(this, "UserTableCurrentLoginCol");

        iUserTableActiveFromCol=iConfigurationProperties.get2(this, "UserTableActiveFromCol");
        // A blank setting becomes null, so checkActive treats it the same as an absent one; the
        // other column names are not normalised this way.
        if (iUserTableActiveFromCol!=null && iUserTableActiveFromCol.length()==0) iUserTableActiveFromCol=null;
        iUserTableActiveUntilCol=iConfigurationProperties.get2(this, "UserTableActiveUntilCol");
        if (iUserTableActiveUntilCol!=null && iUserTableActiveUntilCol.length()==0) iUserTableActiveUntilCol=null;

        iUserTableFailedLoginDateCol=iConfigurationProperties.get2(this, "UserTableFailedLoginDateCol");
        // A value that is not a number is logged and the field stays 0, which the failed-login
        // checks treat as not configured.
        try {
            String lString = iConfigurationProperties.get2(this, "UserTableFailedLoginLockedPeriod");
            if (lString!=null && lString.length()>0) {
                iUserTableFailedLoginLockedPeriod = Integer.parseInt(lString);
            }
        } catch (NumberFormatException lException) {
            cLog4J.error(ExceptionUtil.getStacktrace(lException));
        }
        iUserTableFailedLoginCountCol=iConfigurationProperties.get2(this, "UserTableFailedLoginCountCol");
        try {
            String lString = iConfigurationProperties.get2(this, "UserTableFailedLoginMaxRetries");
            if (lString!=null && lString.length()>0) {
                iUserTableFailedLoginMaxRetries = Integer.parseInt(lString);
            }
        } catch (NumberFormatException lException) {
            cLog4J.error(ExceptionUtil.getStacktrace(lException));
        }

        if (cLog4J.isDebugEnabled()) cLog4J.debug("JdbcPoolName="+iJdbcPoolName);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("JdbcClassName="+iJdbcClassName);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("JdbcUrl="+iJdbcUrl);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("JdbcUsername="+iJdbcUsername);
        // Only whether a password is set is logged, never its value.
        if (cLog4J.isDebugEnabled()) cLog4J.debug("JdbcPassword="+(iJdbcPassword==null?null:"********"));

        if (cLog4J.isDebugEnabled()) cLog4J.debug("sql="+iSql);

        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTable="+iUserTable);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableNameCol="+iUserTableNameCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTablePasswordCol="+iUserTablePasswordCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableContextCol="+iUserTableContextCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableLastLoginCol="+iUserTableLastLoginCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableCurrentLoginCol="+iUserTableCurrentLoginCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableActiveFromCol="+iUserTableActiveFromCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableActiveUntilCol="+iUserTableActiveUntilCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableFailedLoginDateCol="+iUserTableFailedLoginDateCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableFailedLoginLockedPeriod="+iUserTableFailedLoginLockedPeriod);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableFailedLoginCountCol="+iUserTableFailedLoginCountCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("UserTableFailedLoginMaxRetries="+iUserTableFailedLoginMaxRetries);
    }


    /** The actual authentication.
     */
    public Principal authenticate(HttpServletRequest pRequest, String pUsername, String pCredentials, String pContext) throws ServletException {
        // The context is shown only when a context column is configured, matching how the lookup
        // is keyed.
        if (cLog4J.isDebugEnabled()) cLog4J.debug("Authenticating '" + pUsername + (iUserTableContextCol==null?"":"@"+pContext)  + "', using JDBC");
        Principal lPrincipal = null;

        Connection lConnection = null;
        PreparedStatement lUserTableStatement = null;
        ResultSet lUserTableResultSet = null;
        PreparedStatement lStatement = null;
        PreparedStatement lPreparedStatement = null;
        try {
            lConnection = getConnection(pRequest);
            // Returning here still runs the finally block, so releaseConnection is always reached.
            if (lConnection == null) return null;

            String lSql = null;
            // Without a template, every column is selected so that the later checks can read the
            // active and failed-login columns by name from this same row.
            if (iSql==null) {
            	// all columns, for the active and failed-login checks below
            	lSql =
                      "select *" +
                      "  from " + iUserTable + "" +
                      " where " + iUserTableNameCol + " = ?" +
                      (iUserTableContextCol!=null?
                      " and " + iUserTableContextCol + " = ?":
                      "");
                if (cLog4J.isDebugEnabled()) cLog4J.debug(lSql);
                lUserTableStatement = lConnection.prepareStatement(lSql);
                lUserTableStatement.setString(1, pUsername);
                if (iUserTableContextCol!=null) {
                    lUserTableStatement.setString(2, pContext);
                }
                if (cLog4J.isDebugEnabled()) cLog4J.debug("SQL: " + lSql);
                lUserTableResultSet = lUserTableStatement.executeQuery();
            } else {
                // The TreeMap is keyed by each token's position in the text, so parameters are
                // bound in the order the tokens appear. For example, in "select pw from u where
                // ctx=%context% and name=%username%", the context is found earlier, so it binds to
                // parameter 1 and the username to parameter 2.
                TreeMap lSqlParameters=new TreeMap();
                int lIdx=0;
                lSql=iSql;
                // Each position is taken after the earlier tokens have already been replaced by
                // "?". Because a replacement only shortens the text that follows it, the tokens
                // keep their relative order.
                lIdx=lSql.indexOf("%username%");
                if (lIdx>=0) {
                    lSqlParameters.put(new Integer(lIdx),pUsername);
                    lSql=lSql.replace("%username%", "?");
                }
                lIdx=lSql.indexOf("%password%");
                if (lIdx>=0) {
                    lSqlParameters.put(new Integer(lIdx),pCredentials);
                    lSql=lSql.replace("%password%", "?");
                }
                lIdx=lSql.indexOf("%context%");
                if (lIdx>=0) {
                    lSqlParameters.put(new Integer(lIdx),pContext);
                    lSql=lSql.replace("%context%", "?");
                }
                lUserTableStatement=lConnection.prepareStatement(lSql);

                // JDBC parameter indexes start at 1.
                int lSqlParametersIdx=1;
                Iterator lIter=lSqlParameters.entrySet().iterator();
                while (lIter.hasNext()) {
                    String lValue=(String)((Map.Entry)lIter.next()).getValue();
                    lUserTableStatement.setString(lSqlParametersIdx, lValue );
                    ++lSqlParametersIdx;
                }
                if (cLog4J.isDebugEnabled()) cLog4J.debug("SQL: " + lSql);
                lUserTableResultSet = lUserTableStatement.executeQuery();
            }

            // An unknown user returns straight away, so no failure counter is touched and the
            // other checks are skipped.
            if (!lUserTableResultSet.next()) {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Authenticating '" + pUsername + (iUserTableContextCol==null?"":"@"+pContext) + "', user not found or password incorrect");
                pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "User not found or password incorrect");
                return null;
            }

            // With a template and no password column configured, the first selected column is
            // taken as the password, so such a template must select the password first.
            String lPassword = iUserTablePasswordCol==null?lUserTableResultSet.getString(1):lUserTableResultSet.getString(iUserTablePasswordCol);

            // An exact, case-sensitive String comparison; a null stored password never matches.
            if (pCredentials.equals(lPassword)) {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Authenticating '" + pUsername + (iUserTableContextCol==null?"":"@"+pContext) + "', password matches, authenticated (for now)");
                lPrincipal=new SecurityFilterPrincipal(pUsername,pContext);
            } else {
                if (cLog4J.isInfoEnabled()) cLog4J.info("Authenticating '" + pUsername + (iUserTableContextCol==null?"":"@"+pContext) + "', incorrect password");
                pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "Password incorrect");
            }

            //If a failed-login count/date is kept, then check that too
            if (lPrincipal!=null) {
                // This runs only after the password matched, so a correct password is still
                // refused during a lock, and the refusal is then counted as another failure below.
                if (!checkFailedLogin(lUserTableResultSet, pUsername, pContext)) {
                    pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "Too-many-failed-logins grace period");
                    lPrincipal = null;
                }
            }

            //If active from/until is kept, then check that too
            if (lPrincipal!=null) {
                if (!checkActive(lUserTableResultSet, pUsername, pContext)) {
                    pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "Account not active");
                    lPrincipal = null;
                }
            }

            //If a last/current login timestamp is kept, then update it
            if (lPrincipal!=null && iUserTableLastLoginCol != null && iUserTableCurrentLoginCol!=null) {
                lSql =
                        "update " + iUserTable + "" +
                        "   set " + iUserTableLastLoginCol + " = " + iUserTableCurrentLoginCol + "" +
                        " where " + iUserTableNameCol + " = ?" +
                        (iUserTableContextCol==null?"":" and " + iUserTableContextCol + " = ?");
                if (cLog4J.isDebugEnabled()) cLog4J.debug(lSql);
                lStatement = lConnection.prepareStatement(lSql);
                lStatement.setString(1, pUsername);
                if (iUserTableContextCol!=null) {
                    lStatement.setString(2, pContext);
                }
                lStatement.execute();
                lSql =
                        "update " + iUserTable + "" +
                        "   set " + iUserTableCurrentLoginCol + " = ?" +
                        " where " + iUserTableNameCol + " = ?" +
                        (iUserTableContextCol==null?"":" and " + iUserTableContextCol + " = ?");
                lPreparedStatement = lConnection.prepareStatement(lSql);
                // The timestamp comes from the application server's clock, not from the database.
                lPreparedStatement.setTimestamp(1, new Timestamp(new Date().getTime()));
                lPreparedStatement.setString(2, pUsername);
                if (iUserTableContextCol!=null) {
                    lPreparedStatement.setString(3, pContext);
                }
                if (cLog4J.isDebugEnabled()) cLog4J.debug(lSql);
                lPreparedStatement.execute();
            }

            //If a failed-login count/date is kept, then update it if not okay, else reset the count
            if (lPrincipal == null) {
                processFailedLogin(lConnection, lUserTableResultSet, pUsername, pContext);
            } else if (iUserTableFailedLoginCountCol != null) {
                JdbcUtil.execute(lConnection, "update " + iUserTable + " set " + iUserTableFailedLoginCountCol + " = 0 where " + iUserTableNameCol + " = ?"
                        + (iUserTableContextCol==null?"":" and " + iUserTableContextCol + " = ?"),
                        iUserTableContextCol==null ? new Object[] {pUsername} : new Object[] {pUsername, pContext});
            }
        } catch (SQLException lException) {
            cLog4J.error(ExceptionUtil.getStacktrace(lException));
            pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "Database problems");
        } finally {
            // Statements and the result set are closed before the connection is released, so
            // nothing is left open on a connection that goes back to a pool.
            JdbcUtil.close(lUserTableResultSet);
            JdbcUtil.close(lUserTableStatement);
            JdbcUtil.close(lStatement);
            JdbcUtil.close(lPreparedStatement);
            releaseConnection(pRequest,lConnection);
        }

        return lPrincipal;
    }


    /** If the usertable contains an ActiveFrom and an ActiveUntil, then the now() must be between
     * those dates or the network authentication must fail.
     */
    private boolean checkActive(ResultSet pRs, String pUsername, String pContext) throws SQLException {
        // With neither column configured, no date restriction applies.
        if (iUserTableActiveFromCol == null && iUserTableActiveUntilCol==null) {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Active parameters not configured, authentication is okay.");
            return true;
        }

        // Now is taken in the server's default time zone and compared with the dates read from the
        // row.
        GregorianCalendar lToday = new GregorianCalendar();
        if (iUserTableActiveFromCol!=null) {
            // A null value in the column means no start restriction for this user.
            Date lDate = pRs.getDate(iUserTableActiveFromCol);
            if (cLog4J.isDebugEnabled()) cLog4J.debug("FromDate = " + lDate);
            if (lDate!=null) {
                GregorianCalendar lActiveFrom = new GregorianCalendar();
                lActiveFrom.setTime(lDate);
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Authenticating '" + pUsername + "'@'" + pContext + "', ActiveFrom: " + (lActiveFrom==null?"null":(""+CalendarUtil.quickFormatCalendar(lActiveFrom) + " (now = "+CalendarUtil.quickFormatCalendar(lToday)+")")));
                // The account is refused while its start date still lies after now.
                if (lActiveFrom != null && lActiveFrom.after(lToday) ) {
                    if (cLog4J.isInfoEnabled()) cLog4J.info("Authenticating '" + pUsername + "'@'" + pContext + "' failed on ActiveFrom");
                    return false;
                }
            }
        }

        if (iUserTableActiveUntilCol!=null) {
            Date lDate = pRs.getDate(iUserTableActiveUntilCol);
            if (cLog4J.isDebugEnabled()) cLog4J.debug("UntilDate = " + lDate);
            if (lDate!=null) {
                GregorianCalendar lActiveUntil = new GregorianCalendar();
                lActiveUntil.setTime(lDate);
                // Setting 23:59:59 makes the whole last day count, so an account whose until date
                // is a given day stays active until 23:59:59 on that day.
                lActiveUntil.set(GregorianCalendar.HOUR_OF_DAY, 23);
                lActiveUntil.set(GregorianCalendar.MINUTE, 59);
                lActiveUntil.set(GregorianCalendar.SECOND, 59);
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Authenticating '" + pUsername + "'@'" + pContext + "', ActiveUntil: " + CalendarUtil.quickFormatCalendar(lActiveUntil) + " (now = "+CalendarUtil.quickFormatCalendar(lToday)+")");
                if (lActiveUntil != null && lActiveUntil.before(lToday)) {
                    if (cLog4J.isInfoEnabled()) cLog4J.info("Authenticating '" + pUsername + "'@'" + pContext + "'  failed on ActiveUntil ");
                    return false;
                }
            }
        }

        return true;
    }


    /** If the usertable contains an FailedLoginDate and an FailedLoginCount, then further login shall be locked.
     */
    private boolean checkFailedLogin(ResultSet pRs, String pUsername, String pContext) throws SQLException {
        // When all four settings are unset, there is no lock feature and the check passes.
        if (iUserTableFailedLoginDateCol == null && iUserTableFailedLoginLockedPeriod==0 && iUserTableFailedLoginCountCol == null && iUserTableFailedLoginMaxRetries==0) {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Failed-login parameters not configured, authentication is okay.");
            return true;
        }

        // When only some of the four are set, every login that reaches this check is refused and
        // an error is logged.
        if (!(iUserTableFailedLoginDateCol != null && iUserTableFailedLoginLockedPeriod!=0 && iUserTableFailedLoginCountCol != null && iUserTableFailedLoginMaxRetries!=0)) {
            cLog4J.error("Failed-login parameters only partially configured.");
            return false;
        }

        GregorianCalendar lToday = new GregorianCalendar();
        // getTimestamp keeps the time of day, unlike getDate in checkActive, because the lock
        // period is measured in seconds.
        Date lDate = pRs.getTimestamp(iUserTableFailedLoginDateCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("FailedLoginDate = " + lDate);
        if (lDate!=null) {
            GregorianCalendar lFailedLoginDate = new GregorianCalendar();
            lFailedLoginDate.setTime(lDate);
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Authenticating '" + pUsername + "'@'" + pContext + "', FailedLoginDate: " + CalendarUtil.quickFormatCalendar(lFailedLoginDate));
            if (lFailedLoginDate != null) {
                // For example, with a period of 300 and a failure stamped at 10:00:00, the lock
                // lasts until 10:05:00: a request at 10:04:59 is refused and one at 10:05:01
                // passes.
                lFailedLoginDate.add(GregorianCalendar.SECOND,iUserTableFailedLoginLockedPeriod); //Number of seconds a user remains locked after failing to login for x times.
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Authenticating '" + pUsername + "'@'" + pContext + "', FailedLogin locked until: " + CalendarUtil.quickFormatCalendar(lFailedLoginDate) + " (now = "+CalendarUtil.quickFormatCalendar(lToday)+")");
                if (lFailedLoginDate.after(lToday)) {
                    if (cLog4J.isInfoEnabled()) cLog4J.info("Authenticating '" + pUsername + "'@'" + pContext + "' failed, login is still locked due to too many failed logins");
                    return false;
                }
            }
        }

        return true;
    }


    /** If authentication fails, the failed-login grace counters must be updated.
     */
    private void processFailedLogin(Connection pConnection, ResultSet pRs, String pUsername, String pContext) throws SQLException {
        // The same configuration gates as checkFailedLogin, but an incomplete configuration
        // returns here silently instead of refusing.
        if (iUserTableFailedLoginDateCol == null && iUserTableFailedLoginLockedPeriod==0 && iUserTableFailedLoginCountCol == null && iUserTableFailedLoginMaxRetries==0) {
            return;
        }

        if (!(iUserTableFailedLoginDateCol != null && iUserTableFailedLoginLockedPeriod!=0 && iUserTableFailedLoginCountCol != null && iUserTableFailedLoginMaxRetries!=0)) {
            return;
        }

        // The count comes from the row as read before this request's updates; an SQL NULL reads as
        // 0 through getInt.
        int lCount = pRs.getInt(iUserTableFailedLoginCountCol);
        if (cLog4J.isDebugEnabled()) cLog4J.debug("FailedLoginCount = " + lCount);
        // The value after this failure decides between stamping a lock and simply incrementing.
        lCount++;

        PreparedStatement lPreparedStatement = null;
        try {
            // With max retries 3 and a stored count of 3, lCount becomes 4, which is above 3. The
            // lock date is set to now and the count goes back to 0, so the next round of failures
            // starts fresh once the period has passed.
            if (lCount>iUserTableFailedLoginMaxRetries) {
                GregorianCalendar lToday = new GregorianCalendar();
                String lSql =
                        "update " + iUserTable + "" +
                        "   set " + iUserTableFailedLoginDateCol + " = ? " +
                        "     , " + iUserTableFailedLoginCountCol + " = 0 " +
                        " where " + iUserTableNameCol + " = ?" +
                        (iUserTableContextCol==null?"":" and " + iUserTableContextCol + " = ?");
                if (cLog4J.isDebugEnabled()) cLog4J.debug("SQL="+lSql+"   ["+lToday.getTime()+", '"+pUsername+"']");
                lPreparedStatement = pConnection.prepareStatement(lSql);
                lPreparedStatement.setTimestamp(1, new Timestamp(lToday.getTimeInMillis()));
                lPreparedStatement.setString(2, pUsername);
                if (iUserTableContextCol!=null) {
                    lPreparedStatement.setString(3, pContext);
                }
                lPreparedStatement.executeUpdate();
            } else {
                // The database increments its own stored value rather than writing lCount, which
                // gives the same result here.
                String lSql =
                        "update " + iUserTable + "" +
                        "   set " + iUserTableFailedLoginCountCol + " = " + iUserTableFailedLoginCountCol + " + 1" +
                        " where " + iUserTableNameCol + " = ?" +
                        (iUserTableContextCol==null?"":" and " + iUserTableContextCol + " = ?");
                if (cLog4J.isDebugEnabled()) cLog4J.debug("SQL="+lSql+"   ['"+pUsername+"']");
                lPreparedStatement = pConnection.prepareStatement(lSql);
                lPreparedStatement.setString(1, pUsername);
                if (iUserTableContextCol!=null) {
                    lPreparedStatement.setString(2, pContext);
                }
                lPreparedStatement.executeUpdate();
            }
            // The counter update is committed explicitly on this connection.
            pConnection.commit();
        } finally {
            // A failure while closing is only logged, so it cannot replace an exception thrown by
            // the update itself.
            try {
                if (lPreparedStatement != null) {
                    lPreparedStatement.close();
                }
            } catch (SQLException lException) {
                cLog4J.error(ExceptionUtil.getStacktrace(lException));
            }
        }
    }


    /** Retrieve the password.
     */
    public String getPassword(HttpServletRequest request, String pUsername, String pContext) throws ServletException {
        // Looks up the stored password for a username and context without checking it, presumably
        // for a caller that compares it elsewhere.
        if (cLog4J.isDebugEnabled()) cLog4J.debug("getPassword '" + pUsername + (iUserTableContextCol==null?"":"@"+pContext)  + "', using JDBC");

        String lPassword = null;
        Connection lConnection = null;
        ResultSet lUserTableResultSet = null;
        PreparedStatement lPreparedStatement = null;
        try {
            lConnection = getConnection(request);
            if (lConnection == null) return null;
            String lSql;
            // Without a template, only the password column is selected.
            if (iSql==null) {
            	lSql =
                            "select " + iUserTablePasswordCol + "" +
                            "  from " + iUserTable + "" +
                            " where " + iUserTableNameCol + " = ?" +
                            (iUserTableContextCol==null?"":" and " + iUserTableContextCol + " = ?");
                if (cLog4J.isDebugEnabled()) cLog4J.debug(lSql);
                lPreparedStatement = lConnection.prepareStatement(lSql);
                lPreparedStatement.setString(1, pUsername);
                if (iUserTableContextCol!=null) {
                    lPreparedStatement.setString(2, pContext);
                }
                if (cLog4J.isDebugEnabled()) cLog4J.debug("SQL: " + lSql);
                lUserTableResultSet = lPreparedStatement.executeQuery();
            } else {
                // Only %username% and %context% are substituted here; any %password% token stays
                // in the SQL text unchanged.
                TreeMap lSqlParameters=new TreeMap();
                int lIdx=0;
                lSql=iSql;
                lIdx=lSql.indexOf("%username%");
                if (lIdx>=0) {
                    lSqlParameters.put(new Integer(lIdx),pUsername);
                    lSql=lSql.replace("%username%", "?");
                }
                lIdx=lSql.indexOf("%context%");
                if (lIdx>=0) {
                    lSqlParameters.put(new Integer(lIdx),pContext);
                    lSql=lSql.replace("%context%", "?");
                }
                lPreparedStatement=lConnection.prepareStatement(lSql);

                int lSqlParametersIdx=1;
                Iterator lIter=lSqlParameters.entrySet().iterator();
                while (lIter.hasNext()) {
                    String lValue=(String)((Map.Entry)lIter.next()).getValue();
                    lPreparedStatement.setString(lSqlParametersIdx, lValue );
                    ++lSqlParametersIdx;
                }
                if (cLog4J.isDebugEnabled()) cLog4J.debug("SQL: " + lSql);
                lUserTableResultSet = lPreparedStatement.executeQuery();
            }

            // A missing row returns null without setting a reason on the session, unlike
            // authenticate.
            if (!lUserTableResultSet.next()) {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("getPassword '" + pUsername + (iUserTableContextCol==null?"":"@"+pContext) + "', record does not exists");
                return null;
            }

            lPassword = iUserTablePasswordCol==null?lUserTableResultSet.getString(1):lUserTableResultSet.getString(iUserTablePasswordCol);
        } catch (SQLException lException) {
            cLog4J.error(ExceptionUtil.getStacktrace(lException));
            // On a database error, the password stays null and the session records the reason.
            request.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "Database problems");
        } finally {
            JdbcUtil.close(lUserTableResultSet);
            JdbcUtil.close(lPreparedStatement);
            releaseConnection(request,lConnection);
        }

        return lPassword;
    }

    private Connection getConnection(HttpServletRequest pRequest) throws ServletException, SQLException {
        // This key must match the one built in releaseConnection, since both refer to the same
        // request attribute.
        String lConnectionId=SecurityFilterJDBC.class.getName() + ":" + iJdbcUsername + "@" + iJdbcUrl;

        ObjectPool lConnectionObjectPool = null;
        Connection lConnection = null;

        if (iJdbcPoolName != null) {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Using JdbcPool " + iJdbcPoolName);
            // The pool is looked up through the servlet context on every call, using the
            // configured pool name.
            lConnectionObjectPool = JdbcConnectionPoolFactoryServletUtils.getConnectionPool(pRequest.getSession().getServletContext(), iJdbcPoolName, iConfigurationProperties);
            lConnection = (Connection)lConnectionObjectPool.borrowObject();
            // The connection is recorded with its pool so that releaseConnection returns it there
            // instead of closing it.
            iConnectionToPool.put(lConnection, lConnectionObjectPool);
        } else {
            if (cLog4J.isDebugEnabled()) cLog4J.debug("Using the internal dedicated connection");

            try {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Finding JDBC class " + iJdbcClassName);
                Class.forName(iJdbcClassName);
            } catch (ClassNotFoundException lException) {
                cLog4J.error(ExceptionUtil.getStacktrace(lException));
                pRequest.getSession().setAttribute(SecurityFilter.SESSIONATTRIBUTE_REASON, "JDBC driver not found");
                return null;
            }

            if (cLog4J.isDebugEnabled()) cLog4J.debug("Looking for jdbc connection in the request " + lConnectionId);
            // A dedicated connection already stored on this request under the same key is reused
            // instead of opening a new one.
            lConnection=(Connection)pRequest.getAttribute(lConnectionId);
            if (lConnection == null) {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Opening new connection " + iJdbcUrl + " as " + iJdbcUsername);
                lConnection=DriverManager.getConnection(iJdbcUrl, iJdbcUsername, iJdbcPassword);
                // The new connection is stored on the request; releaseConnection removes it again
                // when the call finishes.
                pRequest.setAttribute(lConnectionId, lConnection);
            } else {
                if (cLog4J.isDebugEnabled()) cLog4J.debug("Connection found");
            }
        }
        return lConnection;
    }

    /**
     * This maps each borrowed connection to the pool it came from. It is a synchronized map, so
     * concurrent requests on the shared filter instance can add and remove entries.
     */
    private Map iConnectionToPool=Collections.synchronizedMap(new HashMap());
    private void releaseConnection(HttpServletRequest pRequest, Connection connection) {
        String lConnectionId=SecurityFilterJDBC.class.getName() + ":" + iJdbcUsername + "@" + iJdbcUrl;
        // The request's cached connection is cleared on every release, so the next getConnection
        // call in the same request opens a fresh one.
        pRequest.removeAttribute(lConnectionId);

        if (iConnectionToPool.containsKey(connection)) {
            try {
                ((ObjectPool)iConnectionToPool.get(connection)).returnObject(connection);
            } finally {
                // The map entry is removed even when returning the connection to the pool throws.
                iConnectionToPool.remove(connection);
            }
        } else {
            // A connection that did not come from a pool is closed rather than kept.
            JdbcUtil.close(connection);
        }
    }


}
