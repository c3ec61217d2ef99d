/*
 * Stand-in for the maker's nl.zenvaro.util library, which is not to be had: only the members
 * this project calls, written from their callers.
 */
package nl.zenvaro.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JdbcUtil
{
  /** Executes the SQL with the parameters bound in order. */
  public static boolean execute(Connection pConnection, String pSql, Object[] pParameters) throws SQLException
  {
    try (PreparedStatement lStatement = pConnection.prepareStatement(pSql))
    {
      for (int i = 0; pParameters != null && i < pParameters.length; i++)
      {
        lStatement.setObject(i + 1, pParameters[i]);
      }
      return lStatement.execute();
    }
  }

  /** Closes a ResultSet, Statement or Connection quietly; null is ignored. */
  public static void close(AutoCloseable pResource)
  {
    try
    {
      if (pResource != null)
      {
        pResource.close();
      }
    }
    catch (Exception lException)
    {
      // closing quietly
    }
  }
}
