/*
 * Stand-in for Oracle's oracle.jdbc.OracleDriver: the same driver as oracle.jdbc.driver.OracleDriver,
 * which it extends (hands its connections on to H2, see there).
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver
{
   static
   {
      register(new OracleDriver());
   }
}
