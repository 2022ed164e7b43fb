// Stand-in for outside code that no registry serves: MainActivity calls s.g(Context) first
// thing in onCreate. The real library is not part of this project; this one does nothing.
package io.avm.r7;

import android.content.Context;

public final class s {
    private s() {}

    public static void g(Context context) {}
}
