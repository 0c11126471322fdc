package a.k;

/**
 * Stand-in for the support library's lifecycle.
 */
public abstract class e {

    /** The lifecycle states that the app marks. */
    public enum b_2 {
        CREATED
    }
}
