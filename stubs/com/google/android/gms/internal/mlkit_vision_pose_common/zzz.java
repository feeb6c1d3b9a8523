// Stand-in for ML Kit's internal zzz: a map view over the owner's key-to-values map.
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

class zzz extends AbstractMap {
    final Map zza;
    final zzah zzb;

    zzz(zzah owner, Map map) {
        this.zzb = owner;
        this.zza = map;
    }

    @Override
    public Set entrySet() {
        return new zzx(this);
    }

    @Override
    public int size() {
        return zza.size();
    }

    @Override
    public void clear() {
        for (Object key : new ArrayList(zza.keySet())) {
            zzah.access$5000(zzb, key);
        }
    }
}
