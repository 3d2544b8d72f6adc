/*
 * Stand-in for Oracle B2B's metadata transfer, which can't be had: the outcome of a transfer and its error messages.
 */
package oracle.tip.b2b.transfer;

public class TransferResult
{
   private final String m_errorMessages;

   TransferResult(String errorMessages)
   {
      m_errorMessages = errorMessages;
   }

   public boolean isSuccess()
   {
      return m_errorMessages == null;
   }

   public String getErrorMessages()
   {
      return m_errorMessages;
   }
}
