// Stand-in for ML Kit's internal zzah: a small multimap (key to a collection of values) that
// owns zzz views.
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Collection;
import java.util.Map;

class zzah {
    final Map zza;

    zzah(Map<?, ? extends Collection<?>> map) {
        this.zza = map;
    }

    /** Removes the key and empties its values. */
    static void access$5000(zzah owner, Object key) {
        Collection values = (Collection) owner.zza.remove(key);
        if (values != null) {
            values.clear();
        }
    }
}
