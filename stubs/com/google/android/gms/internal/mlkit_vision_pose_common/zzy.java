// Stand-in for ML Kit's internal zzy: the entries' iterator of a zzz view; remove drops the
// entry through the view's backing map and empties its values.
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class zzy implements Iterator {
    final Iterator zza;
    Collection zzb;

    zzy(zzz owner) {
        this.zza = owner.zza.entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return zza.hasNext();
    }

    @Override
    public Object next() {
        Map.Entry entry = (Map.Entry) zza.next();
        zzb = (Collection) entry.getValue();
        return entry;
    }

    @Override
    public void remove() {
        zza.remove();
        zzb.clear();
        zzb = null;
    }
}
