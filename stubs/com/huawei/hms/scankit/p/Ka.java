// Stand-in for Huawei ScanKit's Ka: only the handler La posts its messages to.
package com.huawei.hms.scankit.p;

import android.os.Handler;

public final class Ka {
    public Handler b;
}
