// Stand-in for Google Play services' DataReadResponse (the real library is not served here).
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;

import java.util.List;

public class DataReadResponse {
    private final List<Bucket> buckets;

    public DataReadResponse(List<Bucket> buckets) {
        this.buckets = buckets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public String toString() {
        return "DataReadResponse{" + buckets.size() + " buckets}";
    }
}
