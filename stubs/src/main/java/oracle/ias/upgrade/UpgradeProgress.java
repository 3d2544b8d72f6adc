/*
 * Stand-in for the progress display of Oracle's upgrade assistant (MRUA), which can't be had:
 * it keeps the step count and the status and prints each step.
 */
package oracle.ias.upgrade;

public class UpgradeProgress
{
   private int m_count = 0;
   private String m_status = "";

   public void incCurrentCount()
   {
      m_count++;
   }

   public void setCurrentItemName(String name)
   {
      System.out.println("[step " + m_count + m_status + "] " + name);
   }

   public void statusUpgrading()
   {
      setStatus("UPGRADING");
   }

   public void statusUpgraded()
   {
      setStatus("UPGRADED");
   }

   public void statusValid()
   {
      setStatus("VALID");
   }

   public void statusInvalid()
   {
      setStatus("INVALID");
   }

   private void setStatus(String status)
   {
      m_status = ", " + status;
      setCurrentItemName("status " + status);
   }
}
