/*
 * Stand-in for Oracle B2B's metadata transfer, which can't be had: its checked exception.
 */
package oracle.tip.b2b.transfer;

public class TransferException extends Exception
{
   public TransferException(String message)
   {
      super(message);
   }
}
