/*
 * Stand-in for the maker's nl.zenvaro.util.pool library, which is not to be had: only the
 * members this project calls, written from their callers.
 */
package nl.zenvaro.util.pool;

import java.sql.SQLException;

/** Lends objects out and takes them back. */
public interface ObjectPool<T>
{
  T borrowObject() throws SQLException;

  /** Takes the object back; null is ignored. */
  void returnObject(T pObject);
}
