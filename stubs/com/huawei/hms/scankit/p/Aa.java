// Stand-in for Huawei ScanKit's Aa: only its frame callback type d.
package com.huawei.hms.scankit.p;

public final class Aa {
    public interface d {
        void a(byte[] data);
    }
}
