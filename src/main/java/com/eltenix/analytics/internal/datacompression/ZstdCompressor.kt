/*
 * Implements the compressor contract by handing the bytes and level straight to the zstd library.
 */
package com.eltenix.analytics.internal.datacompression

import com.github.luben.zstd.Zstd

internal class ZstdCompressor : IDataCompressor {

    override fun compressData(data: ByteArray, compressionLevel: Int): ByteArray =
        Zstd.compress(data, compressionLevel) // Сжатие данных с помощью zstd
}
