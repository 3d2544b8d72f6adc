/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: its checked exception.
 */
package oracle.mds.exception;

public class MDSException extends Exception
{
   public MDSException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
