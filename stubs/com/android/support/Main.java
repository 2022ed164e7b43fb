// Stand-in for outside code that no registry serves: MainActivity calls Main.Start(Context)
// first thing in onCreate. The real library is not part of this project; this one does nothing.
package com.android.support;

import android.content.Context;

public final class Main {
    private Main() {}

    public static void Start(Context context) {}
}
