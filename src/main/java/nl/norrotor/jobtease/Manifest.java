package nl.norrotor.jobtease;

/**
 * Holds only string constants and is referenced by name, never instantiated.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive remote notification
     */
    public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
  }
}
