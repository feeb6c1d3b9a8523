// Stand-in for ML Kit's internal zzbo: an entry-set base whose size and clear go to its map.
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.AbstractSet;
import java.util.Map;

abstract class zzbo extends AbstractSet {
    abstract Map zza();

    @Override
    public int size() {
        return zza().size();
    }

    @Override
    public void clear() {
        zza().clear();
    }
}
