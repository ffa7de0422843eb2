// Stand-in for the sign-in services' API exception, under the name the app catches.
package y1;

public class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
