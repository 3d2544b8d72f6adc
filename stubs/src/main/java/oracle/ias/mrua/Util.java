/*
 * Stand-in for the output log of Oracle's upgrade assistant (MRUA), which can't be had: standard output.
 */
package oracle.ias.mrua;

public class Util
{
   public static void printlnToOutLog(String msg)
   {
      System.out.println(msg);
   }
}
