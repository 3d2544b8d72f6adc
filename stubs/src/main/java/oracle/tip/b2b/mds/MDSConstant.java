/*
 * Stand-in for Oracle B2B's MDS constants, which can't be had: the file separator of extracted paths.
 */
package oracle.tip.b2b.mds;

import java.io.File;

public class MDSConstant
{
   public static final String FILESEPARATOR = File.separator;
}
