/*
 * Declares operations over V7 A_2 requests and E_2 responses that yield i8 x_2 and z_2 values; c,
 * e, f and g may throw IOException.
 */
package a8;

import V7.A_2;
import V7.D_2;
import V7.E_2;

import Z7.k;

import i8.x_2;
import i8.z_2;

import java.io.IOException;

public interface b_2 {
    x_2 a(A_2 request, long length);

    z_2 b(E_2 response);

    void c() throws IOException;

    void cancel();

    long d(E_2 response);

    void e() throws IOException;

    void f(A_2 request) throws IOException;

    D_2 g(boolean z) throws IOException;

    k h();
}
