// Stand-in for the sign-in services' completion listener, under the name the app implements.
package y2;

public interface f_2<T> {
    void a(l_2<T> task);
}
