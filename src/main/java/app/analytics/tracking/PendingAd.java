/*
 * Records one ad load by id, unit and load time, so that a later impression can be matched to it.
 * The time can be read back through getTime but never affects hash lookups.
 */
package app.analytics.tracking;

/**
 * An ad load waiting for its impression. Equality uses the ad id and ad unit only, so a copy with
 * time 0 finds the pending load.
 */
public class PendingAd {

    private final String adId;
    private final String adUnit;
    private final long time;

    public PendingAd(String adId, String adUnit, long time) {
        this.adId = adId;
        this.adUnit = adUnit;
        this.time = time;
    }

    public String getAdId() {
        return adId;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PendingAd)) {
            return false;
        }
        PendingAd other = (PendingAd) o;
        return same(adId, other.adId) && same(adUnit, other.adUnit);
    }

    @Override
    public int hashCode() {
        // Mirrors equals: a null id or unit counts as 0. Two ads with a null id and unit "x" hash
        // alike, whatever their times.
        return 31 * (adId != null ? adId.hashCode() : 0) + (adUnit != null ? adUnit.hashCode() : 0);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
