/* Stand-in for the kd.sdk extension API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.sdk.bd.basedata.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** An extension that decides which suppliers may change their business partner. */
public interface SuppChangeBizpartnerService {
    /** The suppliers (keys: supplier id to current partner id) whose partner may change: by default all. */
    default Set<Long> checkSrmDataReference(Map<Long, Long> supplierBizpartners) {
        return new HashSet<>(supplierBizpartners.keySet());
    }
}
