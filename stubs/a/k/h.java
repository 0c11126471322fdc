package a.k;

/**
 * Stand-in for the support library's lifecycle owner.
 */
public interface h {
}
