/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a transfer option (the plug-in passes none).
 */
package oracle.mds.transfer;

public class TransferOption
{
}
