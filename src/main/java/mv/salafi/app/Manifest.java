/*
 * Holds a permission name as a string constant for code to reference.
 */
package mv.salafi.app;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
                "mv.salafi.app.test.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
