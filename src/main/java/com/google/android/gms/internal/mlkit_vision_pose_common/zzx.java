/*
 * Exposes the owner's entries as a collection. Membership checks go to the entry set of the
 * owner's zza field, iteration uses a zzy over the owner, and removal passes the matched entry's
 * key, together with the owner's zzb, to zzah.
 */
package com.google.android.gms.internal.mlkit_vision_pose_common;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.CheckForNull;

final class zzx extends zzbo {
    final zzz owner;

    zzx(zzz owner) {
        this.owner = owner;
    }

    @Override
    final Map zza() {
        return this.owner;
    }

    @Override
    public final boolean contains(@CheckForNull Object obj) {
        Collection collection = this.owner.zza.entrySet();
        Objects.requireNonNull(collection);
        boolean contained = false;
        try {
            contained = collection.contains(obj);
        } catch (ClassCastException | NullPointerException e) {
            // incompatible or null elements count as absent
        }
        return contained;
    }

    @Override
    public final Iterator iterator() {
        return new zzy(this.owner);
    }

    @Override
    public final boolean remove(@CheckForNull Object obj) {
        // Checking membership first means a non-member returns false without touching the owner,
        // and the cast to Map.Entry runs only on a matched object.
        if (!contains(obj)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        entry.getClass();
        zzah.access$5000(this.owner.zzb, entry.getKey());
        return true;
    }
}
