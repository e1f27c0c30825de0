package javax.microedition.khronos.opengles;

/**
 * Stand-in for the GL driver's GL10 type on the test classpath. Robolectric loads GL inside its
 * sandbox but GL10 outside it; without GL as its parent this copy keeps the two loaders from
 * clashing. The shell only passes GL10 values on, and with no driver they are null.
 */
public interface GL10 {
}
