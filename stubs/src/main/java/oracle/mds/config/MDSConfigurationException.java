/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a configuration that can't be used.
 */
package oracle.mds.config;

import oracle.mds.exception.MDSException;

public class MDSConfigurationException extends MDSException
{
   public MDSConfigurationException(Exception cause)
   {
      super(cause.getMessage(), cause);
   }
}
