/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: the options of a transfer (the plug-in passes none).
 */
package oracle.mds.transfer;

public class TransferOptions
{
   public TransferOptions(TransferOption[] options)
   {
   }
}
