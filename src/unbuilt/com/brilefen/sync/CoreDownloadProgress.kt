/*
 * Serializable holder mapping string keys to CoreBucketProgress values, one per bucket.
 */
package com.brilefen.sync

import kotlinx.serialization.Serializable

@Serializable
data class CoreDownloadProgress(
    val buckets: Map<String, CoreBucketProgress>,
)
