/*
 * Stand-in for the version type of Oracle's upgrade assistant (MRUA): the plug-ins only name it.
 */
package oracle.ias.mrua;

public class Version
{
}
