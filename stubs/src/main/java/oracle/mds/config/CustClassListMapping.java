/*
 * Stand-in for Oracle Metadata Services (MDS), which can't be had: a customization class mapping (the plug-in passes none).
 */
package oracle.mds.config;

public class CustClassListMapping
{
}
