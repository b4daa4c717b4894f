package com.ibm.ejs.j2c;

/**
 * A request class under the one name for which StandaloneBcm labels the modify statements' load
 * and POP steps and guards them with an exception handler.
 */
public class J2CXAResourceFactory {
  public static final StringBuffer LOG = new StringBuffer();

  public static String create(String pool, String user, String password) {
    return pool + user + password;
  }

  /** The guarded call; it throws for a pool named "bad". */
  public static Object check(String pool) {
    LOG.append("check ").append(pool).append('\n');
    if (pool.equals("bad")) {
      throw new IllegalStateException(pool);
    }
    return pool;
  }
}
