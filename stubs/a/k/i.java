package a.k;

/**
 * Stand-in for the support library's lifecycle registry: it keeps the state that its owner marks.
 */
public class i {

    public e.b_2 state;

    public i(h owner) {
    }

    public void a(e.b_2 state) {
        this.state = state;
    }
}
