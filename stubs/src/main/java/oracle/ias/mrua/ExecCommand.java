/*
 * Stand-in for the command runner of Oracle's upgrade assistant (MRUA), which can't be had:
 * it runs a command, writes the given lines to its standard input and answers its exit code.
 */
package oracle.ias.mrua;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;

public class ExecCommand
{
   private static final ExecCommand ms_instance = new ExecCommand();
   private static boolean ms_outputToConsole = false;

   public static ExecCommand getInstance()
   {
      return ms_instance;
   }

   public static void setOutputToConsole()
   {
      ms_outputToConsole = true;
   }

   public int execCommand(String[] args, StringBuffer[] stdin) throws IOException, InterruptedException
   {
      Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
      try (Writer in = new OutputStreamWriter(process.getOutputStream()))
      {
         for (StringBuffer line : stdin)
            in.write(line + System.lineSeparator());
      }
      try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream())))
      {
         for (String line; (line = out.readLine()) != null; )
            if (ms_outputToConsole)
               System.out.println(line);
      }
      return process.waitFor();
   }
}
