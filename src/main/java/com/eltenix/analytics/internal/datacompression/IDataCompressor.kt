/*
 * Compresses a byte array at a caller-chosen compression level.
 */
package com.eltenix.analytics.internal.datacompression

internal interface IDataCompressor {

    fun compressData(data: ByteArray, compressionLevel: Int): ByteArray
}
