package selleren.RoyalCasino;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name strings; C2D_MESSAGE must match the permission the manifest declares, or
     * push messages for this app will not be delivered.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
    }
}
